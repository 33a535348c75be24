/*
 * Turns a W3DS request's layers into one VRML 2.0 scene as text in a StringBuffer. export() writes
 * the header, navigation, background and viewpoints, then makes two passes over the layers. The
 * first pass builds a TIN surface from any DemLayer. The second writes vector, point and building
 * layers, and merges polygon layers into that surface when one exists. Raw VRML fragments and the
 * surface parts are appended last. Shared fields carry the surface, the material DEF table and the
 * list of EXTERNPROTO names already written, so later writers depend on earlier steps.
 */
package export;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.util.LinearComponentExtracter;

import geometry.Building;
import geometry.MassPoint;
import geometry.Roof;
import geometry.RoofPrimitive;
import geometry.VrmlGeometry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import layer.DefaultLayer;
import layer.PointLayer;
import layer.complexLayer.BuildingLayer;
import layer.complexLayer.DemLayer;

import services.W3DS;

import surface.TIN;

import util.ConvexHull.ConvexHull3D;
import util.ConvexHull.cFace;
import util.ConvexHull.cFaceList;
import util.ConvexHull.cVertex;
import util.ConvexHull.cVertexList;
import com.github.quickhull3d.QuickHull3D;

/**
 * Holds per-export state in materialsUsed, matCounter, exportedExternproto and surface, none of
 * which export() resets. A second export() on the same instance would emit USE and EXTERNPROTO
 * references to names that were defined only in the first buffer, so a fresh exporter is needed
 * for each scene.
 */
public class VRMLExporter
{

    /**
     * VRML 2.0 readers require this line as the very first text of the file, which is why export()
     * appends it before anything else.
     */
    private static final String HEADER = "#VRML V2.0 utf8\n\n";

    private static final String TEXTAPP =
	    "\n appearance DEF textapp Appearance { material Material{diffuseColor 0.0 0.0 0.0 }} \n";

    private static final String TEXTFONT =
	    "\n fontStyle DEF textfont FontStyle { family \"SERIF\" style \"ITALIC\" size 4.0 horizontal TRUE }";

    private W3DS w3ds;
    /**
     * Maps keys to VrmlGeometry objects. Any building whose centroid falls inside one of their
     * bounding boxes is skipped, and each one's content is appended verbatim near the end of
     * export().
     */
    private Map vrmls    = new HashMap();
    /**
     * Keys on the Color3f value (vecmath tuples compare by value), so equal colors from different
     * objects share one DEF. The stored buffer holds the matching "appearance USE app_N" text.
     */
    private Map<Color3f, StringBuffer> materialsUsed = new HashMap<Color3f, StringBuffer>();
    /**
     * Suffix for the next new appearance DEF; it advances only when an unseen color is written,
     * giving app_1, app_2, and so on.
     */
    private int matCounter = 1;

    private final int ACCURACY = 2;

    /**
     * Stays null until a DEM layer is found; exportMP, toCoverage and exportSurfaceParts each
     * check or rely on it.
     */
    private TIN    surface = null;
    private DemLayer dem_layer;
    private boolean firstLOD = true;

    /**
     * Created lazily in exportExternproto; holds each model path whose EXTERNPROTO has already
     * been written.
     */
    private Vector<String> exportedExternproto;

    public VRMLExporter(W3DS w3ds, Map vrmlgeoms)
    {
	this.w3ds = w3ds;
	// Replaces the empty default map with the caller's map as given, so later changes the caller
	// makes to it show up in export().
	this.vrmls = vrmlgeoms;
    }

