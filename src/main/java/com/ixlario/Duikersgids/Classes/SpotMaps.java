/*
 * Wraps the "maps" array from the spot maps JSON reply.
 */
package com.ixlario.Duikersgids.Classes;

import java.io.Serializable;

public class SpotMaps implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public SpotMap[] maps;
}
