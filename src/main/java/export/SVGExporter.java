package export;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import geometry.Circle;
import geometry.Line_3d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

import surface.Edge;
import surface.Node;
import surface.Ray;
import surface.TIN;
import surface.TQuadTree;
import surface.Triangle;

import util.VRFileWriter;

/**
 * SVGExporter exports geometries to svg documents.
 * 
 * The SVGExporter class is a wrapper for the Batik SVG generator.
 * 
 * Currently SVGExporter can export the following geometrytypes:
 * Polygon, Envelope, Triangle, Edge, Ray, TIN, TQuadTree, Circle, Line,
 * Node, Point2d, Point3d directly and GeometryCollection, Array of Line.
 * 
 */

public class SVGExporter
{
 
  /**
   * Set only by the filename constructor; closeAndWriteToFile needs both this and stringwriter.
   */
  private String      filename           = null;
  private Writer          writer;
  private StringWriter    stringwriter;
  private SVGGraphics2D   svg_generator;
  private Rectangle2D     clip_region;
  private Color           backgroundcolor;

  public boolean      outlined    = false;
  public double       scale_x     = 10;
  public double       scale_y     = 10;
  /**
   * Subtracted from every coordinate before the float cast. Floats near 3.4 million are 0.25
   * apart, so shifting first keeps small detail: 3400012.3 minus 3400000 leaves 12.3.
   */
  public Point2d      offset      = new Point2d(3400000, 5600000);
  /**
   * Half the side of a point marker: 0.1 draws a 0.2 by 0.2 square centered on the point.
   */
  public double       point_size  = 0.1;
  
  /**
   * Creates a new SVGExporter object for a specific file
   * 
   * @param filename  the name of the file where the svg document 
   *                  will be stored to
   */
  public SVGExporter(String filename)
  {
    stringwriter = new StringWriter();
    BufferedWriter bufferedwriter = new BufferedWriter(stringwriter);
    this.filename = filename;
    // All output collects in stringwriter until closeAndWriteToFile copies it to the file.
    this.writer = new PrintWriter(bufferedwriter);
    init();
  }

  /**
   * Creates a new SVGExporter object for a specific writer object
   * 
   * @param writer
   * a writer that should be used to store the svg document
   */
  public SVGExporter(Writer writer)
  {
    // filename and stringwriter stay null here, so only close may be used to finish.
    this.writer = writer;
    init();
  }

  private void init()
  {
    // On failure the error is only printed and svg_generator stays null, so every later draw call
    // throws NullPointerException.
    try
    {
        // Get a DOMImplementation
        DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();

        // Create an instance of org.w3c.dom.Document
        Document document = domImpl.createDocument(null, "svg", null);
        // Create an instance of the SVG Generator
        svg_generator = new SVGGraphics2D(document);
        svg_generator.setPaint(Color.black);
        // The background is filled only if a clip region was set before init; the paint is then
        // left at the background color.
        if (clip_region != null)
        {
          svg_generator.setClip(clip_region);
          if (backgroundcolor != null)
          {
            System.out.println("filling background");
            svg_generator.setPaint(backgroundcolor);
            svg_generator.fill(clip_region);
          }
        }
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }
  }
  
  /**
   * closes the svg document and write to file.
   */
  public void closeAndWriteToFile()
  {
		// close must run first so the generator has streamed into stringwriter. This works only
		// after the filename constructor.
		close();
		VRFileWriter.write(filename, stringwriter.toString());
  }

  /**
   * closes the svg document. 
   */
  public void close()
  {
    try
    {
		    // Finally, stream out SVG to the writer
		    boolean useCSS = true; // we want to use CSS style attributes
		    if (writer != null)
		    {
		      // With useCSS true, Batik writes styles as a CSS style attribute rather than as
		      // separate presentation attributes.
		      svg_generator.stream(writer, useCSS);
		    }
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }
  }

  /**
   * sets color that should be used to colorize the geometries.
   * 
   * @param color  color that should used to paint the geometries.
   */  
  public void setPaint(Color color)
  {
    svg_generator.setPaint(color);
  }

  /**
   * sets the style of lines.
   * 
   * @param stroke  style
   */  
  public void setStroke(BasicStroke stroke)
  {
	  svg_generator.setStroke(stroke);
  }

  /**
   * Exports a GeometryCollection object, all included Geometry items
   * should be of type Polygon to be fully exported.
   * 
   * @param geometrycollection  the GeometryCollection to export
   */
  public void export(GeometryCollection geometrycollection)
  {
    // Nested collections are walked recursively, including MultiPolygon, which JTS models as a
    // GeometryCollection. Points and lines are reported and skipped.
    int num_geometries = geometrycollection.getNumGeometries();
    for (int k = 0; k < num_geometries; k++)
    {
      Geometry geo = geometrycollection.getGeometryN(k);

      // handle standard geometries, currently only polygons
      // geometrycollections are handled recursively
      if (geo instanceof com.vividsolutions.jts.geom.Polygon)
      {
        com.vividsolutions.jts.geom.Polygon poly = (com.vividsolutions.jts.geom.Polygon)geo;
        export(poly);
      }
      else if (geo instanceof GeometryCollection)
      {
        export( (GeometryCollection) geo);
      }
      else
      {
        System.out.println("SVGExporter export unsupported geometry: " + geo);
      }
    }
  }

