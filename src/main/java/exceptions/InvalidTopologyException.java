/*
 * Stateless class whose only constructor takes no arguments and does nothing.
 */
package exceptions;

public class InvalidTopologyException
{

	public InvalidTopologyException()
	{
	}
}
