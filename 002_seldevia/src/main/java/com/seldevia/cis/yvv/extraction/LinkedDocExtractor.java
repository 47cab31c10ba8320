package com.seldevia.cis.yvv.extraction;

import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;

import java.util.Map;

/**
 * A text extractor that <em>links</em> two other text extractors and whose {@code extract()}
 * method calls in turn the {@code extract()} method of these two extractors. The processing status
 * returned by this extractor is the worse one of the statuses returned by the two extractors
 * (error before warning, the first extractor's status winning a tie).
 */
public class LinkedDocExtractor implements DocExtractor {
    private final DocExtractor m_docExtractor1;
    private final DocExtractor m_docExtractor2;

    /**
     * Creates an linked extractor.
     *
     * @param docExtractor1 The first extractor to be linked.
     * @param docExtractor2 The second extractor to be linked.
     */
    public LinkedDocExtractor(DocExtractor docExtractor1, DocExtractor docExtractor2) {
        assert docExtractor1 != null;
        assert docExtractor2 != null;

        m_docExtractor1 = docExtractor1;
        m_docExtractor2 = docExtractor2;
    }

    @Override
    public ProcessingStatus extract(TextAppender textAppender) {
        ProcessingStatus status1 = m_docExtractor1.extract(textAppender);
        // Both extractors always run, even if the first one fails. Their text goes into the same
        // appender, the first extractor's text before the second's.
        ProcessingStatus status2 = m_docExtractor2.extract(textAppender);

        return mergeProcessingStatuses(status1, status2);
    }

    @Override
    public ProcessingStatus extract(TextAppender textAppender, Map<String, String> extractedProperties) {
        // Both extractors write into one properties map, so the second overwrites any key the
        // first also set.
        ProcessingStatus status1 = m_docExtractor1.extract(textAppender, extractedProperties);
        ProcessingStatus status2 = m_docExtractor2.extract(textAppender, extractedProperties);

        return mergeProcessingStatuses(status1, status2);
    }

    @Override
    public String getExtractorName() {
        return "Linked(" + m_docExtractor1.getExtractorName() + ", " + m_docExtractor2.getExtractorName() + ')';
    }

    @Override
    public long getDocBinarySize() {
        // This is the larger of the two sizes, not their sum.
        return Math.max(m_docExtractor1.getDocBinarySize(), m_docExtractor2.getDocBinarySize());
    }

    /**
     * @param pStatus1 Processing status 1.
     * @param pStatus2 Processing status 2.
     * @return The worse one of the two statuses.
     */
    private static ProcessingStatus mergeProcessingStatuses(ProcessingStatus pStatus1, ProcessingStatus pStatus2) {
        Status status1 = pStatus1.getStatus();
        Status status2 = pStatus2.getStatus();

        // The check order fixes the precedence: any error beats any warning, and a tie goes to the
        // first status. If neither status is an error or a warning, the second one is returned.
        // For example, OK and WARNING yields the second status.
        if (status1.isError()) {
            return pStatus1;
        }
        if (status2.isError()) {
            return pStatus2;
        }
        if (status1 == Status.WARNING) {
            return pStatus1;
        }
        return pStatus2;
    }
}
