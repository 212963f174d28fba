/*
 * Defines a checked exception that carries only a message, passed to Exception.
 */
package iie.idriller.loadserver.exception;

public class FieldTypeException extends Exception {
	private static final long serialVersionUID = -3128429772796534445L;
	
	public FieldTypeException(String message) {
		super(message);
	}
}
