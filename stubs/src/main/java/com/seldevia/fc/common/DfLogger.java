/*
 * Stand-in for the content repository's client library: the client's logger.
 */
package com.seldevia.fc.common;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import com.seldevia.fc.client.impl.StandInSettings;

/**
 * Writes log lines to the standard error stream. A message is a message id looked up in the
 * registered resource bundles and formatted with its parameters (java.text.MessageFormat); an id
 * found in no bundle is written as it is, followed by its parameters. The level is the setting
 * dfc.logging.level (TRACE, DEBUG, INFO, WARN, ERROR, FATAL; WARN by default).
 */
public final class DfLogger
{
    private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    private static final int TRACE = 0;
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;
    private static final int FATAL = 5;

    private static final List<ResourceBundle> s_bundles = new CopyOnWriteArrayList<ResourceBundle>();
    private static volatile int s_level = -1;

    private DfLogger()
    {
    }

    private static int level()
    {
        if (s_level < 0)
        {
            String name = StandInSettings.get().getString("dfc.logging.level", "WARN").trim().toUpperCase(Locale.ROOT);
            int level = WARN;
            for (int i = 0; i < LEVELS.length; i++)
            {
                if (LEVELS[i].equals(name))
                {
                    level = i;
                }
            }
            s_level = level;
        }
        return s_level;
    }

    public static void registerResourceBundle(ResourceBundle bundle)
    {
        if (bundle != null && !s_bundles.contains(bundle))
        {
            s_bundles.add(bundle);
        }
    }

    /**
     * @param messageId a message id or a message text
     * @param params the message's parameters, or null
     * @return the message of the id from the registered bundles, formatted with the parameters
     */
    public static String getFullMessage(String messageId, String[] params) throws DfException
    {
        return format(messageId, params);
    }

    private static String format(String messageId, String[] params)
    {
        String text = null;
        for (ResourceBundle bundle : s_bundles)
        {
            try
            {
                text = bundle.getString(messageId);
                break;
            }
            catch (MissingResourceException e)
            {
                // next bundle
            }
        }
        if (text == null)
        {
            StringBuilder b = new StringBuilder(String.valueOf(messageId));
            if (params != null && params.length > 0)
            {
                b.append(' ').append(java.util.Arrays.toString(params));
            }
            return b.toString();
        }
        return params == null || params.length == 0 ? text : MessageFormat.format(text, (Object[]) params);
    }

    public static boolean isDebugEnabled(Object source)
    {
        return level() <= DEBUG;
    }

    public static boolean isInfoEnabled(Object source)
    {
        return level() <= INFO;
    }

    public static boolean isWarnEnabled(Object source)
    {
        return level() <= WARN;
    }

    public static void trace(Object source, String messageId, String[] params, Throwable t)
    {
        log(TRACE, source, messageId, params, t);
    }

    public static void debug(Object source, String messageId, String[] params, Throwable t)
    {
        log(DEBUG, source, messageId, params, t);
    }

    public static void info(Object source, String messageId, String[] params, Throwable t)
    {
        log(INFO, source, messageId, params, t);
    }

    public static void warn(Object source, String messageId, String[] params, Throwable t)
    {
        log(WARN, source, messageId, params, t);
    }

    public static void error(Object source, String messageId, String[] params, Throwable t)
    {
        log(ERROR, source, messageId, params, t);
    }

    public static void fatal(Object source, String messageId, String[] params, Throwable t)
    {
        log(FATAL, source, messageId, params, t);
    }

    private static void log(int level, Object source, String messageId, String[] params, Throwable t)
    {
        if (level < level())
        {
            return;
        }
        String name = source == null ? "-" : source instanceof Class ? ((Class<?>) source).getName()
            : source instanceof String ? (String) source : source.getClass().getName();
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " " + LEVELS[level] + " ["
            + Thread.currentThread().getName() + "] " + name + " - " + format(messageId, params);
        PrintStream err = System.err;
        synchronized (err)
        {
            err.println(line);
            if (t != null)
            {
                t.printStackTrace(err);
            }
        }
    }
}
