/*
 * Checked exception with no message or fields; its only constructor is empty.
 */
package exceptions;

public class ParameterFormatException extends Exception {

	public ParameterFormatException() {
	}

}