    /**
     * Builds and returns the whole scene. Nodes are written in order: header, NavigationInfo,
     * Background, user viewpoint, default viewpoints, per-layer nodes, raw VRML, then the DEM
     * surface.
     */
    public StringBuffer export()
    {
	StringBuffer	sb = new StringBuffer();
	sb.append(HEADER);

	createDefaultNavigationInfo(sb);
	createDefaultBackground(sb);
	
	createUsersViewPoint(sb);
	createDefaultViewPoints(sb);

	//first look for a "DEM" layer, make it the surface mesh for
	//all other layers
	Iterator	it = w3ds.getLayers().iterator();
	while(it.hasNext())
	{
	    Object	obj = it.next();
	    // Layer types are matched by exact runtime class name, so subclasses of DemLayer do not
	    // match here. If several DEM layers are present, each one replaces surface and the last
	    // one wins.
	    if(obj.getClass().toString().equalsIgnoreCase("class layer.complexLayer.DemLayer"))
	    {
		dem_layer = (DemLayer)obj;
		Point3d[]	points = dem_layer.points;
		generateSurface(points, dem_layer.color);	    
	    }
	}

	// This second pass has to come after the DEM pass, because toCoverage and exportMP read the
	// surface built there.
	Iterator	i = w3ds.getLayers().iterator();
	while (i.hasNext())
	{
	    Object obj = i.next();
	    if(obj.getClass().toString().equalsIgnoreCase("class layer.DefaultLayer"))
	    {
		DefaultLayer	layer = (DefaultLayer)obj;
		System.out.println("Layer " + layer.name);
		sb.append("\n\n#------------ Layer " +
			  layer.name + 
			  " -----------------------------------\n");

		Geometry[] geoms = layer.geoms;

		if (geoms != null && geoms.length > 0)
		{
			//check for null here

		    if(geoms[0] != null)
		    {


			// Only geoms[0] decides the geometry type for the whole layer; the remaining entries
			// are handed on as they are.
			if (geoms[0].getGeometryType().equalsIgnoreCase("MultiPolygon"))
			{
			
			    // With a DEM, polygons are not written here; they are merged into the TIN and come
			    // out later through exportSurfaceParts.
			    if(dem_layer != null) //consolidate into surface mesh
			    {
				toCoverage(geoms, layer);			
			    }
			    else //normal 3D vector data
			    {
				toIndexedLineSet(geoms, layer.color, sb);
			    }
			}
			else if (geoms[0].getGeometryType().equalsIgnoreCase("MultiLineString"))
			{
			    toIndexedLineSet(geoms, layer.color, sb);
			}
			else if (geoms[0].getGeometryType().equalsIgnoreCase("MultiPoint") ||
				 geoms[0].getGeometryType().equalsIgnoreCase("Point"))
			{
			    toPointSet(geoms, layer.color, sb);
			}
		    }
		    else
		    {
			System.out.println("VRMLExporter export: layer " + layer.name +
					   " geoms[0] is null, could not determine geometry type");
		    }




		}
		else
		{
		    System.out.println("VRMLExporter export: layer " + layer.name +
				       " geoms is null or empty");
		}

	    }
	    else if(obj.getClass().toString().equalsIgnoreCase("class layer.PointLayer"))
	    {
		// exportMP reads every height from the DEM surface, or writes 0.0 without one.
		PointLayer	layer = (PointLayer)obj;
		System.out.println("Layer " + layer.name);
		sb.append("\n\n#------------ Layer " +
			  layer.name + 
			  " -----------------------------------\n");
		MassPoint[] mps = layer.mps;
		String	modelPath = layer.modelPath;
		// Writes the prototype declaration once per model path, before any instance that uses it.
		exportExternproto(modelPath, sb);
		for(int t = 0;t < mps.length;t++)
		{
		    exportMP(mps[t], modelPath, sb);
		}
	    }
	    else if(obj.getClass().toString().equalsIgnoreCase("class layer.complexLayer.BuildingLayer"))
	    {
		BuildingLayer	layer = (BuildingLayer)obj;
		sb.append("\n\n#------------ Layer " +
			  layer.name + 
			  " -----------------------------------\n");	
		List	buildings = layer.getBuildings();

		for(int t = 0;t < buildings.size();t++)
		{
		    Building	b = (Building)buildings.get(t);
		    // Uses the footprint centroid to test whether a raw VRML fragment already covers this
		    // building.
		    Point	p = b.getGeom().getCentroid();
		    Point2d	p2d = new Point2d(p.getX(), p.getY());
		    boolean	found = false;
		    // found ends up true if any fragment's bbox contains the centroid; the loop does not
		    // stop at the first match, but the outcome is the same.
		    if (!vrmls.isEmpty()){
			for(Iterator iterator = vrmls.values().iterator(); iterator.hasNext();){
			    VrmlGeometry vrml = (VrmlGeometry)iterator.next();
			    if (vrml.getBbox().inside(p2d))
				found = true;
			}
		    }
		    if (found == false){
			// Names of three or more characters get the two-level LOD inside an Anchor; shorter
			// ones get a plain Group of their shapes. Both paths add roof primitives when there
			// are any.
			if (b.getBuildName().length()>2) //exclude building representations which does not produce a lod-representation
			{
			    exportLODs(b, sb);	    
			    if (b.getRoofPrimitives().size()>0) {
				exportRoof(b, sb);
			    }
			}
			else	
			{
			    exportGroup(b.getAllShapes(), sb);
			    
			    if (b.getRoofPrimitives().size()>0) {
				exportRoof(b, sb);
		    }
			}

				
		    }
		}
	    }
	}

	//arbitrary VRML, bypasses geometry parser	
	if (!vrmls.isEmpty()){
	    // Fragments are appended after all layers, in the map's iteration order, which HashMap
	    // does not define.
	    for(Iterator ite = vrmls.values().iterator(); ite.hasNext();){
		VrmlGeometry vrml = (VrmlGeometry)ite.next();
		sb.append(vrml.getContent());
	    }
	}

	//write out surface meshes if a DEM was found
	if(dem_layer != null)
	{
	    sb.append("\n\n#------------ Layer DEM -----------------------------------\n");
	    // Runs last so that every polygon layer merged by toCoverage is already part of the
	    // surface parts.
	    exportSurfaceParts(sb);
	}

	return sb;
    }

