/*
 * Serializable record of one evaluation: shop id and name, date strings, temperature, depth,
 * visibility and count readings, two remark fields, a star rating, a nullable premium flag and a
 * Spot.
 */
package com.ixlario.Duikersgids.Classes;

import java.io.Serializable;

public class Evaluation implements Serializable {
	public int id;
	public int shop_id;
	public String shop_name;
	public String datedive;
	public String datetime;
	public int depthfortemp;
	public int watertemperature;
	public double metersvisible;
	public int parkingplace;
	public int nrdivers;
	public String remarks;
	public String remarks_en;
	public String name;
	public int stars;
	public Boolean premium;
	public Spot spot;
}
