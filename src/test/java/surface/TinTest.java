/*
 * Builds a TIN from a copy of the DEM layer that the embedded servlet loaded, then checks that
 * reduceMesh and decimateNode shrink the mesh while keeping its heights and the triangles' edges
 * in step with the TIN's own lists. The other tests use small hand-made input: the quadric of a
 * flat triangle, FastQSortAlgorithm4 with and without stop(), and the path data that SVGExporter
 * writes. Every layer is read through Webapp.layer, which starts Jetty on the first call and
 * reuses it after that.
 */
package surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import export.SVGExporter;

import geometry.Line_3d;

import java.awt.Window;
import java.io.File;
import java.util.Random;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.xml.parsers.DocumentBuilderFactory;

import layer.DefaultLayer;
import layer.complexLayer.DemLayer;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import servlet.Webapp;
import util.FastQSortAlgorithm4;
import util.SortItem;

/**
 * The TIN of the sample DEM: mesh reduction, its quadrics and sort, SVG pictures and the sort
 * demo. SortAlgorithm is an Applet, so these tests need a display (xvfb-run).
 */
public class TinTest {

	/**
	 * Each point is copied, so whatever the TIN does to its points leaves the servlet's loaded
	 * layer as it was for the tests that run after this one.
	 */
	static TIN sampleTin() throws Exception {
		Point3d[] points = ((DemLayer) Webapp.layer("dem")).points;
		Point3d[] copy = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			copy[i] = new Point3d(points[i]);
		}
		return new TIN(copy);
	}

	static Document svg(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// This stops the parser from fetching a DTD that the SVG's DOCTYPE may name.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = factory.newDocumentBuilder().parse(file);
		assertEquals("svg", doc.getDocumentElement().getNodeName());
		return doc;
	}

	@Test
	public void reduceMeshContractsEdgesAndKeepsTheSurface() throws Exception {
		TIN tin = sampleTin();
		int nodes = tin.nodes.size();
		int edges = tin.edges.size();
		tin.reduceMesh(0.5f, 1000f);
		assertTrue(tin.nodes.size() < nodes);
		assertTrue(tin.edges.size() < edges);
		// The reduced surface must still give the sample's height range at this spot, and the
		// message shows z when it does not.
		double z = tin.getZValue(300, 300);
		assertTrue(String.valueOf(z), z > 95 && z < 130);
	}

	@Test
	public void decimatingANodeKeepsEdgesListedAndTrianglesConsistent() throws Exception {
		TIN tin = sampleTin();
		for (Node node : tin.nodes) {
			// An exact match is needed; if no node lies at 500,500, nothing is decimated and the
			// checks run on the whole TIN.
			if (node.x == 500 && node.y == 500) {
				tin.decimateNode(node);
				break;
			}
		}
		for (Triangle tri : tin.triangles) {
			for (Edge edge : tri.edges) {
				assertTrue(tin.edges.contains(edge));
			}
		}
		Triangle tri = tin.triangles.get(0);
		assertTrue(tri.consistent());
		// Swapping the first two edges must make consistent() fail, so the check depends on the
		// order of the edges and not only on which edges are present.
		Edge edge = tri.edges[0];
		tri.edges[0] = tri.edges[1];
		tri.edges[1] = edge;
		assertFalse(tri.consistent());
	}

	@Test
	public void planeQuadricGivesSquaredDistance() throws Exception {
		Triangle tri = new Triangle();
		tri.nodes[0] = new Node(0, 0, 5);
		tri.nodes[1] = new Node(2, 0, 5);
		tri.nodes[2] = new Node(0, 2, 5);
		geometry.Plane plane = tri.computePlane();
		// The triangle lies in the plane z=5, so the point (3,4,5) on that plane gives 0.
		assertEquals(0, plane.a * 3 + plane.b * 4 + plane.c * 5 + plane.d, 1e-12);
		Edge edge = new Edge();
		// The point (7,-1,8) is 3 above z=5, so the squared distance is 9.
		assertEquals(9, edge.getQuadraticError(plane.getQuadric(), new Node(7, -1, 8)), 1e-5);
		assertEquals(tri.computeQuadric(), plane.getQuadric());
	}

	@Test
	public void sortOrdersByKeyAndHonoursStop() throws Exception {
		Vector<SortItem> items = new Vector<SortItem>();
		Random random = new Random(7);
		for (int i = 0; i < 2000; i++) {
			// Every third key is Float.MAX_VALUE and the rest come from 0..49 with the fixed seed
			// 7, so there are many equal keys.
			items.add(new SortItem(i % 3 == 0 ? Float.MAX_VALUE : random.nextInt(50), null, i));
		}
		Vector<SortItem> unsorted = new Vector<SortItem>(items);
		FastQSortAlgorithm4 stopped = new FastQSortAlgorithm4();
		stopped.stop();
		stopped.sort(items);
		// After stop(), sort must leave the order unchanged, and Vector.equals compares the items
		// position by position.
		assertEquals(unsorted, items);
		new FastQSortAlgorithm4().sort(items);
		for (int i = 1; i < items.size(); i++) {
			assertTrue(items.get(i - 1).key <= items.get(i).key);
		}
		// Both sets must hold the same items in any order, so the sort only reorders them.
		assertEquals(new java.util.HashSet<SortItem>(unsorted), new java.util.HashSet<SortItem>(items));
	}

	@Test
	public void svgPicturesOfTinAndArea() throws Exception {
		TIN tin = sampleTin();
		File file = File.createTempFile("tin", ".svg");
		SVGExporter exporter = new SVGExporter(file.getPath());
		exporter.offset = new Point2d(0, 0);
		exporter.export(tin);
		exporter.closeAndWriteToFile();
		Document picture = svg(file);
		// Each edge is drawn as exactly one path or line element.
		assertEquals(tin.edges.size(), picture.getElementsByTagName("path").getLength() + picture.getElementsByTagName("line").getLength());

		Geometry park = ((DefaultLayer) Webapp.layer("areas")).geoms[0];
		File area = File.createTempFile("area", ".svg");
		new SVGDebugger(tin).debugintegrateArea(park, area.getPath());
		assertTrue(svg(area).getElementsByTagName("path").getLength() > 0);
	}

	@Test
	public void svgPolygonRingsAreSubpathsAndLinesStayOpen() throws Exception {
		File file = File.createTempFile("shapes", ".svg");
		SVGExporter exporter = new SVGExporter(file.getPath());
		exporter.offset = new Point2d(0, 0);
		exporter.export((Polygon) ((DefaultLayer) Webapp.layer("areas")).geoms[0].getGeometryN(0));
		exporter.export(new Line_3d(new Point3d[] { new Point3d(0, 0, 0), new Point3d(10, 0, 0), new Point3d(10, 10, 0) }));
		exporter.closeAndWriteToFile();
		NodeList paths = svg(file).getElementsByTagName("path");
		String park = ((Element) paths.item(0)).getAttribute("d");
		// The count of "M" is split length minus 1: "M0 0 Z M5 5" splits into "", "0 0 Z ", "5 5",
		// so 2 rings, a shell and a hole.
		assertEquals(park, 2, park.split("M").length - 1);
		assertTrue(((Element) paths.item(0)).getAttribute("style").contains("fill-rule:evenodd"));
		// The open line has no closing Z, and with offset 0,0 its coordinates stay as given.
		assertEquals("M0 0 L10 0 L10 10", ((Element) paths.item(1)).getAttribute("d"));
	}

	@Test
	public void sortDemoShowsTheBarsSorted() throws Exception {
		FastQSortAlgorithm4 demo = new FastQSortAlgorithm4();
		demo.initFrame();
		try {
			Vector<SortItem> items = new Vector<SortItem>();
			for (int i = 0; i < 100; i++) {
				// 37 and 100 share no factor, so the keys are a permutation of 0..99 (1→37, 3→11),
				// and once sorted each key equals its index.
				items.add(new SortItem((i * 37) % 100, null, i));
			}
			demo.sort(items);
			assertTrue(demo.isShowing());
			for (int i = 0; i < 100; i++) {
				assertEquals(i, items.get(i).key, 0);
			}
		} finally {
			// This runs in finally, so the window is disposed even when an assertion fails.
			Window window = SwingUtilities.getWindowAncestor(demo);
			window.dispose();
		}
	}
}
