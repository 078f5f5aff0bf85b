/*
 * Data holder for a category: nullable Integer id, a premium flag and a name.
 */
package com.ixlario.Duikersgids.Classes;

public class Category {
    public Integer id;
    public boolean premium;
    public String name;
}
