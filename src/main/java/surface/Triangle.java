/*
 * Holds one mesh triangle as references to three shared Node objects, three Edge objects and three
 * neighbouring triangles, and answers geometric queries on it: normal and area, JTS projections,
 * orientation, containment, envelope overlap, height interpolation, circumcircle, minimum angle,
 * line crossings, and plane and error quadric. Edge i is expected to join nodes i and (i+1) mod 3,
 * so the node opposite edge i is node (i+2) mod 3; the opposite-element lookups, isFlat and
 * consistent all rely on this layout. Each identity lookup compares references, not coordinates.
 * The 2D tests read only x and y, treating the triangle as its projection on z=0, while the
 * normal, area, plane and quadric also use z.
 */
package surface;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import geometry.Circle;
import geometry.Plane;
import geometry.VectorUtil;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import layer.DefaultLayer;

public class Triangle extends Element
{
  /**
   * Corner nodes; edges[i] is expected to join nodes[i] and nodes[(i+1)%3], the layout that
   * consistent() checks.
   */
  public Node[] nodes;
  public Edge[] edges;
  public Triangle[] adjacent;
  public boolean blocked;

  public DefaultLayer layer;
  
  public boolean modified = false;


  
  public Triangle()
  {
    nodes = new Node[3];
    edges = new Edge[3];
    adjacent = new Triangle[3];
    blocked = false;
  }

// geometrical utilities
  
  public Vector3d getNormal()
  {
    // Both vectors start at nodes[0], so the cross product is not normalized and its length is
    // twice the 3D area; it points along +z when the projected triangle is counterclockwise.
    Vector3d v0 = new Vector3d(nodes[1].x - nodes[0].x, nodes[1].y - nodes[0].y, nodes[1].z - nodes[0].z);
    Vector3d v1 = new Vector3d(nodes[2].x - nodes[0].x, nodes[2].y - nodes[0].y, nodes[2].z - nodes[0].z);
    Vector3d normal = new Vector3d();
    normal.cross(v0, v1);
    return normal;
  }

  public double getArea()
  {
    // Unlike getArea_bak this uses z too, so a tilted triangle gives its true 3D area, and the
    // result is never negative.
    Vector3d normal = this.getNormal();
    return 0.5 * normal.length();
  }
  
  public Polygon getPolygon()
  {
    // returns a JTS polygon of the projection on the plane z=0
    Coordinate[] triangle_points = new Coordinate[4];
    // The ring repeats the first coordinate at the end because a JTS LinearRing must be closed; z
    // is dropped, so the polygon is the xy projection.
    triangle_points[0] = new Coordinate(nodes[0].x, nodes[0].y);
    triangle_points[1] = new Coordinate(nodes[1].x, nodes[1].y);
    triangle_points[2] = new Coordinate(nodes[2].x, nodes[2].y);
    triangle_points[3] = new Coordinate(nodes[0].x, nodes[0].y);

    GeometryFactory fact = new GeometryFactory();
    LinearRing triangle_outer_boundary = fact.createLinearRing(triangle_points);
    return fact.createPolygon(triangle_outer_boundary, null);            
  }

  public Point getCenter2D()
  {
    GeometryFactory factory = new GeometryFactory();
    // The centroid is the average of the three corners, in x and y only.
    return factory.createPoint(new Coordinate((nodes[0].x + nodes[1].x + nodes[2].x) / 3.0, (nodes[0].y + nodes[1].y + nodes[2].y) / 3.0));
  }

  public boolean ccw_bak()
  {
    Vector2d v0 = new Vector2d(nodes[1].x - nodes[0].x,nodes[1].y - nodes[0].y);
    Vector2d v1 = new Vector2d(nodes[2].x - nodes[1].x,nodes[2].y - nodes[1].y);
    return VectorUtil.ccw(v0, v1);
  }

  /**
   * Collinear corners give zero area and are reported as counterclockwise. Example:
   * (0,0),(1,0),(0,1) gives area 0 - 0 + 0 - 0 + 1 - 0 = 1, so the result is true.
   */
  public boolean ccw()
  {
    // twice the signed area in the xy plane
    double area = nodes[2].x * nodes[0].y - nodes[0].x * nodes[2].y + nodes[0].x * nodes[1].y - nodes[1].x * nodes[0].y + nodes[1].x * nodes[2].y - nodes[2].x * nodes[1].y;
    boolean result;
    if (area >= 0)
    {
      result = true;
    }
    else
    {
      result = false;
    }

    return result;
  }
  
