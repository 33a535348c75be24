/*
 * Stand-in for GeoTools' org.geotools.data.shapefile.shp.ShapefileReader: reads the records of
 * a .shp main file into JTS geometries. Point and PointZ give a Point, MultiPoint(Z) a
 * MultiPoint, PolyLine(Z) a MultiLineString with one LineString per part and Polygon(Z) a
 * MultiPolygon, in which clockwise rings are shells and counter-clockwise rings holes of the
 * shell that holds them. Z variants carry their z values; the others leave z unset (NaN).
 */
package org.geotools.data.shapefile.shp;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.shapefile.Lock;

public class ShapefileReader {

	private static final GeometryFactory FACTORY = new GeometryFactory();

	private final ByteBuffer buffer;
	private final FileChannel channel;

	public ShapefileReader(FileChannel channel, boolean strict, boolean useMemoryMapped, Lock lock)
			throws IOException, ShapefileException {
		this.channel = channel;
		buffer = ByteBuffer.allocate((int) channel.size());
		while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
		}
		buffer.flip();
		if (buffer.limit() < 100 || buffer.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994) {
			throw new ShapefileException("not a shapefile");
		}
		buffer.position(100);
	}

	/** Closes the file. */
	public void close() throws IOException {
		channel.close();
	}

	/** Reads the next record; its shape() is the JTS geometry, or null for a null shape. */
	public Record nextRecord() throws IOException {
		if (buffer.remaining() < 8) {
			throw new IOException("no more records");
		}
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.getInt(); // record number
		int end = buffer.position() + 4 + buffer.getInt() * 2;
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int type = buffer.getInt();
		// 1x: with z (and m), 2x: with m only, which is left out like the z of 2D shapes
		boolean hasZ = type / 10 == 1;
		Object shape;
		switch (type % 10) {
		case 0:
			shape = null;
			break;
		case 1:
			Coordinate c = new Coordinate(buffer.getDouble(), buffer.getDouble());
			if (hasZ) {
				c.z = buffer.getDouble();
			}
			shape = FACTORY.createPoint(c);
			break;
		case 8:
			skipBox();
			shape = FACTORY.createMultiPoint(readPoints(buffer.getInt(), hasZ));
			break;
		case 3:
		case 5:
			skipBox();
			int numParts = buffer.getInt();
			int numPoints = buffer.getInt();
			int[] starts = new int[numParts + 1];
			for (int i = 0; i < numParts; i++) {
				starts[i] = buffer.getInt();
			}
			starts[numParts] = numPoints;
			Coordinate[] coords = readPoints(numPoints, hasZ);
			List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
			for (int i = 0; i < numParts; i++) {
				Coordinate[] part = new Coordinate[starts[i + 1] - starts[i]];
				System.arraycopy(coords, starts[i], part, 0, part.length);
				parts.add(part);
			}
			shape = type % 10 == 3 ? toMultiLineString(parts) : toMultiPolygon(parts);
			break;
		default:
			throw new ShapefileException("shape type " + type + " is not supported");
		}
		buffer.position(end);
		return new Record(shape);
	}

	private void skipBox() {
		buffer.position(buffer.position() + 32);
	}

	/** Reads numPoints x,y pairs and, with z, the z range and the z values after them. */
	private Coordinate[] readPoints(int numPoints, boolean hasZ) {
		Coordinate[] coords = new Coordinate[numPoints];
		for (int i = 0; i < numPoints; i++) {
			coords[i] = new Coordinate(buffer.getDouble(), buffer.getDouble());
		}
		if (hasZ) {
			buffer.position(buffer.position() + 16);
			for (int i = 0; i < numPoints; i++) {
				coords[i].z = buffer.getDouble();
			}
		}
		return coords;
	}

	private static Object toMultiLineString(List<Coordinate[]> parts) {
		LineString[] lines = new LineString[parts.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = FACTORY.createLineString(parts.get(i));
		}
		return FACTORY.createMultiLineString(lines);
	}

	private static Object toMultiPolygon(List<Coordinate[]> parts) {
		List<LinearRing> shells = new ArrayList<LinearRing>();
		List<LinearRing> holes = new ArrayList<LinearRing>();
		for (Coordinate[] part : parts) {
			LinearRing ring = FACTORY.createLinearRing(part);
			if (CGAlgorithms.isCCW(part)) {
				holes.add(ring);
			} else {
				shells.add(ring);
			}
		}
		List<List<LinearRing>> holesOfShell = new ArrayList<List<LinearRing>>();
		for (int i = 0; i < shells.size(); i++) {
			holesOfShell.add(new ArrayList<LinearRing>());
		}
		for (LinearRing hole : holes) {
			int holder = -1;
			for (int i = 0; i < shells.size() && holder < 0; i++) {
				if (CGAlgorithms.isPointInRing(hole.getCoordinateN(0), shells.get(i).getCoordinates())) {
					holder = i;
				}
			}
			if (holder < 0) { // a hole outside every shell stands as a polygon of its own
				shells.add(hole);
				holesOfShell.add(new ArrayList<LinearRing>());
			} else {
				holesOfShell.get(holder).add(hole);
			}
		}
		Polygon[] polygons = new Polygon[shells.size()];
		for (int i = 0; i < polygons.length; i++) {
			List<LinearRing> h = holesOfShell.get(i);
			polygons[i] = FACTORY.createPolygon(shells.get(i), h.toArray(new LinearRing[h.size()]));
		}
		return FACTORY.createMultiPolygon(polygons);
	}

	/** One record of the main file. */
	public static class Record {

		private final Object shape;

		Record(Object shape) {
			this.shape = shape;
		}

		public Object shape() {
			return shape;
		}
	}
}
