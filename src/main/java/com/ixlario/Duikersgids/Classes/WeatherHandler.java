/*
 * Reads the current weather from an XML feed with SAX callbacks. startElement sets a flag on
 * entering current_conditions. While that flag is set, it copies the "data" attribute of temp_c,
 * condition, wind_condition and icon into fields. endElement clears the matching flags, so
 * elements of the same names outside that block are ignored. getWeather is meant to be called
 * after parsing ends and copies whatever was captured.
 */
package com.ixlario.Duikersgids.Classes;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherHandler extends DefaultHandler {

	private boolean inCelcius = false;
	private boolean inClouds = false;
	private boolean inWind = false;
	private boolean inImageUrl = false;
	private boolean inCurrentConditions = false;
	private String localityName;
	private String celcius;
	private String clouds;
	private String wind;
	private String imageUrl;
	private boolean finished = false;
	private StringBuilder builder;
	
	/**
	 * Each call builds a new Weather. Any value not found in the feed stays null.
	 */
	public Weather getWeather(){
		Weather w = new Weather();
		w.wind = wind;
		w.clouds = clouds;
		w.celcius = celcius;
		w.imageUrl = imageUrl;
		return w;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
	}

	/**
	 * Leaving current_conditions clears inCurrentConditions, which stops any later forecast
	 * elements from overwriting the captured values.
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if(!finished){
			
			if(localName.equalsIgnoreCase("current_conditions")){
				inCurrentConditions = false;
			}
		
			if(localName.equalsIgnoreCase("temp_c")){
				inCelcius = false;
			}
		
			if(localName.equalsIgnoreCase("condition")){
		    	inClouds = false;
		    }
				
		    if(localName.equalsIgnoreCase("wind_condition")){
		    	inWind = false;
		    }
		    
		    if(localName.equalsIgnoreCase("icon")){
		    	inImageUrl = false;
		    }
		}
		
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);		
		
		// The values sit in the "data" attribute and not in element text, so they are read here
		// and characters() adds nothing.
		if(localName.equalsIgnoreCase("current_conditions")){
			inCurrentConditions = true;
		}
		
		if(localName.equalsIgnoreCase("temp_c") ){
			if(inCurrentConditions){
				celcius = attributes.getValue("data");
			}
		}
		
		if(localName.equalsIgnoreCase("condition")){
			if(inCurrentConditions){
				clouds = attributes.getValue("data");
			}
		}
		
		if(localName.equalsIgnoreCase("wind_condition")){
			if(inCurrentConditions){
				wind = attributes.getValue("data");
			}
		}
		
		if(localName.equalsIgnoreCase("icon")){
			if(inCurrentConditions){
				// The icon's data attribute is treated as a path on a fixed host, so that host is
				// prepended to make a full URL.
				imageUrl = "http://www.google.com" + attributes.getValue("data");
			}
		}
		
	}

}
