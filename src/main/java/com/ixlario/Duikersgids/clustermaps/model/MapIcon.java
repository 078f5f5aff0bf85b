/*
 * Marker item for a clustered map. It holds a fixed position, a title and an int picture resource,
 * and gives the position to the clustering library through getPosition.
 */
package com.ixlario.Duikersgids.clustermaps.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapIcon implements ClusterItem {
    private final LatLng mPosition;
    public final String title;
    public final int imageView;

    public MapIcon(LatLng position, String title, int pictureResource) {
        this.title = title;
        this.imageView = pictureResource;
        mPosition = position;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
