package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import geometry.Building;

import java.util.List;

import layer.DefaultLayer;
import layer.PointLayer;
import layer.complexLayer.BuildingLayer;
import layer.complexLayer.DemLayer;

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
		assertEquals(200 * 200 - 50 * 50, park.getArea(), 1e-9);
		assertEquals(0, ((Polygon) areas[1].getGeometryN(0)).getNumInteriorRing());
	}

	@Test
	public void pointZKeepsItsHeight() throws Exception {
		Geometry tree = ((DefaultLayer) Webapp.layer("trees")).geoms[1];
		assertEquals("Point", tree.getGeometryType());
		assertEquals(new Coordinate(250, 300, 110), tree.getCoordinate());
		assertEquals(110, tree.getCoordinate().z, 0);
	}

	@Test
	public void numericFieldsAreNumbersAndCharacterFieldsTrimmedStrings() throws Exception {
		PointLayer models = (PointLayer) Webapp.layer("models");
		assertEquals(3.0, models.mps[0].getScaleFactor(), 0); // SCALE, a column with decimals
		assertEquals(2.0, models.mps[1].getScaleFactor(), 0);
		DemLayer dem = (DemLayer) Webapp.layer("dem");
		assertEquals(81, dem.points.length);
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
}