    /**
     * Builds a QuickHull3D convex hull from the points of each type 1 or type 2 roof among the
     * first 90 list entries and writes it as an IndexedFaceSet with x, z, -y vertex order. Type 0
     * writes nothing, and other types only log.
     */
    private void toRoof(List roofs, StringBuffer sb){
	int counter = 0;
	for (int i = 0; i < 90; i++){
	    if (i != 400 && i != 475 && i != 619){
		Roof roof = (Roof) roofs.get(i);
		com.github.quickhull3d.Point3d[] points = roof.getPoints();
		if (roof.getType() == 0.0){
		    //type 0: nothing to export
		} else if (roof.getType() == 1.0 || roof.getType() == 2.0){
		    sb.append("\n Shape {\n");
		    createAppearance(roof.getColor(), sb);
		    sb.append("\ngeometry IndexedFaceSet {\n solid TRUE\ncreaseAngle 1.5\ncoord Coordinate {\n point [\n");
		    QuickHull3D hull = new QuickHull3D();
		    hull.build(points);
		    com.github.quickhull3d.Point3d[] hullPoints = hull.getVertices();
		    int[][] faceIndices = hull.getFaces();
		    for (int t = 0; t < hullPoints.length; t++){
			if (t < points.length-1){
			    // Negating y turns north into VRML -z; z becomes the VRML height.
			    String ys = shorten(""+-hullPoints[t].y);
			    String xs = shorten(""+hullPoints[t].x);
			    String zs = shorten(""+hullPoints[t].z);
			    sb.append(xs+" "+zs+" "+ys+",\n");
			}
			if (t == hullPoints.length-1){
			    String ys = shorten(""+-hullPoints[t].y);
			    String xs = shorten(""+hullPoints[t].x);
			    String zs = shorten(""+hullPoints[t].z);
			    sb.append(xs+" "+zs+" "+ys+"\n ]\n }\n");
			}
		    }

		    sb.append("coordIndex [\n");                                                     //coordIndex
		    for (int t = 0; t < hullPoints.length; t++){
			for (int k = 0; k < faceIndices[t].length; k++){
			    sb.append(faceIndices[t][k]+", ");
			}
			sb.append(" -1\n");
		    }
		    sb.append("  \n ] \n } \n } \n");
		} else {
		    System.out.println("No Type found");
		}
	    } counter++;
	    System.out.println(counter+" Roofs exported ***********");
	}
    }

    /**
     * Gathers every coordinate of every non-null Point or MultiPoint into one PointSet Shape. Each
     * coordinate's own z is the height, with no DEM lookup.
     */
    private void toPointSet(Geometry[] geoms, Color3f color, StringBuffer sb)
    {
	Vector<Coordinate> coordList = new Vector<Coordinate>();

	// Points and MultiPoints; the slots after the geometries inside the BBOX are null.
	for (int i = 0; i < geoms.length; i++)
	{
	    if (geoms[i] != null)
		coordList.addAll(Arrays.asList(geoms[i].getCoordinates()));
	}

	    Coordinate[] coords = coordList.toArray(new Coordinate[coordList.size()]);
	
	    sb.append("\n Shape {\n");
	    createAppearance(color, sb);
	    sb.append("\ngeometry PointSet {\n  coord Coordinate {\n point [\n");
	    for (int t = 0; t < coords.length; t++)
	    {

			// Every vertex except the last ends with a comma; the last one also closes point,
			// Coordinate, PointSet and Shape.
			if (t < coords.length-1)
			{
			    sb.append(coords[t].x+" "+coords[t].z+" "+(-coords[t].y)+",\n");
			}
			
			if (t == coords.length-1)
			{
			    sb.append(coords[t].x+" "+coords[t].z+" "+(-coords[t].y)+"\n ]\n }\n }\n }\n");
			}
	    }
	
    }

    /**
     * Places one instance of the prototype named modelPath. The scale factor is halved and used on
     * all three axes, and the orientation is a fixed zero rotation about y.
     */
    private void exportMP(MassPoint mp, String modelPath, StringBuffer sb)
    {
	Point point = (Point)mp.getGeom();
	double	scale = mp.getScaleFactor() / 2;
	double	x = point.getX();
	double	y = point.getY();
	double	z = this.surface != null ? this.surface.getZValue(x, y) : 0.0;

	    // Height comes from the DEM surface at (x, y), not from the point's own z; without a DEM
	    // it is 0.0, as for lines. North is written as -z.
	    sb.append(modelPath+ 
		      "{" +
		      "  position " + x + " " + z + " " + -y + 
		      "  orientation " + "0 1 0 0.0" + 
		      "  scale " + scale + " " + scale + " " + scale + " }\n");

    }
	
    /**
     * Declares an EXTERNPROTO with position, orientation and scale fields whose body lives in a
     * remote .wrl named after the node. The contains check keeps each name to a single declaration
     * per exporter.
     */
    private void exportExternproto(String nodeName, StringBuffer sb){

	if(exportedExternproto == null)
	    exportedExternproto = new Vector<String>();

	if(!exportedExternproto.contains(nodeName)){
	
	    sb.append(" EXTERNPROTO " + nodeName + " [\n" +  
		      "   field SFVec3f position\n" +
		      "   field SFRotation orientation\n" +
		      "   field SFVec3f scale\n" + " ]\n " + 
		      "\"http://protos.example:8080/i3DemoServer/protos/" + 
		      nodeName + ".wrl\"\n");
	    exportedExternproto.add(nodeName);
	}

    }

