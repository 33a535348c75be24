package layer;

import parameters.Bbox;

/**
 * description of layer
 * 
 */
public abstract class Layer {
	public String defaultStyle;
	public String name;
	public String description;
	public Bbox bbox;	
	/**
	 * Copied as given, without checking.
	 */
	public String crs;  // Coordinate reference system

}
