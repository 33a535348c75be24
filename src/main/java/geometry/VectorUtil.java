package geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * A class for different vector calculation and manipulation
 *
 */
public class VectorUtil {

	/**
	* Calculate the cross point of the first vector 
	* defined by the point p0 and the direction v0
	* and the second vector defined by the point p1 and the direction v1.
	* The height of the cross point is taken along the second vector.
	* 
	* @param	p0		source point
	* @param  v0	direction of the first vector
	* @param	p1		source point
	* @param  v1	direction of the second vector
	* @param	point_on_edges	if true, the cross point must lie within both vectors
	* @return	cross point or null, if they do not cross
	*/ 
	public static Point3d cross(
			Point2d p0, Vector2d v0,
			Point3d p1, Vector3d v1,
			boolean point_on_edges)
		throws Exception {
			
		Point3d cross = null;
		Point2d p1_temp = new Point2d(p1.x,p1.y);
		Vector2d v1_temp = new Vector2d(v1.x,v1.y);
		// Only x and y take part in the intersection. The height is added afterwards from the
		// second vector.
		Point2d cross_temp = VectorUtil.cross(p0,v0,p1_temp,v1_temp,point_on_edges);
		
		if (cross_temp != null) {
			// x != x is true only for NaN. This is only reported, and the NaN point is still used
			// below.
			if (cross_temp.x != cross_temp.x || cross_temp.y != cross_temp.y)
				System.out.println("VectorUtil.cross M error: "+cross_temp);
			double b = 0;
			// Solve for b with the larger of v1.x and v1.y, so a zero or tiny component is never
			// the divisor. Example: p1=(0,0,10), v1=(4,2,6), cross point (2,1) gives b=2/4=0.5 and
			// z=10+0.5*6=13.
			if (Math.abs(v1.x)>Math.abs(v1.y))
				b = (cross_temp.x-p1.x)/v1.x;
			else
				b = (cross_temp.y-p1.y)/v1.y;
			cross = new Point3d(p1.x+b*v1.x,p1.y+b*v1.y,p1.z+b*v1.z);
			if (cross.x != cross.x || cross.y != cross.y || cross.z != cross.z) {
				System.out.println("VectorUtil.cross result error: "+cross);
				System.out.println("M: "+cross_temp);
				System.out.println("p1: "+p1.x+" "+p1.y);
				System.out.println("v1: "+v1.x+" "+v1.y);								
				System.out.println("b: "+b);								
			}
		}
		return cross; 
	}
	/**
	* Calculate the cross point of the first vector 
	* defined by the point p0 and the direction v0
	* and the second vector defined by the point p1 and the direction v1
	* 
	* @param	p0		source point
	* @param  v0	direction of the first vector
	* @param	p1		source point
	* @param  v1	direction of the second vector
	* @param	point_on_edges	if true, the cross point must lie within both vectors
	* @return	cross point or null, if they don't cross
	*/ 
	public static Point2d cross(
		Point2d p0, Vector2d v0,
		Point2d p1, Vector2d v1,
		boolean point_on_edges) throws Exception {
		Point2d M = null;
		//special cases
		if (v0.x == 0) {
			// Two vertical vectors are parallel and give null, even when they lie on the same
			// line.
			if (v1.x == 0) return null;
			double b = (p0.x-p1.x)/v1.x;
			double a = (p1.y+b*v1.y-p0.y)/v0.y;
			// The comparisons are negated so that a NaN parameter also fails the check and gives
			// null.
			if (point_on_edges && (!(a >= 0) || !(a <= 1) || !(b >= 0) || !(b <= 1)))
				return null;
			M = new Point2d(p0.x+a*v0.x,p0.y+a*v0.y); 
		}
		else if (v0.y == 0) {
			// Two horizontal vectors are parallel and give null.
			if (v1.y == 0) return null;
			double b = (p0.y-p1.y)/v1.y;						
			double a = (p1.x+b*v1.x-p0.x)/v0.x;
			if (point_on_edges && (!(a >= 0) || !(a <= 1) || !(b >= 0) || !(b <= 1)))
				return null;			
			M = new Point2d(p0.x+a*v0.x,p0.y+a*v0.y);						
		}
		else if (v1.x == 0) {			
			double a = (p1.x-p0.x)/v0.x;				
			double b = (p0.y+a*v0.y-p1.y)/v1.y;
			if (point_on_edges && (!(b >= 0) || !(b <= 1) || !(a >= 0) || !(a <= 1)))
				return null;
			M = new Point2d(p1.x+b*v1.x,p1.y+b*v1.y);
		}
		else if (v1.y == 0) {
			double a = (p1.y-p0.y)/v0.y;				
			double b = (p0.x+a*v0.x-p1.x)/v1.x;
			if (point_on_edges && (!(b >= 0) || !(b <= 1) || !(a >= 0) || !(a <= 1)))
				return null;
			M = new Point2d(p1.x+b*v1.x,p1.y+b*v1.y);
		}
		else { //general case
			// The two component equations are divided by v0.x and v0.y, then subtracted. Example:
			// p0=(0,0), v0=(2,2), p1=(0,2), v1=(2,-2) gives z=1, n=2, b=0.5, a=0.5 and M=(1,1).
			// Parallel vectors make n zero.
			double z = ((p1.y-p0.y)/v0.y-(p1.x-p0.x)/v0.x);
			double n = (v1.x/v0.x-v1.y/v0.y);
			double b = z/n;
			double a = (p1.x+b*v1.x-p0.x)/v0.x;	
			if (point_on_edges && (!(b >= 0) || !(b <= 1) || !(a >= 0) || !(a <= 1)))
				return null;				
			M = new Point2d(p1.x+b*v1.x,p1.y+b*v1.y);					
		}
		if (M != null) {
			// NaN is only printed. M is still returned.
			if (M.x != M.x || M.y != M.y) {
				System.out.println("ERROR: VectorUtil cross: M.x = "+M.x+", M.y = "+M.y);
				System.out.println("p0 = "+p0.x+" "+p0.y);
				System.out.println("v0 = "+v0.x+" "+v0.y);	
				System.out.println("p1 = "+p1.x+" "+p1.y);
				System.out.println("v1 = "+v1.x+" "+v1.y);									
			}
		}
		return M;
	}
	
