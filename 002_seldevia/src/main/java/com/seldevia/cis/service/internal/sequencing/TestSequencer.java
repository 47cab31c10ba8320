package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.adapter.mockup.execution.MockupContentFactory;
import com.seldevia.cis.service.internal.adapter.mockup.execution.MockupDocHandle;
import com.seldevia.cis.service.internal.adapter.mockup.execution.MockupDocSetExecution;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.execution.UnitTestTaskProcessor;
import com.seldevia.cis.service.internal.execution.UnitTestTaskSetListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;

public class TestSequencer extends ServiceTestCase {

    /** Number of tasks sets to pass to the sequencer. */
    private static final int DOC_SET_COUNT = 5;

    /** Number of documents per task set. */
    private static final int DOC_COUNT = 4;

    /**
     * Maximum delay a tasks is taken to be processed, in miliseconds.
     */
    private static final int TASK_PROCESSING_MAX_DELAY = 100;

    /**
     * Simple check of tasks/ordering consistency: for each round-robin cycle,
     * verifies that all tasks pertain to a different task set. Task ordering
     * consistency is also verified (i.e. doc1_9 is yield before doc1_10
     */
    public void testRoundRobinSequencer() throws Exception {
        Sequencer sequencer = new RoundRobinSequencer();
        UnitTestTaskSetListener testTaskSetListener = new UnitTestTaskSetListener(DOC_SET_COUNT, this);
        UnitTestTaskProcessor taskProcessor = new UnitTestTaskProcessor(DOC_SET_COUNT, DOC_COUNT, TASK_PROCESSING_MAX_DELAY);
        
        // Feed the sequencer with the proper set of documents
        for (int i = 0; i < DOC_SET_COUNT; i++) {
            // Fill the taskset
            DocSetExecution docsetExecution = new MockupDocSetExecution(i, DOC_COUNT);
            TaskSet taskSet = new DocsetTaskSet(docsetExecution, null, taskProcessor, testTaskSetListener, new MockupContentFactory(new CISProperties()));
            sequencer.addTaskSet(taskSet);
        }
        
        // Round robin yields doc i of every set before doc i+1, so the inner loop runs over sets:
        // 4 docs × 5 sets = 20 calls.
        for (int i = 0; i < DOC_COUNT; i++) {
            for (int j = 0; j < DOC_SET_COUNT; j++) {
                final Task task = sequencer.nextTask();
                task.execute(null);
                checkDocHandle(task, j, i);
            }
        }

        // All tasksets should have been completed
        assertEquals(DOC_SET_COUNT, testTaskSetListener.getTasksetProcessingCompleteCount());
    }
    
    /**
     * Develops a scenario where a taskset without any task is passed to the sequencer
     * and checks that it gets closed.
     */
    public void testEmptyTaskSet() throws Exception {
        Sequencer sequencer = new RoundRobinSequencer();
        UnitTestTaskSetListener testTaskSetListener = new UnitTestTaskSetListener(1, this);
        UnitTestTaskProcessor taskProcessor = new UnitTestTaskProcessor(1, 0, TASK_PROCESSING_MAX_DELAY);
        
        // Feed the sequencer with the proper set of documents
        DocSetExecution docsetExecution = new MockupDocSetExecution(0, 0);
        TaskSet taskSet = new DocsetTaskSet(docsetExecution, null, taskProcessor, testTaskSetListener, new MockupContentFactory(new CISProperties()));
        sequencer.addTaskSet(taskSet);
        // An empty taskset must be closed within addTaskSet itself, as no consumer ever polls it.
        assertEquals("taskset not closed", 1, testTaskSetListener.getTasksetProcessingCompleteCount());
    }

    /**
     * Checks that priority tasks are handed out before the taskset ones.
     */
    public void testPrioritaryTasks() throws Exception {
        
        // Create a simple taskset of 3 docs
        Sequencer sequencer = new RoundRobinSequencer();
        UnitTestTaskSetListener testTaskSetListener = new UnitTestTaskSetListener(1, this);
        UnitTestTaskProcessor taskProcessor = new UnitTestTaskProcessor(1, 3, TASK_PROCESSING_MAX_DELAY);
        DocSetExecution docsetExecution = new MockupDocSetExecution(0, 3);
        TaskSet taskSet = new DocsetTaskSet(docsetExecution, null, taskProcessor, testTaskSetListener, new MockupContentFactory(new CISProperties()));
        sequencer.addTaskSet(taskSet);
        
        // Add some tasks (should be rpocessed in sequence instead of the next doc in taskset)
        Task prio1 = new AnalysisTask(new MockupDocHandle(1, 2), null, null, null, null);
        Task prio2 = new AnalysisTask(new MockupDocHandle(1, 3), null, null, null, null);
        sequencer.addPriorityTask(prio1);
        sequencer.addPriorityTask(prio2);
        // The priority queue starts at the head, then is requeued behind the taskset queue, so a
        // taskset task comes between prio1 and prio2.
        assertSame("prio1 expected", prio1, sequencer.nextTask());
        sequencer.nextTask();
        assertSame("prio2 exepcted", prio2, sequencer.nextTask());
        
        // Now if we give again
        sequencer.addPriorityTask(prio1);
        sequencer.addPriorityTask(prio2);
        // Re-adding the same tasks must give the same alternation.
        assertSame("prio1 expected", prio1, sequencer.nextTask());
        sequencer.nextTask();
        assertSame("prio2 exepcted", prio2, sequencer.nextTask());
        // Consumes the last of the three taskset tasks.
        sequencer.nextTask();
    }
    
    /**
     * Submits two tasksets which will produce tasks with same ids.
     * 
     * @throws Exception
     */
    public void testSameIds() throws Exception {
        Sequencer sequencer = new RoundRobinSequencer();
        UnitTestTaskSetListener testTaskSetListener = new UnitTestTaskSetListener(2, this);
        UnitTestTaskProcessor taskProcessor = new UnitTestTaskProcessor(1, 5, TASK_PROCESSING_MAX_DELAY);
        DocSetExecution docsetExecution1 = new MockupDocSetExecution(0, 3);
        DocSetExecution docsetExecution2 = new MockupDocSetExecution(0, 5);
        TaskSet taskSet1 = new DocsetTaskSet(docsetExecution1, null, taskProcessor, testTaskSetListener, new MockupContentFactory( new CISProperties()));
        TaskSet taskSet2 = new DocsetTaskSet(docsetExecution2, null, taskProcessor, testTaskSetListener, new MockupContentFactory(new CISProperties()));
        sequencer.addTaskSet(taskSet1);
        sequencer.addTaskSet(taskSet2);
        // Both sets use doc set index 0, so the second set's first three ids duplicate the first
        // set's and are cancelled; five distinct tasks remain, served in document order.
        for (int i = 0; i < 5; i++) {
            AnalysisTask task = (AnalysisTask) sequencer.nextTask();
            // Duplicate ids are filtered out, so names follow the document order
            String name = task.getDocHandle().getName();
            assertEquals("0_"+i, name);
        }
    }
    
    /**
     * Simple method that checks a task when it is under processing.
     * 
     * @param task
     */
    private void checkDocHandle(Task task, int expectedDocSetIndex, int expectedDocIndex) {
        
        AnalysisTask analysisTask = (AnalysisTask) task;
        MockupDocHandle docHandle  = (MockupDocHandle) analysisTask.getDocHandle();
        assertEquals(expectedDocSetIndex, docHandle.getDocSetIndex());
        assertEquals(expectedDocIndex, docHandle.getDocIndex());
    }    
}
