/*
 * Serializes a DOM node to indented text with a fresh identity Transformer on each call. A
 * TransformerException becomes an UncheckedException, so callers need no checked handling.
 */
package fr.belmerix.gind.commons.utils.xml;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public final class XMLPrettyPrinter {

    private XMLPrettyPrinter() {
    }

    /**
     * The node as indented XML text.
     */
    public static String print(Node node) {
	try {
	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    // The standard INDENT key only turns indentation on. This vendor property, read by the
	    // JDK's built-in Xalan-based transformer, sets the step to two spaces; other transformers
	    // may ignore it.
	    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	    StringWriter writer = new StringWriter();
	    transformer.transform(new DOMSource(node), new StreamResult(writer));
	    return writer.toString();
	} catch (TransformerException e) {
	    throw new UncheckedException("Cannot print xml", e);
	}
    }
}