    /**
     * Casts every geometry to Point, then writes for each one a Transform built from a sphere 2.3
     * units above a cylinder 1.0 unit up, scaled by 5 and placed at the DEM height for its x and
     * y. A null geometry or a null surface throws.
     */
    private void toPointFeature(Geometry[] geoms, String modelname, StringBuffer sb)
    {
	Point[] points = new Point[geoms.length];

	for (int i = 0; i < geoms.length; i++)
	{
	    Point p = (Point) geoms[i];
	    points[i] = p;
	}

	Coordinate[] coords;
	coords = new Coordinate[points.length];
	for (int i = 0; i < points.length; i++)
	{
	
        double x = points[i].getX();
	double y = points[i].getY();
	double z = this.surface.getZValue(x, y);
		

	sb.append("Transform { children [");
	sb.append("Group { children [      Transform { children[ DEF Krone Shape { appearance Appearance { material Material  {diffuseColor 0.6 0.95 0.5 shininess 0.5 transparency 0.1}  }  geometry Sphere {radius 1.0}} ] translation 0.0 2.3 0.0 } Transform { children [ DEF Stamm Shape { appearance Appearance { material Material  {diffuseColor 0.545098 0.270588 0.074509 shininess 0.5}  } geometry Cylinder {radius 0.20 height 1.5} } ] translation 0.0 1.0 0.0    }]}");

	sb.append("] scale 5.0 5.0 5.0 translation "+x+" "+z+" "+(-y)+"}");

	}
	
    }

    /**
     * Writes one Shape per non-null geometry that has coordinates. All vertices go at height 0.0,
     * and the DEM is not used.
     */
    private void toIndexedLineSet(Geometry[] geoms, Color3f color, StringBuffer sb){

	for (int i = 0; i < geoms.length; i++)
	{
	    Geometry geom = geoms[i];
	    if(geom != null && geom.getCoordinates().length > 0)
	    {
	    Coordinate[] coords = geom.getCoordinates();
	    	sb.append("\n Shape {\n");
	    	createAppearance(color, sb);
	    	sb.append("\ngeometry IndexedLineSet {\n coord Coordinate {\n point [\n");


	    	for (int t = 0; t < coords.length; t++)
		{
			
			if (t < coords.length-1)
			    sb.append(coords[t].x+" 0.0 "+(-coords[t].y)+",\n");
			
			if (t == coords.length-1)
			    sb.append(coords[t].x+" 0.0 "+(-coords[t].y)+"\n ]\n }\n");

		}

	    	sb.append("coordIndex [\n");
	    	// One polyline per line part or polygon ring, each ended by -1, at height 0.0. Rings
	    	// repeat their first vertex, so they are drawn closed; open lines stay open.
	    	List lines = LinearComponentExtracter.getLines(geom);
	    	int t = 0;
	    	for (int l = 0; l < lines.size(); l++)
		{
		    for (int n = 0; n < ((Geometry) lines.get(l)).getNumPoints(); n++)
			sb.append(t++ +",");
		    sb.append("-1,");
		}
	    	sb.append(" \n ] \n } \n } \n");
	    }
	}
    }

    /**
     * Builds a new TIN from the DEM points and replaces any surface built before; the color
     * argument is not used.
     */
    private void generateSurface(Point3d[] points, Color3f color)
    {
	    

	    if (points!= null)
		System.out.println("toElevationGrid num points:"+points.length);
	    else
		System.out.println("toElevationGrid points = null");
	
	    //TODO use color info here
	    surface = new TIN(points);
    }

    private void exportSurfaceParts(StringBuffer sb)
    {
	System.out.println("exportSurfaceParts");
	// A TIN yields its parts as Java 3D Shape3Ds, possibly split by merged coverage layers; null
	// entries are skipped.
	Shape3D[]	surface_parts = surface.getLayerGeometries(); 
	int		num_surface_parts = surface_parts.length;

	for(int i=0;i<num_surface_parts;i++)
	{
	    Shape3D shape3d = surface_parts[i];
	    if(shape3d != null){
		exportShape3D(shape3d, sb);
	    }
	}
    }

    /**
     * Public wrapper; null entries are ignored by exportShape3D.
     */
    public void exportShape3Ds(Shape3D[] shapes, StringBuffer sb)
    {
    	for (int i=0; i<shapes.length; i++) 
	    exportShape3D(shapes[i], sb);
    }

    /**
     * Writes Anchor > Group > LOD. Level one is a DEF-named group of all shapes, level two an
     * unnamed group of the same shapes, and the switch happens at distance 120. The LOD center
     * sits at the centroid, 15 units above the building's top height.
     */
    private void exportLODs(Building building, StringBuffer sb)
    {
        double x = building.getCentrum().getX();
        double y = building.getCentrum().getY();
	// shorten returns its input unchanged, so this is the full Double.toString text.
	String z = shorten(""+(building.getTopHeight()+15));

	    sb.append("\nAnchor { children [\n");


	    sb.append("\nGroup { children [ \n");	     //Group around LOD
	    sb.append("\nLOD {  level [");
	    sb.append("\nGroup { children [ \n");

	    exportGroupLOD(building.getAllShapes(), building.getBuildName(), building.getCentrum(), building.getTopHeight(), building.getId(), sb);

	    sb.append("]}\n"); 			           //End first level of detail

	    	// VRML separates the two LOD levels with this comma inside the level list.
	    	sb.append("\n,\n");
	    exportGroup(building.getAllShapes(), sb); //second level of detail

		sb.append(" ]range [120.0] center "+ x + " " + z + " " + " " + -y + "  } \n"); //end LOD
		sb.append("]}"); 	                   //end Group around LOD


		


		
		sb.append("\n] url \"http://localhost/POITEST/index.html\""); //end Anchor
		sb.append("description \"Test Anchor\" } \n");    //end Anchor
    }