  static int isFlatCount = 0;
  
  public boolean isFlat(double snapping_distance) throws Exception
  {
    // Each edge is paired with the node opposite it, so the result is true when any corner lies
    // within the snapping distance of the opposite edge, as Edge.snap decides; evaluation stops at
    // the first match.
    boolean result =
    edges[0].snap(nodes[2], snapping_distance) ||
    edges[1].snap(nodes[0], snapping_distance) ||
    edges[2].snap(nodes[1], snapping_distance);

    return result;
  }

  public Envelope getEnvelope()
  {
    double x1 = nodes[0].x, x2 = x1;
    double y1 = nodes[0].y, y2 = y1;

    // Starting from nodes[0], the remaining two corners widen the min and max in x and y.
    for (int i=1; i < 3; i++)
    {
      if (nodes[i].x < x1) { x1 = nodes[i].x; }
      if (nodes[i].x > x2) { x2 = nodes[i].x; }
      if (nodes[i].y < y1) { y1 = nodes[i].y; }
      if (nodes[i].y > y2) { y2 = nodes[i].y; }
    }

    Envelope envelope = new Envelope(x1, x2, y1, y2);
    return envelope;
  }

  /**
   * Interpolates z at (x,y) on the plane through the three corners. The line from p0 through (x,y)
   * is scaled by t so that p0 + t*v meets the line p1 + b*w of the opposite edge; the z gained
   * along that edge point, divided by t, gives the z rise at (x,y). Example: p0=(0,0,0),
   * p1=(2,0,2), p2=(0,2,2), query (0.5,0.5): t=2, b=0.5, vz=(0+2)/2=1, so the height is 1.
   */
  public double getHeight(double x, double y)
  {
    double pz = 0;
    Node p0 = nodes[0];
    Node p1 = nodes[1];
    Node p2 = nodes[2];
    
    double vx = x - p0.x;
    double vy = y - p0.y;
    double wx = p2.x - p1.x;
    double wy = p2.y - p1.y;
    double wz = p2.z - p1.z;
    double ux = p1.x - p0.x;
    double uy = p1.y - p0.y;
    double uz = p1.z - p0.z;
    
    double vz = 0;
    
    // At p0 itself v is zero and t would be 0/0, so the corner height is returned directly.
    if(x == p0.x && y == p0.y)
    {
      pz = p0.z;
    }
    else
    {
      double t, b;
      // The branch picks the component to divide by: a horizontal opposite edge (wy == 0) makes
      // the solve divide by wx instead.
      if(wy == 0)
      {
        t = (uy - (ux * wy / wx)) / (vy - (vx * wy / wx));
        b = (t * vx - ux) / wx;
      }
      else
      {
        t = (ux - (uy * wx / wy)) / (vx - (vy * wx / wy));
        b = (t * vy - uy) / wy;
      }
      // With t zero, vz stays 0 and the result falls back to p0.z.
      if(t != 0)
      {
        vz = (b * wz + uz) / t;
      }
  
      pz = p0.z + vz;
    }
    return pz;
  }

  public Edge findOtherCrossingEdge(Point2d point, Vector2d vector, Edge not_this_edge) throws Exception
  {
    // Edges are tried in index order and the first crossing edge other than not_this_edge wins,
    // compared by reference; null means no other edge is crossed.
    for(int i = 0; i< 3; i++)
    {
      Edge edge = edges[i];
      Point2d edge_p = new Point2d(edge.nodes[0].x, edge.nodes[0].y);
      Vector2d edge_v = new Vector2d(edge.nodes[1].x - edge.nodes[0].x, edge.nodes[1].y - edge.nodes[0].y);
      Point2d cross_point = VectorUtil.cross(point, vector, edge_p, edge_v, true);
      if(cross_point != null)
      {
        if(edge != not_this_edge)
        {
          return edge;
        }
      }
    }
    return null;
  }

