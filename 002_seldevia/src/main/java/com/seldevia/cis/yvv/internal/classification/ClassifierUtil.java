package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.classification.Classifier;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.extraction.TextAppenderFactory;
import com.seldevia.cis.yvv.internal.buffer.BufferProvider;
import com.seldevia.cis.yvv.internal.buffer.TextBufferFactory;
import com.seldevia.cis.yvv.status.ProcessingStatus;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to extract document content and properties, and to classify
 * a document content.
 */
public class ClassifierUtil
{
    // This thread local buffer helps to minimize memory consumption
    // by reusing one extraction buffer per thread

    private static final ThreadLocal<CharBuffer> EXTRACTED_TEXT_BUFFER =
        ThreadLocalManager.createThreadLocal();

    // These variables are set every time an extraction method in this class
    // is called to hold the result

    private static final ThreadLocal<ProcessingStatus> m_extractionStatus = new ThreadLocal<ProcessingStatus>();
    private static final ThreadLocal<Map<String, String>> m_extractedProperties = new ThreadLocal<Map<String, String>>();

    /**
     * Extracts the document content and properties, and classified the document.
     *
     *
     * @param classifier an instance of the Classifier
     * @param docInfo an DocInfo object
     * @param docURI a local file URI
     * @return the classification result
     */
    public static ClassificationResult classify(Classifier classifier, DocInfo docInfo, URI docURI)
    {
        // new File(URI) throws IllegalArgumentException unless the URI is an absolute "file" URI
        // with no authority, query or fragment.
        DocExtractor extractor = DocExtractorFactory.createFileExtractor(new File(docURI));
        CharBuffer textContent = ClassifierUtil.getExtractedTextBuffer(ClassifierUtil.getProperties(classifier));
        ClassifierUtil.extractTextContent(extractor, textContent);

        // if our text extraction fails there is not point in calling the classification
        if (m_extractionStatus.get().getStatus().isError())
        {
            return new ClassificationResultImpl(docInfo.getDocName(), m_extractionStatus.get(), Collections.emptyList(), new ClassificationStatisticsImpl(), null);
        }

        return classifier.classify(docInfo, textContent);
    }

    /**
     * Extracts content from the provided string
     *
     *
     * @param docTextContent the string containing the text
     * @param properties an instance of the CISProperties (normally from the Classifier)
     * @return a CharBuffer corresponding to the extracted text
     */
    public static CharBuffer extractTextContent(String docTextContent, CISProperties properties)
    {
        DocExtractor extractor = DocExtractorFactory.createTextProvider(docTextContent);
        CharBuffer textContent = ClassifierUtil.getExtractedTextBuffer(properties);
        ClassifierUtil.extractTextContent(extractor, textContent);
        // The returned buffer is the per-thread buffer, so the caller should finish with it before
        // the next extraction on the same thread.
        return textContent;
    }

    /**
     * Extracts document content and properties from a file pointed by a URI
     *
     *
     * @param docURI a local file URI
     * @param properties an instance of the CISProperties (normally from the Classifier)
     * @return a CharBuffer corresponding to the extracted text
     */
    public static CharBuffer extractTextContent(URI docURI, CISProperties properties)
    {
        DocExtractor extractor = DocExtractorFactory.createFileExtractor(new File(docURI));
        CharBuffer textContent = ClassifierUtil.getExtractedTextBuffer(properties);
        ClassifierUtil.extractTextContent(extractor, textContent);
        return textContent;
    }

    /**
     * Extracts document content and properties from the binary representation of the document
     *
     *
     * @param docBinaryContent binary representation of a document
     * @param docName the name of the document
     * @param properties an instance of the CISProperties (normally from the Classifier)
     * @return a CharBuffer corresponding to the extracted text
     */
    public static CharBuffer extractTextContent(ByteBuffer docBinaryContent, String docName, CISProperties properties)
    {
        DocExtractor extractor = DocExtractorFactory.createBufferExtractor(docBinaryContent, docName);
        CharBuffer textContent = ClassifierUtil.getExtractedTextBuffer(properties);
        ClassifierUtil.extractTextContent(extractor, textContent);
        return textContent;
    }

    /**
     * Return the status of the last extraction.
     *
     *
     * @return the ProcessingStatus object
     */
    public static ProcessingStatus getExtractionStatus()
    {
        // This is null until some extraction has run, and after that it reflects only the most
        // recent extraction call.
        return m_extractionStatus.get();
    }

    /**
     * Returns the Map containing all document properties extracted during text extraction
     *
     *
     * @return the Map containing document properties
     */
    public static Map<String, String> getExtractedProperties()
    {
        // This is null until some extraction has run.
        return m_extractedProperties.get();
    }

    /**
     * This is helper method traversing through the buckets of a default business entity (if defined
     * for this Classifier) and pulling out list of words that generated hits.
     *
     * @param classifier an instance of the Classifier
     * @param detailed whether the output should be detailed
     * @return a string containing list of of words making hits against the BE
     */
    public static String getBEHitsAsString(Classifier classifier, boolean detailed)
    {
        // The classifier must be a ClassifierImpl, or the cast throws ClassCastException.
        return ((ClassifierImpl) classifier).getBEHitsAsString(detailed);
    }

    // PRIVATE METHODS

    private static void extractTextContent(DocExtractor extractor, CharBuffer textContent)
    {
        TextAppender textAppender = TextAppenderFactory.create(textContent);
        // The appender is reset first because the per-thread buffer may still hold text from an
        // earlier extraction on the same thread.
        textAppender.reset();
        // A new map is created on every extraction, so a map obtained earlier from
        // getExtractedProperties keeps the older properties and is never cleared.
        Map<String, String> extractedProperties = new HashMap<String, String>();
        m_extractedProperties.set(extractedProperties);
        // The status is assigned only after extract returns, so if extraction throws,
        // getExtractionStatus still reports the previous call while getExtractedProperties already
        // holds the new, empty map.
        m_extractionStatus.set(extractor.extract(textAppender, extractedProperties));
    }

    private static CharBuffer getExtractedTextBuffer(CISProperties properties)
    {
        int extractedTextBufferCapacity = ClassificationProperty.MAX_CONTENT_SIZE.getIntValue(properties);
        // The buffer capacity comes from MAX_CONTENT_SIZE in the given properties.
        return BufferProvider.getThreadLocalBuffer(extractedTextBufferCapacity, EXTRACTED_TEXT_BUFFER, new TextBufferFactory());
    }

    private static CISProperties getProperties(Classifier classifier)
    {
        // The classifier must be a ClassifierImpl, or the cast throws ClassCastException.
        return ((ClassifierImpl) classifier).getCISProperties();
    }
}
