/*
 * Holds a float key, an arbitrary payload and an int index for one item being sorted.
 */
package util;

public class SortItem {

	public float key;
	
	public Object value;
	
	public int index;
	
	public SortItem(float k, Object v, int i) {
	    key = k;
	    value = v;
	    index = i;
	}
	
	public String toString() {
	    return getClass().getName()+hashCode()+"("+key+" "+value+" "+index+")";
	}

}
