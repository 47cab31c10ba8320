/*
 * Checks that wrapping a generated set in BoundedDocumentSet with a bound of 2 keeps both
 * categories but caps their document counts. OneDoc keeps its single file, while ThreeDocs is
 * expected to drop to 2.
 */
package com.seldevia.cis.genyvv;

import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.utiltest.GenyvvTestCase;

import java.io.File;

public class TestBoundedDocumentSet extends GenyvvTestCase
{
   public void testCount() throws Exception
   {
      File directory = DocumentSetGenerator.createDocuments(new String[] {"OneDoc", "ThreeDocs"}, new int[] {1, 3}, getResources());
      DocumentSet documents = new FilesystemDocumentSet(directory, null);
      
      BoundedDocumentSet bounded = new BoundedDocumentSet(documents, 2);
      
      assertEquals("category count", 2, bounded.getCategoryIds().length);
      for (CategoryIdentifier id : bounded.getCategoryIds()) {
         if (bounded.getCategoryName(id).equals("OneDoc")) {
            assertEquals("OneDoc", 1, bounded.getCategoryDocuments(id).size());
         }
         else if (bounded.getCategoryName(id).equals("ThreeDocs")) {
            assertEquals("ThreeDocs", 2, bounded.getCategoryDocuments(id).size());
         }
         else {
            // Category names are expected to equal the directory names passed to the generator,
            // and any other name fails the test.
            fail("unknown category name: " + bounded.getCategoryName(id));
         }
      }
   }
}
