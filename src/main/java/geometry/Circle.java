package geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import surface.Node;

/**
 * Circle in the xy plane. Every test ignores z.
 */
public class Circle {

    public Point2d center;
    public double radius;


    public Circle(Point2d center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    /**
     * returns true if the x, y pair lies inside the circle or on its border.
     **/
    public boolean contains(double x, double y) {
        double dx = x - this.center.x;
        double dy = y - this.center.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance <= this.radius) return true;
        else return false;
    }

    /**
     * returns true if the point lies inside the circle or on its border.
     */
    public boolean contains(Point3d point) {
        double dx = point.x - this.center.x;
        double dy = point.y - this.center.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance <= this.radius) return true;
        else return false;
    }

    /**
     * returns true if the point lies inside the circle or on its border.
     */
    public boolean contains(Node point) {
        double dx = point.x - this.center.x;
        double dy = point.y - this.center.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance <= this.radius) return true;
        else return false;
    }

    /**
     * returns true if the point lies inside the circle or on its border.
     */
    public boolean contains(Node point, double snapping_distance) {
        double dx = point.x - this.center.x;
        double dy = point.y - this.center.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Strict, and the snapping distance widens the circle. Radius 5, snap 0.1 accepts
        // distances below 5.1.
        if (distance < this.radius + snapping_distance) return true;
        else return false;
    }

    /**
     * returns true if the point lies on a circles border
     */
    public boolean liesOn(Node point) {
        double dx = point.x - this.center.x;
        double dy = point.y - this.center.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Exact double equality, so points computed with rounding error rarely match.
        if (distance == this.radius) return true;
        else return false;
    }

    /**
     * returns true if the point lies on a circles border,
     * with a snapping distance.
     */
    public boolean liesOn(Node point, double snapping_distance) {
        double dx = point.x - this.center.x;
        double dy = point.y - this.center.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Open band around the border. Radius 5, snap 0.1 accepts distances strictly between 4.9
        // and 5.1. A snap of 0 or less accepts nothing.
        if (distance > this.radius - snapping_distance && distance < this.radius + snapping_distance) return true;
        else return false;
    }
}
