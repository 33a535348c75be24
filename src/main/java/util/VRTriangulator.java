package util;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Triangulator;

import java.awt.geom.Point2D;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;

/**
  * Class VRTriangulator Creates a triangulated mesh out of a
  * closed polygon of 2D points.
  */
public class VRTriangulator
{
    /**
      * Computes twice the signed area of the triangle (A, B, C).
      *
      * @param A the first point of the triangle
      *
      * @param B the second point of the triangle
      *
      * @param C the third point of the triangle
      *
      * @return twice the signed area of the triangle (A, B, C)
      */
    static double area2(Point2D.Double A, Point2D.Double B, Point2D.Double C)
    {
        // Positive for a counterclockwise turn in a y-up frame: (0,0), (1,0), (0,1) gives 1.
        return ((A.x - C.x) * (B.y - C.y) - (A.y - C.y) * (B.x - C.x));
    }

    /**
      * Inside triangle check of the point P of the
      * triangle (A, B, C).
      *
      * @param A the first point of the triangle
      *
      * @param B the second point of the triangle
      *
      * @param C the third point of the triangle
      *
      * @param P the point to check
      *
      * @return <code>true</code> if P is inside the
      *         triangle (A, B, C) else <code>false</code>
      *
      */
    public static boolean insideTriangle(Point2D.Double A,
                                          Point2D.Double B,
                                          Point2D.Double C,
                                          Point2D.Double P)
    {
        // Zero areas pass, so points on an edge count as inside; assumes A, B, C are
        // counterclockwise.
        if ((area2(A, B, P) >= 0.0) &&
            (area2(B, C, P) >= 0.0) &&
            (area2(C, A, P) >= 0.0))
        {
            return true;
        }

        return false;
    }

    /**
      * Computes a triangulated mesh for a closed polygon.
      *
      * @param P the point polygon
      *
      * @return the triangles stored in an array of int arrays, each
      *         array containing three int values, which are the
      *         indices of the points in the polygon array
      *
      * @see #triangulateSimple
      */
    public static int[][] triangulate(Point2D.Double [] P)
    {
        int n = P.length;

        int iA, iB, iC; // indices of triplets A, B, C
        Point2D.Double A, B, C;

        // Builds a circular successor ring: next[i] = i+1 and next[n-1] = 0.
        int j = n - 1;
        iA    = 0;

        // precompute next table
        int[] next = new int[n];

        for (int i = 0; i < n; i++)
        {
            next[j] = i;
            j       = i;
        }

        // a polygon with n vertices yields (n-2) triangles
        int[][] triangles = new int[n - 2][3];

        for (int k = 0; k < n - 2; k++)
        {
            boolean triaFound = false;
            int count         = 0;

            // Each ear search tries at most n-1 starting vertices.
            while ((!triaFound) && (++count < n))
            {
                iB = next[iA];
                iC = next[iB];
                A  = P[iA];
                B  = P[iB];
                C  = P[iC];

                // Only convex corners can be ears, which requires counterclockwise polygon order.
                if (area2(A, B, C) >= 0.0)
                {
                    // Walks the remaining vertices after iC; any one inside the candidate rules it
                    // out.
                    for (j = next[iC]; (j != iA) && (!insideTriangle(A, B, C, P[j]));
                            j = next[j]);

                    if (j == iA)
                    {
                        // we found the right triangle
                        triangles[k][0] = iA;
                        triangles[k][1] = iB;
                        triangles[k][2] = iC;
                        // Clips the ear by unlinking iB from the ring.
                        next[iA]        = iC;
                        triaFound       = true;
                    }
                }

                // Also advances after a hit, so the next search starts at iC.
                iA = next[iA];
            }

            // No ear was found within the bound, so the whole result is discarded.
            if (count == n)
            {
                return null;
            }
        }

        return triangles;
    }

    /**
     * Squared distance in the xy-plane only; z is ignored.
     */
    static double distance2(Point3d P, Point3d Q)
    {
        double dx = (P.x - Q.x),
               dy = (P.y - Q.y);

        return dx * dx + dy * dy;
    }

    /**
      * This triangulator makes use of the Triangulator
      * provided by Java3D.
      *
      * @param nodes the polygon's nodes
      *
      * @return a set of triangles (int arrays) indexing the given nodes
      */
    public static int[][] triangulateSimple(Point2D.Double [] nodes)
    {
        int[][] tris = null;

        try
        {
            Point3d [] node_points = new Point3d[nodes.length];

            for (int i = 0; i < nodes.length; i++)
            {
                node_points[i] = new Point3d(nodes[i].x, nodes[i].y, 0.0);
            }

            GeometryInfo ginfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);

            // A single strip holding every node, so one polygon with no holes.
            int [] stripcount = new int[1];
            stripcount[0] = nodes.length;

            ginfo.setStripCounts(stripcount);
            ginfo.setCoordinates(node_points);

            Triangulator t = new Triangulator();
            t.triangulate(ginfo);

            IndexedTriangleArray triangles = (IndexedTriangleArray)(ginfo.getIndexedGeometryArray());
            // allow reading the coordinate indices
            triangles.setCapability(IndexedTriangleArray.ALLOW_COORDINATE_INDEX_READ);

            int [] indices = new int[triangles.getIndexCount()];
            triangles.getCoordinateIndices(0, indices);

            // Expects exactly n-2 triangles; extra indices are ignored, and too few throw, which
            // ends in null.
            int num_tris   = nodes.length - 2;
            tris = new int[num_tris][3];
            
            int c = 0;

            for (int i = 0; i < num_tris; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    tris[i][j] = indices[c++];
                }
            }
            
            return tris;
        }
        catch (Exception e)
        {
            // Any failure yields null, the same as when triangulate fails.
            tris = null;
        }

        return tris;
    }
}
