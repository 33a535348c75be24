package geometry;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Triangulator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import util.ConvexHull.ConvexHull3D;
import util.ConvexHull.cVertex;
import util.ConvexHull.cVertexList;

/**
 * Building represents a 2d-Footprint of an building which is described by
 * a Geometry-Object(from JTS library). It has all nescessary atribute-values
 * for further computing. All shapes (wall, top ) used in visualisation are also rebuilded
 * from the Geometry object.
 */
public class Building {

    /**
     * Footprint whose coordinates all carry z = baseLevel - socketHeight after construction.
     */
    private Geometry geom;
    private Point centrum;
    private int id;
    private int lowestLevel;
    private double lowestRoofEdge;
    private double blockHeight;
    private double topHeight;
    private double socketHeight;
    private double baseLevel;

    /**
     * Strings to store building name, streetname, housenumber etc.
     **/
    private String buildName;
    private String streetName;
    private String houseNr;

    /**
     * Color to store the color of the building.
     **/
    private Color3f color;

    /**
     * Objects to keep the wall- and roofsegment of the Building
     **/
    private Shape3D wallShape;
    private Shape3D topShape;
    private Shape3D[] allShapes = new Shape3D[2];


    //Liste, um Dachformen zu speichern
    private List roofPrimitives;


    /**
     * The constructor takes the polygon as an JTS-object, the blockheight as double, the baseLevel,
     * the buildname, housenumber, streetname as strings and a color
     *
     * @param geom        - Geometry-object of JTS lib, represents the 2d-footprint representation of the building.
     * @param blockHeight - buildingheight
     * @param baseLevel   - base level
     * @param buildName
     * @param housNr
     * @param streetName
     * @param color
     */
    public Building(Geometry geom, double blockHeight, double socketHeight, double baseLevel, String buildName, String housNr, String streetName, Color3f color, int id) {

        // Steps are ordered so that geometry, heights and color are set before the shapes are
        // built, because buildWallShape and buildTopShape read them.
        this.roofPrimitives = new ArrayList();
        //building ist das geometrische Objekt
        this.setCentrum(geom.getCentroid());
        //hier wird die zugrundeliegehnde Ebene des Gebäudes gesetzt
        this.setBaseLevel(baseLevel);
        //wir setzen alle Koordinatenpunkte auf diese zugrundeliegende Ebene
        this.setGeom(setZValue(geom, baseLevel - socketHeight));

        //Blockhöhe
        this.setBlockHeight(blockHeight + socketHeight);
        this.setSocketHeight(socketHeight);
        this.setTopHeight(baseLevel + blockHeight);


        //Gebäudename und Name der angrenzenden Straße werden gespeichert
        this.setBuildName(buildName);
        this.setStreetName(streetName);

        //Hausnummer wird gespeichert
        this.setHouseNr(housNr);
        //Gebiets/Flurstücksfarbe
        this.setColor(color);
        this.setId(id);

        //jetzt bauen wir die Hülle des Gebäudes
        this.setWallShape(buildWallShape());
        this.setTopShape(buildTopShape());
        //und packen uns die beiden Shapes in LArray
        allShapes[0] = this.getWallShape();
        allShapes[1] = this.getTopShape();

    }


    /**
     * Diese Methode nimmt ein geometrisches Objekt und sucht sich das niedrigste Level (z-Wert). Alle darauf folgenden Koordinatenpunkte werden
     * auf dieses Level gesetzt.
     *
     * @param geom
     * @return
     */
    private Geometry setZLevelToMin(Geometry geom) {
        double zMin = 0.00;
        Coordinate points[] = geom.getCoordinates();
        for (int i = 0; i < points.length - 1; i++) {
            double zValue = points[i].z;
            double nextZValue = points[i + 1].z;
            if (i > 0) {
                zValue = Math.min(zValue, zMin);
            }
            if (zValue < nextZValue) {
                zMin = zValue;
            } else {
                zMin = nextZValue;
            }
        }
        for (int i = 0; i < points.length; i++) {
            points[i].z = zMin;
        }
        return geom;
    }

