/*
 * Plain holder of the public fields every layer descriptor shares, filled in by subclasses.
 */
package descriptors.layerDescriptors;

import parameters.Bbox;

public abstract class AbstractLayerDescriptor {
    
	public String layerName;
	public String description;
	public String defaultStyle;
	public Bbox bbox;
	public String crs;
	public String filepath;   
}
