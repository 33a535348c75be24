/*
 * Checked exception with no fields or message, created through one empty constructor.
 */
package exceptions;

public class ParameterValueException extends Exception {

	public ParameterValueException() {
	}

}
