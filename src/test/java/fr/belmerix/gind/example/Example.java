/*
 * The schema stage resolves the element in the file's own targetNamespace, with the built-in XML
 * Schema types indexed alongside so type references can resolve. The notifier stage reaches the
 * client only over SOAP through its published WSDL. A third argument switches from a local
 * WsnProducerStub to that producer URL. The stub, when started, is the only source of the printed
 * subscription record.
 */
package fr.belmerix.gind.example;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.marshaller.SOAJAXBContext;
import fr.belmerix.gind.schema10.SchemaOfSchemas;
import fr.belmerix.gind.schema10.XSD2XMLImpl;
import fr.belmerix.gind.schema10.XSDSchemaManager;
import fr.gind.emac.notifier.NotifierClient;
import fr.gind.emac.notifier.NotifierClientService;

import gind.notifier.data.GJaxbSubscribeOn;
import gind.notifier.data.GJaxbUnSubscribeOn;
import gind.org.w3._2001.xmlschema.GJaxbAnnotated;
import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbSchema;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;

import org.apache.cxf.BusFactory;

import wsn.producer.WsnProducerStub;

/**
 * Prints sample XML of an element of an XSD, then subscribes a published notifier client to a
 * topic on a producer and unsubscribes it. Arguments: XSD file, element name, [producer URL].
 */
public class Example {

    public static void main(String[] args) throws Exception {
	GJaxbSchema schema = SOAJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(new File(args[0])), GJaxbSchema.class);
	XSDSchemaManager manager = new XSDSchemaManager(SchemaOfSchemas.getSchema(), schema);
	// A schema without a targetNamespace gives null here. QName turns a null namespace into "",
	// which matches such a schema's elements.
	GJaxbElement element = manager.getElement(new QName(schema.getTargetNamespace(), args[1]));
	if (element == null) {
	    System.out.println("No top-level element named " + args[1] + " in " + args[0]);
	    return;
	}
	XSD2XMLImpl xsd2xml = new XSD2XMLImpl();
	System.out.println("Required parts only:\n" + xsd2xml.printXml(element, "value"));
	// The two true flags ask for optional elements and attributes as well; the empty map sets no
	// per-type values.
	System.out.println("With optional parts:\n" + xsd2xml.printXml(element, new HashMap<GJaxbAnnotated, Object>(), true, true, manager));

	// No stub is started when a producer URL is given, so a null stub marks that case below.
	WsnProducerStub stub = args.length > 2 ? null : new WsnProducerStub(0);
	String producer = stub == null ? args[2] : stub.getAddress();
	String address;
	try (ServerSocket socket = new ServerSocket(0)) {
	    address = "http://127.0.0.1:" + socket.getLocalPort() + "/notifier";
	}
	Endpoint endpoint = Endpoint.publish(address, new AbstractNotifierClient(address) {
	});
	// The calls go over SOAP to the endpoint published above, not to the client object directly.
	NotifierClient client = new NotifierClientService(new URL(address + "?wsdl")).getNotifierClientEndpoint();
	GJaxbSubscribeOn subscribeOn = new GJaxbSubscribeOn();
	subscribeOn.setProducer(producer);
	subscribeOn.setTopic(new QName("urn:example", "alarm", "ex"));
	String id = client.subscribeOn(subscribeOn).getSubscriptionId();
	System.out.println("Subscription id: " + id);
	if (stub != null) {
	    System.out.println("The producer recorded: " + stub.getSubscriptions().get(id));
	}
	GJaxbUnSubscribeOn unSubscribeOn = new GJaxbUnSubscribeOn();
	unSubscribeOn.setProducer(producer);
	unSubscribeOn.setSubscriptionId(id);
	client.unSubscribeOn(unSubscribeOn);
	System.out.println("Unsubscribed " + id);
	endpoint.stop();
	if (stub != null) {
	    stub.stop();
	}
	// Stops the HTTP server that still holds the published port.
	BusFactory.getDefaultBus().shutdown(true);
    }
}