  /**
   * Exports a Polygon
   * 
   * @param polygon  polygon to export
   */
  public void export(com.vividsolutions.jts.geom.Polygon polygon)
  {
    if (polygon == null)
    {
      return;
    }
    // Each ring is a subpath of its own. JTS rings repeat the first coordinate at the end, so the
    // loop stops before it and closePath draws the last edge. The even-odd rule leaves the holes
    // unfilled. A single coordinate draws nothing.
    Coordinate[] coords = polygon.getCoordinates();

    if (coords.length > 1)
    {
		  GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		  for (int r = 0; r <= polygon.getNumInteriorRing(); r++)
		  {
		    coords = (r == 0 ? polygon.getExteriorRing() : polygon.getInteriorRingN(r - 1)).getCoordinates();
		    polyline.moveTo( (float) (coords[0].x - offset.x),
		                     (float) (coords[0].y - offset.y));
		    for (int k = 1; k < coords.length - 1; k++)
		    {
		      float x = (float) (coords[k].x - offset.x);
		      float y = (float) (coords[k].y - offset.y);
		      polyline.lineTo(x, y);
		    }
		    polyline.closePath();
		  }
	  
		  if (outlined)
		  {
		    svg_generator.draw(polyline);
		  }
		  else
		  {
		    svg_generator.fill(polyline);
		  }
    }
  }
  
   /**
   * Creates an Ellipse2D from a Circle and draws it
   * @param circle the circle to export
   */
  public void export(Circle circle)
  {
    // Ellipse2D takes the top-left corner and the size: radius 5 around (20,30) becomes a 10 by 10
    // box at (15,25), before the offset.
    svg_generator.draw(new Ellipse2D.Double(circle.center.x-offset.x-circle.radius,circle.center.y-offset.y-circle.radius,circle.radius*2,circle.radius*2));
  }
  
  /**
   * exports a square of the envelope
   * @param env the envelope to export
   */
  public void export(Envelope env)
  {
    if (env == null)
    {
      return;
    }

	  GeneralPath polyline = new GeneralPath();
	  // Corners run min/min, min/max, max/max, max/min; closePath adds the fourth side.
	  polyline.moveTo( (float) (env.getMinX() - offset.x),
	                   (float) (env.getMinY() - offset.y));
	  polyline.lineTo( (float) (env.getMinX() - offset.x),
	                   (float) (env.getMaxY() - offset.y));
	  polyline.lineTo( (float) (env.getMaxX() - offset.x),
	                   (float) (env.getMaxY() - offset.y));
	  polyline.lineTo( (float) (env.getMaxX() - offset.x),
	                   (float) (env.getMinY() - offset.y));
	  polyline.closePath();
  
	  if (outlined)
	  {
	    svg_generator.draw(polyline);
	  }
	  else
	  {
	    svg_generator.fill(polyline);
	  }
  }

  /**
   * Exports a Triangle
   * 
   * @param tri  triangle to export
   */
  public void export(Triangle tri)
  {
    if (tri == null)
    {
      return;
    }

	  GeneralPath polyline = new GeneralPath();
	  // Expects exactly three nodes; the third edge comes from closePath.
	  polyline.moveTo( (float) (tri.nodes[0].x - offset.x),
	                   (float) (tri.nodes[0].y - offset.y));
	  for (int k = 1; k < 3; k++)
	  {
	    float x = (float) (tri.nodes[k].x - offset.x);
	    float y = (float) (tri.nodes[k].y - offset.y);
	    polyline.lineTo(x, y);
	  }
	  polyline.closePath();
	  
	  if (outlined)
	  {
	    svg_generator.draw(polyline);
	  }
	  else
	  {
	    svg_generator.fill(polyline);
	  }
  }
  
  /**
   * exports a array of lines
   * 
   * @param lines  lines to export
   */
  public void export(Line_3d[] lines)
  {
    System.out.println("SVGExporter.export Line_3d[]");
  	if (lines == null)
  	{
  		return;
  	}
  	
  	for (int k = 0; k < lines.length; k++)
  	{
  		export(lines[k]);
  	}
  	
  }
  
