/*
 * Wraps a list of Region objects in one regions field.
 */
package com.ixlario.Duikersgids.Classes;

import java.util.ArrayList;

public class RegionWrapper {
    public ArrayList<Region> regions;
}
