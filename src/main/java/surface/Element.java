/*
 * Empty abstract supertype that lets ray traversal return either an Edge or a Node.
 */
package surface;

abstract public class Element{

}