	/**
	* Check whether the vector v0 starting at p0 crosses the upright vector
	* starting at p1 with the y-component v1y
	*
	* @param p0    left down
	* @param v0    the left halfEdge
	* @param p1    arbitrary point
	* @param v1y   the y-component of the upright vector 
	*
	**/

	public static boolean crossVertical(Point2d  p0, Vector2d v0, Point2d  p1, double v1y) {
		// A vertical v0 never counts as crossing, even where it overlaps the upright vector.
		if (v0.x == 0) {
			return false;
		} 
		double a = (p1.x-p0.x)/v0.x;				
		// a is the parameter along v0 and b along (0,v1y). Both must lie in [0,1].
		double b = (p0.y+a*v0.y-p1.y)/v1y;
		if (b>=0 && b<=1 && a>=0 && a<=1)
			return true;
		else
			return false;
	}

	/**
	 * Same as crossVertical, but with the horizontal vector (v1x,0). A horizontal v0 gives false.
	 */
	public static boolean crossHorizontal(Point2d  p0, Vector2d v0, Point2d  p1, double v1x) {
		if (v0.y == 0) {
			return false;
		} 

		double a = (p1.y-p0.y)/v0.y;				
		double b = (p0.x+a*v0.x-p1.x)/v1x;
		if (b>=0 && b<=1 && a>=0 && a<=1)
			return true;
		else
			return false;
	}
	
	/**
	 * Height of p on the plane through the three points. The ray from p0 through p meets line
	 * p1-p2 at parameter t, where p itself sits at t=1. Example: p0=(0,0,0), p1=(2,0,2),
	 * p2=(0,2,4), p=(1,0) gives t=2, b=0, pz=1.
	 */
	public static double getHeightOnTriangle(Point3d p0, Point3d p1, Point3d p2, Point2d p)
	{
		double pz = 0;
		double vx = p.x-p0.x;
		double vy = p.y-p0.y;
		double wx = p2.x-p1.x;
		double wy = p2.y-p1.y;
		double wz = p2.z-p1.z;
		double ux = p1.x-p0.x;
		double uy = p1.y-p0.y;
		double uz = p1.z-p0.z;
		double t  = 0;
		double b  = 0;
		double vz = 0;
		
		// With p equal to p0 the ray has no direction, so p0.z is used as is.
		if ( p.x==p0.x && p.y==p0.y)
			pz = p0.z;
		else
		{
			double g1 = vy-vx*wy/wx;
			double g2 = vx-vy*wx/wy;
			// Double division by zero gives infinity or NaN, not an exception. So g1 is checked
			// after it is computed, and g2 is the fallback.
			if (wx==0 || g1 == 0 || g1 != g1)
			{
				if (wy != 0 && g2 != 0 && g2 == g2)
				{
					t = (ux-uy*wx/wy) / (vx-vy*wx/wy);
					b = (t*vy-uy)/wy;
				}
			}
			else 
			{
				t = (uy-ux*wy/wx) / g1;
				b = (t*vx-ux)/wx;
			}
			// If neither branch could solve, t stays 0 and the result is p0.z.
			if (t != 0) vz = (b*wz+uz)/t;
			pz = p0.z+vz;
		}
		return pz;
	}

  /**
   * check whether the target vector lies on the counter-clockwise side of the base vector
   * @param baseVector base vector
   * @param targetVector target vector
   */

	public static boolean ccw(Vector2d baseVector, Vector2d targetVector)
	{
		boolean result = false; // preparation for the return value

    // Calculating the normal vector
    Vector2d normal = new Vector2d();
    // (1, -bx/by) is perpendicular to the base vector. In the else branch it becomes (0,1).
    if (baseVector.y != 0.0) { // general
      normal.x = 1.0;
      normal.y = -baseVector.x / baseVector.y;
    } else { // baseVector.y == 0.0
      normal.y = 1.0;
      normal.x = -baseVector.y / baseVector.x;
    }
    // Normalize the normal vector
    normal.normalize();
    // Checking if left or right
    if (baseVector.y < 0.0 && normal.x > 0)
      normal.negate();
    // The four flips leave the normal on the clockwise side of the base vector. For (1,0) it ends
    // as (0,-1).
    if (baseVector.y > 0.0 && normal.x < 0)
      normal.negate();

    // Checking if up or down
    if (baseVector.x < 0.0 && normal.y < 0)
      normal.negate();
    if (baseVector.x > 0.0 && normal.y > 0)
      normal.negate();

		// Checking if target Vector lies on the counter-clockwise side.
    double alpha = normal.angle(targetVector);
    // More than 90 degrees from the clockwise normal means the counter-clockwise side. A target
    // along the base line, at exactly 90 degrees, gives false.
    if (alpha > Math.PI/2)
      result = true;

		return result;
	}

}
