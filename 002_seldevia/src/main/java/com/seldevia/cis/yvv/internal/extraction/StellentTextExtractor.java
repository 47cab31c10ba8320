/*
 * Extracts text from a document file or from a direct byte buffer by passing it to a native
 * library loaded in the static block, and reports the outcome as a ProcessingStatus. Every
 * constructor calls initialize(), so the library is set up once per process before any extraction,
 * and deInitialize() undoes that setup. extract() wraps the caller's direct output CharBuffer and
 * optional property map in ExtractedData and passes it, with a fresh ExtractionStatus, to one
 * native method. It then copies the offset the native side stored back into the TextAppender.
 * ExtractionStatus turns the two integers written by native code into a Status and an Issue, and
 * each instance must be used on the thread that created it.
 */
package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Map;

public class StellentTextExtractor implements DocExtractor {
    static {
        // The library must be loaded before any native method below runs; if it cannot be found,
        // loadLibrary throws and this class fails to initialize.
        System.loadLibrary("stellent_extractor");
    }

    /**
     * Handed to the native side only through ExtractedData.getSecondarySpaceCapacity().
     */
    private static final int SECONDARY_SPACE_CAPACITY = 50000;

    /**
     * Captured at construction so that extract() can assert it runs on this same thread.
     */
    private final Thread m_executingThread;
    private final File m_sourceFile;
    private final ByteBuffer m_sourceBuffer;
    private final String m_sourceName;
    private final ExtractionProfile m_profile;
    /**
     * Volatile so that the unsynchronized assertion in extract() sees the value written under the
     * class lock by initialize() and deInitialize().
     */
    private static volatile boolean s_isInitialized;

    public StellentTextExtractor(File sourceFile, ExtractionProfile profile) {
        this(sourceFile, null, null, profile);
    }

    public StellentTextExtractor(ByteBuffer sourceBuffer, ExtractionProfile profile, String sourceName) {
        this(null, sourceBuffer, sourceName, profile);
    }