    /**
     * Diese Methode nimmt ein geometrisches Objekt und setzt alle z-Werte auf den übergebenen Wert
     */
    private Geometry setZValue(Geometry geom, double baseLevel) {
        double zValue = baseLevel;
        Coordinate points[] = geom.getCoordinates();
        for (int i = 0; i < points.length; i++) {
            points[i].z = zValue;
        }
        return geom;
    }

    /**
     * Builds the 3D-shape for the wall of the buildings with triangulation.itself.
     *
     * @return Shape3D-object
     */
    private Shape3D buildWallShape() {

        /**
         * the result-shape
         **/
        Shape3D building = new Shape3D();
        /**
         * the underlying polygon (=2Dshape)
         **/
        Geometry geom = this.getGeom();
        /**
         * the distance by which the shape will be extruded
         **/
        double extrudeValue = getBlockHeight();

        /**
         * lists to store the points (original coordinates) for lowerlevel and toplevel int3D
         **/
        List<Point3d> lowLevelPoints = new ArrayList<Point3d>();
        List<Point3d> topLevelPoints = new ArrayList<Point3d>();
        /**
         * Liste, in welcher die shape-punkte in der richtigen, aufeinanderfolgenden Reihenfolge gspeichert werden sollen
         **/
        List<Point3d> shapePoints = new ArrayList<Point3d>();

        /**
         * the used appearance
         **/
        Appearance appearance = new Appearance();
        Material mat = new Material();
        mat.setDiffuseColor(this.getColor());
        appearance.setMaterial(mat);

        /**
         * Liste mit den Koordinaten erzeugen
         **/
        Coordinate coords[] = geom.getCoordinates();
        Point3d lowPoint;
        Point3d topPoint;

        //hier werddie Punkte im unteren Level, also schon mit höhe, und im oberen level in die Listen geschrieben
        for (int i = 0; i < coords.length - 1; i++) {
            lowPoint = new Point3d(coords[i].x, coords[i].y, coords[i].z);
            topPoint = new Point3d(coords[i].x, coords[i].y, coords[i].z + extrudeValue);
            lowLevelPoints.add(lowPoint);
            topLevelPoints.add(topPoint);
        }

        //Punkte werden geordnet und in shapeListe geschrieben
        for (int i = 0; i < lowLevelPoints.size() - 1; i++) {
            shapePoints.add(topLevelPoints.get(i));
            shapePoints.add(topLevelPoints.get(i + 1));
            shapePoints.add(lowLevelPoints.get(i + 1));
            shapePoints.add(lowLevelPoints.get(i));
        }
        //hier wird noch die eine Seite des Körpers hinzugefügt
        shapePoints.add(topLevelPoints.get(topLevelPoints.size() - 1));
        shapePoints.add(topLevelPoints.get(0));
        shapePoints.add(lowLevelPoints.get(0));
        shapePoints.add(lowLevelPoints.get(lowLevelPoints.size() - 1));

        /**
         * Das Array aus den shape-punkten
         **/
        Point3d points[] = new Point3d[shapePoints.size()];
        for (int i = 0; i < shapePoints.size(); i++) {
            points[i] = shapePoints.get(i);
        }
        //die stripCountInfo braucht man, um GeometryArray einfach erzeugen zu können
        int[] stripCount = new int[lowLevelPoints.size()];
        for (int i = 0; i < stripCount.length; i++) {
            stripCount[i] = 4;
        }

        // creatig GeometryInfo
        GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        // add the points
        gi.setCoordinates(points);
        // add the stripInfo
        gi.setStripCounts(stripCount);
        // triangulation
        Triangulator tr = new Triangulator();
        // Turns each quad into triangles. Indices are recomputed and compacted before
        // getIndexedGeometryArray is read.
        tr.triangulate(gi);

        // if you need NormalGeneration -> use NormalGenerator !!!

        // fill the Geometry-Object
        gi.recomputeIndices();
        gi.compact();

        // adding all to the shape
        building.setAppearance(appearance);
        building.setGeometry(gi.getIndexedGeometryArray());
        return building;
    }


