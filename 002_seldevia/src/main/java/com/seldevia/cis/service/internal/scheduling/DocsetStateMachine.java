package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.shared.log.Logger;

import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * <b>STATE DIAGRAM:</b>
 * background info: transitions from <code>STATE_TIMER_WAIT</code> to <code>STATE_EXECUTING</code>
 * are the only ones to be triggered by a timer. The others are triggered by completion of the
 * corresponding command, by synchronize()/stop() calls, or by reported errors.
 *
 * <ul>
 * <li> STATE_INITIAL_DOCSET_READ
 *      begins at constructor
 * <ul>
 *   <li> STATE_FINAL, if
 *         stop()
 *   <li> STATE_REFRESH_SCHEDULE, if
 *         initialDocsetReadComplete()
 *   </ul>
 * <li> STATE_REFRESH_SCHEDULE
 *      the case is handled here where a forced run is launched or not
 * <ul>
 *      <li> STATE_FINAL, if
 *              stop()
 *      <li> STATE_REFRESH_SCHEDULE_PENDING_SYNCHRO, if
 *              synchronize()
 *      <li> STATE_TIMER_WAIT, if
 *              schedulingReadComplete and not stopped and
 *              (forced run or (schedulable and !forcedStop))
 *      <li> STATE_FINAL, if
 *              schedulingReadComplete and
 *              (stopped or (!forced run and (!schedulable or forcedStop)))
 * </ul>
 * <li> STATE_REFRESH_SCHEDULE_PENDING_SYNCHRO
 *      this simply triggers the REFRESH_DOCSET when the scheduling read is complete
 * <ul>
 *      <li> STATE_FINAL, if
 *              stop()
 *      <li> STATE_REFRESH_DOCSET, if
 *              schedulingReadComplete
 * </ul>
 * <li> STATE_REFRESH_DOCSET
 *      refresh the docset items
 * <ul>
 *      <li> STATE_FINAL, if
 *              stop()
 *      <li> STATE_REFRESH_SCHEDULE, if
 *              docsetRefreshComplete
 * </ul>
 * <li> STATE_TIMER_WAIT
 *      wait for the next run of the docset
 * <ul>
 *      <li> STATE_FINAL, if
 *              stop()
 *      <li> STATE_REFRESH_DOCSET, if
 *              synchronize()
 *      <li> STATE_EXECUTING, if
 *              timerPop(with current timer task)
 * </ul>
 * <li> STATE_EXECUTING
 *      docset must be executed
 * <ul>
 *      <li> stop() only flags the docset for a forced stop
 *      <li> STATE_EXECUTING_PENDING_SYNCHRO, if
 *              synchronize()
 *      <li> STATE_TIMER_WAIT or STATE_FINAL (same checks as in STATE_REFRESH_SCHEDULE), if
 *              executionEnded
 * </ul>
 * <li> STATE_EXECUTING_PENDING_SYNCHRO
 *      upon notification of execution end, force a full docset refresh
 * <ul>
 *      <li> STATE_EXECUTING, if
 *              stop()
 *      <li> STATE_REFRESH_DOCSET, if
 *              executionEnded
 * </ul>
 * <li> STATE_ERROR
 *      upon an error reported while not executing, or an error caught in the docset iterator.
 *      the scheduler is asked to stop and restart the state machine after a delay.
 * <li> STATE_FINAL
 *      the scheduler is notified that this state machine stopped.
 * </ul>
 * Any state except STATE_FINAL and STATE_ERROR goes to STATE_FINAL on externalError(true) and
 * to STATE_ERROR on externalError(false) or iteratorError().
 */
public class DocsetStateMachine implements StateMachine {

	/**
	 * With a limit of 5, iterator errors 1 to 4 restart after ITERATOR_ERROR_RESTART_DELAY without
	 * recording a failed run; the 5th and later record one and use EXTERNAL_ERROR_RESTART_DELAY.
	 */
	private static final long MAX_CAUGHT_ITERATOR_ERROR_COUNT = 5;
	private static final long ITERATOR_ERROR_RESTART_DELAY = 10000;
	private static final long EXTERNAL_ERROR_RESTART_DELAY = 600000;

	/** not-null, ever*/
	private final ContentFactory m_contentFactory;
	private final StateMachineListener m_scheduler;
	private final Executor m_executor;
	private final Sequencer m_sequencer;
	private final TimeQueue m_timeQueue;

