package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.UnprocessedDocLogger;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.CrashController;
import com.seldevia.cis.yvv.analysis.DocInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * This implementation of the crash detector records each risky processing on the filesystem.
 * </p>
 * 
 */
class DfcJournaledCrashDetector implements CrashController.CrashDetector {

   private static final String EXCLUDED_DOCS_FILENAME = "excluded_docs.txt";

   private static final String DOC_PROCESSING_FILENAME_PREFIX = "doc_processing_";

   private static final String DOC_PROCESSING_FILENAME_SUFFIX = ".txt";

   private static final String CRASH_DETECTOR_FILE_ENCODING = "utf-8";

   private static final String DELIMITER = ",";

   private static final String LINE_SEPARATOR = System.getProperty("line.separator");
   
   /** Exclusion files directory. */
   private final File m_docExclusionDir;

   /** Document Ids that should be excluded from processing. */
   private final Set<String> m_excludedDocIds;

   /**
    * Initializes the manager, calculates the unprocessed documents (based on the incomplete
    * processing of doc processing files), and reads the previous excluded docs file to provide
    * an aggregation of crashed document ids.
    * 
    * @param unprocessedDocLogger
    *           the logger to use for unprocessed doc handling
    * @throws ConfigurationException
    *            if there is a problem with the crash reporting directory, for example can't create
    *            new files in it
    */
   DfcJournaledCrashDetector(UnprocessedDocLogger unprocessedDocLogger,
                             CISProperties properties)
   throws ConfigurationException {
      assert unprocessedDocLogger != null;

      m_docExclusionDir = ServerProperty.DOCUMENT_EXCLUSION_DIR.getFileValue(properties);

      try {
         m_excludedDocIds = initExcludedDocIds(unprocessedDocLogger);
      }
      catch(IOException ioe) {
         throw new ConfigurationException(ioe);
      }
   }


   /**
    * Stops the crash detector. May include closing resources and writing final reports.
    */
   public void stop() {
      // Nothing to do in the file-based implementation
   }

   
   /**
    * Marks that document processing is starting, which might cause high resource consumption.
    *
    * @param docInfo
    *           doc for which processing is started
    * @param processName
    *           process for which doc processing is started
    */
   public void startingRiskyProcessing(DocInfo docInfo, String processName) {
      String docId = docInfo.getDocId();
      // A document without an id leaves no journal, so it can never be excluded after a crash.
      if (docId == null) return; // we do not log a file (though we log unnecessary info...)

      try {
         // The journal is overwritten at each start. If writing it fails, processing still goes
         // ahead, but a crash during it will not be detected on the next start.
         writeDocIdName(new DocIdName(docId, docInfo.getDocName(), docInfo.getAdditionalInfo(), processName), getProcessingFile());
      }
      catch (IOException ioe) {
         Logger.logError(this, "Unable to record starting doc processing into file " + getProcessingFileName() + 
                         " in directory " + m_docExclusionDir + ", for document id " + docId + 
                         ". If server didn't crash following this message, this ERROR did not have any adverse effect.", ioe);
      }
   }

   
   /**
    * Marks that document processing has ended, and that high resource consumption is probably
    * back to normal.
    *
    * @param docInfo
    *           doc for which processing is ended
    */
   public void endingRiskyProcessing(DocInfo docInfo) {
      String docId = docInfo.getDocId();
      if (docId == null) return; // we do not log a file (though we log unnecessary info...)

      try {
         File processingFile = getProcessingFile();

         // This check runs only with assertions enabled. It verifies that the thread ends the same
         // document it started.
         assert readDocIdName(processingFile).m_docId.equals(docId);
         
         // Deleting the journal marks the processing as completed. A journal left behind is what
         // the next start treats as a crash.
         if (!processingFile.delete()) {
            Logger.logError(this, "Cannot delete file: " + processingFile.getAbsolutePath());
         }
      }
      catch (Exception e) {
         // Catching Exception also covers a null from readDocIdName(). A failed assertion is an
         // Error and still propagates.
         Logger.logError(this, "Unable to record ending of doc processing by file deletion. File " + 
                         getProcessingFileName() + " in directory " + m_docExclusionDir + ", for document id " + 
                         docId + ". If serer did not crash and this error is not repeated many times, " + 
                         "it certainly didn't have any adverse effect.",
                         e);
      }
   }


   /**
    * Indicates whether the document having the given doc ID should be excluded from processing.
    * 
    * @param docInfo
    *           doc to check for
    * @return <code>true</code>, if the document should be excluded from processing,
    *         <code>false</code> otherwise
    */
   public boolean isDocExcluded(DocInfo docInfo) {
      // The set is fixed at construction, so documents that crash during this run are excluded
      // only after a restart.
      return m_excludedDocIds.contains(docInfo.getDocId());
   }


