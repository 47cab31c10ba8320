package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.CISProperty;
import com.seldevia.cis.shared.config.ConfigurationException;

/**
 * The properties for the Luxid entity detection system.
 */
class LuxidProperty extends CISProperty {

    ////////////////////////////////////////////////////////////////////////////
    /////////////////////// Property Definitions ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /** The annotation server host. */
    public static final LuxidProperty ANNOTATION_SERVER_HOST =
        new LuxidProperty("annotation_server.host", PropertyType.STRING, true);

    /** The annotation plan names. */
    public static final LuxidProperty ANNOTATION_PLAN_NAMES =
        new LuxidProperty("annotation_plan.names", PropertyType.STRING, false, "TM360");
    
    /** The annotation server CPU count. */
    public static final LuxidProperty ANNOTATION_SERVER_CPU =
        new LuxidProperty("annotation_server.cpu", PropertyType.INTEGER, false, "1");

    /** The resource directory. */
    public static final LuxidProperty RESOURCE_DIR =
        new LuxidProperty("resource.dir", PropertyType.DIRECTORY, true);
    
    /** The tmp directory. */
    public static final LuxidProperty TMP_DIR =
        new LuxidProperty("tmp.dir", PropertyType.DIRECTORY, true);
    
    /** The limit of the text size sent to the Luxid server. */
    public static final LuxidProperty MAX_TEXT_SIZE = new LuxidProperty(
        "limit.max_text_size".toLowerCase(), PropertyType.INTEGER, false, "50000");
    
    /** The maximum number of returned entities per entity type. */
    public static final LuxidProperty MAX_ENTITIES_PER_TYPE = new LuxidProperty(
        "limit.max_entities_per_type".toLowerCase(), PropertyType.INTEGER, 
        false, "0");
    
    /** The detection timeout, in seconds. */
    public static final LuxidProperty DETECTION_TIMEOUT = new LuxidProperty(
        "limit.detection_timeout".toLowerCase(), PropertyType.INTEGER, false, 
        Integer.toString(30 * 60));
    
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////// Constants and Static Member Variables ///////////////
    ////////////////////////////////////////////////////////////////////////////

    /** The property database namespace. */
    private static final String NAME_SPACE = "cis.entity.luxid";

    ////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Construction ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new instance.
     * 
     * @param name the property name
     * @param type the property type
     * @param required <code>true</code> if it is a required property
     */
    private LuxidProperty(String name, PropertyType type, boolean required) {
        // Used for required properties without a default: annotation_server.host, resource.dir and
        // tmp.dir.
        super(name, type, required);
    }
    
    /**
     * Creates a new instance.
     * 
     * @param name the property name
     * @param type the property type
     * @param required <code>true</code> if it is a required property
     * @param defaultValue the default value
     */
    private LuxidProperty(String name, PropertyType type, boolean required,
                            String defaultValue) {
        // Used for optional properties with a default string that is read according to the type.
        // limit.max_text_size defaults to 50000, which the collection reader halves to 25000
        // characters. limit.detection_timeout defaults to 30 * 60 = 1800 seconds.
        // annotation_plan.names defaults to "TM360", and annotation_server.cpu to 1.
        super(name, type, required, defaultValue);
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// Services ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public static void validate(CISProperties properties) throws ConfigurationException {
        // Validation is scoped to this class's namespace, the same one getNameSpace reports.
        validateProperties(NAME_SPACE, properties);
    }
    
    /**
     * The property name space.
     */
    protected String getNameSpace() {
        // Must match the namespace passed to validateProperties, or lookups and validation would
        // disagree.
        return NAME_SPACE;
    }
}
