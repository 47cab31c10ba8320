/*
 * Stand-in for the entity-extraction server: its settings, read by the server and its client.
 */
package com.temis.luxid.annotation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the stand-in server, from the classpath resource
 * com/temis/luxid/annotation/annotation-server.properties.
 */
final class AnnotationServerSettings
{
    private static final String SETTINGS_RESOURCE = "com/temis/luxid/annotation/annotation-server.properties";

    private static Properties s_settings;

    private AnnotationServerSettings()
    {
    }

    /** The port of the Vinci naming service on which the annotation plans are found. */
    static int getVNSPort()
    {
        return Integer.parseInt(get("vns.port"));
    }

    /** The names of the annotation plans the server serves. */
    static String[] getAnnotationPlans()
    {
        return get("annotation_plans").trim().split("\\s*,\\s*");
    }

    /** The number of processors the licence allows to work at once. */
    static int getAllowedProcessors()
    {
        return Integer.parseInt(get("allowed_processors"));
    }

    /** The dictionary of the annotation plans: a file, or else a classpath resource. */
    static String getDictionary()
    {
        return get("dictionary");
    }

    private static synchronized String get(String name)
    {
        if (s_settings == null) {
            Properties settings = new Properties();
            InputStream in = AnnotationServerSettings.class.getClassLoader().getResourceAsStream(SETTINGS_RESOURCE);
            if (in == null) {
                throw new IllegalStateException("Cannot find " + SETTINGS_RESOURCE + " on the classpath");
            }
            try {
                try {
                    settings.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + SETTINGS_RESOURCE, e);
            }
            s_settings = settings;
        }
        String value = s_settings.getProperty(name);
        if (value == null) {
            throw new IllegalStateException("Missing setting " + name + " in " + SETTINGS_RESOURCE);
        }
        return value.trim();
    }
}
