/*
 * Ray is a 2D ray made of a start point and a direction vector. It can be built from coordinates,
 * from objects, or from one or two nodes using only their x and y.
 */
package surface;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public class Ray {
	
	public Point2d point;
	public Vector2d vector;
	
	public Ray() {
		
	}

	public Ray(double px, double py, double vx, double vy) {
		this.point = new Point2d(px, py);
		this.vector = new Vector2d(vx, vy);
	}
	
	
	public Ray(Point2d point, Vector2d vector) {
		
		this.point = point;
		this.vector = vector;
	}
	
	/**
	 * This is the vector's own length, which is not normalised, so it matches the node-to-node
	 * distance when the node-pair constructor is used.
	 */
	public double length() {
		return this.vector.length();
	}
	
	/**
	 * The vector reference is stored as given, so later changes to it also change this ray.
	 */
	public Ray(Node node0, Vector2d vector) {
		
		this.point = new Point2d();
		this.point.x = node0.x;
		this.point.y = node0.y;
		this.vector = vector;
	}
	
	public Ray(Node node0, Node node1) {
		
		this.point = new Point2d();
		this.point.x = node0.x;
		this.point.y = node0.y;
		this.vector = new Vector2d(node1.x - node0.x, node1.y - node0.y);
		
	}
}
