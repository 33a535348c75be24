package geometry;

/**
 * A roof point of a building (gebID) on one roof level; z is its height.
 */
public class RoofContourPoint
{
  private double x;
  private double y;
  private double z;
  private int gebID;
  private int level;

  public RoofContourPoint(double x, double y, double z, int gebID, int level)
  {
    this.x = x;
    this.y = y;
    this.z = z;
    this.gebID = gebID;
    this.level = level;
  }

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }

  public double getZ()
  {
    return z;
  }

  public int getGebID()
  {
    return gebID;
  }

  public int getLevel()
  {
    return level;
  }
}