  /**
   * Works like findOtherCrossingEdge, but a crossing within snapping_distance of an end of the
   * edge returns that end Node instead of the Edge, with nodes[0] tested first.
   */
  public Element findNextElement(Point2d point, Vector2d vector, Edge not_this_edge, double snapping_distance) throws Exception
  {
    // find crossing edge
    for(int i = 0; i< 3; i++)
    {
      Edge edge = edges[i];
      Point2d edge_p = new Point2d(edge.nodes[0].x, edge.nodes[0].y);
      Vector2d edge_v = new Vector2d(edge.nodes[1].x - edge.nodes[0].x, edge.nodes[1].y - edge.nodes[0].y);
      Point2d cross_point = VectorUtil.cross(point, vector, edge_p, edge_v, true);
      if(cross_point != null)
      {
        if(edge != not_this_edge)
        {
          // The crossing is wrapped in a Node at z=0 only so Node.snap can measure it against the
          // edge ends.
          Node n = new Node(cross_point.x, cross_point.y, 0);
          if(n.snap(edge.nodes[0], snapping_distance))
          {
            System.out.println("found edge.nodes[0]");
            return edge.nodes[0];
          }
          else if(n.snap(edge.nodes[1], snapping_distance))
          {
            System.out.println("found edge.nodes[0]");
            return edge.nodes[1];
          }
          else
          return edge;
        }
      }
    }
    return null;
  }


  /**
   * Finds which edge slot the node pair occupies, in either order, by reference, printing both
   * pairs' coordinates on a match; null means the pair are not adjacent corners of this triangle.
   */
  public Edge nodesOnEdge(Node n0, Node n1)
  {
      if(nodes[0] == n0 && nodes[1] == n1)
      {
        System.out.println("edges[0] " + edges[0] + " -> " + "(" + nodes[0].x + "," + nodes[0].y + ") == " +  "("+n0.x+","+n0.y+")" +
        " && (" + nodes[1].x + "," + nodes[1].y + ")== (" + n1.x+","+n1.y+")");
        return edges[0];
      }
      else if(nodes[0] == n1 && nodes[1] == n0)
      {
        System.out.println("edges[0] " + edges[0] + " -> " + "(" + nodes[0].x + "," + nodes[0].y + ") == " +  "("+n1.x+","+n1.y+")" +
        " && (" + nodes[1].x + "," + nodes[1].y + ")== (" + n0.x+","+n0.y+")");
        return edges[0];
      }
      else if(nodes[1] == n0 && nodes[2] == n1)
      {
        System.out.println("edges[1] " + edges[1] + " -> " + "(" + nodes[1].x + "," + nodes[1].y + ") == " +  "("+n0.x+","+n0.y+")" +
        " && (" + nodes[2].x + "," + nodes[2].y + ")== (" + n1.x+","+n1.y+")");
        return edges[1];
      }
      else if(nodes[1] == n1 && nodes[2] == n0)
      {
        System.out.println("edges[1] " + edges[1] + " -> " + "(" + nodes[1].x + "," + nodes[1].y + ") == " +  "("+n1.x+","+n1.y+")" +
        " && (" + nodes[2].x + "," + nodes[2].y + ")== (" + n0.x+","+n0.y+")");
        return edges[1];
      }
      else if(nodes[2] == n0 && nodes[0] == n1)
      {
        System.out.println("edges[2] " + edges[2] + " -> " + "(" + nodes[2].x + "," + nodes[2].y + ") == " +  "("+n0.x+","+n0.y+")" +
        " && (" + nodes[0].x + "," + nodes[0].y + ")== (" + n1.x+","+n1.y+")");
        return edges[2];
      }
      else if(nodes[2] == n1 && nodes[0] == n0)
      {
        System.out.println("edges[2] " + edges[2] + " -> " + "(" + nodes[2].x + "," + nodes[2].y + ") == " +  "("+n1.x+","+n1.y+")" +
        " && (" + nodes[0].x + "," + nodes[0].y + ")== (" + n0.x+","+n0.y+")");
        return edges[2];
      }
    return null;
  }

