/*
 * Keeps a document's extracted text and its metadata as two text documents in the docbase, each
 * under a folder path built from the last five characters of the document id. The write methods
 * first destroy every object already at the target path, create any missing folders, and then save
 * a new document with UTF-8 content. The read methods look up the same path and decode it,
 * returning null when nothing is stored there. Metadata is flattened into one string of name,
 * value and source elements, each followed by a separator character, and MetadataParser splits it
 * back into PrintableMetadata triples.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Stores extracted document text and metadata in the docbase, using an IDfSession.
 * The id of the document is used as the file basename. The document is stored in
 * BASE_STORAGE_FOLDER, under a nested set of subfolders, named from the characters in the id,
 * starting from the end (to spread the documents over many subfolders and keep
 * the number of documents per folder low).
 */
public class DfcDocumentTextStorage
{
   /**
    * Root under which getDocFolderPath builds every storage path; it ends with a separator so the
    * per-character folder names can be appended directly.
    */
   public static final String BASE_STORAGE_FOLDER = "/System/Applications/CI/PrototypeDocText/";
   public static final char FOLDER_SEPARATOR = '/';
   /**
    * Appended to the document id to form the metadata document's name, so text and metadata sit
    * side by side in the same folder.
    */
   private static final String METADATA_SUFFIX = "_metadata";

   // Separator between the stored metadata elements.
   private static final char METADATA_SEPARATOR = 'Ħ';

   /**
    * Used for both encoding in writeStringAsFile and decoding in readFileAsString, so stored
    * content round-trips unchanged.
    */
   private static final String ENCODING = "utf-8";



   /**
    * Stores at most maxSize characters of the text, replacing any earlier text stored for the same
    * id.
    */
   public static void storeExtractedText(String docId,
                                         final CharBuffer extractedText,
                                         int maxSize,
                                         IDfSession session)
      throws DfException, IOException
   {
      // Length and subSequence count from the buffer's current position, so text before it is not
      // stored; a negative maxSize makes subSequence throw.
      final String text = extractedText.subSequence(0, Math.min(extractedText.length(), maxSize)).toString();
      if (Logger.isDebugEnabled(DfcDocumentTextStorage.class))
      {
         Logger.logDebug(DfcDocumentTextStorage.class, "Storing content in folder " + getDocFolderPath(docId) + '/' + docId + ". Text: [" + text + ']');
      }
      writeStringAsFile(docId,
                        getDocFolderPath(docId),
                        text,
                        session);
   }

   /**
    * Returns null when no text document exists at the computed path.
    */
   public static String getExtractedText(String docId,
                                         IDfSession session)
      throws DfException, IOException

   {
      return readFileAsString(docId,
                              getDocFolderPath(docId),
                              session);
   }

   /**
    * Stores the extracted metadata, using custom separators to keep it simple.
    * Each value is stored as a (name, value, source) triple.
    */
   public static void storeExtractedMetadata(String docId,
                                             Collection<ExtractedMetadata> extractedMetadata,
                                             IDfSession session)
      throws DfException, IOException
   {
      // Each value adds three elements (name, value, source), each followed by METADATA_SEPARATOR,
      // so a name with two values yields six elements; an empty collection stores an empty string.
      final StringBuilder metadataBuilder = new StringBuilder();
      for (ExtractedMetadata metadata : extractedMetadata)
      {
         for (ExtractedMetadataValue value : metadata.getValues())
         {
            metadataBuilder.append(metadata.getName()).append(METADATA_SEPARATOR);
            metadataBuilder.append(value.getValue()).append(METADATA_SEPARATOR);
            metadataBuilder.append(value.getSource()).append(METADATA_SEPARATOR);
         }
      }
      if (Logger.isDebugEnabled(DfcDocumentTextStorage.class))
      {
         Logger.logDebug(DfcDocumentTextStorage.class, "Storing metadata in folder " + getDocFolderPath(docId) + '/' + docId + ". Metadata: [" + extractedMetadata + ']');
      }
      writeStringAsFile(docId + METADATA_SUFFIX,
                        getDocFolderPath(docId),
                        metadataBuilder.toString(),
                        session);
   }

