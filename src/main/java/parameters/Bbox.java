/*
 * Stores an axis-aligned rectangle as four public doubles and tests whether a 2D point lies within
 * it, edges included; the constructors and setters only assign values, so nothing keeps min below
 * max.
 */
package parameters;

import javax.vecmath.Point2d;

import org.apache.log4j.Logger;

/*
 * Class for a bounding-box
 */
public class Bbox{
	
	private static final Logger log = Logger.getLogger(Bbox.class);
	
	public double minx = 0;
	public double miny = 0;
	public double maxx = 0;
	public double maxy = 0;
	
	public Bbox(){
	}
	
	public Bbox(double minX, double minY, double maxX, double maxY){
		setMinx(minX);
		setMiny(minY);
		setMaxx(maxX);
		setMaxy(maxY);
	}
	
	/**
	 * @param p
	 * @return true if Point is inside of the Bounding-Box, else false
	 */
	public boolean inside(Point2d p){
		// All four comparisons are inclusive: for the box (0,0,10,10), point (10,5) is inside and
		// (10.1,5) is not; if minx exceeds maxx, no point passes.
		if (p.x >= this.getMinx() &&
			p.x <= this.getMaxx() &&
			p.y >= this.getMiny() &&
			p.y <= this.getMaxy()) 
		{
			return true;
		}
		else {
			return false;
		}
	}
	public double getMaxx() {
			return maxx;
	}
	public void setMaxx(double maxx) {
		this.maxx = maxx;
	}
	public double getMaxy() {
		return maxy;
	}
	public void setMaxy(double maxy) {
		this.maxy = maxy;
	}
	public double getMinx() {
		return minx;
	}
	public void setMinx(double minx) {
		this.minx = minx;
	}
	public double getMiny() {
		return miny;
	}
	public void setMiny(double miny) {
		this.miny = miny;
	}
	
	public String toString(){
		String out = "";
		out = "minX-Value: "+getMinx()+", minY-Value: "+getMiny()+", "
		+"maxX-Value: "+getMaxx()+", maxY-Value: "+getMaxy();
		
		return out;
	}
}
