/*
 * Tests the layers loaded from the sample shapefiles: geometry types, ring orientation, Z values
 * and attribute fields. It also checks that the loaders close the file channels they share and
 * report a missing file. Most tests read ready layers through Webapp.layer. The loader tests build
 * loaders directly from descriptors that point into the webapp's data directory.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import descriptors.layerDescriptors.DefaultLayerDescriptor;
import descriptors.layerDescriptors.PointLayerDescriptor;

import geometry.Building;

import handler.ConfigHandler;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layer.DefaultLayer;
import layer.PointLayer;
import layer.complexLayer.BuildingLayer;
import layer.complexLayer.DemLayer;
import layer.complexLayer.RoofLayer;

import loader.layerLoader.AbstractLayerLoader;
import loader.layerLoader.DefaultLayerLoader;
import loader.layerLoader.PointLayerLoader;
import loader.layerLoader.complexLayerLoader.RoofLayerLoader;

import org.junit.Test;

import servlet.Webapp;

/**
 * The sample shapefiles as the layer loaders read them on start: shape types, rings,
 * coordinates, heights and attribute fields.
 */
public class LayerLoaderTest {

	@Test
	public void polylinesArePartsOfMultiLineStringsWithoutZ() throws Exception {
		Geometry road = ((DefaultLayer) Webapp.layer("roads")).geoms[0];
		assertEquals("MultiLineString", road.getGeometryType());
		assertEquals(1, road.getNumGeometries());
		Coordinate[] coords = road.getCoordinates();
		// The first road has three points. JTS Coordinate.equals compares x and y only, so the
		// missing Z is checked separately as NaN.
		assertEquals(3, coords.length);
		assertEquals(new Coordinate(500, 520), coords[1]);
		assertTrue(Double.isNaN(coords[1].z));
	}

	@Test
	public void clockwiseRingsAreShellsAndCounterClockwiseRingsTheirHoles() throws Exception {
		Geometry[] areas = ((DefaultLayer) Webapp.layer("areas")).geoms;
		assertEquals("MultiPolygon", areas[0].getGeometryType());
		assertEquals(1, areas[0].getNumGeometries());
		Polygon park = (Polygon) areas[0].getGeometryN(0);
		assertEquals(1, park.getNumInteriorRing());
		// A 200 by 200 shell less a 50 by 50 hole: 40000 - 2500 = 37500.
		assertEquals(200 * 200 - 50 * 50, park.getArea(), 1e-9);
		// The second area is a polygon with no hole.
		assertEquals(0, ((Polygon) areas[1].getGeometryN(0)).getNumInteriorRing());
	}

	@Test
	public void pointZKeepsItsHeight() throws Exception {
		Geometry tree = ((DefaultLayer) Webapp.layer("trees")).geoms[1];
		assertEquals("Point", tree.getGeometryType());
		// Coordinate.equals ignores z, so the next line checks the height of 110 on its own.
		assertEquals(new Coordinate(250, 300, 110), tree.getCoordinate());
		assertEquals(110, tree.getCoordinate().z, 0);
	}

	@Test
	public void numericFieldsAreNumbersAndCharacterFieldsTrimmedStrings() throws Exception {
		PointLayer models = (PointLayer) Webapp.layer("models");
		// The raw SCALE values 3 and 2. The scene test expects them halved to 1.5 and 1.0.
		assertEquals(3.0, models.mps[0].getScaleFactor(), 0); // SCALE, a column with decimals
		assertEquals(2.0, models.mps[1].getScaleFactor(), 0);
		DemLayer dem = (DemLayer) Webapp.layer("dem");
		// 81 points, a 9 by 9 grid.
		assertEquals(81, dem.points.length);
		// Point 2*9+4 = 22 is expected at x 250, y 500 on the sample surface 100 + 0.02x + 10
		// sin(y/150). That is 105 + 10 sin(3.333), about 103.1.
		assertEquals(100 + 0.02 * 250 + 10 * Math.sin(500 / 150.0), dem.points[2 * 9 + 4].z, 0.005);
		List buildings = ((BuildingLayer) Webapp.layer("buildings")).getBuildings();
		Building hall = (Building) buildings.get(0);
		assertEquals(1, hall.getId()); // ID, a whole number column
		assertEquals("Town Hall", hall.getBuildName());
		assertEquals("Main Street", hall.getStreetName());
		assertEquals("1", hall.getHouseNr());
		assertEquals(110, hall.getBaseLevel(), 0);
		assertEquals(0.5, ((Building) buildings.get(1)).getSocketHeight(), 0);
	}

