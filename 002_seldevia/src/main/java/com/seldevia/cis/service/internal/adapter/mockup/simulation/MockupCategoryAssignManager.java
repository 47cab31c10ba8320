/*
 * Takes the place of the category assignment step during a simulated docset run: it accepts each
 * document's assignments, may record them, and counts processed documents and strong assignments.
 * Before each run a caller calls init with the expected document count. assignCategories then
 * updates the counters under this object's lock and fires the listener on the first document and
 * again when the count reaches the expected total. Recorded results live in a list guarded by its
 * own lock and are handed out sorted by document name.
 */
package com.seldevia.cis.service.internal.adapter.mockup.simulation;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.classification.CategoryAssignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MockupCategoryAssignManager extends AbstractCategoryAssignManager {
	private final DocProcessingListener m_docProcessingListener;
	
	/**
	 * Fixed at construction; when false the record list is null and getCategoryAssignmentsPerDocs
	 * refuses with IllegalStateException.
	 */
	private final boolean m_recordCategoryAssignments;
	private final List<CategoryAssignmentsPerDoc> m_categoryAssignmentsPerDocs;
	private boolean m_categoryAssignmentsSorted;

	private int m_docToProcessCount;
	private int m_processedDocCount;
	private int m_categoryAssignmentCount;

	/**
	 * The listener is called unconditionally in assignCategories, so it must not be null.
	 */
	public MockupCategoryAssignManager(DocProcessingListener docProcessingListener, boolean recordCategoryAssignments) {
		m_docProcessingListener = docProcessingListener;
		m_recordCategoryAssignments = recordCategoryAssignments;
		
		m_categoryAssignmentsPerDocs = m_recordCategoryAssignments ? new ArrayList<CategoryAssignmentsPerDoc>() : null;

		// Leaves the expected count at 0, so until init is given a real count only the
		// first-document event can fire; the completion check compares against 0 after the counter
		// has already been incremented.
		init(0);
	}

	/**
	 * Must be called before starting a docset execution
	 * @param docToProcessCount the number of document within the docset
	 */
	public void init(int docToProcessCount) {
		if(m_categoryAssignmentsPerDocs != null) {
			m_categoryAssignmentsPerDocs.clear();
		}
		m_docToProcessCount = docToProcessCount;
		m_processedDocCount = 0;
		m_categoryAssignmentCount = 0;
		m_categoryAssignmentsSorted = false;
	}

	public void docsetStarted() {

	}

	protected AbstractCategoryReference doCreateCategoryReference(String name,
																  String id, String targetAttribute, AbstractCategoryReference tax) {
		return new MockupCategoryReference(name, id, targetAttribute, tax);
	}

	public void assignCategories(DocHandle docHandle, List<CategoryAssignment> categoryAssignments, SchedulingProperties schedulingProperties) throws ContentException {
		// A no-op hook here; because it runs before recording, any filtering a subclass adds shows
		// up in both the record and the counts.
		filterOutCategories(docHandle, categoryAssignments);

		if (m_recordCategoryAssignments) {
			String docName = docHandle.getName();
			List<String> categoryNames = new ArrayList<String>(categoryAssignments.size());
			List<AbstractCategoryReference> recordedCategoryRefs = new ArrayList<AbstractCategoryReference>(categoryAssignments.size());

			for (int i=0, l=categoryAssignments.size(); i<l; i++) {
				// Each category reference must be an AbstractCategoryReference, otherwise the cast
				// throws ClassCastException before anything is recorded or counted.
				AbstractCategoryReference acr = (AbstractCategoryReference)(AbstractCategoryReference)categoryAssignments.get(i).getCategoryReference();
				categoryNames.add(acr.getName());
				recordedCategoryRefs.add((AbstractCategoryReference)categoryAssignments.get(i).getCategoryReference());
			}

			CategoryAssignmentsPerDoc categoryAssignmentsPerDoc =
				new CategoryAssignmentsPerDoc(docName, docHandle, categoryNames, recordedCategoryRefs, categoryAssignments, schedulingProperties);

			// Recording locks the list itself rather than this object, and marks the list unsorted
			// so the next read sorts it again.
			synchronized(m_categoryAssignmentsPerDocs) {
				m_categoryAssignmentsPerDocs.add(categoryAssignmentsPerDoc);
				m_categoryAssignmentsSorted = false;
			}
		}

		synchronized(this) {
			int categoryAssignmentCount = 0;
			// Only CANDIDATE_ASSIGN and ON_TARGET_ASSIGN count; for example, three assignments of
			// which one has any other strength add 2 to the total.
			for (CategoryAssignment categoryAssignment : categoryAssignments) {
				CategoryAssignment.AssignStrength assignStrength = categoryAssignment.getAssignmentStrength();
				if (assignStrength == CategoryAssignment.AssignStrength.CANDIDATE_ASSIGN ||
													 assignStrength == CategoryAssignment.AssignStrength.ON_TARGET_ASSIGN) {
					categoryAssignmentCount++;
				}
			}

			m_categoryAssignmentCount += categoryAssignmentCount;
			m_processedDocCount ++;
			
			// With an expected count of 1, both events fire for the same document, first-document
			// before completion. The listener runs while this object's lock is held, so other
			// synchronized calls on this manager wait until it returns.
			if (m_processedDocCount == 1) {
				m_docProcessingListener.firstDocProcessed();
			}

			if (m_processedDocCount == m_docToProcessCount) {
				m_docProcessingListener.docProcessingComplete();
			}
		}
	}

	public void filterOutCategories(DocHandle docHandle, List<CategoryAssignment> categoryAssignments) throws ContentException {
		//Do nothing
	}

	public synchronized int getProcessedDocCount() {
		return m_processedDocCount;
	}

	public synchronized int getCategoryAssignmentCount() {
		return m_categoryAssignmentCount;
	}

	public List<CategoryAssignmentsPerDoc> getCategoryAssignmentsPerDocs() {
		if (!m_recordCategoryAssignments) {
			throw new IllegalStateException("Category assignments not recorded");
		} else {
			synchronized (m_categoryAssignmentsPerDocs) {
				// Sorting happens on read, and only when an add came in since the last sort; the
				// returned list is a read-only view of the recorded list, not a copy.
				if (! m_categoryAssignmentsSorted) {
					Collections.sort(m_categoryAssignmentsPerDocs);
					m_categoryAssignmentsSorted = true;
				}
				return Collections.unmodifiableList(m_categoryAssignmentsPerDocs);
			}
		}
	}

}
