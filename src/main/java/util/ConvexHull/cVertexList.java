package util.ConvexHull;

/**
 * Circular list of hull vertices, starting at head.
 */
public class cVertexList {

	public cVertex head;
}
