/*
 * Writes SVG snapshots of a triangulated surface for visual debugging, one method per situation.
 * Each method configures an SVGExporter's stroke, paint and outlined flag before every group of
 * shapes, exports the highlighted items and usually the TIN's quadtree, and then writes the result
 * to a file. Most methods read the shared TIN field. debugObjects instead draws whatever mixed
 * list it is given.
 */
package surface;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import export.SVGExporter;

import geometry.Circle;
import geometry.Line_3d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import util.VRFileWriter;

public class SVGDebugger {
	
/**
 * TIN whose ttree quadtree, outer edges and constrained edges the methods draw; the no-argument
 * constructor leaves it null, and debugObjects is the only method that never reads it.
 */
private TIN tin=null;
	
	public SVGDebugger(TIN tin) {
		this.tin=tin;
	}
	
	public SVGDebugger() {
	}
	
	public void debugSVG() {
		String filename = "C:/test/tin/tin.svg";
		// The SVG is built in memory through a StringWriter chain, and its text is taken only
		// after exporter.close(), so anything the exporter emits on closing is part of the string
		// written to disk.
		StringWriter stringwriter = new StringWriter();
		BufferedWriter bufferedwriter = new BufferedWriter(stringwriter);
		PrintWriter pw = new PrintWriter(bufferedwriter);
		SVGExporter exporter = new SVGExporter(pw);
		exporter.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.outlined = true;
		exporter.setPaint(Color.black);
		exporter.export(tin.ttree);
		exporter.close();
		VRFileWriter.write(filename, stringwriter.toString());
		System.out.println("SVG File written");
	}
	