	/**
	 * The layer name serves both as the layer's name and as the file name under the data
	 * directory. Every layer here uses EPSG:31467.
	 */
	static DefaultLayerDescriptor descriptor(String name) {
		return new DefaultLayerDescriptor(name, "src/main/webapp/WEB-INF/data/" + name, name, "green", null, "EPSG:31467");
	}

	@Test
	public void eachLoaderReadsItsOwnFileAndClosesIt() throws Exception {
		Webapp.start();
		DefaultLayerLoader roads = new DefaultLayerLoader(descriptor("roads"), null);
		// A second loader is built before the first one loads. The roads loader must still load
		// its own file, not the one opened last.
		new DefaultLayerLoader(descriptor("areas"), null);
		assertEquals("roads", roads.load().name);
		// sfr_fc and dbf_fc are static channels shared by all loaders. After a load both must be
		// closed, whichever loader used them.
		assertFalse(AbstractLayerLoader.sfr_fc.isOpen() || AbstractLayerLoader.dbf_fc.isOpen());
		DefaultLayerDescriptor models = descriptor("models");
		new PointLayerLoader(new PointLayerDescriptor("models", models.filepath, "", "tree", null, "", "Tree", "SCALE"), null).loadPoints();
		assertFalse(AbstractLayerLoader.sfr_fc.isOpen() || AbstractLayerLoader.dbf_fc.isOpen());
	}

	@Test
	public void missingShapefileIsReportedAsSuch() throws Exception {
		Webapp.start();
		DefaultLayerDescriptor missing = descriptor("missing");
		// Both a plain and a point load are run on a file that is not there. Each must throw a
		// RuntimeException whose cause is FileNotFoundException. fail() throws an AssertionError,
		// which is not a RuntimeException, so the catch below never hides a load that succeeded.
		Runnable[] loads = { () -> new DefaultLayerLoader(missing, null).load(),
				() -> new PointLayerLoader(new PointLayerDescriptor("missing", missing.filepath, "", "tree", null, "", "Tree", "SCALE"), null).loadPoints() };
		for (Runnable load : loads) {
			try {
				load.run();
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.toString(), e.getCause() instanceof FileNotFoundException);
			}
		}
	}

	@Test
	public void loadingTheBuildingsAgainGivesTheSameRoofs() throws Exception {
		List buildings = ((BuildingLayer) Webapp.layer("buildings")).getBuildings();
		Map<String, String> init = new HashMap<String, String>();
		init.put("servletRealPath", "src/main/webapp");
		init.put("confRelativePath", "/WEB-INF/w3ds-config.xml");
		// Parsing the configuration again builds every layer anew. Index 5 is buildings in the
		// configured order.
		List again = ((BuildingLayer) new ConfigHandler(init).layers.get(5)).getBuildings();
		// Fifteen roof points means the roof points file was read once, not added to a second time
		// by the reload.
		assertEquals(15, RoofLayer.getRoofPoints().size()); // the roof points file once
		assertFalse(RoofLayerLoader.sfr_fc.isOpen() || RoofLayerLoader.dbf_fc.isOpen());
		assertEquals(buildings.size(), again.size());
		for (int i = 0; i < buildings.size(); i++) {
			// The same number of roof primitives per building means the reload rebuilt the roofs
			// the same way.
			assertEquals(((Building) buildings.get(i)).getRoofPrimitives().size(), ((Building) again.get(i)).getRoofPrimitives().size());
		}
	}
}
