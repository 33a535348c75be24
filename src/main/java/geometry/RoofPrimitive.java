/*
 * Groups a gebID, a level and a 3D convex hull in one object; the constructor sets all three
 * through the setters, getters read them back, and the hull reference is stored as given, not
 * copied.
 */
package geometry;

import util.ConvexHull.ConvexHull3D;

public class RoofPrimitive
{
  private int gebID;
  private int level;
  private ConvexHull3D hull;

  public RoofPrimitive(int gebID, int level, ConvexHull3D hull)
  {
    setGebID(gebID);
    setLevel(level);
    setHull(hull);
  }

  public int getGebID()
  {
    return gebID;
  }

  public void setGebID(int gebID)
  {
    this.gebID = gebID;
  }

  public ConvexHull3D getHull()
  {
    return hull;
  }

  public void setHull(ConvexHull3D hull)
  {
    this.hull = hull;
  }

  public int getLevel()
  {
    return level;
  }

  public void setLevel(int level)
  {
    this.level = level;
  }

}