   /**
    * Initializes the list of excluded doc Ids.
    * 
    * @param unprocessedDocLogger
    *           logger that will be used for unprocessed docs
    * @return the set of excluded doc Ids
    * @throws IOException
    *            on error reading or handling the exclusion directory or the exclusion file
    */
   private Set<String> initExcludedDocIds(UnprocessedDocLogger unprocessedDocLogger) 
   throws IOException {
      Set<String> excludedDocIds = new HashSet<String>();

      File excludedDocsFile = getExcludedDocsFile();
      // Any leftover journal, from any thread id, means the previous run stopped in the middle of
      // a risky processing.
      File[] incompleteProcessingFiles = m_docExclusionDir.listFiles(INCOMPLETE_PROCESSING_FILE_FILTER);

      if (incompleteProcessingFiles.length != 0) {
         // Appending comes before reading so that documents from the last crash are already in the
         // returned set.
         appendIncompleteProcessingDocs(incompleteProcessingFiles, excludedDocsFile, unprocessedDocLogger);
      }
      
      readExcludedDocIds(excludedDocsFile, excludedDocIds);

      return Collections.unmodifiableSet(excludedDocIds);
   }


   /**
    * Gets the file containing the list of currently excluded documents.
    */
   private File getExcludedDocsFile() 
   throws IOException {
      File excludedDocsFile = new File(m_docExclusionDir, EXCLUDED_DOCS_FILENAME);
      
      // The file is created empty so that the read below can open it on the first start. A failed
      // creation is only logged, and the read then throws.
      if (!excludedDocsFile.exists()) {
         if (!excludedDocsFile.createNewFile()) {
            Logger.logError(this, "Cannot create file: " + excludedDocsFile.getAbsolutePath());
         }
      }
      
      return excludedDocsFile;
   }

   
   /**
    * Reads the currently excluded document IDs from the given file and adds the information to 
    * the list.
    * 
    * @param excludedDocsFile
    *           the file from which excluded doc IDs need to be read
    * @param excludedDocIds
    *           the structure to read into
    * @throws IOException
    *             if there is a problem when reading from the file   
    */
   private static void readExcludedDocIds(File excludedDocsFile, Set<String> excludedDocIds)
   throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(excludedDocsFile), CRASH_DETECTOR_FILE_ENCODING));
      try {
         String line;
         
         while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) continue;

            try {
               // Lines here carry the date as an extra field, e.g. "id,name,info,process,date"
               // gives 5 tokens.
               DocIdName docIdName = DocIdName.parseDocIdName(line, true);
               excludedDocIds.add(docIdName.m_docId);
               
               if (Logger.isInfoEnabled(DfcJournaledCrashDetector.class)) {
                  Logger.logInfo(DfcJournaledCrashDetector.class, "Document " + docIdName.m_docName + 
                                 " (id=" + docIdName.m_docId + ") is excluded from processing (" + line + ')');
               }
            }
            catch (ParseException pe) {
               // An unparseable line is only logged, and the remaining lines are still read.
               Logger.logError(DfcJournaledCrashDetector.class, "Cannot parse excluded object list", pe);
            }
         }
      }
      finally {
         reader.close();
      }
   }


   /**
    * Appends the incomplete processing documents to the given list of excluded docs, and deletes
    * all temporary doc processing files (whether valid or not).
    * 
    * @param incompleteProcessingFiles
    *           files containing incomplete processing
    * @param excludedDocsFile
    *           file containing excluded document IDs
    * @throws IOException
    *            if there is a problem when handling the files
    */
   private static void appendIncompleteProcessingDocs(File[] incompleteProcessingFiles, 
                                                      File excludedDocsFile, 
                                                      UnprocessedDocLogger unprocessedDocLogger)
   throws IOException {
      for(File incompleteProcessingFile : incompleteProcessingFiles) {
         DocIdName docIdName = readDocIdName(incompleteProcessingFile);
         // The journal is written when processing starts, so its modification time is when the
         // crashed processing began. It is read before the file is deleted.
         Date processingDate = new Date(incompleteProcessingFile.lastModified());
         // An empty or unparseable journal gives null. It is still deleted below, but nothing is
         // excluded.
         if (docIdName != null) {
            // found a doc for which something might be wrong (but still possibly ok), so exclude it from further processing
            Writer writer = new OutputStreamWriter(new FileOutputStream(excludedDocsFile, true), CRASH_DETECTOR_FILE_ENCODING);
            try {
               // The file is opened in append mode. Date.toString() contains no comma, so each
               // line splits into exactly 5 tokens.
               writer.write(docIdName.stringOutput() + DELIMITER + processingDate + LINE_SEPARATOR);
            } 
            finally {
               writer.close();
            }

            // also inform of the crash in the unprocessed doc log file
            unprocessedDocLogger.logCrash(DfcJournaledCrashDetector.class, 
                                          docIdName.m_docId, 
                                          docIdName.m_docName, 
                                          docIdName.m_processName, 
                                          processingDate, 
                                          docIdName.m_docAdditionalInfo);

            if (Logger.isWarnEnabled(DfcJournaledCrashDetector.class)) {
               Logger.logWarn(DfcJournaledCrashDetector.class, "Document " + docIdName.m_docName + " (id=" + docIdName.m_docId + 
                            ") processing did not complete correctly; it is now EXCLUDED from future processing");
            }
         }
         
         // Every journal is deleted, valid or not, so that the same crash is not counted again on
         // the next start.
         if (!incompleteProcessingFile.delete()) {
            Logger.logError(DfcJournaledCrashDetector.class, "Cannot delete file: " + incompleteProcessingFile.getAbsolutePath());
         }
      }
   }
   
   /** For looking up doc processing files (that have not been properly deleted). */
   private static final FilenameFilter INCOMPLETE_PROCESSING_FILE_FILTER = new FilenameFilter() {
      public boolean accept(File dir, String name) {
         // The match is on the prefix only, whatever the thread id or suffix.
         return name.startsWith(DOC_PROCESSING_FILENAME_PREFIX);
      }
   };
   
   private String getProcessingFileName() {
      // There is one journal per thread, named after the thread id, e.g. "doc_processing_42.txt".
      // A thread can therefore record only one risky processing at a time.
      return DOC_PROCESSING_FILENAME_PREFIX + Thread.currentThread().getId() + DOC_PROCESSING_FILENAME_SUFFIX;
   }
   
   private File getProcessingFile() throws IOException{
      File processingFile = new File(m_docExclusionDir, getProcessingFileName());      
      return processingFile;
   }
   
   
   private static DocIdName readDocIdName(File processingFile)
   throws IOException{
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(processingFile), CRASH_DETECTOR_FILE_ENCODING));
      try {
         String line = reader.readLine();
         if (line == null) return null;
         try {
            // Journal lines have no date field: "id,name,info,process" gives 4 tokens.
            return DocIdName.parseDocIdName(line, false);
         }
         catch(ParseException pe) {
            // invalid line; it will get removed, nothing to do here
         }
      }
      finally {
         reader.close();
      }
      
      return null;
   }

   
   private static void writeDocIdName(DocIdName docIdName, File processingFile) 
   throws IOException{
      // There is no append mode here, so any previous content of this thread's journal is
      // replaced.
      Writer writer = new OutputStreamWriter(new FileOutputStream(processingFile), CRASH_DETECTOR_FILE_ENCODING);
      try {
         writer.write(docIdName.stringOutput());
      }
      finally {
         writer.close();
      }
   }


   
   /**
    * One record of a document under processing. Null or empty optional fields are stored as "-".
    */
   private static class DocIdName {
      
      private static final String NO_VALUE = "-";
      
      private final String m_docId;

      private final String m_docName;

      private final String m_docAdditionalInfo;

      private final String m_processName;
      
      DocIdName(String docId, String docName, String docAdditionalInfo, String processName) {
         assert docId != null;
         
         m_docId = docId;
         m_docName = null2NOVALUE(docName);
         m_docAdditionalInfo = null2NOVALUE(docAdditionalInfo);
         m_processName = null2NOVALUE(processName);
      }
      
      private static String null2NOVALUE(String s) {
         // No field is ever empty. String.split() drops trailing empty strings, so an empty last
         // field would change the token count.
         return (s==null || s.length()==0? NO_VALUE : s);
      }

      
      private static DocIdName parseDocIdName(String docIdName, boolean mainFile)
      throws ParseException {
         assert docIdName!=null;
         
         // The delimiter is escaped so that it is matched literally by the regex.
         String[] tokens = docIdName.split("\\" + DELIMITER);
         int len = tokens.length;
         
         // A line needs at least id, name and process name.
         if (len<3) throw new ParseException("Can't make sense of line: " + docIdName, 0);
         
         String docId = tokens[0];
         String docName = tokens[1];
         String docAdditionalInfo;
         String processName;
         
         if (mainFile) {
            // Any count other than 5 is read as "id,name,process,...", with the additional info
            // set to "?".
            if (len==5) {
               docAdditionalInfo = tokens[2];
               processName = tokens[3];
            }
            else {
               docAdditionalInfo = "?";
               processName = tokens[2];
            }
         }
         else {
            if (len==4) {
               docAdditionalInfo = tokens[2];
               processName = tokens[3];
            }
            else {
               docAdditionalInfo = "?";
               processName = tokens[2];
            }
         }

         // Tokens beyond those used, such as the date, are dropped.
         return new DocIdName(docId, docName, docAdditionalInfo, processName);
      }
      
      /**
       * Creates a string representation of this object.
       */
      private String stringOutput() {
         StringBuilder builder = new StringBuilder();
         
         // Each field is escaped so that it contributes exactly one token and the record stays on
         // one line.
         builder.append(escape(m_docId));
         builder.append(DELIMITER).append(escape(m_docName));
         builder.append(DELIMITER).append(escape(m_docAdditionalInfo));
         builder.append(DELIMITER).append(escape(m_processName));
         
         return builder.toString();
      }
      
      /**
       * Remove all strings that could create confusion with doc processing files.
       */
      private static String escape(String s) {
         // we could escape the characters by adding a # before, but it's probably not worth it:
         // it would make the files much less human-readable than they already are, and if the 
         // real doc names are used, things such as commas should not occur anyway.
         String regexp = DELIMITER + "|\n|\r";
         // A comma, LF or CR becomes a space, e.g. "a,b\nc" becomes "a b c".
         return s.replaceAll(regexp, " ");
      }
   }

}
