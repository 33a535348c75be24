/*
 * Spatial index over triangles that splits its rectangular envelope into four quadrant children
 * once a leaf grows too full. Triangles are pushed down to every child whose envelope they
 * intersect, so a triangle can live in several leaves. Point queries descend only into children
 * containing the point, and the geometric queries descend into children whose envelope geometry
 * meets the query. Leaves then test their triangles directly. The root's envelope must be assigned
 * before it can split or answer queries.
 */
package surface;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import export.SVGExporter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Vector;

import javax.vecmath.Point3d;

public class TQuadTree {
	
	/**
	 * Selection modes for findTriangles; any other value selects nothing.
	 */
	public static int SELECTION_BY_INTERSECTION = 1;
	public static int SELECTION_BY_CENTER = 2;
	
	/**
	 * A node is either a leaf (sub_trees null, triangles holding its entries) or an inner node
	 * (four children, triangles set back to null after the split).
	 */
	public TQuadTree[] sub_trees = null;
	public Vector<Triangle> triangles = null;
	
	public Envelope envelope;
	public int level;
	public TQuadTree parent = null; 
	
	/**
	 * A leaf splits when it holds more than 100 triangles and its level is at most max_level;
	 * leaves below that depth keep growing without limit.
	 */
	private final int MAX_TRIANGLES_IN_LEAF = 100;
	public int max_level = 20;
	
	/**
	 * Snapping tolerance for findElement and findCrossingEdgesAndNodes; children created in a
	 * split copy it.
	 */
	public double snapping_distance=0.05;
	public boolean debug = false;
	
	/**
	 * Holds the vector most recently passed to findTriangles, kept by reference.
	 */
	public Vector found;
	
	private Geometry envelope_geometry;
	
	/**
	 * t, t_ext and t_sext are scratch fields overwritten by every search, so two searches running
	 * at once on the same node would interfere.
	 */
	private Triangle t;
	private Envelope t_ext;
	private Envelope t_sext;
	
	private Envelope[] sub_envelopes;
	
	private GeometryFactory factory;
	
	public TQuadTree(double snapping_distance) {
		this.snapping_distance = snapping_distance;
		factory = new GeometryFactory();
	}
	
	public void setMaxLevel(int max_level) {
		this.max_level = max_level;
	}
	
	public void setDebug(boolean debug) {
		this.debug=debug;
		if (sub_trees!=null) {
			for (int i=0;i<4;i++) {
				sub_trees[i].setDebug(debug);
			}
		}
	}
	
	/**
	 * The envelope polygon is built on the first call and cached; later changes to envelope are
	 * not reflected in it.
	 */
	public Geometry getGeometry() {
		if (envelope_geometry==null) {
			envelope_geometry = factory.toGeometry(envelope);
		}
		return envelope_geometry;
	}

	/**
	 * Descends into each child whose envelope the triangle intersects, so one triangle can reach
	 * up to four leaves; in a leaf it is appended and may trigger a split.
	 */
	public void addTriangle(Triangle tri) throws Exception{
		if (sub_trees != null) {
			for (int i=0 ; i<4 ; i++) {
				if (tri.intersects(sub_trees[i].envelope)) sub_trees[i].addTriangle(tri);
			}
		}
		else {
			if (triangles==null) triangles = new Vector<>();
			triangles.add(tri);
			
			int num_triangles = triangles.size();
			// split the leaf into four quadrants once it holds too many triangles
			if (num_triangles > MAX_TRIANGLES_IN_LEAF && level<=max_level) {
				if (debug) {
					for (int l=0;l<level;l++) System.out.print(" ");
				}
				if (debug)System.out.println(level+": " +num_triangles);
				
				double x1=envelope.getMinX();
				double x2=envelope.getMaxX();
				double y1=envelope.getMinY();
				double y2=envelope.getMaxY();
				double mx=(x1+x2)/2;
				double my=(y1+y2)/2;

				sub_envelopes = new Envelope[4];
				sub_envelopes[0]=new Envelope(x1,mx,y1,my);
				sub_envelopes[1]=new Envelope(mx,x2,y1,my);
				sub_envelopes[2]=new Envelope(x1,mx,my,y2);
				sub_envelopes[3]=new Envelope(mx,x2,my,y2);

				sub_trees = new TQuadTree[4];
				for (int i=0 ; i<4 ; i++) {
					sub_trees[i] = new TQuadTree(snapping_distance);
					sub_trees[i].setMaxLevel(max_level);
					sub_trees[i].envelope = sub_envelopes[i];
					sub_trees[i].level = level+1;
					sub_trees[i].parent = this;
					sub_trees[i].debug = debug;
				}

				// Every triangle of the leaf, including the one just added, is re-added through
				// addTriangle, so a crowded child can split again at once; clearing triangles
				// afterwards turns this node into an inner node.
				for (int i=0 ; i<num_triangles ; i++) {
					t = triangles.get(i);
					t_ext = t.getEnvelope();

					for (int j=0 ; j<4 ; j++) {
						if (t.intersects(sub_trees[j].envelope)) sub_trees[j].addTriangle(t);
					}
				}

				triangles = null;
			}
		}
	}
	
