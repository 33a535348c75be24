package surface;

import geometry.Plane;
import geometry.VectorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import layer.DefaultLayer;

/**
 * Edge of a triangulated surface: two end nodes and up to two adjacent triangles, where a missing
 * triangle slot is null.
 */
public class Edge extends Element {

  public Node[] nodes;
  public Triangle[] triangles;
  public boolean isBoderEdge;

  public Edge() {
	nodes = new Node[2];
    triangles = new Triangle[2];
  }

  public Edge(Node n0, Node n1) {
	nodes = new Node[2];
    nodes[0] = n0;
    nodes[1] = n1;
    triangles = new Triangle[2];
  }

  /**
   * Best valid collapse of this edge, or null when none passes the checks. Recomputing overwrites
   * the fields of an existing object instead of replacing it.
   */
  public ContractionPair contraction = null;

  static int computeContractionCount = 0;

  /**
   * Computes the best valid contraction target for this edge (one of its end
   * nodes or its midpoint), ordered by quadric error. Targets that would make
   * a neighbouring triangle flat or flip its orientation are rejected.
   */
  public void computeContraction(double snapping_distance) throws Exception{

    Node n0 = nodes[0];
    Node n1 = nodes[1];
    Node n2 = new Node((n0.x+n1.x)/2,(n0.y+n1.y)/2,(n0.z+n1.z)/2);
    Node[] targets = new Node[3];
    targets[0] = n0;
    targets[1] = n1;
    targets[2] = n2;
    float[] errors = new float[3];

    // Each target is scored against the sum of both end quadrics. If either quadric is null, the
    // method returns early and leaves contraction as it was.
    Matrix4d q = new Matrix4d();
    if(n0.quadric==null){
      System.out.println("Edge.computeContraction WARNING: n0.quadric == null");
      return;
    }
    if(n1.quadric==null){
      System.out.println("Edge.computeContraction WARNING: n1.quadric == null");
      return;
    }
    q.add(n0.quadric, n1.quadric);

    errors[0] = getQuadraticError(q,n0);
    errors[1] = getQuadraticError(q,n1);
    errors[2] = getQuadraticError(q,n2);

    //penalise targets that move away from the vertical planes of incident constrained edges
    float penaltyFactor = 8;

    // Every other constrained edge at n0 passes through n0, so n0 lies on its vertical plane. Only
    // moving n0 to n1 or to the midpoint can leave that plane, so only errors[1] and errors[2] are
    // raised here.
    int n0_numEdges = n0.edges.size();
    for(int i=0; i<n0_numEdges; i++){
      Edge n0_ei = n0.edges.get(i);
      if(!n0_ei.isConstrained()){
        continue;
      }
      if(n0_ei == this){
        continue; //exclude this edge
      }

      Plane plane = n0_ei.computeVerticalPlane();
      Matrix4d plane_q = plane.getQuadric();

      float n0_ei_n1_error = Math.abs(getQuadraticError(plane_q,n1));
      n0_ei_n1_error *= penaltyFactor;
      errors[1] = Math.max( errors[1], n0_ei_n1_error );

      float n0_ei_n2_error = Math.abs(getQuadraticError(plane_q,n2));
      n0_ei_n2_error *= penaltyFactor;
      errors[2] = Math.max( errors[2], n0_ei_n2_error );

    }

    // Same as above from n1's side: only errors[0] and errors[2] can be penalised.
    int n1_numEdges = n1.edges.size();
    for(int i=0; i<n1_numEdges; i++){
      Edge n1_ei = n1.edges.get(i);
      if(!n1_ei.isConstrained()){
        continue;
      }
      if(n1_ei == this){
        continue; //exclude this edge
      }

      Plane plane = n1_ei.computeVerticalPlane();
      Matrix4d plane_q = plane.getQuadric();

      float n1_ei_n0_error = Math.abs(getQuadraticError(plane_q,n0));
      n1_ei_n0_error *= penaltyFactor;
      errors[0] = Math.max( errors[0], n1_ei_n0_error );

      float n1_ei_n2_error = Math.abs(getQuadraticError(plane_q,n2));
      n1_ei_n2_error *= penaltyFactor;
      errors[2] = Math.max( errors[2], n1_ei_n2_error );

    }


    ContractionPair[] contractions = new ContractionPair[3];
    for(int j=0; j<3; j++){
      contractions[j] = new ContractionPair();
      contractions[j].edge = this;
    }
    int[] sort_index = new int[3];
    // Orders the three target indices by ascending error, e.g. errors {3,1,2} give the order
    // 1,2,0.
    if(errors[0]<=errors[1]){
      if(errors[1]<=errors[2]){
        sort_index[0]=0;
        sort_index[1]=1;
        sort_index[2]=2;
      }
      else if(errors[2]<=errors[0]){
        sort_index[0]=2;
        sort_index[1]=0;
        sort_index[2]=1;
      }
      else{
        sort_index[0]=0;
        sort_index[1]=2;
        sort_index[2]=1;
      }
    }
    else if(errors[1]<=errors[0]){
      if(errors[0]<=errors[2]){
        sort_index[0]=1;
        sort_index[1]=0;
        sort_index[2]=2;
      }
      else if(errors[2]<=errors[1]){
        sort_index[0]=2;
        sort_index[1]=1;
        sort_index[2]=0;
      }
      else{
        sort_index[0]=1;
        sort_index[1]=2;
        sort_index[2]=0;
      }
    }

    for(int j=0; j<3; j++){
      contractions[j].target = targets[sort_index[j]];
      contractions[j].error = errors[sort_index[j]];
    }

    ContractionPair cont = null;

    Vector<Triangle> n0_incidentTriangles = n0.getTriangles();
    int n0_numIncidentTriangles = n0_incidentTriangles.size();

    Vector<Triangle> n1_incidentTriangles = n1.getTriangles();
    int n1_numIncidentTriangles = n1_incidentTriangles.size();

    // Targets are tried cheapest first, and the first that keeps every surviving neighbour
    // triangle valid wins. If none passes, cont ends as null and the stored contraction is
    // cleared.
    for(int c=0; c<3; c++) {

        cont = contractions[c];

        boolean isValid = true;

        // traversing N(s)
        for(int i=0; i < n0_numIncidentTriangles; i++){
          Triangle tri = n0_incidentTriangles.get(i);
          // The two triangles on this edge disappear in the collapse, so they are not tested.
          if(tri==triangles[0] || tri==triangles[1]){
            continue;
          }
          int it_index_n0 = tri.indexOfNode(n0);
          // A listed incident triangle that lacks the node means inconsistent topology, so the
          // candidate is rejected rather than guessed.
          if(it_index_n0==-1){
            System.out.println("Edge.computeContraction WARNING: it_index_n0 == -1");
            isValid = false;
            break;
          }
          // The test triangle copies the nodes with the moved one substituted and builds its own
          // edges, so the mesh's edges and triangles are never touched by the check.
          Triangle test_tri = new Triangle();
          for(int j=0; j<3; j++){
            test_tri.nodes[j] = tri.nodes[j];
          }
          test_tri.nodes[it_index_n0] = cont.target;
          for(int j=0; j<3; j++){
            test_tri.edges[j] = new Edge(test_tri.nodes[j],test_tri.nodes[(j+1)%3]);
          }
          //test if flat
          if(test_tri.isFlat(snapping_distance)){
            isValid = false;
            break;
          }
          // Rejects a target that would flip the triangle's orientation.
          if(!test_tri.ccw()){
            isValid = false;
            break;
          }
        }

        // traversing N(t)
        for(int i=0; i < n1_numIncidentTriangles; i++){
          Triangle tri = n1_incidentTriangles.get(i);
          if(tri==triangles[0] || tri==triangles[1]){
            continue;
          }
          int it_index_n1 = tri.indexOfNode(n1);
          if(it_index_n1==-1){
            System.out.println("Edge.computeContraction WARNING: it_index_n1 == -1");
            isValid = false;
            break;
          }
          Triangle test_tri = new Triangle();
          for(int j=0; j<3; j++){
            test_tri.nodes[j] = tri.nodes[j];
          }
          test_tri.nodes[it_index_n1] = cont.target;
          for(int j=0; j<3; j++){
            test_tri.edges[j] = new Edge(test_tri.nodes[j],test_tri.nodes[(j+1)%3]);
          }
          //test if flat
          if(test_tri.isFlat(snapping_distance)){
            isValid = false;
            break;
          }
          if(!test_tri.ccw()){
            isValid = false;
            break;
          }
        }

        if(isValid){
          break;
        }
        else{
          cont = null;
        }
      }

    if(cont==null){
      contraction = null;
    }
    else if(contraction==null){
      contraction = cont;
    }
    else{
      contraction.edge = this;
      contraction.error = cont.error;
      contraction.target = cont.target;
    }

  }

