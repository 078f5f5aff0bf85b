/*
 * Describes one map image of a spot and orders maps by kind, with higher kinds first.
 */
package com.ixlario.Duikersgids.Classes;

import java.io.Serializable;

public class SpotMap implements Serializable, Comparable {
	private static final long serialVersionUID = 1L;
	
	public int id;
	public int spot_id;
	public String imageurl;
	public String fullimageurl;
	public int kind;
	public boolean isupright;
	
	@Override
	public int compareTo(Object another) {
		SpotMap spot = (SpotMap) another;
		if(this.kind < spot.kind ){
			return 1;
		}else if( this.kind > spot.kind ){
			return -1;
		}else{
			return 0;
		}

	}
}
