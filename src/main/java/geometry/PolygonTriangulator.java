package geometry;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Triangulator;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class PolygonTriangulator
{
  // triangulates polygon that is handed in via the coordinates array
  // and returns only triangle indices
  public static int[][] triangulate(Point2d[] vertices)
  {
    int num_vertices = vertices.length;
    int num_triangles = num_vertices - 2;
    
    int iA, iB, iC, i, j, k, p;
    boolean triangle_found;
    Point2d A, B, C;
    int count;
    
    // 1st, create circular linked list of vertices
    
    p = num_vertices - 1;
    iA = 0;
    int[] next = new int[num_vertices];
    for (i=0; i<num_vertices; i++)
    {
      // next[] forms a ring: next[i] = i+1, and the last vertex links back to 0.
      next[p] = i;
      p = i;
    }
    
    // 2nd, find triangles
    
    int[][] triangles = new int[num_triangles][3];
    
    for (k=0; k<num_triangles; k++)
    {
      triangle_found = false;
      
      count = 0;
      while (!triangle_found && ++count < num_vertices)
      {
        // retrieve three consecutive vertices
        iB = next[iA];
        iC = next[iB];
        A = vertices[iA];
        B = vertices[iB];
        C = vertices[iC];

        // 1st: test for convexity
        if (area2(A, B, C) < 0d) { iA = next[iA]; continue; }
        
        // 2nd: make sure no other vertex is inside the triangle
        for (j=next[iC]; j!=iA; j=next[j])
        {
          // The check uses >= 0, so a vertex lying on an edge also blocks the ear.
          if (insideTriangle(A, B, C, vertices[j])) break;
        }
        if (j != iA) { iA = next[iA]; continue; }
        
        // triangle ABC is a good one
        triangles[k][0] = iA;
        triangles[k][1] = iB;
        triangles[k][2] = iC;
        
        // Unlinks B from the ring. Later searches only see the remaining vertices.
        next[iA] = iC;
        
        triangle_found = true;
        iA = next[iA];
      }
      // no valid triangle found for this step
      if (count == num_vertices) return null;
    }
    return triangles;
  }
  
  static double area2(Point2d A, Point2d B, Point2d C)
  {
    return (A.x-C.x)*(B.y-C.y) - (A.y-C.y)*(B.x-C.x);
  }
  
  static boolean insideTriangle(Point2d A, Point2d B, Point2d C, Point2d P)
  {
    if (area2(A, B, P) >= 0d && area2(B, C, P) >= 0d && area2(C, A, P) >= 0d)
      return true;
    return false;
  }
  
  /**
   * Squared distance in the xy plane.
   */
  static double distance2(Point3d P, Point3d Q)
  {
    // the z-coordinate is ignored
    double dx = P.x - Q.x;
    double dy = P.y - Q.y;
    return dx * dx + dy * dy;
  }
  
  public static int[][] triangulateSimple(Point2d[] nodes)
  {
    int[][] tris = null;
    
    try {
      // generate points
      Point3d[] node_points = new Point3d[nodes.length];
      for (int i=0; i<nodes.length; i++)
        node_points[i] = new Point3d(nodes[i].x, nodes[i].y, 0d);
      
      // create GeometryInfo from points and triangulate
      GeometryInfo ginfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
      int[] stripcount = new int[1];
      stripcount[0] = nodes.length;
      ginfo.setStripCounts(stripcount);
      ginfo.setCoordinates(node_points);
      Triangulator t = new Triangulator();
      t.triangulate(ginfo);
      
      // extract the coordinate indices of the triangulated mesh
      IndexedTriangleArray triangles = 
        (IndexedTriangleArray) ginfo.getIndexedGeometryArray();
      triangles.setCapability(IndexedTriangleArray.ALLOW_COORDINATE_INDEX_READ);
      int[] indices = new int[triangles.getIndexCount()];
      triangles.getCoordinateIndices(0, indices);
      
      // convert the indices to the desired format
      int num_tris = nodes.length - 2;
      tris = new int[num_tris][3];
      int c = 0;
      for (int i=0; i<num_tris; i++)
        for (int j=0; j<3; j++)
          tris[i][j] = indices[c++];
    }
    catch (Exception e)
    {
      tris = null;
    } 
    
    return tris;
  }
}
