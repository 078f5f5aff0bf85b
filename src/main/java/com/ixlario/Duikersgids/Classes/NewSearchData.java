/*
 * Holds a search name, an Integer id and a distance kept as text, all set by the constructor.
 */
package com.ixlario.Duikersgids.Classes;

public class NewSearchData{
		public String searchname;
		public Integer id;
		public String dist;

		public NewSearchData(String searchname, Integer id, String dist){
            this.searchname = searchname;
            this.id = id;
            this.dist = dist;
		}
}