  /**
   * Each of these index lookups compares by reference and returns -1 when the argument is absent.
   */
  public int indexOfAdjacent(Triangle tri)
  {
    if(adjacent[0] == tri)
    {
      return 0;
    }
    else if(adjacent[1] == tri)
    {
      return 1;
    }

    else if(adjacent[2] == tri)
    {
      return 2;
    }     
    
    return -1;     
  }
  
  public int indexOfNode(Node node)
  {
    if(nodes[0] == node)
    {
      return 0;
    }
    else if(nodes[1] == node)
    {
      return 1;
    }
    if(nodes[2] == node)
    {
      return 2;
    }
    
    return -1;     
  }


  
  public int indexOfEdge(Edge edge)
  {
    if(edges[0] == edge)
    {
      return 0;
    }
    else if(edges[1] == edge)
    {
      return 1;
    }
    if(edges[2] == edge)
    {
      return 2;
    }
    return -1;     
  }
  
  /**
   * Edge i lies opposite node (i+2) mod 3, so edges 0, 1, 2 map to nodes 2, 0, 1.
   */
  public int indexOfOppositeNode(Edge edge)
  {
    if(edges[0] == edge)
    {
      return 2;
    }
    else if(edges[1] == edge)
    {
      return 0;
    }
    if(edges[2] == edge)
    {
      return 1;
    }
    return -1;     
  }

  public Node oppositeNode(Edge edge)
  {
    if(edges[0] == edge)
    {
      return nodes[2];
    }
    else if(edges[1] == edge)
    {
      return nodes[0];
    }
    if(edges[2] == edge)
    {
      return nodes[1];
    }
    return null;     
  }

  /**
   * The inverse of oppositeNode: node i lies opposite edge (i+1) mod 3, so nodes 0, 1, 2 map to
   * edges 1, 2, 0.
   */
  public Edge oppositeEdge(Node node)
  {
    if(nodes[0] == node)
    {
      return edges[1];
    }
    else if(nodes[1] == node)
    {
      return edges[2];
    }
    if(nodes[2] == node)
    {
      return edges[0];
    }
    return null;     
  }

  
  /**
   * Returns the first edge other than the given one that has node as an endpoint; with the usual
   * layout that is the other edge meeting at that corner.
   */
  public int indexOfOtherEdgeWithCommonNode(Edge edge, Node node)
  {
    for(int i = 0; i < 3; i++)
    {
      Edge e = edges[i];
      if(e == edge) continue;
      if(e.nodes[0] == node || e.nodes[1] == node)
      {
        return i;
      }        
    }
    return -1;     
  }


  public Circle computeCircumCircle_bak()
  {
    Circle circle = null;

    Node p1 = nodes[0];
    Node p2 = nodes[1];
    Node p3 = nodes[2];

    double u1 = p2.x - p1.x;
    double v1 = p2.y - p1.y;
    
    double u2 = p3.x - p1.x;
    double v2 = p3.y - p1.y;

    // A zero cross product means the three points are collinear in xy, so no circle exists and
    // null is returned.
    double cross = u1 * v2 - v1 * u2;
    
    if (cross != 0)
    {
      double p1Sq = p1.x * p1.x + p1.y * p1.y;
      double p2Sq = p2.x * p2.x + p2.y * p2.y;
      double p3Sq = p3.x * p3.x + p3.y * p3.y;
      
      double num = p1Sq * (p2.y - p3.y) + p2Sq * (p3.y - p1.y) + p3Sq * (p1.y - p2.y); 
      double cx = num / (2.0 * cross);
      
      num = p1Sq * (p3.x - p2.x) + p2Sq * (p1.x - p3.x) + p3Sq * (p2.x - p1.x); 
      double cy = num / (2.0 * cross);
      
      Point2d center = new Point2d(cx,cy);
      double dx = p1.x - cx;
      double dy = p1.y - cy;
      
      double radius = Math.sqrt(dx * dx + dy * dy);
      
      circle = new Circle(center, radius);
    }
    
    return circle;
  }

