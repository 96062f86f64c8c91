package fr.belmerix.gind.schema10;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;

import gind.org.w3._2001.xmlschema.GJaxbAnnotated;
import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbFormChoice;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Generates sample XML instances of the elements of a schema.
 */
public abstract class XSD2XML {

    public abstract Element generateElement(GJaxbElement eIn, Object value, XSDSchemaManager schemaManager) throws SOAException;

    public abstract Element generateElement(GJaxbElement eIn, Map<GJaxbAnnotated, Object> value, GJaxbFormChoice form, int minOccurs, boolean createOptionalElement,
	    boolean createOptionalAttribute, XSDSchemaManager schemaManager) throws SOAException;

    public abstract String printXml(GJaxbElement e, Object value) throws SOAException;

    /**
     * A map that answers value for every key it does not hold.
     */
    protected Map<GJaxbAnnotated, Object> createDefaultMap(final Object value) {
	return new HashMap<GJaxbAnnotated, Object>() {
	    private static final long serialVersionUID = 1L;

	    @Override
	    public Object get(Object key) {
		return containsKey(key) ? super.get(key) : value;
	    }
	};
    }

    /**
     * A map holding the entries of values that answers "" for every other key.
     */
    protected Map<GJaxbAnnotated, Object> createDefaultMap(Map<GJaxbAnnotated, Object> values) {
	Map<GJaxbAnnotated, Object> res = createDefaultMap("");
	res.putAll(values);
	return res;
    }
}
