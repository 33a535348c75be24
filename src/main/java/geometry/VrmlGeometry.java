package geometry;

import parameters.Bbox;

/**
 * A static VRML geometry (landmark): its file content is written into the scene unparsed.
 */
public class VrmlGeometry
{
  private String name;
  private Bbox bbox;
  private StringBuffer content;
  private String description;

  public VrmlGeometry(String name, Bbox bbox, StringBuffer content, String description)
  {
    this.name = name;
    this.bbox = bbox;
    this.content = content;
    this.description = description;
  }

  public String getName()
  {
    return name;
  }

  public Bbox getBbox()
  {
    return bbox;
  }

  public StringBuffer getContent()
  {
    return content;
  }
}
