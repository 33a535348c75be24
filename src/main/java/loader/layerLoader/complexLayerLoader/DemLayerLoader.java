/*
 * Loads a digital elevation model as 3D points. loadDEM opens the descriptor's .shp and .dbf
 * through the shared static readers and finds the height column. It reads every elevation from the
 * dbf first and then every point position from the shp, and joins the two by record index into
 * Point3d values. The result is a DemLayer built with the descriptor's name, style, bbox and crs
 * and this loader's color.
 */
package loader.layerLoader.complexLayerLoader;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import descriptors.layerDescriptors.DefaultLayerDescriptor;
import descriptors.layerDescriptors.complexLayerDescriptors.DemLayerDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import layer.complexLayer.DemLayer;

import loader.layerLoader.DefaultLayerLoader;

import org.apache.log4j.Logger;
import org.geotools.data.shapefile.Lock;
import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.dbf.DbaseFileReader.Row;
import org.geotools.data.shapefile.shp.ShapefileException;
import org.geotools.data.shapefile.shp.ShapefileReader;

/**
 * Takes DemLayerDescriptor and loads Dem layer
 *
 */
public class DemLayerLoader extends DefaultLayerLoader{

	
	private static final Logger log = Logger.getLogger(DemLayerLoader.class);
	
	public String heightColumn;
	public DemLayer layer;
	/**
	 * Hides the parent's layerDescriptor; loadDEM reads this one, while the parent holds a copy of
	 * the shared fields.
	 */
	public DemLayerDescriptor layerDescriptor;
	public Color3f color;

	public DemLayerLoader(DemLayerDescriptor ld, Color3f color) {
		
		// The parent is given a DefaultLayerDescriptor holding only the fields common to all
		// layers.
		super(new DefaultLayerDescriptor(ld.layerName, ld.filepath, ld.description, ld.defaultStyle, ld.bbox, ld.crs), color);
		this.heightColumn = ld.heightColumn;
		this.layerDescriptor = ld;
		this.color = color;
		
	}
	
	public DemLayer loadDEM() {
		
		try {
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
		
		// Both arrays are sized from the dbf record count, so the shp must hold at least that many
		// records, and elevation i belongs to point i.
		int numRecords = dfr.getHeader().getNumRecords();
		int numFields = dfr.getHeader().getNumFields();
		Point3d[] points = new Point3d[numRecords];
		Row row = null;
		int columnNumber;
		// Stops at the first column matching heightColumn ignoring case; with no match
		// columnNumber ends equal to numFields, and the DEM cannot be read.
		for (columnNumber = 0; columnNumber < numFields; columnNumber++) {
			String fieldName = dfr.getHeader().getFieldName(columnNumber);
			if (fieldName.equalsIgnoreCase(heightColumn))
				break;
		}
		if (columnNumber == numFields)
			throw new IllegalArgumentException("no column " + heightColumn + " in " + layerDescriptor.filepath + ".dbf");
		double[] elevations = new double[numRecords];
		for (int i = 0; i < numRecords; i++) {
			
			try {
				row = dfr.readRow();
				// Each elevation is parsed from the cell text, so "103.25" gives 103.25; a
				// non-numeric cell throws NumberFormatException out of loadDEM.
				elevations[i] = Double.parseDouble(row.read(columnNumber).toString());
				
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		
		
		for (int i = 0; i < numRecords; i++) {
			
			try {
				Geometry geom = (Geometry)sfr.nextRecord().shape();
				// getCoordinate yields one vertex of the geometry, so each record gives exactly
				// one DEM point; z starts at 0 and is filled in after both passes.
				Coordinate coord = geom.getCoordinate();
				Point3d point = new Point3d();
				point.x = coord.x; point.y=coord.y; point.z = 0;
				points[i] = point;
				
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		close(sfr, dfr);
		
		
		// Copies elevation i into point i's z; e.g. point (10, 20, 0) with elevation 55.0 becomes
		// (10, 20, 55.0).
		for(int i = 0; i<points.length; i++) {
			points[i].z = elevations[i];
		}
		
		
		layer = new DemLayer(layerDescriptor.layerName, points, layerDescriptor.description, layerDescriptor.defaultStyle, color, layerDescriptor.bbox, layerDescriptor.crs);
		return layer;
		
	}

}
