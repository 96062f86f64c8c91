/*
 * Reads a SOAP 1.1 envelope. It takes the first element child of the first Body in the envelope
 * namespace, reports whether that element is a SOAP Fault, and copies it into a new document so it
 * can be unmarshalled on its own.
 */
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads SOAP 1.1 envelopes.
 */
public final class SOAPHandler {

    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private SOAPHandler() {
    }

    public static boolean isSoapFault(Document envelope) {
	Element payload = getBodyContent(envelope);
	return payload != null && SOAP_NS.equals(payload.getNamespaceURI()) && "Fault".equals(payload.getLocalName());
    }

    /**
     * A new document holding the first element of the Body.
     */
    public static Document extractPayload(Document envelope) throws SOAException {
	try {
	    Document res = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
	    Element payload = getBodyContent(envelope);
	    if (payload != null) {
		res.appendChild(res.importNode(payload, true));
	    }
	    return res;
	} catch (ParserConfigurationException e) {
	    throw new SOAException(e);
	}
    }

    private static Element getBodyContent(Document envelope) {
	Node body = envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
	// Text and whitespace nodes before the payload are skipped. With no Body or no element child
	// the result is null, so isSoapFault gives false and extractPayload gives an empty document.
	for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n instanceof Element) {
		return (Element) n;
	    }
	}
	return null;
    }
}