    private void exportGroup(Shape3D[] allShapes, StringBuffer sb)
    {
	sb.append("\nGroup { children [ \n");
	for(int i=0;i<allShapes.length;i++)
	{
	    exportShape3D(allShapes[i], sb);
	}
	sb.append("] }");
    }
    
    /**
     * Names the first LOD level "Group_<id>" after the building id and marks that a first level
     * has been written.
     */
    private void exportGroupLOD(Shape3D[] allShapes, String buildname, Point centrum, double h, int id, StringBuffer sb)
    {

        double x = centrum.getX();
       	double y = centrum.getY();
		double z = h+5.0;
    

    sb.append("\n DEF Group_"+ id +" ");
    
	exportGroup(allShapes, sb);

	firstLOD = false;
    }

    /**
     * Starts from 70 % gray and takes the material's diffuse color instead when one exists. The
     * color is passed through createAppearance so that repeated colors are written as USE. Only
     * three Java 3D geometry classes are translated; any other type leaves the Shape with an
     * appearance and no geometry.
     */
    public void exportShape3D(Shape3D shape3d, StringBuffer sb)
    {
	    //appearance extraction
	    //(using default color at the moment - 70 % gray)
	    if(shape3d == null)
		return;

	    Color3f col = new Color3f(0.7f,0.7f,0.7f);
	    if(shape3d.getAppearance() != null &&
	       shape3d.getAppearance().getMaterial() != null)
	    {
		Material mat = shape3d.getAppearance().getMaterial();
		mat.getDiffuseColor(col);
	    }

	    sb.append("\n Shape {\n");	
	    createAppearance(col, sb);
	    sb.append("\n");

	    javax.media.j3d.Geometry geometry = shape3d.getGeometry();
	
	if (geometry instanceof javax.media.j3d.IndexedTriangleArray)
            {
		exportIndexedTriangleArray((IndexedTriangleArray) geometry, sb);
	    }
	else if (geometry instanceof javax.media.j3d.IndexedLineStripArray)
            {
		exportIndexedLineStripArray((IndexedLineStripArray) geometry, sb);
	    }
	else if (geometry instanceof javax.media.j3d.TriangleStripArray)
            {
		exportTriangleStripArray((TriangleStripArray) geometry, sb);
	    }
	else
            {
            	System.err.println("VRMLExporter.exportShape3D: geometry not supported: "+geometry.getClass().getName());
            }
 
	// Closes the Shape that was opened above, in every branch.
	sb.append(" } \n");
    }

    /**
     * Writes a Java 3D IndexedLineStripArray as an IndexedLineSet. Vertices are shifted by the
     * Point3d stored as user data, when there is one, and each strip's indices are read in
     * sequence and ended with -1.
     */
    public void exportIndexedLineStripArray(IndexedLineStripArray ilsa, StringBuffer sb)
    {

	//setup necessary variables for indexed line strip array
	int		vertexCount = ilsa.getValidVertexCount();
	int		index_count = 0;
	ilsa.getValidIndexCount();
	
	int		n_strips = ilsa.getNumStrips();
	int[] 		stripIndexCounts = new int[n_strips];
	
	ilsa.getStripIndexCounts(stripIndexCounts);
	
	// The user data holds a local origin offset; it must be a Point3d or null, or this cast
	// throws.
	Point3d	locale = (Point3d) ilsa.getUserData();



	sb.append("geometry IndexedLineSet {\n ");
	sb.append("coord Coordinate {\n point [\n");

	//write vertices
	Point3d p = new Point3d();
	for(int i=0;i<vertexCount;i++)
		{

		ilsa.getCoordinate(i, p);
		
		if(locale != null){
		    p.x += locale.x;
		    p.y += locale.y;
		    p.z += locale.z;
		}

		sb.append(p.x+" "+p.z+" "+ (-p.y)+",\n");


	    }

	sb.append("\n ]\n");
	sb.append("\n }\n");
	sb.append("coordIndex [\n");

	for (int i = 0; i < n_strips; i++)
	{
	    for(int j=0;j<stripIndexCounts[i];j++)
	    {
		// index_count runs across strips, so strip counts [3,2] read indices 0-2, then 3-4.
		sb.append(ilsa.getCoordinateIndex(index_count++)+" ");
	    }
	    
	    sb.append(" -1\n");	    

	} 


	sb.append("\n ] \n");
    

	sb.append(" } \n");
    }

