/*
 * Loads a point layer whose points carry a scale. The constructor hands the parent a
 * DefaultLayerDescriptor built from the PointLayerDescriptor. loadPoints then opens that .shp/.dbf
 * pair through the shared static readers and looks up the scale column named by the descriptor. It
 * pairs each geometry with its scale in a MassPoint and returns a PointLayer that carries the
 * model path.
 */
package loader.layerLoader;

import com.vividsolutions.jts.geom.Geometry;

import descriptors.layerDescriptors.DefaultLayerDescriptor;
import descriptors.layerDescriptors.PointLayerDescriptor;

import geometry.MassPoint;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.vecmath.Color3f;

import layer.PointLayer;

import org.geotools.data.shapefile.Lock;
import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.dbf.DbaseFileReader.Row;
import org.geotools.data.shapefile.shp.ShapefileException;
import org.geotools.data.shapefile.shp.ShapefileReader;

public class PointLayerLoader extends DefaultLayerLoader{
	
	
	private String modelPath;
	private String scaleFactor;
	private PointLayerDescriptor pd;
	private PointLayer layer;

	public PointLayerLoader(PointLayerDescriptor pd, Color3f color) {
		// The parent keeps only the shared descriptor fields, so the inherited
		// layerDescriptor.filepath is the path loadPoints opens.
		super(new DefaultLayerDescriptor(pd.layerName, pd.filepath, pd.description, pd.defaultStyle, pd.bbox, pd.crs),color);

		this.pd = pd;
		modelPath = pd.modelPath;
		scaleFactor = pd.scaleFactor;
	}
	
	public PointLayer loadPoints() {
		
		try {
			super.sfr_fc = new FileInputStream(super.layerDescriptor.filepath+".shp").getChannel();
			super.dbf_fc = new FileInputStream(super.layerDescriptor.filepath+".dbf").getChannel();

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
		
		int numFields = dfr.getHeader().getNumFields();
		
		int i_scale = -1;
		// Finds the column whose name equals scaleFactor ignoring case; if several match, the last
		// one wins. Without a match i_scale stays -1.
		for (int i = 0; i < numFields; i++) {
			String fieldName = dfr.getHeader().getFieldName(i);
			if (fieldName.equalsIgnoreCase(scaleFactor))
				i_scale = i;		
		}
		
		int numRecords = dfr.getHeader().getNumRecords();
		Row row = null;
		MassPoint[] massPoints = new MassPoint[numRecords];
		Geometry geom = null;
		for (int t = 0; t < numRecords; t++) {
			
			try {
				geom = (Geometry)sfr.nextRecord().shape();
				// Reading the shp record and the dbf row in the same iteration keeps geometry t
				// paired with attribute row t.
				row = dfr.readRow();
				
				// Scale stays 1 when there is no scale column.
				double scale = 1;
				if (i_scale >= 0) { 
					// The cell is turned into text and parsed, so a cell "2.5" gives scale 2.5; an
					// empty or non-numeric cell throws NumberFormatException, which the
					// IOException handler does not catch.
					scale = Double.parseDouble(row.read(i_scale).toString());
				}
				MassPoint mp = new MassPoint(geom, scale);
				massPoints[t] = mp;
				
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		close(sfr, dfr);
		
		// pd.modelPath goes where DefaultLayer takes a style, and the PointLayer gets no color.
		layer = new PointLayer(pd.layerName, massPoints, pd.description, pd.modelPath, pd.bbox, pd.crs);
		return layer;
		
	}
	
}
