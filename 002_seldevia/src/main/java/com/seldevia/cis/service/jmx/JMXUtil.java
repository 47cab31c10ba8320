package com.seldevia.cis.service.jmx;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * JMX helpers.
 */
public class JMXUtil
{
    /**
     * Connects to a JMX agent, giving up after the timeout. JMXConnectorFactory.connect has no
     * timeout of its own, so it runs on a daemon thread.
     *
     * @param url the agent's URL
     * @param environment the connection environment (credentials)
     * @param timeout the maximum wait
     * @param unit the unit of timeout
     * @return the connected connector
     * @throws IOException the connection error, as JMXConnectorFactory.connect throws it, or a
     *             SocketTimeoutException if the timeout is reached
     */
    public static JMXConnector connectWithTimeout(final JMXServiceURL url, final Map<String, ?> environment,
                                                  long timeout, TimeUnit unit) throws IOException
    {
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r, "JMX connection");
                thread.setDaemon(true);
                return thread;
            }
        });
        try
        {
            final Future<JMXConnector> future = executor.submit(new Callable<JMXConnector>()
            {
                public JMXConnector call() throws IOException
                {
                    return JMXConnectorFactory.connect(url, environment);
                }
            });
            try
            {
                return future.get(timeout, unit);
            }
            catch (TimeoutException e)
            {
                // A connector that comes too late is closed. The executor has one thread, so this
                // runs once the connection attempt has ended.
                executor.execute(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            future.get().close();
                        }
                        catch (Exception ignored)
                        {
                            // the attempt failed: nothing to close
                        }
                    }
                });
                throw new SocketTimeoutException("Timeout while connecting to " + url);
            }
            catch (InterruptedException e)
            {
                future.cancel(true);
                throw (IOException) new InterruptedIOException("Interrupted while connecting to " + url).initCause(e);
            }
            catch (ExecutionException e)
            {
                Throwable cause = e.getCause();
                if (cause instanceof IOException)
                {
                    throw (IOException) cause;
                }
                if (cause instanceof RuntimeException)
                {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error)
                {
                    throw (Error) cause;
                }
                throw new IOException(cause);
            }
        }
        finally
        {
            executor.shutdown();
        }
    }
}