  /**
   * Sum of energyFunction1 over the two end nodes and the two opposite nodes of this edge.
   */
  public double localEnergyFunction1(){

    // Double.MIN_VALUE is the smallest positive double, not a negative one. It is returned for
    // border edges and when an end node has exactly three edges. Past these checks, both triangles
    // must be non-null.
    if(isBoderEdge){
      return Double.MIN_VALUE;
    }

    Node n0 = nodes[0];

    if(n0.edges.size()==3){
      return Double.MIN_VALUE;
    }

    Node n1 = nodes[1];

    if(n1.edges.size()==3){
      return Double.MIN_VALUE;
    }

    Node n2 = triangles[0].oppositeNode(this);
    Node n3 = triangles[1].oppositeNode(this);

    return n0.energyFunction1() + n1.energyFunction1() + n2.energyFunction1() + n3.energyFunction1();
  }

  public double localEnergyFunction2(){

    if(isBoderEdge){
      return Double.MIN_VALUE;
    }

    Node n0 = nodes[0];

    if(n0.edges.size()==3){
      return Double.MIN_VALUE;
    }

    Node n1 = nodes[1];

    if(n1.edges.size()==3){
      return Double.MIN_VALUE;
    }

    Node n2 = triangles[0].oppositeNode(this);
    Node n3 = triangles[1].oppositeNode(this);

    return n0.energyFunction2() + n1.energyFunction2() + n2.energyFunction2() + n3.energyFunction2();
  }