    /**
     * Turns each strip into separate triangles. Vertices are numbered globally, and every vertex
     * from the third on in a strip closes a triangle with the two before it. Example: strips [4,3]
     * give 0 1 2, 1 2 3, then 4 5 6.
     */
    public void exportTriangleStripArray(TriangleStripArray tsa, StringBuffer sb)
    {

	sb.append("geometry IndexedFaceSet {\n solid TRUE\ncreaseAngle 1.5\ncoord Coordinate {\n point [\n");

	//setup necessary variables for triangle strip array
	Point3d	locale = (Point3d) tsa.getUserData();

	//get number and lengths of strips
	int numStrips = tsa.getNumStrips();
	int[] stripVertexCounts = new int[numStrips];
	tsa.getStripVertexCounts(stripVertexCounts);

	//write vertices
	int		num_coordinates = tsa.getValidVertexCount();
	Point3d		p = new Point3d();
	for(int i=0;i<num_coordinates;i++)
	{
	    tsa.getCoordinate(i, p);
	    
	    if(locale != null){
		p.x += locale.x;
		p.y += locale.y;
		p.z += locale.z;
	    }
	    
	    String zValue = ""+p.z;
	    String z = shorten(zValue);
	    
	    
	    sb.append(p.x+" "+z+" "+(-p.y)+",\n");
	}
	sb.append("\n ]\n");
	sb.append("\n }\n");

	    int index_count = 0;

	    sb.append("coordIndex [\n");

	//for all strips
	for(int i=0;i<numStrips;i++)
	{
	   //and for all vertices
	    int strip_vert_count = stripVertexCounts[i];
	    for(int j=0;j<strip_vert_count;j++)
	    {
		if(j >= 2)
		{
		    int index0 = index_count-2;
		    int index1 = index_count-1;
		    int index2 = index_count;

		    sb.append(index0+" "+index1+" "+index2+" -1\n");

		}
		// Advances for every vertex, including the first two of each strip, so the next strip
		// starts at the right global index.
		index_count++;
	    }
	}

	sb.append("\n ] \n");
	sb.append(" } \n");
    }

    /** 
     *  Writes an IndexedTriangleArray as a VRML IndexedFaceSet,
     *  without texture coordinates and normals.
     */
    public void exportIndexedTriangleArray(IndexedTriangleArray ita, StringBuffer sb)
    {

	// solid TRUE tells viewers they may cull back faces.
	sb.append("geometry IndexedFaceSet {\n solid TRUE\ncreaseAngle 1.5\ncoord Coordinate {\n point [\n");

	Point3d	locale = (Point3d) ita.getUserData();

	//write vertices
	int		num_coordinates = ita.getValidVertexCount();
	Point3d		p = new Point3d();
	for(int i=0;i<num_coordinates;i++)
	{
	    ita.getCoordinate(i, p);


	    if(locale != null){
		p.x += locale.x;
		p.y += locale.y;
		p.z += locale.z;
	    }
	    

	    String zValue = ""+p.z;
	    String z = shorten(zValue);
	    
	    sb.append(p.x+" "+z+" "+(-p.y)+",\n");
	}

	sb.append("\n ]\n");
	sb.append("\n }\n");

	//write indices
	int num_indices = ita.getValidIndexCount();
	int index_count = 0;

	sb.append("coordIndex [\n");
	// Integer division, so a trailing one or two indices that do not make a full triangle are not
	// written; 7 valid indices give 2 triangles.
	for(int i=0;i<num_indices/3;i++)
	{
	    for(int j=0;j<3;j++){
		
		sb.append(ita.getCoordinateIndex(index_count++)+" ");
	    }
	    
	    sb.append(" -1\n");
		}

	sb.append("\n ] \n");
	sb.append(" } \n");
    }
	

