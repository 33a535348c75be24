package exceptions;

import java.util.ArrayList;
import java.util.List;

/*
 * This exception needs to be passed a list of errors.
 * The {@code toString} method returns a message listing all of these errors.
 * 
 */
public class InconsistentRequestException extends Exception
{
	List listOfErrors = new ArrayList();

	public InconsistentRequestException(List errors)
	{
		// The caller's list is kept by reference, so later changes to it show up in toString.
		listOfErrors = errors;
	}

	public String toString()
	{
		// An empty list yields an empty string.
		String s = new String();

		for (int i = 0; i < listOfErrors.size(); i++)
		{
			s += " \nexception eintrag " + i + ": " + listOfErrors.get(i);
		}
		return s;
	}
}