	/** null until the initial docset has been read */
	private DocSetExecution m_docset = null;
	/** docset id read at construction time, not necessarily resolved into a DocSetExecution yet */
	private final ContentId m_docsetId;
	/** null until successful read operation */
	private SchedulingProperties m_schedProp;

	// state mgmt
	private State current_state;

	private boolean m_forceRun = false;
	private boolean m_executionInProgress = false;
	private boolean m_stopped = false;
	private boolean m_waitingTermination = false;
	/**
	 * Incremented for every command handed to the executor, so each command carries a distinct,
	 * increasing value.
	 */
	private int m_generation = 0;

	/**
	 * Reset only when an execution ends in an executing state; errors during reads or refreshes
	 * keep adding up.
	 */
	private int m_iteratorErrorCount;

	/**
	 * Constructs a docset state machine for a docset id.
	 * @param docsetId not null id for docset
	 * @param scheduler where to inform of this machine's death,
	 * @param forceRun if run should be forced right at startup
	 */
	DocsetStateMachine(ContentFactory contentFactory, 
				ContentId docsetId,
				StateMachineListener scheduler, 
				Executor executor, Sequencer sequencer, 
				TimeQueue timeQueue,
				boolean forceRun) {
		assert contentFactory != null;
		assert docsetId != null;
		assert scheduler != null;
		assert executor != null;
		assert timeQueue != null;
		assert sequencer != null;

		if (Logger.isDebugEnabled(this)) {
			Logger.logDebug(this, "Entering DocsetStateMachine for " + docsetId);
		}

		m_contentFactory = contentFactory;
		m_docsetId = docsetId;
		m_scheduler = scheduler;
		m_executor = executor;
		m_sequencer = sequencer;
		m_timeQueue = timeQueue;
		// The STATE_* fields are declared below, but their initializers run before this body, so
		// they are already set here. current_state is still null, so this first setState never
		// reports a same-state transition.
		STATE_INITIAL_DOCSET_READ.enterAndSetState(forceRun);
	}