  /**
   * exports a line
   * 
   * @param line  line to export
   */
  public void export(Line_3d line)
  {
    System.out.println("SVGExporter.export Line_3d");
  	if (line == null)
  	{
  		return;
  	}
  	
		GeneralPath polyline = new GeneralPath();
		// Needs at least one vertex, and z is ignored. The line stays open, and the shape is always
		// stroked whatever outlined says.
		polyline.moveTo( (float) (line.vertices[0].x - offset.x),
		                 (float) (line.vertices[0].y - offset.y));
		for (int k = 1; k < line.vertices.length; k++)
		{
		  float x = (float) (line.vertices[k].x - offset.x);
		  float y = (float) (line.vertices[k].y - offset.y);
		  polyline.lineTo(x, y);
		}

		svg_generator.draw(polyline);
  }

  /**
   * exports a node as a rectangular
   * 
   * @param node  node to export
   */
  public void export(Node node)
  {
    if (outlined)
    {
	    // Square of side 2*point_size centered on the node.
	    svg_generator.draw(new Rectangle2D.Double(node.x-offset.x-point_size,node.y-point_size-offset.y,point_size*2,point_size*2));
    }
    else
    {
	    svg_generator.fill(new Rectangle2D.Double(node.x-offset.x-point_size,node.y-point_size-offset.y,point_size*2,point_size*2));
    }
  }

  /**
   * exports a geometry point a rectangular
   * 
   * @param node  node to export
   */
  public void export(Point2d node)
  {
    if (outlined)
    {
	    svg_generator.draw(new Rectangle2D.Double(node.x-offset.x-point_size,node.y-point_size-offset.y,point_size*2,point_size*2));
    }
    else
    {
	    svg_generator.fill(new Rectangle2D.Double(node.x-offset.x-point_size,node.y-point_size-offset.y,point_size*2,point_size*2));
    }
  }
  
  public void export(Point3d node)
  {
    if (outlined)
    {
	    svg_generator.draw(new Rectangle2D.Double(node.x-offset.x-point_size,node.y-point_size-offset.y,point_size*2,point_size*2));
    }
    else
    {
	    svg_generator.fill(new Rectangle2D.Double(node.x-offset.x-point_size,node.y-point_size-offset.y,point_size*2,point_size*2));
    }
  }
  
  /**
   * exports a TIN
   * 
   * @param tin  tin to export
   */
  public void export(TIN tin)
  {
  	// Stays true after return, so later polygon and point exports are outlined too. Edges are
  	// always stroked anyway.
  	outlined = true;
  	int num_edges = tin.edges.size();
  	for (int i = 0; i < num_edges; i++)
  	{
  		Edge e = tin.edges.get(i);
  		export(e);   	
  	}
  }

  /**
   * exports a TQuadTree
   * 
   * @param ttree  TQuadTree to export
   */
  public void export(TQuadTree ttree)
  {
  GeometryFactory fact = new GeometryFactory();
  // toGeometry returns a Polygon only for an envelope with both width and height. A zero-size one
  // yields a Point or LineString, and the cast throws.
  Geometry geo = fact.toGeometry(ttree.envelope);
  export((Polygon) geo);
  		
  	// The tree's own box uses the caller's paint. Gray is set afterwards and stays for children
  	// and later calls.
  	setPaint(java.awt.Color.gray);

  	// A node with sub_trees must hold four of them, and its own triangles are then not drawn.
  	if (ttree.sub_trees != null)
  	{
  		for (int i = 0; i < 4; i++)
  		{
  			export(ttree.sub_trees[i]);
  		}
  		return;
  	}

  	if (ttree.triangles != null)
  	{
			int num_triangles = ttree.triangles.size();
			for (int i = 0; i < num_triangles; i++)
			{
				Triangle t = ttree.triangles.get(i);
				export(t);   	
			}
			return;
  	}
  }

  /**
   * exports a Edge
   * 
   * @param edge  Edge to export
   */
  public void export(Edge edge)
  {
		GeneralPath polyline = new GeneralPath();
		// Only nodes[0] and nodes[1] are used; the segment is stroked regardless of outlined.
		polyline.moveTo( (float) (edge.nodes[0].x - offset.x),
		                 (float) (edge.nodes[0].y - offset.y));
		polyline.lineTo( (float) (edge.nodes[1].x - offset.x),
		                 (float) (edge.nodes[1].y - offset.y));
		svg_generator.draw(polyline);
  }
  
  /**
   * exports a Ray as a line from its point along its vector
   * 
   * @param ray  Ray to export
   */
  public void export(Ray ray)
  {
		GeneralPath polyline = new GeneralPath();
		polyline.moveTo( (float)(ray.point.x - offset.x),
		                 (float)(ray.point.y - offset.y));
		// The end point is point plus vector, so the vector sets the drawn length: point (10,0)
		// with vector (2,3) ends at (12,3) before the offset.
		polyline.lineTo( (float)(ray.point.x - offset.x + ray.vector.x),
		                 (float)(ray.point.y - offset.y + ray.vector.y));
		svg_generator.draw(polyline);
  }
}
