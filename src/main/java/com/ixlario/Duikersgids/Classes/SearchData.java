/*
 * Holds a name, an Integer id and a distance kept as text, all set by the constructor.
 */
package com.ixlario.Duikersgids.Classes;

public class SearchData{
	public String name;
	public Integer id;
	public String dist;

	public SearchData(String name, Integer id, String dist){
        this.name = name;
        this.id = id;
        this.dist = dist;
	}
}