    /**
     * Writes one IndexedFaceSet per roof primitive that has a ConvexHull3D. It walks the hull's
     * circular vertex and face lists, and its roof appearance uses a DEF name the first time.
     */
    public void exportRoof(Building building, StringBuffer sb)
    {
    	List primitives = building.getRoofPrimitives();


	
    	for (int t = 0; t < primitives.size(); t++)
	{
    		ConvexHull3D hull = null;

    		if(primitives.get(t) != null)
                    hull = ((RoofPrimitive) primitives.get(t)).getHull();


    		if(hull != null)
    		{
    			cFaceList flist = hull.flist;
    			cVertexList list = hull.list;
    			cFace tempFace = flist.head;
    			cVertex tempVertex = list.head;


    			boolean arrayBoundsCheck = false;


    			//have to check some things to keep safe from array bounds errors


    			//max vnum has to be below the vertex count


    			int vnum;
    			int max_vnum_temp = 0;
    			int count_temp = 0;
    			if (list.head != null)
    			{
    				// The vertex list is circular, so the walk stops on getting back to head;
    				// count_temp ends as the number of vertices.
    				do
    				{
    					vnum = tempVertex.vnum;


    					if(vnum > max_vnum_temp)
    						max_vnum_temp = vnum;


    					count_temp++;
    					tempVertex = tempVertex.next;
    				}
    				while (tempVertex != list.head);


    			}


    			// Output happens only when the largest vnum is below the vertex count. Example:
    			// four vertices numbered 0 to 3 give max 3 < 4, so the roof is written; a max
    			// equal to the count skips it.
    			if(max_vnum_temp == count_temp)
    			{
    				arrayBoundsCheck = false;
    			}
    			else
    			{
    				//worry when max > count


    				if(max_vnum_temp < count_temp)
    				{
    					arrayBoundsCheck = true;
    				}
    			}




    			if(arrayBoundsCheck)
    			{

    				sb.append("\n Shape {\n");

    				//TODO read appearance from building
    				sb.append("appearance DEF roof Appearance { material Material{diffuseColor 1.0 0.4 0.4 }} \n");
    				sb.append("geometry IndexedFaceSet { solid FALSE creaseAngle 1.5 \n");
    				sb.append("coord Coordinate { point [\n");

    				Map points = new HashMap();
    				int max_vnum = 0;
    				int count = 0;
    				// tempVertex is back at list.head after the first walk, so this second walk
    				// covers the same ring again.
    				if (list.head != null)
    				{
    					double x, y, z;
    					do
    					{

    						vnum = tempVertex.vnum;
    						x = tempVertex.v.x;
    						y = tempVertex.v.y;
    						z = tempVertex.v.z;

    						if(vnum > max_vnum)
    							max_vnum = vnum;


    						points.put(vnum, new Point3d(x,y,z));

    						count++;
    						tempVertex = tempVertex.next;
    					}
    					while (tempVertex != list.head);


    				}

    				// Writes vertices in ascending vnum order and skips missing numbers. Vertices
    				// stay in stored x y z order, without the height swap used for other geometry.
    				for(int r=0;r <= max_vnum; r++)
    				{
    					if(points.containsKey(r))
    					{
    						Point3d temp = (Point3d)points.get(r);
    						sb.append(temp.x+" "+temp.y+" "+temp.z+",\n");
    					}
    				}

    				sb.append("\n] } coordIndex [\n");

    				if(flist.head != null)
    				{
    					do
    					{

    						for(int k=0; k<3; k++)
    						{
    							vnum = flist.head.vertex[k].vnum;
    							sb.append(vnum+ " ");
    						}
    						sb.append("-1\n ");
    						// Advances flist.head itself and stops when it gets back to the saved
    						// first face, which leaves head where it started.
    						flist.head = flist.head.next;
    					}
    					while (flist.head != tempFace);


    				}

    				sb.append(" ] } } \n\n");
    			}
    		}


    	}




    }

