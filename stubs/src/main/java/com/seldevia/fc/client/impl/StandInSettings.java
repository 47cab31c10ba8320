/*
 * Stand-in for the content repository's client library: the stand-in's own settings and the
 * registry of business objects.
 */
package com.seldevia.fc.client.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The settings of the client library: the file named by the system property dfc.properties.file,
 * else dfc.properties on the classpath. A system property of the same name overrides any key.
 * <p>
 * The registry of business objects (modules, typed objects, aspects mapped to classes) is the file
 * named by the system property dfc.development.bof.registry_file, else bof-dev.properties on the
 * classpath; its keys are module.&lt;interface name&gt;, service.&lt;interface name&gt;,
 * type.&lt;object type&gt; and aspect.&lt;aspect name&gt;.
 */
public final class StandInSettings
{
    private static volatile StandInSettings s_instance;

    private final Properties m_settings;
    private final Properties m_registry;

    private StandInSettings()
    {
        m_settings = load(System.getProperty("dfc.properties.file"), "dfc.properties");
        m_registry = load(System.getProperty("dfc.development.bof.registry_file"), "bof-dev.properties");
    }

    /**
     * @return the settings, read on first use
     */
    public static StandInSettings get()
    {
        if (s_instance == null)
        {
            synchronized (StandInSettings.class)
            {
                if (s_instance == null)
                {
                    s_instance = new StandInSettings();
                }
            }
        }
        return s_instance;
    }

    private static Properties load(String file, String resource)
    {
        Properties p = new Properties();
        try (InputStream in = file != null && !file.isEmpty() ? new FileInputStream(new File(file))
            : StandInSettings.class.getClassLoader().getResourceAsStream(resource))
        {
            if (in != null)
            {
                p.load(in);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read " + (file != null ? file : resource), e);
        }
        return p;
    }

    /**
     * @param key a setting
     * @param defaultValue the value when the setting is absent
     * @return the system property of that name, else the settings file's value, else the default
     */
    public String getString(String key, String defaultValue)
    {
        String value = System.getProperty(key);
        if (value == null)
        {
            value = m_settings.getProperty(key);
        }
        return value == null ? defaultValue : value.trim();
    }

    /**
     * @param prefix a key prefix such as "dfc.user."
     * @return the distinct names between the prefix and the next dot of the settings' keys
     */
    public List<String> getNames(String prefix)
    {
        List<String> names = new ArrayList<String>();
        for (String key : m_settings.stringPropertyNames())
        {
            if (key.startsWith(prefix))
            {
                String rest = key.substring(prefix.length());
                int dot = rest.indexOf('.');
                String name = dot < 0 ? rest : rest.substring(0, dot);
                if (!names.contains(name))
                {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * @param kind module, service, type or aspect
     * @param name the registered name
     * @return the class name registered for it, or null
     */
    public String getRegisteredClass(String kind, String name)
    {
        String value = m_registry.getProperty(kind + "." + name);
        return value == null ? null : value.trim();
    }
}
