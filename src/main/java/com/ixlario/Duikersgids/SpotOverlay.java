package com.ixlario.Duikersgids;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ixlario.Duikersgids.Classes.Spot;

/**
 * Single-spot overlay for the legacy MapView API. Every item index points to the same stored
 * position and name.
 */
public class SpotOverlay extends ItemizedOverlay<OverlayItem> {
	private Spot Spot;
	private Context ctx;
	private String Name;
	private Double Lat;
	private Double Lng;
	private int Index = -1;
	private GlobalState gs1;
	
	public SpotOverlay(Drawable defaultMarker, String name, Double lat, Double lng, Spot spot, Context cont, GlobalState gs) {
		super(defaultMarker);
		Name = name;
		Lat = lat;
		Lng = lng;
		ctx = cont;
		gs1 = gs;
		Spot = spot;
		populate();
	}

	public SpotOverlay(Drawable defaultMarker, Double lat, Double lng, Context cont, GlobalState gs) {
		super(defaultMarker);
		// The second constructor leaves Spot null, so a tap that launches the detail screen would
		// fail with a NullPointerException.
		Name = "Stek";
		Lat = lat;
		Lng = lng;
		ctx = cont;
		gs1 = gs;
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// GeoPoint takes microdegrees, for example 52.1 becomes 52100000.
		Double dbllat = Lat * 1E6;
		Double dbllng = Lng * 1E6;
		GeoPoint point = new GeoPoint(dbllat.intValue(), dbllng.intValue());
		 OverlayItem oi = new OverlayItem(point, Name, Name);
		// Index becomes non-negative once populate() has created an item, which enables taps.
		Index = i;
		 return(oi);
	}
	
    @Override
    public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
        // Only the non-shadow pass draws, so markers have no shadow.
        if(!shadow) {
          super.draw(canvas, mapView, false);
        }
    }
	
	@Override
	protected boolean hitTest(OverlayItem item, Drawable marker, int hitX, int hitY) {
		  // Where is the image (i.e., the "hit box" (rect) for tapping) drawn on the screen?
		  Rect hitBox = marker.getBounds();
		  int left = (int) ((hitBox.left / (double) hitBox.width()) * 30f);
		  int top = (int) ((hitBox.top / (double) hitBox.height()) * 30f);
		  // The hit box is fixed at 30 by 30 pixels from the scaled left and top, so taps
		  // are tested against a small box.
		  Rect newHitBox = new Rect(left, top, left + 30, top + 30);

		  // Does the hit box (rect) contain the point touched (hitX, hitY), which is relative to the map view?
		  return newHitBox.contains(hitX, hitY);
		}

	@Override
	protected boolean onTap(int i) {
		if (Index > -1) { // NB de overlay doet een tap als je de canvas aanraakt; true geeft aan dat ie de tap niet doorgeeft
			// The flag in GlobalState blocks a second launch until it is reset there.
			if (gs1.getCanLaunchMapDetail()) {
				gs1.setCanLaunchMapDetail(false);
				Intent spotact = new Intent(ctx, SpotActivity.class);
			  	spotact.putExtra("id", Spot.id);
				spotact.putExtra("Spot", Spot);
				spotact.putExtra("index", Spot.index);
				ctx.startActivity(spotact);
			}
		}
		return super.onTap(i);
	}

	@Override
	public int size() {
		// Reports 5 items, so populate() creates five identical overlay items at the same point.
		return 5;
	}
}
