/*
 * Reads roof contour points from a shapefile. loadRoofPoints opens the .shp and .dbf at layerPath
 * and finds four columns by fixed names. Each record becomes a RoofContourPoint whose z is the
 * ground height plus the height, tagged with a building id and a level, and the points are
 * collected in a RoofLayer. The readers and channels here are its own static fields, apart from
 * AbstractLayerLoader's, whose close method it borrows.
 */
package loader.layerLoader.complexLayerLoader;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import geometry.RoofContourPoint;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Color3f;

import layer.complexLayer.RoofLayer;

import loader.layerLoader.AbstractLayerLoader;

import org.geotools.data.shapefile.Lock;
import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.dbf.DbaseFileReader.Row;
import org.geotools.data.shapefile.shp.ShapefileException;
import org.geotools.data.shapefile.shp.ShapefileReader;

import com.github.quickhull3d.Point3d;

public class RoofLayerLoader {
	
	/**
	 * Column names are matched ignoring case; the HEIGHT and GROUNDHEIGHT columns are the two
	 * values that are added to form z.
	 */
	private static final String HEIGHT = "HOEHE";
	private static final String GROUNDHEIGHT = "HEIGHT";
	private static final String ID = "I3D_GEBAEU";
	private static final String LEVEL = "LEVEL";
	
	/**
	 * The roof points of this loader's file.
	 */
	private List roofPoints = new ArrayList();
	
	private static Color3f color;
	private static RoofLayer roofLayer;
	private String layerPath;
	public static ShapefileReader sfr;
	public static DbaseFileReader dfr;
	public static FileChannel sfr_fc;
	public static FileChannel dbf_fc;

	
	public RoofLayerLoader(String laypath) {
		this.layerPath = laypath;
		this.color = color;
		
	}
	
	public RoofLayer loadRoofPoints() {
		
		try {
			sfr_fc = new FileInputStream(layerPath+".shp").getChannel();
			dbf_fc = new FileInputStream(layerPath+".dbf").getChannel();

		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		
		try {
			sfr = new ShapefileReader(sfr_fc, false, false, new Lock());
			dfr = new DbaseFileReader(dbf_fc, true);
			

		} catch (ShapefileException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		int numFields = dfr.getHeader().getNumFields();
		int height_cn = 0, buildID_cn=0,level_cn=0,groundheight_cn = 0;
		
		// A fixed name with no matching column leaves its index at 0, so column 0 is read for that
		// value.
		for (int i = 0; i < numFields; i++) {
			String fieldName = dfr.getHeader().getFieldName(i);
			if (fieldName.equalsIgnoreCase(HEIGHT))
				height_cn = i;
			else if (fieldName.equalsIgnoreCase(ID))
				buildID_cn= i;
			else if (fieldName.equalsIgnoreCase(LEVEL))
				level_cn = i;
			else if (fieldName.equalsIgnoreCase(GROUNDHEIGHT))
				groundheight_cn = i;
			
		}
		
		int numRecords = dfr.getHeader().getNumRecords();
		Row row = null;
		double height = 0, level = 0, buildid = 0, groundheight = 0;
		// roofPoints is never cleared, so a second call on the same instance appends to the points
		// of the first.
		for (int i = 0; i < numRecords; i++) {
			
			try {
				// The shp record and dbf row are read in the same iteration, so point i pairs with
				// row i; only one vertex of each geometry is used.
				Geometry geom = (Geometry)sfr.nextRecord().shape();
				Coordinate coord = geom.getCoordinate();
				Point3d point = new Point3d();
				point.x = coord.x; point.y=coord.y;
			
			    row = dfr.readRow();
				height = Double.parseDouble(row.read(height_cn).toString());
				level = Double.parseDouble(row.read(level_cn).toString());
				buildid = Double.parseDouble(row.read(buildID_cn).toString());
				groundheight = Double.parseDouble(row.read(groundheight_cn).toString());
				
				// Level and building id are parsed as doubles and cast, which truncates toward
				// zero; e.g. "12.0" becomes 12 and "3.7" becomes 3.
				int int_level = (int) level;
				int int_buildid = (int) buildid;
				
				RoofContourPoint rcp = new RoofContourPoint(point.x, point.y, groundheight + height , int_buildid, int_level);				
				roofPoints.add(rcp);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		AbstractLayerLoader.close(sfr, dfr);
		
		// The static roofLayer is replaced on every call, and the same layer is also returned.
		roofLayer = new RoofLayer(roofPoints, color);
		return roofLayer;
	}
	/**
	 * Raises each coordinate of geom by bHeight, and also by rHeight when the vertex does not
	 * touch the geometry's envelope; e.g. with bHeight 10 and rHeight 3, a vertex on the envelope
	 * at z 0 gets 10 and an inner vertex gets 13. Coordinates without a z hold NaN in JTS, and NaN
	 * stays NaN after the additions.
	 */
	private static Point3d[] calculatePointArray(Geometry geom, double bHeight, double rHeight) {
		
		Point3d[] points = new Point3d[geom.getNumPoints()];
		Geometry extent = geom.getEnvelope();
		Coordinate[] coords = geom.getCoordinates();
		// iterate all Coordinates of geom
		for (int i = 0; i < coords.length; i++) {
			
			double x = coords[i].x;
			double y = coords[i].y;
			double z = coords[i].z + bHeight;
			
			Point point = new Point(coords[i], new PrecisionModel(), 0);
			// if Point of Geom is not on the extent of the Geometry the Roof height
			// is added to z-value
			if (!point.touches(extent))
				z = z+rHeight;
			
			Point3d point3d = new Point3d(x, y, z);
			points[i] = point3d;
		}
		
		
		return points;
		
	}

}
