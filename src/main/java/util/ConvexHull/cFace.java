package util.ConvexHull;

/**
 * A triangular face of a convex hull, linked in a circular cFaceList.
 */
public class cFace {

	public cVertex[] vertex = new cVertex[3];
	public cFace next;
}
