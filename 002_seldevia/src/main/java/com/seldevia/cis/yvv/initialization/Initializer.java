package com.seldevia.cis.yvv.initialization;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.CrashController;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticFactory;

import java.io.File;

/**
 * Initializes (and de-initializes) the Semantic Platform services.
 */
public class Initializer {
    static {
        // The library is loaded once, when the class is initialized. If it cannot be loaded, class
        // initialization fails, and then neither initialize() nor deInitialize() can run.
        System.loadLibrary("initializer");
    }

    /**
     * Read and written only inside the synchronized static methods, so the class lock guards it.
     */
    private static boolean s_isInitialized = false;

    /**
     * Initializes all Semantic Platform services (to be called when the client application is initializing itself).
     * <p/>
     * When this method is called, the search path for native libraries is set from the properties passed as argument
     * (if a native library directory is configured).
     * <p/>
     * <b>Note:</b> this method can be called multiple times by one or many threads, but the initialization is performed only
     * once.
     *
     * @param properties The properties from which initialization values are retrieved.
     * @throws ConfigurationException Thrown in case of configuration error.
     */
    public synchronized static void initialize(CISProperties properties) throws ConfigurationException {
        if (!s_isInitialized) {
            String nativeLibDir = getNativeLibDir(properties);

            // set native library path of the native libraries
            if (Logger.isDebugEnabled(Initializer.class)) {
                String msg = nativeLibDir == null ? "No directory for native libraries" : "Setting the directory for native libraries [" + nativeLibDir + ']';
                Logger.logDebug(Initializer.class, msg);
            }
            // A failure to set the path is only logged. Initialization is still marked done, so
            // later calls do not retry.
            if (nativeLibDir != null && !setDLLsSearchPath(nativeLibDir)) {
                Logger.logError(Initializer.class, "Failed to set the directory for native libraries [" + nativeLibDir + ']');
            }

            // The flag is set even when no native library directory is configured.
            s_isInitialized = true;
        }
    }

    /**
     * De-initializes all Semantic Platform services (to be called when the client application is de-initializing itself,
     * that is, when the Java VM is about to exit).
     */
    public synchronized static void deInitialize() {
        if (s_isInitialized) {
            // The extraction, linguistic and entity engines are released before the crash
            // controller stops. Clearing the flag afterwards lets initialize() run again. Calling
            // this without a prior initialize() does nothing.
            DocExtractorFactory.deInitialize();
            LinguisticFactory.deInitialize();
            EntityDetectorFactory.deInitialize();

            CrashController.access().stop();
            s_isInitialized = false;
        }
    }

    private static String getNativeLibDir(CISProperties properties) throws ConfigurationException {
        NativeLibProperty.validate(properties);
        File nativeLibDirectory = NativeLibProperty.LIB_DIR.getFileValue(properties);
        // A configured path that is not an existing directory is treated as unset and yields null.
        // An absolute path is returned so the native search path does not depend on the working
        // directory.
        return nativeLibDirectory == null || !nativeLibDirectory.isDirectory() ? null : nativeLibDirectory.getAbsolutePath();
    }

    /**
     * Sets the path for loading native dynamic libraries.
     *
     * @param path The path for loading native dynamic libraries.
     * @return {@code true} for success, {@code false} for failure.
     */
    private static native boolean setDLLsSearchPath(String path);
}
