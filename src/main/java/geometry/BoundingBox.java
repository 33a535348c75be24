/*
 * An axis-aligned 3D box stored as a minimum corner (x1, y1, z1) and a maximum corner (x2, y2,
 * z2), with public fields that callers may change directly. It can be grown to enclose other
 * boxes, test points and boxes against itself, and derive centres, a radius, extents, corners, a
 * JTS envelope and a six-face polygon mesh. Every method reads the six fields at call time, so
 * results follow any direct edit.
 */
package geometry;

import com.vividsolutions.jts.geom.Envelope;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class BoundingBox {
    /**
     * The methods assume x1 <= x2, y1 <= y2 and z1 <= z2; nothing here enforces it.
     */
    public double x1, y1, z1,
            x2, y2, z2;

    /**
     * All six bounds stay 0, so a later add() always keeps the origin inside the result.
     */
    public BoundingBox() {
    }

    public BoundingBox(double x1, double y1, double z1,
                       double x2, double y2, double z2) {
        this.x1 = x1;
        this.y1 = y1;
        this.z1 = z1;
        this.x2 = x2;
        this.y2 = y2;
        this.z2 = z2;
    }

    /**
     * Erweitert die BBOX so dass eine Bbox passt
     */
    public void add(BoundingBox bbox) {
        // Each bound widens on its own, giving the union box; e.g. x 0..2 plus x 1..5 gives x
        // 0..5.
        if (bbox.x1 < this.x1) this.x1 = bbox.x1;
        if (bbox.x2 > this.x2) this.x2 = bbox.x2;
        if (bbox.y1 < this.y1) this.y1 = bbox.y1;
        if (bbox.y2 > this.y2) this.y2 = bbox.y2;
        if (bbox.z1 < this.z1) this.z1 = bbox.z1;
        if (bbox.z2 > this.z2) this.z2 = bbox.z2;
    }

    /**
     * Returns true if the given point is inside the BoundingBox
     */
    public boolean inside(Point3d p) {
        // Both ends are inclusive, so a point on a face counts as inside.
        if (p.x >= this.x1 && p.x <= this.x2 && p.y >= this.y1 && p.y <= this.y2 && p.z >= this.z1 && p.z <= this.z2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a JTS-Envelope of the BBox
     */
    public Envelope getEnvelope() {
        // JTS takes the x pair then the y pair; z is dropped.
        Envelope envelope = new Envelope(x1, x2, y1, y2);
        return envelope;
    }

    public Point2d returnCenter2d() {
        double cx = 0.5 * (this.x1 + this.x2);
        double cy = 0.5 * (this.y1 + this.y2);
        Point2d center = new Point2d(cx, cy);
        return center;
    }

    public double returnRadius() {
        double dx = (this.x2 - this.x1) / 2;
        double dy = (this.y2 - this.y1) / 2;
        double dz = (this.z2 - this.z1) / 2;
        double max = Math.max(Math.max(dx, dy), dz);
        // sqrt(3) times the largest half-extent is the corner distance of a cube with that
        // half-side. E.g. extents 4, 2, 2 give a largest half-extent of 2 and a radius of
        // sqrt(12), about 3.46.
        double radius = Math.sqrt(3 * max * max);
        return radius;
    }

    public Point3d returnCenter3d() {
        double cx = 0.5 * (this.x1 + this.x2);
        double cy = 0.5 * (this.y1 + this.y2);
        double cz = 0.5 * (this.z1 + this.z2);
        Point3d center = new Point3d(cx, cy, cz);
        return center;
    }


    public BoundingBox copy() {
        return new BoundingBox(x1, y1, z1, x2, y2, z2);
    }

    public IndexedPolygonArray toFaceSet() {
        // Corner index bits: 4 selects x2, 2 selects y2 and 1 selects z2, so index 5 is (x2, y1,
        // z2).
        Point3d[] vertices = new Point3d[8];
        vertices[0] = new Point3d(x1, y1, z1);
        vertices[1] = new Point3d(x1, y1, z2);
        vertices[2] = new Point3d(x1, y2, z1);
        vertices[3] = new Point3d(x1, y2, z2);
        vertices[4] = new Point3d(x2, y1, z1);
        vertices[5] = new Point3d(x2, y1, z2);
        vertices[6] = new Point3d(x2, y2, z1);
        vertices[7] = new Point3d(x2, y2, z2);
        int[][] faces = new int[6][];
        faces[0] = new int[4];
        // Slot 0 keeps Java's default 0, so this face is {0, 2, 3, 1}; faces 1 and 4 likewise
        // start at vertex 0.
        faces[0][1] = 2;
        faces[0][2] = 3;
        faces[0][3] = 1;
        faces[1] = new int[4];
        faces[1][1] = 4;
        faces[1][2] = 6;
        faces[1][3] = 2;
        faces[2] = new int[]{4, 5, 7, 6};
        faces[3] = new int[]{2, 6, 7, 3};
        faces[4] = new int[4];
        faces[4][1] = 1;
        faces[4][2] = 5;
        faces[4][3] = 4;
        faces[5] = new int[]{1, 3, 7, 5};
        IndexedPolygonArray faceset = new IndexedPolygonArray(vertices, faces);
        return faceset;
    }

    public Point3d[] getCorners() {
        Point3d[] p = new Point3d[8];
        p[0] = new Point3d(x1, y1, z1);
        p[1] = new Point3d(x1, y1, z2);
        p[2] = new Point3d(x1, y2, z1);
        p[3] = new Point3d(x1, y2, z2);
        p[4] = new Point3d(x2, y1, z1);
        p[5] = new Point3d(x2, y1, z2);
        p[6] = new Point3d(x2, y2, z1);
        p[7] = new Point3d(x2, y2, z2);
        return p;
    }

    /**
     * returns wether a two VRBoundingBoxes are disjunct, i.e. not intersecting.
     **/
    public boolean disjunct(BoundingBox bbox) {
        // The comparisons are strict, so boxes that only touch on a face or edge are not disjunct;
        // e.g. x2 = 3 against another box's x1 = 3 is not "right".
        boolean right = (bbox.x1 > this.x2);
        boolean left = (bbox.x2 < this.x1);
        boolean above = (bbox.z1 > this.z2);
        boolean under = (bbox.z2 < this.z1);
        boolean behind = (bbox.y1 > this.y2);
        boolean before = (bbox.y2 < this.y1);
        boolean disjunct = right || left || above || under || behind || before;
        return disjunct;
    }

    /**
     * returns weather bbox is fully inside the box
     **/
    public boolean inside(BoundingBox bbox) {
        // The comparisons are strict, so a box that shares a face with this one is not inside it.
        boolean inside = (bbox.x1 > this.x1 && bbox.x2 < this.x2 && bbox.y1 > this.y1 && bbox.y2 < this.y2 && bbox.z1 > this.z1 && bbox.z2 < this.z2);
        return inside;
    }

    public boolean intersects(BoundingBox bbox) {
        // This uses the same strict tests, so boxes that only touch count as intersecting.
        return !disjunct(bbox);
    }

    public double getHeight() {
        return this.z2 - this.z1;
    }

    public double getWidth() {
        return this.x2 - this.x1;
    }

    public double getDepth() {
        return this.y2 - this.y1;
    }

    public String toString() {
        return "VRBoundingBox((" + this.x1 + " " + this.y1 + " " + this.z1 + ")-(" + this.x2 + " " + this.y2 + " " + this.z2 + "))";
    }
}
