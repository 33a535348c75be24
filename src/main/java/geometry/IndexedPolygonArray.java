package geometry;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Triangulator;

import java.util.HashMap;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Face-vertex mesh: each face lists indices into coordinates, color_index holds one colour index
 * per face, and texture_indices is parallel to coord_indices, face by face.
 */
public class IndexedPolygonArray 
{
  //----- indexed geometries
  public Point3d[] coordinates;
  public int[][] coord_indices;
  
  //----- colour attributes for facesets
  public Color3f[] colors = null;
  public int[] color_index = null;
  
  //----- texture coordinates
  public Point2d[] texture_coordinates = null;
  public int[][] texture_indices = null;
  
  //----- constructor
  public IndexedPolygonArray()
  {
    coordinates = null;
    coord_indices = null;
  }
  
  public IndexedPolygonArray(Point3d[] vertices, int[][] faces)
  {
    coordinates = vertices;
    coord_indices = faces;
  }
  
  //----- copy
  public IndexedPolygonArray copy()
  {
    // Deep copy: points, colours and index arrays are all new objects, so changing the copy leaves
    // this mesh untouched. coordinates and coord_indices must not be null.
    int num_vertices = coordinates.length;
    Point3d[] new_vertices = new Point3d[num_vertices];
    for (int i=0; i<num_vertices; i++)
      new_vertices[i] = new Point3d(coordinates[i].x, 
                                    coordinates[i].y, 
                                    coordinates[i].z);
    
    int num_faces = coord_indices.length;
    int[][] new_faces = new int[num_faces][];
    for (int i=0; i<num_faces; i++)
    {
      int num_nodes = coord_indices[i].length;
      new_faces[i] = new int[num_nodes];
      for (int j=0; j<num_nodes; j++)
        new_faces[i][j] = coord_indices[i][j];
    }
    IndexedPolygonArray new_faceset = new IndexedPolygonArray(
        new_vertices, new_faces);
    
    if (colors != null)
    {
      int num_colors = colors.length;
      Color3f[] new_colors = new Color3f[num_colors];
      for (int i=0; i<num_colors; i++)
        new_colors[i] = new Color3f(colors[i].x, colors[i].y, colors[i].z);
      new_faceset.colors = new_colors;
    }
    
    if (color_index != null)
    {
      int num_color_index = color_index.length;
      int[] new_color_index = new int[num_color_index];
      for (int i=0; i<num_color_index; i++)
        new_color_index[i] = color_index[i];
      new_faceset.color_index = new_color_index;
    }
    
    if (texture_coordinates != null)
    {
      int num_texture_coordinates = texture_coordinates.length;
      Point2d[] new_texture_coordinates = new Point2d[num_texture_coordinates];
      for (int i=0; i<num_texture_coordinates; i++)
        new_texture_coordinates[i] = new Point2d(texture_coordinates[i].x, 
                                                 texture_coordinates[i].y);
      new_faceset.texture_coordinates = new_texture_coordinates;
    }
    
    if (texture_indices != null)
    {
      int num_texture_indices = texture_indices.length;
      int[][] new_texture_indices = new int[num_texture_indices][];
      for (int i=0; i<num_texture_indices; i++)
      {
        int num_v = texture_indices[i].length;
        new_texture_indices[i] = new int[num_v];
        for (int j=0; j<num_v; j++)
          new_texture_indices[i][j] = texture_indices[i][j];
      }
      new_faceset.texture_indices = new_texture_indices;
    }
    
    return new_faceset;
  }
  
