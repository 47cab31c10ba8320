/*
 * Base for code that acts on finished document analyses. handle checks the processing status and
 * sends errors to handleError and everything else to the subclass's handleSuccess. handleError
 * writes the failure to the unprocessed-docs log through the content factory, picking the
 * extraction or classification record by status. It then throws an ExecutionException with the
 * issue, message and cause, so the error path never returns normally.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.execution.ExecutionException;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;

public abstract class AnalysisResultHandler {
	private final ContentFactory m_contentFactory;

	protected AnalysisResultHandler(ContentFactory contentFactory) {
		m_contentFactory = contentFactory;
	}

	protected ContentFactory getContentFactory() {
		return m_contentFactory;
	}

	void handle(DocAnalysisResult result) throws ContentException, ExecutionException {
		ProcessingStatus status = result.getProcessingStatus();
		if (status.getStatus().isError()) {
			handleError(result);
		} else {
			handleSuccess(result);
		}
	}

    protected abstract void handleSuccess(DocAnalysisResult result) throws ContentException ;

    /*
     * Logs the failed document to the unprocessed docs file, then always throws.
     */
    void handleError(DocAnalysisResult result) throws ContentException, ExecutionException {
		ProcessingStatus status = result.getProcessingStatus();
		DocHandle docHandle = result.getDocHandle();
		// Only EXTRACTION_ERROR goes to the extraction record; any other error status is logged as
		// a classification error.
		if (status.getStatus() == Status.EXTRACTION_ERROR) {
			logExtractionError(status, docHandle);
		} else {
			logClassificationError(status, docHandle);
		}
		// The message is the issue name followed by its message in parentheses, for example "ISSUE
		// (details)", and the status cause becomes the exception cause.
		throw new ExecutionException(
			status.getIssue() + " (" + status.getIssueMessage() + ")", status.getCause());
	}

	private void logExtractionError(ProcessingStatus status, DocHandle docHandle)
		throws ContentException {
		String name = docHandle.getName();
		// this.getClass() records the concrete subclass as the caller, not this base class.
		m_contentFactory.getUnprocessedDocLogger().logFailedExtraction( this.getClass(),
				docHandle.getId().toString(), name, status.getModule().name(),
				status.getIssue().name(), status.getIssueMessage(),
				docHandle.getDocsetName());
	}

	private void logClassificationError(ProcessingStatus status, DocHandle docHandle)
		throws ContentException {
		String name = docHandle.getName();
		m_contentFactory.getUnprocessedDocLogger().logClassificationError( this.getClass(),
				docHandle.getId().toString(), name, status.getModule().name(),
				status.getIssue().name(), status.getIssueMessage(),
				docHandle.getDocsetName());
	}
}