  public Circle computeCircumCircle()
  {
    Circle circle = null;

    double n0x = nodes[0].x;
    double n0y = nodes[0].y;
    double n1x = nodes[1].x;
    double n1y = nodes[1].y;
    double n2x = nodes[2].x;
    double n2y = nodes[2].y;

    double ux = n1x - n0x;
    double uy = n1y - n0y;
    double vx = n2x - n1x;
    double vy = n2y - n1y;
    double wx = n0x - n2x;
    double wy = n0y - n2y;
    
    // radius = A*B*C / sqrt( (A+B+C)(B+C-A)(C+A-B)(A+B-C) )
    double a = Math.sqrt(ux * ux + uy * uy);
    double b = Math.sqrt(vx * vx + vy * vy);
    double c = Math.sqrt(wx * wx + wy * wy);
    double radius = (a * b * c) / Math.sqrt((a + b + c) * (b + c - a) * (c + a - b) * (a + b - c));
    
    double term1 = n0x * n0x + n0y * n0y;
    double term2 = n1x * n1x + n1y * n1y;
    double term3 = n2x * n2x + n2y * n2y;
    // The denominator is twice the signed xy cross product, zero exactly when the corners are
    // collinear; the radius above is computed before this check.
    double denom = 2.0 * ( (n2x - n1x) * (n1y - n0y) - (n1x - n0x) * (n2y - n1y) );
    
    // Example: corners (0,0),(2,0),(0,2) give denom -8, cx = -8/-8 = 1, cy = 1, and radius
    // 2*2.828*2/8 = 1.414.
    if (denom != 0.0)
    {
      double cx = ( (n2y - n1y) * term1 + (n0y - n2y) * term2 + (n1y - n0y) * term3 ) / denom;
      double cy = - ( (n2x - n1x) * term1 + (n0x - n2x) * term2 + (n1x - n0x) * term3 ) / denom;
      
      Point2d center = new Point2d(cx,cy);
      circle = new Circle(center, radius);
    }
    
    return circle;
  }

  public String printCoords()
  {
    return 
      "(" + nodes[0].x + " " + nodes[0].y + ")" +
      "(" + nodes[1].x + " " + nodes[1].y + ")" +
      "(" + nodes[2].x + " " + nodes[2].y + "))";

  }
  
  public double getMinAngle()
  {
    // The three edge vectors run head to tail, so the angle between consecutive ones is an
    // exterior angle and PI minus it is the interior angle at their shared corner: angle0 at
    // nodes[1], angle1 at nodes[2], angle2 at nodes[0]. The result is in radians.
    Vector2d v0 = new Vector2d(nodes[1].x - nodes[0].x, nodes[1].y - nodes[0].y);
    Vector2d v1 = new Vector2d(nodes[2].x - nodes[1].x, nodes[2].y - nodes[1].y);
    Vector2d v2 = new Vector2d(nodes[0].x - nodes[2].x, nodes[0].y - nodes[2].y);
    
    double angle0 = (Math.PI - v0.angle(v1));
    double angle1 = (Math.PI - v1.angle(v2));
    double angle2 = (Math.PI - v2.angle(v0));
    
    return Math.min(angle0, Math.min(angle1, angle2));
  }

  public double getArea_bak()
  {
    // Signed xy area, positive for counterclockwise corners, measured from nodes[2].
    return 0.5 * ((nodes[0].x - nodes[2].x) * (nodes[1].y - nodes[2].y) - (nodes[0].y - nodes[2].y) * (nodes[1].x - nodes[2].x));

  }

  /**
   * Each term is the cross product of two corners seen from p, and it is non-negative when p lies
   * left of or on that directed edge. Points on the boundary count as inside. The corners are
   * expected in counterclockwise order: for a clockwise triangle an interior point gives three
   * negative terms and the result is false.
   */
  public boolean contains(Point3d p)
  {
    if (
          (nodes[0].x - p.x) * (nodes[1].y - p.y) - (nodes[0].y - p.y) * (nodes[1].x - p.x) >= 0 &&
          (nodes[1].x - p.x) * (nodes[2].y - p.y) - (nodes[1].y - p.y) * (nodes[2].x - p.x) >= 0 &&
          (nodes[2].x - p.x) * (nodes[0].y - p.y) - (nodes[2].y - p.y) * (nodes[0].x - p.x) >= 0
       )
    {
      return true;
    }
    return false;
  }