  //----- toGeometryInfo
  public GeometryInfo toGeometryInfo(Point3d offset)
  {
    // On an exception the trace is printed and null is returned.
    GeometryInfo gi = null;
    
    try
    {
      gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
  
      // set coordinates
      int vertex_count = coordinates.length;
      double[] j3d_coordinates = new double[vertex_count * 3];
      int c = 0;
      for (int i=0; i<vertex_count; i++)
      {
        // Every vertex is shifted by offset, so the Java 3D geometry is relative to that point.
        j3d_coordinates[c++] = coordinates[i].x - offset.x;
        j3d_coordinates[c++] = coordinates[i].y - offset.y;
        j3d_coordinates[c++] = coordinates[i].z - offset.z;
      }
      gi.setCoordinates(j3d_coordinates);
      
      // set stripcounts
      int[] stripcounts = new int[coord_indices.length];
      // One strip per face, so a face with n vertices adds a strip count of n.
      for (int i=0; i<stripcounts.length; i++)
        stripcounts[i] = coord_indices[i].length;
      gi.setStripCounts(stripcounts);
      
      // the faces' vertex indices, face by face, so faces may share vertices
      int num_indices = 0;
      for (int i=0; i<stripcounts.length; i++)
        num_indices += stripcounts[i];
      int[] indices = new int[num_indices];
      c = 0;
      for (int i=0; i<coord_indices.length; i++)
        for (int j=0; j<coord_indices[i].length; j++)
          indices[c++] = coord_indices[i][j];
      gi.setCoordinateIndices(indices);
      
      //----- handle colours
      boolean colored = false;
      if (color_index != null && colors != null) colored = true;
      if (colored)
      {
        // Colours are per vertex here. A vertex shared by several faces ends up with the colour of
        // the last face that lists it. Vertices used by no face stay black.
        Color3f[] colors3f = new Color3f[vertex_count];
        for (int i=0; i<vertex_count; i++)
          colors3f[i] = new Color3f(0f, 0f, 0f);
        
        // for each face
        for (int i=0; i<coord_indices.length; i++)
        {
          // for each vertex of the face
          for (int j=0; j<coord_indices[i].length; j++)
          {
            int index = coord_indices[i][j];
            Color3f col = colors[color_index[i]];
            colors3f[index] = new Color3f(col.x , col.y , col.z);
          }
        }
        gi.setColors(colors3f);
        gi.setColorIndices(indices);
      }
      
      //----- texture coordinates are not transferred
      boolean textured = false;
      if (texture_coordinates != null && texture_indices != null)
        textured = true;
        
      return gi;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      gi = null;
    }
    return gi;
  }
  