   /**
    * Returns null when no metadata document exists, but an empty list when the stored string is
    * empty.
    */
   public static Collection<PrintableMetadata> getExtractedMetadata(String docId,
                                                                    IDfSession session)
      throws DfException, IOException
   {
      final String storedMetadata = readFileAsString(docId + METADATA_SUFFIX,
                                                     getDocFolderPath(docId),
                                                     session);
      // Return null if no metadata has been stored.
      if (storedMetadata == null)
      {
         return null;
      }

      final Collection <PrintableMetadata> printableMetadata = new LinkedList<PrintableMetadata>();
      final MetadataParser metadataParser = new MetadataParser(storedMetadata);

      String name;
      // Elements are consumed three at a time; a null name means the string is exhausted. For
      // stored "nĦvĦsĦ" this yields one triple (n, v, s) and then stops.
      while ((name = metadataParser.parseNextElement()) != null)
      {
         final String value = metadataParser.parseNextElement();
         final String extractionSources = metadataParser.parseNextElement();

         // A trailing partial triple means the stored string is not a whole number of triples, and
         // it is reported rather than silently dropped.
         if (value == null || extractionSources == null)
         {
            throw new IOException("Missing metadata element (name=[" + name + "], value=[" + value + "], extractionSources=[" + extractionSources + "], printableMetadata=" + printableMetadata + ')');
         }
         printableMetadata.add(new PrintableMetadata(name, value, extractionSources));
      }
      return printableMetadata;
   }

   public static void deleteExtractedText(String docId,
                                   IDfSession session)
      throws DfException
   {
      // Only the text document path is targeted here; the metadata document with METADATA_SUFFIX
      // is a different path and is not touched.
      final String fullpathname = getDocFolderPath(docId) + docId;

      // A single call to getObjectByPath(...) does not return all possible duplicates with
      // the same docId, so getObjectByPath(...) is called repeatedly until none is left.
      //
      // The same applies when storing the document text file: existing versions
      // of the file are deleted first (see writeStringAsFile(...)).

      while (true)
      {
         final IDfSysObject docbaseDocument = (IDfSysObject) session.getObjectByPath(fullpathname);
         if (docbaseDocument == null)
         {
            break;
         }

         if (Logger.isDebugEnabled(DfcDocumentTextStorage.class))
         {
            Logger.logDebug(DfcDocumentTextStorage.class, "Deleting doc " + fullpathname);
         }
         docbaseDocument.destroyAllVersions();
      }

      if (Logger.isDebugEnabled(DfcDocumentTextStorage.class))
      {
         Logger.logDebug(DfcDocumentTextStorage.class, "No [more] documents to delete at " + fullpathname);
      }
   }

   /**
    * Builds the folder from the id's last five characters, last one first, each as its own folder.
    * For id "0900abcd12345678" the result is BASE_STORAGE_FOLDER + "8/7/6/5/4/". The result always
    * ends with a separator, so callers append the file name directly.
    */
   public static String getDocFolderPath(String docId)
      throws IllegalArgumentException
   {
      // At least five characters are needed for the five substrings below, and a space is
      // rejected.
      if (docId == null || docId.length() < 5 || docId.indexOf(' ') != -1)
      {
         throw new IllegalArgumentException("Document id [" + docId + "] is not a valid id.");
      }
      final StringBuilder path = new StringBuilder(BASE_STORAGE_FOLDER);
      for (int i = 0; i < 5; i++)
      {
         path.append(docId.substring(docId.length() - i - 1, docId.length() - i));
         path.append(FOLDER_SEPARATOR);
      }
      return path.toString();
   }

   /**
    * Creates missing folders recursively from the top down, so every ancestor exists before a
    * child is linked to it.
    */
   public static IDfFolder getOrCreateFolder(String folderPath,
                                             IDfSession session)
      throws DfException
   {
      assert folderPath.length() >= 2 && folderPath.charAt(0) == '/' :
             "Invalid folder path=["+ folderPath + "]";

      IDfFolder folder = session.getFolderByPath(folderPath);
      if (folder != null)
      {
         return folder;
      }

      // Example: "/a/b/" is first retried as "/a/b". That gives slashIndex 2, so folder "b" is
      // created under "/a". The recursive call for "/a" has slashIndex 0, so it creates a cabinet
      // named "a".
      final int slashIndex = folderPath.lastIndexOf(FOLDER_SEPARATOR);

      // Special case: trailing '/'.
      if (slashIndex == folderPath.length()-1
          && folderPath.length() != 1)
      {
          // Dropping the trailing separator lets lastIndexOf find the separator before the last
          // folder name.
          return getOrCreateFolder(folderPath.substring(0, folderPath.length()-1), session);
      }

      final String folderName;
      if (slashIndex < 1)
      {
         // Root folder with no parent.
         folderName = folderPath.substring(1);
         folder = (IDfFolder)session.newObject("dm_cabinet");
      }
      else
      {
         folderName = folderPath.substring(slashIndex + 1);
         final String parentFolderPath = folderPath.substring(0, slashIndex);
         // The parent must exist before link(parentFolderPath) can attach the new folder to it.
         getOrCreateFolder(parentFolderPath,
                           session);
         folder = (IDfFolder)session.newObject("dm_folder");
         folder.link(parentFolderPath);
      }

      folder.setObjectName(folderName);
      folder.save();
      return folder;
   }

