package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import gind.org.w3._2001.xmlschema.GJaxbSchema;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

/**
 * Superclass of the generated JAXB classes: each object knows the object that holds it.
 */
@XmlTransient
public abstract class AbstractJaxbObject {

    @XmlTransient
    private AbstractJaxbObject naturalParent = null;

    public AbstractJaxbObject getNaturalParent() {
	return naturalParent;
    }

    public void setNaturalParent(AbstractJaxbObject naturalParent) {
	this.naturalParent = naturalParent;
    }

    /**
     * The nearest ancestor whose XML element name is elementName, or null.
     */
    public AbstractJaxbObject findParent(QName elementName) {
	try {
	    for (AbstractJaxbObject p = naturalParent; p != null; p = p.getNaturalParent()) {
		if (elementName.equals(SOAJAXBContext.getInstance().getElementName(p))) {
		    return p;
		}
	    }
	} catch (Exception e) {
	    throw new UncheckedException("Cannot find parent " + elementName, e);
	}
	return null;
    }

    public AbstractJaxbObject findTopParent() {
	AbstractJaxbObject top = this;
	while (top.getNaturalParent() != null) {
	    top = top.getNaturalParent();
	}
	return top;
    }

    /**
     * The targetNamespace of the nearest enclosing schema, or null.
     */
    public String findTargetNamespace() {
	GJaxbSchema schema = JaxbObjectUtil.getSpecificParent(this, GJaxbSchema.class);
	return schema == null ? null : schema.getTargetNamespace();
    }
}
