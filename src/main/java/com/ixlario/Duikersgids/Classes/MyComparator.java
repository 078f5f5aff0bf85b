/*
 * Orders ShopKind objects by ascending priority, so priority 1 sorts before 5 and equal priorities
 * give 0. equals is identity only.
 */
package com.ixlario.Duikersgids.Classes;

import java.util.Comparator;

public class MyComparator implements Comparator<ShopKind>{
	
	@Override
	public int compare(ShopKind arg0, ShopKind arg1) {
		int ret_number=0;
		if(arg0.priority > arg1.priority)
			ret_number = 1;
		else if(arg0.priority < arg1.priority)
			ret_number = -1;
		else if(arg0.priority == arg1.priority)
			ret_number = 0;
		return ret_number;
	}
	
	@Override public boolean equals(Object object){
		return this == object;
	}
}
