/*
 * Exercises ClassificationResult against a fixed three-category genetic taxonomy and three
 * distinct document identifiers. Each test adds per-document entries with addResult: the second
 * argument lists assigned categories; the third and fourth list categories with an integer score
 * each, counted only through a blurred factor; the last lists the categories the document is
 * expected to have. The tests then check overall and per-category recall and precision, expecting
 * NaN whenever a ratio has nothing to count.
 */
package com.seldevia.cis.genyvv.classification;

import com.seldevia.cis.genyvv.DocumentIdentifier;
import com.seldevia.cis.genyvv.GenYVVException;
import com.seldevia.cis.genyvv.genetic.taxonomy.GeneticCategory;
import com.seldevia.cis.genyvv.genetic.taxonomy.GeneticTaxonomy;
import com.seldevia.cis.genyvv.genetic.taxonomy.Threshold;
import com.seldevia.cis.genyvv.taxonomy.Category;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.DefaultCategoryIdentifier;
import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestClassificationResult extends GenyvvTestCase
{
   private static final GeneticCategory CAT1, CAT2, CAT3;
   private static final GeneticTaxonomy TAXONOMY;
   private static final DocumentIdentifier DOC1 = new IdentityIdentifier();
   private static final DocumentIdentifier DOC2 = new IdentityIdentifier();
   private static final DocumentIdentifier DOC3 = new IdentityIdentifier();
   /**
    * All three categories share the same candidate and target Threshold objects and differ only in
    * identifier and name.
    */
   static
   {
      Threshold candidate = new Threshold(40);
      Threshold target = new Threshold(80);
      CategoryIdentifier id1 = new DefaultCategoryIdentifier(1, true);
      CategoryIdentifier id2 = new DefaultCategoryIdentifier(2, true);
      CategoryIdentifier id3 = new DefaultCategoryIdentifier(3, true);
      CAT1 = new GeneticCategory(id1, "cat1", candidate, target, null, null, null);
      CAT2 = new GeneticCategory(id2, "cat2", candidate, target, null, null, null);
      CAT3 = new GeneticCategory(id3, "cat3", candidate, target, null, null, null);
      TAXONOMY = new GeneticTaxonomy(new GeneticCategory[] {CAT1, CAT2, CAT3});
   }
   
   public void testEmpty() throws GenYVVException
   {
      ClassificationResult result = new ClassificationResult(TAXONOMY);
      
      assertEquals("empty recall", Double.NaN, result.getRecall());
      assertEquals("empty precision", Double.NaN, result.getPrecision());
      assertEquals("empty recall", Double.NaN, result.getRecall(CAT1));
      assertEquals("empty precision", Double.NaN, result.getPrecision(CAT1));
   }
   
   public void testNoAssignment() throws GenYVVException
   {
      ClassificationResult result = new ClassificationResult(TAXONOMY);
      // An entry with no assigned categories but an expected CAT1 gives recall 0 rather than NaN.
      result.addResult(DOC1, null, null, null, new Category[] {CAT1});
      assertEquals("recall", 0.0, result.getRecall());
      assertEquals("recall", 0.0, result.getRecall(CAT1));
   }
   
   public void testRecall() throws GenYVVException
   {
      ClassificationResult result;
      
      result = new ClassificationResult(TAXONOMY);
      result.addResult(DOC1, new Category[] {CAT1}, null, null, new Category[] {CAT1});
      result.addResult(DOC2, new Category[] {CAT2}, null, null, new Category[] {CAT2});
      assertEquals("full recall", 1.0, result.getRecall());
      
      result.addResult(DOC3, new Category[] {CAT1}, null, null, new Category[] {CAT3});
      // Two matched documents plus DOC3, which was assigned CAT1 where CAT3 was expected, are
      // expected to give 2/3.
      assertEquals("average recall", 2.0/3, result.getRecall());
   }
   
   public void testCategoryRecall() throws GenYVVException
   {
      ClassificationResult result;
      
      result = new ClassificationResult(TAXONOMY);
      result.addResult(DOC1, new Category[] {CAT1}, null, null, new Category[] {CAT1});
      result.addResult(DOC2, new Category[] {CAT2}, null, null, new Category[] {CAT1});
      // Of the two documents expecting CAT1, only DOC1 was assigned it, so CAT1 recall is 0.5.
      // CAT3 is never expected, so its recall stays NaN below.
      assertEquals("category recall", 0.5, result.getRecall(CAT1));
      
      result.addResult(DOC3, new Category[] {CAT2}, null, null, new Category[] {CAT2});
      assertEquals("category recall", 0.5, result.getRecall(CAT1));
      assertEquals("full category recall", 1.0, result.getRecall(CAT2));
      assertEquals("empty category recall", Double.NaN, result.getRecall(CAT3));
   }
   
   public void testBlurredRecall() throws GenYVVException
   {
      ClassificationResult result;
      
      result = new ClassificationResult(TAXONOMY);
      result.addResult(DOC1, null, new Category[] {CAT1}, new int[] {50}, new Category[] {CAT1});
      result.setBlurredFactor(1);
      // Halving the blurred factor is expected to halve the blurred recall, from 0.25 to 0.125.
      assertEquals("blurred recall", 0.25, result.getRecall(CAT1));
      
      result.setBlurredFactor(0.5);
      assertEquals("blurred recall", 0.125, result.getRecall(CAT1));
   }
   
   public void testPrecision() throws GenYVVException
   {
      ClassificationResult result;
      
      result = new ClassificationResult(TAXONOMY);
      result.addResult(DOC1, new Category[] {CAT1}, null, null, new Category[] {CAT1});
      result.addResult(DOC2, new Category[] {CAT3}, null, null, new Category[] {CAT1});
      assertEquals("weight precision", 0.5, result.getPrecision());
      
      // DOC1 is added again with two wrong categories. The expected 0.0 is reached only if this
      // entry replaces DOC1's first, correct one, because keeping that correct assignment would
      // hold precision above zero.
      result.addResult(DOC1, new Category[] {CAT2, CAT3}, null, null, new Category[] {CAT1});
      assertEquals("weighted precision", 0.0, result.getPrecision());
   }
   
   public void testCategoryPrecision() throws GenYVVException
   {
      ClassificationResult result;
      
      result = new ClassificationResult(TAXONOMY);
      result.addResult(DOC1, new Category[] {CAT1}, null, null, new Category[] {CAT1});
      result.addResult(DOC2, new Category[] {CAT3}, null, null, new Category[] {CAT1});
      // CAT3 was assigned once, to a document expecting CAT1, which gives 0. CAT2 was never
      // assigned, which gives NaN. CAT1 was assigned once and correctly, which gives 1.
      assertEquals("full category precision", 0.0, result.getPrecision(CAT3));
      assertEquals("empty category precision", Double.NaN, result.getPrecision(CAT2));
      assertEquals("zero category precision", 1.0, result.getPrecision(CAT1));
      
      result.addResult(DOC3, new Category[] {CAT1, CAT3}, null, null, new Category[] {CAT2});
      // DOC3 adds a second, wrong CAT1 assignment, so CAT1 precision falls to one correct out of
      // two.
      assertEquals("category precision", 0.5, result.getPrecision(CAT1));
   }
   
   public void testBlurredPrecision() throws GenYVVException
   {
      ClassificationResult result;
      
      result = new ClassificationResult(TAXONOMY);
      result.addResult(DOC1, null, new Category[] {CAT2}, new int[] {50}, new Category[] {CAT1});
      result.setBlurredFactor(1);
      // With factor 1, the blurred CAT2 entry on a document expecting CAT1 is expected to give
      // 0.75; halving the factor halves it to 0.375.
      assertEquals("blurred precision", 0.75, result.getPrecision(CAT2));
      
      result.setBlurredFactor(0.5);
      assertEquals("category precision", 0.375, result.getPrecision(CAT2));
   }
   
   public void testMultipleCategories() throws GenYVVException
   {
      ClassificationResult result;
      
      result = new ClassificationResult(TAXONOMY);
      result.addResult(DOC1, new Category[] {CAT1}, null, null, null);
      // With no expected categories, recall has nothing to count and is NaN, while the assigned
      // CAT1 still counts against precision, giving 0.
      assertEquals("recall", Double.NaN, result.getRecall());
      assertEquals("precision", 0.0, result.getPrecision());
   }
   
   public void testNoBlurredFactor()
   {
      ClassificationResult result = new ClassificationResult(TAXONOMY);
      result.addResult(DOC1, null, new Category[] {CAT2}, new int[] {50}, new Category[] {CAT1});
      // Reading a ratio that depends on a blurred entry before setBlurredFactor has been called is
      // expected to throw GenYVVException.
      try {
         result.getPrecision(CAT2);
         fail("no exception");
      }
      catch (GenYVVException e) {
         // ok
      }
   }
   
   /**
    * Without an equals override, DOC1, DOC2 and DOC3 differ by object identity, so adding DOC1
    * again refers to the same document.
    */
   private static class IdentityIdentifier implements DocumentIdentifier {}
}
