/*
 * Runtime exception with a message and optional cause, thrown where a checked throws clause is
 * unwanted.
 */
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UncheckedException(String message) {
	super(message);
    }

    public UncheckedException(String message, Throwable cause) {
	super(message, cause);
    }
}
