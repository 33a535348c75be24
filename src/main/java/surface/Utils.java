/*
 * Flattens JTS geometries into plain polygon arrays. Collections, including MultiPolygon, are
 * unpacked recursively.
 */
package surface;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.Polygon;

import java.util.Vector;

public class Utils {

	/**
	 * Each collection member is passed back into this method, so nested collections are flattened
	 * and members that are neither polygons nor collections add nothing; a collection without
	 * polygons yields an empty array, while any other non-polygon input yields null.
	 */
	public static Polygon[] toPolygonArray(Geometry geometry) {
		Polygon result[] = null;

		if (geometry instanceof GeometryCollection) {
			Vector<Polygon> vector = new Vector<Polygon>(5);

			GeometryCollection geometrycollection = (GeometryCollection)geometry;

			Polygon[] children;
			int num_geometries = geometrycollection.getNumGeometries();
			for (int k=0;k<num_geometries;k++) {
				Geometry geo = geometrycollection.getGeometryN(k);

				if (geometry instanceof GeometryCollection) {
					// recursive call for sub-geometrycollections
					children = toPolygonArray(geo);
					if (children!=null) {
						for (int i=0;i<children.length;i++) {
							if (children[i]!=null) vector.add(children[i]);
						}
					}
				}
				else {
					if (geo instanceof Polygon) {
						Polygon polygon = (Polygon) geo;
						vector.add(polygon);
					}
				}
			}

			int vector_size = vector.size();
			result = new Polygon[vector_size];
			for (int i=0;i<vector_size;i++) {
				result[i] = vector.get(i);
			}
			return result;
		}
		else if (geometry instanceof Polygon) {
			result = new Polygon[1];
			result[0] = (Polygon) geometry;
		}
		return result;
	}


	/**
	 * A single polygon is wrapped directly; otherwise each element is flattened and null results
	 * skipped, so the returned array is never null and is empty when no polygon is found.
	 */
	public static Polygon[] toPolygonArray(Geometry geometries[]) {
		Polygon result[] = null;

		if (geometries.length==1 && geometries[0] instanceof Polygon) {
			result = new Polygon[1];
			result[0] = (Polygon) geometries[0];
			return result;
		}

		Vector<Polygon> vector = new Vector<Polygon>(5);

		for (int i=0; i<geometries.length; i++) {
			Polygon[] children = toPolygonArray(geometries[i]);
			if (children!=null) {
				for (int j=0;j<children.length;j++) {
					if (children[j]!=null) vector.add(children[j]);
				}
			}
		}

		int vector_size = vector.size();
		result = new Polygon[vector_size];
		for (int i=0;i<vector_size;i++) {
			result[i] = vector.get(i);
		}
		return result;
	}
	
	
}
