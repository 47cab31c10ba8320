package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.IDocsetRun;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.StaleContentException;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

import java.util.Collection;
import java.util.Date;

/**
 * Internal state of a {@link DfcDocsetData docset} related to scheduling ({@link SchedulingProperties}).
 * This data is persistent across CIS Service sessions. It is saved in the docbase. Once loaded at CIS session startup time,
 * this data is cached the whole session long.
 * @see DfcDocsetData
 */
class DfcDocsetSchedulingProperties implements SchedulingProperties {
    /**
     * Durations in milliseconds. MONTH is a fixed 30 days and YEAR a fixed 365 days, so calendar
     * months and leap years are ignored. For example, run_mode 5 with run_interval 2 gives 2 * 30
     * * 86,400,000 = 5,184,000,000 ms.
     */
    private static final long MINUTE = 60L * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;
    /** Max duration supported for a dm_docset_run */
    private static final long TEN_YEARS = 10 * YEAR;

    
	/** docset which our schedule applies to */
	private final DfcDocsetData m_docset;

	// Data loaded from database.
	private final DfcContentId  m_docsetRunId;
	/** this attribute + run_mode together produce the run interval (in millis) */
	private final int  m_runInterval;
	/** this attribute + run_interval together produce the run interval (in millis) */
	private final int  m_runMode;
	/**
	 * Run_now is a hint used to trigger an immediate execution.
	 * It is used at execution time.
	 */
	private boolean  m_runNow;
	private final String m_runOwner;
	private final String m_runType;
	private final TaxonomySelection m_taxonomiesToUse;

	// Data modifiable during the CIS session session.
	/** when the run has to happen next time */
	private IDfTime  m_startTime = new DfTime("nulldate");
    
	// Data used during and after an execution.
	/** for update of dm_docset_run on execution completion (state) */
	private int m_executionTerminatedDocCount = -666; 
	/** for update of dm_docset_run on execution completion (state) */
	private boolean m_executionTerminatedSoftError = true;
	/** for update of dm_docset_run on execution completion (state) */
	private int m_nbDocsSoftError;
	/** for update of dm_docset_run on execution completion (state) */
	private boolean m_executionTerminatedHardError = true; // Assumption: Hard error as long as RunSchedule.executionTerminatedFinish() is not called. 

	private final DfcContentFactory m_dfcContentFactory;

    /** Has the discovered repo content changed, invalidating the data contained by this instance ? */
    private volatile boolean m_isStale = false;

    /** The last generation for which an update has been executed on the row in dm_docset_run table; used to avoid updating out of order. */
    private int m_lastGeneration = -1;


