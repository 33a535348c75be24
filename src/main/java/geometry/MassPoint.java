/*
 * Pairs a JTS geometry with a scale factor; the constructor sets both through the setters, and the
 * geometry reference is stored as given, not copied.
 */
package geometry;

import com.vividsolutions.jts.geom.Geometry;

public class MassPoint
{
  private Geometry geom;
  private double scaleFactor;

  public MassPoint(Geometry geom, double scaleFactor)
  {
    setGeom(geom);
    setScaleFactor(scaleFactor);
  }

  public Geometry getGeom()
  {
    return geom;
  }

  public void setGeom(Geometry geom)
  {
    this.geom = geom;
  }

  public double getScaleFactor()
  {
    return scaleFactor;
  }

  public void setScaleFactor(double scaleFactor)
  {
    this.scaleFactor = scaleFactor;
  }
}
