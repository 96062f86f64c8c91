/*
 * Stand-in for a WS-Notification producer, another maker's server that cannot be had here.
 * A plain HTTP server on loopback: it records the subscriptions that it is sent and removes them
 * on unsubscription. On its own: java wsn.producer.WsnProducerStub [port]
 */
package wsn.producer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WsnProducerStub {

    public static class Subscription {
	public final String consumer;
	public final QName topic;
	public final List<String> andMessages;
	public final List<String> orMessages;

	Subscription(String consumer, QName topic, List<String> andMessages, List<String> orMessages) {
	    this.consumer = consumer;
	    this.topic = topic;
	    this.andMessages = andMessages;
	    this.orMessages = orMessages;
	}

	@Override
	public String toString() {
	    return consumer + " on " + topic + ", and " + andMessages + ", or " + orMessages;
	}
    }

    private static final String WSNT = "http://docs.oasis-open.org/wsn/b-2";

    private static final String ACTION = "http://www.emac.gind.fr/wsn/service/WsnProducer/";

    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<String, Subscription>();

    private final HttpServer server;

    public WsnProducerStub(int port) throws IOException {
	server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	server.createContext("/", this::handle);
	server.start();
    }

    public static void main(String[] args) throws IOException {
	System.out.println("WS-Notification producer stand-in at " + new WsnProducerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0).getAddress());
    }

    public String getAddress() {
	return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/producer";
    }

    public Map<String, Subscription> getSubscriptions() {
	return subscriptions;
    }

    public void stop() {
	server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
	String answer;
	int status = 200;
	try {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	    Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
	    String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
	    if (action.equals(ACTION + "Subscribe")) {
		answer = subscribe(request);
	    } else if (action.equals(ACTION + "UnSubscribe")) {
		answer = unsubscribe(request);
	    } else {
		throw new IllegalArgumentException("Unknown action");
	    }
	} catch (Exception e) {
	    status = 500;
	    answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e.getMessage() + "</faultstring></soap:Fault>";
	}
	byte[] body = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
	exchange.sendResponseHeaders(status, body.length);
	exchange.getResponseBody().write(body);
	exchange.close();
    }

    /**
     * This stub only stores the subscription and never sends notifications to the consumer. A
     * WS-Notification producer delivers Notify messages to the consumers subscribed to a topic.
     */
    private String subscribe(Document request) {
	Element topicExpression = (Element) request.getElementsByTagNameNS(WSNT, "TopicExpression").item(0);
	if (topicExpression == null) {
	    throw new IllegalArgumentException("Subscribe without TopicExpression");
	}
	String text = topicExpression.getTextContent().trim();
	String prefix = text.contains(":") ? text.substring(0, text.indexOf(':')) : "";
	QName topic = new QName(topicExpression.lookupNamespaceURI(prefix.isEmpty() ? null : prefix), text.substring(text.indexOf(':') + 1), prefix);
	String consumer = request.getElementsByTagNameNS(WSNT, "ConsumerReference").item(0).getTextContent().trim();
	String id = UUID.randomUUID().toString();
	subscriptions.put(id, new Subscription(consumer, topic, messages(request, "andmessageContaining"), messages(request, "ormessageContaining")));
	return "<wsnt:SubscribeResponse xmlns:wsnt=\"" + WSNT + "\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><wsnt:SubscriptionReference><wsa:Address>" + id
		+ "</wsa:Address></wsnt:SubscriptionReference></wsnt:SubscribeResponse>";
    }

    private String unsubscribe(Document request) {
	NodeList reference = request.getElementsByTagNameNS(WSNT, "SubscriptionReference");
	if (reference.getLength() == 0 || subscriptions.remove(reference.item(0).getTextContent().trim()) == null) {
	    throw new IllegalArgumentException("Unknown subscription");
	}
	return "<wsnt:UnsubscribeResponse xmlns:wsnt=\"" + WSNT + "\"/>";
    }

    private static List<String> messages(Document request, String filter) {
	List<String> res = new ArrayList<String>();
	NodeList filters = request.getElementsByTagNameNS("*", filter);
	NodeList messages = filters.getLength() == 0 ? filters : ((Element) filters.item(0)).getElementsByTagNameNS("*", "message");
	for (int i = 0; i < messages.getLength(); i++) {
	    res.add(messages.item(i).getTextContent());
	}
	return res;
    }
}
