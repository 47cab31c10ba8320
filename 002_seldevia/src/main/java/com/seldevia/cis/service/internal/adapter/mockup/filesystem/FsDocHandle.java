/*
 * Represents one file on local disk as a document of a docset. Its name and id come from the file
 * path, and its content is read by opening the file and buffering it through the supplied reader.
 * A fixed set of file attributes (name, extension, modification date, hidden flag, size, parent
 * directory) is captured once, at construction. Callers can later override or add attribute values
 * and keep a per-handle cache map that is created lazily. Refresh does nothing, so the captured
 * attributes never update.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.MassClassifier;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FsDocHandle implements DocHandle, MassClassifier.DocId {
   /**
    * Returned for any attribute the map lacks, so callers get an empty list rather than null; this
    * one instance is shared by every handle.
    */
   private static final List<Object> EMPTY_LIST = new ArrayList<Object>(0);

   private final FsContentId m_docId;
   private final String m_docsetName;
   private final DocsetConfiguration m_docsetConfiguration;
   /**
    * Filled once in the constructor from the file's properties. The values are fixed-size lists
    * from Arrays.asList, so elements can be replaced but not added or removed.
    */
   private final Map<String, List<Object>> m_attributesValues;
   /**
    * Stays null until getCachedAttributesValues first asks for it, then the same map is reused.
    */
   private Map<String, Collection<Object>> m_cachedAttributesValues;

   FsDocHandle(FsContentId docId, String docsetName, DocsetConfiguration docsetConfiguration) {
      assert(docId != null);
      assert(docsetConfiguration != null);
      m_docId = docId;
      m_docsetName = docsetName;
      m_docsetConfiguration = docsetConfiguration;
      // Runs last because initAttributesValues reads the path through getName, which needs m_docId
      // already assigned.
      m_attributesValues = initAttributesValues();
   }

   /**
    * Does nothing, so attributes captured at construction are never re-read from disk.
    */
   public void refresh(ContentSession session, ContentFactory contentFactory) {
      // no-op
   }

   public String getName() {
      return m_docId.getFilePath();
   }

   public ContentId getId() {
      return m_docId;
   }

   public String getDocsetName() {
      return m_docsetName;
   }

   public DocInfo getDocInfo() {
      // Builds a new DocInfo on every call from the id's string form and the file path, with null
      // as the third argument.
      return new DocInfo(getId().toString(), getName(), null);
   }

   public long getLastModified() {
      File file = new File(m_docId.getFilePath());
      // File.lastModified returns 0 when the file is missing or unreadable, so a deleted document
      // reports 0 instead of failing.
      return file.lastModified();
   }

   public long getInitialLastModified() throws ContentException {
      // Always -1, whatever the file.
      return -1;
   }

   public DocExtractor getDocExtractor(ContentSession session, DocContentReader docContentReader,
                                       ContentFactory contentFactory)
         throws ContentException {
      ByteBuffer sourceBuffer;

      try {
         // The whole file is read into one buffer before extraction. An I/O failure while reading
         // is rethrown as ContentException, as is a missing file reported by getContentStream.
         sourceBuffer = docContentReader.readStream(getContentStream());
      } catch (IOException e) {
         throw new ContentException(e);
      }

      return DocExtractorFactory.createBufferExtractor(sourceBuffer, getName());
   }

   public boolean isProcessable() {
      return true;
   }

   public boolean isCheckedOut() throws ContentException {
      return false;
   }

   public DocsetConfiguration getDocsetConfiguration() {
      return m_docsetConfiguration;
   }

   public String toString() {
      return getName();
   }

   List<Object> getAttributeValues(String attributeName) {
      List<Object> values = m_attributesValues.get(attributeName);
      return values == null ? EMPTY_LIST : values;
   }

   Map<String, Collection<Object>> getCachedAttributesValues() {
      if (m_cachedAttributesValues == null) {
         m_cachedAttributesValues = new HashMap<String, Collection<Object>>();
      }
      return m_cachedAttributesValues;
   }

   /**
    * Replaces any existing values for the attribute, including the file-derived ones; a call with
    * no values stores an empty list.
    */
   void forceAttributeValues(String attributeName, Object... values) {
      m_attributesValues.put(attributeName, buildList(values));
   }

   private Map<String, List<Object>> initAttributesValues() {
      Map<String, List<Object>> attributesValues = new HashMap<String, List<Object>>();
      File file = new File(getName());
      // A path that is missing or names a directory leaves the map empty, so every lookup then
      // falls back to EMPTY_LIST.
      if (file.isFile()) {
         attributesValues.put("name", buildList(file.getName()));
         attributesValues.put("format", buildList(FileUtil.getExtension(file.getName())));
         attributesValues.put("date_modified", buildList(new Date(file.lastModified())));
         attributesValues.put("hidden", buildList(file.isHidden()));
         // Size is stored as a double, so a 2048-byte file gives 2048.0.
         attributesValues.put("size", buildList((double)file.length()));
         // getAbsoluteFile comes first so that a bare name such as a.txt still has a parent; the
         // stored value is that directory's absolute path.
         attributesValues.put("location", buildList(file.getAbsoluteFile().getParentFile().getAbsolutePath()));
      }
      return attributesValues;
   }
   
   private static List<Object> buildList(Object... elements) {
      // A single argument, such as a boxed Boolean, becomes a one-element list.
      return Arrays.asList(elements);
   }

   private InputStream getContentStream() throws ContentException {
      try {
         // A new stream is opened on each call and handed to the caller.
         return new FileInputStream(m_docId.getFilePath());
      } catch (FileNotFoundException e) {
         throw new ContentException(e);
      }
   }
}
