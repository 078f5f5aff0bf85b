/*
 * Serializable shop kind with an id, a name and a priority that MyComparator orders by.
 */
package com.ixlario.Duikersgids.Classes;

import java.io.Serializable;

public class ShopKind implements Serializable {
    public int id;
    public int priority;
    public String name;
}
