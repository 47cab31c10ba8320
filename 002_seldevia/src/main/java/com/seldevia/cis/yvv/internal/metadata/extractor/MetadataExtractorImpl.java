/*
 * Runs a shared main rule over a document's text and wraps the collected metadata, the elapsed
 * time and a status into a result. extractMetadata times the call to extractMetadataInternal,
 * which fills a fresh DocMetadataSet under a lock on the rule. A MetadataExtractionException
 * becomes an error status with no metadata, and a detailed activity log line is written when that
 * level is enabled.
 */
package com.seldevia.cis.yvv.internal.metadata.extractor;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.internal.metadata.extracted.MetadataExtractionResultImpl;
import com.seldevia.cis.yvv.internal.metadata.extracted.MetadataExtractionStatisticsImpl;
import com.seldevia.cis.yvv.internal.metadata.rule.MEMainRule;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;
import com.seldevia.cis.yvv.metadata.MetadataExtractionResult;
import com.seldevia.cis.yvv.metadata.MetadataExtractor;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;

import java.nio.CharBuffer;
import java.util.Collection;

public class MetadataExtractorImpl implements MetadataExtractor
{
	/**
	 * One status instance is shared by every successful result.
	 */
	private static final ProcessingStatus SUCCESSFUL_STATUS = ProcessingStatusFactory.createSuccessStatus(Module.METADATA_EXTRACTION);

	private final MEMainRule m_rule;
	/**
	 * Passed on to the rule on each call to process.
	 */
	private final boolean m_trackRules;

	public MetadataExtractorImpl(MEMainRule rule, boolean trackRules)
	{
		m_rule = rule;
		m_trackRules = trackRules;
	}

	@Override
	public MetadataExtractionResult extractMetadata(DocInfo docInfo, CharBuffer textContent)
	{
		long startTime = System.nanoTime();
		Collection<ExtractedMetadata> metadatas = null;
		// Stays null on success; on failure metadatas stays null and the result carries the error
		// instead.
		MetadataExtractionException exception = null;

		try
		{
			metadatas = extractMetadataInternal(textContent, docInfo);
		}
		catch(MetadataExtractionException e)
		{
			exception = e;
		}

		// Elapsed time is measured in nanoseconds and covers only the extraction, not building the
		// result or logging.
		MetadataExtractionStatisticsImpl stats = new MetadataExtractionStatisticsImpl(System.nanoTime() - startTime);

		ProcessingStatus status = (exception == null) ? SUCCESSFUL_STATUS : ProcessingStatusFactory.createIssueStatus(Module.METADATA_EXTRACTION,
				Status.ERROR, Issue.METADATA_EXTRACTION_ERROR, exception);
		MetadataExtractionResult result = new MetadataExtractionResultImpl(docInfo.getDocName(), status, metadatas, stats);

		if(Logger.isActivityEnabled(Logger.ActivityLevel.DETAILED))
		{
			logActivity(result);
		}

		return result;
	}

	private Collection<ExtractedMetadata> extractMetadataInternal(CharBuffer buffer, DocInfo docInfo) throws MetadataExtractionException
	{
		// A new set per call, so metadata from one document never mixes with another's.
		DocMetadataSet docMetadata = new DocMetadataSet(docInfo);
		// The rule is shared by the extractors of all threads and keeps its matchers in fields,
		// so one document is processed at a time.
		synchronized (m_rule)
		{
			m_rule.process(buffer, docMetadata, m_trackRules);
		}
		return docMetadata.getMetadataSet();

	}

	private void logActivity(MetadataExtractionResult result)
	{
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append("Metadata extraction on ").append(result.getDocInfo());
		messageBuilder.append(", status=").append(result.getStatus().getStatus());
		// Nanoseconds are turned into milliseconds, e.g. 2,500,000 ns prints as 2.5 ms.
		messageBuilder.append(", time=").append(result.getStats().getMetadataExtractionTime() / 1000000.0).append(" ms");
		Collection<ExtractedMetadata> extracted = result.getExtractedMetadata();
		// A failed extraction carries no collection, so it is logged as 0 entities.
		messageBuilder.append(", entities=").append(extracted == null ? 0 : extracted.size());

		Logger.logActivity(Logger.ActivityLevel.DETAILED, messageBuilder.toString());
	}

}