	/**
	 * Loads the data needed for running from database ; find relevant instance of dm_docset_run.
	 */
	DfcDocsetSchedulingProperties(DfcDocsetData docset, ContentSession session, DfcContentFactory dfcContentFactory) throws ContentException {
		m_docset = docset;
		m_dfcContentFactory = dfcContentFactory;

    	// Exactly one dm_docset_run row per docset is expected. If there is no row, construction
    	// fails; if there are extra rows, they are only logged and the first row wins.
    	String findDocsetRunQuery = "select r_object_id, run_interval, run_mode, run_now, run_owner, run_type, taxonomy_id, start_time from dm_docset_run " +
    			"where docset_id='" + docset.getId().getIDfId().getId() + "'";
    	DfQuery qr = new DfQuery();
    	qr.setDQL(findDocsetRunQuery);
    	try {
			IDfCollection res = qr.execute(DfcContentSession.extractIDfSession(session), 3);
			try {
			    if (res.next()) {
			    	m_docsetRunId = new DfcContentId(res.getId("r_object_id"));
			    	if(Logger.isDebugEnabled(this)) Logger.logDebug(this, "Found dm_docset_run with id [" + m_docsetRunId + "] " + this);
			    	
			    	m_runInterval  = res.getInt("run_interval");
			    	m_runMode = res.getInt("run_mode");
			    	m_runNow = res.getBoolean("run_now");
			    	m_runOwner = res.getString("run_owner");
			    	m_runType = res.getString("run_type");

			    	// taxonomy_id is a repeating attribute. Each value becomes a handle in this
			    	// docset's execution mode.
			    	int numTaxonomies = res.getValueCount("taxonomy_id");
			    	
			    	// empty selection if no stored taxonomy
			    	if (numTaxonomies > 0) {
				    	m_taxonomiesToUse = new TaxonomySelection();
				    	
						// getExecutionMode() reads m_runType, so run_type must be assigned before
						// this loop.
						for (int i=0; i < numTaxonomies; i++) {
							IDfId taxonomy = res.getRepeatingId("taxonomy_id", i);
							DfcContentId contentId = new DfcContentId(taxonomy);
							TaxonomyHandle handle = m_dfcContentFactory.createTaxonomyHandle(contentId, getExecutionMode());				
							m_taxonomiesToUse.addTaxonomy(handle);
						}
			    	} else {
			    		m_taxonomiesToUse = TaxonomySelection.EMPTY_SELECTION;
			    	}

			    	// save the last known start time
			    	m_startTime = res.getTime("start_time");
			    	     
			    	// Only the first row's values are kept; the second row is read just to name it
			    	// in the log.
			    	if(res.next()) {
						Logger.logError(this, "found duplicate dm_docset_run entries for docset " 
								+ m_docset + ": " + m_docsetRunId + " and " + res.getId("r_object_id"));
				    }
				} else {
					Logger.logError(this, "Did not find dm_docset_run entry for docset " 
							+ m_docset + ": " + docset.getId().getIDfId().getId() 
							+ ". Please use DA to edit the docset and resynchronize it. This will create a new dm_docset_run and docset will be handled by CIS.");
					
					throw new ContentException("Cannot find DocsetRun identified by [" + findDocsetRunQuery + "]");
				}
			} finally {
				// The collection is closed both on success and when the not-found exception is
				// thrown.
				res.close();
			}
		} catch (DfException dfe) {
			throw new ContentException(dfe);
		}
	}
	

    /**
     * Marks the current instance as stale, which means that the repo content (discovery) 
     * has changed, and this instance's data should be cancelled.  
     */
    void setIsStale() {
		m_isStale = true;
    }


    boolean isStale() {
    	return m_isStale; 
    }


    private void checkNotStale() {
    	if (m_isStale) {
    		throw new IllegalStateException("Instance is stale: DocSetExecution refreshContent() method got called.");
    	}
    }


	/**
	 * Interval between two successive runs.
	 * @return interval in millis, TEN_YEARS if the docset is disabled for scheduling.
	 */
	@Override
	public long getRunIntervalMillis()   {
		checkNotStale();
		
		// Indexed by run_mode: 1 minute, 2 hour, 3 day, 4 week, 5 month. Slot 0 is never reached,
		// because run_mode < 1 is filtered out below.
		long[] DURATION_MULT = {
				-1, // INTERVAL_NOT_SCHEDULED 
				MINUTE,
				HOUR,
				DAY,
				WEEK,
				MONTH
		};
		
		// run_interval==0 or an invalid value for run_mode
		// means that the docset is disabled for scheduling
		if(m_runInterval==0 || m_runMode < 1 || m_runMode > 5) return TEN_YEARS;
		return DURATION_MULT[m_runMode] * m_runInterval;
	}


	/**
	 * @return millis before the next start of this run, 0 means now, -666 if there is no start time
	 */
	@Override
	public synchronized long getMillisBeforeNextRun() {
		checkNotStale();
		
        // A missing start time here is logged as unexpected, with the caller's stack, and the -666
        // sentinel is returned.
        Date nextStart = internalGetStartTime();
        if (nextStart == null) {
			Logger.logError(this, "getMillisBeforeNextRun called when not expected (" + this + "). Stack trace is: " + Logger.stack2string(new Exception()));
			return -666;
        }
       // Clamped at 0, so an overdue start time means "run now" instead of a negative delay.
       return Math.max(0, nextStart.getTime() - (new java.util.Date()).getTime());
	}


	@Override
	public synchronized boolean isSchedulable() {
		return !m_startTime.isNullDate();
	}