  public boolean contains(Node p)
  {
    if (
          (nodes[0].x - p.x) * (nodes[1].y - p.y) - (nodes[0].y - p.y) * (nodes[1].x - p.x) >= 0 &&
          (nodes[1].x - p.x) * (nodes[2].y - p.y) - (nodes[1].y - p.y) * (nodes[2].x - p.x) >= 0 &&
          (nodes[2].x - p.x) * (nodes[0].y - p.y) - (nodes[2].y - p.y) * (nodes[0].x - p.x) >= 0
       )
    {
      return true;
    }
    return false;
  }

  public boolean contains(double x, double y)
  {
    if (
          (nodes[0].x - x) * (nodes[1].y - y) - (nodes[0].y - y) * (nodes[1].x - x) >= 0 &&
          (nodes[1].x - x) * (nodes[2].y - y) - (nodes[1].y - y) * (nodes[2].x - x) >= 0 &&
          (nodes[2].x - x) * (nodes[0].y - y) - (nodes[2].y - y) * (nodes[0].x - x) >= 0
       )
    {
      return true;
    }
    return false;
  }
  

  /**
   * Exact JTS test of the box against the xy projection from getPolygon, built from new geometry
   * objects on each call.
   */
  public boolean intersects2(Envelope envelope)
  {
    GeometryFactory fact = new GeometryFactory();
    Geometry envelope_geometry = fact.toGeometry(envelope);
    if(envelope_geometry.intersects(getPolygon()))
    {
      return true;
    }
    return false;
  }

