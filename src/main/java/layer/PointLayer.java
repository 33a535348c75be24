/*
 * Holds a layer of mass points and the path of a model file. The constructor leaves the inherited
 * geoms and color fields null.
 */
package layer;

import geometry.MassPoint;

import parameters.Bbox;

public class PointLayer extends AbstractLayer {

	public String modelPath; // Path of the model file
	public MassPoint[] mps;
		
	public PointLayer(
		String layerName,
		MassPoint[] mps,
		String description,
		String modelPath,
		Bbox bbox,
		String crs)
	{
		name = layerName;		
		this.description = description;
		this.bbox = bbox;
		this.crs = crs;
		this.modelPath = modelPath;
		this.mps = mps;
	}
}
