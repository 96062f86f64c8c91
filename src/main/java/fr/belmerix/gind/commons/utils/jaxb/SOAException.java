/*
 * Checked exception wrapping a cause from JAXB, DOM parsing or HTTP.
 */
package fr.belmerix.gind.commons.utils.jaxb;

public class SOAException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOAException(Throwable cause) {
	super(cause);
    }
}