  /**
   * Example: box [0,1]x[0,1] and corners (-1,0.5), (2,0.5), (0.5,3) fall in sectors 4, 6 and 2;
   * the pair 4 and 6 straddles the box, so the result is true.
   */
  public boolean intersects(Envelope envelope)
  {
    // Point and Edge relative overlap test
    
    // test triangle points location related to envelope (5 is the envelope itself)
	//                   |            |
	//         1         |     2      |       3
	//___________________|____________|____________________
	//                   |            |
	//         4         |     5      |       6
	//___________________|____________|____________________
	//                   |            |
	//         7         |     8      |       9
	//                   |            |
    boolean sector1 = false;
    boolean sector2 = false;
    boolean sector3 = false;
    boolean sector4 = false;
    boolean sector6 = false;
    boolean sector7 = false;
    boolean sector8 = false;
    boolean sector9 = false;
    
    for(int i = 0; i < 3; i++)
    {
      Node n = nodes[i];
      // A corner inside the box (sector 5) returns at once, so the flags below only ever record
      // corners outside it.
      if(n.x < envelope.getMinX())
      {
        if(n.y > envelope.getMaxY())
        {
          sector1 = true;
        }
        else if(n.y >= envelope.getMinY() && n.y <= envelope.getMaxY())
        {
          sector4 = true;
        }
        else if(n.y < envelope.getMinY())
        {
           sector7 = true;
        }
        
      }
      else if(n.x >= envelope.getMinX() && n.x <= envelope.getMaxX())
      {
        if(n.y > envelope.getMaxY())
        {
          sector2 = true;
        }
        else if(n.y >= envelope.getMinY() && n.y <= envelope.getMaxY())
        {
          // at least one point within the bounding box
          return true;
        }
        else if(n.y < envelope.getMinY())
        {
           sector8 = true;
        }
      }
      else if(n.x > envelope.getMaxX())
      {
        if(n.y > envelope.getMaxY())
        {
          sector3 = true;
        }
        else if(n.y >= envelope.getMinY() && n.y <= envelope.getMaxY())
        {
          sector6 = true;
        }
        else if(n.y < envelope.getMinY())
        {
           sector9 = true;
        }
      }
    }

    // Each clause is true when no corner lies outside the left, top, right or bottom column or row
    // respectively, for example no corner in 2, 3, 6, 8 or 9 means every corner is in 1, 4 or 7.
    if(
      !(sector2 || sector3 || sector6 || sector9 || sector8) || 
      !(sector6 || sector9 || sector8 || sector7 || sector4) || 
      !(sector8 || sector7 || sector4 || sector1 || sector2) || 
      !(sector4 || sector1 || sector2 || sector3 || sector6)
      )
    {
      // all triangle corners are on the same side of the boundary box meaning no overlap
      return false;
    } 


    if(
        (sector2 && sector8) ||
        (sector4 && sector6) ||
        (sector4 && sector3 && sector9) ||
        (sector2 && sector9 && sector7) ||
        (sector1 && sector6 && sector7) ||
        (sector1 && sector3 && sector8) 
      )
    {
      // triangle points on both sides of the boundary box meaning overlap
      return true;
    } 

    // test if the box center lies within the triangle
    double env_mx = (envelope.getMinX() + envelope.getMaxX()) / 2;
    double env_my = (envelope.getMinY() + envelope.getMaxY()) / 2;
    if(this.contains(env_mx, env_my))
    {
      return true;
    }


    // deeper test necessary: either one of the
    // edges of the box crosses a triangle edge or no overlap

    for(int i = 0; i < 3; i++)
    {
      // Each triangle edge i to (i+1)%3 is checked against the four box sides, taken in turn as
      // bottom, right, top and left from the lower-left corner.
      Point2d p0 = new Point2d(nodes[i].x, nodes[i].y);
      Vector2d v0 = new Vector2d(nodes[(i + 1) % 3].x - nodes[i].x, nodes[(i + 1) % 3].y - nodes[i].y);

      Point2d p1 = new Point2d(envelope.getMinX(), envelope.getMinY());
      Vector2d v1 = new Vector2d(envelope.getMaxX() - envelope.getMinX(), 0);
      
      if(VectorUtil.crossHorizontal(p0, v0, p1, v1.x)) {return true;}
      
      p1 = new Point2d(envelope.getMaxX(), envelope.getMinY());
      v1 = new Vector2d(0, envelope.getMaxY() - envelope.getMinY());
      
      if(VectorUtil.crossVertical(p0, v0, p1, v1.y)) {return true;}
      
      p1 = new Point2d(envelope.getMaxX(), envelope.getMaxY());
      v1 = new Vector2d(envelope.getMinX() - envelope.getMaxX(), 0);
      
      if(VectorUtil.crossHorizontal(p0, v0, p1, v1.x)) {return true;}
      
      p1 = new Point2d(envelope.getMinX(), envelope.getMaxY());
      v1 = new Vector2d(0, envelope.getMinY() - envelope.getMaxY());
      
      if(VectorUtil.crossVertical(p0, v0, p1, v1.y)) {return true;}
    }

    return false;
  }


  
  public Point3d[] getIntersectionPoints(Ray ray)
  {
    // result[i] holds where the ray meets edge i, from nodes[i] to nodes[(i+1)%3], in 3D, or null
    // where it does not.
    Point3d[] result = new Point3d[3];

    try
    {
      Point2d p0 = ray.point;
      Vector2d v0 = ray.vector;

      Point3d p1 = nodes[0].toPoint3d();
      Vector3d v1 = new Vector3d(nodes[1].x - nodes[0].x, nodes[1].y - nodes[0].y, nodes[1].z - nodes[0].z);
      result[0] = VectorUtil.cross(p0, v0,p1, v1, true);
     
      p1 = nodes[1].toPoint3d();
      v1 = new Vector3d(nodes[2].x - nodes[1].x, nodes[2].y - nodes[1].y, nodes[2].z - nodes[1].z);
      result[1] = VectorUtil.cross(p0, v0,p1, v1, true);
    
      p1 = nodes[2].toPoint3d();
      v1 = new Vector3d(nodes[0].x - nodes[2].x, nodes[0].y - nodes[2].y, nodes[0].z - nodes[2].z);
      result[2] = VectorUtil.cross(p0, v0,p1, v1, true);
      
      // Only when all three entries are null is the whole result null, so callers can test one
      // reference for no hit.
      if(result[0] == null && result[1] == null && result[2] == null)
      {
        result = null;
      }
    }
    catch (Exception e)
    {
      // An exception is printed and the array is still returned, holding whatever entries were set
      // before it was thrown.
      System.err.println("Triangle.getIntersectionPoints ERROR: " + e);
    }

    return result;
  }

