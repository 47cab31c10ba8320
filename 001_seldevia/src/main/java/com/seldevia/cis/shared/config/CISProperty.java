package com.seldevia.cis.shared.config;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A property of a CIS component.
 *
 */
public abstract class CISProperty {

    /**
     * List of all the properties used by all the components in the virtual machine.
     */
    private static final Map<String, CISPropertyGroup> s_properties = new HashMap<String, CISPropertyGroup>(20);

    /**
     * Name of the encrypter class.
     */
    private static final String ENCRYPTER_CLASS_NAME = "com.seldevia.cis.service.internal.adapter.dfc.DfcEncrypter";

    /**
     * Name of the property without namespace.
     */
    final private String m_name;

    /**
     * Type of the property.
     */
    final private PropertyType m_type;

    /**
     * Is it required?
     */
    final private boolean m_required;

    /**
     * Default value of this property if any.
     */
    final private String m_defaultValue;

    /**
     * Is it encrypted?
     */
    final private boolean m_encrypted;

    /**
     * Was the property successfully validated?
     */
    private volatile boolean m_validated;

    /**
     * Encrypter use to decrypt property values.
     */
    private Encrypter m_encrypter;

    /**
     * Creates a property of the given name and type.
     * @param name
     * @param type
     */
    protected CISProperty(String name, PropertyType type, boolean required) {
        this(name, type, required, null);
    }

    /**
     * Creates a property of the given name and type.
     * @param name
     * @param type
     */
    protected CISProperty(String name, PropertyType type, boolean required, String defaultValue) {
        this(name, type, required, defaultValue, false);
    }


    /**
     * Creates a property of the given name and type.
     * @param name
     * @param type
     */
    protected CISProperty(String name, PropertyType type, boolean required, String defaultValue, boolean encrypted) {
        m_name = name;
        m_type = type;
        m_required = required;
        m_defaultValue = defaultValue;
        m_encrypted = encrypted;
        m_validated = false;
        m_encrypter = null;

        // Each instance registers itself in the VM-wide group of its namespace. getNameSpace runs
        // before subclass constructors, so it must not depend on subclass fields. A duplicate is
        // detected by equals; with assertions off the second instance is simply not added.
        synchronized(s_properties) {
            CISPropertyGroup propertyGroup = s_properties.get(getNameSpace());
            if (propertyGroup == null) {
                propertyGroup = new CISPropertyGroup();
                s_properties.put(getNameSpace(), propertyGroup);
            }
            boolean added = propertyGroup.m_properties.add(this);
            assert added : "Property [" + getName() + "] cannot be created twice";
        }
    }

    /**
     * Gets the name of the properties.
     * @return name of the property including its namespace.
     */
    public String getName() {
        // For example, namespace "cis.dfc" and name "port" give "cis.dfc.port".
        return getNameSpace() + '.' + m_name;
    }

    /**
     * Gets the name space of the property (e.g. "cis.dfc"). This name should be the same for all properties
     * provided by the same class.
     * @return name space used to prefix the property name
     */
    protected abstract String getNameSpace();


    /**
     * Returns the string value of this property.
     * @param properties source of the property to be retrieved
     * @return the actual string value of the property
     */
    public String getValue(CISProperties properties) {
        // validateProperties must have run for this namespace first; until then blank entries are
        // still present and types unchecked.
        assert m_validated : "The property [" + getName() + "] has not been validated before it is accessed";
        String value = properties.getProperty(getName());

        assert !m_required || (value != null && value.trim().length() != 0) : "Missing required property [" + getName() + "]; it should have been checked.";
        // Absent values, and blank ones removed during validation, fall back to the default, which
        // may itself be null.
        if (value == null) {
            value = m_defaultValue;
        }
        // Any non-null value is decrypted, the default included. If the encrypter cannot be loaded
        // or decryption fails, the error is logged and the value is returned undecrypted.
        if (value != null && m_encrypted) {
            try {
                value = getEncrypter().decrypt(value);
            } catch (IllegalStateException e) {
                Logger.logError(this, "Cannot load Encrypter", e);
            } catch (IllegalArgumentException e) {
                Logger.logError(this, "Cannot decrypt encrypted property [" + getName() + "]", e);
            }
        }

        return value;
    }

