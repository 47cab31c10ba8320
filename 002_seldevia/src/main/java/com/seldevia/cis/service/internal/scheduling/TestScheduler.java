/*
 * Drives the scheduler against mockup content and real executer threads, then checks each docset's
 * sequence of state-machine states and the wall-clock gaps between them. Each timing test builds a
 * content factory, a round-robin sequencer shared by the executer launcher and the scheduler, and
 * a WatchedScheduler that records every state change under its lock. It registers docsets, sleeps
 * a fixed time, stops the sequencer, the state machines and the executers in that order, and
 * compares the recorded history with expected arrays. A separate test only bounds how long
 * shutdown takes.
 */
package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.adapter.mockup.scheduling.MockupClassifierFactory;
import com.seldevia.cis.service.internal.adapter.mockup.scheduling.MockupContentFactory;
import com.seldevia.cis.service.internal.adapter.mockup.scheduling.MockupContentId;
import com.seldevia.cis.service.internal.adapter.mockup.scheduling.MockupDocSetExecution;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlan;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.execution.ExecuterLauncher;
import com.seldevia.cis.service.internal.execution.SimpleExecuterLauncher;
import com.seldevia.cis.service.internal.sequencing.RoundRobinSequencer;
import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.classification.ClassificationPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class TestScheduler extends ServiceTestCase {
    /**
     * Thread count handed to every Scheduler built here; it is independent of the executer count
     * given to each launcher.
     */
    private static final int SCHEDULER_THREAD_POOL_SIZE = 3;
    private static final long STOP_TIMEOUT = 300000L;

    /**
     * One properties instance per test object, validated in the constructor and passed to every
     * factory and launcher the test builds.
     */
    private final CISProperties m_properties = new CISProperties();

    public TestScheduler() throws Exception {
        ServerProperty.validate(m_properties);
    }

    public void testTwoDocsetsMultithread() throws Exception {
        ContentFactory contentFactory = new MockupContentFactory(m_properties);
        Sequencer sequencer = new RoundRobinSequencer();
        // The same sequencer goes to the launcher and the scheduler. Across these tests the
        // expected EXECUTING-to-TIMER_WAIT gap equals the mockup execution's second constructor
        // argument divided by the executer count, in seconds: here 2/2 gives 1000 ms and 4/2 gives
        // 2000 ms.
        ExecuterLauncher launcher = new SimpleExecuterLauncher(2, sequencer, m_properties);
        launcher.launchExecuters();

        WatchedScheduler scheduler = new WatchedScheduler(SCHEDULER_THREAD_POOL_SIZE, contentFactory, sequencer);

        DocsetConfiguration docsetCfg = createDocsetConfiguration();

        DocSetExecution exec1 = new MockupDocSetExecution(0, 2, docsetCfg);
        DocSetExecution exec2 = new MockupDocSetExecution(0, 4, docsetCfg);

        ContentId docsetId1 = new MockupContentId("DocSet1", exec1);
        ContentId docsetId2 = new MockupContentId("DocSet2", exec2);

        // Both docsets share one configuration but have separate executions, so each gets its own
        // recorded history keyed by its ContentId.
        scheduler.addOrSynchronizeDocset(docsetId1, true);
        scheduler.addOrSynchronizeDocset(docsetId2, true);

        // Absolute timeline for DocSet1: EXECUTING at 0 s, TIMER_WAIT at 1 s, EXECUTING again at
        // 11 s, TIMER_WAIT at 12 s, then FINAL when the state machines are stopped after the 20 s
        // sleep.
        String[] expectedStates1 = new String[]{
                "INITIAL_DOCSET_READ",
                "REFRESH_SCHEDULE",
                "TIMER_WAIT",
                "EXECUTING",

                "TIMER_WAIT",
                "EXECUTING",

                "TIMER_WAIT",

                "FINAL"
        };
        // Times are milliseconds since the previous state change
        long[] expectedTimes1 = new long[]{
                // Initial scheduling - should happen immediatly
                0,
                0,
                0,
                0,

                1000,
                10000,

                1000,

                // Run is completed. Set this to -1 not to check
                -1
        };

        // DocSet2 runs twice as long: TIMER_WAIT at 2 s, EXECUTING at 12 s, TIMER_WAIT at 14 s,
        // FINAL at stop.
        String[] expectedStates2 = new String[]{
                "INITIAL_DOCSET_READ",
                "REFRESH_SCHEDULE",
                "TIMER_WAIT",
                "EXECUTING",

                "TIMER_WAIT",
                "EXECUTING",

                "TIMER_WAIT",

                "FINAL"
        };
        long[] expectedTimes2 = new long[]{
                // Initial scheduling - should happen immediatly
                0,
                0,
                0,
                0,

                2000,
                10000,

                2000,

                // Run is completed. Set this to -1 not to check
                -1
        };

        try {
            // The sleep must outlast both docsets' second run, which ends at 14 s, and end before
            // a third would start at 22 s.
            Thread.sleep(20000);
        } finally {
            // The finally block runs the shutdown even if the sleep is interrupted, so executer
            // and scheduler threads do not outlive the test; the sequencer is stopped before the
            // state machines and executers.
            sequencer.stop();
            scheduler.stopStateMachines(STOP_TIMEOUT);
            launcher.stopExecuters(null);
        }

        // This test allows 4000 ms either way on each checked gap; the single-docset tests allow
        // 1000 ms.
        assertStatesOk(scheduler, docsetId1, expectedStates1, expectedTimes1, 4000);
        assertStatesOk(scheduler, docsetId2, expectedStates2, expectedTimes2, 4000);
    }

    public void testOneDocsetMultithread() throws Exception {
        ContentFactory contentFactory = new MockupContentFactory(m_properties);
        Sequencer sequencer = new RoundRobinSequencer();
        // Four executers with 16 as the execution's second argument give an expected 4000 ms span,
        // so the second run ends at 18 s, before the 20 s sleep is over.
        ExecuterLauncher launcher = new SimpleExecuterLauncher(4, sequencer, m_properties);
        launcher.launchExecuters();

        WatchedScheduler scheduler = new WatchedScheduler(SCHEDULER_THREAD_POOL_SIZE, contentFactory, sequencer);

        DocsetConfiguration docsetCfg = createDocsetConfiguration();

        DocSetExecution exec = new MockupDocSetExecution(0, 16, docsetCfg);

        ContentId docSetId = new MockupContentId("DocSet1", exec);

        scheduler.addOrSynchronizeDocset(docSetId, true);

        String[] expectedStates = new String[]{
                "INITIAL_DOCSET_READ",
                "REFRESH_SCHEDULE",
                "TIMER_WAIT",
                "EXECUTING",

                "TIMER_WAIT",
                "EXECUTING",

                "TIMER_WAIT",

                "FINAL"
        };
        long[] expectedTimes = new long[]{
                // Initial scheduling - should happen immediatly
                0,
                0,
                0,
                0,

                4000,
                10000,

                4000,

                // Run is completed. Set this to -1 not to check
                -1
        };

        try {
            Thread.sleep(20000);
        } finally {
            sequencer.stop();
            scheduler.stopStateMachines(STOP_TIMEOUT);
            launcher.stopExecuters(null);
        }

        assertStatesOk(scheduler, docSetId, expectedStates, expectedTimes, 1000);
    }

    public void testOneDocsetMonothread() throws Exception {
        ContentFactory contentFactory = new MockupContentFactory(m_properties);
        Sequencer sequencer = new RoundRobinSequencer();
        ExecuterLauncher launcher = new SimpleExecuterLauncher(1, sequencer, m_properties);
        launcher.launchExecuters();

        WatchedScheduler scheduler = new WatchedScheduler(SCHEDULER_THREAD_POOL_SIZE, contentFactory, sequencer);

        DocsetConfiguration docsetCfg = createDocsetConfiguration();

        DocSetExecution exec = new MockupDocSetExecution(0, 5, docsetCfg);

        ContentId docSetId = new MockupContentId("DocSet1", exec);

        scheduler.addOrSynchronizeDocset(docSetId, true);

        // Only one TIMER_WAIT follows a run here: the second EXECUTING starts at 15 s and the 17 s
        // sleep stops the machine before it would end at 20 s, so FINAL follows EXECUTING
        // directly.
        String[] expectedStates = new String[]{
                "INITIAL_DOCSET_READ",
                "REFRESH_SCHEDULE",
                "TIMER_WAIT",
                "EXECUTING",

                "TIMER_WAIT",
                "EXECUTING",

                "FINAL"
        };
        long[] expectedTimes = new long[]{
                // Initial scheduling - should happen immediatly
                0,
                0,
                0,
                0,

                5000,
                10000,

                // Run is completed. Set this to -1 not to check
                -1
        };

        try {
            Thread.sleep(17000);
        } finally {
            sequencer.stop();
            scheduler.stopStateMachines(STOP_TIMEOUT);
            launcher.stopExecuters(null);
        }

        assertStatesOk(scheduler, docSetId, expectedStates, expectedTimes, 1000);
    }

    public void testDocsetStopMultithread() throws Exception {
        ContentFactory contentFactory = new MockupContentFactory(m_properties);
        Sequencer sequencer = new RoundRobinSequencer();
        ExecuterLauncher launcher = new SimpleExecuterLauncher(2, sequencer, m_properties);
        launcher.launchExecuters();

        WatchedScheduler scheduler = new WatchedScheduler(SCHEDULER_THREAD_POOL_SIZE, contentFactory, sequencer);

        DocsetConfiguration docsetCfg = createDocsetConfiguration();

        DocSetExecution exec = new MockupDocSetExecution(0, 6, docsetCfg);

        ContentId docSetId = new MockupContentId("DocSet1", exec);

        scheduler.addOrSynchronizeDocset(docSetId, true);

        // Six with two executers gives a 3000 ms run, so at the 6 s stop the docset sits in
        // TIMER_WAIT, its next run due at 13 s.
        String[] expectedStates = new String[]{
                "INITIAL_DOCSET_READ",
                "REFRESH_SCHEDULE",
                "TIMER_WAIT",
                "EXECUTING",

                "TIMER_WAIT",

                "FINAL"
        };
        long[] expectedTimes = new long[]{
                // Initial scheduling - should happen immediatly
                0,
                0,
                0,
                0,

                3000,

                // Run is completed. Set this to -1 not to check
                -1
        };

        try {
            Thread.sleep(6000);
            // Stopping this docset alone should move its machine to FINAL straight from
            // TIMER_WAIT, with no second EXECUTING.
            scheduler.stopSchedulingDocset(docSetId, 0);
            // Waiting past the 13 s point shows the stopped docset does not run again; the
            // assertion sits inside try, before shutdown, so the FINAL it sees comes from
            // stopSchedulingDocset rather than stopStateMachines.
            Thread.sleep(9000);

            assertStatesOk(scheduler, docSetId, expectedStates, expectedTimes, 1000);
        } finally {
            sequencer.stop();
            scheduler.stopStateMachines(STOP_TIMEOUT);
            launcher.stopExecuters(null);
        }
    }

    public void testStopQueueProcessing() throws Exception {
        DocsetConfiguration docsetCfg = createDocsetConfiguration();
        DocSetExecution execution = new MockupDocSetExecution(0, 1000, docsetCfg);

        // The same execution object is handed to the factory, which here supplies the content that
        // queue processing picks up.
        ContentFactory contentFactory = new MockupContentFactory(0, 1000, execution, m_properties);
        Sequencer sequencer = new RoundRobinSequencer();
        ExecuterLauncher launcher = new SimpleExecuterLauncher(1, sequencer, m_properties);
        launcher.launchExecuters();

        // A plain Scheduler: this test records no states and only times shutdown.
        Scheduler scheduler = new Scheduler(SCHEDULER_THREAD_POOL_SIZE, contentFactory, sequencer);

        scheduler.startQueueProcessing(1000, 1000);
        Thread.sleep(5500);

        // The measured span covers all four stop calls; each is given the five-minute
        // STOP_TIMEOUT, so the one-minute bound fails if any of them waits out its timeout.
        long timeBeforeStop = System.currentTimeMillis();
        sequencer.stop();
        scheduler.stopStateMachines(STOP_TIMEOUT);
        scheduler.stopQueueProcessing(STOP_TIMEOUT);
        launcher.stopExecuters(null);
        long timeAfterStop = System.currentTimeMillis();

        long ONE_MINUTE = 1000 * 60;
        assertTrue("stop too long", timeAfterStop - timeBeforeStop < ONE_MINUTE);
    }

    /**
     * Joins parallel state and time lists into one error-level log line such as "expected state
     * transitions: to INITIAL_DOCSET_READ at 0, to REFRESH_SCHEDULE at 0"; the lists must be the
     * same size or the size assertion fails first.
     */
    private static void dumpStates(String prefix, List<String> states, List<Long> times) {
        assertEquals("BUG states and times arrays differ", states.size(), times.size());
        prefix += " state transitions: ";
        boolean firstIteration = true;
        for (int i = 0; i < states.size(); i++) {
            // The separator goes before every entry but the first.
            if (!firstIteration) {
                prefix += ", ";
            }
            prefix += "to " + states.get(i) + " at " + times.get(i);
            firstIteration = false;
        }
        Logger.logError(TestScheduler.class, prefix);
    }


    /**
     * Compares one docset's recorded history with the expected arrays while holding the watcher's
     * lock, so the callback cannot append while the lists are walked. A count mismatch logs both
     * sequences before failing, showing where they diverged. Each state must match exactly, in
     * order.
     */
    private static void assertStatesOk(WatchedScheduler scheduler,
                                       ContentId docset,
                                       String[] expectedStates,
                                       long[] expectedTimes,
                                       long eventDelayMillis) {
        synchronized (scheduler.m_lock) {
            List<String> actualStates = scheduler.m_states.get(docset);
            List<Long> actualTimes = scheduler.m_times.get(docset);

            // Expected times are boxed into a list only so both sides can go through the same dump
            // format.
            if (expectedStates.length != actualStates.size()) {
                List<Long> expectedTimeList = new ArrayList<>();
                for (long expectedTime : expectedTimes) {
                    expectedTimeList.add(expectedTime);
                }
                dumpStates("expected", Arrays.asList(expectedStates), expectedTimeList);
                dumpStates("actual", actualStates, actualTimes);

                assertEquals("wrong state count", expectedStates.length, actualStates.size());
            }

            Iterator<String> actualStateIterator = actualStates.iterator();
            Iterator<Long> actualTimeIterator = actualTimes.iterator();

            for (int i = 0; i < expectedStates.length; i++) {
                String expectedState = expectedStates[i];
                String actualState = actualStateIterator.next();
                long expectedTime = expectedTimes[i];
                long actualTime = actualTimeIterator.next();

                Assert.assertEquals("state machine wrong state " + i, expectedState, actualState);

                // A time of -1 skips the check, used for FINAL whose gap depends on when the test
                // stops. Otherwise the gap must lie strictly inside the tolerance: with 1000, an
                // expected 4000 accepts 3001 through 4999.
                if (expectedTime >= 0) {
                    assertTrue("event is too late " + (actualTime - expectedTime),
                            actualTime - expectedTime < eventDelayMillis);
                    assertTrue("event is too early " + (actualTime - expectedTime),
                            actualTime - expectedTime > -eventDelayMillis);
                }

                if (Logger.isDebugEnabled(TestScheduler.class)) {
                    Logger.logDebug(TestScheduler.class,
                            "State machine state ok. expected: " + expectedState + ", actual: " + actualState);
                }
            }
        }
    }

    /**
     * Builds a docset configuration around a mockup classifier with the default attribute
     * processing; each test calls it afresh, and the two-docset test shares one result between
     * both executions.
     */
    private DocsetConfiguration createDocsetConfiguration() {
        ClassificationPlan clPlan = new ClassificationPlan(new MockupClassifierFactory());
        AnalysisPlan anPlan = new AnalysisPlan(clPlan, null, null);
        AssignerPlan asPlan = new AssignerPlan(true, null, null);
        DocsetConfiguration docsetCfg = new DocsetConfiguration(anPlan, asPlan, AttributeProcessingConfiguration.DEFAULT_CONFIG, null);
        return docsetCfg;
    }

    // -----------------------------------------------------------------
    // Scheduler which keeps all the states for all state machines
    //
    private static class WatchedScheduler extends Scheduler {

        /**
         * Guards all three maps; taken both by the state-change callback and by assertStatesOk.
         */
        private final Object m_lock = new Object();
        /**
         * Per-docset state names in arrival order; m_times holds the matching gap for each, index
         * for index.
         */
        private final Map<ContentId, List<String>> m_states = new HashMap<>();
        private final Map<ContentId, List<Long>> m_times = new HashMap<>();
        /**
         * Wall-clock time of each docset's latest state change, the reference for its next gap.
         */
        private final Map<ContentId, Long> m_lastDate = new HashMap<>();

        private WatchedScheduler(int threadPoolSize, ContentFactory contentFactory, Sequencer sequencer) {
            super(threadPoolSize, contentFactory, sequencer);
        }

        /**
         * Appends the new state and the milliseconds since this docset's previous change; a
         * docset's first change has no reference and is recorded as 0, which is why every expected
         * time array starts with 0.
         */
        @Override
        public void stateMachineChangedState(ContentId docSetId, StateMachine stateMachine, String state) {
            Logger.logDebug(this, "State change to " + state);
            synchronized (m_lock) {
                final long time;
                if (m_lastDate.containsKey(docSetId)) {
                    time = System.currentTimeMillis() - m_lastDate.get(docSetId);
                } else {
                    time = 0;
                }

                // A docset's first state creates both lists together, keeping m_states and m_times
                // in step.
                if (m_states.containsKey(docSetId)) {
                    m_states.get(docSetId).add(state);
                    m_times.get(docSetId).add(time);
                } else {
                    List<String> states = new LinkedList<>();
                    List<Long> times = new LinkedList<>();
                    states.add(state);
                    times.add(time);
                    m_states.put(docSetId, states);
                    m_times.put(docSetId, times);
                }
                // Stamped after recording, so the next gap for this docset is measured from this
                // change.
                m_lastDate.put(docSetId, System.currentTimeMillis());
            }
        }
    }

}
