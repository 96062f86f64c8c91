package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

/**
 * A step that a SOAPSender may apply to the messages it sends.
 */
public interface SOAPInterceptor {
}
