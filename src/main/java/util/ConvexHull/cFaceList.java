package util.ConvexHull;

/**
 * Circular list of hull faces, starting at head.
 */
public class cFaceList {

	public cFace head;
}
