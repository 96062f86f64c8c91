package fr.belmerix.gind.marshaller;

/**
 * Base of the object factories written by hand beside the generated classes.
 */
public abstract class AbstractJaxbObjectFactory {
}
