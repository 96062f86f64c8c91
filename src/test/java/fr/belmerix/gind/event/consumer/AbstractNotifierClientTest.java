/*
 * Tests an anonymous AbstractNotifierClient against a WsnProducerStub on loopback. It covers
 * direct subscribe and unsubscribe calls, the same calls through the client published as a SOAP
 * web service and reached via its WSDL, and failure cases. The producer and the published endpoint
 * are shared static state, started once and stopped after all tests. Each test therefore reads the
 * producer's subscription map only by the id it got back.
 */
package fr.belmerix.gind.event.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.gind.emac.notifier.NotifierClient;
import fr.gind.emac.notifier.NotifierClientService;
import fr.gind.emac.notifier.SubscribeOnFault;
import fr.gind.emac.notifier.UnSubscribeOnFault;

import gind.notifier.data.GJaxbAndmessageContaining;
import gind.notifier.data.GJaxbOrmessageContaining;
import gind.notifier.data.GJaxbSubscribeOn;
import gind.notifier.data.GJaxbUnSubscribeOn;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wsn.producer.WsnProducerStub;

public class AbstractNotifierClientTest {

    private static final String CONSUMER = "http://localhost/consumer";

    private static final QName TOPIC = new QName("urn:topics", "alarm", "top");

    private static WsnProducerStub producer;

    /**
     * One client instance serves both the direct calls and the published endpoint.
     */
    private static AbstractNotifierClient client = new AbstractNotifierClient(CONSUMER) {
    };

    private static String endpoint;

    private static Endpoint published;

    @BeforeClass
    public static void start() throws Exception {
	producer = new WsnProducerStub(0);
	// Port 0 makes the system pick a free port. The socket is closed at once so Endpoint.publish
	// can bind that same port.
	try (ServerSocket socket = new ServerSocket(0)) {
	    endpoint = "http://127.0.0.1:" + socket.getLocalPort() + "/notifier";
	}
	published = Endpoint.publish(endpoint, client);
    }

    @AfterClass
    public static void stop() {
	published.stop();
	producer.stop();
    }

    @Test
    public void subscribeRecordsConsumerTopicAndFilters() throws Exception {
	GJaxbAndmessageContaining and = new GJaxbAndmessageContaining();
	and.getMessage().addAll(Arrays.asList("fire", "smoke"));
	GJaxbOrmessageContaining or = new GJaxbOrmessageContaining();
	or.getMessage().add("water");
	String id = client.subscribeOn(producer.getAddress(), TOPIC, and, or);
	// The stub parsed the Subscribe it received, so these checks cover the consumer reference, the
	// topic namespace and both message filters as sent over the wire.
	WsnProducerStub.Subscription s = producer.getSubscriptions().get(id);
	assertEquals(CONSUMER, s.consumer);
	// QName.equals ignores the prefix, so only the namespace and local part are compared.
	assertEquals(TOPIC, s.topic);
	assertEquals(Arrays.asList("fire", "smoke"), s.andMessages);
	assertEquals(Arrays.asList("water"), s.orMessages);
    }

    @Test
    public void unsubscribeRemovesTheSubscription() throws Exception {
	String id = client.subscribeOn(producer.getAddress(), TOPIC);
	// unsubscribeOn is expected to return the id it was given.
	assertEquals(id, client.unsubscribeOn(producer.getAddress(), id));
	assertFalse(producer.getSubscriptions().containsKey(id));
    }

    @Test
    public void servedAsSoapWebService() throws Exception {
	NotifierClient port = new NotifierClientService(new URL(endpoint + "?wsdl")).getNotifierClientEndpoint();
	GJaxbSubscribeOn subscribeOn = new GJaxbSubscribeOn();
	subscribeOn.setProducer(producer.getAddress());
	subscribeOn.setTopic(TOPIC);
	String id = port.subscribeOn(subscribeOn).getSubscriptionId();
	assertEquals(TOPIC, producer.getSubscriptions().get(id).topic);
	GJaxbUnSubscribeOn unSubscribeOn = new GJaxbUnSubscribeOn();
	unSubscribeOn.setProducer(producer.getAddress());
	unSubscribeOn.setSubscriptionId(id);
	port.unSubscribeOn(unSubscribeOn);
	assertFalse(producer.getSubscriptions().containsKey(id));
    }

    @Test
    public void failures() throws Exception {
	try {
	    new AbstractNotifierClient(null) {
	    }.subscribeOn(producer.getAddress(), TOPIC);
	    fail("null client address");
	} catch (SubscribeOnFault e) {
	    assertTrue(e.getCause().getMessage().startsWith("InitializationError"));
	}
	try {
	    // The notifier endpoint is no producer: it answers a SOAP fault.
	    client.subscribeOn(endpoint, TOPIC);
	    fail("producer fault");
	} catch (SubscribeOnFault e) {
	    assertTrue(e.getCause().getMessage().startsWith("WS ERROR"));
	}
	// The stub answers an unknown id with a 500 fault, which must surface as UnSubscribeOnFault.
	try {
	    client.unsubscribeOn(producer.getAddress(), "unknown");
	    fail("unknown subscription");
	} catch (UnSubscribeOnFault e) {
	}
	// The address is saved before stopping, so the request goes to a port nothing listens on. The
	// finally block starts a new stub so later tests, run in any order, still have a producer.
	String unreachable = producer.getAddress();
	producer.stop();
	try {
	    client.subscribeOn(unreachable, TOPIC);
	    fail("unreachable producer");
	} catch (SubscribeOnFault e) {
	} finally {
	    producer = new WsnProducerStub(0);
	}
    }
}
