/*
 * Holds the current weather for a spot as display strings.
 */
package com.ixlario.Duikersgids.Classes;

import java.io.Serializable;

public class Weather implements Serializable  {
	public String celcius;
	public String clouds;
	public String wind;
	public String imageUrl;
}
