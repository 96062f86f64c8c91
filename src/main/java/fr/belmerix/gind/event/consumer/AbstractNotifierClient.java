/*
 * Serves as the consumer side of a notifier web service. It turns notifier-level SubscribeOn and
 * UnSubscribeOn requests into WS-Notification Subscribe and Unsubscribe SOAP messages and sends
 * them to the producer named in each request. The address field is the consumer endpoint written
 * into every subscription, while the producer address travels with each call. The convenience
 * overloads build the JAXB request and delegate to the annotated operations, which marshal the
 * message through SOAJAXBContext, send it with the shared SOAPSender and unmarshal the reply
 * payload.
 */
package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.marshaller.SOAJAXBContext;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.gind.emac.notifier.NotifierClient;
import fr.gind.emac.notifier.SubscribeOnFault;
import fr.gind.emac.notifier.UnSubscribeOnFault;

import gind.notifier.data.GJaxbAndmessageContaining;
import gind.notifier.data.GJaxbOrmessageContaining;
import gind.notifier.data.GJaxbSubscribeOn;
import gind.notifier.data.GJaxbSubscribeOnResponse;
import gind.notifier.data.GJaxbUnSubscribeOn;
import gind.notifier.data.GJaxbUnSubscribeOnResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribeResponse;

import java.util.logging.Logger;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.emac.gind.fr/notifier", wsdlLocation = "classpath:wsdl/notifier.wsdl", endpointInterface = "fr.gind.emac.notifier.NotifierClient")
public abstract class AbstractNotifierClient implements NotifierClient {
  private static final Logger LOG = Logger.getLogger(AbstractNotifierClient.class.getName());

  /**
   * Consumer endpoint passed to createSubscription so the producer knows where to deliver
   * notifications; subscribeOn refuses to run while it is null.
   */
  protected String address = null;

  /**
   * One sender per client instance, built with an empty interceptor array, so no interceptors are
   * supplied to it here.
   */
  private SOAPSender soapSender = new SOAPSender(new SOAPInterceptor[0]);

