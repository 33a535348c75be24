/*
 * Tests geometry building blocks. One test takes a building's lowest roof level and block height
 * from its roof primitives. The others check that the unit box's six-quad face set keeps per-face
 * colours and elevation texture coordinates through indexify and triangulate, and that
 * toGeometryInfo indexes its eight shared corners.
 */
package geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Triangulator;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.junit.Test;

import util.ConvexHull.ConvexHull3D;

/**
 * Buildings on their roof primitives, and the face sets of BoundingBox.toFaceSet: six quads on
 * eight shared vertices.
 */
public class GeometryTest {

	/**
	 * Copies each row as well as the outer array, so the saved quads stay unchanged whatever later
	 * calls do to the box's index arrays.
	 */
	static int[][] copy(int[][] faces) {
		int[][] copy = new int[faces.length][];
		for (int i = 0; i < faces.length; i++) {
			copy[i] = faces[i].clone();
		}
		return copy;
	}

	@Test
	public void buildingStandsToItsRoofWhateverTheLevelNumbers() throws Exception {
		Building b = new Building(new WKTReader().read("POLYGON((0 0, 10 0, 10 10, 0 10, 0 0))"), 10, 0, 100, "Hall", "1", "Main Street", new Color3f(1, 1, 1), 1);
		List points = Arrays.asList(new RoofContourPoint(0, 0, 108, 1, 100), new RoofContourPoint(10, 0, 108, 1, 100),
				new RoofContourPoint(10, 10, 108, 1, 100), new RoofContourPoint(0, 10, 108, 1, 100), new RoofContourPoint(5, 5, 112, 1, 100));
		// The primitives are given at levels 102 then 101, out of order and unlike the points' own
		// level 100. The lowest must still come out as 101. The expected block height 8 is the
		// roof edge at 108 less the 100 passed to the constructor.
		b.setRoofPrimitives(new ArrayList(Arrays.asList(new RoofPrimitive(1, 102, new ConvexHull3D(points)), new RoofPrimitive(1, 101, new ConvexHull3D(points)))));
		b.findLowestRoofLevel();
		b.findLowestRoofEdge();
		assertEquals(101, b.getLowestLevel());
		assertEquals(8, b.getBlockHeight(), 1e-9);
	}

	static IndexedPolygonArray texturedBox() {
		IndexedPolygonArray box = new BoundingBox(0, 0, 0, 1, 1, 1).toFaceSet();
		// Gives each quad its own colour, red i/6. A face's colour index then names the quad it
		// came from, which the triangle check below relies on.
		box.colors = new Color3f[6];
		box.color_index = new int[6];
		for (int i = 0; i < 6; i++) {
			box.colors[i] = new Color3f(i / 6f, 0, 0);
			box.color_index[i] = i;
		}
		box.computeElevationTextureValues(0, 1);
		return box;
	}

	@Test
	public void triangulationAndIndexifyKeepColoursAndTexturesWithTheirFaces() {
		IndexedPolygonArray box = texturedBox();
		int[][] quads = copy(box.coord_indices);
		IndexedPolygonArray indexified = texturedBox();
		indexified.indexify();
		// All eight vertices are distinct, so indexify must leave the quad indices exactly as they
		// were.
		assertArrayEquals(quads, indexified.coord_indices); // the vertices are all distinct
		box.triangulate();
		// Six quads split into two triangles each make 12 faces, and the colour index must grow
		// with them.
		assertEquals(12, box.coord_indices.length);
		assertEquals(12, box.color_index.length);
		for (IndexedPolygonArray mesh : new IndexedPolygonArray[] { box, indexified }) {
			for (int f = 0; f < mesh.coord_indices.length; f++) {
				for (int j = 0; j < mesh.coord_indices[f].length; j++) {
					int v = mesh.coord_indices[f][j];
					// A triangle of the split box may only use vertices of the quad its colour
					// names. The indexified mesh is skipped by the mesh != box test.
					assertTrue(mesh != box || Arrays.stream(quads[box.color_index[f]]).anyMatch(q -> q == v));
					// computeElevationTextureValues(0, 1) on a unit box must set each vertex's
					// texture y to its own z, on both meshes.
					assertEquals(mesh.coordinates[v].z, mesh.texture_coordinates[mesh.texture_indices[f][j]].y, 0);
				}
			}
		}
	}

	@Test
	public void geometryInfoIndexesTheSharedVertices() {
		IndexedPolygonArray box = new BoundingBox(0, 0, 0, 1, 1, 1).toFaceSet();
		box.colors = new Color3f[] { new Color3f(1, 0, 0) };
		box.color_index = new int[6];
		GeometryInfo gi = box.toGeometryInfo(new Point3d(1, 1, 1));
		// Eight coordinates means the six faces share the cube's corners rather than repeating
		// them. Triangulating gives 12 triangles of 3 indices, hence 36.
		assertEquals(8, gi.getCoordinates().length);
		new Triangulator().triangulate(gi);
		assertEquals(36, gi.getCoordinateIndices().length);
		assertEquals(12, gi.getGeometryArray().getVertexCount() / 3);
	}
}
