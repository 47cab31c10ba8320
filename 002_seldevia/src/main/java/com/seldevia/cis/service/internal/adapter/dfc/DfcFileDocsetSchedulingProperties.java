/*
 * Holds the scheduling state of one file docset, read once at construction from its configuration
 * and run property files through the owning DfcFileDocsetData. The owner creates an instance
 * lazily and marks it stale when its content is refreshed, after which the accessors that call
 * checkNotStale throw IllegalStateException. A run's start is written straight to the run file;
 * its end is first kept in memory by setExecutionTerminatedInternalState and then written by
 * setExecutionTerminatedExternalState. Both file updates carry a generation number and are dropped
 * when older than the last one accepted.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.log.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

class DfcFileDocsetSchedulingProperties implements SchedulingProperties
{
	private Date   m_endDate;
	private final long   m_runInterval;
	private final String m_runOwner;
	private final String m_runType;
	/**
	 * Volatile because the owner sets it from its own refresh, under its own lock and not this
	 * object's, while readers may check it without any lock.
	 */
	private volatile boolean m_isStale;
	private final DfcFileContentId m_docsetRunId;
	private final DfcFileDocsetData m_docset;

	// Docsets state updates are asynchronous events
	// from a completion and they do not arrive at destination in proper order.
	//
	// To ensure coherence, use an identifier sequentially assigned at origin.
        private int m_lastGeneration;

	// value to set at pipe processing completion,
	// but property may be read/updated already before that.
        private int m_executionTerminatedDocCount;
        private boolean m_executionTerminatedError;

	/**
	 * @param docset The file docset the properties belong to
	 * @param runId The content id of the docset
	 * @throws ContentException if a content error occur.
	 */
	DfcFileDocsetSchedulingProperties(final DfcFileDocsetData docset,
									  final DfcFileContentId runId)
		throws ContentException
	{
		m_isStale = false;
		// Any generation of -1 or more is accepted by the first update.
		m_lastGeneration = -1;
		m_executionTerminatedDocCount = -666;
		m_executionTerminatedError    = true;

		m_docset = docset;
		m_docsetRunId = runId;
		// readRunProperties creates an empty run file when none exists and fills in the epoch end
		// date and a zero processed count, so the run keys read below are present.
		final Properties propertiesConf  = m_docset.readConfProperties();
		final Properties propertiesRun = m_docset.readRunProperties();
		final DateFormat format = new SimpleDateFormat(DfcFileDocsetData.DATE_PATTERN);
		try
		{
			m_endDate = format.parse(propertiesRun.getProperty(DfcFileDocsetData.END_DATE_RUN_PROPERTY));
		}
		catch (final ParseException e)
		{
			// An end date that does not match DATE_PATTERN falls back to the epoch, so
			// getMillisBeforeNextRun returns 0.
			m_endDate = new Date(0); // immediate schedule in that case.
		}
		// The file holds the interval in seconds, for example 300 gives 300000 ms; a missing or
		// non-numeric value throws NumberFormatException out of the constructor.
		m_runInterval = 1000*Long.parseLong(propertiesConf.getProperty(DfcFileDocsetData.INTERVAL_PROPERTY));
		m_runType = propertiesConf.getProperty(DfcFileDocsetData.TYPE_PROPERTY);
		m_runOwner = propertiesConf.getProperty(DfcFileDocsetData.OWNER_PROPERTY);
		try
		{
			m_runProcessed =
				Integer.parseInt(
					propertiesRun.getProperty(DfcFileDocsetData.PROCESSED_COUNT_RUN_PROPERTY)
				);
		}
		catch (NumberFormatException nfe)
		{
			m_runProcessed = 0;
		}
		// Only a case-insensitive "true" makes the docset schedulable; a missing property yields
		// false.
		m_schedulable =
			Boolean.parseBoolean(propertiesConf.getProperty(DfcFileDocsetData.SCHEDULABLE_PROPERTY));
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 * This method is called from docset run, executing from thread pool.
	 */
	public synchronized void setExecutionStarting(final Date ignored,
												  final ContentSession session,
												  final int generation)
	{
		// An update with the same generation as the last accepted one still goes through; only
		// strictly older ones are skipped.
		if (generation < m_lastGeneration)
		{
			if (Logger.isDebugEnabled(this))
			{
				Logger.logDebug(this,
					"setExecutionStarting() with generation=" + generation +
					" ignored because a later update already received (generation=" +
					m_lastGeneration + "). " + this);
			}
			return;
		}
		m_lastGeneration = generation;
		// The generation is recorded before the stale check, so it stays recorded even when this
		// throws.
		checkNotStale();
		if (Logger.isDebugEnabled(this))
		{
			Logger.logDebug(this,
				"Update run properties on execution start generation=" +
				generation + ". " + this);
		}
		try
		{
			final Properties propertiesReadWrite = m_docset.readRunProperties();
			propertiesReadWrite.setProperty(DfcFileDocsetData.STATUS_RUN_PROPERTY, "run_now");
			propertiesReadWrite.setProperty(DfcFileDocsetData.PROCESSED_COUNT_RUN_PROPERTY, String.valueOf(0));
			// The estimate is the processed count read at construction, for example a previous run
			// of 120 documents gives an estimate of 120 while the processed count restarts at 0.
			propertiesReadWrite.setProperty(DfcFileDocsetData.ESTIMATED_COUNT_RUN_PROPERTY, String.valueOf(m_runProcessed));
			m_docset.storeRunProperties(propertiesReadWrite);
		}
		catch (ContentException e)
		{
            Logger.logError(this, "update of run properties at start of run failed", e);
        }
    }

	/**
	 * Changes only memory; nothing reaches the run file until setExecutionTerminatedExternalState
	 * is called.
	 */
	public synchronized void setExecutionTerminatedInternalState(final Date endDate,
																 final int docCount,
																 final boolean error)
	{
		m_executionTerminatedDocCount  = docCount;
		m_executionTerminatedError     = error;
		m_endDate = endDate;
	}

	public synchronized void setExecutionTerminatedExternalState(final ContentSession session, final int generation)
	{
		final int docCount;
		final boolean error;
		final Date endDate;
		synchronized (this)
		{
			if (generation < m_lastGeneration)
			{
				if (Logger.isDebugEnabled(this))
				{
					Logger.logDebug(this,
						"setExecutionTerminatedExternalState() with generation=" + generation +
						" ignored because a later update already received (generation=" +
						m_lastGeneration + "). " + this);
				}
				return;
			}
			m_lastGeneration = generation;
			checkNotStale();

			// copy the state under the lock; the file is also written under it
			docCount  = m_executionTerminatedDocCount;
			error     = m_executionTerminatedError;
			endDate   = m_endDate;
		}

		try
		{
			final Properties propertiesReadWrite = m_docset.readRunProperties();
			final DateFormat format = new SimpleDateFormat(DfcFileDocsetData.DATE_PATTERN);
			propertiesReadWrite.setProperty(DfcFileDocsetData.END_DATE_RUN_PROPERTY, format.format(endDate));
			// The run file records "failed" or "completed" from the error flag kept by
			// setExecutionTerminatedInternalState.
			propertiesReadWrite.setProperty(DfcFileDocsetData.STATUS_RUN_PROPERTY, error ? "failed" : "completed");
			propertiesReadWrite.setProperty(DfcFileDocsetData.PROCESSED_COUNT_RUN_PROPERTY, String.valueOf(docCount));
			m_docset.storeRunProperties(propertiesReadWrite);
		}
		catch (ContentException e)
		{
            Logger.logError(this, "update of dm_docset_run at end of run failed. " + this, e);
        }
    }

	public String getRunOwner()
		throws ContentException
	{
		checkNotStale();
		return m_runOwner;
	}

	public ContentId getId()
		throws ContentException
	{
		return m_docsetRunId;
	}

	public ExecutionMode getExecutionMode()
	{
		checkNotStale();
		// Any run type other than exactly "production", null included, gives TEST mode.
		return ("production".equals(   m_runType)) ? ExecutionMode.PRODUCTION : ExecutionMode.TEST;
	}

	public long getRunIntervalMillis()
	{
		checkNotStale();
		return m_runInterval;
	}

	private int m_runProcessed;

	public synchronized long getMillisBeforeNextRun()
	{
		checkNotStale();
		// For example, an end at 10:00:00 with a 300 s interval is due at 10:05:00: at 10:03:20
		// this returns 100000, and once past due it returns 0.
		final long startDate = m_endDate.getTime() + getRunIntervalMillis();
		return Math.max(0, startDate - System.currentTimeMillis());
	}

	private final boolean m_schedulable;

	public boolean isSchedulable()
	{
		return m_schedulable;
	}

	private void checkNotStale()
	{
		if (m_isStale)
		{
			throw new IllegalStateException("Instance is stale: DocSetExecution refreshContent() method got called.");
		}
	}

	/**
	 * Called by the owner's refreshContent, so an instance handed out before the refresh can no
	 * longer be used for scheduling.
	 */
	void setIsStale()
	{
		m_isStale = true;
	}

}
