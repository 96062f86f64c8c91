/*
 * Serves as the JAXB registry for the notifier data types, so a JAXB context built on this package
 * can instantiate each request, response and fault element. Each method returns a new, empty
 * instance of one type, and callers fill in its fields afterwards.
 */
package gind.notifier.data;

import fr.belmerix.gind.marshaller.AbstractJaxbObjectFactory;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory extends AbstractJaxbObjectFactory {

    public GJaxbAndmessageContaining createGJaxbAndmessageContaining() {
        return new GJaxbAndmessageContaining();
    }
    
    public GJaxbUnSubscribeOnResponse createGJaxbUnSubscribeOnResponse() {
        return new GJaxbUnSubscribeOnResponse();
    }
    
    public GJaxbSubscribeOnResponse createGJaxbSubscribeOnResponse() {
        return new GJaxbSubscribeOnResponse();
    }
    
    public GJaxbSubscribeOnFault createGJaxbSubscribeOnFault() {
        return new GJaxbSubscribeOnFault();
    }
    
    public GJaxbUnSubscribeOn createGJaxbUnSubscribeOn() {
        return new GJaxbUnSubscribeOn();
    }
    
    public GJaxbUnSubscribeOnFault createGJaxbUnSubscribeOnFault() {
        return new GJaxbUnSubscribeOnFault();
    }
    
    public GJaxbSubscribeOn createGJaxbSubscribeOn() {
        return new GJaxbSubscribeOn();
    }
    
    public GJaxbOrmessageContaining createGJaxbOrmessageContaining() {
        return new GJaxbOrmessageContaining();
    }
    
}
