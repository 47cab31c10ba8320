package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

import java.util.Date;

/**
 * Class MockupDfcTypedFactory.
 */
public class MockupDfcTypedFactory
{
  /**
   * Check if the objects passed as parameter can be mocked up
   *
   * @param object      the object to mock up
   * @return true if the object can be mocked up, false otherwise
   */
  public static boolean canCreateMockupFor(Object object)
  {
    // Subclasses qualify too, so a mockup can itself be wrapped again. A null argument returns
    // false.
    return (object instanceof DfcDocsetSchedulingProperties);
  } // canCreateMockupFor()

  /**
   * Create a mock up object to replace the object passed as parameter
   *
   * @param mockedUp    the mocked up object
   * @return the mock up object
   */
  public static SchedulingProperties createMockup(SchedulingProperties mockedUp)
  {
    // Callers should check canCreateMockupFor first, or this cast throws ClassCastException. A
    // null argument passes the cast, and the wrapper then fails on its first delegated call.
    return new MockupSchedulingProperties((DfcDocsetSchedulingProperties)mockedUp);
  } // createMockup()

  /**
   * Class MockupSchedulingProperties.
   */
  private static class MockupSchedulingProperties extends DfcDocsetSchedulingProperties
  {
    /**
     * Constructor
     *
     * @param schedulingProperties the mocked up scheduling properties
     */
    MockupSchedulingProperties(DfcDocsetSchedulingProperties schedulingProperties)
    {
      // The mockup delegates every shown member to the wrapped properties except isSchedulable. It
      // keeps no state of its own, so both objects always report the same values.
      m_schedulingProperties = schedulingProperties;
    }

    /**
     * Get the execution mode
     *
     * @return the execution mode
     */
    public ExecutionMode getExecutionMode()
    {
      return m_schedulingProperties.getExecutionMode();
    } // getExecutionMode()

    /**
     * Get the periodical run interval
     *
     * @return the periodical run interval
     */
    public long getRunIntervalMillis()
    {
      return m_schedulingProperties.getRunIntervalMillis();
    } // getRunIntervalMillis()

    /**
     * Gets the delay in milliseconds until the next run
     *
     * @return the delay in milliseconds until the next run
     */
    public long getMillisBeforeNextRun()
    {
      return m_schedulingProperties.getMillisBeforeNextRun();
    } // getMillisBeforeNextRun()

    /**
     * Check if the scheduling properties represent an execution that should be scheduled.
     * The mock up is never scheduled.
     *
     * @return always false
     */
    public boolean isSchedulable()
    {
      // This override is the only change in behavior: callers still read the wrapped intervals,
      // owner and id, but never schedule a run from them.
      return false;
    } // isSchedulable()

    /**
     * Notify the execution properties that an execution has started
     *
     * @param contentSession   the content session
     * @param runGeneration    the current generation of run
     * @param executionStarted the time when the current execution started
     */
    public void setExecutionStarting(Date executionStarted, ContentSession contentSession, int runGeneration)
    {
      // Execution notifications are forwarded, so the wrapped properties still record a run
      // started through the mockup, including its run generation.
      m_schedulingProperties.setExecutionStarting(executionStarted, contentSession, runGeneration);
    } // setExecutionStarting()

    /**
     * Notify the execution properties that an execution has terminated, so as to update the internal state of these execution properties
     *
     * @param executionTerminated the time when the current execution terminated
     * @param executionStatistics the document count
     * @param terminatedInError   status of the termination. If true, an error occurred during the execution
     */
    public synchronized void setExecutionTerminatedInternalState(Date executionTerminated, int executionStatistics, boolean terminatedInError)
    {
      // The lock taken here is the mockup's own monitor. Code that calls the wrapped properties
      // directly is not excluded by it.
      m_schedulingProperties.setExecutionTerminatedInternalState(executionTerminated, executionStatistics, terminatedInError);
    } // setExecutionTerminatedInternalState()

    /**
     * Notify the execution properties that an execution has terminated, so as to update the external state of these execution properties
     *
     * @param contentSession   the content session
     * @param runGeneration    the generation of run
     */
    public void setExecutionTerminatedExternalState(ContentSession contentSession, int runGeneration)
    {
      m_schedulingProperties.setExecutionTerminatedExternalState(contentSession, runGeneration);
    } // setExecutionTerminatedExternalState

    /**
     * Get the run owner
     *
     * @return the run owner
     * @throws ContentException if the owner cannot be retrieved
     */
    public String getRunOwner() throws ContentException
    {
      return m_schedulingProperties.getRunOwner();
    } // getRunOwner()

    /**
     * Get the taxonomy selection
     *
     * @param contentSession the content session
     * @return the taxonomy selection
     * @throws ContentException if the selection cannot be retrieved
     */
    TaxonomySelection getTaxonomySelection(ContentSession contentSession) throws ContentException
    {
      return m_schedulingProperties.getTaxonomySelection(contentSession);
    } // getTaxonomySelection()

    /**
     * Get the DFC content identifier of the task object
     *
     * @return the DFC content identifier
     * @throws ContentException if the identifier cannot be retrieved
     */
    public DfcRepositoryContentId getId() throws ContentException
    {
      // The mockup reports the same repository content id as the wrapped properties, so the two
      // refer to the same task object.
      return m_schedulingProperties.getId();
    } // getId()

    /**
     * The mocked up scheduling properties
     */
    private final DfcDocsetSchedulingProperties m_schedulingProperties;


  } // Class MockupSchedulingProperties

} // Class MockupDfcTypedFactory
