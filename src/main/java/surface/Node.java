/*
 * Node is a mesh vertex that keeps a list of incident edges, and each edge can reach up to two
 * triangles. From that list it derives neighbouring triangles and nodes, border and constraint
 * status, a summed quadric, and discrete curvature and energy values. Curvature values come from
 * edge angles, edge lengths and a barycentric area, so they depend on the order of the edge list.
 * In the x/y plane, the direction queries turn a 2D direction into an incident edge, a neighbour
 * node or the triangle wedge that contains it, using box snapping and angles measured clockwise
 * from +y. writeInFile dumps the local neighbourhood to SVG.
 */
package surface;

import com.vividsolutions.jts.geom.Envelope;

import export.SVGExporter;

import geometry.Line_3d;
import geometry.VectorUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class Node extends Element {

	final private int INITIAL_VECTOR_SIZE = 10;
	public double x;
	public double y;
	public double z;
	
	/**
	 * Stays null when the no-argument constructor is used, so every method that walks edges needs
	 * it assigned first.
	 */
	public Vector<Edge> edges = null;
	
	public boolean valid = true;
	
	/**
	 * Stays null until computeQuadric runs, and computeQuadric resets it each time.
	 */
	public Matrix4d quadric = null;
	
	public Node() {
	}
	
	public Node(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.edges = new Vector<Edge>(INITIAL_VECTOR_SIZE);
	} 
	
	/**
	 * Each edge has two triangle slots. Empty slots are skipped, and contains() keeps a triangle
	 * shared by two edges from being listed twice.
	 */
	public Vector<Triangle> getTriangles() {
		
		Vector<Triangle> node_triangles = new Vector<Triangle>();
		
		int num_edges = this.edges.size();
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);
			for (int j=0; j<2; j++) {
				Triangle tri = edge.triangles[j];
				if (tri==null)
					continue;
				if (node_triangles.contains(tri)==false)
					node_triangles.add(tri);
			}
		}
		return node_triangles;
	}

	/**
	 * Gives one node per edge, in edge order, with no de-duplication.
	 */
	public Vector<Node> getIncidentNodes() {
		
		Vector<Node> nodes = new Vector<Node>();
		int numEdges = this.edges.size();
		for (int j=0; j<numEdges; j++)
			nodes.add(this.edges.get(j).otherNode(this));

		return nodes;
	}
	
	public boolean isBorderNode() {

		int num_edges = this.edges.size();
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);
			if (edge.isBoderEdge==true)
				return true;
		}
		
		return false;		
	}
	
	public boolean isConstrained() {
		
		int num_edges = this.edges.size();
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);
			if (edge.isConstrained()==true)
				return true;
		}
		return false;
	}
	
	
	/**
	 * Adds up the quadrics of the distinct triangles around this node. The list holds null as
	 * well, so an empty slot is skipped only the first time it appears. If no triangle is found,
	 * quadric stays null.
	 */
	public void computeQuadric() {
		
		Vector<Triangle> node_triangles = new Vector<Triangle>();
		
		this.quadric = null;
		int num_edges = this.edges.size();
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);
			for (int j=0; j<2; j++) {
				Triangle tri = edge.triangles[j];
				if (node_triangles.contains(tri)==false) {
					node_triangles.add(tri);
					if (tri==null)
						continue;
					Matrix4d tri_quadric = tri.computeQuadric();
					if (this.quadric == null)
						this.quadric = tri_quadric;
					else
						this.quadric.add(tri_quadric);
				}
			}
		}
	}
	
	
	/**
	 * The squared integral of absolute mean curvature, divided by the barycentric area.
	 */
	public double energyFunction1() {
			
		double integralAbsoluteMeanCurvature = this.getIntegralAbsoluteMeanCurvature();
		double barycentricArea = this.getBarycentricArea();
		
		return ((integralAbsoluteMeanCurvature)*(integralAbsoluteMeanCurvature)) / barycentricArea;
	}
	
	
	public double energyFunction2() {
		return this.getIntegralAbsoluteMeanCurvature();
	}
	
	/**
	 * Applies the integral form of getSumOfAbsolutePrincipleCurvatures. For example, H=1, A=2 and
	 * K=-0.5 give 2*sqrt(1+1), which is about 2.83.
	 */
	public double energyFunction3() {
		
		double value;
		
		double integralGaussianCurvature = this.getIntegralGaussianCurvature();
		double integralAbsoluteMeanCurvature = this.getIntegralAbsoluteMeanCurvature();
		double barycentricArea = this.getBarycentricArea();

		if (integralGaussianCurvature>=0.0) {
			value = 2.0 * integralAbsoluteMeanCurvature;
		}
		else {
			value = 2.0 * Math.sqrt( (integralAbsoluteMeanCurvature*integralAbsoluteMeanCurvature) - (barycentricArea * integralGaussianCurvature) );
		}
		return value;	
	}
	
	/**
	 * With mean curvature H and Gaussian curvature K, the principal curvatures are H±sqrt(H²-K).
	 * When K>=0 both have the same sign, so the sum of their absolute values is 2|H|. Otherwise
	 * the sum is 2*sqrt(H²-K).
	 */
	public double getSumOfAbsolutePrincipleCurvatures() {
		
		double value;
		
		double gaussianCurvature = this.getGaussianCurvature();
		double absoluteMeanCurvature = this.getAbsoluteMeanCurvature();

		if (gaussianCurvature>=0.0) {
			value = 2.0 * absoluteMeanCurvature;
		}
		else {
			value = 2.0 * Math.sqrt( (absoluteMeanCurvature*absoluteMeanCurvature) - (gaussianCurvature) );
		}
		return value;	
	}

	public double getIntegralGaussianCurvature() {
		// angle defect: 2*pi minus the sum of angles between consecutive edges around this node
		double sum_angles = 0.0;
		int num_edges = this.edges.size();
		
		// Unit vectors, so angle() depends only on direction. The index wraps, which pairs the
		// last edge with the first.
		Vector<Vector3d> edge_vectors = new Vector<Vector3d>(num_edges);
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);
			Node edge_other_node = edge.otherNode(this);
			Vector3d edge_vector = new Vector3d(edge_other_node.x - this.x, edge_other_node.y - this.y, edge_other_node.z - this.z);
			edge_vector.normalize();
			edge_vectors.add(edge_vector);
		}
		for (int i=0; i<num_edges; i++) {
			Vector3d edge_vector0 = edge_vectors.get(i);
			Vector3d edge_vector1 = edge_vectors.get(  (i+1) % num_edges);
			double angle = edge_vector0.angle(edge_vector1);
			sum_angles += angle;
		}
		
		return (2.0*Math.PI) - sum_angles;
	}

	/**
	 * Adds a third of a triangle's area only when edges that are next to each other in list order
	 * (wrapping around) share that triangle. An unordered edge list therefore gives a smaller
	 * area.
	 */
	public double getBarycentricArea() {
		
		double area = 0.0;
		
		int num_edges = this.edges.size();
		for (int i=0; i<num_edges; i++) {
			Edge e0 = this.edges.get((i+0)%num_edges);
			Edge e1 = this.edges.get((i+1)%num_edges);
			Triangle tri = e0.commonTriangle(e1);
			if (tri!=null) {
				area += tri.getArea() / 3.0;
			}
		}
		return area;
	}


	/**
	 * A zero area gives Infinity or NaN from the double division. No exception is thrown.
	 */
	public double getGaussianCurvature() {
		
		double integralGaussianCurvature = this.getIntegralGaussianCurvature();
		double barycentricArea = this.getBarycentricArea();
		
		return integralGaussianCurvature / barycentricArea;
	}

	public double getAbsoluteMeanCurvature() {
		
		double integralAbsoluteMeanCurvature = this.getIntegralAbsoluteMeanCurvature();
		double barycentricArea = this.getBarycentricArea();
		
		return integralAbsoluteMeanCurvature / barycentricArea;
	}


	/**
	 * Each edge adds its length times the absolute value of its angle, and the total is divided by
	 * 4.
	 */
	public double getIntegralAbsoluteMeanCurvature() {

		double sum  = 0.0;

		int num_edges = this.edges.size();
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);
			sum += edge.getLength() * Math.abs (edge.getAngle());
		}

		return sum / 4.0;
 	}


	/**
	 * Uses exact double equality and ignores z.
	 */
	public boolean equalsXY(Node other_node) {
		
		if ( (this.x==other_node.x) && (this.y==other_node.y) )
			return true;
		else return false;
	}
	
	
	/**
	 * Box test on x and y only, with an inclusive boundary. With distance 1, dx=1 passes and
	 * dx=1.01 fails. The other two overloads use the same test.
	 */
	public boolean snap(Node point, double snapping_distance) {
	
		double dx = point.x - this.x;
		double dy = point.y - this.y;

		if (dx>snapping_distance)
			return false;
		else if (dx<-snapping_distance)
			return false;
		else if (dy>snapping_distance)
			return false;
		else if (dy<-snapping_distance)
			return false;		
		else return true;

	}
	public boolean snap(Point3d point, double snapping_distance) {
		
		double dx = point.x - this.x;
		double dy = point.y - this.y;

		if (dx>snapping_distance)
			return false;
		else if (dx<-snapping_distance)
			return false;
		else if (dy>snapping_distance)
			return false;
		else if (dy<-snapping_distance)
			return false;		
		else return true;

	}
	public boolean snap(Point2d point, double snapping_distance) {
		
		double dx = point.x - this.x;
		double dy = point.y - this.y;

		if (dx>snapping_distance)
			return false;
		else if (dx<-snapping_distance)
			return false;
		else if (dy>snapping_distance)
			return false;
		else if (dy<-snapping_distance)
			return false;		
		else return true;

	}
	
	
	/**
	 * Compares nodes by identity, in either orientation, and returns null when no edge joins the
	 * two.
	 */
	public Edge findEdge(Node other_node) {
	
		int num_edges = this.edges.size();
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);
			if ((edge.nodes[0]==this) && (edge.nodes[1]==other_node) )
				return edge;
			else if ((edge.nodes[1]==this) && (edge.nodes[0]==other_node) )
				return edge;
		}
		return null;
	}	
		
	public Triangle findTriangle(Vector2d direction) throws Exception {
		
		System.out.println("Node.findTriangle");
		
		throw new Exception();
	
	}
	
	
	/**
	 * Builds a temporary edge at z=0 from this node along direction. It returns the first incident
	 * edge whose far node snaps to that edge. It returns null when there are no edges, when
	 * direction is zero or when a far node is missing.
	 */
	public Edge findEdge(Vector2d direction, double snapping_distance) throws Exception {
		
		int num_edges = this.edges.size();
		if (num_edges==0) {
			System.out.println("Node.findEdge ERROR: num_edges = 0");
			return null;
		}
		if ( (direction.x==0.0) && (direction.y==0.0) ) {
			System.err.println("Node.findEdge ERROR: direction.x==0.0 && direction.y==0.0");
			return null;
		}
		Edge direction_edge = new Edge(this, new Node(this.x+direction.x, this.y+direction.y, 0.0) );
		
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);

			Node opposite_node = edge.otherNode(this);
			if (opposite_node==null) {
				System.err.println("Node.findEdge ERROR: opposite_node == null");
				return null;
			}
			if ( direction_edge.snap( opposite_node, snapping_distance ) ) {
				return edge;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns an incident edge if direction snaps onto one. Otherwise it returns the triangle
	 * between the two edges that bound direction angularly.
	 */
	public Element findElement(Vector2d direction, double snapping_distance) throws Exception {

		Element element = null;
		
		int num_edges = this.edges.size();
		
		if (num_edges==0) {
			System.out.println("Node findTriangle num_edges = 0");
			return null;
		}
		if ( (direction.x==0.0) && (direction.y==0.0) ) {
			System.out.println("Node findTriangle direction.x==0.0 && direction.y==0.0");
			return null;
		}		

		Edge e0 = null;
		Edge e1 = null;
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		Vector2d up = new Vector2d(0.0, 1.0);
		Vector2d right = new Vector2d(1.0, 0.0);
		// up.angle lies in 0..π. For vectors with negative x, the angle to right is greater than
		// π/2, and taking 2π minus it gives a clockwise angle from +y over the full 0..2π. For
		// example, (1,0) gives π/2 and (-1,0) gives 3π/2.
		double direction_angle = up.angle( direction );
		double beta = right.angle( direction );
		if ( beta  > 0.5*Math.PI)
			direction_angle = 2.0*Math.PI - direction_angle;
				
		int n1_index = -1;
		
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);

			if (edge.nodes[0]==this)
				n1_index = 1;
			else if (edge.nodes[1]==this)
				n1_index = 0;
			else
				System.out.println("ERROR: findTriangle: edge " + i + " not connected to this node");
			
			Edge direction_edge = new Edge(this, new Node(this.x+direction.x, this.y+direction.y, 0.0) );
			
			if ( direction_edge.snap(edge.nodes[n1_index], snapping_distance) ) {
				return edge;
			}
			
			Vector2d edge_v = new Vector2d( edge.nodes[n1_index].x - this.x, edge.nodes[n1_index].y - this.y);
			double edge_angle = up.angle( edge_v );

			beta = right.angle( edge_v );
			if ( beta  > 0.5*Math.PI)
				edge_angle = 2.0*Math.PI - edge_angle;
					
			// gamma is wrapped to [0,2π). The smallest gamma is the first edge clockwise from
			// direction and the largest is the last one, so together they bound the wedge. For
			// direction (1,0) with edges pointing up and down, the down edge has gamma π/2 and
			// becomes e1, and the up edge has gamma 3π/2 and becomes e0.
			double gamma = edge_angle - direction_angle;
			if (gamma<0.0)
				gamma = gamma + (2.0*Math.PI);
			// NaN is the only value not equal to itself. The neighbourhood is written to SVG
			// before the exception is thrown.
			if (gamma != gamma) {
				System.out.println("gamma != gamma");
				Vector<Vector2d> graphics = new Vector<Vector2d>();
				graphics.add(direction);
				this.writeInFile("D:/test/findTriangle.svg", graphics);
				throw new Exception();
			}

			if (gamma < min) {
				min = gamma;
				e1 = edge;
			}
			if (gamma > max) {
				max = gamma;
				e0 = edge;
			}
		}
		
		if (e0!=null)
			element = e0.commonTriangle(e1);
		
		// Two bounding edges with no shared triangle mean direction falls outside the fan. The
		// edges' triangles are printed and drawn before the exception is thrown.
		if (element==null) {
			System.out.println("ERROR: Node.findElement: element==null");
			System.out.println("e0.triangles[0] = " + e0.triangles[0]);
			System.out.println("e0.triangles[1] = " + e0.triangles[1]);
			System.out.println("e1.triangles[0] = " + e1.triangles[0]);
			System.out.println("e1.triangles[1] = " + e1.triangles[1]);
			Vector<Object> graphics = new Vector<Object>();
			graphics.add(direction); graphics.add(e0); graphics.add(e1);
			this.writeInFile("D:/test/findTriangle.svg", graphics);
			throw new Exception();
		}
		return element;
		
	}
	
	/**
	 * Unlike findElement, a zero direction throws here. A snapped neighbour is returned as a Node.
	 * Otherwise the method returns the edge of the wedge triangle opposite this node, or null if
	 * no triangle is found.
	 */
	public Element findNextElement(Vector2d direction, double snapping_distance) throws Exception {

		int num_edges = this.edges.size();
		
		if (num_edges==0) {
			System.out.println("Node findNextElement num_edges = 0");
			return null;
		}
		if ( (direction.x==0.0) && (direction.y==0.0) ) {
			System.out.println("Node findNextElement direction.x==0.0 && direction.y==0.0");
			throw new Exception();
		}
		
		Edge direction_edge = new Edge(this, new Node(this.x+direction.x, this.y+direction.y, 0.0) );
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);

			int n1_index = -1;
			if (edge.nodes[0]==this)
				n1_index = 1;
			else if (edge.nodes[1]==this)
				n1_index = 0;
			else
				System.out.println("ERROR: findNextElement: edge " + i + " not connected to this node");
			
			if ( direction_edge.snap(edge.nodes[n1_index], snapping_distance) ) {
				return edge.nodes[n1_index];
			}
		}

		Edge e0 = null;
		Edge e1 = null;
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;

		Vector2d up = new Vector2d(0.0, 1.0);
		Vector2d right = new Vector2d(1.0, 0.0);
		double direction_angle = up.angle( direction );
		double beta = right.angle( direction );
		if ( beta  > 0.5*Math.PI)
			direction_angle = 2.0*Math.PI - direction_angle;
				
		int n1_index = -1;
		
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);

			if (edge.nodes[0]==this)
				n1_index = 1;
			else if (edge.nodes[1]==this)
				n1_index = 0;
			else
				System.out.println("ERROR: findNextElement: edge " + i + " not connected to this node");
			
			Vector2d edge_v = new Vector2d( edge.nodes[n1_index].x - this.x, edge.nodes[n1_index].y - this.y);
			double edge_angle = up.angle( edge_v );

			beta = right.angle( edge_v );
			if ( beta  > 0.5*Math.PI)
				edge_angle = 2.0*Math.PI - edge_angle;
					
			double gamma = edge_angle - direction_angle;
			if (gamma<0.0)
				gamma = gamma + (2.0*Math.PI);
			if (gamma != gamma) {
				System.out.println("gamma != gamma");
				Vector<Object> graphics = new Vector<Object>();
				graphics.add(direction);
				this.writeInFile("C:/test/findNextElement.svg", graphics);
				throw new Exception();
			}

			if (gamma < min) {
				min = gamma;
				e1 = edge;
			}
			if (gamma > max) {
				max = gamma;
				e0 = edge;
			}
		}
		
		Triangle tri = null;
		if (e0!=null)
			tri = e0.commonTriangle(e1);
		
		if (tri!=null) {
			Edge opposite_edge = tri.oppositeEdge(this);
			return opposite_edge;
		}
		else
			return null;
		
	}
	
	public String listEdges() {
		
		String string = "listEdges: ";
		int num_edges = this.edges.size();
		for (int i=0; i<num_edges; i++) {
			Edge edge = this.edges.get(i);
			string = string + edge + ",";
		}
		return string;
	}
	
	/**
	 * Rejects edges whose two nodes share x and y. It does not check that the edge touches this
	 * node. Duplicates, as judged by equals, are not added.
	 */
	public void insertEdge(Edge edge) {
	
		if ( edge.nodes[0].equalsXY( edge.nodes[1] )) {
			System.out.println("ERROR: insertEdge: edge.nodes[0].sameAsXY(edge.nodes[1]");
			System.out.println(edge.nodes[0] + " " + edge.nodes[1]);
			return;
		}
		int ioe = this.edges.indexOf(edge);
		if (ioe<0) {
			this.edges.add(edge);
		}
		
	}
	
	/**
	 * Returns false when the edge was not in the list.
	 */
	public boolean removeEdge(Edge edge) {
	
		return this.edges.remove(edge);

	}
	
	/**
	 * 
	 * @param edge
	 * @param snapping_distance
	 * @return true if point snaped to edge
	 * @throws Exception
	 */
	public boolean snapToEdge(Edge edge, double snapping_distance) throws Exception {
	
		// v runs from nodes[0] to nodes[1]. s is the point that VectorUtil.cross computes from
		// this node's position with the edge normal, and the edge start with v.
		Vector2d v = new Vector2d( edge.nodes[1].x - edge.nodes[0].x, edge.nodes[1].y - edge.nodes[0].y); 
		
		Vector2d normal = edge.computeNormal();
		Point2d s = VectorUtil.cross( new Point2d(this.x, this.y), normal, new Point2d(edge.nodes[0].x, edge.nodes[0].y), v, false);
		
		// a is s's position along the edge, 0 at nodes[0] and 1 at nodes[1]. For an edge from
		// (0,0) to (2,0), s=(1,0) gives a=0.5. When v.x is 0, the y component is used so the
		// division is not by zero.
		double a = -1.0;
		if (v.x!=0.0)
			a = (s.x - edge.nodes[0].x)/v.x;
		else
			a = (s.y - edge.nodes[0].y)/v.y;
		
		if ( !((a>=0.0) && (a<=1.0)) ) {
			return false;
		}
		
		double qx = this.x - s.x; double  qy = this.y - s.y;
		double distance = Math.sqrt( qx*qx + qy*qy );
		// The distance must be strictly less than snapping_distance. Only x and y move, and z is
		// unchanged.
		if (distance<snapping_distance) {
			
			this.x = s.x; this.y = s.y; 
			return true;
		}
		else return false;
		
	}
	/**
	 * Moves x and y to s with no range or distance check, so the node can land beyond the edge's
	 * ends.
	 */
	public void snapToEdge(Edge edge) throws Exception {
	
		Vector2d v = new Vector2d( edge.nodes[1].x - edge.nodes[0].x, edge.nodes[1].y - edge.nodes[0].y); 
		
		Vector2d normal = edge.computeNormal();
		Point2d s = VectorUtil.cross( new Point2d(this.x, this.y), normal, new Point2d(edge.nodes[0].x, edge.nodes[0].y), v, false);
		this.x = s.x; this.y = s.y; 

	}
	
	public Point3d toPoint3d() {
		return new Point3d(this.x, this.y, this.z);
	}

	/**
	 * Draws both triangle slots of every edge in yellow with their nodes in gray, then all edges
	 * in black. Extras follow: a Vector2d as a red line from this node, a Node in magenta and an
	 * Edge in green. Other types are ignored.
	 */
	public void writeInFile(String filename, Vector graphics) {
		
		SVGExporter exporter = new SVGExporter(filename);  
		exporter.setStroke(new BasicStroke((float) 0.02, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		
		exporter.outlined = true;
		for (int i=0; i<this.edges.size(); i++) {
			Edge edge = this.edges.get(i);
			for (int j=0; j<2; j++) {
				exporter.setPaint(Color.yellow);
				exporter.export(edge.triangles[j]);
				exporter.setPaint(Color.gray);
				for (int k=0; k<3; k++) {
					exporter.export(edge.triangles[j].nodes[k]); 
				}
			}
		}
		exporter.setPaint(Color.black);
		for (int i=0; i<this.edges.size(); i++) {
			Edge edge = this.edges.get(i);
			exporter.export(edge);
		}
		
		if (graphics!=null) {
			for (int i=0; i<graphics.size(); i++) {
				Object obj = graphics.get(i);
				if (obj instanceof Vector2d) {
					Vector2d vector = (Vector2d) obj;
					exporter.setPaint(Color.red);
					Point3d[] verts = new Point3d[2];
					verts[0] = new Point3d(this.x, this.y, 0.0);
					verts[1] = new Point3d(this.x + vector.x, this.y + vector.y, 0.0);
					Line_3d line = new Line_3d(verts);
					exporter.export(line);
				}
				if (obj instanceof Node) {
					Node node = (Node) obj;
					exporter.setPaint(Color.magenta);
					exporter.export(node);
				}
				if (obj instanceof Edge) {
					Edge edge = (Edge) obj;
					exporter.setPaint(Color.green);
					exporter.export(edge);
				}				
			}
		}
		
		exporter.outlined = true;
		exporter.setPaint(Color.black);
		// Marks this node with a 0.1 by 0.1 square centred on it.
		exporter.export(new Envelope(this.x-0.05, this.x+0.05, this.y-0.05, this.y+0.05));

		exporter.closeAndWriteToFile();
		System.out.println("SVG File written");		
	}	
}
