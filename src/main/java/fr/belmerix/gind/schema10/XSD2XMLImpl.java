/*
 * Builds a sample XML DOM instance from an XML Schema element declaration. The public
 * generateElement and printXml entry points create a fresh Document and a value map, then call the
 * recursive generateElement. That method creates the element, resolves its type through
 * XSDSchemaManager, and recurses into child particles taken from a sequence, an all, or a
 * complexContent extension chain. It fills simple content from the value map. Optional elements
 * are left out unless createOptionalElement is set, and optional attributes unless
 * createOptionalAttribute is set. addMinOccursEqual0OrArrayElement adds one more instance of a
 * repeatable or optional child into an existing DOM at its schema position.
 */
package fr.belmerix.gind.schema10;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.JaxbObjectUtil;

import gind.org.w3._2001.xmlschema.GJaxbAnnotated;
import gind.org.w3._2001.xmlschema.GJaxbAttribute;
import gind.org.w3._2001.xmlschema.GJaxbComplexType;
import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbFormChoice;
import gind.org.w3._2001.xmlschema.GJaxbSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* Class to transform a xml schema to xml if possible (element are editable)   
* 
* 
*/
public class XSD2XMLImpl extends XSD2XML {

    /**
     * 
     * Generate the xml of an element defined by eIn of an schema specified. All elements optional present (minOccurs=0) in the schema will not appear in the xml. 
     * 
     */
    @Override
    public Element generateElement(GJaxbElement eIn, Object value, XSDSchemaManager schemaManager) throws SOAException {
	Element res = null;
	try {
	    if (eIn != null) {
		// A null value is replaced by createDefaultMap(""), so the recursion always receives a
		// map.
		Map<GJaxbAnnotated, Object> values = null;
		if (value == null) {
		    values = createDefaultMap("");
		} else {
		    values = createDefaultMap(value);
		}
		Document doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
		// The form is the elementFormDefault of the schema enclosing eIn. minOccurs 1 forces the
		// root to be created, and both optional flags are off.
		res = generateElement(doc, eIn, values, ((GJaxbSchema) eIn.findParent(new QName("http://www.w3.org/2001/XMLSchema", "schema"))).getElementFormDefault(), 1, false, false,
			schemaManager);
	    }
	} catch (ParserConfigurationException e) {
	    throw new SOAException(e);
	}
	return res;
    }

    /**
     * 
     * Generate the xml of an element defined by eIn of an schema specified, with the given form and minOccurs. Optional elements and
     * attributes are created when createOptionalElement and createOptionalAttribute say so.
     * 
     */
    @Override
    public Element generateElement(GJaxbElement eIn, Map<GJaxbAnnotated, Object> value, GJaxbFormChoice form, int minOccurs, boolean createOptionalElement, boolean createOptionalAttribute,
	    XSDSchemaManager schemaManager) throws SOAException {
	Element res = null;
	try {
	    if (eIn != null) {
		Map<GJaxbAnnotated, Object> values = null;
		if (value == null) {
		    values = createDefaultMap("");
		} else {
		    values = createDefaultMap(value);
		}
		Document doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
		// Unlike the single-value overload, the caller chooses the form, the minOccurs and both
		// optional flags.
		res = generateElement(doc, eIn, values, form, minOccurs, createOptionalElement, createOptionalAttribute, schemaManager);
	    }
	} catch (ParserConfigurationException e) {
	    throw new SOAException(e);
	}
	return res;
    }

