package surface;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import geometry.Circle;
import geometry.IndexedPolygonArray;
import geometry.Line_3d;
import geometry.Plane;
import geometry.PolygonTriangulator;
import geometry.VectorUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import layer.DefaultLayer;

import util.Entry;
import util.SortAlgorithm;
import util.SortItem;

/**
 * 3D Triangular Irregular Network
 */
public class TIN {

    /**
     * classic Delaunay triangulation, maximizes the minimum angles of the triangles
     */
    public final static int TRIANGULATION_DELAUNAY = 0;
    /**
     * minimum curvature surface, minimizes the bending energy
     */
    public final static int TRIANGULATION_MIN_CURVATURE = 1;
    /**
     * combination of the minimum curvature criterion and a minimum angle criterion
     */
    public final static int TRIANGULATION_COMBINED = 2;

    /**
     * Initial capacity of the node, edge, triangle and border vectors, of the shuffle stack and of
     * the extruded vertices; they still grow beyond it.
     */
    private final int INITIAL_VECTOR_SIZE = 100000;

    /**
     * number of recusive edge check steps when swapping edges on node insertion
     */
    private int accuracy_level = 10; // how deep shall the triangulation edge check go?

    /**
     * Also used by flatness tests, the flip and contraction checks and the breakline walk;
     * insertBreaklines quarters it while connecting segments.
     */
    public double snapping_distance = 0.01; // tolerance for snapping a node to an edge or node

    private double vertical_error_tolerance = 0.0; // 0.0 --> lossless triangulation

    private boolean simplify = false;

    /** which edge swap criterion is used */
    private int triangulationMode = TRIANGULATION_DELAUNAY;

    /** more messages are printed, when set */
    public boolean debug = false;

    private boolean verbose = false;

    /** points to the vector of all TIN nodes */
    public Vector<Node> nodes;

    /** points to the vector of all TIN edges */
    public Vector<Edge> edges;

    /** points to the vector of all TIN triangles */
    public Vector<Triangle> triangles;

    /** TIN triangles are indexed in a TQuadTree */
    public TQuadTree ttree;

    /** keeps a Vector of the border edges */
    public Vector<Edge> border_edges;

    /** when random insertion is set, the nodes are inserted in random order on creating the triangulation */
    public boolean randomize = true;

    /**
     * remove the triangles connected to the four initial corner nodes after triangulation
     */
    private boolean removeBoundaryTriangles = true;

    private Envelope envelope;

    private GeometryFactory factory;

    public Envelope getEnvelope() {
        return envelope;
    }

    /**
     * @param vertical_error_tolerance 0.0 for lossless triangulation
     */
    public void setVerticalErrorTolerance(double vertical_error_tolerance) {
        this.vertical_error_tolerance = vertical_error_tolerance;
        // Any non-zero tolerance switches simplification on for later insertions.
        if (vertical_error_tolerance != 0.0) {
            simplify = true;
        } else {
            simplify = false;
        }
    }

    public void setSnappingDistance(double snapping_distance) {
        this.snapping_distance = snapping_distance;
    }

    public void setAccuracyLevel(int accuracy_level) {
        this.accuracy_level = accuracy_level;
    }

    public TIN() {
        factory = new GeometryFactory();
    }

    /**
     * Creates a triangulation of the samples.
     * @param samples
     */
    public TIN(Point3d[] samples) {
        this();
        long t0 = System.currentTimeMillis();
        triangulate(samples);
        long t1 = System.currentTimeMillis();
        if (verbose) {
            System.out.println("TIN triangulation took " + (t1 - t0) / 1000.0f + " seconds");
        }
    }

    public int numNodes() {
        return nodes.size();
    }

    public int numTriangles() {
        return triangles.size();
    }

    public Node getNode(int i) {
        return nodes.get(i);
    }

