/*
 * Data holder for a dive school: a nullable Integer id and a name.
 */
package com.ixlario.Duikersgids.Classes;

public class DiveSchool {
    public Integer id;
    public String name;
}
