/*
 * Singleton holding the one namespace-aware DocumentBuilderFactory that the parsing and
 * envelope-building code shares.
 */
package fr.belmerix.gind.commons.utils.xml;

import javax.xml.parsers.DocumentBuilderFactory;

public final class DOMUtil {

    private static final DOMUtil INSTANCE = new DOMUtil();

    private final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    private DOMUtil() {
	// Without this, parsed elements have a null local name and getElementsByTagNameNS lookups find
	// nothing.
	documentBuilderFactory.setNamespaceAware(true);
    }

    public static DOMUtil getInstance() {
	return INSTANCE;
    }

    public DocumentBuilderFactory getDocumentBuilderFactory() {
	return documentBuilderFactory;
    }
}