  public AbstractNotifierClient(String address) {
    this.address = address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getAddress() {
    return address;
  }
  
  // convenient methods
  
  public String subscribeOn(String producer, QName topic) throws SubscribeOnFault {
    // Passing null for both filters means the request carries neither an AND nor an OR message
    // filter.
    return subscribeOn(producer, topic, null, null);
  }
  
  public String subscribeOn(String producer, QName topic, GJaxbAndmessageContaining andmessageContaining, GJaxbOrmessageContaining ormessageContaining) throws SubscribeOnFault {
    GJaxbSubscribeOn request = new GJaxbSubscribeOn();
    request.setProducer(producer);
    request.setTopic(topic);
    // Filters are only set when given, so a null argument leaves the request field unset rather
    // than storing an explicit null.
    if (andmessageContaining != null) {
      request.setAndmessageContaining(andmessageContaining);
    }
    if (ormessageContaining != null) {
      request.setOrmessageContaining(ormessageContaining);
    }
    GJaxbSubscribeOnResponse res = subscribeOn(request);
    // Returns null when the producer's response held no subscription reference or no address.
    return res.getSubscriptionId();
  }
  
  /**
   * Default behavior for subscribe is to use WS-Notifications regarding the producer.
   */
  @Override
  @WebResult(name = "SubscribeOnResponse", targetNamespace = "http://www.emac.gind.fr/notifier/data", partName = "parameters")
  @WebMethod(operationName = "SubscribeOn", action = "http://www.emac.gind.fr/notifier/SubscribeOn")
  public GJaxbSubscribeOnResponse subscribeOn(@WebParam(partName = "parameters", name = "SubscribeOn", targetNamespace = "http://www.emac.gind.fr/notifier/data") GJaxbSubscribeOn parameters) throws SubscribeOnFault {
    GJaxbSubscribeOnResponse res = new GJaxbSubscribeOnResponse();
    try {
      // This fault is raised inside the try block, so the catch below rewraps it as a Technical
      // Fault whose cause is this initialization message.
      if (address == null) {
        throw new SubscribeOnFault("InitializationError: client address cannot be null!!!");
      }
      GJaxbSubscribe subscribe = WSNHelper.getInstance().createSubscription(address, parameters.getTopic(), convertAnd(parameters.getAndmessageContaining()), convertOr(parameters.getOrmessageContaining()));
      LOG.fine("Executing operation subscribeOn: " + XMLPrettyPrinter.print(SOAJAXBContext.getInstance().marshallAnyElement(subscribe)));
      // The producer address comes from the request, not from the address field, which is only
      // embedded in the Subscribe body.
      Document soapResponse = soapSender.sendSoapRequest(SOAJAXBContext.getInstance().marshallAnyElement(subscribe), parameters.getProducer(), "http://www.emac.gind.fr/wsn/service/WsnProducer/Subscribe");
      // A SOAP fault reply is turned into an exception carrying the pretty-printed response, then
      // wrapped as a SubscribeOnFault by the catch.
      if (SOAPHandler.isSoapFault(soapResponse)) {
        throw new Exception("WS ERROR: \n" + XMLPrettyPrinter.print(soapResponse));
      }
      GJaxbSubscribeResponse subscribeResponse = SOAJAXBContext.getInstance().unmarshallDocument(SOAPHandler.extractPayload(soapResponse), GJaxbSubscribeResponse.class);
      // The subscription id is the address value of the returned endpoint reference; both null
      // checks are needed because either level may be absent.
      if (subscribeResponse.getSubscriptionReference() != null) {
        if (subscribeResponse.getSubscriptionReference().getAddress() != null) {
          res.setSubscriptionId(subscribeResponse.getSubscriptionReference().getAddress().getValue());
        }
      }
    } catch (Exception e) {
      throw new SubscribeOnFault("Technical Fault", e);
    }
    return res;
  }

  /**
   * Copies the message entries into the WS-Notification extension type expected by
   * createSubscription; the list gets the same element references, and null maps to null so no
   * filter is sent.
   */
  private fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining convertAnd(GJaxbAndmessageContaining andmessageContaining) {
    if (andmessageContaining == null) {
      return null;
    }
    fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining res = new fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining();
    res.getMessage().addAll(andmessageContaining.getMessage());
    return res;
  }

  /**
   * Same mapping as convertAnd, applied to the OR filter.
   */
  private fr.belmerix.gind.wsn.b_2_extension.GJaxbOrmessageContaining convertOr(GJaxbOrmessageContaining ormessageContaining) {
    if (ormessageContaining == null) {
      return null;
    }
    fr.belmerix.gind.wsn.b_2_extension.GJaxbOrmessageContaining res = new fr.belmerix.gind.wsn.b_2_extension.GJaxbOrmessageContaining();
    res.getMessage().addAll(ormessageContaining.getMessage());
    return res;
  }

  // convenient methods
  
  public String unsubscribeOn(String producer, String subscriptionId) throws UnSubscribeOnFault {
    GJaxbUnSubscribeOn request = new GJaxbUnSubscribeOn();
    request.setProducer(producer);
    request.setSubscriptionId(subscriptionId);
    unSubscribeOn(request);
    // Echoes the id it was given; nothing from the producer's reply is returned.
    return subscriptionId;
  }
  
  /**
   * Default behavior for unsubscribe is to use WS-Notifications to one producer.
   */
  @Override
  @WebResult(name = "UnSubscribeOnResponse", targetNamespace = "http://www.emac.gind.fr/notifier/data", partName = "parameters")
  @WebMethod(operationName = "UnSubscribeOn", action = "http://www.emac.gind.fr/notifier/UnSubscribeOn")
  public GJaxbUnSubscribeOnResponse unSubscribeOn(@WebParam(partName = "parameters", name = "UnSubscribeOn", targetNamespace = "http://www.emac.gind.fr/notifier/data") GJaxbUnSubscribeOn parameters) throws UnSubscribeOnFault {
    LOG.info("Executing operation UnSubscribeOn");
    GJaxbUnSubscribeOnResponse res = new GJaxbUnSubscribeOnResponse();
    try {
      GJaxbUnsubscribe unsubscribe = WSNHelper.getInstance().createUnSubscription(parameters.getSubscriptionId());
      Document soapResponse = soapSender.sendSoapRequest(SOAJAXBContext.getInstance().marshallAnyElement(unsubscribe), parameters.getProducer(), "http://www.emac.gind.fr/wsn/service/WsnProducer/UnSubscribe");
      // The reply is unmarshalled only to parse it; the result is discarded and the returned
      // response object stays empty.
      SOAJAXBContext.getInstance().unmarshallDocument(SOAPHandler.extractPayload(soapResponse), GJaxbUnsubscribeResponse.class);
    } catch (Exception e) {
      // Marshalling, transport and unmarshalling errors are all reported as this single fault with
      // the original exception as cause.
      throw new UnSubscribeOnFault("Technical Fault", e);
    }
    return res;
  }
}