    /**
     * Returns the int value of this property.
     * @param properties source of the property to be retrieved
     * @return the actual int value of the property or 0 if property is not found.
     */
    public int getIntValue(CISProperties properties) {
        String value = getValue(properties);
        // 0 only when there is neither a configured value nor a default.
        return (value == null) ? 0 : Integer.parseInt(value.trim());
    }


    /**
     * Returns the boolean value of this property.
     * @param properties source of the property to be retrieved
     * @return the actual boolean value of the property
     */
    public boolean getBooleanValue(CISProperties properties) {
        // "true" in any case gives true; null and anything else give false.
        String value = getValue(properties);
        return value != null && Boolean.parseBoolean(value.trim());
    }


    /**
     * Returns the File value of this property.
     * @param properties source of the property to be retrieved
     * @return the actual File value of the property
     */
    public File getFileValue(CISProperties properties) {
        String value = getValue(properties);
        return (value == null) ? null : new File(value.trim());
    }

    //////////////////////////////// Object method overrides /////////////////////////////////////////

    /**
     * Is the given object equals to that is it a CIS property with the same name?
     * To be comparable the given object class must also carry name and type values.
     * @param o object to be compared to this one
     * @return true if the given object is equal to this one
     * @see Object#equals(Object)
     */
    public boolean equals(Object o) {
        if (!(o instanceof CISProperty))
            return false;
        CISProperty property = (CISProperty)o;
        // Identity is namespace plus short name only; type, default and flags are ignored, so a
        // group holds at most one property per full name.
        return getNameSpace().equals(property.getNameSpace())
                && m_name.equals(property.m_name);
    }

    /**
     * Returns a hash code based on this property name.
     * @return - a hash code
     * @see Object#hashCode()
     */
    public int hashCode() {
        // Matches equals: the same namespace and name always give the same hash.
        return getNameSpace().hashCode() * 31 + m_name.hashCode();
    }

    /**
     * Validates all the properties related to the given name space. If all properties are validated,
     * nothing will happen. If at least one property is not valid or is present in the given set of properties
     * while not being created before, an exception will be thrown.
     *
     * @param nameSpace name space of the properties to be validated.
     * @param properties set of CIS properties
     * @throws ConfigurationException if some properties are invalid.
     */
    protected static void validateProperties(String nameSpace, CISProperties properties) throws ConfigurationException {
        // The lock serialises validation with registration in the constructor.
        synchronized(s_properties) {
            CISPropertyGroup propertyGroup = s_properties.get(nameSpace);
            // Once a group is validated, later calls return at once, even with a different
            // CISProperties.
            if (propertyGroup.m_validated)
                return;

            // Validate the created properties
            for (CISProperty createdProperty : propertyGroup.m_properties) {
                // Normalising first removes blank entries, so the required check and getValue
                // treat them as absent.
                String value = getNormalizedPropertyValue(createdProperty, properties);
                validatePropertyValue(createdProperty, value);
            }

            // Validate the given properties
            for (String propertyName : properties.getProperties(nameSpace)) {
                boolean hasPropertyBeenCreated = false;
                for (CISProperty createdProperty : propertyGroup.m_properties) {
                    if (createdProperty.getName().equals(propertyName)) {
                        hasPropertyBeenCreated = true;
                        break;
                    }
                }
                if (!hasPropertyBeenCreated)
                    throw new ConfigurationException("The property [" + propertyName + "] is defined in the configuration file but it is not used");
            }

            // Validation is done
            for (CISProperty createdProperty : propertyGroup.m_properties) {
                // Volatile because getValue reads this flag without holding the lock.
                createdProperty.m_validated = true;
            }
            propertyGroup.m_validated = true;
        }
    }