  public double localEnergyFunction3(){

    if(isBoderEdge){
      return Double.MIN_VALUE;
    }

    Node n0 = nodes[0];

    if(n0.edges.size()==3){
      return Double.MIN_VALUE;
    }

    Node n1 = nodes[1];

    if(n1.edges.size()==3){
      return Double.MIN_VALUE;
    }

    Node n2 = triangles[0].oppositeNode(this);
    Node n3 = triangles[1].oppositeNode(this);

    return n0.energyFunction3() + n1.energyFunction3() + n2.energyFunction3() + n3.energyFunction3();
  }

  /**
   * Angle between the normals of the two adjacent triangles.
   */
  public double getAngle(){

    // Border edges and edges lacking a triangle report Double.MAX_VALUE. Otherwise the result is
    // the angle between the normals in radians, from 0 to pi.
    if(isBoderEdge){
      return Double.MAX_VALUE;
    }

    if(triangles[0] == null || triangles[1] == null){
      return Double.MAX_VALUE;
    }

    Vector3d n0 = triangles[0].getNormal();
    Vector3d n1 = triangles[1].getNormal();
    return n0.angle(n1);
  }
  
  public double getLength(){
	  Vector3d vec = new Vector3d(nodes[1].x-nodes[0].x,nodes[1].y-nodes[0].y,nodes[1].z-nodes[0].z);
	  return vec.length();
  }

  /**
   * nodes in common
   */
  public boolean connectedByNode(Edge other_edge){

    // True when the edges share at least one node, compared by reference.
    int index_oe_n0 = indexOfNode(other_edge.nodes[0]);
    int index_oe_n1 = indexOfNode(other_edge.nodes[1]);

    if(index_oe_n0 == -1 && index_oe_n1 == -1){
      return false;
    }
    return true;
  }

  public int indexOfCommonNode(Edge other_edge){

    // Returns the shared node's index within this edge, checking other_edge.nodes[0] first, or -1.
    int index_oe_n0 = indexOfNode(other_edge.nodes[0]);
    int index_oe_n1 = indexOfNode(other_edge.nodes[1]);

    if(index_oe_n0 != -1){ return index_oe_n0; }
    if(index_oe_n1 != -1){ return index_oe_n1; }
    return -1;
  }

