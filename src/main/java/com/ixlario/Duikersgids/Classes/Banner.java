/*
 * Plain data holder for a banner: numeric id, name and two URL strings.
 */
package com.ixlario.Duikersgids.Classes;

public class Banner {
    public int id;
    public String name;
    public String fullimageurl;
    public String websiteurl;
}