	/**
	 * Updates the current instance to mark the start of the run, and updates the dm_docset_run object accordingly, both in-memory and in DB, in the CIS session.
	 */
	@Override
	public void setExecutionStarting(Date startDate, ContentSession session, int generation) throws StaleContentException {
		IDfId drid;
		
        // The generation check, its recording and the stale check happen under the lock; the
        // repository update runs outside it. Older generations are ignored; an equal generation is
        // accepted. The generation is recorded before checkNotStale, so a stale instance still
        // advances it before throwing.
        synchronized (this) {
	        if (generation < m_lastGeneration) {
	            if (Logger.isDebugEnabled(this)) Logger.logDebug(this, "setExecutionStarting() with generation=" + generation + " ignored because a later update already received (generation=" + m_lastGeneration + "). " + this);
	            return; // We've received an update after this one (either update or deletion) - do not handle this update.
	        }
	        m_lastGeneration = generation;
			checkNotStale();
	
			drid = m_docsetRunId.getIDfId();
			
			// Called even when the repository update below then fails.
			m_dfcContentFactory.getCategoryAssignManager().docsetStarted();
		}
		
		IDfSession s = DfcContentSession.extractIDfSession(session);

		if(Logger.isDebugEnabled(this)) Logger.logDebug(this, "Update dm_docset_run on execution start generation=" + generation + ". " + this);
		try {
    		IDocsetRun docsetRun = (IDocsetRun) s.getObject(drid);
	    	docsetRun.setRunStatus("run_now");
	    	
			// The previous processed count must be read as the estimate before it is reset to 0.
			docsetRun.setEstimatedCount(docsetRun.getProcessedCount()); 	// previous processed count as the estimate
			
	    	docsetRun.setProcessedCount(0);
	    	docsetRun.save();
		} catch (DfException dfe) {
			Logger.logError(this, "update of dm_docset_run at start of run failed", dfe);
			// If the object was modified (generation mismatch) we need to "uncatch" the exception
			// so that the session handler can realize that we need to reload the data.
			if (dfe.getMessageId().equals("DM_SYSOBJECT_E_VERSION_MISMATCH")) {
				throw new StaleContentException(dfe);
			}
		}
	}

	/**
	 * Updates memory only; setExecutionTerminatedExternalState writes these values to the
	 * repository. Until this runs, the defaults make that write report "failed" with processed
	 * count -666. Next start = endDate + interval, e.g. end 10:00 with a 2-hour interval gives
	 * 12:00. Unschedulable docsets keep their null date.
	 */
	@Override
	public synchronized void setExecutionTerminatedInternalState(Date endDate, int docCount,
	        boolean softerror, int nbDocsSoftErr, boolean harderror) {
		m_executionTerminatedDocCount = docCount;
		m_executionTerminatedSoftError = softerror;
		m_nbDocsSoftError = nbDocsSoftErr;
		m_executionTerminatedHardError = harderror;
		
		// Next start time.
		if(isSchedulable())	m_startTime = new DfTime(new Date(endDate.getTime() + getRunIntervalMillis()));
	}
	
