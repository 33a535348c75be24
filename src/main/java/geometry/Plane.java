package geometry;

import javax.vecmath.Matrix4d;

/**
 * The plane a*x + b*y + c*z + d = 0.
 */
public class Plane
{
  public double a;
  public double b;
  public double c;
  public double d;

  public Plane(double a, double b, double c, double d)
  {
    this.a = a;
    this.b = b;
    this.c = c;
    this.d = d;
  }

  /**
   * @return the fundamental error quadric p * p^T of p = (a, b, c, d)
   */
  public Matrix4d getQuadric()
  {
    return new Matrix4d(
      a * a, a * b, a * c, a * d,
      a * b, b * b, b * c, b * d,
      a * c, b * c, c * c, c * d,
      a * d, b * d, c * d, d * d);
  }
}
