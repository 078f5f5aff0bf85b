/*
 * Holds one photo entry of a spot, with its rating counts and image URLs.
 */
package com.ixlario.Duikersgids.Classes;

import java.io.Serializable;

public class SpotPhoto implements Serializable {
	public int id;
	public String name;
	
	public int starcount;
	public int starvotes;
	public int index;
	public String imageurl;
	public String fullimageurl;	
}
