/*
 * Layer descriptor that adds a model path and a scale factor, both kept as strings, to the base
 * fields; the constructor takes modelPath before scaleFactor.
 */
package descriptors.layerDescriptors;

import parameters.Bbox;

public class PointLayerDescriptor extends DefaultLayerDescriptor {

	public String scaleFactor;
	public String modelPath;

	public PointLayerDescriptor(String layerName, String filepath, String description, String defaultStyle, Bbox bbox,
			String crs, String modelPath, String scaleFactor) {
		super(layerName, filepath, description, defaultStyle, bbox, crs);
		this.scaleFactor = scaleFactor;
		this.modelPath = modelPath;
	}
}