    /**
     * Recursive core. All elements are created in doc, and the first one becomes its document
     * element. A child is created with its own effective form and minOccurs, and a deep copy of it
     * is appended to the parent. The values map is passed down unchanged.
     */
    public Element generateElement(Document doc, GJaxbElement eIn, Map<GJaxbAnnotated, Object> values, GJaxbFormChoice form, int minOccurs, boolean createOptionalElement,
	    boolean createOptionalAttribute, XSDSchemaManager schemaManager) {

	if (values == null) {
	    values = createDefaultMap("");
	}
	// No element to create minOccurs==0
	Element eOut = null;
	// minOccurs 0 yields null, and recursive callers skip null children; any other count produces
	// exactly one element.
	if (minOccurs == 0) {
	    return eOut;
	}
	// Create element out
	if (form == GJaxbFormChoice.QUALIFIED) {
	    // A qualified element is created in the target namespace found for eIn; an unqualified one
	    // gets no namespace.
	    eOut = doc.createElementNS(eIn.findTargetNamespace(), eIn.getName());

	} else {
	    eOut = doc.createElement(eIn.getName());
	}

	// Add element if first
	if (doc.getDocumentElement() == null) {
	    // Only the first element created is attached as root; later ones stay detached until their
	    // parent appends a copy.
	    doc.appendChild(eOut);
	}

	GJaxbAnnotated eInType = null;

	// A named type is resolved through the manager; an anonymous inline complexType is used
	// directly.
	if (eIn.getType() != null) {

	    eInType = schemaManager.getType(eIn.getType());
	} else if (eIn.getComplexType() != null) {
	    eInType = eIn.getComplexType();
	}
	assert (eInType != null) : "No type defined for " + eIn.getName();
	// If it is complex type
	if (eInType instanceof GJaxbComplexType) {
	    List<GJaxbElement> items = new ArrayList<GJaxbElement>();
	    GJaxbComplexType complexType = (GJaxbComplexType) eInType;
	    if (complexType.isSetSequence()) {
		items.addAll((Collection<? extends GJaxbElement>) (Collection) complexType.getSequence().getParticle());
	    } else if (complexType.isSetAll()) {
		items.addAll((Collection<? extends GJaxbElement>) (Collection) complexType.getAll().getParticle());
	    } else if (complexType.isSetComplexContent() && complexType.getComplexContent().isSetExtension()) {
		// Find elements of the inherited types
		items.addAll(getAllElementFindInAllInheritedParent(complexType.getComplexContent().getExtension().getBase(), schemaManager));
		// Find in complex type
		if (complexType.getComplexContent().getExtension().isSetSequence()) {
		    items.addAll((Collection<? extends GJaxbElement>) (Collection) complexType.getComplexContent().getExtension().getSequence().getParticle());
		}
	    }
	    if (items != null) {
		for (Object obj : items) {
		    // The particle lists are added through raw casts, so entries here may not be elements;
		    // this loop sorts them out.
		    GJaxbElement item = null;
		    // A particle is either the element object itself or a JAXBElement wrapping it. Other
		    // particles (nested choice, sequence, group or any) are skipped.
		    if (obj instanceof GJaxbElement) {
			item = (GJaxbElement) obj;
		    } else if (obj instanceof JAXBElement && ((JAXBElement) obj).getValue() instanceof GJaxbElement) {
			item = (GJaxbElement) ((JAXBElement) obj).getValue();
		    } else {
			continue;
		    }
		    // If there is no reference
		    if (item.getRef() == null) {
			GJaxbElement e = item;
			// A local element uses its own form, or else the elementFormDefault of the schema
			// enclosing eIn.
			GJaxbFormChoice elmtForm = null;
			if (e.getForm() != null) {
			    elmtForm = e.getForm();
			} else {
			    GJaxbSchema parentSchema = JaxbObjectUtil.getSpecificParent(eIn, GJaxbSchema.class);
			    elmtForm = parentSchema.getElementFormDefault();
			}
			int minOccursChildElmt = e.getMinOccurs().intValue();
			// Only zero versus non-zero matters here. With createOptionalElement, minOccurs 0
			// becomes 1, so one instance is made; minOccurs 3 still gives a single element,
			// because the count is only tested against 0.
			if (createOptionalElement && minOccursChildElmt == 0) {
			    minOccursChildElmt = 1;
			}
			Element child = generateElement(doc, e, values, elmtForm, minOccursChildElmt, createOptionalElement, createOptionalAttribute, schemaManager);
			if (child != null) {
			    eOut.appendChild(child.cloneNode(true));
			}

		    } else {
			// For a reference, the global declaration supplies name and type, but minOccurs comes
			// from the referencing particle. A missing target throws instead of silently skipping
			// the child.
			GJaxbElement e = schemaManager.getElement(item.getRef());
			if (e != null) {
			    GJaxbFormChoice elmtForm = null;
			    if (e.getForm() != null) {
				elmtForm = e.getForm();
			    } else {
				// A referenced element without its own form inherits the form of the element being
				// built.
				elmtForm = form;
			    }
			    int minOccursChildElmt = item.getMinOccurs().intValue();
			    if (createOptionalElement && minOccursChildElmt == 0) {
				minOccursChildElmt = 1;
			    }
			    Element child = generateElement(doc, e, values, elmtForm, minOccursChildElmt, createOptionalElement, createOptionalAttribute, schemaManager);
			    if (child != null) {
				eOut.appendChild(child.cloneNode(true));
			    }
			} else {
			    throw new UncheckedException("Impossible to find element corresponding to this reference: " + item.getRef());
			}
		    }

		}
		// ADD Attributes in complexType

		for (GJaxbAnnotated attribute : complexType.getAttributeOrAttributeGroup()) {
		    GJaxbAttribute attr = (GJaxbAttribute) attribute;
		    Attr a = null;
		    // use is compared case-insensitively with "REQUIRED". Any other value counts as
		    // optional and is emitted only when createOptionalAttribute is set.
		    if ("REQUIRED".equals(attr.getUse().toUpperCase())) {
			a = generateAttribute(eIn, attr, values, eOut);
		    } else {
			if (createOptionalAttribute) {
			    a = generateAttribute(eIn, attr, values, eOut);
			}
		    }
		    if (a != null) {
			eOut.setAttributeNode(a);
		    }
		}
	    }
	} else {
	    // Simple content is looked up in the map keyed by the type object, not the element. A
	    // missing key gives "", so the element gets empty text. Nillable elements get no text at
	    // all.
	    String val = findValue(eInType, values);
	    if (val != null && !eIn.isNillable()) {
		eOut.setTextContent(val);
	    }
	}
	// Add attribute for element
	GJaxbFormChoice attributeFormDefault = GJaxbFormChoice.UNQUALIFIED;
	GJaxbSchema parentSchema = JaxbObjectUtil.getSpecificParent(eIn, GJaxbSchema.class);
	if (parentSchema != null) {
	    attributeFormDefault = parentSchema.getAttributeFormDefault();
	}
	List<Attr> attrs = generateAttributes(eIn, values, attributeFormDefault, createOptionalAttribute, schemaManager);
	for (Attr a : attrs) {
	    eOut.setAttributeNode(a);
	}
	return eOut;
    }