  public Node otherNode(Node node){
    int node_index = indexOfNode(node);
    if(node_index==0){ return nodes[1]; }
    if(node_index==1){ return nodes[0]; }
    return null;
  }

  public Triangle otherTriangle(Triangle tri){
    // Any triangle other than triangles[0] yields triangles[0], even one not on this edge.
    if(triangles[0]==tri){
      return triangles[1];
    }
    return triangles[0];
  }

  public int indexOfNode(Node node){
    if(nodes[0]==node){ return 0; }
    if(nodes[1]==node){ return 1; }
    return -1;
  }

  public int indexOfTriangle(Triangle tri){
    if(triangles[0]==tri){ return 0; }
    if(triangles[1]==tri){ return 1; }
    return -1;
  }

  public int indexOfOtherTriangle(Triangle tri){
    if(triangles[0]==tri){ return 1; }
    if(triangles[1]==tri){ return 0; }
    return -1;
  }

  public Triangle commonTriangle(Edge edge) {
    if(triangles[0]==edge.triangles[0] || triangles[0]==edge.triangles[1]){ return triangles[0]; }
    if(triangles[1]==edge.triangles[0] || triangles[1]==edge.triangles[1]){ return triangles[1]; }
    return null;
  }

  /**
   * normal of the xy-projection of this edge (not normalised)
   */
  public Vector2d computeNormal(){
    Vector2d edge_vector = new Vector2d(nodes[1].x-nodes[0].x,nodes[1].y-nodes[0].y);
    Vector2d normal = new Vector2d();
    // Perpendicular to the xy direction, e.g. edge vector (2,4) gives normal (1,-0.5). If both xy
    // differences are zero, x becomes 0/0, i.e. NaN.
    if(edge_vector.y!=0){
      normal.x = 1;
      normal.y = -edge_vector.x/edge_vector.y;
    }
    else{
      normal.y = 1;
      normal.x = -edge_vector.y/edge_vector.x;
    }
    return normal;
  }

  /** find the next neighbour of an (outward) ray hitting the <code>this</code> edge
   *
   * @param point_on_edge
   * @param ray_vector
   * @param snapping_distance
   * @return next neighbour
   */
  public Element findNextElement(Point2d point_on_edge, Vector2d ray_vector, double snapping_distance) throws Exception{

    Vector2d normal = computeNormal();

    Triangle triangle = null;

    // Picks the adjacent triangle on the same side of the edge as the ray: the angle to the normal
    // is either below 90 degrees for both the opposite node and the ray, or above for both. An
    // angle of exactly 90 degrees matches neither. Both triangle slots must be non-null.
    for(int i=0; i<2; i++){
      Node opp_node = triangles[i].oppositeNode(this);
      Vector2d opp_vector = new Vector2d(opp_node.x-point_on_edge.x,opp_node.y-point_on_edge.y);
      double alpha = normal.angle(opp_vector);
      double beta = normal.angle(ray_vector);
      if(alpha>Math.PI/2 && beta>Math.PI/2 || alpha<Math.PI/2 && beta<Math.PI/2){
        triangle = triangles[i];
        break;
      }
    }

    Edge ray_edge=null;
    Node opp_node = null;
    if(triangle!=null){

      int index = triangle.indexOfOppositeNode(this);
      if(index<0){
        System.out.println("Edge.findNextElement ERROR: index<0");
        return null;
      }

      opp_node = triangle.nodes[index];

      // Only xy is used by snap, so z is 0. Since snap requires the foot point to lie within the
      // segment, the opposite node counts only if it lies no further along the ray than ray_vector
      // reaches.
      ray_edge = new Edge(
        new Node(point_on_edge.x,point_on_edge.y,0),
        new Node(point_on_edge.x+ray_vector.x,point_on_edge.y+ray_vector.y,0)
      );

      if(ray_edge.snap(opp_node,snapping_distance)){
        return opp_node;
      }

      // Returns the first other edge of the triangle for which VectorUtil.cross gives a point, or
      // null when none does.
      for(int i=0; i<3; i++){

        Edge edge = triangle.edges[i];

        if(edge == this){
          continue;
        }

        Point2d edge_p = new Point2d(edge.nodes[0].x,edge.nodes[0].y);
        Vector2d edge_vector = new Vector2d(
          edge.nodes[1].x-edge.nodes[0].x,
          edge.nodes[1].y-edge.nodes[0].y
        );

        Point2d edge_intersection_p = VectorUtil.cross(point_on_edge,ray_vector,edge_p,edge_vector,true);

        if(edge_intersection_p!=null){
          return edge;
        }
      }
    }
    else{
      System.out.println("Edge.findNextElement ERROR: triangle not found");
      return null;
    }
    return null;
  }

