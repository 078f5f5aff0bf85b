/*
 * Serializable shop record with address and contact fields, coordinates, a distance and its
 * ShopKind list. Because it is Serializable, Surroundings can pass a whole Shop as an Intent
 * extra.
 */
package com.ixlario.Duikersgids.Classes;

import java.io.Serializable;
import java.util.List;

public class Shop implements Serializable{
    public int id;
    public String name;
    public String zipcode;
    public String city;
    public String address;
    public String phone;
    public String email;
    public String websiteurl;
    public double lat;
    public double lng;
    public double distance;
    public List<ShopKind> kinds;
}
