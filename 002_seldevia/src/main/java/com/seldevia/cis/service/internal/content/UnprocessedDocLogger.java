/*
 * Records documents the server did not process as lines appended to a text file in the configured
 * document exclusion directory. Each public log method maps its arguments onto the same fields: a
 * type tag, the caller's simple class name, id, name, docset and three info slots. It then passes
 * them to outputLineToFile, which builds the line and opens, appends to and closes the file on
 * every call. The date, type, caller and info values go through removeCommas, and I/O failures go
 * to the error log instead of reaching the caller.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Helper class. Appends one line per unprocessed document to the "unprocessed docs" file
 * located in the document exclusion directory.
 */
public class UnprocessedDocLogger {

    private static final String UNPROCESSED_DOCS_FILENAME = "unprocessed_docs.txt";
    private static final String ENCODING = "utf-8";

    /**
     * Instance field, so each logger has its own formatter; it gives millisecond precision and
     * serves both the line's own date and the crash processing date.
     */
    private final DateFormat TS_DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    // Different types of unprocessed document
    private static final String UNPROCD_TYPE_TOOLARGE = "TOOLARGE";
    private static final String UNPROCD_TYPE_EXTRACTION = "EXTRACTION";
    private static final String UNPROCD_TYPE_CLASSIFICATION = "CLASSIFICATION";
    private static final String UNPROCD_TYPE_SERVERCRASH = "SUSPECTEDCRASH";
    private static final String UNPROCD_TYPE_CONTENTERROR = "CONTENTERROR";

    /**
     * The directory is read from the properties once in the constructor, so the target file stays
     * fixed for the logger's lifetime.
     */
    private final File m_unprocessedDocsFile;

    public UnprocessedDocLogger(CISProperties cisProps) {
        File docExclusionDir = ServerProperty.DOCUMENT_EXCLUSION_DIR.getFileValue(cisProps);
        m_unprocessedDocsFile = new File(docExclusionDir, UNPROCESSED_DOCS_FILENAME);
    }

    public void logTooLargeDocument(Class<?> caller, String docId, String docName,
            long size, long maxSize, String docsetName) {
        // The limit fills the first info slot and the actual size the second; a 12-byte document
        // over a 10-byte limit logs "{Infos: 10, 12, }".
        outputLineToFile(UNPROCD_TYPE_TOOLARGE, caller.getSimpleName(), docId, docName,
                Long.toString(maxSize), Long.toString(size), "", docsetName);
    }

    public void logFailedExtraction(Class<?> caller, String docId, String docName, String module,
            String issue, String message, String docsetName) {
        outputLineToFile(UNPROCD_TYPE_EXTRACTION, caller.getSimpleName(), docId, docName, module,
                issue, message, docsetName);
    }

    public void logClassificationError(Class<?> caller, String docId, String docName,
            String module, String issue, String message, String docsetName) {
        outputLineToFile(UNPROCD_TYPE_CLASSIFICATION, caller.getSimpleName(), docId, docName, module,
                issue, message, docsetName);
    }

    public void logCrash(Class<?> caller, String docId, String docName, String module,
            Date processingDate, String docsetName) {
        // The processing date is written with the same timestamp pattern as the line's own date,
        // and the third info slot stays empty.
        outputLineToFile(UNPROCD_TYPE_SERVERCRASH, caller.getSimpleName(), docId, docName,
                module, formatDate(processingDate), "", docsetName);
    }

    public void logContentError(Class<?> caller, String docId, String docName, String msg,
            String docsetName) {
        // The message fills the first info slot and the other two stay empty.
        outputLineToFile(UNPROCD_TYPE_CONTENTERROR, caller.getSimpleName(), docId, docName,
                removeCommas(msg), "", "", docsetName);
    }

    private String formatDate(Date date) {
        return TS_DF.format(date);
    }

    /*
     * Appends a single line to the unprocessed docs file; write failures are only logged.
     */
    private void outputLineToFile(String type, String caller, String docId, String docName,
            String info1, String info2, String info3, String docsetName) {
        // Fields are wrapped in braces and joined with ", "; the three info values share one brace
        // pair, so a content error ends with "{Infos: msg text, , }".
        final String outputLine =
                "{Date: " + removeCommas(formatDate(new Date())) + "}, " + "{Document Name: " +
                        docName + "}, " + "{Document Id: " + docId + "}, " + "{Docset Name: " +
                        docsetName + "}, " + "{Log Type: " + removeCommas(type) + "}, " +
                        "{Caller: " + removeCommas(caller) + "}, " + "{Infos: " +
                        removeCommas(info1) + ", " + removeCommas(info2) + ", " +
                        removeCommas(info3) + "}";

        try {
            // Opening with append set to true adds to the existing file instead of truncating it;
            // the file is reopened on each call, so no handle is held between lines.
            final Writer fw =
                    new OutputStreamWriter(new FileOutputStream(m_unprocessedDocsFile, true),
                            ENCODING);
            try {
                fw.write(outputLine);
                // CRLF ends every line regardless of the platform's line separator.
                fw.write("\r\n");
            } finally {
                // Closing in finally releases the file even when write throws, and that
                // IOException still reaches the catch below.
                fw.close();
            }
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this,
                        "Wrote to file " + m_unprocessedDocsFile.getAbsolutePath() + ": " +
                                outputLine);
            }
        } catch (IOException ioe) {
            // The lost line is put into the error log, so the content is kept somewhere and
            // callers don't see the IOException.
            Logger.logError(this,
                    "Can't write to file " + m_unprocessedDocsFile.getAbsolutePath() +
                            ". Missing line is: " + outputLine);
        }
    }

    // Commas separate the fields of a line, so they are replaced by spaces in the values
    private static String removeCommas(String str) {
        // Null passes through unchanged and is then printed as "null" by the string concatenation
        // in outputLineToFile.
        if (str == null)
            return null;

        return str.replace(',', ' ');
    }
}