    /**
     * Returns the normalized property value for the given property. Normalization corresponds to getting the trimmed
     * non-empty value.
     * @param property property to get the normalized value from.
     * @param properties properties from which find the property value.
     * @return - return property value trimmed to spaces. If value is empty, it is set to null.
     */
    private static String getNormalizedPropertyValue(CISProperty property, CISProperties properties) {
        String value = properties.getProperty(property.getName());
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
                // Removing the blank entry makes getValue see null and use the default.
                properties.removeProperty(property.getName());
            }
        }
        return value;
    }

    /**
     * Validates that the given value is correct for the given property.
     * @param property property to validate
     * @param value value to validate for the given property
     * @throws ConfigurationException if the given value does not validate
     */
    private static void validatePropertyValue(CISProperty property, String value) throws ConfigurationException {

        // Null check
        if (value == null) {
            // Null here means absent or blank.
            if (property.m_required)
                throw new ConfigurationException("Missing required property [" + property.getName() + "]");
            return;
        }

        // Type check
        switch (property.m_type) {
            case INTEGER:
                try {
                    Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new ConfigurationException("Invalid integer value for property [" + property.getName() + "] (value=" + value + ")", e);
                }
                break;
            case BOOLEAN:
                // Only "true" or "false" in any case; "yes" or "1" are rejected, although
                // Boolean.parseBoolean would quietly turn them into false.
                if (!value.equalsIgnoreCase(Boolean.TRUE.toString()) && !value.equalsIgnoreCase(Boolean.FALSE.toString()))
                    throw new ConfigurationException("Invalid boolean value for property [" + property.getName() + "] (value=" + value + ")");
                break;
            case DIRECTORY:
                // A relative path resolves against the process working directory, which is why the
                // message shows the absolute path.
                if (!new File(value).isDirectory())
                    throw new ConfigurationException("Directory not found for property [" + property.getName() + "] (value=" + value + ", looked for at " + new File(value).getAbsolutePath() + ")");
                break;
            case CLASSPATH_FILE:
                try {
                    // Opened only to prove the resource exists, then closed at once.
                    final InputStream is = FileUtil.getStreamFromClasspath(value);
                    is.close();
                } catch (FileNotFoundException e) {
                    throw new ConfigurationException("File not found in classpath for property [" + property.getName() + "] (value=" + value + ")");
                } catch (IOException e) {
                    throw new ConfigurationException("IO error when checking classpath file for property [" + property.getName() + "] (value=" + value + ")", e);
                }
                break;

        }
    }


    /**
     * Returns the encrypter to be used to decrypt property values.
     *
     * @return the Encrypter
     * @throws IllegalStateException if problem occurs when creating the encrypter instance
     */
    private synchronized Encrypter getEncrypter() throws IllegalStateException {
        // Created lazily per property under this instance's lock. Loading by name keeps this
        // package free of a compile-time dependency on the adapter class, which needs an
        // accessible no-argument constructor. On failure the field stays null, so the next call
        // tries again; getValue catches the IllegalStateException.
        if (m_encrypter == null) {
            try {
                m_encrypter = (Encrypter) Class.forName(ENCRYPTER_CLASS_NAME).newInstance();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (ClassCastException e) {
                throw new IllegalStateException(e);
            }
        }
        return m_encrypter;
    }

    /**
     * Type of a configuration property.
     * Every type corresponds to specific checks performed to validate values.
     *
     */
    protected enum PropertyType {
        /**
         * The property is a generic String.
         */
        STRING,

        /**
         * The property should be an int value.
         */
        INTEGER,

        /**
         * The property should be a boolean value.
         */
        BOOLEAN,

        /**
         * String should resolve to an existing directory.
         */
        DIRECTORY,

        /**
         * String should resolve to an existing file in classpath.
         */
        CLASSPATH_FILE
    }

    /**
     * A group of CIS properties for a virtual machine.
     *
     */
    private class CISPropertyGroup {
        /**
         * Uniqueness in this set follows CISProperty.equals.
         */
        private final Set<CISProperty> m_properties = new HashSet<CISProperty>(20);
        private volatile boolean m_validated = false;
    }
}
