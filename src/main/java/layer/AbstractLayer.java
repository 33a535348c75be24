package layer;

import com.vividsolutions.jts.geom.Geometry;

import javax.vecmath.Color3f;

/**
 * Abstract class for layers whose features are vector geometries
 * drawn with a colour.
 *   
 */
public abstract class AbstractLayer extends Layer 
{
	/**
	 * One colour applies to all geometries of the layer.
	 */
	public Geometry[] geoms;
	public Color3f color;

}