  public boolean consistent()
  {
    // Prints every edge and its two end nodes before checking, on each call.
    System.out.println("check consistency");
    System.out.println("  edges[0] " + edges[0] + " = " + edges[0].nodes[0] + " - " + edges[0].nodes[1]);
    System.out.println("  edges[1] " + edges[1] + " = " + edges[1].nodes[0] + " - " + edges[1].nodes[1]);
    System.out.println("  edges[2] " + edges[2] + " = " + edges[2].nodes[0] + " - " + edges[2].nodes[1]);
    
    
    
    // Edge i must join nodes i and i+1, in either order.
    if(edges[0].indexOfNode(nodes[0]) == -1 || edges[0].indexOfNode(nodes[1]) == -1)
    {
    	return false;
    }
    else if(edges[1].indexOfNode(nodes[1]) == -1 || edges[1].indexOfNode(nodes[2]) == -1)
    {
    	return false;
    }
    else if(edges[2].indexOfNode(nodes[2]) == -1 || edges[2].indexOfNode(nodes[0]) == -1)
    {
    	return false;
    }
    return true;    
  }

  public Plane computePlane()
  {
    // plane a*x + b*y + c*z + d = 0 with unit normal (a, b, c)
    Plane plane = null;
    double[] d0 = new double[3];
    double[] d1 = new double[3];
    double[] n = new double[3];

    Node v0 = nodes[0];
    Node v1 = nodes[1];
    Node v2 = nodes[2];

    d0[0] = v1.x - v0.x;
    d0[1] = v1.y - v0.y;
    d0[2] = v1.z - v0.z;

    d1[0] = v2.x - v0.x;
    d1[1] = v2.y - v0.y;
    d1[2] = v2.z - v0.z;

    // The normal is d1 x d0, the reverse of getNormal's order, so for counterclockwise corners in
    // the xy plane c comes out negative. Example: (0,0,0),(1,0,0),(0,1,0) gives n = (0,0,-1), a
    // plane with c = -1 and d = 0.
    n[0] = d1[1] * d0[2] - d1[2] * d0[1];
    n[1] = d1[2] * d0[0] - d1[0] * d0[2];
    n[2] = d1[0] * d0[1] - d1[1] * d0[0];

    double s = 1.0 / Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
    double a = n[0] * s;
    double b = n[1] * s;
    double c = n[2] * s;
    // d places nodes[0] on the plane, so a*x + b*y + c*z + d is the signed distance of any point
    // from it.
    double d = -(a * v0.x + b * v0.y + c * v0.z);

    plane = new Plane(a, b, c, d);
    return plane;
  }

  public Matrix4d computeQuadric()
  {
    // fundamental error quadric p * p^T of the triangle plane p = (a, b, c, d)
    Matrix4d quadric = null;
    double[] d0 = new double[3];
    double[] d1 = new double[3];
    double[] n = new double[3];

    Node v0 = nodes[0];
    Node v1 = nodes[1];
    Node v2 = nodes[2];

    d0[0] = v1.x - v0.x;
    d0[1] = v1.y - v0.y;
    d0[2] = v1.z - v0.z;

    d1[0] = v2.x - v0.x;
    d1[1] = v2.y - v0.y;
    d1[2] = v2.z - v0.z;

    // Uses the same d1 x d0 normal as computePlane, so the quadric matches that plane's
    // coefficients.
    n[0] = d1[1] * d0[2] - d1[2] * d0[1];
    n[1] = d1[2] * d0[0] - d1[0] * d0[2];
    n[2] = d1[0] * d0[1] - d1[1] * d0[0];

    double s = 1.0 / Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
    double a = n[0] * s;
    double b = n[1] * s;
    double c = n[2] * s;
    double d = -(a * v0.x + b * v0.y + c * v0.z);

    // As the outer product of the unit-normal plane vector with itself, q^T * Q * q for q = (x, y,
    // z, 1) equals the squared distance of (x, y, z) from the plane; the matrix is symmetric.
    quadric = new Matrix4d(
      a * a, a * b, a * c, a * d,
      a * b, b * b, b * c, b * d,
      a * c, b * c, c * c, c * d,
      a * d, b * d, c * d, d * d);
    return quadric;
  }
  
}
