package surface;

/**
 * One candidate collapse of an edge: the node both ends move to, and its error.
 */
public class ContractionPair{
  public Node  target;
  public float error;
  public Edge  edge; //pointer back to the edge
}
