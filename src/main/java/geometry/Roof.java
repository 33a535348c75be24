package geometry;

import javax.vecmath.Color3f;

import com.github.quickhull3d.Point3d;

/**
 * Stores roof points (com.github.quickhull3d Point3d, not vecmath), a numeric type and a colour as
 * given.
 */
public class Roof
{
  private Point3d[] points;
  private double type;
  private Color3f color;

  public Roof(Point3d[] points, double type, Color3f color)
  {
    setPoints(points);
    setType(type);
    setColor(color);
  }

  public Color3f getColor()
  {
    return color;
  }

  public void setColor(Color3f color)
  {
    this.color = color;
  }

  public Point3d[] getPoints()
  {
    return points;
  }

  public void setPoints(Point3d[] points)
  {
    this.points = points;
  }

  public double getType()
  {
    return type;
  }

  public void setType(double type)
  {
    this.type = type;
  }
}
