/*
 * Defines a checked exception whose constructors pass a message, a cause or both to Exception.
 */
package iie.idriller.loadserver.exception;

public class ClientException extends Exception {
	private static final long serialVersionUID = 6873939058283280173L;
			
	private ClientException() {
	}

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable t) {
		super(message, t);
	}

	public ClientException(Throwable t) {
		super(t);
	}
}