  public double lengthXY(){
    double dx = nodes[1].x-nodes[0].x;
    double dy = nodes[1].y-nodes[0].y;
    return Math.sqrt(dx*dx+dy*dy);
  }

  /**
   * @param point_on_edge
   * @return the z-value of this edge for the given x,y coordinate
   */
  public double getHeight(Point2d point_on_edge){
    // Interpolates linearly by the unsigned xy distance from nodes[0], so the point is assumed to
    // lie on the edge. E.g. z 10 and 20, xy length 4, distance 1 gives 12.5. An edge with zero xy
    // length divides by zero.
    double l = (new Vector2d(point_on_edge.x-nodes[0].x, point_on_edge.y-nodes[0].y)).length();
    double z = nodes[0].z + (l/lengthXY())*(nodes[1].z-nodes[0].z);
    return z;
  }

  /**
    * @param x
    * @param y
    * @return the z-value of this edge for the given x,y coordinate
    */
   public double getHeight(double x, double y){
     double l = (new Vector2d(x-nodes[0].x, y-nodes[0].y)).length();
     double z = nodes[0].z + (l/lengthXY())*(nodes[1].z-nodes[0].z);
     return z;
   }

  /** finds the shortest distance from the xy-projection of <code>this</code>
  * edge and the xy-projection of the <code>node</code>. If this is smaller
  * than snapping distance it tests to see if the shortest distance point is
  * inside the edge.
  *
  *
  * @param p
  * @param snapping_distance
  * @return true if the node is withing the snapping distance and inside <code>this</code> edge
  */
  public boolean snap(Node p, double snapping_distance) throws Exception{
    return snap(p.x,p.y,snapping_distance);
  }

  /** finds the shortest distance from the xy-projection of <code>this</code>
  * edge and the xy-projection of the <code>node</code>. If this is smaller
  * than snapping distance it tests to see if the shortest distance point is
  * inside the edge.
  *
  *
  * @param p
  * @param snapping_distance
  * @return true if the node is withing the snapping distance and inside <code>this</code> edge
  */
  public boolean snap(Point2d p, double snapping_distance) throws Exception{
    return snap(p.x,p.y,snapping_distance);
  }

  /** finds the shortest distance from the xy-projection of <code>this</code>
   * edge and the xy-projection of the <code>node</code>. If this is smaller
   * than snapping distance it tests to see if the shortest distance point is
   * inside the edge.
   *
   *
   * @param p
   * @param snapping_distance
   * @return true if the node is withing the snapping distance and inside <code>this</code> edge
   */
  public boolean snap(Point3d p, double snapping_distance) throws Exception{
    return snap(p.x,p.y,snapping_distance);
  }

  /** finds the shortest distance from the xy-projection of <code>this</code>
   * edge and the xy-projection of the point. If this is smaller
   * than snapping distance it tests to see if the shortest distance point is
   * inside the edge.
   *
   *
   * @param x
   * @param y
   * @param snapping_distance
   * @return true if the point is withing the snapping distance and inside <code>this</code> edge
   */
  public boolean snap(double x, double y, double snapping_distance) throws Exception{

    //computing distance to edge
    Vector2d v = new Vector2d(nodes[1].x-nodes[0].x,nodes[1].y-nodes[0].y);
    // s is where the line through (x,y) along the normal meets the edge line. a is its position
    // along the edge, from 0 at nodes[0] to 1 at nodes[1].
    Vector2d normal = computeNormal();
    Point2d s = VectorUtil.cross(
      new Point2d(x,y), normal,
      new Point2d(nodes[0].x,nodes[0].y), v,
      false
    );


    //test to see if the cut point is inside the edge
    double a = -1;
    // Uses the y difference only when the edge has no x extent, avoiding division by zero.
    if(v.x!=0){ a = (s.x-nodes[0].x)/v.x; }
    else      { a = (s.y-nodes[0].y)/v.y; }

    if(!(a>=0 && a<=1)){ return false; }

    double qx = x-s.x;
    double qy = y-s.y;
    double distance = Math.sqrt(qx*qx+qy*qy);

    // The bound is strict: a point exactly at snapping_distance does not snap.
    if(distance<snapping_distance){
      return true;
    }

    return false;
  }

