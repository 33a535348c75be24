package loader.layerLoader;

import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;

import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.shp.ShapefileReader;

/**
 * also provides global readers for loading data from shapefiles
 *
 */

public abstract class AbstractLayerLoader {
	
	/**
	 * Static and shared by every loader; each load call overwrites these readers and channels.
	 */
	public static ShapefileReader sfr;
	public static DbaseFileReader dfr;
	public static FileChannel sfr_fc;
	public static FileChannel dbf_fc;
	public static Geometry[] geoms;
	
	/**
	 * Closes both readers, and with them their files.
	 */
	public static void close(ShapefileReader sfr, DbaseFileReader dfr) {
		try {
			sfr.close();
			dfr.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
}
