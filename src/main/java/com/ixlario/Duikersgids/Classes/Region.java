/*
 * Data holder for a region: id, parent region id, float latitude/longitude bounds and two
 * language-specific names.
 */
package com.ixlario.Duikersgids.Classes;

public class Region {
    public int id;
    public int id_parent_region;
    public float lng_max;
    public float lng_min;
    public float lat_max;
    public float lat_min;
    public String name_en;
    public String name_nl;
}