   /**
    * Replaces whatever is stored at folderPath + fileName with one new text document holding
    * content.
    */
   private static void writeStringAsFile(String fileName,
                                         String folderPath,
                                         String content,
                                         IDfSession session)
      throws IOException, DfException
   {
      // A single call to getObjectByPath(...) does not return all possible duplicates with
      // the same name, so getObjectByPath(...) is called repeatedly until none is left.

      final String fullpathname = folderPath + fileName;

      IDfSysObject docbaseDocument;
      // Each pass destroys all versions of the object found; the loop ends only when the lookup
      // returns null.
      while ((docbaseDocument = (IDfSysObject) session.getObjectByPath(fullpathname)) != null)
      {
         docbaseDocument.destroyAllVersions();
      }

      // Called after the deletions so the folder is created on first use of a path.
      final IDfFolder folder = getOrCreateFolder(folderPath,
                                                 session);

      docbaseDocument = (IDfSysObject)session.newObject("dm_document");
      docbaseDocument.setObjectName(fileName);
      docbaseDocument.setContentType("text");

      // The capacity is a hint only: with multi-byte UTF-8 characters the stream grows beyond
      // content.length().
      final ByteArrayOutputStream baos = new ByteArrayOutputStream(content.length());
      baos.write(content.getBytes(ENCODING));

      docbaseDocument.setContent(baos);
      // Linking by the folder's object id rather than by path attaches the document to the exact
      // folder that was just fetched or created.
      docbaseDocument.link(folder.getObjectId().getId());
      docbaseDocument.save();
   }

   private static String readFileAsString(String fileName,
                                          String folderPath,
                                          IDfSession session)
      throws DfException, IOException
   {
      final String fullpathname = folderPath + fileName;

      final IDfSysObject docbaseDocument = (IDfSysObject) session.getObjectByPath(fullpathname);
      if (docbaseDocument == null)
         return null;

      // Decodes in 1024-character chunks until read returns -1; the finally block closes the
      // reader even when decoding fails.
      final ByteArrayInputStream bais = docbaseDocument.getContent();
      final Reader reader = new InputStreamReader(bais, ENCODING);
      try
      {
         final StringWriter sw = new StringWriter();
         final char[] buffer = new char[1024];
         int n;
         while ((n = reader.read(buffer)) != -1)
         {
            sw.write(buffer, 0, n);
         }
         return sw.toString();
      }
      finally
      {
         reader.close();
      }
   }

   /**
    * One stored metadata value as read back by getExtractedMetadata; it can only be constructed
    * inside the enclosing class.
    */
   public static class PrintableMetadata
   {
      private final String m_name;
      private final String m_value;
      private final String m_extractionSources;

      private PrintableMetadata(String name,
                                String value,
                                String extractionSources)
      {
         m_name = name;
         m_value = value;
         m_extractionSources = extractionSources;
      }

      public String getName()
      {
         return m_name;
      }

      public String getValue()
      {
         return m_value;
      }

      public String getExtractionSources()
      {
         return m_extractionSources;
      }
   }

   /**
    * Single-use cursor over a stored metadata string; m_index starts at 0 and only moves forward.
    */
   private static class MetadataParser
   {
      private final String m_storedMetadata;
      private final int m_storedMetadataLength;

      private int m_index;

      private MetadataParser(String storedMetadata)
      {
         m_storedMetadata = storedMetadata;
         m_storedMetadataLength = storedMetadata.length();
      }

      /**
       * Returns the text up to the next separator and moves past it. The last element may lack a
       * trailing separator, in which case the rest of the string is returned. Null is returned
       * only once the cursor reaches the end, so two adjacent separators yield an empty string,
       * not null.
       */
      private String parseNextElement()
      {
         final int index = m_index;

         if (index >= m_storedMetadataLength)
         {
            return null;
         }

         int separatorIndex = m_storedMetadata.indexOf(METADATA_SEPARATOR, index);
         if (separatorIndex == -1)
         {
            separatorIndex = m_storedMetadataLength;
         }

         m_index = separatorIndex + 1;
         return m_storedMetadata.substring(index, separatorIndex);
      }
   }
}
