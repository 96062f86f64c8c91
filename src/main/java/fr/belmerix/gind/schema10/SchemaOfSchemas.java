/*
 * Loads the XML Schema for XML Schemas once, from the classpath resource
 * schema/schema10/schema10.xsd, and answers type lookups against it. The static block runs when
 * the class is initialised: it parses the file into a DOM, unmarshals it to a GJaxbSchema, adds
 * the anyType and anySimpleType definitions, and wraps the result in the shared XSDSchemaManager.
 * The static list accessors read that manager, and the instance lookups search those lists by
 * local name and target namespace. A failure while loading is rethrown as UncheckedException, so
 * the class cannot be initialised without the schema.
 */
package fr.belmerix.gind.schema10;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.marshaller.SOAJAXBContext;

import gind.org.w3._2001.xmlschema.GJaxbAnnotated;
import gind.org.w3._2001.xmlschema.GJaxbComplexType;
import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.w3._2001.xmlschema.GJaxbSimpleType;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelComplexType;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelSimpleType;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class SchemaOfSchemas {
	/**
	 * Set once by the static block and never replaced; it includes the two types added there.
	 */
	private static GJaxbSchema SCHEMA_OF_SCHEMAS = null;

	private static XSDSchemaManager manager = null;

	static {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// Bug correction for the DOCTYPE
		URL schemaUrl = null;
		try {

			// These two parser features stop the parser from loading the DTD named in the file's
			// DOCTYPE, so parsing does not depend on that DTD being reachable.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			schemaUrl = SchemaOfSchemas.class.getClassLoader().getResource("schema/schema10/schema10.xsd");
			assert (schemaUrl != null);
			InputSource is = new InputSource(schemaUrl.openStream());
			// The system id lets relative references inside the schema resolve against the
			// resource URL.
			is.setSystemId(schemaUrl.toString());
			is.setPublicId("http://www.w3.org/2001/XMLSchema");
			Document doc = documentBuilderFactory.newDocumentBuilder().parse(is);
			SCHEMA_OF_SCHEMAS = SOAJAXBContext.getInstance().unmarshallDocument(doc, GJaxbSchema.class);
			// Adding anyType and anySimpleType to the top-level type list lets name lookups find
			// them like any declared type.
			GJaxbTopLevelComplexType anyType = new GJaxbTopLevelComplexType();
			anyType.setName("anyType");
			SCHEMA_OF_SCHEMAS.getSimpleTypeOrComplexTypeOrGroup().add(anyType);
			GJaxbTopLevelSimpleType anySimpleType = new GJaxbTopLevelSimpleType();
			anySimpleType.setName("anySimpleType");
			SCHEMA_OF_SCHEMAS.getSimpleTypeOrComplexTypeOrGroup().add(anySimpleType);
			manager = new XSDSchemaManager(SCHEMA_OF_SCHEMAS);
		} catch (Exception e) {
			// Should not happen
			throw new UncheckedException("Cannot read schema of schemas.", e);
		}
	}

	private static SchemaOfSchemas INSTANCE = null;

	private SchemaOfSchemas() {
	}

	/**
	 * The instance is created lazily on first call and holds no state of its own; every lookup
	 * reads the static manager.
	 */
	public static SchemaOfSchemas getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SchemaOfSchemas();
		}
		return INSTANCE;
	}

	public static GJaxbSchema getSchema() {
		return SCHEMA_OF_SCHEMAS;
	}

	public static GJaxbAnnotated[] getSimpleTypes() {
		return manager.getSimpleTypes();
	}

	public static GJaxbAnnotated[] getComplexTypes() {
		return manager.getComplexTypes();
	}

	/**
	 * Complex types are searched first, so a name defined both ways resolves to the complex type;
	 * null means neither matched.
	 */
	public GJaxbAnnotated getType(QName name) {
		GJaxbAnnotated type = getComplexType(name);
		if (type == null) {
			type = getSimpleType(name);
		}
		return type;
	}

	public GJaxbAnnotated getSimpleType(QName name) {
		for (GJaxbAnnotated t : getSimpleTypes()) {
			GJaxbSimpleType st = (GJaxbSimpleType) t;
			if (st != null) {
				// Both the local part and the type's target namespace must match, so a QName in
				// another namespace finds nothing even when the local name is equal.
				if (st.getName() != null && st.getName().equals(name.getLocalPart()) && st.findTargetNamespace().equals(name.getNamespaceURI())) {
					return st;
				}
			}
		}
		return null;
	}

	public GJaxbAnnotated getComplexType(QName name) {
		for (GJaxbAnnotated t : getComplexTypes()) {
			GJaxbComplexType ct = (GJaxbComplexType) t;
			if (ct != null) {
				if (ct.getName() != null && ct.getName().equals(name.getLocalPart()) && ct.findTargetNamespace().equals(name.getNamespaceURI())) {
					return ct;
				}
			}
		}
		return null;
	}

}