  /**
   * computes the quadratic error v^T * Q * v of a node for a quadric
   * @param q
   * @param node
   * @return error
   */
  float getQuadraticError(Matrix4d q, Node node){
    // Homogeneous v = (x,y,z,1), so the error is v·(Q·v). The absolute value turns small negative
    // results from rounding into positive ones, and the cast to float drops precision.
    Vector4d temp = new Vector4d(node.x,node.y,node.z,1);
    q.transform(temp);
    float error =
      Math.abs((float)(node.x*temp.x+node.y*temp.y+node.z*temp.z+1*temp.w));
    return error;
  }

  public HashMap getSortedMap(HashMap hmap){
    // Returns a map ordered by ascending value and empties the given map. The TreeSet drops
    // duplicate values, so keys sharing a value keep only the first key found. Values must be
    // mutually comparable.
    HashMap map = new LinkedHashMap();
    List mapKeys = new ArrayList(hmap.keySet());
    List mapValues = new ArrayList(hmap.values());
    hmap.clear();
    TreeSet sortedSet = new TreeSet(mapValues);
    Object[] sortedArray = sortedSet.toArray();
    int size = sortedArray.length;
    for (int i=0; i<size; i++){
      map.put(mapKeys.get(mapValues.indexOf(sortedArray[i])), sortedArray[i]);
    }
    return map;
  }

  /**
   * Computes the vertical plane through this edge, from the two edge nodes
   * and a point straight above the first node.
   *
   * @return the normalised plane
   */
  public Plane computeVerticalPlane(){

    Plane plane = null;

    double[] d0 = new double[3];
    double[] d1 = new double[3];

    double[] n = new double[3];

    Node v0 = nodes[0];
    Node v1 = nodes[1];
    // A point one unit above nodes[0] makes the plane contain the vertical, so c is always 0. E.g.
    // an edge from (0,0,z) to (1,0,z') gives the plane y = 0. An edge with zero xy length yields a
    // zero normal, and s becomes infinite.
    Node v2 = new Node(nodes[0].x,nodes[0].y,nodes[0].z+1); //vertical

    d0[0] = v1.x-v0.x;
    d0[1] = v1.y-v0.y;
    d0[2] = v1.z-v0.z;

    d1[0] = v2.x-v0.x;
    d1[1] = v2.y-v0.y;
    d1[2] = v2.z-v0.z;

    n[0] = d1[1]*d0[2]-d1[2]*d0[1];
    n[1] = d1[2]*d0[0]-d1[0]*d0[2];
    n[2] = d1[0]*d0[1]-d1[1]*d0[0];

    double s = 1/Math.sqrt(n[0]*n[0]+n[1]*n[1]+n[2]*n[2]);

    double a = n[0]*s;
    double b = n[1]*s;
    double c = n[2]*s;
    double d = -( a*v0.x + b*v0.y + c*v0.z) ;

    plane = new Plane(a,b,c,d);

    return plane;
  }

  public boolean isConstrained(){
	DefaultLayer tri0_layer = null;
	DefaultLayer tri1_layer = null;
	if(triangles[0]!=null){
	  tri0_layer = triangles[0].layer;
	}
	if(triangles[1]!=null){
	  tri1_layer = triangles[1].layer;
	}
    // Constrained when the adjacent triangles' layers differ by reference, including the case of a
    // single triangle with a non-null layer. Equal layers, or two null slots, are unconstrained.
    if(tri0_layer!=tri1_layer){
      return true;
    }
    return false;
  }


}
