/*
 * Data holder for a photo: id, two image URLs and a Spot.
 */
package com.ixlario.Duikersgids.Classes;

public class Photo {
    public int id;
    public String imageurl;
    public String fullimageurl;
    public Spot spot;
}