	/**
	 * Visits only children whose envelope the triangle intersects; a leaf reports the result of
	 * Vector.remove, and a leaf that has no triangle list reports true.
	 */
	public boolean removeTriangle(Triangle tri) {
		boolean result = true;
		if (sub_trees != null) {
			for (int i=0 ; i<4 ; i++) {
				if (tri.intersects(sub_trees[i].envelope)) result = result && sub_trees[i].removeTriangle(tri);
			}
		}
		else {
			if (triangles!=null) {
				result = triangles.remove(tri);
			}
		}
		return result;
	}
	
	public Triangle findTriangle(Point3d p) {
		Triangle found_tri=null;
		// Envelope.contains includes the border, so a point on a shared quadrant edge is inside
		// two children; the first child, in order 0 to 3, holding a containing triangle wins. The
		// result is null when p lies outside this envelope or no triangle contains it.
		if (envelope.contains(p.x, p.y)) {
			if (sub_trees != null) {
				for (int i=0 ; i<4 ; i++) {
					found_tri = sub_trees[i].findTriangle(p);
					if (found_tri!=null) break;
				}
			}
			else {
				if (triangles != null) {
					int num_triangles = triangles.size();
					for (int i=0 ; i<num_triangles ; i++) {
						t = triangles.get(i);
						if (t.contains(p)) {
							found_tri = t;
							break;
						}
					}
				}
				else {
					System.out.println("ERROR: findTriangle: sub_trees && triangles == null");
				}
			}
		}
		return found_tri;
	}
	
	/**
	 * Within each leaf triangle, in list order, a node within snapping distance wins over an edge,
	 * and an edge over the interior; a point near a vertex is therefore returned as that Node even
	 * when it also lies inside the triangle.
	 */
	public Element findElement(Point3d p) throws Exception {
		Element found_elem=null;
		
		if (envelope.contains(p.x, p.y)) {
			if (sub_trees != null) {
				for (int i=0 ; i<4 ; i++) {
					found_elem = sub_trees[i].findElement(p);
					if (found_elem!=null) break;
				}
			}
			else {
				if (triangles != null) {
					int num_triangles = triangles.size();
					for (int i=0 ; i<num_triangles ; i++) {
						t = triangles.get(i);
						t_ext = t.getEnvelope();
						// triangle extent grown by the snapping distance
						t_sext = new Envelope( t_ext.getMinX()-snapping_distance, t_ext.getMaxX()+snapping_distance, t_ext.getMinY()-snapping_distance, t_ext.getMaxY()+snapping_distance );
						if (t_sext.contains(p.x,p.y)) {
							if (t.nodes[0].snap(p,snapping_distance)) {
								return t.nodes[0];
							}
							if (t.nodes[1].snap(p,snapping_distance)) {
								return t.nodes[1];
							}
							if (t.nodes[2].snap(p,snapping_distance)) {
								return t.nodes[2];
							}								
							if (t.edges[0].snap(p,snapping_distance)) {
								return t.edges[0];
							}
							if (t.edges[1].snap(p,snapping_distance)) {
								return t.edges[1];
							}
							if (t.edges[2].snap(p,snapping_distance)) {
								return t.edges[2];
							}
							if (t.contains(p)) {
								return t;
							}
						}
						
					}
				}
			}
		}
		return found_elem;
	}
	
