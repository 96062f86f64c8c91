package fr.belmerix.gind.marshaller;

public final class JaxbObjectUtil {

    private JaxbObjectUtil() {
    }

    /**
     * The nearest ancestor of obj that is an instance of clazz, or null.
     */
    public static <T> T getSpecificParent(AbstractJaxbObject obj, Class<T> clazz) {
	for (AbstractJaxbObject p = obj.getNaturalParent(); p != null; p = p.getNaturalParent()) {
	    if (clazz.isInstance(p)) {
		return clazz.cast(p);
	    }
	}
	return null;
    }
}
