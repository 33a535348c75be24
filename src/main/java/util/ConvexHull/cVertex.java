package util.ConvexHull;

import javax.vecmath.Point3d;

/**
 * A vertex of a convex hull, linked in a circular cVertexList.
 */
public class cVertex {

	public int vnum;
	public Point3d v;
	public cVertex next;

	public cVertex(int vnum, Point3d v) {
		this.vnum = vnum;
		this.v = v;
	}
}
