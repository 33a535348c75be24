package descriptors.layerDescriptors.complexLayerDescriptors;

import descriptors.layerDescriptors.DefaultLayerDescriptor;

import parameters.Bbox;

/**
 * Descriptor for dem layers, adding the height column to the basic layer parameters.
 *
 */

public class DemLayerDescriptor extends DefaultLayerDescriptor {

	
	public String heightColumn;

	/**
	 * heightColumn sits third, between filepath and description. Swapping it with either still
	 * compiles, since all three are Strings.
	 */
	public DemLayerDescriptor(String layerName, String filepath, String heightColumn, String description, String defaultStyle, Bbox bbox,
			String crs) {

		super(layerName, filepath, description, defaultStyle, bbox, crs);
		this.heightColumn = heightColumn;
	}
}