	public void findCrossingEdgesAndNodes(Ray ray,LineString ray_line,Vector<Edge> found_edges,Vector<Node> found_nodes) {		
		
		if (sub_trees != null) {
			for (int i=0 ; i<4 ; i++) {
				// Children whose envelope geometry does not meet the ray line are pruned.
				if (sub_trees[i].getGeometry().intersects(ray_line)) {
					sub_trees[i].findCrossingEdgesAndNodes(ray,ray_line,found_edges,found_nodes);
				}
			}
		}
		else {	
			if (triangles != null) {
				Triangle triangle;
				int num_triangles = triangles.size();

				for (int i=0 ; i<num_triangles ; i++) {
					triangle = triangles.get(i);
					if (triangle!=null) {
						Point3d tri_intersection_points[] = triangle.getIntersectionPoints(ray);
						if (tri_intersection_points!=null) {
							// Intersection point j is paired with edges[j].
							for (int j=0 ; j<3 ; j++) {
								Point3d p = tri_intersection_points[j];
								if (p!=null) {
									// Crossings within snapping distance of a vertex are skipped;
									// otherwise the edge is recorded once, together with a Node at
									// the crossing, so both vectors grow in step and, if they
									// start aligned, found_nodes[i] is the crossing on
									// found_edges[i].
									if (!triangle.nodes[0].snap(p, snapping_distance) && !triangle.nodes[1].snap(p, snapping_distance)  && !triangle.nodes[2].snap(p, snapping_distance) ) {
										Edge edge = triangle.edges[j];
										if (!found_edges.contains(edge)) {
											found_edges.add(edge);
											found_nodes.add(new Node(p.x,p.y,p.z));
										}
									}
								}
							}
						}
					}
					else {
						System.out.println("TQuadTree findTriangles triangle==null");
					}
				}
			}
			else {
				System.out.println("TQuadTree findTriangles triangles==null should not happen");
			}
		}
	}
	
	public void findTriangles(Geometry area, Vector<Triangle> found, int selection_method, MultiPolygon exclude_area) {
		// found is shared across the whole recursion; the contains check below keeps a triangle
		// stored in several leaves from being added more than once.
		this.found = found;
		
		if (sub_trees != null) {
			for (int i=0 ; i<4 ; i++) {
				Geometry sub_envelope_geometry = sub_trees[i].getGeometry();
				if (sub_envelope_geometry.intersects(area)) {
					sub_trees[i].findTriangles(area, found, selection_method, exclude_area);
				}
			}
		}
		else {	
			if (triangles != null) {
				Triangle triangle;
				Point centroid;
				int num_triangles = triangles.size();
				boolean select;

				for (int i=0 ; i<num_triangles ; i++) {
					triangle = triangles.get(i);
					if (triangle!=null) {

						if (!found.contains(triangle)) {
							if (triangle.nodes[0]==null) {
								System.out.println("TQuadTree findTriangles triangle.nodes[0] == null, invalid triangle!");
								// This return ends the scan of this leaf only; sibling quadrants
								// are still searched.
								return;
							}

							select = false;
							
							Polygon triangle_polygon = triangle.getPolygon();
							if (selection_method==SELECTION_BY_INTERSECTION) {
								if (triangle_polygon.intersects(area)) {
									select = true;
								}
							}
							else if (selection_method==SELECTION_BY_CENTER){
								// Selection by centre uses the 2D centroid: it is rejected when it
								// lies inside any polygon of exclude_area and selected otherwise
								// when area contains it. Selection by intersection ignores
								// exclude_area.
								centroid = triangle.getCenter2D();
								
								if (exclude_area!=null) {
									boolean in_hole = false;
									int num_polys = exclude_area.getNumGeometries();
									for (int j=0;j<num_polys;j++) {
										Polygon poly = (Polygon) exclude_area.getGeometryN(j);
										if (poly.contains(centroid)) {
											in_hole = true;
											break;
										}
									}
									if (in_hole) select = false;
									else if (area.contains(centroid)) select = true;									
								}
								else {
									if (area.contains(centroid)) select = true;
								}													
							}
							if (select) {
								found.add(triangle);
							}																					
						}
					}
					else {
						System.out.println("TQuadTree findTriangles triangle==null");
					}
				}
			}
		}
	}
	
	/**
	 * Returns the leaf whose envelope contains p, with the first child in order 0 to 3 winning on
	 * shared borders, or null when p lies outside this node.
	 */
	public TQuadTree findTQuadTree(Point3d p) {
		TQuadTree found=null;
		if (envelope.contains(p.x, p.y)) {
			if (sub_trees != null) {
				for (int i=0 ; i<4 ; i++) {
					found = sub_trees[i].findTQuadTree(p);
					if (found!=null) break;
				}
			}
			else {
				found = this;
			}
		}
		return found;
	}

	// ----------------------------------------------------
	// DEBUG
	// ----------------------------------------------------  
	public void writeInFile(String filename){
	}
	
	private void debugFindElement(Point3d p) {
		String filename = "C:/test/tin/debugFindElement_" + (Math.random()*1000) + ".svg";
		SVGExporter exporter = new SVGExporter(filename);
		exporter.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.outlined = true;
		exporter.setPaint(Color.black);
		exporter.export(this);
		exporter.setStroke(new BasicStroke(10, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.setPaint(Color.red);
		exporter.export(p);
		exporter.closeAndWriteToFile();
		System.out.println("SVG File written");
	}
	
}
