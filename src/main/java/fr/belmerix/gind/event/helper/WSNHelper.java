/*
 * Builds the JAXB request objects for WS-Notification subscription. A Subscribe gets a filter
 * holding a Simple-dialect topic expression and optional message-content filters; an Unsubscribe
 * names a subscription by its id. Both go through one endpoint-reference builder that wraps a
 * plain string as a WS-Addressing Address. One instance and its ObjectFactory are shared, and the
 * methods change no fields, so each call returns a new object graph.
 */
package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbOrmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbFilterType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbTopicExpressionType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;
import gind.org.oasis_open.docs.wsn.b_2.ObjectFactory;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import javax.xml.namespace.QName;

/**
 * Builds WS-Notification requests.
 */
public final class WSNHelper {

    public static final String SIMPLE_DIALECT = "http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple";

    private static final WSNHelper INSTANCE = new WSNHelper();

    private final ObjectFactory factory = new ObjectFactory();

    private WSNHelper() {
    }

    public static WSNHelper getInstance() {
	return INSTANCE;
    }

    /**
     * A Subscribe of the consumer to the topic, in the Simple dialect, with the message filters
     * that are given.
     */
    public GJaxbSubscribe createSubscription(String consumerAddress, QName topic, GJaxbAndmessageContaining andmessageContaining, GJaxbOrmessageContaining ormessageContaining) {
	GJaxbSubscribe subscribe = new GJaxbSubscribe();
	subscribe.setConsumerReference(createEndpointReference(consumerAddress));
	// A topic QName without a prefix gets "tns", because the Simple dialect text needs a prefix
	// bound to the namespace: {urn:topics}alarm with no prefix is written tns:alarm.
	String prefix = topic.getPrefix().isEmpty() ? "tns" : topic.getPrefix();
	GJaxbTopicExpressionType topicExpression = new GJaxbTopicExpressionType();
	topicExpression.setDialect(SIMPLE_DIALECT);
	// Declares xmlns:prefix on the TopicExpression element itself, so a producer can resolve the
	// prefix in the text content to the topic namespace.
	topicExpression.getOtherAttributes().put(new QName("http://www.w3.org/2000/xmlns/", prefix, "xmlns"), topic.getNamespaceURI());
	topicExpression.getContent().add(prefix + ":" + topic.getLocalPart());
	GJaxbFilterType filter = new GJaxbFilterType();
	// The topic expression goes in through the factory's JAXBElement wrapper so it marshals as a
	// TopicExpression element. The message filters follow it, each added only when non-null.
	filter.getAny().add(factory.createTopicExpression(topicExpression));
	if (andmessageContaining != null) {
	    filter.getAny().add(andmessageContaining);
	}
	if (ormessageContaining != null) {
	    filter.getAny().add(ormessageContaining);
	}
	subscribe.setFilter(filter);
	return subscribe;
    }

    /**
     * An Unsubscribe whose SubscriptionReference address is the subscription id.
     */
    public GJaxbUnsubscribe createUnSubscription(String subscriptionId) {
	GJaxbUnsubscribe unsubscribe = new GJaxbUnsubscribe();
	unsubscribe.getAny().add(factory.createSubscriptionReference(createEndpointReference(subscriptionId)));
	return unsubscribe;
    }

    private GJaxbEndpointReferenceType createEndpointReference(String address) {
	GJaxbAttributedURIType uri = new GJaxbAttributedURIType();
	uri.setValue(address);
	GJaxbEndpointReferenceType reference = new GJaxbEndpointReferenceType();
	reference.setAddress(uri);
	return reference;
    }
}
