/*
 * Stand-in for GeoTools' org.geotools.data.shapefile.shp.ShapefileException: the error
 * ShapefileReader throws for a file that is not a shapefile.
 */
package org.geotools.data.shapefile.shp;

import java.io.IOException;

public class ShapefileException extends IOException {

	public ShapefileException(String message) {
		super(message);
	}
}
