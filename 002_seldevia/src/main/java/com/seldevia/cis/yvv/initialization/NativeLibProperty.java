package com.seldevia.cis.yvv.initialization;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.CISProperty;
import com.seldevia.cis.shared.config.ConfigurationException;

/**
 * Defines properties for the native libraries on which the Semantic Platform is based upon.
 *
 * @see com.seldevia.cis.shared.config
 */
class NativeLibProperty extends CISProperty {
    /**
     * The directory of the native libraries.
     */
    public static final NativeLibProperty LIB_DIR = new NativeLibProperty("lib.dir", PropertyType.DIRECTORY, /* required */ false);

    /**
     * This is a compile-time constant, so it already holds its value while LIB_DIR, declared
     * above, is being constructed. getNameSpace() and validate() both use it, so every property of
     * this class shares one namespace.
     */
    private static final String NAME_SPACE = "cis.native";

    /**
     * Constructs a property descriptor.
     *
     * @param name     Name of the property (which does not include the name space header).
     * @param type     Type of property.
     * @param required True if this property must be present in properties.
     */
    private NativeLibProperty(String name, PropertyType type, boolean required) {
        // The constructor is private, so LIB_DIR is the only descriptor of this class.
        super(name, type, required);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getNameSpace() {
        return NAME_SPACE;
    }

    /**
     * Validates all properties within the name space {@code cis.native} given the properties passed as argument.
     * <p/>
     * This method does nothing if all validations succeeded, otherwise it throws an exception describing the problem.
     *
     * @param properties Properties to validate.
     * @throws ConfigurationException Thrown in case of configuration error.
     */
    public static void validate(CISProperties properties) throws ConfigurationException {
        // Initializer calls this before reading LIB_DIR, so an invalid configuration throws here
        // before any path is used.
        validateProperties(NAME_SPACE, properties);
    }
}
