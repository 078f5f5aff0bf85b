/*
 * Holds a search result's id, a nullable premium flag, the searched name and the matched name.
 */
package com.ixlario.Duikersgids.Classes;

public class SearchResult {
	public int id;
	public Boolean premium;
	public String searchname;
	public String matchedname;
}
