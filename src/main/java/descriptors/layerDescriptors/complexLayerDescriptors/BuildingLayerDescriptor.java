/*
 * Layer descriptor that adds building attributes (block and socket heights, base level, street and
 * house fields, name, id, roof shape) to the base fields, all stored as strings.
 */
package descriptors.layerDescriptors.complexLayerDescriptors;

import descriptors.layerDescriptors.DefaultLayerDescriptor;

import parameters.Bbox;

public class BuildingLayerDescriptor extends DefaultLayerDescriptor {
	
	public String blockHeight;
	public String socketHeight;
	public String baseLevel;
	public String streetName;
	public String houseNr;
	public String buildName;
	public String id;
	public String roofshape;

	/**
	 * The constructor has fourteen parameters, and all but bbox are Strings. Their order differs
	 * from the field order and from the superclass order, because baseLevel, blockHeight and
	 * socketHeight sit between filepath and description. Callers must pass each value in exactly
	 * its position, since swapped strings still compile.
	 */
	public BuildingLayerDescriptor(String layerName, String filepath, String baseLevel, String blockHeight,
			String socketHeight, String streetName, String houseNr, String buildName, String description,
			String defaultStyle, Bbox bbox, String crs, String id, String roofshape) {

		super(layerName, filepath, description, defaultStyle, bbox, crs);
		this.socketHeight = socketHeight;
		this.blockHeight = blockHeight;
		this.baseLevel = baseLevel;
		this.streetName = streetName;
		this.houseNr = houseNr;
		this.buildName = buildName;
		this.id = id;
		this.roofshape = roofshape;
	}
}