    /**
     * Creates a triangulation of the samples.
     * First a rectangle of four corner points split into two triangles is created, then the points are inserted within it.
     * By checking the incident triangles of each corner point, all outer triangles with corner points
     * are found and removed.
     * @param samples
     */
    public void triangulate(Point3d[] samples) {
        // initialize triangulation ------------------------------------------------------------------------------------
        if (samples == null) {
            System.out.println("WARNING: TIN samples==null");
            return;
        }
        
        if (samples.length == 0) {
            System.out.println("WARNING: TIN samples.length==0");
            // an empty TIN: no triangles
            triangles = new Vector<Triangle> ();
            return;
        }
        
        // Any exception is printed and swallowed; nodes, edges and triangles keep whatever state
        // they had reached.
        try {
            nodes = new Vector<Node> (INITIAL_VECTOR_SIZE);
            edges = new Vector<Edge> (INITIAL_VECTOR_SIZE);
            triangles = new Vector<Triangle> (INITIAL_VECTOR_SIZE);
            border_edges = new Vector<Edge>(INITIAL_VECTOR_SIZE);
            // The tree receives snapping_distance as a double at this point; a later
            // setSnappingDistance changes the TIN's own tolerance but not the tree's.
            ttree = new TQuadTree(snapping_distance);

            ttree.level = 0;      

            if (samples!=null && samples.length>0) {
                // compute envelope of samples
                Envelope samples_envelope = new Envelope(samples[0].x, samples[0].x, samples[0].y, samples[0].y);
                int num_samples = samples.length;
                for (int i=1; i<num_samples; i++) {
                    samples_envelope.expandToInclude(samples[i].x, samples[i].y);
                }

                // if there is no envelope specified the envelope is taken from the samples
                if (envelope==null) {
                    // A preset envelope is widened by the samples instead. Since the method ends
                    // by storing the sample extent back into envelope, a second call covers at
                    // least the extent of the previous one.
                    envelope = samples_envelope;
                } else {
                    // use the union of the samples envelope and the specified envelope
                    envelope.expandToInclude(samples_envelope);
                }
            }
            
            if (envelope==null) {
                System.out.println("WARNING: TIN got no data, nothing to triangulate");
                return;
            }
            
            // tin_envelope keeps the unenlarged sample extent for getEnvelope. The working
            // envelope grows by 1 on every side so the four corner nodes lie outside all samples,
            // e.g. samples spanning x 10..20 give corner nodes at x 9 and x 21. The margin is
            // absolute, in data units.
            Envelope tin_envelope = new Envelope(envelope);
            
            // enlarge envelope to accommodate triangle corner nodes ----------------------------------------------------------
            envelope = new Envelope(envelope.getMinX()-1, envelope.getMaxX()+1, envelope.getMinY()-1, envelope.getMaxY()+1);

            // create initial triangulation ----------------------------------------------------------------------------------
            double x1 = envelope.getMinX();
            double x2 = envelope.getMaxX();
            double y1 = envelope.getMinY();
            double y2 = envelope.getMaxY();

            // The corner nodes only bound the initial rectangle; their triangles are removed
            // afterwards and the nodes leave nodes at the end.
            Node n0 = new Node(x1, y1, 0); n0.valid = false; nodes.add(n0);
            Node n1 = new Node(x2, y1, 0); n1.valid = false; nodes.add(n1);
            Node n2 = new Node(x2, y2, 0); n2.valid = false; nodes.add(n2);
            Node n3 = new Node(x1, y2, 0); n3.valid = false; nodes.add(n3);

            //now make the quad tree square, make shure it is larger than the envelope
            double ext_x=x2-x1;
            // The quad tree root must be square and cover the corner rectangle: the shorter side
            // is stretched about its centre to the longer one, e.g. x -1..11 (12) and y 1..5 (4)
            // give y -3..9.
            double ext_y=y2-y1;
            double mid_x = (x1+x2)/2.0;
            double mid_y = (y1+y2)/2.0;
            if (ext_x > ext_y) {
                // stretch in y direction
                y1=mid_y-ext_x/2.0;
                y2=mid_y+ext_x/2.0;
            }
            if (ext_y > ext_x) {
                // stretch in x direction
                x1=mid_x-ext_y/2.0;
                x2=mid_x+ext_y/2.0;
            }
            
            ttree.envelope = new Envelope(x1, x2, y1, y2);

            Edge e0 = new Edge();
            e0.nodes[0]=n0;
            e0.nodes[1]=n1;
            e0.isBoderEdge=true;
            edges.add(e0);
            border_edges.add(e0);

            Edge e1 = new Edge();
            e1.nodes[0]=n1;
            e1.nodes[1]=n2;
            e1.isBoderEdge=true;
            edges.add(e1);
            border_edges.add(e1);

            Edge e2 = new Edge();
            e2.nodes[0]=n2;
            e2.nodes[1]=n3;
            e2.isBoderEdge=true;
            edges.add(e2);
            border_edges.add(e2);

            Edge e3 = new Edge();
            e3.nodes[0]=n3;
            e3.nodes[1]=n0;
            e3.isBoderEdge=true;
            edges.add(e3);
            border_edges.add(e3);

            // diagonal
            Edge e4 = new Edge();
            e4.nodes[0]=n0;
            e4.nodes[1]=n2;
            edges.add(e4);

            n0.insertEdge(e3);
            n0.insertEdge(e4);
            n0.insertEdge(e0);

            n1.insertEdge(e0);
            n1.insertEdge(e1);

            n2.insertEdge(e1);
            n2.insertEdge(e4);
            n2.insertEdge(e2);

            n3.insertEdge(e2);
            n3.insertEdge(e3);

            // Index rules used throughout the TIN: triangle nodes run counter-clockwise, edges[i]
            // joins nodes[i] and nodes[(i+1)%3], and adjacent[i] is the triangle across edges[i].
            // Here t0 = (n0, n1, n2) has e0 = n0-n1, e1 = n1-n2 and e4 = n2-n0, so t1 sits at
            // adjacent[2]. Edge.triangles holds the triangles on both sides, null for an open
            // side.
            Triangle t0 = new Triangle(); t0.nodes[0]=n0; t0.nodes[1]=n1; t0.nodes[2]=n2;
            t0.edges[0]=e0; t0.edges[1]=e1; t0.edges[2]=e4;
            triangles.add(t0);

            Triangle t1 = new Triangle(); t1.nodes[0]=n2; t1.nodes[1]=n3; t1.nodes[2]=n0;
            t1.edges[0]=e2; t1.edges[1]=e3; t1.edges[2]=e4;
            triangles.add(t1);

            t0.adjacent[2]=t1;
            t1.adjacent[2]=t0;

            // Outer edges have only triangles[0] set; triangles[1] stays null until they are
            // removed.
            e0.triangles[0]=t0;
            e1.triangles[0]=t0;
            e2.triangles[0]=t1;
            e3.triangles[0]=t1;
            e4.triangles[0]=t0;
            e4.triangles[1]=t1;

            ttree.addTriangle(t0);
            ttree.addTriangle(t1);

            if (samples!=null) insertNodes(samples);

            if (removeBoundaryTriangles) {
                if (verbose) System.out.println("removing boundary triangles");

                //******************************************
                // deleting of Border-Triangles starts here:
                //
                Edge outer_edges[] = new Edge[4];
                outer_edges[0]=e0; outer_edges[1]=e1;
                outer_edges[2]=e2; outer_edges[3]=e3;

                // In this vector all triangles are stored that have to be removed:
                Vector<Triangle> remove = new Vector<Triangle>(100);

                // outer_edges[k].nodes[0] is n0, n1, n2, n3 in turn, so each run collects the fan
                // of one corner node, starting at an outer edge and crossing shared edges until
                // the other border side of that corner is reached.
                for (int oe=0; oe<4; oe++) {
                    Edge outer_edge = outer_edges[oe];
                    Triangle start_t = outer_edge.otherTriangle(null);
                    if (!remove.contains(start_t)) remove.add(start_t);
                    Node corner = outer_edge.nodes[0];
                    Triangle tri = start_t;
                    Edge edge = outer_edge;
                    // walk around the corner node and collect all incident triangles
                    while (tri!=null) {
                        // The next edge of tri that also touches corner; crossing it reaches the
                        // next triangle of the fan, and null means the fan has ended at the
                        // border.
                        int i = tri.indexOfOtherEdgeWithCommonNode(edge, corner);
                        edge = tri.edges[i];
                        tri = edge.otherTriangle(tri);
                        if (tri != null) {
                            if (!remove.contains(tri)) remove.add(tri);
                        }
                    }
                }

                // Triangles are removed in collection order, and border_edges is patched per
                // triangle so it stays a closed ring while the outer layer is peeled off.
                int num_remove = remove.size();
                for (int i=0; i<num_remove; i++) {
                    Triangle tri = remove.get(i);
                    Vector<Edge> tri_removed_edges = new Vector<Edge>(2);
                    for (int j=0; j<3; j++) {
                        Edge edge = tri.edges[j];
                        int adj_index = edge.indexOfOtherTriangle(tri);
                        boolean removed = false;
                        if (adj_index!=-1) {
                            // Nothing left on the other side: the neighbour was removed earlier in
                            // this loop or the edge was already on the border. The edge is
                            // recorded to patch border_edges.
                            if (edge.triangles[adj_index]==null) {
                                // There is no triangle left at the other side of the edge
                                //                    ===»  remove the edge from the edge vector
                                removed = edges.remove(edge);
                                tri_removed_edges.add(edge);
                            }
                            else {
                                // There is still a triangle left at the other side of the edge
                                //                   ===»  we get the new Border-Edge
                                edge.isBoderEdge = true;

                                // The edge becomes part of the new outline, and the surviving
                                // neighbour loses its link to tri.
                                Triangle adj = edge.triangles[adj_index];
                                adj.adjacent[adj.indexOfAdjacent(tri)]=null;
                            }
                            // both cases:
                            //         ===»  tell the edges that the triangle is no longer left at their sides
                            edge.triangles[edge.indexOfTriangle(tri)]=null;
                            if (edge.triangles[0]==null && edge.triangles[1]==null) {
                                // no triangle is left at both sides of the edge
                                //                ===»  remove edge
                                removeEdge(edge);
                            }
                        }
                        else {
                            System.out.println("adj_index == -1");
                        }
                    }

                    int num_edges_removed = tri_removed_edges.size();
                    // One outer edge removed: tri's other two edges take its ring position. For
                    // removed edges[k], edges[k+2] shares nodes[k] with the ring predecessor and
                    // edges[k+1] shares nodes[k+1] with the successor, e.g. k = 0 inserts edges[2]
                    // then edges[1].
                    if (num_edges_removed==1) {
                        Edge edge = tri_removed_edges.get(0);
                        int outer_edges_pos = border_edges.indexOf(edge);
                        int edge_pos = tri.indexOfEdge(edge);
                        border_edges.remove(outer_edges_pos);
                        border_edges.insertElementAt(tri.edges[(edge_pos+2)%3], outer_edges_pos);   // new Border-Edge
                        border_edges.insertElementAt(tri.edges[(edge_pos+1)%3], outer_edges_pos+1); // new Border-Edge
                    } else if (num_edges_removed==2) {
                        Edge edge0 = tri_removed_edges.get(0);
                        Edge edge1 = tri_removed_edges.get(1);

                        //Find out where the new Border-Edge shall be inserted:
                        //  (Attention: the order of the 2 removed edges may differ from the order of the new boder edge)
                        int index0 = tri.indexOfEdge(edge0);
                        int index1 = tri.indexOfEdge(edge1);

                        // The remaining border edge has the third index, 3 - index0 - index1, e.g.
                        // removed indices 0 and 2 leave 1.
                        int new_outer_edge_index=0;
                        if (index0==0 && index1==1)      new_outer_edge_index=2;
                        else if (index0==0 && index1==2) new_outer_edge_index=1;
                        else if (index0==1 && index1==2) new_outer_edge_index=0;
                        else if (index0==1 && index1==0) new_outer_edge_index=2;
                        else if (index0==2 && index1==0) new_outer_edge_index=1;
                        else if (index0==2 && index1==1) new_outer_edge_index=0;

                        int outer_edges_pos0 = border_edges.indexOf(edge0);
                        int outer_edges_pos1 = border_edges.indexOf(edge1);
                        border_edges.remove(edge0);
                        border_edges.remove(edge1);
                        // The remaining edge takes the lower of the two old ring positions; when
                        // the removed edges sit at the start and end of the ring it goes to the
                        // front, which closes the ring the same way.
                        int min_pos = Math.min(outer_edges_pos0, outer_edges_pos1);
                        border_edges.insertElementAt(tri.edges[new_outer_edge_index], min_pos); //new border edge
                    }

                    //remove triangle from tree
                    boolean removed = ttree.removeTriangle(tri);
                    if (!removed) System.out.println("TIN.removeTriangle WARNING: could not remove tri from TQuadTree");
                    triangles.remove(tri);
                }
            } // operation delete Boundary-triangles done

            // remove the four corner nodes of the initial triangulation
            nodes.remove(n0);
            nodes.remove(n1);
            nodes.remove(n2);
            nodes.remove(n3);

            // getEnvelope reports the sample extent, without the margin of 1 used for the corner
            // nodes.
            envelope = tin_envelope;
            
            if (verbose) System.out.println("triangulation done");

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the outline from border_edges, which must be an ordered ring of at least two edges;
     * get(1) throws on a shorter list.
     */
    public Polygon getOuterEdgesAsPolygon() {
        Polygon polygon;

        int num_outer_edges = border_edges.size();
        Coordinate[] poly_points = new Coordinate[num_outer_edges+1]; // closed polygon line

        // find start point for building polygon points
        Edge edge0 = border_edges.get(0);
        Edge edge1 = border_edges.get(1);
        int e0_common_node_index=-1;
        int index_e0_e1n0 = edge0.indexOfNode(edge1.nodes[0]);
        int index_e0_e1n1 = edge0.indexOfNode(edge1.nodes[1]);
        if (index_e0_e1n0!=-1) {
            e0_common_node_index = index_e0_e1n0;
        } else if (index_e0_e1n1!=-1) {
            e0_common_node_index = index_e0_e1n1;
        } else {
            System.out.println("edge0 edge1 no common node");
        }

        // The first point is edge0's node not shared with edge1, so the walk leaves along edge0
        // towards edge1, e.g. edge0 (A,B) and edge1 (B,C) give A, B, C.
        Node first_node=null, second_node=null;
        if (e0_common_node_index==0) {
            first_node  = edge0.nodes[1];
            second_node = edge0.nodes[0];
        } else if (e0_common_node_index==1) {
            first_node  = edge0.nodes[0];
            second_node = edge0.nodes[1];
        }
        poly_points[0] = new Coordinate(first_node.x, first_node.y);
        poly_points[1] = new Coordinate(second_node.x, second_node.y);

        Node previous_node = second_node;
    
        // Edges 1 to n-2 each add their far node; the last edge ends at first_node, which closes
        // the ring at index n. With 4 border edges, points 0 and 1 come from edge0, points 2 and 3
        // from edges 1 and 2, and point 4 repeats point 0.
        for (int i=1; i<num_outer_edges-1; i++) {
            Edge edge = border_edges.get(i);
            int index_previous_node = edge.indexOfNode(previous_node);
            int index_next_node=-1;
            if (index_previous_node==0) {
                index_next_node = 1;
            } else if (index_previous_node==1) {
                index_next_node = 0;
            } else {
                System.out.println("TIN getOuterEdgesAsPolygon: ERROR: no common node");
                index_next_node = 0; // error!
            }
            Node next_node = edge.nodes[index_next_node];
            poly_points[i+1]= new Coordinate(next_node.x, next_node.y);
        
            previous_node=next_node;
        }

        // close polygon line
        poly_points[num_outer_edges] = new Coordinate(first_node.x, first_node.y);

        LinearRing poly_outer_boundary = factory.createLinearRing(poly_points);
        polygon = factory.createPolygon(poly_outer_boundary, null);

        return polygon;
    }

    /**
     * Checks whether the vector of edges forms a closed ring.
     */
    public boolean isClosedRing(Vector<Edge> edges) {

        int num_edges = edges.size();
        
        // The last edge is compared with the first through the modulo; an empty vector counts as
        // closed.
        for (int i=0; i<num_edges; i++) {
            Edge edge = edges.get(i);
            int index_next_edge = (i+1)%num_edges;
            Edge next_edge = edges.get(index_next_edge);


            if (!edge.connectedByNode(next_edge)) {
                return false;
            }
        }

        return true;
    }

    /**
     * check topology of nodes, edges and triangles
     * @return false if inconsistencies in topology are detected
     */
    private boolean checkTopology() {

        // Checks the links between nodes, edges and triangles in both directions, plus
        // counter-clockwise order and non-flatness of every triangle, and reports every problem
        // instead of stopping at the first.
        System.out.println("TIN.checkTopology");

        boolean result = true;

        // check nodes
        int num_nodes = nodes.size();
        for (int i = 0; i < num_nodes; i++) {
            Node node = nodes.get(i);

            int num_edges = node.edges.size();
            for (int j=0; j<num_edges; j++) {
                Edge node_edge = node.edges.get(j);
                if (node_edge.nodes[0]!=node && node_edge.nodes[1]!=node) {
                    System.out.println("TIN.checkTopology: node "+i+": edge "+j+" not properly connected");
                    result = false;
                }
                if (node_edge.triangles[0]==null && node_edge.triangles[1]==null) {
                    System.out.println("TIN.checkTopology: node "+i+": edge "+j+" has no triangles");
                    result = false;
                }
            }

            Vector<Triangle> incidentTriangles = node.getTriangles();
            int numIncidentTriangles = incidentTriangles.size();
            for (int j=0; j<numIncidentTriangles; j++) {
                Triangle tri = incidentTriangles.get(j);

                int tri_index_node = tri.indexOfNode(node);
                if (tri_index_node==-1) {
                    System.out.println("TIN.checkTopology: node "+i+": tri "+j+" is not connected to node");
                    result = false;
                }
            }
        }

        // check edges
        int num_edges = edges.size();
        for (int i=0; i<num_edges; i++) {
            Edge edge = edges.get(i);
            for (int j=0; j<2; j++) {
                if (edge.nodes[j]==null) {
                    System.out.println("TIN.checkTopology: edge "+i+": node "+j+" == null");
                    result = false;
                } else if (!edge.nodes[j].edges.contains(edge)) {
                    System.out.println("TIN.checkTopology: edge "+i+": node "+j+" not properly connected");
                    result = false;
                }
            }
            if (edge.triangles[0]==null && edge.triangles[1]==null) {
                System.out.println("TIN.checkTopology: edge "+i+": triangles[0] == null && triangles[1] == null");
                result = false;
            } else {
                for (int j=0; j<2; j++) {
                    Triangle edge_tri = edge.triangles[j];
                    if (edge_tri!=null) {
                        int edge_tri_edge_index = edge_tri.indexOfEdge(edge);
                        if (edge_tri_edge_index==-1) {
                            System.out.println("TIN.checkTopology: edge "+i+": Triangle "+j+" not properly connected");
                            result = false;
                        }
                    }
                }
            }
        }

        // check triangles
        int num_triangles = triangles.size();
        for (int i=0; i<num_triangles; i++) {
            
            Triangle triangle = triangles.get(i);

            if (!triangle.ccw()) {
                System.out
                        .println("TIN.checkTopology: triangle " + i + " is not ccw");
                result = false;
            }
            
            try {
                if (triangle.isFlat(snapping_distance)) {
                    System.out
                            .println("TIN.checkTopology: triangle " + i + " is flat");
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int j=0; j<3; j++) {

                if (triangle.nodes[j] == null) {
                    System.out.println("TIN.checkTopology: triangle " + i
                            + ": node " + j + " == null");
                    result = false; }
                

                Edge tri_edge = triangle.edges[j];
                if (tri_edge==null) {
                    System.out.println("TIN.checkTopology: triangle " + i + ": edge " + j + " == null");
                    result = false;
                } else {
                    if (tri_edge.indexOfTriangle(triangle)==-1) {
                        System.out.println("TIN.checkTopology: triangle " + i + ": edge " + j + " not properly connected");
                        result = false;
                    }
                }

                Triangle adjacent = triangle.adjacent[j];
                if (adjacent!=null) {
                    if (adjacent.indexOfAdjacent(triangle)==-1) {
                        System.out.println("TIN.checkTopology: triangle " + i + " " + triangle + ": adjacent " + j + " not properly connected");
                        result = false; }

                    if (tri_edge.indexOfTriangle(adjacent)==-1) {
                        System.out.println("TIN.checkTopology: triangle " + i + " " + triangle + ": edge " + tri_edge + " to adjacent " + j + " "+adjacent+" not properly connected");
                        result = false; }

                    if (adjacent.indexOfEdge(tri_edge)==-1) {
                        System.out.println("TIN.checkTopology: triangle " + i + " " + triangle + ": adjacent " + adjacent + " to edge " + j + " "+tri_edge+" not properly connected");
                        result = false; }
                    }
                }
        }

        System.out.println("TIN.checkTopology finished");

        return result;
    }

    /**
     * Inserts nodes from samples, in random order if randomize is set.
     *
     * @param samples
     */
    public void insertNodes(Point3d[] samples) throws Exception {

        Point3d p;
        int num_samples = samples.length;

        // randomly insert nodes from the samples
        if (randomize) {
            // Random insertion order avoids the long edge-swap chains that sorted input tends to
            // cause in incremental triangulation.
            Vector<Integer> rnd_stack = new Vector<Integer>(INITIAL_VECTOR_SIZE);

            for (int i=0; i<num_samples; i++) rnd_stack.add(new Integer(i));
            // Every position is swapped with a random one, so each sample index is still inserted
            // exactly once.
            for (int i=0; i<num_samples; i++) {
                int j = (int) (Math.random() * num_samples);
                Integer int1 = rnd_stack.get(i);
                Integer int2 = rnd_stack.get(j);
                rnd_stack.set(i,int2);
                rnd_stack.set(j,int1);
            }

            int c=0;
            for (int i=0; i<num_samples; i++) {
                // num_samples > 10 keeps the divisor num_samples/10 at 1 or more.
                if (verbose && num_samples>10) if (i%(num_samples/10)==0) System.out.println(c++*10+"% ");
                int index = rnd_stack.get(i).intValue();
                p = samples[index];
                insertNode(p);
            }
        } else {
            // insert nodes from the samples in their order
            int c=0;
            for (int i=0; i<num_samples; i++) {
                if (verbose && num_samples>10) if (i%(num_samples/10)==0) System.out.println(c++*10+"% ");
                p = samples[i];
                insertNode(p);
            }
        }

        if (verbose) System.out.println("100%");
    }

    /**
     * Inserts a point p as a new node of the Triangulation. If p sits on an edge, the edge is split and the
     * surrounding edges are checked for swapping. If p is within a triangle, the triangle is split into three.
     * If p coincides with an existing node, that node is returned.
     */
    private Node insertNode(Point3d new_point) throws Exception {

        if (new_point==null) { System.out.println("TIN insertNode: new_point==null"); return null; }

        // An existing node found at the point is returned unchanged, so a duplicate sample keeps
        // the first height; a null element inserts nothing.
        Element elem = findElement(new_point);
        if (elem == null) {
            return null;
        } else if (elem instanceof Node) {
            return (Node) elem;
        } else if (elem instanceof Edge) {
            Edge edge = (Edge) elem;
            Node new_node = new Node(new_point.x, new_point.y, new_point.z);
            new_node.snapToEdge(edge);
            if (simplify) {
                double tin_z = edge.getHeight(new_node.x, new_node.y);
                if (Math.abs(new_node.z-tin_z)>vertical_error_tolerance) {
                    new_node = insertNodeOnEdge(edge, new_node, true);
                } else {
                    new_node = insertNodeOnEdge(edge, new_node, true);
                }
            } else {
                new_node = insertNodeOnEdge(edge, new_node, true);
            }
            return new_node;
        } else if (elem instanceof Triangle) {
            Triangle tri = (Triangle) elem;
            Node new_node = new Node(new_point.x, new_point.y, new_point.z);
            if (simplify) {
                double tin_z = tri.getHeight(new_node.x, new_node.y);
                // With simplify on, a point within vertical_error_tolerance of the current surface
                // adds no detail and is dropped, e.g. tolerance 0.5, surface 10.0 and sample 10.3;
                // the caller gets null.
                if (Math.abs(new_node.z-tin_z)<vertical_error_tolerance) {
                    // out of resolution
                    return null;
                }
                new_node = insertNodeOnTriangle(tri, new_node);
            } else {
                new_node = insertNodeOnTriangle(tri, new_node);
            }
            return new_node;
        }

        return null;
    }

    /**
     * Puts a node inside a triangle. The triangle tri is split into three triangles sharing the new node:
     * tri is reused for (tri_n0, tri_n1, new_node), t0 is (tri_n1, tri_n2, new_node) and
     * t1 is (tri_n2, tri_n0, new_node).
     */
    private Node insertNodeOnTriangle(Triangle tri, Node new_node) throws Exception {

        nodes.add(new_node);

        // remove tri from TQuadTree
        boolean removed_tri = ttree.removeTriangle(tri);
        if (!removed_tri) System.out.println("TIN.insertNodeOnTriangle WARNING: could not remove tri from TQuadTree");

        // references to the nodes, edges and adjacent triangles of the old triangle  ----------------
        Node    tri_n0 = tri.nodes[0];
        Node    tri_n1 = tri.nodes[1];
        Node    tri_n2 = tri.nodes[2];
        Edge    tri_e0 = tri.edges[0];
        Edge    tri_e1 = tri.edges[1];
        Edge    tri_e2 = tri.edges[2];
        // tri_a0 and tri_e0 need not be saved because tri keeps edges[0] and adjacent[0]; only the
        // sides across tri_e1 and tri_e2 move to t0 and t1.
        Triangle  tri_a1 = tri.adjacent[1];
        Triangle  tri_a2 = tri.adjacent[2];

        // -----------------------------------------------------------------------------
        // creation of the 3 new edges ne0-ne2 :

        Edge ne0 = new Edge();
        ne0.nodes[0]=new_node;
        ne0.nodes[1]=tri_n0;
        edges.add(ne0);

        Edge ne1 = new Edge();
        ne1.nodes[0]=new_node;
        ne1.nodes[1]=tri_n1;
        edges.add(ne1);

        Edge ne2 = new Edge();
        ne2.nodes[0]=new_node;
        ne2.nodes[1]=tri_n2;
        edges.add(ne2);

        // -----------------------------------------------------------------------------
        // connect new_node and the corner nodes with the new edges

        new_node.insertEdge(ne0);
        new_node.insertEdge(ne1);
        new_node.insertEdge(ne2);

        tri_n0.insertEdge(ne0);
        tri_n1.insertEdge(ne1);
        tri_n2.insertEdge(ne2);

        // -----------------------------------------------------------------------------
        // tri is reused for the triangle tri_n0, tri_n1, new_node

        tri.nodes[2] = new_node;
        tri.edges[1] = ne1;
        tri.edges[2] = ne0;

        // creation of the 2 new triangles

        Triangle t0 = new Triangle();
        t0.nodes[0] = tri_n1;
        t0.nodes[1] = tri_n2;
        t0.nodes[2] = new_node;
        t0.edges[0] = tri_e1;
        t0.edges[1] = ne2;
        t0.edges[2] = ne1;
        triangles.add(t0);

        Triangle t1 = new Triangle();
        t1.nodes[0] = tri_n2;
        t1.nodes[1] = tri_n0;
        t1.nodes[2] = new_node;
        t1.edges[0] = tri_e2;
        t1.edges[1] = ne0;
        t1.edges[2] = ne2;
        triangles.add(t1);

        // -----------------------------------------------------------------------------
        // triangles on both sides of the new edges

        ne0.triangles[0] = t1;
        ne0.triangles[1] = tri;
        ne1.triangles[0] = tri;
        ne1.triangles[1] = t0;
        ne2.triangles[0] = t0;
        ne2.triangles[1] = t1;

        // the outer edges tri_e1 and tri_e2 now belong to t0 and t1

        int i = tri_e1.indexOfTriangle(tri);
        tri_e1.triangles[i] = t0;

        i = tri_e2.indexOfTriangle(tri);
        if (i==-1) System.out.println("i==-1");
        tri_e2.triangles[i] = t1;

        // -----------------------------------------------------------------------------
        // adjacency of the three inner triangles

        tri.adjacent[1] = t0;
        tri.adjacent[2] = t1;

        t0.adjacent[0] = tri_a1;
        t0.adjacent[1] = t1;
        t0.adjacent[2] = tri;

        t1.adjacent[0] = tri_a2;
        t1.adjacent[1] = tri;
        t1.adjacent[2] = t0;

        if (tri.layer!= null) { t0.layer = tri.layer; t1.layer = tri.layer; }

        tri.modified = true; // set "modified" flag of triangle

        // the outer neighbours now point to the new triangles
        if (tri_a1!=null) {
            i = tri_a1.indexOfAdjacent(tri);
            if (i!=-1) {
                tri_a1.adjacent[i] = t0;
            } else {
                System.out.println("TIN.insertNodeOnTriangle WARNING: tri_a1.indexOfAdjacent(tri) == -1");
            }
        }

        if (tri_a2!=null) {
            i = tri_a2.indexOfAdjacent(tri);
            if (i!=-1) {
                tri_a2.adjacent[i] = t1;
            } else {
                System.out.println("TIN.insertNodeOnTriangle WARNING: tri_a2.indexOfAdjacent(tri) == -1");
            }
        }

        // -----------------------------------------------------------------------------
        // insert tri and the new triangles to ttree

        ttree.addTriangle(tri);
        ttree.addTriangle(t0);
        ttree.addTriangle(t1);

        // check the outer edges for swapping:
        tri.blocked=true; t0.blocked=true; t1.blocked=true;
        // The three new triangles are blocked so checkEdge never swaps the edges between them,
        // since blocked is tested on the far triangle. Each check starts at level 0, every nested
        // recheck adds one, and checkEdge stops once level exceeds accuracy_level, so the default
        // 10 allows chains of at most 11 levels.
        checkEdge(tri_e0, tri, 0);
        checkEdge(tri_e1, t0, 0);
        checkEdge(tri_e2, t1, 0);
        tri.blocked=false; t0.blocked=false; t1.blocked=false;

        return new_node;
    }

    //DEBUG ---------------------------
    private static int inoe_count=0;
    //DEBUG ---------------------------

    /**
     * Splits the edge at the given node. The triangles t0 and t1 on both sides of the edge are each
     * split into two, creating t2 and t3. For a border edge only one of them exists.
     *
     * @param edge edge to be split
     * @param node new node on the edge
     * @param check_edge whether the surrounding edges are checked for swapping afterwards
     * @return the inserted node, or null if the node coincides with the node of t1 opposite the edge
     */
    private Node insertNodeOnEdge(Edge edge, Node node, boolean check_edge) throws Exception {

        // init variables -----------------------------------------------------------

        Triangle  t0_a0=null, t0_a2=null, t1_a0=null, t1_a2=null;   // adjacent references for the border cases
        Node    t0_n0=null, t0_n1=null, t0_n2=null, t1_n0=null, t1_n1=null, t1_n2=null;
        Edge    t0_e0=null, t0_e2=null, t1_e0=null, t1_e2=null;
        Edge    e0=null, e1=null, e2=null;               // new edges
        Triangle  t0=null, t1=null, t2=null, t3=null;    // old and new-created triangles

        int     t1_1_index=-1,
                t1_2_index=-1,
                t1_0_index=-1,
                t0_0_index=-1,
                t0_1_index=-1,
                t0_2_index=-1;

        // -----------------------------------------------------------------------------

        t0=edge.triangles[0];
        t1=edge.triangles[1];

        if ( (t0==null && t1!=null) || (t0!=null && t1==null)) {
            if (!edge.isBoderEdge) {
                System.out.println("TIN insertNodeOnEdge edge should be outer_edge, but is not!");
            }
        }

        // -----------------------------------------------------------------------------
        // get nodes of t1

        if (t1!=null) {
            t1_0_index = t1.indexOfOppositeNode(edge);
            if (t1_0_index!=-1)
                t1_n0 = t1.nodes[t1_0_index];
            else
                System.out.println("TIN insertNodeOnEdge WARNING: t1_0_index == -1");

            if (t1_n0 != null) {
                // A point at t1's far corner must be taken as that existing node; the method
                // returns null before anything is changed.
                if (t1_n0.equalsXY(node)) {
                    System.out.println("TIN insertNodeOnEdge: t1_n0.sameAsXY(node), function should not be called");
                    return null;
                }
            }
        }

        // get nodes, edges and triangle neighbours:  ------------------------------------------

        if (t0!=null) {
            t0_0_index = t0.indexOfOppositeNode(edge);
            t0_1_index = (t0_0_index+1)%3;
            t0_2_index = (t0_0_index+2)%3;

            t0_n0 = t0.nodes[t0_0_index];
            t0_n1 = t0.nodes[t0_1_index];
            t0_n2 = t0.nodes[t0_2_index];

            t0_e0 = t0.edges[t0_0_index];
            t0_e2 = t0.edges[t0_2_index];

            t0_a0 = t0.adjacent[t0_0_index];
            t0_a2 = t0.adjacent[t0_2_index];
        }

        // Along their shared edge two counter-clockwise triangles run in opposite directions, so
        // t1_n1 is the same node as t0_n2 and t1_n2 the same as t0_n1. The split relies on this:
        // edge keeps the half from t0_n2 (t1_n1) to node, e2 takes the half from t0_n1 (t1_n2) to
        // node, and the single removeEdge call below detaches the right end for either side.
        if (t1!=null) {
            t1_1_index = (t1_0_index+1)%3;
            t1_2_index = (t1_0_index+2)%3;

            t1_n1 = t1.nodes[t1_1_index];
            t1_n2 = t1.nodes[t1_2_index];

            t1_e0 = t1.edges[t1_0_index];
            t1_e2 = t1.edges[t1_2_index];

            t1_a0 = t1.adjacent[t1_0_index];
            t1_a2 = t1.adjacent[t1_2_index];
        }

        // -----------------------------------------------------------------------------
        // remove triangles from ttree
        if (t0!=null) {
            // The triangles leave the quad tree while they still have their old corners and are
            // added back after being rebuilt, the same order as in swapEdge and
            // insertNodeOnTriangle, so each removal sees the shape under which the triangle was
            // added.
            boolean removed_t0 = ttree.removeTriangle(t0);
            if (!removed_t0) System.out.println("TIN.insertNodeOnEdge WARNING: could not remove t0 from TQuadTree");
        }
        if (t1!=null) {
            boolean removed_t1 = ttree.removeTriangle(t1);
            if (!removed_t1) System.out.println("TIN.insertNodeOnEdge WARNING: could not remove t1 from TQuadTree");
        }

        // the edge no longer reaches this node
        if (t0!=null) t0_n1.removeEdge(edge);
        else          t1_n2.removeEdge(edge);

        // -----------------------------------------------------------------------------
        // insert node and create new edges and triangles:

        nodes.add(node);

        // Layout after the split: t0 becomes (t0_n0, node, t0_n2) and the new t2 is (t0_n0, t0_n1,
        // node), divided by e0 from t0_n0 to node; t1 becomes (t1_n0, t1_n1, node) and the new t3
        // is (t1_n0, node, t1_n2), divided by e1. t2 and t3 share e2. On a border edge only the
        // pair of the existing side is built.
        if (t0!=null) {
            // new edge at t0
            e0 = new Edge();
            edges.add(e0);
        }

        if (t1!=null) {
            // new edge at t1
            e1 = new Edge();
            edges.add(e1);
        }

        // second half of the split edge
        e2 = new Edge();
        edges.add(e2);

        if (t0!=null) {
            t2 = new Triangle();
            triangles.add(t2);
        }

        if (t1!=null) {
            t3 = new Triangle();
            triangles.add(t3);
        }

        // link nodes to old (reorganized) and to new edges:
        if (t1!=null) edge.nodes[0] = t1_n1;
        else          edge.nodes[0] = t0_n2;

        edge.nodes[1] = node;

        if (t0!=null) {
            e0.nodes[0] = t0_n0;
            e0.nodes[1] = node;
        }

        if (t1!=null) {
            e1.nodes[0] = t1_n0;
            e1.nodes[1] = node;
        }

        if (t0!=null) e2.nodes[0] = t0_n1;
        else          e2.nodes[0] = t1_n2;

        e2.nodes[1] = node;

        if (t0!=null) {
            e0.triangles[0] = t0;
            e0.triangles[1] = t2;
        }
        
        if (t1!=null) {
            e1.triangles[0] = t1;
            e1.triangles[1] = t3;
        }

        e2.triangles[0] = t2;
        e2.triangles[1] = t3;

        //establish adjacency
        if (t0!=null) {
            int i = t0_e0.indexOfTriangle(t0);
            if (i!=-1) {
                t0_e0.triangles[i] = t2;
            } else {
                System.out.println("WARNING: TIN.insertNodeOnEdge t0_e0.indexOfTriangle(t0) == -1");
            }
        }
        
        if (t1!=null) {
            int i = t1_e2.indexOfTriangle(t1);
            t1_e2.triangles[i] = t3;
        }

        if (t0!=null && t0_a0!=null) {
            int i = t0_a0.indexOfAdjacent(t0);
            if (i!=-1)
                t0_a0.adjacent[i] = t2;
            else
                System.out.println("WARNING: TIN.insertNodeOnEdge t0_a0.indexOfAdjacent(t0) == -1");
        }
        
        if (t1!=null && t1_a2!=null) {
            int i = t1_a2.indexOfAdjacent(t1);
            if (i!=-1)
                t1_a2.adjacent[i]  = t3;
            else
                System.out.println("WARNING: TIN.insertNodeOnEdge t1_a2.indexOfAdjacent(t1) == -1");
        }

        // replace triangle node and edge points with new ones
        if (t0!=null) {
            t0.nodes[0]=t0_n0;
            t0.nodes[1]=node;
            t0.nodes[2]=t0_n2;

            t0.edges[0]=e0;
            t0.edges[1]=edge;
            t0.edges[2]=t0_e2;

            t0.adjacent[0]=t2;
            t0.adjacent[1]=t1;
            t0.adjacent[2]=t0_a2;
        }
        
        if (t1!=null) {

            t1.nodes[0]=t1_n0;
            t1.nodes[1]=t1_n1;
            t1.nodes[2]=node;

            t1.edges[0]=t1_e0;
            t1.edges[1]=edge;
            t1.edges[2]=e1;

            t1.adjacent[0]=t1_a0;
            t1.adjacent[1]=t0;
            t1.adjacent[2]=t3;
        }

        if (t0!=null) {
            t2.nodes[0]=t0_n0;
            t2.nodes[1]=t0_n1;
            t2.nodes[2]=node;

            t2.edges[0]=t0_e0;
            t2.edges[1]=e2;
            t2.edges[2]=e0;

            t2.adjacent[0]=t0_a0;
            t2.adjacent[1]=t3;
            t2.adjacent[2]=t0;
        }
        
        if (t1!=null) {
            t3.nodes[0]=t1_n0;
            t3.nodes[1]=node;
            t3.nodes[2]=t1_n2;

            t3.edges[0]=e1;
            t3.edges[1]=e2;
            t3.edges[2]=t1_e2;

            t3.adjacent[0]=t1;
            t3.adjacent[1]=t2;
            t3.adjacent[2]=t1_a2;
        }

        // copy layer info
        if (t0!=null) {
            if (t0.layer!= null) t2.layer = t0.layer;
        }
        
        if (t1!=null) {
            if (t1.layer!= null) t3.layer = t1.layer;
        }

        // insert triangles into TQuadTree
        if (t0!=null) {
            t0.modified=true; // set "modified" flag of reorganized triangles
            ttree.addTriangle(t0);
            ttree.addTriangle(t2);
        }
        
        if (t1!=null) {
            t1.modified=true; // set "modified" flag of reorganized triangles
            ttree.addTriangle(t1);
            ttree.addTriangle(t3);
        }

        // insert edges into nodes
        node.insertEdge(edge);
        
        if (t0!=null) node.insertEdge(e0);
        node.insertEdge(e2);
        
        if (t1!=null) node.insertEdge(e1);

        if (t0!=null) t0_n0.insertEdge(e0);

        if (t0!=null) t0_n1.insertEdge(e2);
        else          t1_n2.insertEdge(e2);

        if (t1!=null) t1_n0.insertEdge(e1);

        // if edge is on border, the new edge e2 becomes a border edge as well
        if (edge.isBoderEdge) {
            // A split border edge gives two border halves. border_edges must stay an ordered ring,
            // because getOuterEdgesAsPolygon walks it from edge to edge.
            e2.isBoderEdge = true;
            // insert e2 into border vector
                // find edge and its between two border edges: previous_edge and next_edge
            int num_outer_edges = border_edges.size();
            int edge_pos = border_edges.indexOf(edge);
            int previous_edge_pos = edge_pos-1;
            // Ring neighbours wrap around, e.g. with 8 border edges and edge at position 0,
            // previous is 7 and next is 1.
            if (previous_edge_pos==-1) previous_edge_pos = num_outer_edges-1;
            int next_edge_pos = edge_pos+1;
            if (next_edge_pos==num_outer_edges) next_edge_pos = 0;
            Edge previous_edge = border_edges.get(previous_edge_pos);
            Edge next_edge = border_edges.get(next_edge_pos);
                // Check which edge to use as anchor for new edge e2
            boolean order_edge_e2 = false;
            // edge now runs from edge.nodes[0] to node and e2 from e2.nodes[0] to node. If edge
            // kept the node shared with the ring predecessor, e2 goes just before the successor,
            // otherwise at edge's position ahead of it. Insertion at position 0 after a wrap is
            // the same place in the ring as after the last entry.
            if (previous_edge.indexOfNode(edge.nodes[0])!=-1 && next_edge.indexOfNode(e2.nodes[0])!=-1) {
                order_edge_e2 = true;
            } else if (   previous_edge.indexOfNode(e2.nodes[0])!=-1 && next_edge.indexOfNode(edge.nodes[0])!=-1) {
                order_edge_e2 = false;
            } else {
                System.out.println("--> TIN insertNodeOnEdge ERROR: outer edge not connected");
            }
                // Insert the edge e2 at the correct position in the border vector
            if (order_edge_e2)  border_edges.insertElementAt(e2, next_edge_pos);
            else                border_edges.insertElementAt(e2, edge_pos);
        }

        // check edges for swapping further
        if (check_edge) {
            //block the current and two new triangles from recursive modification
            if (t0!=null) {
                t0.blocked = true;
                t2.blocked = true;
            }
            if (t1!=null) {
                t1.blocked = true;
                t3.blocked = true;
            }
            // Each side's two outer edges are checked against the triangle that now holds them,
            // with node opposite. The && stops the remaining checks after the first false result.
            boolean success=true;
            // all outer edges of the incident triangles must be checked
            if (t0!=null) {
                success = success && checkEdge(t0_e2, t0, 0);
                success = success && checkEdge(t0_e0, t2, 1);
            }
            if (t1!=null) {
                success = success && checkEdge(t1_e2, t3, 0);
                success = success && checkEdge(t1_e0, t1, 1);
            }
            if (t0!=null) {
                t0.blocked = false; // unblock triangles
                t2.blocked = false; // unblock triangles
            }
            if (t1!=null) {
                t1.blocked = false; // unblock triangles
                t3.blocked = false; // unblock triangles
            }
        }

        return node;
    }

    int checkEdgecount=0;

    /**
     * Recursively checks whether edge needs a swap of the incident triangles.
     * @param edge
     * @param t0
     * @param level recursion depth
     */
    private boolean checkEdge(Edge edge, Triangle t0, int level)
            throws Exception {

        // max recursion depth eqals 'accuracy_level'

        if (level > accuracy_level) return true;

        // exclude constrained edges to be modified
        if (edge.isConstrained()) return true;

        // if there is no 'other' triangle, no modification is needed, return true
        Triangle t1 = edge.otherTriangle(t0);
        // A border edge has no second triangle and is never swapped.
        if (t1 == null) return true;

        // exclude triangles that are blocked by other recursive checkEdge()
        if (t1.blocked) return true;

        // only triangles of the same layer are swapped
        if (t0.layer != null && t0.layer != t1.layer) return true; //t1 with other layer than t0
        // Needed as well as the line above, which lets t0.layer == null with t1.layer set pass.
        // Together they require identical layers, both null or the same object, so layer
        // boundaries are never flipped away.
        if (t1.layer != null && t1.layer != t0.layer) return true; //t0 with other layer than t1

        boolean isSwappable = false;

        // In both energy modes every edge reaches the trial swap and the energy comparison there
        // decides; in Delaunay mode only the circumcircle test below can set this.
        if (triangulationMode==TRIANGULATION_MIN_CURVATURE) {
            isSwappable = true;
        } else if (triangulationMode==TRIANGULATION_COMBINED) {
            isSwappable = true;
        }

        // ---------------------------------------------------------------------------------------------------
        // get opposite nodes & test if nodes are same
        int t0_0_index = t0.indexOfOppositeNode(edge);
        int t1_0_index = t1.indexOfOppositeNode(edge);
        Node t1_n0 = t1.nodes[t1_0_index];
        Node t0_n0 = t0.nodes[t0_0_index];
        
        // Coincident far nodes would give the flipped edge zero length. Besides a missing
        // circumcircle this is the only false result; every skip returns true.
        if (t0_n0.x ==t1_n0.x && t0_n0.y ==t1_n0.y) {
            System.out.println("TIN.checkEdge ERROR: t0_n0 is same as t1_n0");
            return false;
        }
        
        // ---------------------------------------------------------------------------------------------------

        if (triangulationMode==TRIANGULATION_DELAUNAY) {

            // test the criterion for Delaunay triangulation (maximize minimum angle)
            Circle circle = t0.computeCircumCircle();
            if (circle==null) {
                System.out.println("TIN.checkEdge ERROR: circle==null");
                return false;
            }
            // Delaunay test: the edge is swapped when the far node of t1 lies inside the
            // circumcircle of t0. For t0 = (0,0), (2,0), (0,2) the circle has centre (1,1) and
            // radius about 1.414, so a far node at (1.9,1.9), about 1.27 from the centre, triggers
            // a swap.
            if (circle.contains(t1_n0)) {
                isSwappable = true;
            }
        }

        // ---------------------------------------------------------------------------------------------------

        // get middle nodes
        int t0_1_index = (t0_0_index+1)%3;
        Node t0_n1 = t0.nodes[t0_1_index];
        int t1_1_index = (t1_0_index+1)%3;
        Node t1_n1 = t1.nodes[t1_1_index];

        // ---------------------------------------------------------------------------------------------------
        // if swappable, final checks will be made
        
        if (isSwappable) {

            // the swap is not possible if a proposed triangle contains the other middle node
            
            // check proposed triangle t0
            Triangle new_t0_test = new Triangle();
            new_t0_test.nodes[0] = t0_n0;
            new_t0_test.nodes[1] = t0_n1;
            new_t0_test.nodes[2] = t1_n0;
            // The quadrilateral t0_n0, t0_n1, t1_n0, t1_n1 must be convex for a flip. If a
            // proposed triangle contains the other middle node, the new edge would leave the
            // quadrilateral and the flipped triangles would overlap.
            if (new_t0_test.contains(t1_n1)) {
                isSwappable = false;
            } else {
                // check proposed triangle t1
                Triangle new_t1_test = new Triangle();
                new_t1_test.nodes[0] = t1_n0;
                new_t1_test.nodes[1] = t1_n1;
                new_t1_test.nodes[2] = t0_n0;
                if (new_t1_test.contains(t0_n1)) {
                    isSwappable = false;
                }
            }
        }

        // ---------------------------------------------------------------------------------------------------
        // if swappable, swap the edge

        if (isSwappable) {

            // references to nodes and edge references
            int t1_2_index = (t1_0_index+2)%3;

            Edge t1_e0 = t1.edges[t1_0_index];
            Edge t1_e2 = t1.edges[t1_2_index];

            
            // A middle node within snapping_distance of the proposed edge would leave a triangle
            // with almost no area after the flip, so the edge is kept as it is.
            Edge test_flip_edge = new Edge();
            test_flip_edge.nodes[0]=t0_n0;
            test_flip_edge.nodes[1]=t1_n0;
            // no swap if a middle node would lie on the new edge
            if (test_flip_edge.snap(t1_n1, snapping_distance)) {
                return true;
            }
           if (test_flip_edge.snap(t0_n1, snapping_distance)) {
                return true;
            }

            // do the edge swapping
            boolean checkFurtherEdges=false; // are checkEdge() of adjacent edges necessary

            if (triangulationMode==TRIANGULATION_DELAUNAY) {
                // edge swap criterion is: optimize Delaunay criterion
                swapEdge(edge);
                checkFurtherEdges = true;
                
            } else if (triangulationMode==TRIANGULATION_MIN_CURVATURE) {
                // edge swap criterion is: minimizing the local curvature energy function
                double F_before = edge.localEnergyFunction2();
                swapEdge(edge);
                double F_after = edge.localEnergyFunction2();
                // The swap is kept unless the energy grows; equal energy keeps the swapped state.
                if (F_before < F_after) {
                    // swap back
                    swapEdge(edge);
                } else {
                    checkFurtherEdges = true;
                }
            } else if (triangulationMode==TRIANGULATION_COMBINED) {
                // two stage criterion:
                // edge swap criterion is: minimizing the local curvature energy function
                // but the minimum angle of the triangles must not decrease

                double F_before = edge.localEnergyFunction2();
                // swapEdge rebuilds t0 and t1 in place, so the same two references give the
                // minimum angle before and after the trial swap.
                double minAngle_before = Math.min(t0.getMinAngle(), t1.getMinAngle());

                swapEdge(edge);

                double F_after = edge.localEnergyFunction2();
                double minAngle_after = Math.min(t0.getMinAngle(), t1.getMinAngle());

                // Undo when the smaller angle of the pair shrinks or the energy grows; only a swap
                // that worsens neither is kept and followed by rechecks.
                if (minAngle_after<minAngle_before || F_before<F_after) {
                    // swap back
                    swapEdge(edge);
                } else {
                    checkFurtherEdges = true;
                }
            }

            // recursive call of all neighbouring edges
            if (checkFurtherEdges) {

                //block the two new triangles from recursive modification
                t0.blocked = true;
                t1.blocked = true;

                // After the swap t1_e2 belongs to t0 and t1_e0 to t1; these are the two edges
                // opposite t0_n0. Every call chain keeps the inserted node opposite the checked
                // edge in the passed triangle, so only edges facing the new node are rechecked and
                // the edges touching it never are.
                checkEdge(t1_e2, t0, level+1);
                checkEdge(t1_e0, t1, level+1);

                //unblock triangles
                t0.blocked = false;
                t1.blocked = false;

            }
        }

        return true;
    }

    /**
     * Flips edge inside the quadrilateral of its two triangles. Before, edge joins the middle
     * nodes t0_n1 and t1_n1, with t0_n0 and t1_n0 opposite. After, edge joins t0_n0 and t1_n0, t0
     * = (t0_n0, t0_n1, t1_n0) and t1 = (t1_n0, t1_n1, t0_n0), both still counter-clockwise. Both
     * triangles must exist. Applied twice, the edge lies between the original middle nodes again,
     * which checkEdge uses to undo a trial swap.
     */
    private void swapEdge(Edge edge) throws Exception {
        // init variables -----------------------------------------------------------
        Triangle t0; Triangle t1;
        Node    t0_n0,t0_n1,t1_n0,t1_n1;
        Edge    t0_e0,t0_e2,t1_e0,t1_e2;
        Triangle  t0_a0,t0_a2,t1_a0,t1_a2;   // adjacent references for the border cases
        int     i;
        int     t0_0_index=0, t1_0_index=0, t0_1_index=0, t1_1_index=0, t0_2_index=0, t1_2_index=0;

        // references to triangles t0 and t1  ---------------------------------------
        t0 = edge.triangles[0];
        t1 = edge.triangles[1];

        t0_0_index = t0.indexOfOppositeNode(edge);
        t1_0_index = t1.indexOfOppositeNode(edge);

        t0_1_index = (t0_0_index+1)%3;
        t1_1_index = (t1_0_index+1)%3;

        t0_2_index = (t0_0_index+2)%3;
        t1_2_index = (t1_0_index+2)%3;

        t1_n0 = t1.nodes[t1_0_index];
        t0_n0 = t0.nodes[t0_0_index];
        t0_n1 = t0.nodes[t0_1_index];
        t1_n1 = t1.nodes[t1_1_index];

        // t0_e0 and t1_e0 stay with their triangles. t0_e2 runs from t0_n2 (which is t1_n1) to
        // t0_n0 and moves to the new t1; t1_e2 runs from t1_n2 (which is t0_n1) to t1_n0 and moves
        // to the new t0. Their outer neighbours t0_a2 and t1_a2 change sides with them.
        t0_e0 = t0.edges[t0_0_index];
        t0_e2 = t0.edges[t0_2_index];

        t1_e0 = t1.edges[t1_0_index];
        t1_e2 = t1.edges[t1_2_index];

        t0_a0 = t0.adjacent[t0_0_index];
        t0_a2 = t0.adjacent[t0_2_index];

        t1_a0 = t1.adjacent[t1_0_index];
        t1_a2 = t1.adjacent[t1_2_index];

        // remove triangles from ttree
        boolean removed_t0 = ttree.removeTriangle(t0);
        if (!removed_t0) System.out.println("TIN.swapEdge WARNING: could not remove t0 from TQuadTree");
        boolean removed_t1 = ttree.removeTriangle(t1);
        if (!removed_t1) System.out.println("TIN.swapEdge WARNING: could not remove t1 from TQuadTree");

        // adjust edges to nodes  ---------------------------------------------------

        t0_n1.removeEdge(edge);
        t1_n1.removeEdge(edge);

        edge.nodes[0]=t0_n0;
        edge.nodes[1]=t1_n0;

        // adjust edges to triangles ------------------------------------------------

        // t0-t1 connection has new peers --->  Exchange T0/T1:

        i = t1_e2.indexOfTriangle(t1);
        if (i==-1) System.out.println("i==-1");
        t1_e2.triangles[i] = t0;    // new Peer

        i = t0_e2.indexOfTriangle(t0);
        if (i==-1) System.out.println("i==-1");
        t0_e2.triangles[i] = t1;    // new Peer

        // update adjacent-references of the outer neighbours:-----------------------

        if (t1_a2!=null) {
            i = t1_a2.indexOfAdjacent(t1);

            if (i!=-1) {
                t1_a2.adjacent[i] = t0;
            } else {
                System.out.println("TIN.swapEdge WARNING: t1_a2.indexOfAdjacent(t1) == -1");
            }
        }

        if (t0_a2!=null) {
            i = t0_a2.indexOfAdjacent(t0);
            if (i!=-1) {
                t0_a2.adjacent[i] = t1;
            } else {
                System.out.println("TIN.swapEdge WARNING: t0_a2.indexOfAdjacent(t0) == -1");
            }
        }

        // update t0:----------------------------------------------------------------
        t0.nodes[0]=t0_n0;
        t0.nodes[1]=t0_n1;
        t0.nodes[2]=t1_n0;

        t0.edges[0]=t0_e0;
        t0.edges[1]=t1_e2;
        t0.edges[2]=edge;

        t0.adjacent[0]=t0_a0;
        t0.adjacent[1]=t1_a2;
        t0.adjacent[2]=t1;

        // update t1:----------------------------------------------------------------
        t1.nodes[0]=t1_n0;
        t1.nodes[1]=t1_n1;
        t1.nodes[2]=t0_n0;

        t1.edges[0]=t1_e0;
        t1.edges[1]=t0_e2;
        t1.edges[2]=edge;

        t1.adjacent[0]=t1_a0;
        t1.adjacent[1]=t0_a2;
        t1.adjacent[2]=t0;

        if (edge.nodes[0].equalsXY(edge.nodes[1])) {
            System.out.println("2 ERROR: edge.nodes[0].sameAsXY(edge.nodes[1]");
        }

        // insert edges into nodes
        t0_n0.insertEdge(edge);
        t1_n0.insertEdge(edge);

        // layer info
        if (t0.layer != null) {
            // After a swap both triangles share one layer: t1's when set, otherwise t0's.
            if (t1.layer != null ) {
                // take t1.layer info
                if (t0.layer != t1.layer) t0.layer = t1.layer;
            } else {
                // t0 has LayerInfo but t1 has none --> take t0.layer info
                t1.layer = t0.layer;
            }
        } else {
            if (t1.layer != null) {
                // t1 has LayerInfo but t0 has none --> take t1.layer info
                t0.layer = t1.layer;
            }
        }

        t0.modified=true;
        t1.modified=true;

        // add triangles to ttree
        ttree.addTriangle(t0);
        ttree.addTriangle(t1);
    }

    private Element findElement(Point3d p) throws Exception {
        return ttree.findElement(p);
    }

    public Shape3D[] getLayerGeometries() {

        Shape3D[] result = null;

        int num_triangles = triangles.size();

        // make selection according to layer
        Vector<Vector<Triangle>> selection = new Vector<Vector<Triangle>> (); // Vector of triangle vectors
        HashMap<DefaultLayer,Integer> layer_hashmap = new HashMap<DefaultLayer,Integer> (); // maps LayerInfo to positions in the selection vector

        Vector<Triangle> null_layer_selection = new Vector<Triangle> (10000); // triangles with null-layer go here
        selection.add(null_layer_selection);
        int null_layer_index = 0;
        Color3f null_layer_color = new Color3f(0.831372f, 0.88235295f, 0.7019608f); // default color for triangles without layer
        // Slot 0 holds triangles without layer; HashMap accepts the null key. Layers get slots 1,
        // 2, ... in order of first appearance.
        layer_hashmap.put(null, new Integer(null_layer_index));

        int layer_hashmap_count=1;
        for (int i=0; i<num_triangles; i++) {
            Triangle tri = triangles.get(i);
            if (tri==null) continue;
            Vector<Triangle> layer_selection;
            if (tri.layer==null) {
                layer_selection = null_layer_selection;
            } else {
                Integer index = layer_hashmap.get(tri.layer);
                if (index!=null) {
                    layer_selection = selection.get(index.intValue());
                } else {
                    layer_selection = new Vector<Triangle> (10000);
                    selection.add(layer_selection);
                    layer_hashmap.put(tri.layer, new Integer(layer_hashmap_count++));
                }
            }
            layer_selection.add(tri);
        }

        // create existing LayerInfo IndexedTriangleArrays
        int num_layer_selections = selection.size();
        // An entry stays null when its selection is empty, which only slot 0 can be.
        result = new Shape3D[num_layer_selections];

        for (int i=0; i<num_layer_selections; i++) {

            Vector<Triangle> layer_selection = selection.get(i);
            int num_selection_triangles = layer_selection.size();

            if (num_selection_triangles>0) {

                // now fill coord_indices and coordinates
                int[] coord_indices = new int[num_selection_triangles*3];
                HashMap<Node,Integer> node_hashmap   = new HashMap<Node,Integer> (); // maps nodes to coord_indices
                Vector<Point3d> coordinates_temp     = new Vector<Point3d> (10000);    // temp Vector for coordinates (size not yet known)
                int coord_count=0;
                int index_count=0;
                for (int j=0; j<num_selection_triangles; j++) {
                    Triangle tri = layer_selection.get(j);
                    for (int k=0; k<3; k++) {
                        Node tri_node = tri.nodes[k];
                        Integer existing_node_index = node_hashmap.get(tri_node);
                        if (existing_node_index==null) {
                            node_hashmap.put(tri_node, new Integer(coord_count));
                            coordinates_temp.add(tri_node.toPoint3d());
                            coord_indices[index_count]=coord_count;
                            coord_count++;
                        } else {
                            coord_indices[index_count]=existing_node_index.intValue();
                        }
                        index_count++;
                    }
                }

                // move coordinates to a 'locale' for precision reasons
                int vertexCount = coordinates_temp.size();
                Point3d[] coordinates = new Point3d[vertexCount];
                // Vertices are stored relative to the first vertex, with that offset kept as user
                // data, so large map coordinates keep precision, e.g. (500010, 600020, 30) with
                // first vertex (500000, 600000, 25) becomes (10, 20, 5). locale is copied first
                // because the first vertex is itself shifted to zero.
                Point3d locale = new Point3d (coordinates_temp.get(0));
                for (int j=0; j<vertexCount; j++) {
                    coordinates[j] = coordinates_temp.get(j);
                    coordinates[j].x-=locale.x;
                    coordinates[j].y-=locale.y;
                    coordinates[j].z-=locale.z;
                }
                // create IndexedTriangleArray
                int vertexFormat = IndexedTriangleArray.COORDINATES;
                IndexedTriangleArray ita = new IndexedTriangleArray(vertexCount, vertexFormat, index_count);
                ita.setCoordinates(0,coordinates);
                ita.setCoordinateIndices(0,coord_indices);
                ita.setUserData(locale);

                // set material properties
                Material mat = new Material();
                // All triangles of one selection share a layer, so the first gives the colour.
                DefaultLayer layer1 = layer_selection.get(0).layer; // explore one LayerInfo
                Color3f col=null;
                if (layer1!=null) {
                    col = layer1.color;
                }
                // if layer=null set the null_layer_color
                if (layer1==null) col = null_layer_color;
                mat.setDiffuseColor(new Color3f(col));

                Appearance app = new Appearance();
                app.setMaterial(mat);

                Shape3D shape3d = new Shape3D();
                shape3d.setGeometry(ita);
                shape3d.setAppearance(app);

                result[i] = shape3d;
            }
        }
        return result;
    }

    public IndexedPolygonArray toIndexedPolygonArray(Color3f color) {

        IndexedPolygonArray faceset = null;

        int num_triangles = triangles.size();

        // make selection
        Vector<Triangle> selected_triangles = new Vector<Triangle> (10000);

        for (int i=0; i<num_triangles; i++) {
            Triangle tri = triangles.get(i);
            if (tri==null) continue;
            // A null colour selects triangles without layer; otherwise triangles whose layer
            // colour equals it, so layers of equal colour end up in one face set.
            if (color==null) {
                if (tri.layer==null) selected_triangles.add(tri);
            } else {
                if (tri.layer!=null) {
                    if (tri.layer.color.equals(color)) selected_triangles.add(tri);
                }
            }
        }

        // now fill faces and vertices
        int num_faces = selected_triangles.size();
        int[][] faces = new int[num_faces][3];
        HashMap<Node,Integer> node_hashmap   = new HashMap<Node,Integer> (); // maps nodes to coord_indices
        Vector<Point3d> vertices_temp     = new Vector<Point3d> (10000);    // temp Vector for coordinates (size not yet known)
        int vc=0;
        
        for (int i=0; i<num_faces; i++) {
            Triangle tri = selected_triangles.get(i);
            for (int j=0; j<3; j++) {
                Node tri_node = tri.nodes[j];
                Integer existing_node_index = node_hashmap.get(tri_node);
                if (existing_node_index==null) {
                    // store new vertex coordinates
                    node_hashmap.put(tri_node, new Integer(vc));
                    vertices_temp.add(tri_node.toPoint3d());

                    // store new vertex index
                    faces[i][j]=vc;

                    vc++;
                } else {
                    // store vertex index only
                    faces[i][j]=existing_node_index;
                }
            }
        }

        int num_vertices = vertices_temp.size();
        Point3d[] vertices = new Point3d[num_vertices];
        for (int i=0; i<num_vertices; i++) {
            vertices[i] = vertices_temp.get(i);
        }

        // create IndexedPolygonArray
        faceset = new IndexedPolygonArray();
        faceset.coordinates = vertices;
        faceset.coord_indices = faces;

        return faceset;
    }

    /**
     * Exports the TIN to a VRML 2.0 file.
     * @param tin
     * @param filename
     */
    private static void export(TIN tin, String filename) {
        // Writes a VRML 2.0 IndexedFaceSet and consumes the TIN: nodes becomes null and every
        // triangle entry is cleared, so the TIN cannot be used afterwards.
        try {
            long t1 = System.currentTimeMillis();
            // create output file writer
            FileWriter filewriter = new FileWriter(filename);
            BufferedWriter bufferedwriter = new BufferedWriter(filewriter);
            PrintWriter pw = new PrintWriter(bufferedwriter);

            filewriter.write("#VRML V2.0 utf8\n\n");
            filewriter.write("NavigationInfo { headlight FALSE speed 100  type [\"FLY\", \"ANY\"]     }\n");
            filewriter.write("DirectionalLight { ambientIntensity 0.5  color 1 1 1 direction  3 7 5 intensity 0.5 on TRUE }\n");
            filewriter.write("DirectionalLight { ambientIntensity 1.0  color 1 1 1 direction  -3 -7 -5 intensity 1.0 on TRUE }\n");
            filewriter.write("DEF SURFACE Group {\n");
            filewriter.write("children [\n");
            filewriter.write("Shape {\n");
            filewriter.write("appearance Appearance {\n");
            filewriter.write("material Material {\n");
            filewriter.write("diffuseColor 0.7 0.7 0.7");
            filewriter.write("}\n");
            filewriter.write("}\n");
            filewriter.write("      geometry IndexedFaceSet {\n        solid FALSE\n        creaseAngle 1.5\n      ");
            filewriter.write("        coord Coordinate { \n");
            filewriter.write("          point [\n");

            // write nodes, y and z exchanged

            int num_vertices = tin.numNodes();
            for (int i=0; i<num_vertices; i++) {
                Node node = tin.nodes.get(i);
                String xs = Double.toString(node.x);
                String ys = Double.toString(-node.y);
                String zs = Double.toString(node.z);
                // VRML's y axis points up, so points are written as x, z, -y, e.g. node (10, 20,
                // 5) becomes "10.0 5.0 -20.0".
                filewriter.write(xs+" "+zs+" "+ys+"\n");
            }

            filewriter.write("]\n");
            filewriter.write("}\n");
            filewriter.write("coordIndex [\n");

            // first delete all invalid triangles:
            int triangles_size = tin.triangles.size();
            int num_invalid_triangles = 0;
            for (int i=0; i<triangles_size; i++) {
                Triangle tri = tin.triangles.get(i);
                // Triangles with a missing corner are dropped from the output.
                if (tri.nodes[0] == null || tri.nodes[1] == null || tri.nodes[2]==null) {
                    tin.triangles.set(i,null);
                    num_invalid_triangles++;
                }
            }

            // hash nodes
            HashMap<Node,Integer> hashmap = new HashMap<Node,Integer> (num_vertices);

            // Each node's position in nodes is its index in coordIndex.
            for (int i=0; i<num_vertices; i++) {
                Node node = tin.nodes.get(i);
                Integer pos = new Integer(i);
                hashmap.put(node, pos);
            }

            // and then write triangle nodes to file as index
            
            tin.nodes=null; // free memory
            System.gc();
            
            for (int i=0; i<triangles_size; i++) {
                Triangle tri = tin.triangles.get(i);
                if (tri!=null) {
                    
                    int tri_n0 = hashmap.get(tri.nodes[0]).intValue();
                    int tri_n1 = hashmap.get(tri.nodes[1]).intValue();
                    int tri_n2 = hashmap.get(tri.nodes[2]).intValue();
                    
                    filewriter.write(tri_n0+" "+tri_n1+" "+tri_n2+" -1\n");
                    
                    tin.triangles.set(i,null);
                }
            }

            filewriter.write("]\n");
            filewriter.write("      }\n");
            filewriter.write("    }\n");
            filewriter.write("  ]\n");
            filewriter.write("}\n");

            // closing filewriters
            pw.close();
            bufferedwriter.close();
            filewriter.close();

            long t2 = System.currentTimeMillis();

            System.out.println("VRML export took "+(t2-t1)/1000.0+" seconds");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the height the TIN at a dedicated (x,y) position.
     * If there is no height available, it returns -1.
     *
     * @param x
     * @param y
     */
    public double getZValue(double x, double y) {

        double z=0;
        
        try {
            Point3d point = new Point3d(x,y,0);

            Element element = ttree.findElement(point);
            // Height of the element found at the point: triangle or edge interpolation, or a
            // node's own z. Outside the tree the result is -1; an exception leaves 0.
            if ( element != null ) {
                if (element instanceof Triangle) {
                    z = ((Triangle) element).getHeight(point.x, point.y);
                } else if (element instanceof Edge) {
                    z = ((Edge) element).getHeight(point.x, point.y);
                } else if (element instanceof Node) {
                    z = ((Node) element).z;
                }
            } else {
                z=-1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return z;
    }
    
    /**
     * Returns the height of the TIN at a given point. If there is no height available it returns -1.
     *
     * @param point
     */
    public double getZValue(Point3d point) {

        double z=0;
        
        try {
            Element element = ttree.findElement(point);
            if ( element != null ) {
                if (element instanceof Triangle) {
                    z = ((Triangle) element).getHeight(point.x, point.y);
                } else if (element instanceof Edge) {
                    z = ((Edge) element).getHeight(point.x, point.y);
                } else if (element instanceof Node) {
                    z = ((Node) element).z;
                }
            } else {
                z=-1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return z;
    }

    private TQuadTree findTQuadTree(Point3d point) {
        return ttree.findTQuadTree(point);
    }
    
    public void setLayerForTriangles(Geometry area, DefaultLayer layer) { 

        Vector<Triangle> found = new Vector<Triangle>();

        // Only a MultiPolygon contributes holes; for any other geometry exclude_area is an empty
        // MultiPolygon.
        Vector<Polygon> hole_polygons = new Vector<Polygon> ();
        // extract holes of multipolygon
        if (area instanceof MultiPolygon) {
            MultiPolygon multi = (MultiPolygon) area;
            int num_polygons = multi.getNumGeometries();

            for (int i=0; i<num_polygons; i++) {
                // extract holes
                Polygon poly = (Polygon) multi.getGeometryN(i);
                int num_holes = poly.getNumInteriorRing();
                for (int j=0; j<num_holes; j++) {
                    LineString hole = poly.getInteriorRingN(j);
                    Coordinate[] coordinates = hole.getCoordinates();
                    LinearRing ring = factory.createLinearRing(coordinates);
                    Polygon hole_poly = factory.createPolygon(ring, null);
                    hole_polygons.add(hole_poly);
                }

            }
        }
        int num_holes = hole_polygons.size();
        Polygon[] holes = new Polygon[num_holes];
        for (int i=0; i<num_holes; i++) 
            holes[i] = hole_polygons.get(i);
        MultiPolygon exclude_area = factory.createMultiPolygon(holes);
        
        // run quad tree triangle search with area for triangles and exclude_area for holes.
        ttree.findTriangles(area, found, TQuadTree.SELECTION_BY_CENTER, exclude_area );

        // Found triangles are those selected by centre within area and outside exclude_area.
        int num_found = found.size();
        for (int i=0; i<num_found; i++) {
            Triangle t = found.get(i);
            t.layer = layer;

        }
    }
    
    /**
     * integrates the area into the TIN. If the area enters the border of the TIN
     * and intersects the border, only the part within the TIN boundary is actually integrated
     *
     * @param area
     */
    public void integrateArea(Geometry area, DefaultLayer layer) {

        // Only the part of area inside the TIN outline is used: area is cut with
        // getOuterEdgesAsPolygon, then each resulting polygon's rings become breaklines.
        try {
            Polygon[] area_polys = Utils.toPolygonArray(area);
            
            if (area_polys!=null) {

                // create polygon of outer boundary
                Polygon tin_boundary = getOuterEdgesAsPolygon();

                if ((area instanceof GeometryCollection) && (((GeometryCollection) area).isEmpty())) {
                    return;
                }
                
                // get intersection geometry
                Geometry intersection_geometry = tin_boundary.intersection(area);

                Polygon[] area_polys_intersection = Utils.toPolygonArray(intersection_geometry);

                if (area_polys_intersection!=null) {

                    Vector<Triangle> border_triangles = new Vector<Triangle> ();

                    for (int i=0; i<area_polys_intersection.length; i++) {

                        
                        Polygon poly = area_polys_intersection[i];
                        LineString exterior_ring = poly.getExteriorRing();
                        Coordinate[] exterior_coords = exterior_ring.getCoordinates();
                        Point3d[] exterior_vertices = new Point3d[exterior_coords.length];
                        for (int j=0; j<exterior_coords.length; j++) {
                            // Ring vertices get the current surface height, so inserting them
                            // leaves the surface shape along the outline as it was.
                            double z = getZValue(new Point3d(exterior_coords[j].x, exterior_coords[j].y, 0));
                            exterior_vertices[j] = new Point3d(exterior_coords[j].x, exterior_coords[j].y, z);
                        }

                        int num_interor_rings = poly.getNumInteriorRing();
                        Line_3d[] lines = new Line_3d[1+num_interor_rings];
                        lines[0] = new Line_3d(exterior_vertices);
                        for (int j=0; j<num_interor_rings; j++) {
                            LineString interior_ring = poly.getInteriorRingN(j);
                            Coordinate[] interior_coords = interior_ring.getCoordinates();
                            Point3d[] interior_vertices = new Point3d[interior_coords.length];
                            for (int k=0; k<interior_coords.length; k++) {
                                interior_vertices[k] = new Point3d(interior_coords[k].x, interior_coords[k].y,getZValue(new Point3d(interior_coords[k].x, interior_coords[k].y,0)));
                            }
                            lines[1+j] = new Line_3d(interior_vertices);
                        }

                        // insert border edges
                        Vector<Edge> border_edges = insertBreaklines(lines);
                        
                        debug_level = 0;

                        // if polygon is closed by border edges, find triangles inside and outside
                        if (isClosedRing(border_edges)) {
                            // in this case the found border edges border triangles which are inside the area

                            // border triangle selection
                            border_triangles.clear();
                            // When the breakline edges close a ring, the layer spreads inwards
                            // from the outline instead of testing every triangle's centre.
                            int num_border_edges = border_edges.size();
                            for (int j=0; j<num_border_edges; j++) {
                                Edge edge = border_edges.get(j);
                                Triangle tri = null;

                                // Of the two triangles at a ring edge, the one whose centre lies
                                // in poly is the inner one. Only when exactly one does is it
                                // taken; with both or neither inside, tri stays null.
                                boolean edge_tri_inside[] = new boolean[2];
                                for (int k=0; k<2; k++) {
                                    Triangle edge_tri = edge.triangles[k];
                                    if (edge_tri != null) {
                                        Point edge_tri_center = edge_tri.getCenter2D();
                                        if (poly.contains(edge_tri_center)) {
                                            edge_tri_inside[k]=true;
                                        }
                                    }
                                }
                                
                                if (!edge_tri_inside[0] || !edge_tri_inside[1]) {
                                    if (edge_tri_inside[0]) tri = edge.triangles[0];
                                    else if (edge_tri_inside[1]) tri = edge.triangles[1];

                                    if (tri!=null) tri.layer=layer;
                                }
                                // null is added too, so border_triangles.get(j) stays paired with
                                // border_edges.get(j) for the fill below.
                                border_triangles.add(tri);
                            }

                            // inner triangles selection, iterative mark all linked triangles
                            int num_border_triangles = border_triangles.size();
                            for (int j=0; j<num_border_triangles; j++) {
                                Triangle border_tri = border_triangles.get(j);
                                if (border_tri!=null) {
                                    Edge border_edge = border_edges.get(j);
                                    iterativeTriangleMark(border_tri, border_edge, border_edges, poly, layer);
                                }
                            }

                        } else {
                            // if there is no border_edge ring, the triangles are marked by their centers
                            setLayerForTriangles(poly, layer);

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        debug_mod_area_count++;
        return;
    }
    
    int debug_level=0;

    long duration0=0;
    long duration1=0;
    long duration2=0;

    public void debugEvaluateDurations() {
        double total_duration = duration0+duration1;
        System.out.println("TIN.debugEvaluateDurations time for inserting boundary edges: "+(duration0/1000.0)+"s,  "+(duration0/total_duration)*100+"%");
        System.out.println("TIN.debugEvaluateDurations time for setting layer: "+(duration1/1000.0)+"s,  "+(duration1/total_duration)*100+"%");
    }

    /**
     * recursive method to mark the triangles inside the area starting from a border triangle,
     * stopping at the border edges, at triangles already marked with the layer and at triangles outside the polygon
     * @param tri
     * @param exclude_edge edge the triangle was reached by
     * @param border_edges
     * @param poly
     * @param layer
     */
    private void iterativeTriangleMark(Triangle tri, Edge exclude_edge, Vector<Edge> border_edges, Polygon poly, DefaultLayer layer) {
   
        // Marking comes before descending, so a triangle reached again through another path
        // already has layer and is skipped.
        tri.layer=layer;
        int exclude_index = tri.indexOfEdge(exclude_edge);
         
        // exclude_edge must be an edge of tri.
        if (exclude_index==-1) {
            System.err.println("TIN.iterativeTriangleMark: exclude_index == -1");
            return;
        }
        for (int i=0; i<3; i++) {
            if (i!=exclude_index) {
                Triangle adj = tri.adjacent[i];
                if (adj!=null) {
                    if (adj.layer!=layer) {
                        Edge edge = tri.edges[i];
                        if (!border_edges.contains(edge)) {
                            // The fill stops at ring edges, at triangles already in layer and at
                            // neighbours whose centre lies outside poly; recursion depth grows
                            // with the length of each fill path.
                            if (poly.contains(adj.getCenter2D())) {
                                iterativeTriangleMark(adj, edge, border_edges, poly, layer);
                            } else {
                                // center of adjacent triangle outside the polygon: try the
                                // other neighbours
                                continue;
                            }
                        }
                    }
                }
            }
        }
        return;
    }
   
    /**
     * Returns an IndexedLinestripArray for the MultiLineString according to the TIN surface.
     * Each vertex gets a z-Value according to the TIN surface.
     *
     * @param multilinestring
     */
    public IndexedLineStripArray[] extrude(MultiLineString multilinestring) {

        IndexedLineStripArray[] lines=null;

        Vector<IndexedLineStripArray> lines_temp = new Vector<IndexedLineStripArray> ();


        int num_linestrings = multilinestring.getNumGeometries();

        // build Lines from Linestrings
        for (int i=0; i<num_linestrings; i++) {

            LineString linestring = (LineString) multilinestring.getGeometryN(i);
            IndexedLineStripArray indexed_line_array = extrude(linestring);

            if (indexed_line_array!=null) {
                lines_temp.add(indexed_line_array);
            }
        }

        // put Vector to Array
        int num_lines = lines_temp.size();
        lines = new IndexedLineStripArray[num_lines];
        for (int i=0; i<num_lines; i++) {
            lines[i] = lines_temp.get(i);
        }

        return lines;
    }

    /**
     * Returns an IndexedLinestripArray for the LineString according to the TIN surface.
     * Each vertex gets a z-Value according to the TIN surface.
     * The TIN nodes crossed by the linestring are added as vertices.
     *
     * @param linestring
     */
    public IndexedLineStripArray extrude(LineString linestring) {

        IndexedLineStripArray line = null;

        int num_points= linestring.getNumPoints();

        // Fewer than two points give no line.
        if (num_points<2) {
            System.out.println("TIN.extrude: no valid LineString");
            return null;
        }

        Vector<Point3d> new_points = new Vector<Point3d> (); // temp

        // get first point
        Point point = linestring.getStartPoint();
        Coordinate coord = point.getCoordinate();
        double z = getZValue(coord.x, coord.y);
        new_points.add(new Point3d(coord.x, coord.y, z));

        Coordinate[] coordinates = new Coordinate[2];

        Vector<Edge> cross_edges = new Vector<Edge> ();
        Vector<Node> cross_nodes = new Vector<Node> ();

        // split up the remaining parts of the polyline
        for (int i=1; i<num_points; i++) {

            // derive ray from last to current of polyline
            Point previous_point = point;
            Coordinate previous_coord = coord;

            point = linestring.getPointN(i);
            coord = point.getCoordinate();

            cross_edges.clear();
            cross_nodes.clear();

            // The ray starts at the previous vertex with the segment as its vector, so point plus
            // vector is the current vertex.
            Ray ray = new Ray(previous_coord.x,previous_coord.y, coord.x-previous_coord.x,coord.y-previous_coord.y);
            // make a linestring from ray
            
            coordinates[0] = new Coordinate(ray.point.x, ray.point.y);
            coordinates[1] = new Coordinate(ray.point.x+ray.vector.x, ray.point.y+ray.vector.y);
            LineString ray_linestring = factory.createLineString(coordinates);

            ttree.findCrossingEdgesAndNodes(ray, ray_linestring, cross_edges, cross_nodes);

            // sort nodes by distance
            int num_cross_nodes = cross_nodes.size();
            Vector<Entry<Node>> nvlist = new Vector<Entry<Node>> (num_cross_nodes); // vector of number-value (double-Node)
            
            for (int j=0; j<num_cross_nodes; j++) {
                Node node = cross_nodes.get(j);
                double dx = node.x - previous_coord.x;
                double dy = node.y - previous_coord.y;
                double number = Math.sqrt(dx*dx + dy*dy);
                Entry<Node> entry = new Entry<Node> (new Double(number),node);
                nvlist.add(entry);
            }
            // Sorted by distance from the segment start so crossed nodes are appended in order
            // along it, e.g. nodes at 7.5 and 2.0 are added as 2.0, then 7.5.
            Collections.sort(nvlist);

            // add crossed nodes:
            for (int j=0; j<num_cross_nodes; j++) {
                Entry<Node> entry = nvlist.get(j);
                Node node = entry.value;
                new_points.add(new Point3d(node.x, node.y, node.z));
            }

            // add vertex
            z = getZValue(coord.x, coord.y);
            new_points.add(new Point3d(coord.x, coord.y, z));
             
        }

        // build IndexedLinestripArray

        int vertexCount = new_points.size();
        Point3d[] line_coordinates = new Point3d[vertexCount];
        for (int i=0; i<vertexCount; i++) {
            line_coordinates[i] = new_points.get(i);
        }

        // One strip, indices 0..n-1 in vertex order.
        int indexCount = vertexCount;
        int[] stripIndexCounts = new int[1]; stripIndexCounts[0] = indexCount;
        int[] line_indices = new int[indexCount];
        for (int i=0; i<indexCount; i++) line_indices[i]=i;

       // create IndexedLinestripArray
        line = new IndexedLineStripArray(vertexCount, IndexedLineStripArray.COORDINATES, indexCount, stripIndexCounts);
        line.setCoordinates(0,line_coordinates);
        line.setCoordinateIndices(0,line_indices);
        line.setStripIndexCounts(stripIndexCounts);

        return line;
    }
    
    /**
     * Returns an IndexedFaceSet for the MultiPolygon according to the TIN surface and a z_offset.
     * <p>
     * Triangles partly overlapping/intersecting the Polygon are clipped.
     */
    public IndexedPolygonArray extrude(MultiPolygon polygon, double z_offset, boolean prot) {

        IndexedPolygonArray faceset = null;

        // find triangles which intersect the polygon
        Vector<Triangle> found_triangles = new Vector<Triangle> (1000000);
        ttree.findTriangles(polygon, found_triangles, TQuadTree.SELECTION_BY_INTERSECTION, null);
        
        // looping over triangles
        int num_found_triangles = found_triangles.size();
        
        // prepare quantities for the new surface extrusion
        Vector<Point3d> new_vertices = new Vector<Point3d> (INITIAL_VECTOR_SIZE);
        int num_new_vertices=0;
        Vector<Vector> new_faces = new Vector<Vector>();

        for (int j=0; j<num_found_triangles; j++) {
        
            Triangle tri = found_triangles.get(j);

            // create polygon of the triangle
            Coordinate[] triangle_points = new Coordinate[4];
            triangle_points[0] = new Coordinate(tri.nodes[0].x,tri.nodes[0].y);
            triangle_points[1] = new Coordinate(tri.nodes[1].x,tri.nodes[1].y);
            triangle_points[2] = new Coordinate(tri.nodes[2].x,tri.nodes[2].y);
            triangle_points[3] = new Coordinate(tri.nodes[0].x,tri.nodes[0].y);
            LinearRing triangle_outer_boundary = factory.createLinearRing(triangle_points);
            // A triangle that contains or partly overlaps the polygon is clipped to it; any other
            // found triangle, such as one inside the polygon, is taken whole.
            Polygon triangle_polygon = factory.createPolygon(triangle_outer_boundary, null);
        
            // if triangle contains or overlaps the polygon, add the intersection, otherwise the whole triangle
            if (triangle_polygon.contains(polygon) || triangle_polygon.overlaps(polygon)) {
                // add new polygon, cut with triangle

                Geometry[] intersections = null;

                // if polygon is still MultiPolygon handle all as single Polygons
                try {
                    Polygon[] polys = Utils.toPolygonArray(polygon);
                    
                    intersections = new Geometry[polys.length];

                    for (int i=0; i<polys.length; i++) {
                        intersections[i] = polys[i].intersection(triangle_polygon);
                    }


                } catch (Exception e) {
                }

                Polygon[] intersection_polys = Utils.toPolygonArray(intersections);

                for (int i=0; i<intersection_polys.length; i++) {

                    Polygon poly = intersection_polys[i];
                    LineString exterior_ring = poly.getExteriorRing();
                    Coordinate[] coordinates = exterior_ring.getCoordinates();

                // add new face
                Vector<Integer> new_face = new Vector<Integer>(3);

                // add vertices of the intersection polygon
                for (int l=0; l<coordinates.length-1; l++) {
                    Coordinate c = coordinates[l];
                    // Clipped vertices take this triangle's height at their XY plus z_offset; the
                    // closing ring coordinate, equal to the first, is skipped.
                    double z = tri.getHeight(c.x, c.y)+z_offset;
                    Point3d v = new Point3d(c.x, c.y, z);
                    new_vertices.add(v);
                    new_face.add(new Integer(num_new_vertices++));
                }
                
                new_faces.add(new_face);
                }


            } else {
                Node n0 = tri.nodes[0];
                Node n1 = tri.nodes[1];
                Node n2 = tri.nodes[2];

                Point3d v0 = n0.toPoint3d();
                Point3d v1 = n1.toPoint3d();
                Point3d v2 = n2.toPoint3d();

                v0.z += z_offset;
                v1.z += z_offset;
                v2.z += z_offset;

                // add triangle
                new_vertices.add(v0);
                new_vertices.add(v1);
                new_vertices.add(v2);

                // Whole triangles get three new vertices; no vertex is shared between faces at
                // this stage.
                int index0 = num_new_vertices++;
                int index1 = num_new_vertices++;
                int index2 = num_new_vertices++;

                Vector<Integer> new_face = new Vector<Integer>(3);
                new_face.add(new Integer(index0));
                new_face.add(new Integer(index1));
                new_face.add(new Integer(index2));

                new_faces.add(new_face);
            }
        }

        // convert vector vertices to array
        num_new_vertices = new_vertices.size();
        Point3d[] faceset_vertices = new Point3d[num_new_vertices];
        for (int z=0; z<num_new_vertices; z++) {
            faceset_vertices[z] = new_vertices.get(z);
        }

        // convert vector faces to array
        int num_new_faces = new_faces.size();
        int[][] faceset_faces = new int[num_new_faces][];
        for (int z=0; z<num_new_faces; z++) {
            Vector<Integer> new_face = (Vector<Integer>) new_faces.get(z);
            int num_new_face_vertices = new_face.size();
            faceset_faces[z] = new int[num_new_face_vertices];
            for (int a=0; a<num_new_face_vertices; a++) {
                Integer index = new_face.get(a);
                faceset_faces[z][a] = index.intValue();
            }
        }


        faceset = new IndexedPolygonArray(faceset_vertices, faceset_faces);
        faceset.indexify();

        return faceset;
    }

    /**
     * Inserts polylines and/or closed polygons (breaklines) with heights into the TIN.
     * The vertices of each breakline are inserted as nodes, then consecutive nodes are connected
     * by edges, splitting crossed TIN edges.
     * @param lines
     * @return the edges along the breaklines
     */
   public Vector<Edge> insertBreaklines(Line_3d[] lines) throws Exception {

        // constrained_edges gathers the edges of all segments in breakline order; integrateArea
        // relies on that order when it tests whether they close a ring.
        Vector<Edge> constrained_edges = new Vector<Edge> ();
       
        // Sequence of nodes on each breakline
        int num_brlines = lines.length;
        Breakline brlines[] = new Breakline[num_brlines];
        double full_snapping_distance = snapping_distance;

        try {
            // All vertices of all breaklines are inserted as nodes before any segment is
            // connected.
            for (int i=0; i<num_brlines; i++) {
                Line_3d line = lines[i];

                int num_v = line.vertices.length;
                Vector<Node> nodes_temp = new Vector<Node>(1000);

                int c=0;
                for (int j=0; j<num_v; j++) {
                    Node node = insertNode(line.vertices[j]);
                    // A vertex outside the tree, or dropped by simplify, keeps its place in the
                    // breakline through a node that is not added to nodes.
                    if (node==null) {
                        node = new Node(line.vertices[j].x, line.vertices[j].y, -1);
                    }
                    if (node!=null) {
                        // The breakline height overrides the surface height, also for an existing
                        // node the vertex coincided with.
                        node.z=line.vertices[j].z;

                        // skip duplicate consecutive nodes
                        if (c>0) {
                            Node last_node = nodes_temp.get(c-1);
                            // Exact XY equality; e.g. two vertices that both land on the same
                            // existing node collapse to one, so no zero-length segment is
                            // connected.
                            if (node.x == last_node.x && node.y == last_node.y) {
                                continue;
                            }
                        }
                        nodes_temp.add(node);
                        c++;
                    }
                }

                // build breakline node array
                int num_nodes = nodes_temp.size();
                Node[] nodes = new Node[num_nodes];
                for (int j=0; j<num_nodes; j++) {
                    nodes[j] = nodes_temp.get(j);
                }

                brlines[i] = new Breakline(nodes);

            }

            // Connecting runs with a quarter of the snapping distance, e.g. 0.01 becomes 0.0025;
            // connectNodesByLine and everything it calls see the quartered value until it is
            // multiplied back.
            snapping_distance /= 4.0;

            // insert the breaklines:
            for (int i=0; i<num_brlines; i++) {
                Breakline brline = brlines[i];
                if (brline!=null) {
                    if (brline.nodes!=null) {

                        // connect consecutive breakline nodes
                        int num_nodes = brline.nodes.length;
                        for (int j=0; j<num_nodes-1; j++) {
                            constrained_edges.addAll(connectNodesByLine(brline.nodes[j], brline.nodes[j+1]));
                        }
                    }
                }
            }

            snapping_distance *= 4.0;

        } catch (Exception e) {
            e.printStackTrace();
            snapping_distance = full_snapping_distance;
        }

        debug_mod_br_count++;
        return constrained_edges;
    }


    //DEBUG -------------------------------------
    static int debugConnectNodesByLine=0;
    //DEBUG -------------------------------------

    private Vector<Edge> connectNodesByLine(Node n0, Node n1) throws Exception {

        Vector<Edge> constrained_edges = new Vector<Edge> ();

        // An existing edge between the two nodes is the whole result and nothing is split.
        Edge ce = n0.findEdge(n1);
        if (ce!=null) {
            constrained_edges.add(ce);
            return constrained_edges;
        }

        int id = debug_mod_br_count;

        // init variables

        Vector<Edge>  cross_edges    = new Vector<Edge> ();
        Vector<Node>  cross_nodes   = new Vector<Node> ();

        // run quad tree line search with ray n0 --> n1, get crossed edges and nodes
        Ray ray = new Ray(n0, n1);

        // create linstring for geometric check
        Coordinate[] coordinates = new Coordinate[2];
        coordinates[0] = new Coordinate(ray.point.x, ray.point.y);
        coordinates[1] = new Coordinate(ray.point.x+ray.vector.x, ray.point.y+ray.vector.y);
        LineString line = factory.createLineString(coordinates);

        ttree.findCrossingEdgesAndNodes(ray, line, cross_edges, cross_nodes);

        // subdivide edges:
        int num_cross_edges = cross_edges.size();
        // cross_nodes[i] is the node inserted on cross_edges[i]; the two vectors are read as
        // parallel lists.
        for (int i=0; i<num_cross_edges; i++) {
            Edge edge = cross_edges.get(i);
            Node node = cross_nodes.get(i);
            try {
                // Split without edge swapping, so the topology changes only by the splits and the
                // walk below follows them.
                insertNodeOnEdge(edge,node,false);

            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("TIN.connectNodesByLine2 ERROR: "+e );
            }
        }

        double ray_length = ray.length();
        Node current_node = n0;
        Edge previous_edge = null;

        // follow the edges from n0 in direction of n1
        do {
            // At each node the edge leading in the segment direction within snapping_distance is
            // taken; the collected edges form the breakline.
            Edge edge = current_node.findEdge(ray.vector, snapping_distance);
            if (edge==null) {
                return constrained_edges;
            } else {
                if (edge==previous_edge) {
                    System.err.println("TIN connectNodesByLine2 ERROR 3: edge == previous_edge");
                    break;
                }

                constrained_edges.add(edge);
                current_node = edge.otherNode(current_node);
                if (current_node==n1) {
                    break;
                }
                // compare segment length of further edge connections with ray segment length
                Ray current_ray = new Ray(n0, current_node);

                double current_ray_length = current_ray.length();

                // Every node reached must be closer to n0 than n1 is, e.g. segment length 10 and a
                // node reached at 10.3 ends the walk before it can pass n1.
                if (current_ray_length>=ray_length) { // check to prevent infinite loop
                    System.out.println("TIN connectNodesByLine2 WARNING 1:  current_ray_length >= ray_length");
                    break;
                }
                previous_edge = edge;
            }
        } while (true);

        return constrained_edges;
    }

    
    private boolean connectNodesByLine_bak(Node n0, Node n1) { 

        try {
            Ray ray,last_ray;
            double ray_length;
            double segment_length;
            Edge ce;
            Edge edge;
            Node node,next_node;  // next_node is the last node reached on the line

            // init variables and reset parameters
            next_node = n0;
            ce=n0.findEdge(n1);
            if(ce!=null) { // edge between nodes exists already
                return true;
            }

            //first ray = original line
            
            last_ray = null;
            ray = new Ray(n0, n1);

            // store original length of ray for the z interpolation
            segment_length = ray.length();
            if (segment_length==0.0) {
                System.err.println("ERROR: TIN connectNodesByLine segment_length==0.0");
                return false;
            }

            // find 1st intersected edge/node
            Element elem;
            
            elem = n0.findNextElement(ray.vector, snapping_distance);
            if (elem==null) {
                System.out.println("ERROR: TIN connectNodesByLine element==null");

                return false;
            }
            int c=-1;
            
            do {
                c++;
                if (elem instanceof Edge) {
                    // cross ray with edge
                    edge = (Edge) elem;
                    Point2d edge_p = new Point2d(edge.nodes[0].x, edge.nodes[0].y);
                    Vector2d edge_v = new Vector2d(edge.nodes[1].x - edge.nodes[0].x, edge.nodes[1].y - edge.nodes[0].y);
                    Point2d point_on_edge = VectorUtil.cross(ray.point, ray.vector, edge_p, edge_v, true);
                    if (point_on_edge==null) {
                        System.out.println("TIN connectNodesByLine ERROR:  point_on_edge == null");
                        System.out.println("TIN connectNodesByLine ray.vector = "+ray.vector.x+" "+ray.vector.y);
                        System.out.println("TIN connectNodesByLine edge_v = "+edge_v.x+" "+edge_v.y);
                        return true;
                    }
                    
                    if (point_on_edge.x==ray.point.x && point_on_edge.y==ray.point.y) {
                        System.err.println("WARNING: point_on_edge on ray.point" );
                        return true;
                    }

                    boolean new_node_inserted=false;
                    Node new_node;

                    // Interpolate Z:
                    double l = new Vector2d(point_on_edge.x-n0.x, point_on_edge.y-n0.y).length();
                    // Linear interpolation over planar distance: n0.z 100, n1.z 110, segment
                    // length 10 and a crossing 4 from n0 give 104.
                    double z = n0.z + (l/segment_length)*(n1.z - n0.z);

                    new_node = new Node(point_on_edge.x, point_on_edge.y, z);

                    // insert the new node only if it does not snap to an existing node:
                    if (edge.nodes[0].snap(point_on_edge, snapping_distance)     // snap to left node
                            || edge.nodes[1].snap(point_on_edge, snapping_distance)    // snap to right node
                            || (edge.triangles[0].oppositeNode(edge).snap(new_node, snapping_distance))
                            || (edge.triangles[1].oppositeNode(edge).snap(new_node, snapping_distance))) {
                    } else {
                        if (debug)
                            System.out.println("TIN connectNodesByLine: insertNodeOnEdge");
                        new_node = insertNodeOnEdge(edge, new_node, true);
                        if (new_node==null) System.out.println("TIN connectNodesByLine: new_node == null");
                        new_node_inserted = true;
                    }

                    // get next Element:
                    
                    if (new_node_inserted) {
                        ce = next_node.findEdge(new_node);
                        next_node = new_node;
                        last_ray = ray;
                        ray = new Ray(new_node, n1);
                        elem = new_node.findNextElement(ray.vector, snapping_distance);// find next edge
                    } else if (edge.nodes[0].snap(point_on_edge, snapping_distance)) {
                        // snap direction to left node
                        ce = next_node.findEdge(edge.nodes[0]);
                        next_node = edge.nodes[0];
                        last_ray = ray;
                        ray = new Ray(edge.nodes[0], n1);
                        elem = edge.nodes[0].findNextElement(ray.vector, snapping_distance);
                    } else if (edge.nodes[1].snap(point_on_edge, snapping_distance)) {
                        // snap direction to right node
                        ce = next_node.findEdge(edge.nodes[1]);
                        next_node = edge.nodes[1];
                        last_ray = ray;
                        ray = new Ray(edge.nodes[1], n1);
                        elem = edge.nodes[1].findNextElement(ray.vector, snapping_distance);
                    } else {
                        last_ray = ray;
                        
                        ray = new Ray(new_node, n1);
                        
                        elem = edge.findNextElement(point_on_edge, ray.vector, snapping_distance);
                        
                    }

                    // check if the last node is connected to n1
                    ce = next_node.findEdge(n1);
                    
                    if (ce!=null) return true;

                    if (elem==null) {
                        System.out.println("TIN connectNodesByLine element == null");
                    }
                } else if (elem instanceof Node) {

                    node = (Node) elem;

                    double l = new Vector2d(node.x-n0.x, node.y-n0.y).length();

                    // Linear interpolation:
                    double z = n0.z + (l/segment_length)*(n1.z - n0.z);

                    // set elevation of the node along the line
                    node.z = z;
                    ce = next_node.findEdge(node);
                    next_node = node;

                    ce = node.findEdge(n1);

                    if (ce!=null) return true;

                    // store ray for the check against unterminated loops
                    last_ray = ray;
                    
                    ray = new Ray(node, n1);
                    
                    if (ray.vector.length() > 0.0) {
                        // find next edge / node
                        elem = node.findNextElement(ray.vector,snapping_distance);
                        if (elem==null) System.out.println("TIN insertBreaklines ERROR 2:  next_elem == null");
                    } else {
                        System.out.println("ray.vector.length() == 0.0");
                        return true;
                    }
                } else {
                    System.out.println("TIN connectNodesByLine ERROR: element neither edge nor node: "+elem);
                    return true;
                }

                if (elem instanceof Node) {
                    Node n = (Node) elem;
                    if (n==n1) return true;
                }

                // Geometrical check to prevent unterminated loops
                ray_length = ray.length();
                if (ray_length < snapping_distance) { // remaining line shorter than snapping distance
                    return true;
                }
                if (ray_length >= last_ray.length()) {
                    System.out.println("TIN connectNodesByLine WARNING 3:  ray_length >= last_ray.length(): "+ray_length+ " <= "+ last_ray.length());
                    break;
                }
            } while (true);
            return true;
        } catch (Exception e) { System.err.println( e ); }
        
        return false;
    }

    /**
     * Remove triangle from TIN triangulation
     * @param triangle
     */
    public void removeTriangle(Triangle triangle) {
        // Unlinks triangle from its edges and, across inner edges, from its neighbours; an edge
        // left without triangles is removed, and a corner left without edges leaves nodes.
        for (int i=0; i<3; i++) {
            Edge edge = triangle.edges[i];

            // remove reference from edge to triangle
            int edge_tri_index = edge.indexOfTriangle(triangle);
            if (edge_tri_index!=-1) {
                edge.triangles[edge_tri_index]=null;
            } else {
                System.out.println("TIN.removeTriangle WARNING: edge_tri_index != -1");
            }

            if (!edge.isBoderEdge) {
                // remove reference from adjacent triangle to triangle
                Triangle adjacent = triangle.adjacent[i];
                if (adjacent!=null) {
                    int adjacent_tri_index = adjacent.indexOfAdjacent(triangle);
                    if (adjacent_tri_index!=-1) {
                        adjacent.adjacent[adjacent_tri_index]=null;
                    } else {
                        System.out.println("TIN.removeTriangle WARNING: adjacent_tri_index == -1");
                    }
                }
            }

            // remove edge and nodes if they are not connected to other elements any more; both
            // ends of the edge are tested, so each corner is tested once its last edge is gone
            if (edge.triangles[0]==null && edge.triangles[1]==null) removeEdge(edge);

            for (Node node : edge.nodes)
                if (node.edges.size()==0) removeNode(node);

            // remove triangle from ttree and global list
            ttree.removeTriangle(triangle);
            triangles.remove(triangle);

        }
    }

    /**
     * Remove node form TIN
     * @param node
     */
    public void removeNode(Node node) {
        nodes.remove(node);
    }

    /**
     * Detaches the edge from both end nodes and from edges; triangles that reference it are left
     * as they are.
     */
    public void removeEdge(Edge edge) {
        edge.nodes[0].removeEdge(edge);
        edge.nodes[1].removeEdge(edge);
        edges.remove(edge);
    }

    static int contractEdgeCount = 0;

    /**
     * Contracts the edge according to its contraction pair: node n0 is removed and node n1 is moved
     * to the target position. The two triangles at the edge and two further edges are deleted.
     *
     * @param edge the edge to contract
     * @param deletedEdges receives the two further deleted edges
     * @return 3 if the edge was contracted, 0 otherwise
     */
    public int contractEdge(Edge edge, Edge[] deletedEdges) throws Exception {

        ContractionPair pair = edge.contraction;
        if (pair == null)
            return 0;

        Node n0 = pair.edge.nodes[0];
        Node n1 = pair.edge.nodes[1];
        Node target = pair.target;

        // Both triangles must exist and neither endpoint may be a border node, so a contraction
        // never moves the outline of the TIN.
        if (edge.triangles[0] == null || edge.triangles[1] == null) {

            // if edge is border edge,  --> exclude contraction

            return 0;

        } else {

            // check whether n0 is a border node --> exclude contraction

            if (n0.isBorderNode()) {
                
                return 0;
                
            } 

            // check whether n1 is a border node --> exclude contraction
            if (n1.isBorderNode()) {

                return 0;
            } 

            // the remaining triangles around n0 must neither become flat nor flip when n0 is moved to the target
            
            Vector<Triangle> n0_incidentTriangles = n0.getTriangles();
            // Fold-over test: every other triangle around n0 is rebuilt with n0 replaced by target
            // and must stay non-flat and counter-clockwise. Moving n0 across the far edge of such
            // a triangle turns it clockwise and rejects the contraction.
            int n0_numIncidentTriangles = n0_incidentTriangles.size();
            for (int i=0; i<n0_numIncidentTriangles; i++) {

                Triangle tri = n0_incidentTriangles.get(i);

                // ignore the two triangles incident to the selected edge

                if (tri == edge.triangles[0] || tri == edge.triangles[1])  {

                } else {

                    int it_index_n0 = tri.indexOfNode(n0);
                    if (it_index_n0 == -1) {
                       System.out.println("TIN.contractEdge ERROR: it_index_n0 == -1, should not happen");
                       return 0;
                    }

                    // temporarily create new triangle with one node replaced by the target

                    Triangle test_tri = new Triangle();
                    for (int j=0; j<3; j++)
                        test_tri.nodes[j] = tri.nodes[j];
                    test_tri.nodes[it_index_n0] = target;

                    // temporarily recreate edges:

                    for (int j=0; j<3; j++) {
                        // The test edges are linked to no node and added to no list; they only
                        // complete the temporary triangle.
                        test_tri.edges[j] = new Edge(test_tri.nodes[j], test_tri.nodes[(j+1)%3]);
                    }

                    if (test_tri.isFlat(snapping_distance)) {

                        // triangle test fail --> exclude contraction:

                        return 0;
                    }

                    // test whether the temporarily created triangle has clockwise orientation instead of counter clockwise

                    if (test_tri.ccw() == false) {

                        // triangle test fail --> exclude contraction:

                        return 0;
                    }

                }
            }

            // the same for the remaining triangles around n1

            Vector<Triangle> n1_incidentTriangles = n1.getTriangles();
            int n1_numIncidentTriangles = n1_incidentTriangles.size();
            for (int i=0; i<n1_numIncidentTriangles; i++) {

                Triangle tri = n1_incidentTriangles.get(i);

                // ignore the two triangles incident to the selected edge

                if (tri == edge.triangles[0] || tri == edge.triangles[1]) 

                    continue;

                int it_index_n1 = tri.indexOfNode(n1);

                // temporarily create new triangle with one node replaced by the target

                Triangle test_tri = new Triangle();
                for (int j=0; j<3; j++)
                    test_tri.nodes[j] = tri.nodes[j];

                test_tri.nodes[it_index_n1] = target;

                // temporarily recreate edges:

                for (int j=0; j<3; j++) {
                    test_tri.edges[j] = new Edge(test_tri.nodes[j], test_tri.nodes[(j+1)%3]);
                }

                if (test_tri.isFlat(snapping_distance)) {

                    // triangle test fail --> exclude contraction:

                    return 0;
                }

                // test whether the temporarily created triangle has clockwise orientation instead of counter clockwise

                if (test_tri.ccw() == false) {

                    // triangle test fail --> exclude contraction:

                    return 0;
                }

            }

            int edge_tri_0_index_of_n0 = edge.triangles[0].indexOfNode(n0);
            int edge_tri_0_index_of_n1 = edge.triangles[0].indexOfNode(n1);

            Triangle t0 = null, t1 = null;

            // check triangle orientation:
            // if the difference from the index of the node n0 to node n1 in triangle is +1 (mod 3) then tri0 and tri1 correct
            if (((edge_tri_0_index_of_n0 + 1) % 3) == edge_tri_0_index_of_n1) {
                // t0 is the triangle in which n0 directly precedes n1 counter-clockwise, e.g. n0
                // at index 0 and n1 at index 1; in t1 the order is reversed. This fixes which
                // outer edges touch n0 below.
                t0 = edge.triangles[0];
                t1 = edge.triangles[1];
            } else {
                // otherwise change order of triangles
                t0 = edge.triangles[1];
                t1 = edge.triangles[0];
            }

            // remember some information about the two triangles surrounding the selected edge
            // to reconfigure the neighboring edges and triangles

            int t0_index_e0 = t0.indexOfEdge(edge);
            // In t0, t0_e1 runs from n1 to t0_n2 and t0_e2 from t0_n2 to n0. In t1, t1_e1 runs
            // from n0 to t1_n2 and t1_e2 from t1_n2 to n1. The two edges touching n0, t0_e2 and
            // t1_e1, are deleted because after the merge they would duplicate t0_e1 and t1_e2.
            Edge t0_e1 = t0.edges[(t0_index_e0 + 1) % 3];
            Edge t0_e2 = t0.edges[(t0_index_e0 + 2) % 3];
            Triangle t0_a1 = t0.adjacent[(t0_index_e0 + 1) % 3];
            Triangle t0_a2 = t0.adjacent[(t0_index_e0 + 2) % 3];
            Node t0_n2 = t0.nodes[(t0_index_e0 + 2) % 3];

            int t1_index_e0 = t1.indexOfEdge(edge);
            Edge t1_e1 = t1.edges[(t1_index_e0 + 1) % 3];
            Edge t1_e2 = t1.edges[(t1_index_e0 + 2) % 3];
            Triangle t1_a1 = t1.adjacent[(t1_index_e0 + 1) % 3];
            Triangle t1_a2 = t1.adjacent[(t1_index_e0 + 2) % 3];
            Node t1_n2 = t1.nodes[(t1_index_e0 + 2) % 3];

            // first step = remove 3 edges, 2 triangles and node n0 from topology:

            boolean removed = triangles.remove(t0);
            removed = triangles.remove(t1);

            removed = edges.remove(edge);
            removed = edges.remove(t1_e1);

            // deletedEdges must hold at least two entries; reduceMesh clears the contraction data
            // of both.
            deletedEdges[0] = t1_e1;

            removed = edges.remove(t0_e2);

            deletedEdges[1] = t0_e2;

            removed = nodes.remove(n0);

            // remove triangles of n0 and n1 from spatial index

            Vector<Triangle> n0_triangles = n0.getTriangles();
            // The fans of n0 and n1 leave the quad tree before any node is rewritten or moved;
            // they are added back at the end with their final shape.
            for (int i=0; i<n0_triangles.size(); i++) {
                Triangle n0_ti = n0_triangles.get(i);
                ttree.removeTriangle(n0_ti);
            }

            Vector<Triangle> n1_triangles = n1.getTriangles();
            for (int i=0; i<n1_triangles.size(); i++) {
                Triangle tri = n1_triangles.get(i);
                ttree.removeTriangle(tri);
            }

            n1.removeEdge(edge);

            // move the remaining edges of n0 to n1

            for (int i=0; i<n0.edges.size(); i++) {
                Edge n0_ei =  n0.edges.get(i);

                if (n0_ei == edge || n0_ei == t0_e2 || n0_ei == t1_e1)
                    continue;

                int n0_ei_index_n0 = n0_ei.indexOfNode(n0);
                n0_ei.nodes[n0_ei_index_n0]=n1;
                n1.edges.add(n0_ei);
            }


            // the deleted edges must be removed from the outer nodes

            boolean t0_n2_t0_e2_removed = t0_n2.edges.remove(t0_e2);
            if (!t0_n2_t0_e2_removed) System.out.println("TIN.contractEdge WARNING: could not remove t0_e2 from t0_n2");
            boolean t1_n2_t1_e1_removed =t1_n2.edges.remove(t1_e1);
            if (!t1_n2_t1_e1_removed) System.out.println("TIN.contractEdge WARNING: could not remove t1_e1 from t1_n2");

            // the remaining outer edges now border the outer neighbours

            int t0_e1_index_t0 = t0_e1.indexOfTriangle(t0);
            // t0_e1 now faces t0_a2, the triangle that was across t0_e2, and t1_e2 now faces
            // t1_a1, the one that was across t1_e1.
            t0_e1.triangles[t0_e1_index_t0]=t0_a2;

            int t1_e2_index_t1 = t1_e2.indexOfTriangle(t1);
            if (t1_e2_index_t1!=-1) {
                t1_e2.triangles[t1_e2_index_t1]=t1_a1;
            } else {
                System.out.println("TIN.contractEdge WARNING: t1_e2_index_t1 == -1");
            }

            if (t0_a1!=null) {
                int t0_a1_index_t0 = t0_a1.indexOfAdjacent(t0);
                if (t0_a1_index_t0!=-1) {
                    t0_a1.adjacent[t0_a1_index_t0]=t0_a2;
                } else {
                    System.out.println("TIN.contractEdge WARNING: t0_a1_index_t0 == -1");
                }
            }

            if (t1_a2!=null) {
                int t1_a2_index_t1 = t1_a2.indexOfAdjacent(t1);
                if (t1_a2_index_t1!=-1) {
                    t1_a2.adjacent[t1_a2_index_t1]=t1_a1;
                } else {
                    System.out.println("TIN.contractEdge WARNING: t1_a2_index_t1 == -1");
                }
            }

            // t0_a2 takes t0's place: its n0 corner becomes n1, its reference to the deleted t0_e2
            // becomes t0_e1, and t0_a1 becomes its neighbour.
            if (t0_a2!=null) {
                int t0_a2_index_n0 = t0_a2.indexOfNode(n0);
                if (t0_a2_index_n0!=-1) {
                    t0_a2.nodes[t0_a2_index_n0]=n1;
                } else {
                    System.out.println("TIN.contractEdge WARNING: t0_a2_index_n0 == -1");
                }

                int t0_a2_index_t0_e2 = t0_a2.indexOfEdge(t0_e2);
                if (t0_a2_index_t0_e2!=-1) {
                    t0_a2.edges[t0_a2_index_t0_e2]=t0_e1;
                } else {
                    System.out.println("TIN.contractEdge WARNING: t0_a2_index_t0_e2 == -1");
                }

                int t0_a2_index_t0 = t0_a2.indexOfAdjacent(t0);
                if (t0_a2_index_t0!=-1) {
                    t0_a2.adjacent[t0_a2_index_t0]=t0_a1;
                } else {
                    System.out.println("TIN.contractEdge WARNING: t0_a2_index_t0 == -1");
                }
            }

            if (t1_a1!=null) {
                // When t1_a1 and t0_a2 are the same triangle, its n0 corner was already replaced
                // above and the lookup would find nothing.
                if (t1_a1!=t0_a2)  {
                    int t1_a1_index_n0 = t1_a1.indexOfNode(n0);
                    if (t1_a1_index_n0!=-1) {
                        t1_a1.nodes[t1_a1_index_n0]=n1;
                    } else {
                        System.out.println("TIN.contractEdge WARNING: t1_a1_index_n0 == -1");
                    }
                }
                int t1_a1_index_t1_e1 = t1_a1.indexOfEdge(t1_e1);
                if (t1_a1_index_t1_e1!=-1) {
                    t1_a1.edges[t1_a1_index_t1_e1]=t1_e2;
                } else {
                    System.out.println("TIN.contractEdge WARNING: t1_a1_index_t1_e1 == -1");
                }
                
                int t1_a1_index_t1 = t1_a1.indexOfAdjacent(t1);
                if (t1_a1_index_t1!=-1) {
                    t1_a1.adjacent[t1_a1_index_t1]=t1_a2;
                } else {
                    System.out.println("TIN.contractEdge WARNING: t1_a1_index_t1 == -1");
                }

            }

            // replace n0 by n1 in all triangles that referenced n0
            
            for (int i=0; i<n0_triangles.size(); i++) {
                Triangle n0_ti = n0_triangles.get(i);
                int n0_ti_index_n0 = n0_ti.indexOfNode(n0);
                if (n0_ti_index_n0!=-1) 
                    n0_ti.nodes[n0_ti_index_n0]=n1;
            }

            // move n1 to the target position:
            n1.x = target.x;
            n1.y = target.y;
            n1.z = target.z;

            // the quadric of n1 is the sum of both quadrics
            Matrix4d q = new Matrix4d();
            // The surviving node carries the sum Q0 + Q1, so the error of both merged nodes
            // accumulates through later contractions.
            q.add(n0.quadric, n1.quadric);
            n1.quadric = q;

            // recompute the contractions of the edges at n1
            int numN1Edges =  n1.edges.size();
            // n1 moved and its quadric changed, so every contraction pair at n1 is stale and is
            // recomputed; reduceMesh does not re-sort its list afterwards.
            for (int i=0; i<numN1Edges; i++) {
                Edge e = n1.edges.get(i);
                e.computeContraction(snapping_distance);
            }

            // reinsert the triangles of n1 into the spatial index
            n1_triangles = n1.getTriangles();
            int num_n1_triangles = n1_triangles.size();
            for (int i=0; i<num_n1_triangles; i++) {
                Triangle n1_ti = n1_triangles.get(i);
                ttree.addTriangle(n1_ti);
            }

            // 3 counts the contracted edge plus the two deleted ones; reduceMesh subtracts this
            // from its edge count.
            return 3;
        }


    }


    /**
     * Removes the node and the triangles around it and fills the hole with a new triangulation.
     */
    public void decimateNode(Node node) {

        Vector<Triangle> triangles_to_be_removed = null;

        // The hole is triangulated while the node's fan is still intact, since
        // getHoleTriangulation walks that fan.
        Triangle hole_triangles[] = getHoleTriangulation(node);
        if (hole_triangles==null) {
            System.err.println("TIN.decimateNode ERROR: hole_triangles == null");
            return;
        }
        int num_hole_triangles = hole_triangles.length;

        try {
            triangles_to_be_removed = new Vector<Triangle> ();

            // collect the triangles at the edges of the node
            int num_edges = node.edges.size();
            for (int i=0; i<node.edges.size(); i++) {
                Edge edge = node.edges.get(i);
                for (int j=0; j<2; j++) {
                    Triangle edge_tri = edge.triangles[j];
                    if (edge_tri!=null) {
                        if (!triangles_to_be_removed.contains(edge_tri)) {
                            triangles_to_be_removed.add(edge_tri);
                        }
                    }
                }
            }

            // remove triangles from TIN
            int num_triangles_to_be_removed = triangles_to_be_removed.size();
            // After removal, each edge on the hole outline keeps only its outer triangle, leaving
            // one null slot that a new triangle fills below.
            for (int i=0; i<num_triangles_to_be_removed; i++) {
                removeTriangle(triangles_to_be_removed.get(i));
            }

            // add triangles to TIN

            for (int i=0; i<num_hole_triangles; i++) {

                Triangle triangle = hole_triangles[i];

                for (int j=0; j<3; j++) {

                    Node tri_node = triangle.nodes[j];
                    int    tri_next_node_index = (j+1)%3;
                    Node tri_next_node = triangle.nodes[tri_next_node_index];

                    //create new link to existing edge or make new edge
                    Edge edge = tri_node.findEdge(tri_next_node);

                    if (edge!=null) {
                        // The free slot is the null one; the other slot holds the triangle across
                        // the edge, which may be an outer triangle or a hole triangle added just
                        // before.
                        int    edge_index_tri = edge.indexOfTriangle(null);
                        int    edge_index_other_tri = edge.indexOfOtherTriangle(null);
                        edge.triangles[edge_index_tri] = triangle;
                        triangle.edges[j] = edge;

                        Triangle adjacent = edge.triangles[edge_index_other_tri];
                        int    adjacent_index_tri = adjacent.indexOfEdge(edge);
                        adjacent.adjacent[adjacent_index_tri] = triangle;
                        triangle.adjacent[j] = adjacent;

                    } else {
                        // A new inner edge of the hole; its second side is filled when the
                        // neighbouring hole triangle finds it through findEdge.
                        edge = new Edge();
                        triangle.edges[j] = edge;
                        edge.nodes[0] = tri_node;
                        edge.nodes[1] = tri_next_node;
                        edge.triangles[0] = triangle;
                        edge.triangles[1] = null; // there is no other triangle
                        tri_node.insertEdge(edge);
                        tri_next_node.insertEdge(edge);
                        edges.add(edge);
                        triangle.adjacent[j] = null;
                    }

                }

                // for debugging adjacency relations between the newly added Triangles and Edges:
                for (int j=0; j < 3; j++ ) {

                    Triangle adjacent = triangle.adjacent[j];
                    Edge edge = triangle.edges[j];
                    if (adjacent!=null) {
                        if (adjacent.indexOfAdjacent(triangle)==-1) {
                            System.out.println("TIN.decimateNode: triangle " + i + ": adjacent " + j + " not properly connected");
                        }
                        if (edge.indexOfTriangle(adjacent)==-1) {
                            System.out.println("TIN.decimateNode: triangle " + i + ": edge to adjacent " + j + " not properly connected");
                        }
                        if (adjacent.indexOfEdge(edge)==-1) {
                            System.out.println("TIN.decimateNode: triangle " + i + ": adjacent to edge " + j + " not properly connected");
                        }
                    }
                }

                triangles.add(triangle);
                ttree.addTriangle(triangle);
            }

        } catch (Exception e) {
            e.printStackTrace();

            Vector obj = new Vector<Object> ();
            // add triangles to debug output
            obj.addAll(triangles_to_be_removed);
            for (int i=0; i<num_hole_triangles; i++) {
                obj.add(hole_triangles[i]);
            }
            obj.add(node);
            // add edges to debug output
            for (int i=0; i<node.edges.size(); i++) {
                obj.add(node.edges.get(i));
            }
            SVGDebugger debugger = new SVGDebugger(this);
            debugger.debugObjects("decimateNode_ERROR_" + node + "_", obj);
        }
    }

    /**
     * Returns the sum of the squared distances of the node to the planes of the hole triangulation.
     * @see #getHoleTriangulation
     */
    public double getQuadraticError(Node node) {
        double error = 0;

        Triangle hole_triangles[] = getHoleTriangulation(node);
        if (hole_triangles==null) {
            System.err.println("TIN.getQuadraticError ERROR: hole_triangles == null");
            // Without a hole triangulation the node counts as having the largest possible error.
            return Double.MAX_VALUE;
        }

        int num_hole_triangles = hole_triangles.length;
        for (int i=0; i<num_hole_triangles; i++) {
            Triangle tri = hole_triangles[i];
            // distance from node to the plane of the triangle
            Plane tri_plane = tri.computePlane();
            // Plane equation evaluated at the node; its square is the squared distance when (a, b,
            // c) has unit length, e.g. distances 0.5 and 1.0 sum to 1.25.
            double D = tri_plane.a*node.x+ tri_plane.b*node.y + tri_plane.c*node.z + tri_plane.d;
            error+=D*D;
        }

        return error;
    }


    /**
     * Triangulates the polygon formed by the outer edges of the triangles around the node.
     *
     * @param node
     * @return the triangles filling the hole, or null on failure
     */
    private Triangle[] getHoleTriangulation(Node node) {

        Triangle[] hole_triangles = null;
        Vector<Node> poly_nodes = new Vector<Node> ();
        boolean border_node=false;
        Vector<Triangle> debug_tris = new Vector<Triangle> ();
        Vector<Triangle> debug_hole_tris = new Vector<Triangle> ();

        try {
            Triangle triangle;
            Edge edge, outer_edge;
            int    tri_index_of_outer_edge;
            int    tri_index_of_next_edge;
            int    tri_index_of_previous_edge;
            Node next_node,previous_node;

            //find starting triangle from the first edge of the node:
            edge = node.edges.get(0);
            // The node needs at least one edge; get(0) throws otherwise and the catch yields a
            // null result.
            Triangle first_triangle = edge.triangles[0];
            if (first_triangle==null) first_triangle = edge.triangles[1];
            if (first_triangle==null) {
                System.err.println("TIN.getHoleTriangulation first_triangle == null");

                Vector obj = new Vector<Object> ();
                obj.add(node);
                for (int i=0; i< node.edges.size(); i++) {
                    obj.add(node.edges.get(i).triangles[0]);
                    obj.add(node.edges.get(i).triangles[1]);
                }
                obj.addAll(node.edges);
                SVGDebugger debugger = new SVGDebugger(this);
                debugger.debugObjects("getHoleTriangulation_first_triangle" + node + "_" + border_node, obj);

                return null;
            }
            // poly_nodes collects the ring around node, starting with the ends of the edge
            // opposite node in the first triangle, in counter-clockwise order.
            Edge first_outer_edge = first_triangle.oppositeEdge(node); // take the edge opposite the node
            tri_index_of_outer_edge = first_triangle.indexOfEdge(first_outer_edge);
            tri_index_of_next_edge = (tri_index_of_outer_edge+1)%3;

            poly_nodes.add(first_triangle.nodes[tri_index_of_outer_edge]);
            poly_nodes.add(first_triangle.nodes[tri_index_of_next_edge]);
            debug_tris.add(first_triangle);

            // followup to next triangle via adjacent edge, take opposite edge and so on...
            triangle = first_triangle;
            outer_edge = first_outer_edge;

            // Crosses to the next triangle through the node's edge that follows the outer edge and
            // appends that triangle's next ring node, until the ring returns to its first entry.
            do {
                edge = triangle.edges[tri_index_of_next_edge];
                triangle = edge.otherTriangle(triangle);
                // No neighbour means node lies on the TIN border; the ring is then an open fan,
                // completed from the other side below.
                if (triangle==null) {
                    // border reached
                    border_node=true;
                    break;
                }
                debug_tris.add(triangle);
                outer_edge = triangle.oppositeEdge(node);

                tri_index_of_outer_edge = triangle.indexOfEdge(outer_edge);
                tri_index_of_next_edge = (tri_index_of_outer_edge+1)%3;
                next_node = triangle.nodes[tri_index_of_next_edge];

                if (poly_nodes.get(0)==next_node) {
                    // end of polygon boundary reached
                    break;
                }

                poly_nodes.add(next_node);
            } while (true);

            // if the border is reached, follow the other direction from the first triangle
            if (border_node) {
                triangle = first_triangle;
                outer_edge = first_outer_edge;
                tri_index_of_outer_edge = triangle.indexOfEdge(outer_edge);
                tri_index_of_previous_edge = tri_index_of_outer_edge-1;
                if (tri_index_of_previous_edge==-1) tri_index_of_previous_edge=2;

                do {
                    edge = triangle.edges[tri_index_of_previous_edge];
                    triangle = edge.otherTriangle(triangle);
                    if (triangle==null) {
                        break;
                    }
                    debug_tris.add(triangle);

                    outer_edge = triangle.oppositeEdge(node);
                    tri_index_of_outer_edge = triangle.indexOfEdge(outer_edge);
                    tri_index_of_previous_edge = tri_index_of_outer_edge-1;
                    if (tri_index_of_previous_edge==-1) tri_index_of_previous_edge=2;
                    previous_node = triangle.nodes[tri_index_of_outer_edge];

                    // Nodes found walking backwards are prepended so poly_nodes stays in ring
                    // order.
                    poly_nodes.add(0, previous_node);

                } while (true);
            }

            // create hole Polygon
            int num_poly_nodes = poly_nodes.size();
            Point2d[] hole_points = new Point2d[num_poly_nodes];
            for (int i=0; i<num_poly_nodes; i++) {
                Node n = poly_nodes.get(i);
                hole_points[i] = new Point2d(n.x, n.y);
            }

            // retriangulation
            int [][] hole_indices = PolygonTriangulator.triangulate(hole_points);

            // The outline is triangulated in 2D; each index triple refers to positions in
            // poly_nodes.
            if (hole_indices==null) {
                System.err.println("TIN.getHoleTriangulation hole_indices == null");
                return null;
            }
            // create new triangles
            int num_triangles = hole_indices.length;
            hole_triangles = new Triangle[num_triangles];
            for (int i=0; i<num_triangles; i++) {

                Triangle tri = new Triangle();

                int[] tri_indices = hole_indices[i];

                tri.nodes = new Node[3];
                for (int j=0; j<3; j++) {
                    // New triangles get nodes only; decimateNode links their edges and neighbours.
                    tri.nodes[j] = poly_nodes.get(tri_indices[j]);
                }

                hole_triangles[i] =tri;

                debug_hole_tris.add(tri);
            }

            return hole_triangles;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hole_triangles;
    }

    public Line_3d[] getConstrainedEdges() {

        Vector<Line_3d> lines_temp = new Vector<Line_3d> ();

        int num_edges = edges.size();
        for (int i=0; i<num_edges; i++) {

            Edge edge = edges.get(i);
            // Each constrained edge becomes its own two-point line; consecutive edges are not
            // joined.
            if (edge.isConstrained()) {

                Point3d[] vertices = new Point3d[2];
                vertices[0] = edge.nodes[0].toPoint3d();
                vertices[1] = edge.nodes[1].toPoint3d();
                Line_3d line = new Line_3d(vertices);

                lines_temp.add(line);
            }
        }

        int num_lines = lines_temp.size();
        Line_3d[] lines = new Line_3d[num_lines];
        for (int i=0; i<num_lines; i++) {
            lines[i] = lines_temp.get(i);
        }

        return lines;
    }
    
    /**
     * @return a vector containing all border edges of the TIN
     */
    public Vector<Edge> getBorderEdges() {
        
        // Collected by scanning edges, so the result is not in ring order, unlike the border_edges
        // field.
        Vector<Edge> outer_edges = new Vector<Edge> (100);

        int num_edges = edges.size();
        for (int i=0; i<num_edges; i++) {
            Edge edge = edges.get(i);
            if (edge.isBoderEdge) {
                outer_edges.add(edge);
            }
        }

        return outer_edges;
    }

    /**
     * Reduces the number of vertices by edge contraction according to quadric error metrics.
     *
     * @param contractionTargetPercentage fraction of the edges that shall remain
     * @param contractionTargetQuadraticError only edges with a lower contraction error are contracted
     */
    public void reduceMesh(float contractionTargetPercentage, float contractionTargetQuadraticError) {
        
        try {
            System.out.print("Map3DCreator.createMap compute quadrics for all nodes.. ");
            int numNodes = nodes.size();
            // Every node needs its quadric before any contraction pair is computed.
            for (int i=0; i<numNodes; i++) {
                Node n = nodes.get(i);
                n.computeQuadric();
            }
            System.out.println("done.");

            {
                int i=0;

                System.out.print("Map3DCreator.createMap computing contraction pairs.. ");
                long cont_time0 = System.currentTimeMillis();
                int numEdges = edges.size();

                Vector<SortItem> sortList = new Vector<SortItem> (numEdges); // holds all contractable SortItem objects  (Edges)
                HashMap<Edge, SortItem> hashmap = new HashMap<Edge, SortItem> (numEdges);

                int count=0;
                // compute the contraction of all inner edges
                for (i=0; i<numEdges; i++) {

                    Edge edge = edges.get(i);
                    
                    // Border edges and edges touching a border node are never candidates, matching
                    // contractEdge's own refusal.
                    if (edge.isBoderEdge || edge.nodes[0].isBorderNode() || edge.nodes[1].isBorderNode())
                        continue;

                    edge.computeContraction(snapping_distance);

                    float error;
                    if (edge.contraction != null) {
                        error=edge.contraction.error;
                    } else {
                        // An edge without a contraction pair sorts with the largest possible
                        // error.
                        error = Float.MAX_VALUE;
                    }
                    
                    SortItem item = new SortItem(error, edge, count);
                    sortList.add(item);
                    hashmap.put(edge, item);
                    count++;
                }
                long cont_time1 = System.currentTimeMillis();
                System.out.println("computing contraction pairs took " + (cont_time1-cont_time0)/1000.0 + " sec.");

                int sortList_size = sortList.size();
                System.out.println("sortList_size " + sortList_size);

                long sort_time0 = System.currentTimeMillis();
                // The sort implementation is loaded by name at run time; a missing class throws
                // into the catch below before anything is decimated.
                SortAlgorithm algorithm = (SortAlgorithm) Class.forName("util.FastQSortAlgorithm4").newInstance();
                algorithm.sort(sortList);
                long sort_time1 = System.currentTimeMillis();
                System.out.println("sorting took " + (sort_time1-sort_time0)/1000.0 + " sec.");

                System.out.println("Map3DCreator.createMap start decimating mesh");
                System.out.println("Map3DCreator.createMap num edges before " + numEdges);

                long dec_time0 = System.currentTimeMillis();

                Edge[] removedEdges = new Edge[2];
                Vector<Edge> debug_removed_edges = new Vector<Edge> ();

                // e.g. 10000 edges and 0.6 give a target of 6000; decimation stops once the count
                // drops below it.
                int contractionTargetNumEdges = (int)(numEdges*contractionTargetPercentage);

                boolean targetNumEdgesFulfilled = false;
                boolean allTargetsFulfilled = false;

                // A single pass over the list is made.
                int maxRounds = 1;
                int round=0;
                while (!allTargetsFulfilled && round<maxRounds) {
                    System.out.println("round " + round);
                    boolean modified = false;

                    // iterate all edges
                    for (int top=sortList.size()-1; top>5 && !targetNumEdgesFulfilled; top--) {
                        // Entries are visited from the end of the list down to index 6, so the
                        // first six are never contracted; null entries are items already used.
                        SortItem item = sortList.get(top);
                        if (item==null) continue;
                        Edge edge = (Edge) item.value;

                        if (edge.contraction==null) continue;
                        if (edge.contraction.error<contractionTargetQuadraticError) {

                            int numDeletedEdges = contractEdge(edge, removedEdges);

                            edge.contraction=null;

                            if (numDeletedEdges>0) {
                                // The two deleted edges may still sit lower in the list; clearing
                                // their pair makes the loop skip them.
                                removedEdges[0].contraction=null;
                                removedEdges[1].contraction=null;
                            }

                            numEdges-=numDeletedEdges;
                            modified=true;

                            sortList.set(top,null); // remove contraction item

                            if (numEdges<contractionTargetNumEdges) {
                                targetNumEdgesFulfilled=true;
                            }
                        }
                    }

                    if (!modified) {
                        // no modification done any more, stop iterative simplification
                        allTargetsFulfilled=true;
                    }

                    round++;
                }

                long dec_time1 = System.currentTimeMillis();
                System.out.println("decimating mesh took " + (dec_time1-dec_time0)/1000.0 + " sec.");

                System.out.println("Map3DCreator.createMap num edges after " + edges.size());
            }

            System.out.println("Map3DCreator.createMap finished");
        } catch (Exception e) {
            System.out.println("Map3DCreator.createMap aborted due to following error:");
            e.printStackTrace();
        }
    }

    static int debug_mod_br_count   = 0; static int debug_mod_area_count = 0; static int debug_mod_point_count = 0;
    
    public int getTriangulationMode() {
        return triangulationMode;
    }

    public void setTriangulationMode(int triangulationMode) {
        this.triangulationMode = triangulationMode;
    }

    public void clip(Envelope clip) {
        try {
            // insert four lines as breaklines
            Point3d[][] vertices = new Point3d[4][2];
            // Each side is a separate two-vertex breakline with surface heights at its ends; a
            // corner outside the TIN gets -1 from getZValue.
            vertices[0][0] = new Point3d(clip.getMinX(), clip.getMinY(), 0);
            vertices[0][0].z = getZValue(vertices[0][0]);
            vertices[0][1] = new Point3d(clip.getMaxX(), clip.getMinY(), 0);
            vertices[0][1].z = getZValue(vertices[0][1]);
            vertices[1][0] = new Point3d(clip.getMaxX(), clip.getMinY(), 0);
            vertices[1][0].z = getZValue(vertices[1][0]);
            vertices[1][1] = new Point3d(clip.getMaxX(), clip.getMaxY(), 0);
            vertices[1][1].z = getZValue(vertices[1][1]);
            vertices[2][0] = new Point3d(clip.getMaxX(), clip.getMaxY(), 0);
            vertices[2][0].z = getZValue(vertices[2][0]);
            vertices[2][1] = new Point3d(clip.getMinX(), clip.getMaxY(), 0);
            vertices[2][1].z = getZValue(vertices[2][1]);
            vertices[3][0] = new Point3d(clip.getMinX(), clip.getMaxY(), 0);
            vertices[3][0].z = getZValue(vertices[3][0]);
            vertices[3][1] = new Point3d(clip.getMinX(), clip.getMinY(), 0);
            vertices[3][1].z = getZValue(vertices[3][1]);
            
            Line_3d[] lines = new Line_3d[4];
            lines[0] = new Line_3d(vertices[0]);
            lines[1] = new Line_3d(vertices[1]);
            lines[2] = new Line_3d(vertices[2]);
            lines[3] = new Line_3d(vertices[3]);          
            
            insertBreaklines(lines);

            int numTriangles = triangles.size();
            Vector<Triangle> removeTriangles = new Vector<Triangle> (numTriangles);
            for (int i=0; i<numTriangles; i++) {
                Triangle tri = triangles.get(i);
                Point center = tri.getCenter2D();
                // After the outline is inserted, every triangle whose centre lies outside clip is
                // removed.
                if (!clip.contains(center.getX(), center.getY())) {
                    removeTriangles.add(tri);
                }
            }
            
            int numRemoveTriangles = removeTriangles.size();
            for (int i=0; i<numRemoveTriangles; i++) {
                Triangle tri = removeTriangles.get(i);
                if (tri!=null) {
                    removeTriangle(tri);
                } else {
                    System.out.println("TIN.clip WARNING: tri == null");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRemoveBoundaryTriangles(boolean removeBoundaryTriangles) {
        this.removeBoundaryTriangles = removeBoundaryTriangles;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

}