	synchronized DocSetExecution getDocset() {
		return m_docset;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean synchronize(boolean forceRun) {
		// Before the initial read there is no docset to flag, so the request is kept in m_forceRun
		// and applied in initialDocsetReadComplete.
		if (forceRun) {
			if (m_docset != null) {
				// scheduling was preset already and we can touch it
				m_docset.forceSingleRun();
			} else {
				// will register the run request when this happens
				m_forceRun = true;
			}
		}

		return current_state.synchronize();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean stop() {
		// Set before delegating so that a state which only flags the docset, such as EXECUTING,
		// still routes to FINAL once the execution ends.
		m_stopped = true;
		return current_state.stop();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean isProcessing() {
		return m_executionInProgress;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		boolean tooLong = false;
		while (m_executionInProgress && !tooLong) {
			try {
				// The flag tells executionEnded and StateError to call notifyAll; timedWait
				// releases this monitor so those callbacks can run meanwhile.
				m_waitingTermination = true;
				unit.timedWait(this, timeout);
				// Only one wait is allowed: if execution is still in progress after it, whether
				// from timeout or an early wake-up, the loop logs and returns without throwing.
				if (m_executionInProgress) {
					tooLong = true;
					Logger.logError(this, "Docset state machine not stopped: " + this);
				}
			} finally {
				m_waitingTermination = false;
			}
		}
	}

	/**
	 * From interface StateMachine: informs the state machine of completion.
	 */
	@Override
	public synchronized void executionEnded(Exception sampleError, int docCount, int nbSoftErrDocs) {
		if (sampleError != null) {
			Logger.logError(this, "Docset " + m_docsetId + " processing complete but with errors. " + nbSoftErrDocs + " document(s) could not be processed." + " State machine stays alive and will schedule docset again as (if) needed. First encountered error is:", sampleError);			
		}
		current_state.executionEnded(docCount, sampleError != null, nbSoftErrDocs);
	}

	/** 
	 * From interface StateMachine: DocsetExecution callback to informs its state machine 
	 * of complete refresh of docsets items.
	 */
	@Override
	public synchronized void docsetRefreshComplete() {
		current_state.docsetRefreshComplete();
	}

	/**
	  * From interface StateMachine: callback from initial docset read event. It is possible that
	  * this event never triggers (issue with object resolution). In that case, this 
	  * state machine is locked in forever.
	  */
	@Override
	public synchronized void initialDocsetReadComplete(DocSetExecution docset) {
		current_state.initialDocsetReadComplete(docset);
	}

	/** 
	 * From interface StateMachine: callback from refresh schedulings readings.
	 */
	@Override
	public synchronized void schedulingReadComplete(SchedulingProperties props) {
		current_state.schedulingReadComplete(props);
	}

	/**
	  * From interface StateMachine: callback signalling an error outside docset execution;
	  * stops the state machine for good if requested.
	  */
	@Override
	public synchronized void externalError(boolean stop) {
		if (stop) {
			m_stopped = true;
		}

		current_state.externalError(stop);
	}

	/**
	 * From interface StateMachine: callback allowing clients to signal exceptions caught while
	 * discovering (not processing) docsets.
	 */
	@Override
	public synchronized void iteratorError() {
		current_state.iteratorError();
	}

	/**
	 * Called from the time queue's task rather than the executor; taking this monitor serializes
	 * it with every other callback.
	 */
	private synchronized void timerPop(TimerTask triggeringTimerTask) {
		current_state.timerPop(triggeringTimerTask);
	}

	private abstract class State {
		protected final String m_stateName = getClass().getSimpleName();
		/**
		 * Switches state without an entry action: no command is dispatched, because the callback
		 * of the command already running drives the next transition.
		 */
		final void enterNoOp() {
			if (Logger.isDebugEnabled(DocsetStateMachine.this)) {
				Logger.logDebug(DocsetStateMachine.this, "entering enterNoOp for state machine " + DocsetStateMachine.this);
			}
			setState(this);
		}

		/** callback from external: schedule a run of docset happening ASAP */
		abstract boolean synchronize();
		/** callback from external: stop this state machine */
		abstract boolean stop();

		/** callback from docset execution */
		void executionEnded(int docCount, boolean softerror, int nbSoftErrDocs) { 
			assert false : "executionEnded(" + docCount + ", " + softerror + ", " + nbSoftErrDocs + ") called in " + m_stateName;
		}
		/** callback from refresh docset execution */
		void docsetRefreshComplete() { assert false : "docsetRefreshComplete called in " + m_stateName; }
		/** callback from initial docset read */
		void initialDocsetReadComplete(DocSetExecution docset) { assert false : "initialDocsetReadComplete called in " + m_stateName; }
		/** callback from scheduling item read: sets member scheduling properties */
		void schedulingReadComplete(SchedulingProperties props) { assert false : "schedulingReadComplete called in " + m_stateName; }
		/** callback from errors thrown while performing everything except execution */
		void externalError(boolean stop) {
			// ERROR inherits this too; re-entering it is a no-op because of the guard in its
			// entry method. FINAL ignores it.
			if (stop) {
				STATE_FINAL.enterAndSetState();
			} else {
				STATE_ERROR.enterAndSetState(true, EXTERNAL_ERROR_RESTART_DELAY);
			}
		}
		/** callback from errors caught while iterating over documents */
		void iteratorError() {
			m_iteratorErrorCount++;
			if (m_iteratorErrorCount < MAX_CAUGHT_ITERATOR_ERROR_COUNT) {
				// quick restart without recording a failed run
				STATE_ERROR.enterAndSetState(false, ITERATOR_ERROR_RESTART_DELAY);
			} else {
				STATE_ERROR.enterAndSetState(true, EXTERNAL_ERROR_RESTART_DELAY);
			}
		}
		/** callback from timer pop. if timer not triggered in state timer wait, ignore the call */
		protected void timerPop(TimerTask triggeringTimerTask) { }

		protected void setState(State newState) {
			if (Logger.isDebugEnabled(DocsetStateMachine.this)) {
				Logger.logDebug(DocsetStateMachine.this, "Moving from state " + DocsetStateMachine.this.current_state + " to state " + newState + " in state machine " + DocsetStateMachine.this);
			}
			// Only logged; the transition still happens and the scheduler is still told.
			if (DocsetStateMachine.this.current_state == newState) {
				Logger.logError(this, "Unexpected transition to same state in state " + DocsetStateMachine.this.current_state + ". " + DocsetStateMachine.this);
			}
			DocsetStateMachine.this.current_state = newState;
			// Every transition, including enterNoOp ones, is reported to the scheduler under the
			// state's toString name.
			DocsetStateMachine.this.m_scheduler.stateMachineChangedState(DocsetStateMachine.this.m_docsetId, DocsetStateMachine.this, newState.toString());
		}

		/**
		 * Needs m_docset and m_schedProp set; it is only reached after a scheduling read or after
		 * an execution, and both of those happen after the two are set.
		 */
		protected void checkRunnableAndRoute() {
			if (m_stopped) {
				STATE_FINAL.enterAndSetState();
				return;
			}

			if (Logger.isDebugEnabled(DocsetStateMachine.this)) {
				Logger.logDebug(DocsetStateMachine.this, "m_docset.getForcedRun=" + m_docset.getForcedRun(false)
				+ " m_schedProp.isSchedulable=" + m_schedProp.isSchedulable()
				+ " m_docset.getForcedStop()=" + m_docset.getForcedStop()
				+ " in state machine " + DocsetStateMachine.this);
			}

			// A forced run wins; otherwise the docset must be schedulable and not flagged for a
			// forced stop.
			if (m_docset.getForcedRun(false) || (m_schedProp.isSchedulable() && ! m_docset.getForcedStop())) {
				// if init state was a forceRun, the forcerun will have been forwarded here
				STATE_TIMER_WAIT.enterAndSetState();
			} else {
				STATE_FINAL.enterAndSetState();
			}	
		}

		/**
		 * Recomputes the scheduling properties after an end of successful run so that new 'next activation date' 
		 * may be known. 
		 */
		protected void processDocsetExecutionEndedOk(int docCount, boolean softerror, int nbSoftErrDocs) {
			internalProcessDocsetExecutionEnded(docCount, softerror, nbSoftErrDocs, false);
		}

		/**
		 * Recomputes the scheduling properties after an end of processing ending in an
		 * unexpected exception.
		 */
		protected void processDocsetExecutionEndedGeneralError() {
			internalProcessDocsetExecutionEnded(0, false, 0, true);
		}

		private void internalProcessDocsetExecutionEnded(int docCount, boolean softerror, int nbSoftErrDocs, boolean harderror) {
			// Returns before anything is dispatched, so no end-run command is queued for a docset
			// that was never read.
			if (m_docset == null) { return; } // docset never read, nothing to record
			// A hard error keeps a pending forced run, so the StopAndRestartCommand built right
			// after in StateError carries it over.
			if (! harderror) {
				m_forceRun = false;
			}

			// Starts as the null session so the finally block can release it even when
			// createSession throws.
			ContentSession session = NullContentSession.SESS;
			try {
				// record the end of the run in the scheduling properties
				Date endRunDate = new Date();
				session = m_contentFactory.createSession();
				m_docset.getSchedulingProperties(session).setExecutionTerminatedInternalState(endRunDate, docCount, softerror, nbSoftErrDocs, harderror);
			} catch (ContentException e) {
				Logger.logError(this, e);
				// Reentrant on this monitor; from StateError the state is already ERROR, so this
				// returns without a second restart. The end-run command below is still queued.
				DocsetStateMachine.this.externalError(false);
			} finally {
				session.release();
			} 

			// and last step: update the persistent session infos
			m_executor.execute(new SetSchedulingEndRunCommand(m_docset, DocsetStateMachine.this, m_contentFactory, m_generation++));
		}
	}

	private class StateTimerWait extends State {
		private TimerTask m_scheduledTimerTask;

		void enterAndSetState() {
			if (Logger.isDebugEnabled(DocsetStateMachine.this)) { Logger.logDebug(DocsetStateMachine.this, "entering enterAndSetState() " + DocsetStateMachine.this); }
			setState(this);

			// Entry is only valid with no execution running, otherwise the timer could launch a
			// second one.
			assert ! m_executionInProgress : "invalid entry into " + m_stateName + " while execution in progress";

			long delay;
			// A forced run starts at once with delay 0; otherwise the delay comes from the
			// scheduling properties read last.
			if (m_docset.getForcedRun(true)) {
				// forced run has priority over a run in the future
				delay = 0;
			} else {
				delay = m_schedProp.getMillisBeforeNextRun();
			}

			if (Logger.isDebugEnabled(DocsetStateMachine.this)) {
				Logger.logDebug(DocsetStateMachine.this, "enterAndSetState(): starting wait for " + delay + "ms " + DocsetStateMachine.this);
			}

			// create a new timer task and schedule it to pop after the delay determined above
			TimerTask timerPopTask = new TimerTask() {
				@Override
				public void run() {
					// This task runs outside any executor, so nothing else would catch what
					// timerPop throws.
					try {
						DocsetStateMachine.this.timerPop(this);
					} catch (Throwable t) {
						// since free-floating task outside ThreadPoolExecutor, we have to deal with RTE
						Logger.logError(this, "Uncaught exception in scheduled docset's timer (docset id=" + m_docsetId + ")", t);
					}
				}
			};

			m_timeQueue.schedule(timerPopTask , delay);
			// Assigned after scheduling, which still works for delay 0: timerPop needs this
			// monitor, held here, so the pop waits until the field is set.
			m_scheduledTimerTask = timerPopTask;
		}

		@Override
		boolean synchronize() {
			stopTimer();
			STATE_REFRESH_DOCSET.enterAndSetState();
			return true;
		}

		@Override
		boolean stop() {
			stopTimer();
			STATE_FINAL.enterAndSetState();
			// do stop
			return true;
		}

		@Override
		protected void timerPop(TimerTask scheduledTimerTask) {
			// the near-impossible case where the timer could have popped 2 times: cancel() race condition
			if (scheduledTimerTask != m_scheduledTimerTask) {
				// A task cancelled too late still calls timerPop; only the task stored last may
				// start an execution.
				return;
			}
			STATE_EXECUTING.enterAndSetState(); // do it now
		}

		private void stopTimer() {
			if (m_scheduledTimerTask != null) {
				// cancel does not stop a run already under way; clearing the field makes such a
				// late pop fail the identity check.
				m_scheduledTimerTask.cancel();
				m_scheduledTimerTask = null;
			}
		}		

		@Override
		public String toString() { return "TIMER_WAIT"; };
	}

	private class StateExecuting extends State {
		void enterAndSetState() {
			if (Logger.isDebugEnabled(DocsetStateMachine.this)) { Logger.logDebug(DocsetStateMachine.this, "entering enterAndSetState() " + DocsetStateMachine.this); }
			// m_executionInProgress stays true until executionEnded or StateError clears it;
			// isProcessing and awaitTermination read it.
			setState(this);

			// tell clients we are busy
			m_executionInProgress = true;
			// execute
			m_executor.execute(new ExecuteDocsetCommand(m_docset, 
					DocsetStateMachine.this, 
					m_contentFactory, 
					m_sequencer, 
					m_generation++));
		}

		/**
		 * Clears the docset's stop flag and keeps waiting; the end of the execution then leads to
		 * a full refresh instead of routing.
		 */
		@Override
		boolean synchronize() {
			// clear any pending stop request
			m_docset.setForceStop(false);
			// all that needs to be done is to wait for the end of the execution
			STATE_EXECUTING_PENDING_SYNCHRO.enterNoOp();
			return true;
		}

		// the state machine sets the docset's stop flag
		// and waits for its command to return
		@Override
		boolean stop() {
			// Only flags the docset; the state stays EXECUTING and executionEnded then sees
			// m_stopped and routes to FINAL.
			m_docset.setForceStop(true);
			return true;
		}

		@Override
		void executionEnded(int docCount, boolean softerror, int nbDocsSoftError) {
			m_executionInProgress = false;
			// A completed execution ends a series of iterator errors.
			m_iteratorErrorCount = 0;
			processDocsetExecutionEndedOk(docCount, softerror, nbDocsSoftError);
			// Wakes awaitTermination only when a thread is waiting in it.
			if (m_waitingTermination) {
				DocsetStateMachine.this.notifyAll();
			}
			// recording the end of the run may have moved the machine to ERROR
			if (current_state != this) { return; }
			// decide between waiting for the next run and stopping
			checkRunnableAndRoute();
		}

		@Override
		public String toString() { return "EXECUTING"; };
	}

	private class StateExecutingPendingSynchro extends State {
		@Override
		boolean synchronize() {
			return true;
		}

		@Override
		boolean stop() {
			// when received, this is still going to interrupt the activities as anticipated
			m_docset.setForceStop(true);
			// Back to EXECUTING, so the end of execution goes through checkRunnableAndRoute and,
			// with m_stopped set, to FINAL rather than a refresh.
			STATE_EXECUTING.enterNoOp();
			return true;
		}

		@Override
		void executionEnded(int docCount, boolean softerror, int nbDocsSoftError) {
			m_executionInProgress = false;
			m_iteratorErrorCount = 0;
			processDocsetExecutionEndedOk(docCount, softerror, nbDocsSoftError);
			// recording the end of the run may have moved the machine to ERROR
			if (current_state != this) { return; }
			// full refresh right now to reflect recent changes for that fast run, no checking here
			STATE_REFRESH_DOCSET.enterAndSetState();
		}

		@Override
		public String toString() { return "EXECUTING_PENDING_SYNCHRO"; };
	}

	private class StateRefreshDocset extends State {
		void enterAndSetState() {
			assert m_docset != null : "m_docset should not be null in state " + this;
			if (Logger.isDebugEnabled(DocsetStateMachine.this)) { Logger.logDebug(DocsetStateMachine.this, "entering enterAndSetState " + DocsetStateMachine.this); }
			setState(this);
			m_executor.execute(new RefreshDocsetCommand(m_docset, DocsetStateMachine.this, m_contentFactory, m_generation++));
		}

		@Override
		boolean synchronize() {
			return true;
		}

		@Override
		boolean stop() {
			STATE_FINAL.enterAndSetState();
			return true;
		}

		@Override
		void docsetRefreshComplete() {
			STATE_REFRESH_SCHEDULE.enterAndSetState();
		}

		@Override
		public String toString() { return "REFRESH_DOCSET"; };
	}

	private class StateInitialDocsetRead extends State {
		private boolean m_beenHere = false;

		void enterAndSetState(boolean forceRun) {
			// The machine enters this state only once, from the constructor.
			assert ! m_beenHere : "BUG: arriving twice in StateInitialDocsetRead";
			m_beenHere = true;

			// Kept rather than applied because m_docset is still null here; applied in
			// initialDocsetReadComplete.
			m_forceRun = forceRun;

			if (Logger.isDebugEnabled(DocsetStateMachine.this)) { Logger.logDebug(DocsetStateMachine.this, "entering enterAndSetState " + DocsetStateMachine.this); }
			setState(this);
			// will trigger StateMachine::initialDocsetReadComplete(DocSetExecution)
			m_executor.execute(new InitialDocsetReadCommand(m_docsetId, DocsetStateMachine.this, m_contentFactory, m_generation++));
		}

		@Override
		boolean synchronize() {
			return true;
		}

		@Override
		boolean stop() {
			STATE_FINAL.enterAndSetState();
			return true;
		}

		@Override
		void initialDocsetReadComplete(DocSetExecution docset) {
			assert m_docset == null : "m_docset expected null";
			m_docset = docset;
			if (m_forceRun) {
				m_docset.forceSingleRun();
			}
			STATE_REFRESH_SCHEDULE.enterAndSetState();
		}

		@Override
		public String toString() { return "INITIAL_DOCSET_READ"; };
	}

	private class StateRefreshSchedule extends State {
		void enterAndSetState() {
			if (Logger.isDebugEnabled(DocsetStateMachine.this)) { Logger.logDebug(DocsetStateMachine.this, "entering enterAndSetState " + DocsetStateMachine.this); }
			setState(this);
			m_executor.execute(new GetSchedulingCommand(m_docset, DocsetStateMachine.this, m_contentFactory, m_generation++));
		}

		@Override
		boolean synchronize() {
			// The scheduling read already dispatched is awaited; its completion then leads to
			// REFRESH_DOCSET instead of routing.
			STATE_REFRESH_SCHEDULE_PENDING_SYNCHRO.enterNoOp();
			return true;
		}

		@Override
		boolean stop() {
			STATE_FINAL.enterAndSetState();
			return true;
		}

		@Override
		void schedulingReadComplete(SchedulingProperties props) {
			// Replaced on every read, so routing and the timer delay use the latest properties.
			m_schedProp = props;
			checkRunnableAndRoute();
		}

		@Override
		public String toString() { return "REFRESH_SCHEDULE"; };
	}

	private class StateRefreshSchedulePendingSynchro extends State {
		@Override
		boolean synchronize() {
			return true;
		}

		@Override
		boolean stop() {
			STATE_FINAL.enterAndSetState();
			return true;
		}

		@Override
		void schedulingReadComplete(SchedulingProperties props) {
			m_schedProp = props;
			// go fetch docset items now
			STATE_REFRESH_DOCSET.enterAndSetState();
		}

		@Override
		public String toString() { return "REFRESH_SCHEDULE_PENDING_SYNCHRONIZE"; };
	}

	// terminal state: the scheduler is told that this state machine stopped
	private class StateFinal extends State {
		void enterAndSetState() {
			// Keeps the scheduler from being notified twice, for instance when externalError(true)
			// arrives in FINAL.
			if (current_state == this) return;
			if (Logger.isDebugEnabled(DocsetStateMachine.this)) { Logger.logDebug(DocsetStateMachine.this, "entering enterAndSetState " + DocsetStateMachine.this); }
			setState(this);
			// warn scheduler object
			m_executor.execute(new NotifyStoppedCall(m_scheduler, m_docsetId, DocsetStateMachine.this));
		}

		@Override
		boolean synchronize() {
			return false;
		}

		@Override
		boolean stop() {
			return false;
		}

		/**
		 * Callbacks from commands dispatched before the machine stopped are ignored.
		 */
		@Override
		void docsetRefreshComplete() { }
		@Override
		void schedulingReadComplete(SchedulingProperties props) { }
		@Override
		void initialDocsetReadComplete(DocSetExecution docset) { }

		@Override
		void externalError(boolean stop) { }
		@Override
		void iteratorError() { }

		@Override
		public String toString() { return "FINAL"; };
	}

	// error state: the scheduler stops this state machine and restarts it after a delay
	private class StateError extends State {
		void enterAndSetState(boolean notify, long restartDelay) {
			// Keeps a nested externalError(false), for instance from recording the failed run,
			// from dispatching a second restart.
			if (current_state == this) return;
			if (Logger.isDebugEnabled(DocsetStateMachine.this)) { Logger.logDebug(DocsetStateMachine.this, "entering enterAndSetState " + DocsetStateMachine.this); }
			// The state is set before recording the failed run so that a ContentException there
			// hits the guard above.
			setState(this);
			// Cleared here because executionEnded is ignored in this state.
			m_executionInProgress = false;
			if (m_waitingTermination) {
				DocsetStateMachine.this.notifyAll();
			}
			// Iterator errors below the limit skip this, so no failed run is recorded. m_forceRun
			// is read after this step, so a pending forced run reaches the restart.
			if (notify) {
				processDocsetExecutionEndedGeneralError();
			}
			// error stopped the machine, we try to restart it after a base time
			m_executor.execute(new StopAndRestartCommand(m_scheduler, m_docsetId, m_forceRun, restartDelay));
		}

		/**
		 * Once in ERROR, synchronize and stop return false and change nothing; restarting is left
		 * to the scheduler.
		 */
		@Override
		boolean synchronize() {
			// not turning stopped state to started
			return false;
		}

		@Override
		boolean stop() {
			if (Logger.isDebugEnabled(DocsetStateMachine.this)) { 
				Logger.logDebug(DocsetStateMachine.this, "stop received " + DocsetStateMachine.this); 
			}
			return false;
		}

		@Override
		void docsetRefreshComplete() { }
		@Override
		void schedulingReadComplete(SchedulingProperties props) { }
		@Override
		void initialDocsetReadComplete(DocSetExecution docset) { }
		@Override
		void executionEnded(int docCount, boolean softerror, int nbSoftErrDocs) { }
		@Override
		public String toString() { return "ERROR"; };
	}

	@Override
	public String toString() {
		return "state=" + current_state + ", [" + m_docsetId + "]";
	}

	/**
	 * One instance per state; setState and the entry guards compare by identity, so these must not
	 * be recreated.
	 */
	private final StateTimerWait STATE_TIMER_WAIT = new StateTimerWait();
	private final StateRefreshDocset STATE_REFRESH_DOCSET = new StateRefreshDocset();
	private final StateInitialDocsetRead STATE_INITIAL_DOCSET_READ = new StateInitialDocsetRead();
	private final StateExecuting STATE_EXECUTING = new StateExecuting();
	private final StateExecutingPendingSynchro STATE_EXECUTING_PENDING_SYNCHRO = new StateExecutingPendingSynchro();
	private final StateFinal STATE_FINAL = new StateFinal();
	private final StateError STATE_ERROR = new StateError();
	private final StateRefreshSchedule STATE_REFRESH_SCHEDULE = new StateRefreshSchedule();
	private final StateRefreshSchedulePendingSynchro STATE_REFRESH_SCHEDULE_PENDING_SYNCHRO = new StateRefreshSchedulePendingSynchro();
}
