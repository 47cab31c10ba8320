/*
 * Checks how LearningDocumentSet splits each category of a generated set into a resource set and
 * an evaluation set under two constructor settings. Each test calls assignPhase, then
 * assignGeneration, and only then reads the two sets. Expected sizes are looked up per category id
 * taken from the original set, whose names come from the generator's directories.
 */
package com.seldevia.cis.genyvv;

import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.utiltest.GenyvvTestCase;

import java.io.File;

public class TestLearningDocumentSet extends GenyvvTestCase
{
   public void testNormalAssign() throws Exception
   {
      File directory = DocumentSetGenerator.createDocuments(new String[] {"small", "large"}, new int[] {2, 100}, getResources());
      DocumentSet documents = new FilesystemDocumentSet(directory, null);
      
      // With these arguments the 2-document category is expected to split 1 and 1. The
      // 100-document category is expected to get only 3 in each set, so 94 of its documents stay
      // out of both.
      LearningDocumentSet learning = new LearningDocumentSet(documents, 3, 3, 10);
      learning.assignPhase();
      learning.assignGeneration();
      
      DocumentSet resource = learning.getResourceSet();
      DocumentSet evaluation = learning.getEvaluationSet();
      
      assertEquals("category count", 2, documents.getCategoryIds().length);
      for (CategoryIdentifier id : documents.getCategoryIds()) {
         if (documents.getCategoryName(id).equals("small")) {
            assertEquals("small resource set", 1, resource.getCategoryDocuments(id).size());
            assertEquals("small evaluation set", 1, evaluation.getCategoryDocuments(id).size());
         }
         else if (documents.getCategoryName(id).equals("large")) {
            assertEquals("large resource set", 3, resource.getCategoryDocuments(id).size());
            assertEquals("large evaluation set", 3, evaluation.getCategoryDocuments(id).size());
         }
         else {
            fail("unknown category name: " + documents.getCategoryName(id));
         }
      }
   }
   
   public void testFixedAssign() throws Exception
   {
      File directory = DocumentSetGenerator.createDocuments(new String[] {"size20", "size40"}, new int[] {20, 40}, getResources());
      DocumentSet documents = new FilesystemDocumentSet(directory, null);
      
      // Here size20 is expected to split 6 + 14 = 20, which uses every document. size40 is
      // expected to yield 13 + 20 = 33, which leaves 7 out.
      LearningDocumentSet learning = new LearningDocumentSet(documents, 10, 20, 50);
      learning.assignPhase();
      learning.assignGeneration();
      
      DocumentSet resource = learning.getResourceSet();
      DocumentSet evaluation = learning.getEvaluationSet();
      
      for (CategoryIdentifier id : documents.getCategoryIds()) {
         if (documents.getCategoryName(id).equals("size20")) {
            assertEquals("size20 resource set", 6, resource.getCategoryDocuments(id).size());
            assertEquals("size20 evaluation set", 14, evaluation.getCategoryDocuments(id).size());
         }
         else if (documents.getCategoryName(id).equals("size40")) {
            assertEquals("size40 resource set", 13, resource.getCategoryDocuments(id).size());
            assertEquals("size40 evaluation set", 20, evaluation.getCategoryDocuments(id).size());
         }
         else {
            fail("unknown category name: " + documents.getCategoryName(id));
         }
      }
   }
}