	/**
	 * Merges each non-null polygon into the TIN one at a time. A failure is printed and the loop
	 * goes on to the next geometry, and nothing happens when there is no surface.
	 */
	private void toCoverage(Geometry[] geoms, DefaultLayer layer)
    {
	if(surface != null)
	{
	    long time0 = System.currentTimeMillis();
	    for (int i = 0; i < geoms.length; i++)
	    {
		try{
		    if(geoms[i] != null)
			surface.integrateArea(geoms[i], layer);
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
	    }    
	    long time1 = System.currentTimeMillis();
	    System.err.println("created coverage in "+ ((time1-time0) / 1000.0f)+" seconds");
	}
    }

    /**
     * The first time a color is seen, writes a DEF'd Appearance named app_<counter> and stores the
     * matching USE text. Later shapes with the same color get only that USE line. Example: two
     * gray shapes produce DEF app_1, then USE app_1.
     */
    public void createAppearance(Color3f color, StringBuffer sb){
	StringBuffer def = new StringBuffer();
	if (!materialsUsed.containsKey(color))
	{
	    sb.append(" appearance DEF app_"+matCounter+" Appearance {"+
		      "\t\tmaterial Material {"+
		      "\t\t\tdiffuseColor "+ color.x + " " + color.y + " " + color.z + 
		      "\t\t\tambientIntensity  0.2 "+
		      " \t\t}"+
		      " } \n");

	    def.append("\n appearance USE app_"+matCounter);

	    materialsUsed.put(color, def);

	    matCounter++;
	}
	else
	    sb.append(materialsUsed.get(color));
	
    }
    public void createDefaultBackground(StringBuffer sb){
	sb.append("\nBackground {"+
		"skyColor [0.0 0.1 0.8, 0.0 0.5 1.0, 1.0 1.0 1.0] "+
		"skyAngle[0.785, 1.571] "+
		"groundColor [0.0 0.0 0.0, 0.3 0.3 0.3, 0.5 0.5 0.5] "+
		" groundAngle[0.785, 1.571]"+
		" } \n\n");
	
    }

    private void createDefaultNavigationInfo(StringBuffer sb){

	// Turns the headlight off, sets speed 100, and offers fly mode first, then any mode.
	sb.append("NavigationInfo { headlight FALSE speed 100  type [\"FLY\", \"ANY\"] }");
    }

    private void createDefaultLight(StringBuffer sb)
    {
	sb.append("DirectionalLight { ambientIntensity 0.5  color 1 1 1 direction  3 7 5 intensity 0.5 on TRUE }\n");
	sb.append("DirectionalLight { ambientIntensity 1.0  color 1 1 1 direction  -3 -7 -5 intensity 1.0 on TRUE }\n");
    }

    private void createUsersViewPoint(StringBuffer sb)
    {

		// transform to VRML geometry
		//
		//  ^VRML     AutoCAD^
		//
		//       y AutoCAD
		//       ^  ^ z
		//       | /
		//       |/___>x
		//
		//AutoCAD: x=East, y=North, z=Height
		//VRML: x=East, y=Height, z=South

	Point3d check = new Point3d(0,0,0);

	// A point of camera equal to the origin means the user set no viewpoint, and only a comment is
	// written.
	if(w3ds.getPoc().distance(check) == 0){
	    sb.append("\n # No ViewPoint defined by User. \n");
	}
	else{
	
	
	double xPoc = w3ds.getPoc().x;
	double yPoc = w3ds.getPoc().z;
	double zPoc = -w3ds.getPoc().y;


	  double deltaH = Math.abs(w3ds.getPoc().z-w3ds.getPoi().z);
	  double distance = w3ds.getPoc().distance(w3ds.getPoi());


	// Tilts the view down by the elevation angle between camera and target. Example: a camera 100
	// above the target at distance 200 gives asin(0.5) = π/6, so alpha ≈ 5.76 rad, about 30°
	// downward.
	double alpha = 2*Math.PI-Math.asin(deltaH/distance);

	//yaw angle has to be translated into a VRML rotation

	double angle = Math.abs((2*Math.PI)-w3ds.getYaw());

	// The Viewpoint sits at the Transform's origin; the Transform moves it to the camera in VRML
	// axes and turns it about y by |2π − yaw|.
	sb.append("Transform { children [Viewpoint { position  0.0 0.0 0.0  orientation  1.0 0.0 0.0 "+alpha+" description "+"\"User defined\" } ]"+
		" translation "+xPoc + " " + yPoc + " " + zPoc+" rotation 0.0 1.0 0.0 "+angle+" "+
	"}\n");
	}
    }
    private void createDefaultViewPoints(StringBuffer sb){

	//create default views around the bounding box
	double minx =  w3ds.getBbox().minx;
	double miny =  w3ds.getBbox().miny;
	double maxx =  w3ds.getBbox().maxx;
	double maxy =  w3ds.getBbox().maxy;
	//max. arithmetic extension
	double deltax = maxx - minx;
	double deltay = maxy - miny;

	// The bounding-box diagonal sets both the height and the side offset of the default views.
	// Example: a 300 by 400 box gives 500.
	double distance = Math.sqrt(deltax*deltax + deltay*deltay);

	// transform to VRML geometry
	//
	//  ^VRML     AutoCAD^
	//
	//	y AutoCAD
	//	^  ^ z
	//	| /
	//	|/___>x
	//
	//AutoCAD: x=East, y=North, z=Height
	//VRML: x=East, y=Height, z=South


	double x = w3ds.getPoi().x;
	double y = w3ds.getPoi().z+distance; //PoI z is the height
	double z = -w3ds.getPoi().y; // north becomes -z

	String ys = shorten(""+y);
	String xs = shorten(""+x);
	String zs = shorten(""+z);

	// Rotating 4.712 rad (3π/2) about x makes the default -z view direction point straight down.
	sb.append("Viewpoint { position "+xs+" "+ys+" "+zs+" orientation  1.0 0.0 0.0 4.712 description "+"\"From above\" }\n"); //top



	// North is VRML -z, so this camera sits at z − distance, is turned π about y to face south,
	// and is tilted 45° down (7π/4 about x). The East, South and West views below use the same
	// pattern with offsets along ±x and +z.
	sb.append("Transform { children [Viewpoint { position 0.0 1.0 -1.0  orientation  1.0 0.0 0.0 5.49778714 description "+"\"From the North\" } ]"+
		"translation "+xs + " " + ys + " " + shorten(""+(z-distance))+" rotation 0.0 1.0 0.0 3.14159265 }\n");



	sb.append("Transform { children [Viewpoint { position 1.0 1.0 0.0  orientation  1.0 0.0 0.0 5.49778714 description "+"\"From the East\" } ]"+
		" translation "+shorten(""+(x+distance)) + " " + ys + " " + zs+" rotation 0.0 1.0 0.0 1.570796327 }\n");



	sb.append("Viewpoint { position "+xs+" "+ys+" "+shorten(""+(z+distance))+" orientation  1.0 0.0 0.0 5.49778714 description "+"\"From the South\" }\n");



	sb.append("Transform { children [Viewpoint { position -1.0 1.0 0.0  orientation  1.0 0.0 0.0 5.49778714 description "+"\"From the West\" } ]"+
		" translation "+shorten(""+(x-distance))+ " " + ys + " " + zs+" rotation 0.0 1.0 0.0 4.71238898 }\n\n");

    }

    /**
     * Returns its argument unchanged, so every caller writes the full Double.toString text of its
     * number.
     */
    private String shorten(String number){

	//TODO

	//Einerstellen weg: xxxxxx.yy;
	//gerade Zahlen weg: 86.265, 68.0034
	//nullen weg.  

	return number;

    }

}//end VRMLExporter