    private StellentTextExtractor(File sourceFile,  ByteBuffer sourceBuffer,
                                String sourceName, ExtractionProfile profile) {
        // At least one source must be given, and a buffer must start at position 0 so that
        // remaining() in extractFromBuffer and limit() in getDocBinarySize both cover the whole
        // document.
        assert ((sourceFile != null) || (sourceBuffer != null));
        assert (profile != null);
        assert ((sourceBuffer == null) || (sourceBuffer.position() == 0));
        // Only the first construction in the process reaches initializeImpl; later calls return at
        // once because s_isInitialized is already true.
        initialize();
        m_executingThread = Thread.currentThread();
        // Used only in log and status messages: an explicit name wins, then the file's name, and
        // otherwise "unknown", as for a buffer passed with a null name.
        m_sourceName = sourceName != null ? sourceName : ((sourceFile == null) ? "unknown" : sourceFile.getName());
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Creating Outside In text extractor for source " + m_sourceName);
        }
        m_sourceFile = sourceFile;
        m_sourceBuffer = sourceBuffer;
        m_profile = profile;
    }

    /**
     * Synchronized on the class so that concurrent first constructions call initializeImpl once.
     * The flag is set after the native call, so if it throws the flag stays false and the next
     * call retries.
     */
    public static synchronized void initialize() {
        if (!s_isInitialized) {
            if (Logger.isDebugEnabled(StellentTextExtractor.class)) {
                Logger.logDebug(StellentTextExtractor.class, "Initializing Outside In Library");
            }
            initializeImpl();
            s_isInitialized = true;
        }
    }

    /**
     * Once this runs, the initialization assertion in extract() fails until initialize() is called
     * again, for example by constructing a new instance.
     */
    public static synchronized void deInitialize() {
        if (s_isInitialized) {
            if (Logger.isDebugEnabled(StellentTextExtractor.class)) {
                Logger.logDebug(StellentTextExtractor.class, "De-initializing Outside In Library");
            }
            deInitializeImpl();
            s_isInitialized = false;
        }
    }

    @Override
    public ProcessingStatus extract(TextAppender textAppender) {
        return extract(textAppender, null);
    }

    @Override
    public ProcessingStatus extract(TextAppender textAppender, Map<String, String> propertyMap) {
        assert m_executingThread == Thread.currentThread() : "BUG: Wrong thread!";
        assert s_isInitialized : StellentTextExtractor.class + " not initialized";

        // The native side writes into this buffer in place, which is why it is required to be
        // direct.
        CharBuffer textOutputBuffer = textAppender.getTextBuffer();
        assert textOutputBuffer.isDirect();

        ExtractedData extractedData = new ExtractedData(textOutputBuffer, propertyMap);
        ProcessingStatus status;
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Starting text extraction for source " + m_sourceName);
        }
        // The buffer takes precedence when both sources are set, although the public constructors
        // set only one.
        if (m_sourceBuffer != null) {
            status = extractFromBuffer(extractedData);
        } else if (m_sourceFile != null) {
            status = extractFromFile(extractedData);
        } else {
            // Reached only when both sources are null, which the constructor assertion rejects
            // only when assertions are enabled.
            String message = "The input source [" + m_sourceName + "] is null";
            status = ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION, Status.SUCCESS,
                                                               Issue.EXTRACTION_NULL_INPUT_SOURCE, message);
        }
        // The offset is set by native code through ExtractedData.setExtractedTextOffset and stays
        // 0 when no native call was made, for example for empty input.
        textAppender.setExtractedTextOffset(extractedData.getExtractedTextOffset());
        if (Logger.isDebugEnabled(this)) {
            String message = "Extraction finished for source " + m_sourceName + ", status=" + status.getStatus();
            if (status.getCause() == null) {
                Logger.logDebug(this, message);
            } else {
                Logger.logDebug(this, message, status.getCause());
            }
        }
        return status;
    }

    @Override
    public String getExtractorName() {
        return "Stellent";
    }

    @Override
    public long getDocBinarySize() {
        // Size in bytes: the buffer's limit, else the file's length (0 for a missing file, per
        // File.length), else 0.
        if (m_sourceBuffer != null) {
            return m_sourceBuffer.limit();
        } else if (m_sourceFile != null) {
            return m_sourceFile.length();
        }
        return 0L;
    }

    private ProcessingStatus extractFromFile(ExtractedData extractedData) {
        ExtractionStatus status = new ExtractionStatus();
        // A missing file does not count as empty, so it still goes to the native call. An existing
        // zero-length file skips the call, and the status keeps its initial 0, which maps to
        // SUCCESS.
        boolean isEmptyFile = (m_sourceFile.exists()) && (m_sourceFile.length() == 0);
        // Existing empty files are not passed to the native extractor
        if (!isEmptyFile) {
            extractFileTextImpl(m_sourceFile.getAbsolutePath(), m_profile, extractedData, status);
        }
        return status.generateProcessingStatus();
    }

    private ProcessingStatus extractFromBuffer(ExtractedData extractedData) {
        assert (m_sourceBuffer.isDirect());
        ExtractionStatus status = new ExtractionStatus();
        // An empty buffer likewise skips the native call and yields SUCCESS from the untouched
        // status.
        if (m_sourceBuffer.remaining() > 0) {
            extractBufferTextImpl(m_sourceBuffer, m_profile, extractedData, status);
        }
        return status.generateProcessingStatus();
    }

    private static native void initializeImpl();

    private static native void deInitializeImpl();

    private static native void extractFileTextImpl(String fileName, ExtractionProfile profile,
                                                   ExtractedData extractedData, ExtractionStatus status);

    private static native void extractBufferTextImpl(ByteBuffer sourceBuffer, ExtractionProfile profile,
                                                     ExtractedData extractedData, ExtractionStatus status);

    // These two classes are passed to the native extraction methods
    private static class ExtractedData {
        /**
         * The caller's direct output buffer, the same one passed in by extract().
         */
        private final CharBuffer m_textOutputBuffer;
        private final Map<String, String> m_propertyMap;

        /**
         * Written by native code through the public setter and read back by extract(); it must lie
         * between 0 and the output buffer's limit.
         */
        private int m_extractedTextOffset;

        private ExtractedData(CharBuffer textOutputBuffer, Map<String, String> propertyMap) {
            m_textOutputBuffer = textOutputBuffer;
            m_propertyMap = propertyMap;
        }

        public CharBuffer getTextOutputBuffer() {
            return m_textOutputBuffer;
        }

        public Map<String, String> getPropertyMap() {
            return m_propertyMap;
        }

        /**
         * Exposed as an instance getter so that native code can read the shared constant through
         * the object it receives.
         */
        public int getSecondarySpaceCapacity() {
            return StellentTextExtractor.SECONDARY_SPACE_CAPACITY;
        }

        public void setExtractedTextOffset(int extractedTextOffset) {
            m_extractedTextOffset = extractedTextOffset;
        }

        private int getExtractedTextOffset() {
            assert (m_extractedTextOffset >= 0) && (m_extractedTextOffset <= m_textOutputBuffer.limit());
            return m_extractedTextOffset;
        }
    }

    private static class ExtractionStatus {
        /**
         * Both values start at 0, so an extraction where native code never writes them reports
         * STATUS_SUCCESS with DAERR_OK.
         */
        private int m_extractionStatus = 0;
        private int m_nativeErrorCode = 0;

        // Extraction status values reported by native code
        private static final int STATUS_SUCCESS = 0;
        private static final int STATUS_BUFFER_OVERLOAD = 1;
        private static final int STATUS_UNKNOWN_FORMAT = 2;
        private static final int STATUS_NON_FATAL_ERROR = 3;
        private static final int STATUS_FATAL_ERROR = 4;

        // Native error codes
        private static final int DAERR_OK = 0x0000;
        private static final int DAERR_NOFILE = 0x0010; // File not found
        private static final int DAERR_ABORT = 0x0020; // Abort triggered
        private static final int SCCERR_EXCEPT_ACCESS_VIOLATION = 0x03C1; // Exception access violation
        private static final int DAERR_FILEOPENFAILED = 0x0007;
        private static final int SCCERR_BADFILE = 0x0009;
        private static final int DAERR_EMPTYFILE = 0x000A;
        private static final int SCCERR_PROTECTEDFILE = 0x000B;
        private static final int SCCERR_EOF = 0x001F;
        private static final int SCCERR_UNSUPPORTEDFORMAT = 0x000E;
        private static final int DAERR_FILTERNOTAVAIL = 0x0004;
        private static final int DAERR_FILTERLOADFAILED = 0x0002;
        private static final int DAERR_MEMORY = 0x001E;
        private static final int SCCERR_ALLOCFAILED = 0x000D;
        private static final int SCCERR_INSUFFICIENTBUFFER = 0x002E;
        private static final int SCCERR_MEMORYLEAK = 0x0030;
        private static final int SCCERR_MEMTABLEFULL = 0x0100;
        private static final int DAERR_SUPFILEOPENFAILS = 0x000C;
        private static final int DAERR_BADPARAM = 0x000F;

        public void setExtractionStatus(int extractionStatus) {
            m_extractionStatus = extractionStatus;
        }

        public void setNativeErrorCode(int nativeErrorCode) {
            m_nativeErrorCode = nativeErrorCode;
        }

        /**
         * Native code sets the status and error code through the setters, and this maps them to a
         * ProcessingStatus. For example, status 4 with DAERR_FILEOPENFAILED gives
         * EXTRACTION_ERROR, EXTRACTION_FILE_OPENING_ERROR and the message "Text extraction failed
         * (native error code=7)".
         */
        public ProcessingStatus generateProcessingStatus() {
            Status extractionState;
            Issue issue;
            String errorMessage;
            switch (m_extractionStatus) {
            case STATUS_SUCCESS:
                extractionState = Status.SUCCESS;
                issue = Issue.UNDEFINED;
                errorMessage = null;
                break;
            // A buffer overload is only a warning, so the status is WARNING rather than an error.
            case STATUS_BUFFER_OVERLOAD:
                extractionState = Status.WARNING;
                issue = Issue.EXTRACTION_BUFFER_OVERLOAD;
                errorMessage = String.format("Text extraction warning (native error code=%d)", m_nativeErrorCode);
                break;
            case STATUS_UNKNOWN_FORMAT:
                extractionState = Status.EXTRACTION_ERROR;
                issue = Issue.EXTRACTION_UNKNOWN_FORMAT;
                errorMessage = String.format("Text extraction warning (native error code=%d)", m_nativeErrorCode);
                break;
            case STATUS_NON_FATAL_ERROR: // handled as a fatal error
            case STATUS_FATAL_ERROR:
                extractionState = Status.EXTRACTION_ERROR;
                issue = parseNativeErrorCode(m_nativeErrorCode);
                errorMessage = String.format("Text extraction failed (native error code=%d)", m_nativeErrorCode);
                break;
            // Any value outside 0 to 4 trips the assertion when assertions are enabled; otherwise
            // it yields a generic ERROR with an UNDEFINED issue.
            default:
                errorMessage = String.format("Unsupported native extraction status: %d", m_extractionStatus);
                assert false : errorMessage;
                extractionState = Status.ERROR;
                issue = Issue.UNDEFINED;
                break;
            }
            return ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION, extractionState, issue, errorMessage);
        }

        /**
         * Several native codes can map to one Issue, such as the five memory-related codes. Codes
         * not listed, including DAERR_OK, give UNDEFINED, so a fatal status with code 0 becomes
         * EXTRACTION_ERROR with issue UNDEFINED.
         */
        private static Issue parseNativeErrorCode(int nativeErrorCode) {
            switch (nativeErrorCode) {
            case SCCERR_EXCEPT_ACCESS_VIOLATION:
            case DAERR_ABORT:
                return Issue.EXTRACTION_NATIVE_INTERNAL_ERROR;
            case DAERR_FILEOPENFAILED:
                return Issue.EXTRACTION_FILE_OPENING_ERROR;
            case SCCERR_UNSUPPORTEDFORMAT:
                return Issue.EXTRACTION_UNSUPPORTED_FILE_FORMAT;
            case SCCERR_ALLOCFAILED:
            case SCCERR_INSUFFICIENTBUFFER:
            case SCCERR_MEMORYLEAK:
            case SCCERR_MEMTABLEFULL:
            case DAERR_MEMORY:
                return Issue.EXTRACTION_MEMORY_ALLOCATION_FAILED;
            case SCCERR_BADFILE:
                return Issue.EXTRACTION_BAD_FILE;
            case SCCERR_PROTECTEDFILE:
                return Issue.EXTRACTION_PROTECTED_FILE;
            case DAERR_EMPTYFILE:
                return Issue.EXTRACTION_EMPTY_DOCUMENT;
            case SCCERR_EOF:
                return Issue.EXTRACTION_UNEXPECTED_END_OF_FILE;
            case DAERR_FILTERNOTAVAIL:
                return Issue.EXTRACTION_FILE_FILTER_UNAVAILABLE;
            case DAERR_SUPFILEOPENFAILS:
                return Issue.EXTRACTION_SUP_FILE_OPEN_FAILED;
            case DAERR_NOFILE:
                return Issue.EXTRACTION_FILE_NOT_FOUND;
            case DAERR_FILTERLOADFAILED:
                return Issue.EXTRACTION_FILE_FILTER_LOAD_FAILED;
            case DAERR_BADPARAM:
                return Issue.EXTRACTION_IO_REDIRECTION_BAD_PARAM;
            default:
                return Issue.UNDEFINED;
            }
        }
    }

}
