/*
 * Wraps one lazily built JAXBContext over the schema, WS-Notification, extension and notifier
 * packages, and converts between DOM documents and the generated objects. Unmarshalling installs a
 * listener that links each generated child object to its parent. The parent-walking lookups on
 * AbstractJaxbObject depend on that link. JAXB failures are rethrown as SOAException.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * One JAXB context over the generated packages. Unmarshalled objects get their natural parent.
 */
public final class SOAJAXBContext {

    /**
     * Colon-separated package list, as JAXBContext.newInstance(String) expects. Each package must
     * hold an ObjectFactory or jaxb.index, or building the context fails.
     */
    private static final String PACKAGES = "gind.org.w3._2001.xmlschema:gind.org.oasis_open.docs.wsn.b_2:fr.belmerix.gind.wsn.b_2_extension:gind.notifier.data";

    private static SOAJAXBContext INSTANCE = null;

    private final JAXBContext context;

    private SOAJAXBContext() throws JAXBException {
	context = JAXBContext.newInstance(PACKAGES);
    }

    /**
     * Synchronized so concurrent first calls build only one context. If building fails, INSTANCE
     * stays null and a later call tries again.
     */
    public static synchronized SOAJAXBContext getInstance() throws SOAException {
	if (INSTANCE == null) {
	    try {
		INSTANCE = new SOAJAXBContext();
	    } catch (JAXBException e) {
		throw new SOAException(e);
	    }
	}
	return INSTANCE;
    }

    QName getElementName(Object obj) {
	return context.createJAXBIntrospector().getElementName(obj);
    }

    public Document marshallAnyElement(Object obj) throws SOAException {
	try {
	    Document doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
	    Marshaller marshaller = context.createMarshaller();
	    marshaller.marshal(obj, doc);
	    return doc;
	} catch (Exception e) {
	    throw new SOAException(e);
	}
    }

    /**
     * Fails when the root element of doc is not bound to clazz.
     */
    public <T> T unmarshallDocument(Document doc, Class<T> clazz) throws SOAException {
	try {
	    Unmarshaller unmarshaller = context.createUnmarshaller();
	    unmarshaller.setListener(new Unmarshaller.Listener() {
		@Override
		public void afterUnmarshal(Object target, Object parent) {
		    // A value held in a JAXBElement takes the JAXBElement's own parent.
		    if (target instanceof JAXBElement) {
			target = ((JAXBElement<?>) target).getValue();
		    }
		    // Natural parents are linked only between generated objects. A root, or a value whose
		    // parent is not an AbstractJaxbObject, keeps a null parent.
		    if (target instanceof AbstractJaxbObject && parent instanceof AbstractJaxbObject) {
			((AbstractJaxbObject) target).setNaturalParent((AbstractJaxbObject) parent);
		    }
		}
	    });
	    // JAXBIntrospector.getValue unwraps a JAXBElement root, so roots declared through an
	    // ObjectFactory and @XmlRootElement classes both cast to clazz. A mismatch raises
	    // ClassCastException, which is rethrown as SOAException.
	    return clazz.cast(JAXBIntrospector.getValue(unmarshaller.unmarshal(doc)));
	} catch (JAXBException | ClassCastException e) {
	    throw new SOAException(e);
	}
    }
}
