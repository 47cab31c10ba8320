package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.QueueItem;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlan;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.classification.ClassificationPlan;

import junit.framework.Assert;

/**
 * Queue item for one document of a docset; each getDocHandle call builds a fresh docset
 * configuration.
 */
public class MockupQueueItem implements QueueItem {

	public MockupQueueItem(int docSetIndex, int docIndex, DocSetExecution docSet) {
		m_docSetIndex = docSetIndex;
		m_docIndex = docIndex;
		m_docSet = docSet;
	}

	/**
	 * @see QueueItem#getDocHandle(ContentSession)
	 */
	public DocHandle getDocHandle(ContentSession connection) throws ContentException {
		// The plans are rebuilt on every call, so handles from the same item never share a
		// configuration object.
		ClassificationPlan cplan = new ClassificationPlan(
				new MockupClassifierFactory());
		AnalysisPlan aplan = new AnalysisPlan(cplan, null, null);
		AssignerPlan asplan = new AssignerPlan(true, null, null);
		DocsetConfiguration docsetConfiguration = new DocsetConfiguration(aplan,
				asplan, AttributeProcessingConfiguration.DEFAULT_CONFIG, null);
		// The handle gets this item's indexes, so its id "docSetIndex_docIndex" matches one
		// produced by MockupContentIterator.
		return new MockupDocHandle(m_docSetIndex, m_docIndex, m_docSet,
				docsetConfiguration);
	}

	/**
	 * For the purpose of the test, just return always true
	 * 
	 * @see QueueItem#isAvailableForProcessing(ContentSession)
	 */
	public boolean isAvailableForProcessing(ContentSession connection) {
		return true;
	}

	/**
	 * This operation has no effect for the mock up
	 * 
	 * @see QueueItem#markInProgress(ContentSession)
	 */
	public void markInProgress(ContentSession connection) {
	}

	/**
	 * This operation has no effect for the mock up
	 * 
	 * @see QueueItem#markCompleted(ContentSession)
	 */
	public void markCompleted(ContentSession connection) {
	}

	/**
	 * Fail the test if one of the document fails
	 * 
	 * @see QueueItem#markFailed(ContentSession)
	 */
	public void markFailed(ContentSession connection) {
		// Any document marked failed fails the whole test through AssertionFailedError, while the
		// other mark methods do nothing.
		Assert.fail("Document failed");
	}

	private final int m_docSetIndex;
	private final int m_docIndex;
	private final DocSetExecution m_docSet;
}
