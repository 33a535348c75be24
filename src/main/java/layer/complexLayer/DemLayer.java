package layer.complexLayer;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import layer.Layer;

import org.apache.log4j.Logger;

import parameters.Bbox;

public class DemLayer extends Layer{
	
	private static final Logger log = Logger.getLogger(DemLayer.class);

	/** All points of this DEM layer. */
	public Point3d[] points;
	/** The description of this DEM layer. */
	public String description;
	/** The default style for this DEM layer. */
	public String defaultStyle;
	/** The color of this DEM layer. */
	public Color3f color;

	/**
	 * Arrays and objects are stored as passed, not copied, so later changes made by the caller
	 * show up in this layer.
	 */
	public DemLayer(String layerName, Point3d[] points, String description, String defaultStyle, Color3f color, Bbox bbox, String crs ){
		
		this.name = layerName;
		this.points = points;
		this.description = description;
		this.defaultStyle = defaultStyle;
		// Layer's own fields too, which these hide, so a Layer reference reads the same values.
		super.description = description;
		super.defaultStyle = defaultStyle;
		this.color = color;
		this.bbox=bbox;
		this.crs=crs;
	}
}
