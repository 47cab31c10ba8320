/*
 * Runs BridgeClassifier end to end over a two-category taxonomy built with the yvv taxonomy
 * builder: an owl category matched by the keyword owl and an elephant category matched by horn.
 * Each test calls start, then reset with the taxonomy, then classify. stop sits in a finally
 * block, so it runs even when classify or an assertion throws. The first test classifies one
 * owl-labeled and one unlabeled document with a classifier constructed with 1. The second repeats
 * the test files many times with a classifier constructed with 5.
 */
package com.seldevia.cis.genyvv.bridge.classification;

import com.seldevia.cis.genyvv.Document;
import com.seldevia.cis.genyvv.DocumentIdentifier;
import com.seldevia.cis.genyvv.SingleDocument;
import com.seldevia.cis.genyvv.bridge.taxonomy.BridgeCategory;
import com.seldevia.cis.genyvv.bridge.taxonomy.BridgeTaxonomy;
import com.seldevia.cis.genyvv.classification.ClassificationResult;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.DefaultCategoryIdentifier;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.GenyvvTestCase;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.expression.Community;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestBridgeClassifier extends GenyvvTestCase
{
   public void testClassification() throws Exception
   {
      CISProperties properties = new CISProperties();
      BridgeClassifier classifier = new BridgeClassifier(1, 10000);
      
      CategoryIdentifier[] categories;
      File file;
      Document document1;
      Document document2;
      ClassificationResult result;
      
      categories = new CategoryIdentifier[1];
      categories[0] = new DefaultCategoryIdentifier("owl", true);
      file = getResources().getTestFile("owl_doc.txt");
      document1 = new SingleDocument(file, categories);
      
      // An empty category array gives the penguin document no expected category. The test expects
      // recall of 1.0 and precision of 0.5 over the pair.
      categories = new CategoryIdentifier[0];
      file = getResources().getTestFile("penguin_doc.txt");
      document2 = new SingleDocument(file, categories);
      
      BridgeTaxonomy taxonomy = createTaxonomy(properties);
      
      classifier.start();
      classifier.reset(taxonomy);
      try {
         result = classifier.classify(Arrays.asList(new Document[] {document1, document2}));
         assertEquals("result size", 2, result.getDocumentCount());
      } finally {
         classifier.stop();
      }
      // These ratios are read after stop, so the returned result must not depend on the classifier
      // still running.
      assertEquals("recall", 1.0, result.getRecall());
      assertEquals("precision", 0.5, result.getPrecision());
   }
   
   public void testMultiThread() throws Exception
   {
      CISProperties properties = new CISProperties();
      BridgeClassifier classifier = new BridgeClassifier(5, 10000);
      
      List<Document> documents = new ArrayList<Document>();
      {
         CategoryIdentifier[] categories = new CategoryIdentifier[1];
         categories[0] = new DefaultCategoryIdentifier("owl", true);
         
         // Each copy gets a fresh IdentityIdentifier, so repeated copies of the same file remain
         // separate documents. The expected count of 100 after 50 passes holds only when exactly
         // two test files are listed.
         File[] files = getResources().listTestFiles();
         for (int i = 0; i < 50; i++) {
            for (File file : files) {
               DocumentIdentifier id = new IdentityIdentifier();
               Document document = new SingleDocument(id, file, categories);
               documents.add(document);
            }
         }
      }
      
      BridgeTaxonomy taxonomy = createTaxonomy(properties);
      
      classifier.start();
      classifier.reset(taxonomy);
      try {
         ClassificationResult result = classifier.classify(documents);
         assertEquals("result size", 100, result.getDocumentCount());
         // Every copy is labeled owl whatever its file, and the test expects both recall and
         // precision to come out at 0.5.
         assertEquals("recall", 0.5, result.getRecall());
         assertEquals("precision", 0.5, result.getPrecision());
      } finally {
         classifier.stop();
      }
   }
   
   /**
    * Declares no equals or hashCode, so two instances are equal only when they are the same
    * object.
    */
   private static class IdentityIdentifier implements DocumentIdentifier {}
   
   /**
    * Adds the taxonomy to the builder and completes it. Then it wraps each category in a
    * BridgeCategory keyed by a DefaultCategoryIdentifier built from the category name, the same
    * kind of name-based identifier the tests attach to their documents. It finally pairs the
    * categories with the builder's classifier factory.
    */
   private BridgeTaxonomy createTaxonomy(CISProperties properties) throws Exception
   {
      TaxoBuilder builder = TaxoBuilderFactory.createTaxoBuilder(properties);
      
      CategoryReference reference;
      
      // Each category gets its own newly created reference instead of sharing one.
      reference = BridgeClassifier.createCategoryReference();
      Category owl = builder.getCategoryFactory().createCategory("owl", 30, 50, null, reference);
      Community community = builder.getExpressionFactory().createCommunity();
      community.addAtom(builder.getAtomFactory().createKeywordAtom("owl", null, true), 60);
      owl.setExpression(community);
      
      reference = BridgeClassifier.createCategoryReference();
      Category elephant = builder.getCategoryFactory().createCategory("elephant", 30, 50, null, reference);
      community = builder.getExpressionFactory().createCommunity();
      community.addAtom(builder.getAtomFactory().createKeywordAtom("horn", null, true), 60);
      elephant.setExpression(community);
      
      Taxonomy taxonomy = builder.getTaxonomyFactory().createTaxonomy(getClass().getSimpleName(), null, null);
      taxonomy.addCategory(owl);
      taxonomy.addCategory(elephant);
      
      builder.addTaxonomy(taxonomy);
      builder.complete();
      
      // The array is sized from the taxonomy's category collection and filled in that collection's
      // iteration order through a manual index.
      BridgeCategory[] categories = new BridgeCategory[taxonomy.getCategories().size()];
      int index = 0;
      for (Category c : taxonomy.getCategories()) {
         CategoryIdentifier id = new DefaultCategoryIdentifier(c.getName(), true);
         categories[index] = new BridgeCategory(id, c);
         index++;
      }
      
      ClassifierFactory factory = builder.createClassifierFactory();
      return new BridgeTaxonomy(factory, categories);
   }
}