	public void debuginsertNode(Point3d p) {
		// Math.random()*1000 gives a fractional value such as 412.73..., so repeated calls
		// normally produce differently named files instead of overwriting one.
		String filename = "C:/test/tin/debuginsertNode_" + (Math.random()*1000) + ".svg";
		SVGExporter exporter = new SVGExporter(filename);
		// The point is drawn first in a red stroke of width 5, then the tree in width 1 black; in
		// SVG, later elements are painted over earlier ones.
		exporter.setStroke(new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.outlined = true;
		exporter.setPaint(Color.red);
		exporter.export(p);
		exporter.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.setPaint(Color.black);
		exporter.export(tin.ttree);
		exporter.closeAndWriteToFile();
		System.out.println("SVG File written");
	}
	
	public void debugintegrateArea(Geometry geo,String filename) {
		SVGExporter exporter = new SVGExporter(filename);
		exporter.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.outlined = true;
		exporter.setPaint(Color.red);	
		// toPolygonArray returns null when the geometry is neither a polygon nor a collection,
		// hence the null check; null entries are skipped as well.
		Polygon[] area_polys = Utils.toPolygonArray(geo);
		if (area_polys != null) {
			for (int i=0; i<area_polys.length ; i++) {
				Polygon poly = area_polys[i];
				if (poly != null) exporter.export(poly);
			}
		}
		exporter.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.setPaint(Color.black);
		exporter.export(tin.ttree);
		exporter.closeAndWriteToFile();
		System.out.println("SVG File written");
	}
	
	public void debugTriangles(String c,int d,Vector<Triangle> triangles) {
		// Uses the same file-name pattern as debugConstrainedEdges, so for equal c and d the later
		// of the two calls replaces the other's file.
		String filename = "C:/test/tin/TIN.debugConstrainedEdges_" + c + "_" + d + ".svg";
		SVGExporter exporter = new SVGExporter(filename);
		exporter.setStroke(new BasicStroke((float)0.4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		// The triangles are exported first in yellow with outlined switched off, and the tree is
		// then drawn over them as thin black outlines.
		exporter.outlined = false;
		exporter.setPaint(Color.yellow);	
		if (triangles!=null) {
			for(int i=0;i<triangles.size();i++) {
				Triangle tri = triangles.get(i);
				if (tri!=null) {
					exporter.export(tri);
				}
			}
		}
		exporter.outlined = true;
		exporter.setStroke(new BasicStroke((float)0.2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.setPaint(Color.black);
		exporter.export(tin.ttree);
		exporter.closeAndWriteToFile();
		System.out.println("SVG File written");
	}
	
	public void debugConstrainedAndOuterEdges(int i) {
		// The parameter only numbers the file; only the outer boundary polygon is drawn, in a
		// thick magenta stroke, without the tree.
		String filename = "C:/test/tin/debugConstrainedEdges" + i + ".svg";
		SVGExporter exporter = new SVGExporter(filename);
		exporter.outlined = true;
		exporter.setStroke(new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.setPaint(Color.magenta);	
		Polygon poly = tin.getOuterEdgesAsPolygon();
		exporter.export(poly);
		exporter.closeAndWriteToFile();
		System.out.println("SVG File written");
	}
	
	/**
	 * Each object is tested against every supported type, and every branch sets its own outlined
	 * flag, paint and stroke, so settings left by the previous object never carry over; objects of
	 * any other type are skipped.
	 */
	public void debugObjects(String c,Vector objects) {
		String filename = "C:/test/tin/debugObjects.debug" + c + ".svg";
		SVGExporter exporter = new SVGExporter(filename);
		exporter.setStroke(new BasicStroke((float)0.4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.outlined = true;
		exporter.setPaint(Color.black);
		for (int i=0;i<objects.size();i++) {
			Object obj = objects.get(i);
			if (obj instanceof Triangle) {
				exporter.outlined = false;
				exporter.setPaint(Color.green);
				// The layer colour's x, y, z become red, green, blue in Color(float,float,float),
				// which accepts only values from 0 to 1 and throws otherwise; green remains when
				// the triangle has no layer.
				if (((Triangle)obj).layer!=null) {
					Color3f col = ((Triangle)obj).layer.color;
					exporter.setPaint(new Color(col.x,col.y,col.z));
				}
				exporter.setStroke(new BasicStroke((float)0.002506, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				exporter.export((Triangle)obj);
				exporter.outlined = true;
				exporter.setPaint(Color.gray);
				// All three edges are drawn over the triangle: constrained ones magenta at width
				// 0.01, about four times the 0.002506 width of the gray unconstrained ones.
				for (int j=0;j<3;j++) {
					if (((Triangle)obj).edges[j].isConstrained()) {
						exporter.setPaint(Color.magenta);	
						exporter.setStroke(new BasicStroke((float)0.01, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
					} 
					else {
						exporter.setPaint(Color.gray);	
						exporter.setStroke(new BasicStroke((float)0.002506, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
					}
					exporter.export(((Triangle)obj).edges[j]);
				}
			}
			if (obj instanceof TQuadTree) {
				exporter.outlined = true;
				exporter.setPaint(Color.gray);
				exporter.setStroke(new BasicStroke((float)0.00051, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				exporter.export((TQuadTree)obj);
			}
			if (obj instanceof Node) {
				exporter.outlined = true;
				exporter.setPaint(Color.red);
				exporter.setStroke(new BasicStroke((float)0.503, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				exporter.export((Node)obj);
			}
			if (obj instanceof Edge) {
				exporter.outlined = true;
				exporter.setPaint(Color.blue);
				exporter.setStroke(new BasicStroke((float)0.0025003, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				exporter.export((Edge)obj);
			}	
			if (obj instanceof Ray) {
				exporter.outlined = true;
				exporter.setPaint(Color.orange);
				exporter.setStroke(new BasicStroke((float)0.00053, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				exporter.export((Ray)obj);
			}
			if (obj instanceof TIN) {
				exporter.outlined = true;
				exporter.setPaint(Color.black);
				exporter.setStroke(new BasicStroke((float)0.0002053, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				exporter.export((TIN)obj);
			}
			if (obj instanceof Line_3d[]) {
				exporter.outlined = true;
				exporter.setPaint(Color.green);
				exporter.setStroke(new BasicStroke((float)0.053, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				exporter.export((Line_3d[])obj);
			}
			if (obj instanceof Polygon) {
				exporter.outlined = true;
				exporter.setPaint(Color.red);
				exporter.setStroke(new BasicStroke((float)0.053, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				exporter.export((Polygon)obj);
			}
			if (obj instanceof Circle) {
				exporter.outlined = true;
				exporter.setPaint(Color.red);
				exporter.setStroke(new BasicStroke((float)0.00053, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				exporter.export((Circle)obj);
			}
		}
		
		exporter.closeAndWriteToFile();
		System.out.println("SVG File written: " + filename);
	}

	public void debugConstrainedEdges(String c,int d,Triangle t0,Triangle t1) {
		String filename = "C:/test/tin/TIN.debugConstrainedEdges_" + c + "_" + d + ".svg";
		SVGExporter exporter = new SVGExporter(filename);
		exporter.setStroke(new BasicStroke((float)0.4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.outlined = true;
		exporter.setPaint(Color.red);
		// Drawing order is constrained edges in red, then the tree in thin black, then t0 green
		// and t1 cyan at stroke width 10.1 with outlined off, so the two given triangles end up on
		// top.
		Line_3d[] lines = tin.getConstrainedEdges();
		if (lines!=null) {
			for (int i=0; i<lines.length;i++) {
				Line_3d line = lines[i];
				if (line!=null) exporter.export(line);
			}
		}
		exporter.setStroke(new BasicStroke((float)0.1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.setPaint(Color.black);
		exporter.export(tin.ttree);
		exporter.setStroke(new BasicStroke((float)10.1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		exporter.outlined = false;
		exporter.setPaint(Color.green);	
		if (t0!=null) exporter.export(t0);
		exporter.setPaint(Color.cyan);	
		if (t1!=null) exporter.export(t1);
		exporter.closeAndWriteToFile();
		System.out.println("SVG File written");
	}
}
