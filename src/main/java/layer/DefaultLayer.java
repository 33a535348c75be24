/*
 * Holds one layer of vector geometries together with its drawing colour. The constructor only
 * assigns its arguments to the fields inherited from Layer and AbstractLayer, so it keeps the
 * caller's geometry array itself and does not copy it.
 */
package layer;

import com.vividsolutions.jts.geom.Geometry;

import javax.vecmath.Color3f;

import org.apache.log4j.Logger;

import parameters.Bbox;

/**
 * saves Layers, which are abstract geometry
 * 
 */
public class DefaultLayer extends AbstractLayer {
    private static final Logger log = Logger.getLogger(DefaultLayer.class);
    public DefaultLayer(
        String layerName,
        Geometry[] geoms,
        String description,
        String defaultStyle,
        Color3f color,
        Bbox bbox,
        String crs)
    {
        name = layerName;
        this.geoms = geoms;
        this.description = description;
        this.defaultStyle = defaultStyle;
        this.color = color;
        this.bbox = bbox;
        this.crs = crs;
    }
}
