/*
 * Loads a plain layer from a shapefile pair. load() opens the .shp and .dbf named by the
 * descriptor into the static channels and readers inherited from AbstractLayerLoader, reads one
 * geometry per dbf record, closes both readers and wraps the geometries in a DefaultLayer. The
 * subclasses repeat the same open-read-close steps on those same static fields, so loads must not
 * overlap.
 */
package loader.layerLoader;

import com.vividsolutions.jts.geom.Geometry;

import descriptors.layerDescriptors.DefaultLayerDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.vecmath.Color3f;

import layer.DefaultLayer;

import org.apache.log4j.Logger;
import org.geotools.data.shapefile.Lock;
import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.shp.ShapefileException;
import org.geotools.data.shapefile.shp.ShapefileReader;

/**
 * Layer Loader class implements geom and attribute file readers
 * as well as layer loading methods
 *
 */

public class DefaultLayerLoader extends AbstractLayerLoader {
	
	private static final Logger log = Logger.getLogger(DefaultLayerLoader.class);
	
	/**
	 * The descriptor that load() reads, one per loader.
	 */
	public DefaultLayerDescriptor layerDescriptor;
	public Color3f color;
	public static DefaultLayer defaultLayer;
	
	
	public DefaultLayerLoader(DefaultLayerDescriptor layerDescriptor, Color3f color) {
		
		this.layerDescriptor = layerDescriptor;
		this.color = color;
		
	}
	
	public DefaultLayer load() {
		
		try {
			// Both paths append an extension to filepath, so filepath must name the shapefile
			// without its suffix; a missing file ends the load as an UncheckedIOException.
			super.sfr_fc = new FileInputStream(layerDescriptor.filepath+".shp").getChannel();
			super.dbf_fc = new FileInputStream(layerDescriptor.filepath+".dbf").getChannel();

		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		
		try {
			super.sfr = new ShapefileReader(sfr_fc, false, false, new Lock());
			super.dfr = new DbaseFileReader(dbf_fc, true);
			

		} catch (ShapefileException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		// The record count comes from the dbf header but drives the shp reads, so both files must
		// hold the same records in the same order; e.g. 3 records fill geoms[0] to geoms[2].
		int numRecords = dfr.getHeader().getNumRecords();
		Geometry[] geoms = new Geometry[numRecords];
		Geometry geom = null;
		for (int t = 0; t < numRecords; t++) {
			
			try {
				// The returned shape is cast to a JTS Geometry, so the reader must yield JTS
				// shapes.
				geom = (Geometry)sfr.nextRecord().shape();

				geoms[t] = geom;
				
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		close(sfr, dfr);
		
		
		// The result is also kept in the static defaultLayer.
		defaultLayer = new DefaultLayer(layerDescriptor.layerName, geoms, layerDescriptor.description, layerDescriptor.defaultStyle, color, layerDescriptor.bbox, layerDescriptor.crs);
		return defaultLayer;
		
	}

}