  //----- triangulate
  public void triangulate()
  {
    // Faces are shifted by the first vertex before triangulation. Only the returned positions
    // inside the face are kept, so the shift does not change the result. Throws if coordinates is
    // empty.
    Point3d offset = coordinates[0];
    
    //----- colours?
    boolean colored = false;
    if (color_index != null && colors != null) colored = true;
    boolean textured = false;
    if (texture_coordinates != null && texture_indices != null)
      textured = true;
    
    //----- store the new faces in this dynamic list, with the face each comes from and the
    //----- positions it takes from that face
    Vector<Vector> new_faces_temp = new Vector<Vector>();
    Vector<Integer> old_faces_temp = new Vector<Integer>();
    Vector<int[]> positions_temp = new Vector<int[]>();
    
    // for each face
    int num_faces = coord_indices.length;
    for (int i=0; i<num_faces; i++)
    {
      // is it something other than a triangle?
      int num_v = coord_indices[i].length;
      // Faces with fewer or more than three vertices go through the Triangulator.
      if (num_v != 3)
      {
        // use j3ds Triangulator
        
        // convert the coordinates
        GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        double[] j3d_coordinates = new double[num_v * 3];
        int c = 0;
        for (int j=0; j<num_v; j++)
        {
          j3d_coordinates[c++] = coordinates[coord_indices[i][j]].x - offset.x;
          j3d_coordinates[c++] = coordinates[coord_indices[i][j]].y - offset.y;
          j3d_coordinates[c++] = coordinates[coord_indices[i][j]].z - offset.z;
        }
        gi.setCoordinates(j3d_coordinates);
  
        // set the stripcounts
        int[] stripcounts = new int[1];
        stripcounts[0] = num_v;
        gi.setStripCounts(stripcounts);
        
        // triangulate
        Triangulator tri = new Triangulator();
        tri.triangulate(gi);
        
        // These indices are positions within this face, not mesh vertex indices. For face
        // {7,9,4,2}, an output of 0,1,2,0,2,3 becomes the triangles {7,9,4} and {7,4,2}.
        int[] j3d_coord_indices = gi.getCoordinateIndices();
        
        // how many triangles have been created
        int num_triangles = j3d_coord_indices.length / 3;
        
        // for each triangle
        c = 0;
        for (int j=0; j<num_triangles; j++)
        {
          // create new face
          Vector<Integer> new_face_temp = new Vector<Integer>();
          positions_temp.add(new int[] {j3d_coord_indices[c], j3d_coord_indices[c + 1], j3d_coord_indices[c + 2]});
          for (int k=0; k<3; k++)
            new_face_temp.add(new Integer(
                coord_indices[i][j3d_coord_indices[c++]]
                ));
          
          new_faces_temp.add(new_face_temp);
          old_faces_temp.add(i);
        }
      }
      else
      {
        // this face already is a triangle, so it does not need to be splitted
        Vector<Integer> new_face_temp = new Vector<Integer>();
        for (int j=0; j<3; j++)
          new_face_temp.add(new Integer(coord_indices[i][j]));
        new_faces_temp.add(new_face_temp);
        old_faces_temp.add(i);
        positions_temp.add(new int[] {0, 1, 2});
      }
    }
    
    //----- re-organize the faces in the faceset
    int num_new_faces = new_faces_temp.size();
    // After this, every face has exactly three vertices. Each new face keeps the colour of the face
    // it comes from and the texture indices at the same positions of that face.
    int[] old_color_index = color_index;
    int[][] old_texture_indices = texture_indices;
    if (colored) color_index = new int[num_new_faces];
    if (textured) texture_indices = new int[num_new_faces][3];
    coord_indices = new int[num_new_faces][3];
    for (int i=0; i<num_new_faces; i++)
    {
      Vector<Integer> new_face_temp = new_faces_temp.get(i);
      int old_face = old_faces_temp.get(i).intValue();
      for (int j=0; j<3; j++)
      {
        coord_indices[i][j] = new_face_temp.get(j).intValue();
        if (textured)
          texture_indices[i][j] = old_texture_indices[old_face][positions_temp.get(i)[j]];
      }
      if (colored)
        color_index[i] = old_color_index[old_face];
    }
  }
  
  //----- indexify
  public void indexify()
  {
    boolean colored = false;
    // Colours are merged only when both arrays exist and colors is not empty.
    if (colors != null && color_index != null && colors != null 
        && colors.length > 0) colored = true;
    
    boolean textured = false;
    if (texture_coordinates != null && texture_indices != null)
      textured = true;
    
    Object[] objects = null;
    
    //----- handle the vertices
    int[] vertices_map = new int[coordinates.length];
    // Vertices that are equal by value are merged. vertices_map[old] gives the new index, used
    // below to rewrite the faces.
    objects = indexifyObjectList(coordinates, vertices_map);
    coordinates = new Point3d[objects.length];
    for (int i=0; i<objects.length; i++)
      coordinates[i] = (Point3d)objects[i];
    
    //----- handle the colours
    int[] colors_map = null;
    if (colored)
    {
      colors_map = new int[colors.length];
      objects = indexifyObjectList(colors, colors_map);
      colors = new Color3f[objects.length];
      for (int i=0; i<objects.length; i++)
        colors[i] = (Color3f)objects[i];
    }
    
    //----- handle the texture coordinates
    int[] texture_coordinates_map = null;
    if (textured)
    {
      // create index list
      texture_coordinates_map = new int[texture_coordinates.length];

      // indexify the texture_coordinates
      objects = indexifyObjectList(texture_coordinates, texture_coordinates_map);
      
      // copy the indexified list of texture coordinates back into the
      // own texture_coordinates array
      texture_coordinates = new Point2d[objects.length];
      for (int i=0; i<objects.length; i++)
        texture_coordinates[i] = (Point2d)objects[i];
    }
    
    //----- process the faces
    int num_faces = coord_indices.length;
    // Faces may only be remapped after the vertex list is merged, because vertices_map is built
    // there.
    for (int i=0; i<num_faces; i++)
    {
      // adapt the indices
      for (int j=0; j<coord_indices[i].length; j++)
        coord_indices[i][j] = vertices_map[coord_indices[i][j]];
    }
    
    //----- handle the colours
    if (colored)
    {
      for (int i=0; i<num_faces; i++)
        color_index[i] = colors_map[color_index[i]];
    }
    
    //----- handle the texture coordinates
    if (textured)
    {
      // Each texture face must have at least as many entries as the matching coordinate face,
      // because the inner loop runs over coord_indices[i].
      for (int i=0; i<num_faces; i++)
      {
        // adapt the indices
        for (int j=0; j<coord_indices[i].length; j++)
          texture_indices[i][j] = 
            texture_coordinates_map[texture_indices[i][j]];
      }
    }
  }
  
