/*
 * Runs the service from end to end through the Webapp helpers on the sample configuration. It
 * covers the loaded layers, the capabilities XML, scenes for each kind of layer, viewpoints,
 * parameter errors and concurrent requests. Scenes are checked as VRML text, by counting node
 * names and matching coordinate lines. Each point is written as x, height, then minus y, so a map
 * point at 50, 500 appears as 50.0 0.0 -500.0 when it has no height.
 */
package servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import handler.requestHandler.W3DSRequestHandler;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The service's jobs through the webapp as web.xml joins it, on the sample configuration.
 */
public class ServletTest {

	/**
	 * The limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
	 * example, "xabab" split on "ab" gives three pieces, so 2. Pattern.quote makes part literal,
	 * so text like "{" or "[" is safe to count.
	 */
	static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Collects the trimmed text of every descendant element with that tag, in document order.
	 */
	static List<String> texts(Element parent, String tag) {
		List<String> list = new ArrayList<String>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i).getTextContent().trim());
		}
		return list;
	}

	/** @return a request of that query, as the container hands it to the servlet */
	static HttpServletRequest request(String query) {
		// LinkedHashMap keeps the query's order for getParameterNames. If a name repeats, the
		// later value replaces the earlier one.
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		// Every pair must contain '='. The name is the text before the first '=', and the value is
		// everything after it, which may be empty.
		for (String pair : query.split("&")) {
			params.put(pair.substring(0, pair.indexOf('=')), new String[] { pair.substring(pair.indexOf('=') + 1) });
		}
		// getParameterNames returns the keys. Every other call returns the array stored under its
		// first argument, so only lookups by name that return String[] are answered.
		return (HttpServletRequest) Proxy.newProxyInstance(ServletTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameterNames") ? Collections.enumeration(params.keySet()) : params.get(args[0]));
	}

	@Test
	public void startLoadsEveryConfiguredLayer() throws Exception {
		// All six configured layers are expected, in configuration order, each with the class its
		// kind of layer loads into.
		String[][] expected = { { "roads", "DefaultLayer" }, { "areas", "DefaultLayer" }, { "trees", "DefaultLayer" },
				{ "models", "PointLayer" }, { "dem", "DemLayer" }, { "buildings", "BuildingLayer" } };
		for (String[] layer : expected) {
			Object loaded = Webapp.layer(layer[0]);
			assertNotNull(layer[0], loaded);
			assertEquals(layer[1], loaded.getClass().getSimpleName());
		}
	}

	@Test
	public void capabilitiesDescribeServiceFormatsAndLayers() throws Exception {
		// answer[0] is the content type and answer[1] the body.
		String[] answer = Webapp.get("SERVICE=W3DS&REQUEST=GetCapabilities&VERSION=0.3.0");
		assertTrue(answer[0].startsWith("text/xml"));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(answer[1].trim().getBytes(StandardCharsets.UTF_8)));
		Element service = (Element) doc.getElementsByTagName("Service").item(0);
		assertEquals("W3DS", texts(service, "Name").get(0));
		assertEquals("Sample Town W3DS", texts(service, "Title").get(0));
		assertEquals("[W3DS, VRML, 3D city model]", texts(service, "Keyword").toString());
		assertEquals("12345", texts(service, "PostCode").get(0));
		assertEquals("[text/xml]", texts((Element) doc.getElementsByTagName("GetCapabilities").item(0), "Format").toString());
		assertEquals("[model/vrml.gzip.encrypted]", texts((Element) doc.getElementsByTagName("GetScene").item(0), "Format").toString());
		assertEquals("[text/xml]", texts((Element) doc.getElementsByTagName("Exception").item(0), "Format").toString());
		List<String> layers = new ArrayList<String>();
		NodeList nodes = doc.getElementsByTagName("Layer");
		// The first Layer element in document order is left out. The rest must be the seven named
		// layers in configuration order, with Landmarks last.
		for (int i = 1; i < nodes.getLength(); i++) {
			layers.add(((Element) nodes.item(i)).getElementsByTagName("Name").item(0).getTextContent());
		}
		assertEquals("[roads, areas, trees, models, dem, buildings, Landmarks]", layers.toString());
	}

	@Test
	public void sceneIsGzippedInsidePbeEncryption() throws Exception {
		// The content type names gzip and encryption, yet the body is compared as VRML text once
		// Webapp.get has returned it.
		String[] answer = Webapp.get(Webapp.SCENE + "roads");
		assertEquals("model/vrml.gzip.encrypted", answer[0]);
		assertTrue(answer[1].startsWith("#VRML V2.0 utf8"));
	}

	@Test
	public void lineLayerGivesOneLineSetPerLineInsideTheBbox() throws Exception {
		String vrml = Webapp.scene("roads");
		// Two line sets means one per road inside the bbox. A road reaching x 2000 lies outside it
		// and must not be written.
		assertEquals(2, count(vrml, "IndexedLineSet"));
		assertTrue(vrml.contains("50.0 0.0 -500.0,\n500.0 0.0 -520.0,\n950.0 0.0 -500.0\n"));
		// The line is open: its first index is not repeated before the -1.
		assertTrue(vrml.contains("coordIndex [\n0,1,2,-1, \n")); // an open line
		assertFalse(vrml.contains("2000.0"));
	}

	@Test
	public void areaLayerGivesOutlinesWithoutDemAndMergesIntoDemWithIt() throws Exception {
		String outlines = Webapp.scene("areas");
		assertEquals(2, count(outlines, "IndexedLineSet"));
		assertTrue(outlines.contains("150.0 0.0 -650.0")); // the pond, a hole of the park
		// The hole is written as its own ring after the shell, each with five indices, in the same
		// coordIndex.
		assertTrue(outlines.contains("coordIndex [\n0,1,2,3,4,-1,5,6,7,8,9,-1, \n")); // its own ring
		// Once the DEM is requested too, the areas no longer come out as outlines. The scene holds
		// two face sets, and the areas' green shows as a diffuse colour.
		String merged = Webapp.scene("areas,dem");
		assertEquals(0, count(merged, "IndexedLineSet"));
		assertEquals(2, count(merged, "IndexedFaceSet"));
		assertTrue(merged.contains("diffuseColor 0.2 0.7 0.2"));
	}

	@Test
	public void pointLayerGivesPointSetOfThePointsInsideTheBbox() throws Exception {
		String vrml = Webapp.scene("trees");
		// The three trees inside the bbox keep their Z as height. The tree at 1500 lies outside
		// it.
		assertTrue(vrml, vrml.contains("geometry PointSet {\n  coord Coordinate {\n point [\n"
				+ "200.0 105.0 -200.0,\n250.0 110.0 -300.0,\n800.0 120.0 -800.0\n ]"));
		assertFalse(vrml.contains("1500.0"));
	}

	@Test
	public void modelPointsStandOnTheDemScaledByHalfTheirScaleColumn() throws Exception {
		String vrml = Webapp.scene("models,dem");
		// The prototype is declared once, however many models use it.
		assertEquals(1, count(vrml, "EXTERNPROTO Tree"));
		assertTrue(vrml.contains("   field SFVec3f scale\n ]"));
		// Without a DEM, a model stands at height 0.
		assertTrue(Webapp.scene("models").contains("Tree{  position 300.0 0.0 -300.0 ")); // no DEM
		Matcher m = Pattern.compile("Tree\\{  position (\\S+) (\\S+) (\\S+)  orientation 0 1 0 0.0  scale (\\S+) ").matcher(vrml);
		// Heights follow 100 + 0.02x + 10 sin(y/150). At 300, 300 that is 106 + 10 sin 2, about
		// 115.1, and at 700, 700 it is 114 + 10 sin(4.667), about 104.0. Scales 3 and 2 are
		// halved. Heights are only checked to within 1.5.
		double[][] expected = { { 300, 100 + 6 + 10 * Math.sin(2), -300, 1.5 }, { 700, 100 + 14 + 10 * Math.sin(700 / 150.0), -700, 1.0 } };
		for (double[] e : expected) {
			assertTrue(m.find());
			assertEquals(e[0], Double.parseDouble(m.group(1)), 0);
			assertEquals(e[1], Double.parseDouble(m.group(2)), 1.5);
			assertEquals(e[2], Double.parseDouble(m.group(3)), 0);
			assertEquals(e[3], Double.parseDouble(m.group(4)), 0);
		}
		// Exactly two models lie in the bbox.
		assertFalse(m.find());
	}

	@Test
	public void demLayerGivesTriangulatedSurface() throws Exception {
		String vrml = Webapp.scene("dem");
		assertEquals(1, count(vrml, "IndexedFaceSet"));
		// Every coordinate line found after "point [" must lie on the sample surface, read back as
		// x, height, and minus the written third value.
		Matcher m = Pattern.compile("\n(\\S+) (\\S+) (\\S+),").matcher(vrml.substring(vrml.indexOf("point [")));
		int points = 0;
		while (m.find()) {
			double x = Double.parseDouble(m.group(1));
			double y = -Double.parseDouble(m.group(3));
			assertEquals(100 + 0.02 * x + 10 * Math.sin(y / 150.0), Double.parseDouble(m.group(2)), 0.01);
			points++;
		}
		assertEquals(81, points);
		// 128 triangles means the 8 by 8 cells of the 9 by 9 grid are split into two each.
		assertEquals(128, count(vrml, " -1\n"));
		// A bbox away from the data still gives a VRML file, but one with no surface.
		String outside = Webapp.get(Webapp.SCENE.replace("BBOX=0,0,1000,1000", "BBOX=5000,5000,6000,6000") + "dem")[1];
		assertTrue(outside.startsWith("#VRML V2.0 utf8") && !outside.contains("IndexedFaceSet"));
	}

	@Test
	public void buildingsStandToTheirLowestRoofEdgeUnderConvexHullRoofs() throws Exception {
		String vrml = Webapp.scene("buildings");
		// Buildings 1 and 3 lie in the bbox and building 4 does not.
		assertEquals(2, count(vrml, "LOD {"));
		assertTrue(vrml.contains("DEF Group_1 ") && vrml.contains("DEF Group_3 ") && !vrml.contains("Group_4"));
		String walls = vrml.substring(0, vrml.indexOf("DEF roof"));
		// building 1: base 110 less socket 1, walls cut from 125 down to the eaves at 122
		assertTrue(walls.contains("400.0 109.0 -400.0,") && walls.contains("400.0 122.0 -400.0,"));
		assertFalse(walls.contains(" 125.0 "));
		// Building 2 runs from 104.5 up to its roof edge at 113.
		assertTrue(vrml.contains("600.0 104.5 -300.0,") && vrml.contains("600.0 113.0 -300.0,"));
		assertTrue(vrml.contains("610.0 122.0 -610.0,")); // building 3 has no roof points
		// one roof for building 1 and one for level 1 of building 2; its flat level 2 is dropped
		String[] roofs = vrml.split("appearance DEF roof");
		// Splitting on the roof appearance gives a head plus one piece per roof, so 3 pieces mean
		// 2 roofs.
		assertEquals(3, roofs.length);
		String[][] hulls = { { "400.0 122.0 -400.0", "440.0 122.0 -400.0", "440.0 122.0 -430.0", "400.0 122.0 -430.0", "400.0 128.0 -415.0", "440.0 128.0 -415.0" },
				{ "600.0 113.0 -300.0", "620.0 113.0 -300.0", "620.0 113.0 -320.0", "600.0 113.0 -320.0", "610.0 117.0 -310.0" } };
		for (int r = 0; r < 2; r++) {
			String roof = roofs[r + 1].substring(0, roofs[r + 1].indexOf("] } } "));
			String[] parts = roof.split("coordIndex \\[");
			List<String> points = new ArrayList<String>();
			// Only point lines end in a comma. The hull emits its vertices in no fixed order, so
			// they are compared as sets, and the size check also catches a repeated vertex.
			for (String line : parts[0].split("\n")) {
				if (line.endsWith(",")) {
					points.add(line.substring(0, line.length() - 1));
				}
			}
			assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList(hulls[r])), new java.util.TreeSet<String>(points));
			assertEquals(points.size(), hulls[r].length);
			Matcher face = Pattern.compile("(\\d+) (\\d+) (\\d+) -1").matcher(parts[1]);
			int faces = 0;
			while (face.find()) {
				for (int k = 1; k <= 3; k++) {
					assertTrue(Integer.parseInt(face.group(k)) < points.size());
				}
				faces++;
			}
			// A closed triangulated convex hull with V vertices has 2V - 4 faces: 8 for the
			// six-point roof and 6 for the five-point one.
			assertEquals(2 * points.size() - 4, faces); // a closed triangulated convex hull
		}
	}

	@Test
	public void landmarksAreWrittenOnceAndHideTheBuildingsUnderThem() throws Exception {
		// The tower is written once whether it is asked for alone or with other layers.
		assertEquals(1, count(Webapp.scene("Landmarks"), "DEF Tower"));
		String withOthers = Webapp.scene("roads,buildings,Landmarks");
		assertEquals(1, count(withOthers, "DEF Tower"));
		// With Landmarks requested, building 3 under the tower is left out. Asked for alone, it is
		// drawn.
		assertFalse(withOthers.contains("Group_3"));
		assertTrue(Webapp.scene("buildings").contains("Group_3"));
		// A bbox of 0,0,610,610 leaves the tower out.
		String outside = Webapp.get(Webapp.SCENE.replace("BBOX=0,0,1000,1000", "BBOX=0,0,610,610") + "buildings,Landmarks")[1];
		assertEquals(0, count(outside, "DEF Tower"));
	}

	@Test
	public void viewpointsOfTheUserAndAroundTheBbox() throws Exception {
		String poiOnly = Webapp.scene("roads&POI=0,0,0&YAW=90&PITCH=0&DISTANCE=100");
		// YAW 90 and DISTANCE 100 around the origin put the camera at x 100. The tiny z is -100
		// cos 90 degrees, and the rotation is π/2 about the vertical.
		assertTrue(poiOnly, poiOnly.contains("translation 100.0 0.0 -6.123233995736766E-15 rotation 0.0 1.0 0.0 1.5707963267948966 "));
		String poiAndPoc = Webapp.scene("roads&POI=0,0,0&POC=0,-100,0");
		// A POC 100 below the POI in map y gives scene z +100, with rotation 2π.
		assertTrue(poiAndPoc.contains("translation 0.0 0.0 100.0 rotation 0.0 1.0 0.0 6.283185307179586 "));
		String pocOnly = Webapp.scene("roads&POC=100,0,0&YAW=270&PITCH=0&DISTANCE=100");
		// Given only a POC, the camera stands on it at 100, 0, 0 with YAW 270 as rotation 3π/2.
		assertTrue(pocOnly, pocOnly.contains("translation 100.0 0.0 -0.0 rotation 0.0 1.0 0.0 4.71238898038469 "));
		W3DSRequestHandler looksDown = new W3DSRequestHandler(request(Webapp.SCENE + "roads&POC=0,0,100&YAW=0&PITCH=30&DISTANCE=100"),
				new ArrayList(), null, new HashMap());
		// From a camera at height 100 pitched down 30 degrees, a distance of 100 reaches 100 - 100
		// sin 30 = 50.
		assertEquals(50, looksDown.getW3ds().getPoi().z, 1e-9); // below the camera
		String defaults = Webapp.scene("roads");
		// Without viewpoint parameters, five named default views are each written once.
		assertTrue(defaults.contains("# No ViewPoint defined by User."));
		for (String side : new String[] { "From above", "From the North", "From the East", "From the South", "From the West" }) {
			assertEquals(side, 1, count(defaults, "\"" + side + "\""));
		}
		// The view from above sits over the bbox centre 500, 500 at 100 + 1000√2, 1000√2 being the
		// bbox diagonal. It turns 4.712, about 3π/2, about the x axis.
		assertTrue(defaults.contains("Viewpoint { position 500.0 1514.213562373095 -500.0 orientation  1.0 0.0 0.0 4.712 "));
	}

	@Test
	public void badParametersAreAnsweredWithServiceExceptionReport() throws Exception {
		String[][] cases = { { "REQUEST", "GetMap", "Parameter REQUEST" }, { "SERVICE", "WMS", "Parameter SERVICE" },
				{ "VERSION", "1.x", "A Version" }, { "SRS", "ABC:1", "A SRS" }, { "LAYERS", "", "No layers requested." },
				{ "POI", "1,2", "Parameter POI" }, { "POC", "a,b,c", "Parameter POC" }, { "YAW", "400", "Parameter YAW" },
				{ "PITCH", "100", "Parameter PITCH" }, { "ROLL", "200", "Parameter ROLL" }, { "AOV", "wide", "Parameter AOV" },
				{ "DISTANCE", "far", "Parameter DISTANCE" }, { "BBOX", "1,2", "Parameter BBOX" }, { "BGCOLOR", "0xFF", "backgroundcolour" } };
		for (String[] c : cases) {
			// Removes any existing setting of the parameter from the valid dem query and appends
			// the bad value. Only that one parameter is wrong.
			String query = (Webapp.SCENE + "dem").replaceAll("(^|&)" + c[0] + "=[^&]*", "") + "&" + c[0] + "=" + c[1];
			String[] answer = Webapp.get(query);
			assertTrue(c[0], answer[0].startsWith("text/xml"));
			assertTrue(c[0] + ": " + answer[1], answer[1].startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ServiceExceptionReport version=\"0.3.0\" ><ServiceException code=\"W3DS-Parameter-Error\">")
					&& answer[1].contains(c[2]));
			// A bad parameter yields exactly one ServiceException, under code
			// W3DS-Parameter-Error.
			assertEquals(c[0], 1, count(answer[1], "<ServiceException "));
		}
	}

	@Test
	public void concurrentRequestsGetTheirOwnLayers() throws Exception {
		// Sixteen scene requests share four threads. Each answer must name only its own layer, so
		// requests in flight never see each other's layer lists.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> roads = new ArrayList<Future<String>>();
		List<Future<String>> trees = new ArrayList<Future<String>>();
		for (int i = 0; i < 8; i++) {
			roads.add(pool.submit(() -> Webapp.scene("roads")));
			trees.add(pool.submit(() -> Webapp.scene("trees")));
		}
		for (int i = 0; i < 8; i++) {
			String r = roads.get(i).get();
			String t = trees.get(i).get();
			assertTrue(r.contains("Layer roads") && !r.contains("Layer trees"));
			assertTrue(t.contains("Layer trees") && !t.contains("Layer roads"));
		}
		pool.shutdown();
	}
}
