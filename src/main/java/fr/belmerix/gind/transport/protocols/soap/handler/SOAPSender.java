/*
 * Wraps a payload document's root element in a new SOAP 1.1 Envelope and Body, and POSTs it to the
 * address with the given SOAPAction header. It then parses the HTTP answer into a document, so a
 * caller can pass the result to SOAPHandler to detect a fault or extract the payload.
 */
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends a payload in a SOAP 1.1 envelope over HTTP and returns the answered envelope.
 */
public class SOAPSender {

    private final SOAPInterceptor[] interceptors;

    public SOAPSender(SOAPInterceptor[] interceptors) {
	this.interceptors = interceptors;
    }

    /**
     * A fault answered with an HTTP error status is returned as the other answers are.
     */
    public Document sendSoapRequest(Document payload, String address, String soapAction) throws SOAException {
	try {
	    Document envelope = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
	    Element root = envelope.createElementNS(SOAPHandler.SOAP_NS, "soapenv:Envelope");
	    Element body = envelope.createElementNS(SOAPHandler.SOAP_NS, "soapenv:Body");
	    // The payload root is imported because a node owned by another document cannot be appended
	    // as it is.
	    envelope.appendChild(root).appendChild(body).appendChild(envelope.importNode(payload.getDocumentElement(), true));

	    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
	    connection.setDoOutput(true);
	    connection.setRequestMethod("POST");
	    connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
	    // The action is sent in double quotes, the form SOAP 1.1 uses for SOAPAction values.
	    connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
	    try (OutputStream out = connection.getOutputStream()) {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(envelope), new StreamResult(out));
	    }
	    // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so the body of a
	    // fault answer, such as a 500 carrying a Fault, is read from the error stream. If that
	    // answer has no body, the stream is null and parse fails, which surfaces as a
	    // SOAException.
	    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
	    try (InputStream response = in) {
		return DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(response);
	    }
	} catch (Exception e) {
	    throw new SOAException(e);
	}
    }
}
