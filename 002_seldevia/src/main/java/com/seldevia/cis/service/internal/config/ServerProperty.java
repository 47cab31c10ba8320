package com.seldevia.cis.service.internal.config;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.CISProperty;
import com.seldevia.cis.shared.config.ConfigurationException;

/**
 * Fixed set of server settings, each created once in the static block below. The constructors are
 * private, so no other instances can exist.
 */
public class ServerProperty extends CISProperty {
    // Property name definitions. Only includes 'name part' after NAME_SPACE.
    public static final ServerProperty SERVER_PORT;     // TCP listening port for HTTP requests
    public static final ServerProperty DOCBASE;         // Repository name to connect to
    public static final ServerProperty EXTERNAL_DOCBASE;         // Optional Repository name to list for external docsets
    public static final ServerProperty CREDENTIALS_DIR; // Name of directory with credential files
    public static final ServerProperty RESOURCES_DIR;   // Name of directory with resource files
    public static final ServerProperty DOCUMENT_EXCLUSION_DIR;   // Name of directory with document exclusion files
    public static final ServerProperty EXECUTION_THREADS;      // number of worker threads
    public static final ServerProperty SCHEDULING_THREADS; // number of scheduling tasks
    public static final ServerProperty SCHEDULING_QUEUE_DELAY;  // time delay before retrying to scheduling failed task, in seconds
    public static final ServerProperty SCHEDULING_QUEUE_INTERVAL; // time delay between checking if there is queue task to be scheduled  intterval, in seconds

    public static final ServerProperty DEFAULT_DOCSET_NAME; // Default docset attribute's value
    public static final ServerProperty MAX_FILE_SIZE;      // Maximum file size 
    
    /**
     * Defaults to 180 seconds, which is three minutes.
     */
    public static final ServerProperty SERVER_STOP_TIMEOUT; // Timeout (pause) used by the server at shutdown
    
    /**
     * Namespace for every name part below. Both getNameSpace and validate use it.
     */
    private final static String NAME_SPACE = "cis.server";

    static {
        // create all static values
        SERVER_PORT = new ServerProperty("port", PropertyType.INTEGER, true);
        DOCBASE = new ServerProperty("repository", PropertyType.STRING, true);
        EXTERNAL_DOCBASE = new ServerProperty("external.repository", PropertyType.STRING, false);
        CREDENTIALS_DIR = new ServerProperty("credentials.dir", PropertyType.DIRECTORY, true);
        RESOURCES_DIR = new ServerProperty("resources.dir", PropertyType.DIRECTORY, true);
        DOCUMENT_EXCLUSION_DIR = new ServerProperty("docexclusion.dir",PropertyType.DIRECTORY, true );
        EXECUTION_THREADS = new ServerProperty("execution.threads", PropertyType.INTEGER, false,"5");
        SCHEDULING_THREADS = new ServerProperty("scheduling.threads", PropertyType.INTEGER, false,"5");
        // Defaults are given as strings and are in seconds: 60 is one minute, and 1800 is thirty
        // minutes.
        SCHEDULING_QUEUE_DELAY = new ServerProperty("scheduling.queue_delay", PropertyType.INTEGER, false,"60");
        SCHEDULING_QUEUE_INTERVAL = new ServerProperty("scheduling.queue_interval", PropertyType.INTEGER, false,"1800");
      	DEFAULT_DOCSET_NAME = new ServerProperty("docset.default.name", PropertyType.STRING, false,"Default");
     	// The default 10000000 is decimal megabytes, not 10485760. DocContentReader allocates a
     	// direct buffer of exactly this size per instance, so raising it raises memory use too.
     	MAX_FILE_SIZE = new ServerProperty("limit.max_file_size", PropertyType.INTEGER, false,
    			// set to 10 MB
    			Integer.toString(10000000));
     	
     	// allow the shutdown timout to be configured, in seconds
     	SERVER_STOP_TIMEOUT = new ServerProperty("limit.stop_timeout", PropertyType.INTEGER, false,
    			Integer.toString(180));
    }    

	/**
	 * Entries built with this form get no default value.
	 */
	private ServerProperty(String potentialName, PropertyType theType, boolean b) {
		super(potentialName, theType, b);
	}
	
	private ServerProperty(String potentialName, PropertyType theType, boolean b, String defaultValue) {
		super(potentialName, theType, b, defaultValue);
	}

	protected String getNameSpace() {
		return NAME_SPACE;
	}

	/**
	 * Checks the given properties for this namespace only. Any problem is reported as a
	 * ConfigurationException.
	 */
	public static void validate(CISProperties props) throws ConfigurationException {
		validateProperties(NAME_SPACE, props);
	}
}