    /**
     * Collects the element particles contributed by the base type and, recursively, by the bases
     * of that base. Base content comes before each extension's own sequence. Here all is checked
     * before sequence. A base that is not a complex type, or has none of these contents, adds
     * nothing. Non-element particles may be returned, and the caller filters them out.
     */
    private List<GJaxbElement> getAllElementFindInAllInheritedParent(QName baseQName, XSDSchemaManager schemaManager) {
	List<GJaxbElement> res = new ArrayList<GJaxbElement>();
	GJaxbAnnotated base = schemaManager.getType(baseQName);
	if (base instanceof GJaxbComplexType) {
	    GJaxbComplexType ct = (GJaxbComplexType) base;
	    if (ct.isSetAll()) {
		res.addAll((Collection<? extends GJaxbElement>) (Collection) ct.getAll().getParticle());
	    } else if (ct.isSetSequence()) {
		res.addAll((Collection<? extends GJaxbElement>) (Collection) ct.getSequence().getParticle());
	    } else if (ct.isSetComplexContent() && ct.getComplexContent().isSetExtension()) {
		res.addAll(getAllElementFindInAllInheritedParent(ct.getComplexContent().getExtension().getBase(), schemaManager));
		if (ct.getComplexContent().getExtension().isSetSequence()) {
		    res.addAll((Collection<? extends GJaxbElement>) (Collection) ct.getComplexContent().getExtension().getSequence().getParticle());
		}
	    }
	}
	return res;
    }

