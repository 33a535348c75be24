/*
 * Stateless class with one empty no-argument constructor and no other members.
 */
package exceptions;

public class PoiOutOfBoxException
{

	public PoiOutOfBoxException()
	{
	}
}