    /**
     * Builds the 3D-shape for the roof of the buildings with triangulation.
     *
     * @return Shape3D-object
     */
    private Shape3D buildTopShape() {


        // The roof always uses this fixed color, not the building's color.
        Color3f temp_color = new Color3f(1f, 0.4f, 0.4f);


        /**
         * the result-shape
         **/
        Shape3D top = new Shape3D();
        /**
         * the underlying polygon (=2Dshape)
         **/
        Geometry geom = this.getGeom();
        /**
         * the distance by which the shape will be extruded
         **/
        double extrudeValue = getBlockHeight();

        /**
         * list to store the points (original coordinates) for toplevel int3D
         **/

        List<Point3d> topLevelPoints = new ArrayList<Point3d>();

        /**
         * the used appearance
         **/
        Appearance appearance = new Appearance();
        Material mat = new Material();
        mat.setDiffuseColor(temp_color);
        appearance.setMaterial(mat);

        /**
         * Liste mit den Koordinaten erzeugen
         **/
        Coordinate coords[] = geom.getCoordinates();
        Point3d topPoint;

        //hier werden die Punkte im oberen Level in die Liste geschrieben
        //und zwar in umgedrehter reihenfolge!
        for (int i = coords.length - 2; i >= 0; i--) {
            topPoint = new Point3d(coords[i].x, coords[i].y, coords[i].z + extrudeValue);
            topLevelPoints.add(topPoint);
        }

        /**
         * Array der Punkte erzeugen
         **/
        Point3d points[] = new Point3d[topLevelPoints.size()];
        for (int i = 0; i < topLevelPoints.size(); i++) {
            points[i] = topLevelPoints.get(i);
        }

        // The whole roof is one polygon triangulated at the same height as the top wall edge.
        int[] stripCount = new int[1];
        stripCount[0] = topLevelPoints.size();
        // creatig GeometryInfo
        GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        // add the points
        gi.setCoordinates(points);
        // add the stripInfo
        gi.setStripCounts(stripCount);
        // triangulation
        Triangulator tr = new Triangulator();
        tr.triangulate(gi);

        // fill the Geometry-Object
        gi.recomputeIndices();
        gi.compact();

        // adding all to the shape
        top.setAppearance(appearance);
        top.setGeometry(gi.getIndexedGeometryArray());
        return top;
    }

    //Hier wird für das aktuelle Gebäude der niedrigste Dachlevel gesucht

    public void findLowestRoofLevel() {

        List primis = getRoofPrimitives();
        // 100 is the start value, kept when there are no primitives; the first primitive's level
        // replaces it, so the lowest level is always one that a primitive has.
        this.lowestLevel = 100;
        for (int i = 0; i < primis.size(); i++) {
            RoofPrimitive rp = (RoofPrimitive) primis.get(i);
            int level = rp.getLevel();
            if (i == 0 || level < lowestLevel) {
                this.lowestLevel = level;
            }
        }
        this.setLowestLevel(this.lowestLevel);
    }

    //Hier wird für das aktuelle Gebäude die niedrigste Dachkante gefunden