    private List<Attr> generateAttributes(GJaxbElement eIn, Map<GJaxbAnnotated, Object> values, GJaxbFormChoice attributeFormDefault, boolean createOptionalAttribute,
	    XSDSchemaManager schemaManager) {
	List<Attr> res = new ArrayList<Attr>();
	// Looks up a type that has the element's own name in the target namespace of the schema
	// enclosing eIn.
	GJaxbAnnotated type = schemaManager.getType(new QName(((GJaxbSchema) eIn.findParent(new QName("http://www.w3.org/2001/XMLSchema", "schema"))).getTargetNamespace(), eIn.getName()));
	if (type instanceof GJaxbComplexType) {
	    GJaxbComplexType ct = (GJaxbComplexType) type;
	    for (Object attribute : ct.getAttributeOrAttributeGroup()) {
		GJaxbAttribute attr = (GJaxbAttribute) attribute;
	    }
	}
	return res;
    }

    /**
     * find the value 
     * 
     * return an empty string if no value found
     */

    private String findValue(GJaxbAnnotated key, Map<GJaxbAnnotated, Object> values) {
	String res = null;
	if (values.get(key) != null) {
	    res = values.get(key).toString();
	} else {
	    res = "";
	}
	return res;
    }

    /**
     * 
     * Generate the attribute defined by aIn in an schema specified, created in the owner document of eOut. 
     * 
     */

    public Attr generateAttribute(GJaxbElement eIn, GJaxbAttribute aIn, Map<GJaxbAnnotated, Object> value, Element eOut) {
	Attr attr = null;
	if (aIn.getName() != null) {
	    String aInNamespaceURI = aIn.findTargetNamespace();
	    if (aInNamespaceURI != null) {

		String targetNs = ((GJaxbSchema) eIn.findParent(new QName("http://www.w3.org/2001/XMLSchema", "schema"))).getTargetNamespace();
	    }

	    if (((GJaxbSchema) aIn.findTopParent()).getAttributeFormDefault() == GJaxbFormChoice.QUALIFIED) {
		attr = eOut.getOwnerDocument().createAttributeNS(((GJaxbSchema) eIn.findParent(new QName("http://www.w3.org/2001/XMLSchema", "schema"))).getTargetNamespace(), aIn.getName());
	    } else {
		attr = eOut.getOwnerDocument().createAttribute(aIn.getName());
	    }
	    attr.setValue(findValue(aIn, value));
	}
	return attr;
    }

    @Override
    public String printXml(GJaxbElement e, Object value) throws SOAException {
	// The manager combines the schema for schemas, which supplies the built-in types, with e's top
	// schema, so named types from either resolve.
	XSDSchemaManager schemaManager = new XSDSchemaManager(SchemaOfSchemas.getSchema(), (GJaxbSchema) e.findTopParent());
	Element eOut = generateElement(e, value, schemaManager);
	return XMLPrettyPrinter.print(eOut);
    }

    public Element addMinOccursEqual0OrArrayElement(Document doc, GJaxbElement childDefinition, AbstractJaxbObject typeHolderXmlObject, Element parentElement, XSDSchemaManager schemaManager) {

	int maxOcc = 0;
	// "unbounded" maps to 10. The number is used only to test whether the element can repeat.
	if (childDefinition.getMaxOccurs().toUpperCase().equals("UNBOUNDED")) {
	    maxOcc = 10;
	} else {
	    maxOcc = Integer.parseInt(childDefinition.getMaxOccurs());
	}
	Element child = null;
	// Worked cases: minOccurs 1 and maxOccurs 1 throws; minOccurs 0 and maxOccurs 1 passes;
	// minOccurs 1 and unbounded gives maxOcc 10 and passes.
	if (childDefinition.getMinOccurs().intValue() != 0 && maxOcc <= 1) {
	    throw new UncheckedException(
		    "this element (" + (new QName(((GJaxbSchema) childDefinition.findParent(new QName("http://www.w3.org/2001/XMLSchema", "schema"))).getTargetNamespace(), childDefinition.getName())) + ") is not an array or not minOccurs = 0");
	}
	// The new instance has empty values, includes optional attributes, and leaves out optional
	// child elements. It is created in doc, so parentElement must belong to the same document for
	// the DOM insert to succeed.
	child = generateElement(doc, childDefinition, createDefaultMap(""), ((GJaxbSchema) childDefinition.findParent(new QName("http://www.w3.org/2001/XMLSchema", "schema"))).getElementFormDefault(), 1, false,
		true, schemaManager);
	GJaxbComplexType parentType = findParentType(childDefinition, schemaManager);
	// Parents with a sequence or all go through addChildInGoodPlace. Any other parent gets the child
	// appended at the end.
	if (parentType.isSetSequence()) {
	    addChildInGoodPlace(childDefinition, parentElement, child, parentType);
	} else if (parentType.getAll() != null) {
	    addChildInGoodPlace(childDefinition, parentElement, child, parentType);
	} else {
	    parentElement.appendChild(child);
	}
	return child;
    }

