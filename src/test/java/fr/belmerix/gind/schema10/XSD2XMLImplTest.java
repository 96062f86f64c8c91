package fr.belmerix.gind.schema10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.SOAJAXBContext;

import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.w3._2001.xmlschema.GJaxbSimpleType;
import gind.org.w3._2001.xmlschema.GJaxbComplexType;

import javax.xml.namespace.QName;

import org.junit.Test;

public class XSD2XMLImplTest {

    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    @Test
    public void builtInTypesAreFound() {
	SchemaOfSchemas sos = SchemaOfSchemas.getInstance();
	assertTrue(sos.getType(new QName(XS, "string")) instanceof GJaxbSimpleType);
	assertTrue(sos.getType(new QName(XS, "anyType")) instanceof GJaxbComplexType);
	assertTrue(sos.getType(new QName(XS, "openAttrs")) instanceof GJaxbComplexType);
	assertNull(sos.getType(new QName(XS, "nothing")));
    }
}
