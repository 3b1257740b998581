package com.sun.messaging.smime.security.cardapi;

import java.util.Hashtable;
import java.util.Properties;

/**
 * These are the card parameters that should be used by the vendor when 
 * creating the configuration.  This class holds the connection parameters 
 * used to initialize the vendor token.
 *
 */
public class CardParameters {

    private String providerName;
    private Properties parameters;
    private String readerClassName;

    /**
     * Constructs a card parameters blob to be passed into a card 
     * implementation
     *
     * @param providerName The provider name (one of the constants defined from the CardAdmin interface)
     */
    public CardParameters(String providerName) throws CardException {

        // The provider name is required, and the parameters always start empty.
        if (providerName == null)
            throw new CardException("Provider name missing");

        this.providerName = providerName;
        this.parameters = new Properties();
    }

    /**
     * Retrieves the provider name being used.
     *
     * @return The provider name being used.
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * Retrieves the parameters that have been set for this provider.
     *
     * @return The parameters that have been set for this provider
     */
    public Hashtable getParameters() {
        // Returns the live Properties object, not a copy, so changes made through it change these
        // parameters.
        return parameters;
    }

    /**
     * Retrieves the reader class name.
     *
     * @return The reader class name being used.
     */
    public String getReaderClassName() {
        return readerClassName;
    }

    /**
     * Sets the reader class name.
     *
     * @param readerClassName The reader class name to be used by the configuration
     */
    public void setReaderClassName(String readerClassName) {
        // Null is accepted here; CardConfiguration then rejects it at construction or in
        // getCardReader.
        this.readerClassName = readerClassName;
    }

    /**
     * Adds a property to be used by the vendor configuration.
     *
     * @param name The name of the property
     * @param value The value to be assigned to the property
     */
    public void addParameter(String name, String value) {
        // As with any Hashtable, a null name or value throws NullPointerException.
        this.parameters.setProperty(name, value);
    }
}
