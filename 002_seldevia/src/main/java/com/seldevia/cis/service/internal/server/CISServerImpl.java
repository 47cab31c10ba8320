/*
 * Runs the CIS server lifecycle: construction validates configuration and opens a command server
 * that only waits for credentials, and start() then tries to bring up the sequencer, executers and
 * scheduler once the repository accepts the credentials and is enabled for CIS. A start that
 * cannot finish yet leaves the server waiting and schedules a retry on a daemon timer, whose task
 * calls start() again with a growing delay. Once started, the command server's processor is
 * swapped for one that uses the scheduler and sequencer. stop() shuts these parts down in order
 * within a shared timeout budget. m_status is the shared state that every path checks and updates.
 */
package com.seldevia.cis.service.internal.server;

import com.seldevia.cis.service.internal.command.CommandProcessor;
import com.seldevia.cis.service.internal.command.CommandProcessorImpl;
import com.seldevia.cis.service.internal.command.Wait4PwdCommandProcessor;
import com.seldevia.cis.service.internal.communication.CommandServer;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.execution.ExecuterLauncher;
import com.seldevia.cis.service.internal.execution.SimpleExecuterLauncher;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.Scheduler;
import com.seldevia.cis.service.internal.sequencing.RoundRobinSequencer;
import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerStatus;
import com.seldevia.cis.service.server.ServerListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.fc.client.impl.VersionFinder;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CISServerImpl
  implements CISServer
{
  private static final long MIN_STOP_TIMEOUT = 180000L;

  private final ContentFactory m_internalContentFactory;
  private final ServerListener m_serverListener;
  private final CommandServer m_commandServer;
  private final CISProperties m_properties;
  /**
   * Stop timeout in milliseconds, shared by the shutdown steps in stop().
   */
  private final int m_stopTimeout;

  private Sequencer m_sequencer;
  private Scheduler m_scheduler;
  private ExecuterLauncher m_executerLauncher;
  /**
   * Volatile because the retry timer thread updates it through start() while other threads read it
   * through status().
   */
  private volatile CISServerStatus m_status;
  private Timer m_connectionTimer = null;
  private TimerTask m_connectionTask = null;
  /**
   * Retry counter and current doubling delay; only getNextDelay reads or changes them.
   */
  private int m_timerPhase;
  private long m_expTimerDelay;

  public CISServerImpl(ContentFactory contentFactory, CISProperties properties, ServerListener serverListener)
    throws ConfigurationException
  {
    if (Logger.isInfoEnabled(this)) {
      logEnvironment();
    }

    // Validation and system checks run before anything is created, so a bad configuration throws
    // before the port is bound.
    ServerProperty.validate(properties);
    systemCheck(properties);

    System.out.println("CIS server starting... " + new Date());
    Logger.logInfo(this, "CIS server starting...");

    this.m_properties = properties;
    // The property is given in seconds; for example 300 becomes 300000 ms.
    this.m_stopTimeout = (ServerProperty.SERVER_STOP_TIMEOUT.getIntValue(this.m_properties) * 1000);
    if (this.m_stopTimeout <= 0) {
      throw new ConfigurationException("Invalid value for property [" + ServerProperty.SERVER_STOP_TIMEOUT.getName() + "]");
    }
    this.m_internalContentFactory = contentFactory;

    this.m_serverListener = serverListener;
    // This processor serves commands until the repository is usable; startServerWithCredentials
    // replaces it.
    CommandProcessor commandProcessor = new Wait4PwdCommandProcessor(this.m_internalContentFactory, this);
    int port = ServerProperty.SERVER_PORT.getIntValue(this.m_properties);
    this.m_commandServer = new CommandServer(port, commandProcessor);

    this.m_status = CISServerStatus.INITIALIZED;
  }

  public void start()
    throws ConfigurationException, IOException, ContentException
  {
    // The command server is started and the resource registered only on the first call; retries
    // from the timer skip this block.
    if (this.m_status == CISServerStatus.INITIALIZED)
    {
      this.m_status = CISServerStatus.STARTING;
      this.m_commandServer.start();
      ReleasableResourceMonitor.resourceTaken(this);
    }

    try {
      startServerWithCredentials();
    }
    finally
    {
      // A start that failed after the executers were launched stops what it launched, so that
      // stop() and the next attempt do not leave a set running.
      if (this.m_status == CISServerStatus.CREDENTIALS_OK) {
        this.m_status = CISServerStatus.STARTING;
        this.m_sequencer.stop();
        this.m_scheduler.stopStateMachines(this.m_stopTimeout);
        this.m_executerLauncher.stopExecuters(null);
      }
    }

    // A started server needs no further attempts; any other status reached without an exception
    // queues the next attempt.
    if (this.m_status == CISServerStatus.STARTED)
      cancelRetryTimer();
    else {
      scheduleNewTimerTask();
    }
  }

  private void startServerWithCredentials()
    throws ContentException, ConfigurationException
  {
    // Returns without doing anything unless the current status counts as a starting state.
    if (!this.m_status.isStarting()) {
      return;
    }
    if (!this.m_internalContentFactory.checkCredentialsOK()) {
      System.out.println("Connection to repository is not possible. Waiting for credentials and/or scheduled future connection attempts before CIS server can actually start.");
      Logger.logError(this, "Connection to repository is not possible. Waiting for credentials and/or scheduled future connection attempts before CIS server can actually start.");

      this.m_status = CISServerStatus.WAIT_FOR_PWD;
      return;
    }

    if (!this.m_internalContentFactory.checkCisEnabled()) {
      System.out.println("Repository cannot be used by CIS. Waiting for the repository to be enabled.");
      Logger.logError(this, "Repository cannot be used by CIS. Waiting for the repository to be enabled.");
      this.m_status = CISServerStatus.WAIT_FOR_ENABLE;
      return;
    }

    // Set before the executers are launched, so start() can tell from this status that launched
    // parts must be stopped if a later step throws.
    this.m_status = CISServerStatus.CREDENTIALS_OK;

    System.out.println("Credentials ok, repository " + ServerProperty.DOCBASE.getValue(this.m_properties) + " available. CIS server connecting... " + new Date());

    Logger.logInfo(this, "Credentials ok, repository " + ServerProperty.DOCBASE.getValue(this.m_properties) + " available. CIS server connecting... ");

    this.m_sequencer = new RoundRobinSequencer();

    int taskExecuterThreads = ServerProperty.EXECUTION_THREADS.getIntValue(this.m_properties);
    this.m_executerLauncher = new SimpleExecuterLauncher(taskExecuterThreads, this.m_sequencer, this.m_properties);
    this.m_executerLauncher.launchExecuters();

    int schedulerThreads = ServerProperty.SCHEDULING_THREADS.getIntValue(this.m_properties);
    this.m_scheduler = new Scheduler(schedulerThreads, this.m_internalContentFactory, this.m_sequencer);

    // Runs after the scheduler exists and before any session is created from the factory.
    this.m_internalContentFactory.initialize(this);

    ContentSession session = this.m_internalContentFactory.createSession();
    try {
      // The session is released in the finally block even if the cleanup throws.
      this.m_internalContentFactory.getClassifierManager().cleanUpTaxonomyCache(this.m_internalContentFactory.getAllTaxonomies(session, ExecutionMode.TEST), session);
    }
    finally
    {
      session.release();
    }

    // Properties are in seconds; 1000L makes the product a long, so large values do not overflow
    // int arithmetic.
    long queueProcessingDelay = 1000L * ServerProperty.SCHEDULING_QUEUE_DELAY.getIntValue(this.m_properties);
    long queueProcessingInterval = 1000L * ServerProperty.SCHEDULING_QUEUE_INTERVAL.getIntValue(this.m_properties);

    this.m_scheduler.addAllDocsets();
    this.m_scheduler.startQueueProcessing(queueProcessingDelay, queueProcessingInterval);

    CommandProcessor commandProcessor = new CommandProcessorImpl(this.m_internalContentFactory, this.m_scheduler, this.m_sequencer, this);
    // From here on, commands reach the full processor instead of the one waiting for credentials.
    this.m_commandServer.setCommandProcessor(commandProcessor);

    // STARTED is set only after every step has succeeded.
    this.m_status = CISServerStatus.STARTED;

    Logger.logInfo(this, "CIS server started !");
  }

  public void stop()
  {
    stop(null);
  }

  public void stop(Thread hangingThread)
  {
    // The resource is reported as released before the status check, so this happens on every call,
    // including repeated ones.
    ReleasableResourceMonitor.resourceReleased(this);

    // Makes stop idempotent: a second call, or one made during shutdown, returns at once.
    if ((this.m_status == CISServerStatus.STOPPED) || (this.m_status == CISServerStatus.STOPPING)) {
      return;
    }

    // Read before the status is overwritten; only a fully started server has a sequencer,
    // scheduler and executers to stop.
    boolean started = this.m_status == CISServerStatus.STARTED;

    this.m_status = CISServerStatus.STOPPING;
    // Cancelled first so that no timer task calls start() during shutdown.
    cancelRetryTimer();

    Logger.logInfo(this, "CIS server stopping...");

    this.m_serverListener.serverStopping();

    // Stopped before the worker parts so that no new commands arrive while they wind down.
    this.m_commandServer.stop();

    if (started) {
      // The state machines and the queue processing share one budget measured from this instant,
      // each getting what remains, with a floor.
      long startTime = System.currentTimeMillis();
      this.m_sequencer.stop();
      this.m_scheduler.stopStateMachines(getRemainingStopTimeout(startTime));
      this.m_scheduler.stopQueueProcessing(getRemainingStopTimeout(startTime));

      this.m_executerLauncher.stopExecuters(hangingThread);
    }

    // Runs whether or not the server had started.
    this.m_internalContentFactory.deInitialize();

    this.m_serverListener.serverStopped();
    this.m_status = CISServerStatus.STOPPED;

    Logger.logInfo(this, "CIS server stopped.");
    if (ReleasableResourceMonitor.detectsUnreleasedResources()) {
      Logger.logWarn(this, ReleasableResourceMonitor.getUnreleasedResourcesReport());
    }
  }

  public CISServerStatus status()
  {
    return this.m_status;
  }

  /**
   * Synchronized with cancelRetryTimer, so a pending task is never replaced while the timer is
   * being torn down; at most one task stays pending, since any earlier one is cancelled.
   */
  private synchronized void scheduleNewTimerTask()
  {
    boolean restart = false;
    if (this.m_connectionTimer == null) {
      // A new timer means a fresh retry cycle, so the delay sequence starts over.
      this.m_connectionTimer = new Timer("repository_connection_retry", true);
      restart = true;
    }

    if (this.m_connectionTask != null) {
      this.m_connectionTask.cancel();
    }

    this.m_connectionTask = new TimerTask()
    {
      public void run()
      {
        // An exception escaping run() would end the Timer thread and silently stop all retries.
        // A failed attempt queues the next one itself, since start() did not get to it.
        try {
          CISServerImpl.this.start();
        } catch (Exception e) {
          Logger.logError(CISServerImpl.this, "Exception trying to start server from timer thread.", e);
          CISServerImpl.this.scheduleNewTimerTask();
        }
      }

    };
    long nextRunDelay = getNextDelay(restart);
    if (Logger.isInfoEnabled(this)) {
      Logger.logInfo(this, "Next scheduled repository connection attempt in " + nextRunDelay + "ms.");
    }
    this.m_connectionTimer.schedule(this.m_connectionTask, nextRunDelay);
  }

  /**
   * Setting the field to null makes the next scheduleNewTimerTask create a new timer and reset the
   * delay phase.
   */
  private synchronized void cancelRetryTimer()
  {
    if (this.m_connectionTimer != null) {
      this.m_connectionTimer.cancel();
      this.m_connectionTimer = null;
    }
  }

  // The first attempts use a fixed delay; after that the delay doubles up to a maximum.
  private long getNextDelay(boolean restart)
  {
    // Worked example after a reset: calls 1 to 4 return 60000; call 5 seeds 60000 and doubles it
    // to 120000; then 240000, 480000, 960000 and 1920000; call 10 doubles to 3840000, which is
    // capped at 3600000, and every later call returns 3600000.
    if (restart) {
      this.m_timerPhase = 0;
    }
    this.m_timerPhase += 1;
    long initialAttemptDelay = 60000L;
    int initialAttempts = 5;
    if (this.m_timerPhase < initialAttempts) {
      return initialAttemptDelay;
    }

    if (this.m_timerPhase == initialAttempts) {
      this.m_expTimerDelay = initialAttemptDelay;
    }
    long maxAttemptDelay = 3600000L;
    if (this.m_expTimerDelay < maxAttemptDelay) {
      this.m_expTimerDelay <<= 1;
      if (this.m_expTimerDelay > maxAttemptDelay) {
        this.m_expTimerDelay = maxAttemptDelay;
      }
    }
    return this.m_expTimerDelay;
  }

  private long getRemainingStopTimeout(long startTime)
  {
    // Subtracts the time already spent from the stop timeout, but never returns less than 180000
    // ms; for example, with 300000 and 250000 elapsed the result is 180000, not 50000.
    return Math.max(this.m_stopTimeout - (System.currentTimeMillis() - startTime), 180000L);
  }

  /**
   * Called only when info logging is enabled, so CISVersion is first loaded here or by a later
   * caller.
   */
  private static void logEnvironment()
  {
    boolean assertionsOn = CISServerImpl.class.desiredAssertionStatus();
    Logger.logInfo(CISServerImpl.class, "Assertions" + (assertionsOn ? "" : " NOT") + " enabled");

    String version = CISVersion.getBuildNumber() + " (" + CISVersion.getBuildDate() + ')';
    Logger.logInfo(CISServerImpl.class, "CIS version " + version);

    Logger.logInfo(CISServerImpl.class, "Using DFC version: " + VersionFinder.getDFCVersion());
  }

  /**
   * Apart from logging JVM and memory figures, the only check here is
   * ClassificationProperty.validate, which can throw and so abort construction.
   */
  private static void systemCheck(CISProperties properties)
    throws ConfigurationException
  {
    RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

    StringBuilder args = new StringBuilder();
    for (String arg : runtimeBean.getInputArguments()) {
      args.append(arg).append(' ');
    }
    Logger.logInfo(CISServerImpl.class, "JVM args: " + args);
    Logger.logInfo(CISServerImpl.class, "Non-heap memory usage: " + memoryBean.getNonHeapMemoryUsage());

    Runtime runtime = Runtime.getRuntime();

    Logger.logInfo(CISServerImpl.class, "Runtime: maxMemory=" + runtime.maxMemory() + ", totalMemory=" + runtime.totalMemory() + ", freeMemory=" + runtime.freeMemory() + ", (used=" + (runtime.totalMemory() - runtime.freeMemory()) + ")");

    int nbExecutionThreads = ServerProperty.EXECUTION_THREADS.getIntValue(properties);
    int nbSchedulingThreads = ServerProperty.SCHEDULING_THREADS.getIntValue(properties);
    Logger.logInfo(CISServerImpl.class, "Execution threads: " + nbExecutionThreads + ", Scheduling threads: " + nbSchedulingThreads);

    long maxFileSize = ServerProperty.MAX_FILE_SIZE.getIntValue(properties);
    ClassificationProperty.validate(properties);
    long maxContentSize = ClassificationProperty.MAX_CONTENT_SIZE.getIntValue(properties);
    Logger.logInfo(CISServerImpl.class, "Max file size: " + maxFileSize + ", Max content size: " + maxContentSize);
  }

  /**
   * Returns null until a start attempt has got past creating the scheduler.
   */
  public Scheduler getScheduler() {
    return this.m_scheduler;
  }
}
