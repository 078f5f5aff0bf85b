/*
 * Wraps a list of NewSearchData entries in one data field.
 */
package com.ixlario.Duikersgids.Classes;

import java.util.ArrayList;

public class NewSearchDataArray {
    public ArrayList<NewSearchData> data;
}
