package util.ConvexHull;

import com.github.quickhull3d.QuickHull3D;

import geometry.RoofContourPoint;

import java.util.List;

import javax.vecmath.Point3d;

/**
 * The 3D convex hull of a list of RoofContourPoints, in the axes of the VRML scene:
 * x = East, y = height, z = -North. The vertices are numbered 0..n-1 and the faces are
 * triangles.
 */
public class ConvexHull3D {

	public cVertexList list = new cVertexList();
	public cFaceList flist = new cFaceList();

	/**
	 * @throws IllegalArgumentException when the points span no volume
	 */
	public ConvexHull3D(List points) {

		double[] coords = new double[points.size() * 3];
		for (int i = 0; i < points.size(); i++) {
			RoofContourPoint rcp = (RoofContourPoint) points.get(i);
			coords[3 * i] = rcp.getX();
			coords[3 * i + 1] = rcp.getZ();
			coords[3 * i + 2] = -rcp.getY();
		}

		QuickHull3D hull = new QuickHull3D();
		hull.build(coords);
		hull.triangulate();

		com.github.quickhull3d.Point3d[] hullPoints = hull.getVertices();
		cVertex[] vertices = new cVertex[hullPoints.length];
		for (int i = 0; i < hullPoints.length; i++) {
			vertices[i] = new cVertex(i, new Point3d(hullPoints[i].x, hullPoints[i].y, hullPoints[i].z));
			if (i > 0)
				vertices[i - 1].next = vertices[i];
		}
		vertices[vertices.length - 1].next = vertices[0];
		list.head = vertices[0];

		int[][] faceIndices = hull.getFaces();
		cFace last = null;
		for (int i = 0; i < faceIndices.length; i++) {
			cFace face = new cFace();
			for (int k = 0; k < 3; k++)
				face.vertex[k] = vertices[faceIndices[i][k]];
			if (last == null)
				flist.head = face;
			else
				last.next = face;
			last = face;
		}
		last.next = flist.head;
	}
}
