/*
 * Ties one file to a document identifier and to the category identifiers it is labeled with. The
 * two-argument constructor derives the identifier from the file, while the three-argument one lets
 * callers supply any identifier.
 */
package com.seldevia.cis.genyvv;

import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;

import java.io.File;

public class SingleDocument implements Document
{
   private final DocumentIdentifier m_id;
   private final File m_file;
   private final CategoryIdentifier[] m_ids;
   
   public SingleDocument(File file, CategoryIdentifier[] ids)
   {
      this(new FilesystemDocumentIdentifier(file), file, ids);
   }
   
   public SingleDocument(DocumentIdentifier id, File file, CategoryIdentifier[] ids)
   {
      m_id = id;
      m_file = file;
      m_ids = ids;
   }
   
   public DocumentIdentifier getIdentifier()
   {
      return m_id;
   }

   public CategoryIdentifier[] getCategories()
   {
      // Returns the same array reference the constructor received.
      return m_ids;
   }
   
   public DocExtractor getExtractor()
   {
      // Builds a new extractor over the file on every call.
      return DocExtractorFactory.createFileExtractor(m_file);
   }
}