	@Override
	public void setExecutionTerminatedExternalState(ContentSession session, int generation) {
		IDfId drid;
		int docCount;
		boolean softerror;
		int nbDocsSoftError;
		boolean harderror;
		IDfTime startTime;
		
        // Values are copied under the lock so the repository write uses one consistent snapshot.
        synchronized (this) {
	        if (generation < m_lastGeneration) {
	            if (Logger.isDebugEnabled(this)) Logger.logDebug(this, "setExecutionTerminatedExternalState() with generation=" + generation + " ignored because a later update already received (generation=" + m_lastGeneration + "). " + this);
	            return; // We've received an update after this one (either update or deletion) - do not handle this update.
	        }
	        m_lastGeneration = generation;
			checkNotStale();
	
			drid = m_docsetRunId.getIDfId();
			
			// Copy because they might get updated in another thread.
			docCount = m_executionTerminatedDocCount;
			softerror = m_executionTerminatedSoftError;
			// Used for the status text: 1000 soft errors reads "completed with 1000 errors".
			nbDocsSoftError = m_nbDocsSoftError;
			harderror = m_executionTerminatedHardError;
			
			startTime = m_startTime;
		}
		
		IDfSession s = DfcContentSession.extractIDfSession(session);

		String status;
		try {
    		// Save dm_docset_run
    		IDocsetRun docsetRun = (IDocsetRun) s.getObject(drid);
	    	// isSchedulable() re-reads m_startTime under the lock rather than using the copy taken
	    	// above.
	    	if(isSchedulable()) docsetRun.setStartTime(startTime);

			// A hard error wins over soft errors; exactly one soft error uses the singular
			// wording.
			if(harderror) status= "failed";
			else if(!softerror)	status = "completed";
			else {
				if(nbDocsSoftError== 1)	status = "completed with 1 error";
				else status = String.format("completed with %d errors", nbDocsSoftError);
			}

	    	docsetRun.setRunStatus(status);
		
	    	docsetRun.setProcessedCount(docCount);
	    	docsetRun.save();
	    	
	    	if(Logger.isDebugEnabled(this)) Logger.logDebug(this, "Update on execution end: docCount=" + docCount+ ", softerror=" + softerror + ", harderror=" + harderror + ", nbDocsSoftError=" + nbDocsSoftError + ", generation=" + generation + ". " + this);
		} catch (DfException dfe) {
			Logger.logError(this, "update of dm_docset_run at end of run failed. " + this, dfe);
		}
	}
	

	@Override
	public String getRunOwner() {
		checkNotStale();
		return m_runOwner;
	}


	@Override
	public ExecutionMode getExecutionMode() {
		checkNotStale();
		// Any run_type other than "production", including null, means TEST.
		return "production".equals(m_runType) ? ExecutionMode.PRODUCTION :ExecutionMode.TEST;
	}	


	/**
	 * In production mode the stored taxonomies are ignored. In test mode, one invalid stored
	 * taxonomy fails the whole selection.
	 */
	TaxonomySelection getTaxonomySelection(ContentSession session) throws ContentException {
		checkNotStale();

		// In test mode, the taxonomies stored on the docset are used if there are any;
		// otherwise all taxonomies of the current execution mode are selected
		if ((getExecutionMode() == ExecutionMode.TEST) && !m_taxonomiesToUse.isEmpty()) {
			// check that the taxonomies selected for the docset are still synced
			for (ContentId id: m_taxonomiesToUse.getTaxonomyHandleIds()) {
				TaxonomyHandle handle = m_taxonomiesToUse.getTaxonomyHandle(id);
				if (!handle.checkValidity(session)) {
					throw new ContentException(
						"Cannot find test taxonomy '" + handle.getHandleName(session) + "'. " +
						"Is the taxonomy synchronized in test mode ?");
				}
			}
			
			// use docset's taxonomy
			return m_taxonomiesToUse;
		} else {
			Collection<TaxonomyHandle> taxonomies = m_dfcContentFactory.getAllTaxonomies(session, getExecutionMode());
			return TaxonomySelection.create(taxonomies);
		}
	}


	/**
	 * No stale check, so the id remains readable on a stale instance.
	 */
	@Override
	public DfcContentId getId() throws ContentException {		
		return m_docsetRunId;
	}

	/**
	 * Starting time of next execution.
	 * @return null if not schedulable
	 */
	private synchronized Date internalGetStartTime() {
		// Both a null value and a null date mean "no next start".
		if (m_startTime == null || m_startTime.isNullDate()) return null;
        return m_startTime.getDate();
	}


	/**
     * Returns debugging/logging information.
     */
	@Override
	public synchronized String toString() {
		String name = "DocsetRun " + m_docsetRunId + " for  docset [" + m_docset + "]";

		// Checked first because getRunIntervalMillis() and getExecutionMode() throw on a stale
		// instance.
		if (m_isStale) {
			return name + " STALE INSTANCE";
		} else {
			return name 
					+ " interval: " + getRunIntervalMillis() + "ms"
					+ ", execution mode: " + getExecutionMode()
					+ ", next start time: " + internalGetStartTime();
		}
	}


}