    public void findLowestRoofEdge() {

        //Handle für alle Dachprimitiven
        List primis = this.getRoofPrimitives();
        RoofPrimitive basePrimitive = null;
        //Wir müssen abchecken, ob überhaupt Primitive vorhanden sind
        if (primis.size() > 0) {
            for (int i = 0; i < primis.size(); i++) {
                RoofPrimitive rp = (RoofPrimitive) primis.get(i);
                if (rp.getLevel() == this.getLowestLevel()) {
                    basePrimitive = (RoofPrimitive) primis.get(i);
                    break;
                }
            }
            //Jetzt haben wir also die ConvexHull (des Dachprimitives), auf der unsere niedrigste Kante liegen muss
            ConvexHull3D hull = basePrimitive.getHull();
            cVertexList list = hull.list;
            cVertex tempVertex = list.head;
            // The hull's y coordinate is read as height. If the hull has no head vertex, min_Y
            // keeps this start value.
            double min_Y = 999999999.0;
            //Jetzt iterieren wir über die Eckpunktliste der ConvexHull
            //Dann können wir den niedrigsten Y-Wert herausfiltern
            if (list.head != null) {
                // The vertex list is circular, so the walk stops on returning to head.
                do {
                    double heightvalue = tempVertex.v.y;
                    if (heightvalue < min_Y) {
                        min_Y = heightvalue;
                    }
                    tempVertex = tempVertex.next;
                } while (tempVertex != list.head);
            }
            //wir übergeben also die niedrigste Kante
            double bh = min_Y - this.getBaseLevel();
            System.out.println("*******************************************************");
            System.out.println("building.class BlockHeigth_old = " + this.getBlockHeight());
            System.out.println("building.class BlockHeigth_new = " + bh);
            System.out.println("*******************************************************");
            this.setBlockHeight(bh + getSocketHeight());
            //jetzt bauen wir die Hülle des Gebäudes
            this.setWallShape(buildWallShape());
            this.setTopShape(buildTopShape());
            //und packen uns die beiden Shapes in LArray
            allShapes[0] = this.getWallShape();
            allShapes[1] = this.getTopShape();

        }

    }


    public double getBlockHeight() {
        return blockHeight;
    }

    public void setBlockHeight(double blockHeight) {
        this.blockHeight = blockHeight;
    }

    public Geometry getGeom() {
        return geom;
    }

    public void setGeom(Geometry geom) {
        this.geom = geom;
    }

    public double getBaseLevel() {
        return baseLevel;
    }

    public void setBaseLevel(double baseLevel) {
        this.baseLevel = baseLevel;
    }

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public String getHouseNr() {
        return houseNr;
    }

    public void setHouseNr(String houseNr) {
        this.houseNr = houseNr;
    }

    public double getTopHeight() {
        return topHeight;
    }

    public void setTopHeight(double topHeight) {
        this.topHeight = topHeight;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public Shape3D getWallShape() {
        return wallShape;
    }

    public void setWallShape(Shape3D wallShape) {
        this.wallShape = wallShape;
    }


    public Color3f getColor() {
        return color;
    }

    public void setColor(Color3f color) {
        this.color = color;
    }

    public Shape3D getTopShape() {
        return topShape;
    }

    public void setTopShape(Shape3D topShape) {
        this.topShape = topShape;
    }

    public Shape3D[] getAllShapes() {
        return allShapes;
    }

    public void setAllShapes(Shape3D[] allShapes) {
        this.allShapes = allShapes;
    }

    public Point getCentrum() {
        return centrum;
    }

    public void setCentrum(Point centrum) {
        this.centrum = centrum;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public List getRoofPrimitives() {
        return roofPrimitives;
    }

    public void setRoofPrimitives(List roofPrimitives) {
        this.roofPrimitives = roofPrimitives;
    }

    public int getLowestLevel() {
        return lowestLevel;
    }

    public void setLowestLevel(int lowestLevel) {
        this.lowestLevel = lowestLevel;
    }

    public double getLowestRoofEdge() {
        return lowestRoofEdge;
    }

    public void setLowestRoofEdge(double lowestRoofEdge) {
        this.lowestRoofEdge = lowestRoofEdge;
    }

    public double getSocketHeight() {
        return socketHeight;
    }

    public void setSocketHeight(double socketHeight) {
        this.socketHeight = socketHeight;
    }
}
