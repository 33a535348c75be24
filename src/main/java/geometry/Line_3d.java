/*
 * Holds a polyline as an ordered array of 3D points and measures or cuts it: length sums the
 * Euclidean distances between consecutive vertices, segment_length returns one such distance, and
 * split breaks the line into pieces of bounded vertex count. The array passed in is stored as
 * given, not copied. The no-argument constructor leaves vertices null, so vertices must be set
 * before any method is called.
 */
package geometry;

import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Line_3d 
{
  public Point3d[] vertices;
  
  public Line_3d(Point3d[] vertices)
  {
    this.vertices = vertices;
  }
  
  public Line_3d()
  {
    
  }
  
  @Override
  public String toString()
  {
    String string = "";
    string += "Line_3d(";
    for (int i=0; i<vertices.length; i++)
      string += "(" + vertices[i].x + " " + vertices[i].y +
                " " + vertices[i].z + ")";
    string += ")";
    return string;
  }
  
  public double length()
  {
    double l = 0d;
    for (int i=1; i<vertices.length; i++)
    {
      Point3d p1 = vertices[i - 1];
      Point3d p2 = vertices[i];
      Vector3d vec = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
      l += vec.length();
    }
    return l;
  }
  
  /**
   * Segment i joins vertices i-1 and i; an i of 0 or beyond the last vertex returns 0 instead of
   * throwing.
   */
  public double segment_length(int i)
  {
    double l = 0d;
    if (i > 0 && i < vertices.length)
    {
      Point3d p1 = vertices[i - 1];
      Point3d p2 = vertices[i];
      Vector3d vec = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
      l = vec.length();
    }
    return l;
  }
  
  /**
   * With 5 vertices and max_array_length 3 the parts are vertices 0..2 and 2..4; a line with fewer
   * than 2 vertices gives an empty array.
   */
  public Line_3d[] split(int max_array_length)
  {
    int num_vertices = vertices.length;
    
    Vector<Line_3d> parts_temp = new Vector<Line_3d>();
    
    // consecutive parts share their boundary vertex
    int start = 0;
    int end = max_array_length - 1;
    while (start < num_vertices - 1)
    {
      if (end > num_vertices - 1) end = num_vertices - 1;
      
      int num_v = end - start + 1;
      Point3d[] part_vertices = new Point3d[num_v];
      for (int i=0; i<num_v; i++)
        part_vertices[i] = vertices[start + i];
      
      parts_temp.add(new Line_3d(part_vertices));
      
      start = end;
      end = start + max_array_length - 1;
    }
    
    int num_parts = parts_temp.size();
    Line_3d[] parts = new Line_3d[num_parts];
    for (int i=0; i<num_parts; i++)
      parts[i] = parts_temp.get(i);
    
    return parts;
  }
}
