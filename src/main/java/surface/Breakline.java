/*
 * Holds a caller-supplied array of mesh nodes, kept by reference, not copied.
 */
package surface;

public class Breakline {
  public Node[] nodes;

  public Breakline(Node[] nodes){
    this.nodes = nodes;
  }
}
