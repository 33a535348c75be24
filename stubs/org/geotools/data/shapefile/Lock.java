/*
 * Stand-in for GeoTools' org.geotools.data.shapefile.Lock (GeoTools is not served by the
 * registries this project builds from). The readers here take it and need nothing of it.
 */
package org.geotools.data.shapefile;

public class Lock {

	public Lock() {
	}
}
