/*
 * Holds the tide details for one dive; both correction fields can be null.
 */
package com.ixlario.Duikersgids.Classes;

public class Tide {
	public String divedate;
	public String divetime;
	public Integer hightidecorrection;
	public Integer lowtidecorrection;
	public String moonphase;
	public int ishightide;
	public int cmtovnap;
	public int diveathightide;
	public int diveatlowtide;
	public String extrainfo;
}
