/*
 * Indexes the top-level simple types, complex types and elements of the schemas given to the
 * constructor, then resolves them by QName with a linear search. A component matches when its name
 * equals the local part and its enclosing schema's targetNamespace equals the namespace URI; a
 * schema with no targetNamespace matches the empty namespace. That namespace is found by walking
 * natural parents, so the constructor first links any unparented component to its schema. Lists
 * keep the order the schemas were given in, so the earliest schema wins on a duplicate QName.
 */
package fr.belmerix.gind.schema10;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;

import gind.org.w3._2001.xmlschema.GJaxbAnnotated;
import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbOpenAttrs;
import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelComplexType;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelElement;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelSimpleType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Looks up the top-level types and elements of a set of schemas by QName.
 */
public class XSDSchemaManager {

    private final List<GJaxbTopLevelSimpleType> simpleTypes = new ArrayList<GJaxbTopLevelSimpleType>();

    private final List<GJaxbTopLevelComplexType> complexTypes = new ArrayList<GJaxbTopLevelComplexType>();

    private final List<GJaxbTopLevelElement> elements = new ArrayList<GJaxbTopLevelElement>();

    public XSDSchemaManager(GJaxbSchema... schemas) {
	for (GJaxbSchema schema : schemas) {
	    for (GJaxbOpenAttrs component : schema.getSimpleTypeOrComplexTypeOrGroup()) {
		// Components added by hand are given their schema as parent.
		if (component.getNaturalParent() == null) {
		    component.setNaturalParent(schema);
		}
		// Components of any other kind are skipped and cannot be looked up.
		if (component instanceof GJaxbTopLevelSimpleType) {
		    simpleTypes.add((GJaxbTopLevelSimpleType) component);
		} else if (component instanceof GJaxbTopLevelComplexType) {
		    complexTypes.add((GJaxbTopLevelComplexType) component);
		} else if (component instanceof GJaxbTopLevelElement) {
		    elements.add((GJaxbTopLevelElement) component);
		}
	    }
	}
    }

    /**
     * toArray returns a new array on each call, so changing it leaves the index untouched.
     */
    public GJaxbAnnotated[] getSimpleTypes() {
	return simpleTypes.toArray(new GJaxbAnnotated[0]);
    }

    public GJaxbAnnotated[] getComplexTypes() {
	return complexTypes.toArray(new GJaxbAnnotated[0]);
    }

    /**
     * A complex type wins over a simple type with the same QName; null when none has it.
     */
    public GJaxbAnnotated getType(QName name) {
	for (GJaxbTopLevelComplexType type : complexTypes) {
	    if (matches(type, type.getName(), name)) {
		return type;
	    }
	}
	for (GJaxbTopLevelSimpleType type : simpleTypes) {
	    if (matches(type, type.getName(), name)) {
		return type;
	    }
	}
	return null;
    }

    public GJaxbElement getElement(QName name) {
	for (GJaxbTopLevelElement element : elements) {
	    if (matches(element, element.getName(), name)) {
		return element;
	    }
	}
	return null;
    }

    private static boolean matches(AbstractJaxbObject component, String localName, QName name) {
	String ns = component.findTargetNamespace();
	// For example, a type named Line in a schema with targetNamespace urn:sample matches
	// {urn:sample}Line but not {}Line.
	return name.getLocalPart().equals(localName) && name.getNamespaceURI().equals(ns == null ? "" : ns);
    }
}
