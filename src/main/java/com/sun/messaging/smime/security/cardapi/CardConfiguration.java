package com.sun.messaging.smime.security.cardapi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Represents the configuration used by the vendor for accessing its cards.
 * This holds the card parameters, which are dependent on the vendor
 * implementation and name the card reader class to instantiate.
 */
public class CardConfiguration {

    protected final CardParameters params;

    /**
     * Creates a configuration from the given parameters, which must name a
     * reader class.
     */
    public CardConfiguration(CardParameters params) throws CardException {

        this.params = params;

        // params must be non-null. A null reader class name fails here, but the shared params can
        // be changed later, which is why getCardReader checks again.
        if (this.params.getReaderClassName() == null)
            throw new CardException("Card reader class name is null");
    }

    /**
     * Creates a CardReader object of the reader class named by the parameters.
     */
    public CardReader getCardReader() throws CardException {

        final String readerClassName = params.getReaderClassName();

        if (readerClassName == null)
            throw new CardException(
                    "CardConfiguration was not created with a readerClassName");

        try {
            final ClassLoader cl = getClass().getClassLoader();
            // A class with no class loader falls back to Class.forName, because cl.loadClass
            // cannot be called on null.
            final Class clazz = cl == null ? Class.forName(readerClassName) :
                    cl.loadClass(readerClassName);

            Constructor cons;
            // The reader class needs a public constructor taking exactly one CardParameters, and
            // must extend CardReader or the cast below fails into a CardException.
            cons = clazz.getConstructor(constructorParamTypes);
            return (CardReader) cons.newInstance(new Object[]{params});

        } catch (InvocationTargetException e) {
            // Unwraps the constructor's own exception so it becomes the cause.
            throw new CardException("Could not obtain card instance",
                    e.getCause());
        } catch (Exception e) {
            throw new CardException("Could not obtain card instance", e);
        } catch (ExceptionInInitializerError e) {
            throw new CardException("Could not obtain card instance", e);
        }
    }

    private static final Class[] constructorParamTypes = { CardParameters.class };
}