    /**
     * Puts child before the first existing element child whose particle comes later in the
     * parent's content. For example, with sequence a, b, c, a child b (index 1) and existing
     * children a and c, c has index 2 and b is inserted before it. If no later sibling exists,
     * insertBefore with null appends. Children whose names are not in the particle list give index
     * -1 and are never chosen.
     */
    private void addChildInGoodPlace(GJaxbElement childDefinition, Element parentElement, Element child, GJaxbComplexType parentType) {
	int index = 0;
	Element elmtInP = null;
	// Names of the parent's particles in order, null for those that are not elements.
	List<String> names = new ArrayList<String>();
	for (Object obj : parentType.isSetSequence() ? parentType.getSequence().getParticle() : parentType.getAll().getParticle()) {
	    Object item = obj instanceof JAXBElement ? ((JAXBElement) obj).getValue() : obj;
	    if (item == childDefinition) {
		// Compared by identity, so if childDefinition is not one of these particles, index stays
		// 0.
		index = names.size();
	    }
	    GJaxbElement e = item instanceof GJaxbElement ? (GJaxbElement) item : null;
	    names.add(e == null ? null : e.getRef() != null ? e.getRef().getLocalPart() : e.getName());
	}
	// The child goes before the first existing child whose particle comes later.
	for (Node n = parentElement.getFirstChild(); n != null && elmtInP == null; n = n.getNextSibling()) {
	    // The local name is used for namespaced nodes and the node name otherwise. It is matched
	    // against the declared name, or the local part of the ref.
	    if (n instanceof Element && names.indexOf(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()) > index) {
		elmtInP = (Element) n;
	    }
	}
	parentElement.insertBefore(child, elmtInP);
    }

    /**
     * Walks up the natural parents until it reaches a complex type. An element parent is resolved
     * to the type named after that element in its schema's target namespace. Returns null when the
     * top is reached without a parent.
     */
    private GJaxbComplexType findParentType(AbstractJaxbObject childDefinition, XSDSchemaManager schemaManager) {
	GJaxbComplexType parentType = null;
	AbstractJaxbObject parent = childDefinition.getNaturalParent();
	if (parent != null) {
	    if (parent instanceof GJaxbElement) {
		parentType = (GJaxbComplexType) schemaManager.getType(new QName(((GJaxbSchema) parent.findParent(new QName("http://www.w3.org/2001/XMLSchema", "schema"))).getTargetNamespace(), ((GJaxbElement) parent).getName()));
	    } else {
		if (parent instanceof GJaxbComplexType) {
		    parentType = (GJaxbComplexType) parent;
		} else {
		    parentType = findParentType(parent, schemaManager);
		}
	    }
	}
	return parentType;
    }

    public String printXml(GJaxbElement eIn, Map<GJaxbAnnotated, Object> values, boolean createOptionalElement, boolean createOptionalAttribute, XSDSchemaManager schemaManager) throws SOAException {
	Element eOut = null;
	GJaxbSchema parentSchema = (GJaxbSchema) eIn.findTopParent();
	try {
	    Document doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
	    // This path honours both optional flags. The form comes from the top schema.
	    eOut = generateElement(doc, eIn, values, parentSchema.getElementFormDefault(), 1, createOptionalElement, createOptionalAttribute, schemaManager);
	} catch (ParserConfigurationException e) {
	    throw new SOAException(e);
	}
	return XMLPrettyPrinter.print(eOut);
    }
}
