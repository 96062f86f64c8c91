/*
 * Tests sample XML generation from the resource sample.xsd, loaded once with the XML Schema
 * built-ins into a shared XSDSchemaManager. It covers built-in type lookup, output with only
 * required parts, output with optional parts and typed values, insertion of an optional child at
 * its schema position, and the errors for an unresolved reference and for adding a required
 * element. Results are checked by reparsing the printed text and listing element children by local
 * name, so prefixes and whitespace do not affect the assertions.
 */
package fr.belmerix.gind.schema10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.marshaller.SOAJAXBContext;

import gind.org.w3._2001.xmlschema.GJaxbAnnotated;
import gind.org.w3._2001.xmlschema.GJaxbComplexType;
import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbFormChoice;
import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.w3._2001.xmlschema.GJaxbSimpleType;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XSD2XMLImplTest {

    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    private static XSDSchemaManager manager;

    private final XSD2XMLImpl impl = new XSD2XMLImpl();

    @BeforeClass
    public static void loadSchema() throws Exception {
	Document doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(XSD2XMLImplTest.class.getResourceAsStream("/sample.xsd"));
	GJaxbSchema schema = SOAJAXBContext.getInstance().unmarshallDocument(doc, GJaxbSchema.class);
	manager = new XSDSchemaManager(SchemaOfSchemas.getSchema(), schema);
    }

    @Test
    public void builtInTypesAreFound() {
	SchemaOfSchemas sos = SchemaOfSchemas.getInstance();
	assertTrue(sos.getType(new QName(XS, "string")) instanceof GJaxbSimpleType);
	assertTrue(sos.getType(new QName(XS, "anyType")) instanceof GJaxbComplexType);
	// Besides the primitive and ur-types, the built-in schema must hold openAttrs, the base type
	// that the schema vocabulary builds on.
	assertTrue(sos.getType(new QName(XS, "openAttrs")) instanceof GJaxbComplexType);
	assertNull(sos.getType(new QName(XS, "nothing")));
    }

    @Test
    public void requiredPartsOnly() throws Exception {
	Element order = parse(impl.printXml(manager.getElement(new QName("urn:sample", "order")), "v"));
	assertEquals("urn:sample", order.getNamespaceURI());
	// Only a and line are required children of order; with optional parts, b and item also appear,
	// in schema order.
	assertEquals("a line", children(order));
	Element line = child(order, "line");
	assertEquals("e g", children(line));
	assertEquals("v", child(line, "e").getTextContent());
	assertEquals("v", line.getAttribute("req"));
	assertFalse(line.hasAttribute("opt"));
    }

    @Test
    public void optionalPartsOnRequest() throws Exception {
	GJaxbElement orderDef = manager.getElement(new QName("urn:sample", "order"));
	Map<GJaxbAnnotated, Object> values = new HashMap<GJaxbAnnotated, Object>();
	// Values are keyed by type definition, not by element: the xs:int entry gives f its 7, while
	// e, with no entry, comes out empty.
	values.put(SchemaOfSchemas.getInstance().getType(new QName(XS, "int")), 7);
	String xml = impl.printXml(orderDef, values, true, true, manager);
	// printXml with a map must equal pretty-printing generateElement with qualified form,
	// minOccurs 1 and both optional flags on.
	assertEquals(xml, XMLPrettyPrinter.print(impl.generateElement(orderDef, values, GJaxbFormChoice.QUALIFIED, 1, true, true, manager)));
	Element order = parse(xml);
	assertEquals("a b line item", children(order));
	Element line = child(order, "line");
	assertEquals("e f g", children(line));
	assertEquals("7", child(line, "f").getTextContent());
	assertEquals("", child(line, "e").getTextContent());
	assertTrue(line.hasAttribute("opt"));
    }

    @Test
    public void optionalChildAddedAtItsPlace() throws Exception {
	Element order = impl.generateElement(manager.getElement(new QName("urn:sample", "order")), "v", manager);
	Element line = child(order, "line");
	// Adds particle 1 of Line, the optional f, to an order generated without optional parts. It
	// must land between e and g, not at the end.
	impl.addMinOccursEqual0OrArrayElement(order.getOwnerDocument(), lineParticle(1), null, line, manager);
	assertEquals("e f g", children(line));
    }

    @Test
    public void errors() throws Exception {
	try {
	    // lost refers to a declaration the manager cannot resolve, which must fail with an
	    // UncheckedException mentioning missing.
	    impl.printXml(manager.getElement(new QName("urn:sample", "lost")), "v");
	    fail("unresolved ref");
	} catch (UncheckedException e) {
	    assertTrue(e.getMessage().contains("missing"));
	}
	Element order = impl.generateElement(manager.getElement(new QName("urn:sample", "order")), "v", manager);
	try {
	    impl.addMinOccursEqual0OrArrayElement(order.getOwnerDocument(), lineParticle(0), null, child(order, "line"), manager);
	    fail("1..1 element added");
	} catch (UncheckedException e) {
	    // Adding the required e, particle 0, must throw and leave line unchanged, still e then g.
	    assertEquals("e g", children(child(order, "line")));
	}
    }

    private static GJaxbElement lineParticle(int i) {
	GJaxbComplexType line = (GJaxbComplexType) manager.getType(new QName("urn:sample", "Line"));
	// Sequence particles are held as JAXBElements, so the declaration is unwrapped by its index in
	// schema order.
	return (GJaxbElement) ((JAXBElement<?>) line.getSequence().getParticle().get(i)).getValue();
    }

    private static Element parse(String xml) throws Exception {
	return DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static Element child(Element parent, String name) {
	// Finds the first descendant with that local name in any namespace, not only among direct
	// children.
	return (Element) parent.getElementsByTagNameNS("*", name).item(0);
    }

    private static String children(Element parent) {
	StringBuilder res = new StringBuilder();
	for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n instanceof Element) {
		res.append(res.length() == 0 ? "" : " ").append(n.getLocalName());
	    }
	}
	return res.toString();
    }
}
