/*
 * Wraps an array of SpotPhoto entries under the field "photos".
 */
package com.ixlario.Duikersgids.Classes;

import java.io.Serializable;

public class SpotPhotos implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public SpotPhoto[] photos;
}