  /**
   * Merges objects that are equal by equals/hashCode, keeping first occurrences in order. Example:
   * [A,B,A,C] returns [A,B,C] and fills new_indices with [0,1,0,2]. new_indices must be at least
   * as long as objects.
   */
  private Object[] indexifyObjectList(Object[] objects, int[] new_indices)
  {
    int num_objects = objects.length;
    Object[] new_objects = null;
    HashMap<Object, Integer> table = new HashMap<Object, Integer>(num_objects);
    
    //----- we don't know the number of vertices in advance, so
    //----- we store the new vertices in a vector
    Vector<Object> new_objects_temp = new Vector<Object>(num_objects);
    
    // for all objects
    int c = 0;
    for (int i=0; i<num_objects; i++)
    {
      // check whether there's already an object with these coordinates
      Integer idx = table.get(objects[i]);
      if (idx == null)
      {
        // add the object to the new list
        new_objects_temp.add(objects[i]);
        
        // store the new index
        new_indices[i] = c;
        
        // store the object together with its index in a map and
        // increase the index counter
        table.put(objects[i], new Integer(c++));
      }
      else
        new_indices[i] = idx.intValue();
    }
    
    //----- store all objects in an array
    new_objects = new_objects_temp.toArray();
    
    return new_objects;
  }

  
  //----- unindexify
  public void unindexify()
  {
    //----- create a new faces list
    // for each face
    int num_faces = coord_indices.length;
    // Total number of face corners. Each corner gets its own vertex slot, so two triangles that
    // share an edge give 6 vertices.
    int stripcounts_sum = 0;
    for (int i=0; i<num_faces; i++)
      stripcounts_sum += coord_indices[i].length;
    Point3d[] new_vertices = new Point3d[stripcounts_sum];
    int c = 0;
    int[][] new_faces = new int[num_faces][];
    for (int i=0; i<num_faces; i++)
    {
      // for each vertex of the face, create a new vertex
      int num_v = coord_indices[i].length;
      new_faces[i] = new int[num_v];
      for (int j=0; j<num_v; j++)
      {
        // The slot holds the same Point3d object, not a copy, so corners of the same old vertex
        // share one object.
        new_vertices[c] = coordinates[coord_indices[i][j]];
        new_faces[i][j] = c++;
      }
    }
    coordinates = new_vertices;
    coord_indices = new_faces;
  }
  
  //----- computeBoundingBox
  public BoundingBox computeBoundingBox()
  {
    // Returns null when there are no vertices.
    BoundingBox bbox = null;
    
    // for all vertices
    int num_vertices = coordinates.length;
    for (int v=0; v<num_vertices; v++)
    {
      Point3d vertex = coordinates[v];
      
      if (bbox == null)
        bbox = new BoundingBox(vertex.x, vertex.y, vertex.z, 
            vertex.x, vertex.y, vertex.z);
      else
      {
        if (vertex.x < bbox.x1) bbox.x1 = vertex.x;
        if (vertex.y < bbox.y1) bbox.y1 = vertex.y;
        if (vertex.z < bbox.z1) bbox.z1 = vertex.z;
        if (vertex.x > bbox.x2) bbox.x2 = vertex.x;
        if (vertex.y > bbox.y2) bbox.y2 = vertex.y;
        if (vertex.z > bbox.z2) bbox.z2 = vertex.z;
      }
    }
    return bbox;
  }
  
  //----- computeElevationTextureValues
  public void computeElevationTextureValues(double min, double max)
  {
    // min and max are the lowest and the highest elevation points of the
    // digital elevation model
    
    // Maps height linearly onto the second texture coordinate. With min 100 and max 300, z = 250
    // gives 0.75. If max equals min, height_range is zero and the division gives NaN or infinity.
    double height_range = max - min;
    
    //----- create the texture coordinates
    texture_coordinates = new Point2d[coordinates.length];
    // for all vertices
    for (int i=0; i<coordinates.length; i++)
    {
      // the first texture coordinate is fixed at 0.0
      double img_j = 0.0;
      
      // the second texture coordinate corresponds to the height with respect to
      // the minimum and maximum height of the DEM
      double img_i = (coordinates[i].z - min) / height_range;
      
      // store the texture coordinates of the vertex
      texture_coordinates[i] = new Point2d(img_j, img_i);
    }
    
    //----- create the texture indices: a copy, since indexify remaps both lists
    texture_indices = new int[coord_indices.length][];
    for (int i=0; i<coord_indices.length; i++)
      texture_indices[i] = coord_indices[i].clone();
  }
  
  //----- toString (XML-like dump)
  @Override
  public String toString()
  {
    // Built by string concatenation. Points and colours use their own toString format.
    String xml = "";
    xml += "<faceset>\n<vertices>\n";
    int num_vertices = coordinates.length;
    for (int i=0; i<num_vertices; i++)
    {
      Point3d p = coordinates[i];
      xml += p.toString() + "\n";
    }
    xml += "</vertices>\n<faces>\n";
    
    int num_faces = coord_indices.length;
    for (int i=0; i<num_faces; i++)
    {
      xml += "<face>";
      int[] f = coord_indices[i];
      int num_verts = f.length;
      for (int j=0; j<num_verts; j++)
        xml += "<v>" + f[j] + "</v>";
      xml += "</face>\n";
    }
    xml += "</faces>\n";
    
    if (colors != null)
    {
      xml += "<colors>\n";
      int num_colors = colors.length;
      for (int i=0; i<num_colors; i++)
      {
        Color3f col = colors[i];
        xml += col.toString() + "\n";
      }
      xml += "</colors>\n";
    }
    
    if (color_index != null)
    {
      xml += "<color_index>\n";
      int num_color_indices = color_index.length;
      for (int i=0; i<num_color_indices; i++)
      {
        int index = color_index[i];
        xml += "<i>" + index + "</i>\n";
      }
      xml += "</color_index>\n";
    }
    
    if (texture_coordinates != null)
    {
      xml += "<texture_coordinates>\n";
      int num_texture_coordinates = texture_coordinates.length;
      for (int i=0; i<num_texture_coordinates; i++)
      {
        Point2d p = texture_coordinates[i];
        xml += p.toString() + "\n";
      }
      xml += "</texture_coordinates>\n";
    }
    
    if (texture_indices != null)
    {
      xml += "<texture_indices>\n";
      int num_indices = texture_indices.length;
      for (int i=0; i<num_indices; i++)
      {
        xml += "<face>";
        int[] f = texture_indices[i];
        int num_verts = f.length;
        for (int j=0; j<num_verts; j++)
          xml += "<v>" + f[j] + "</v>";
        xml += "</face>\n";
      }
      xml += "</texture_indices>\n";
    }
    
    xml += "</faceset>\n";
    return xml;
  }
}
