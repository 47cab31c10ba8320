/*
 * Checks that TaxoBuilder.complete() accepts a well-formed taxonomy tree and rejects malformed
 * ones. The first test builds two taxonomies whose categories carry expressions over communities
 * of keyword and phrase atoms, completes the builder, prints the root with TreePrinter and
 * compares the text with a stored reference. The other tests build a two-category cycle or create
 * a taxonomy that is never added to the builder, and expect complete() to throw
 * TreeDefinitionException. Each of those tests catches the exception, logs its message and
 * returns; otherwise it reaches assert false, which only fails when the JVM runs with assertions
 * enabled.
 */
package com.seldevia.cis.yvv.internal.taxo.util;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.atom.Atom;
import com.seldevia.cis.yvv.taxo.atom.AtomFactory;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryFactory;
import com.seldevia.cis.yvv.taxo.expression.CloseCategoryRefExpression;
import com.seldevia.cis.yvv.taxo.expression.Community;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.expression.ExpressionFactory;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyFactory;

/**
 * getResources(), used for the reference comparison, is not declared in this class and is
 * inherited from YvvTestCase or one of its ancestors.
 */
public class TestTreeValidator extends YvvTestCase
{

  /**
   * This test creates a standard taxonomies structure and validates it
   */
  public void testTaxonomyBuildingAndValidation() throws Exception
  {
    
    // The helper only builds the tree and adds both taxonomies to the builder, without calling
    // complete(), so the unlinked-taxonomy test can still add to the same builder before
    // completing it.
    TaxoBuilder taxoBuilder = createCorrectTaxonomiesStructure();
    
    taxoBuilder.complete();
    
    // Any change in the helper that alters this printed text also requires updating the reference
    // resource selected by TAXO_PRINT_FILE_SUFFIX, or the comparison on the next line fails.
    String taxoPrint = TreePrinter.print (taxoBuilder.getRoot());
    UtilTest.assertEqualRef(TAXO_PRINT_FILE_SUFFIX, taxoPrint, getResources());
    
  }
    
  
  /**
   * creates a taxo tree with a reachable cycle, which is forbidden.
   * It should be detected during complete();
   * @throws Exception
   */
public void testReachableCycle() throws Exception
{
  // Each test creates its own builder from a new CISProperties, and every taxonomy, category and
  // expression comes from that builder's factories.
  TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(new CISProperties()); 
  TaxonomyFactory taxoFactory = taxoBuilder.getTaxonomyFactory();
  CategoryFactory catFactory = taxoBuilder.getCategoryFactory();
  ExpressionFactory expFactory = taxoBuilder.getExpressionFactory();

  //make a new taxo 
  Taxonomy taxo = taxoFactory.createTaxonomy("Disease", null, null);
  
  // set categories of level1
  Category cat = catFactory.createCategory("DiseaseCat", 25, 75, null, null);
  taxo.addCategory(cat);
  // The taxonomy is registered with the builder here, and the cycle categories are attached to it
  // afterwards.
  taxoBuilder.addTaxonomy(taxo);
  
  //define a cycle
  Category cat14 = catFactory.createCategory("Cycle1", 25, 75, null, null);
  Category cat15 = catFactory.createCategory("Cycle2", 25, 75, null, null);
  // Only Cycle1 becomes a top category of the taxonomy, so the cycle can be reached from the root;
  // Cycle2 is linked only as a subcategory.
  taxo.addCategory(cat14);
  
  // Both expressions are close-category references, of types AND_CHILDREN and PARENT, each created
  // with the value 50.
  Expression expressionCat25 = expFactory.createCloseCategoryRefExpression(CloseCategoryRefExpression.CloseCatRefType.AND_CHILDREN,50);
  Expression expressionCat26 = expFactory.createCloseCategoryRefExpression(CloseCategoryRefExpression.CloseCatRefType.PARENT,50);
  cat14.setExpression(expressionCat25);
  cat15.setExpression(expressionCat26);
  // Together with the next line, each category becomes the other's subcategory: Cycle1 -> Cycle2
  // -> Cycle1.
  cat14.addSubCategory(cat15);
  cat15.addSubCategory(cat14);
  
  try
  {
    // This call must throw TreeDefinitionException for the test to pass; the catch block returns
    // before the final assert.
    taxoBuilder.complete();
  }
  catch (TreeDefinitionException tde) 
  {
    // These lines only write to the log; passing depends on the return.
    System.out.println("The following exception is expected. Its absence would have been a cause of failure for the test");
    System.out.println("Validation threw AS EXPECTED: " + tde.getMessage());
    return;
  }
  // Reached only if complete() returned normally; the tree is printed to help with diagnosis
  // before the assertion fails.
  System.out.println(TreePrinter.print(taxoBuilder.getRoot()));
  assert false: "Tree validation should have failed because of reachable cycle, but didn't";
 
}

  /**
    * This test creates a taxo tree with an unreachable cycle, but still forbidden. It should be detected during
    * complete().
    */
public void testUnreachableCycle() throws Exception
{
    //create an engine:
      TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(new  CISProperties()); 
      TaxonomyFactory taxoFactory = taxoBuilder.getTaxonomyFactory();
      CategoryFactory catFactory = taxoBuilder.getCategoryFactory();
      ExpressionFactory expFactory = taxoBuilder.getExpressionFactory();

      //make a new taxo 
      Taxonomy taxo = taxoFactory.createTaxonomy("Disease", null, null);
      
      // set categories of level1
      Category cat = catFactory.createCategory("DiseaseCat", 25, 75, null, null);
      taxo.addCategory(cat);
      // As in testReachableCycle, only DiseaseCat is added to the taxonomy before the builder
      // receives it.
      taxoBuilder.addTaxonomy(taxo);
      
      //define a cycle
      Category cat14 = catFactory.createCategory("Cycle1", 25, 75, null, null);
      // Neither Cycle1 nor Cycle2 is added to any taxonomy, so the cycle is linked only within
      // itself and cannot be reached from the root.
      Category cat15 = catFactory.createCategory("Cycle2", 25, 75, null, null);
      Expression expressionCat25 = expFactory.createCloseCategoryRefExpression(CloseCategoryRefExpression.CloseCatRefType.AND_CHILDREN,50);
      // Cycle2's expression also refers directly to Cycle1 with the value 50, which adds an
      // expression link between the pair besides the subcategory links.
      Expression expressionCat26 = expFactory.createCategoryRefExpression(cat14, 50);
      cat14.setExpression(expressionCat25);
      cat15.setExpression(expressionCat26);
      
      // The mutual addSubCategory calls close the cycle Cycle1 -> Cycle2 -> Cycle1, as in the
      // reachable case.
      cat14.addSubCategory(cat15);
      cat15.addSubCategory(cat14);
      
      try
      {
          // As above, only a TreeDefinitionException counts as success here.
          taxoBuilder.complete();
      }
      catch (TreeDefinitionException tde) 
      {
          System.out.println("The following exception is expected. Its absence would have been a cause of failure for the test");
          System.out.println("Validation threw AS EXPECTED: " + tde.getMessage());
          return;
      }
      System.out.println(TreePrinter.print(taxoBuilder.getRoot()));
      assert false: "Tree validation should have failed because of unreachable cycle, but didn't";
}

  /**
   * this test creates the correct taxonomies structure plus one more taxonomy
   * that is not linked to the tree and is expected to make complete() throw
   */
public void testTaxonomyBuildingWithATaxonomyNotLink() throws Exception
{
     // add to the correct structure the creation of a taxonomy
     TaxoBuilder taxoBuilder = createCorrectTaxonomiesStructure();
     TaxonomyFactory taxoFactory = taxoBuilder.getTaxonomyFactory();
     // The taxonomy is created by this builder's factory, but its reference is discarded and
     // addTaxonomy is never called, so it is not linked to the root; complete() is expected to
     // reject it.
     taxoFactory.createTaxonomy("Disease", null, null);
     try
     {
       taxoBuilder.complete();
     }
     catch (TreeDefinitionException tde) 
     {
       System.out.println("The following exception is expected. Its absence would have been a cause of failure for the test");
       System.out.println("Validation threw AS EXPECTED: " + tde.getMessage());
       return;
     }
     // Reached only if complete() accepted the extra taxonomy.
     assert false: "Tree validation should have failed because of unlinked taxonomy, but didn't";
}
  
  
///not a test method: creates a correct taxo tree.
private TaxoBuilder createCorrectTaxonomiesStructure() throws Exception
{
  //make a new engine:
  TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(new CISProperties()); 
  // All four factories come from the builder that later receives the taxonomies and is returned to
  // the caller.
  TaxonomyFactory taxoFactory = taxoBuilder.getTaxonomyFactory();
  CategoryFactory catFactory = taxoBuilder.getCategoryFactory();
  ExpressionFactory expFactory = taxoBuilder.getExpressionFactory();
  AtomFactory atomFactory = taxoBuilder.getAtomFactory();

  //create atoms
  Atom keywordAtom1 = atomFactory.createKeywordAtom("lymphocyte", Language.ENGLISH, false);
  Atom keywordAtom2 = atomFactory.createKeywordAtom("sequence", Language.ENGLISH, false);
  Atom keywordAtom3 = atomFactory.createKeywordAtom("repertoire", Language.ENGLISH, false);
  Atom keywordAtom4 = atomFactory.createKeywordAtom("receptor", Language.ENGLISH, false);
  Atom keywordAtom5 = atomFactory.createKeywordAtom("immunoglobulin", Language.ENGLISH, false);
  Atom keywordAtom6 = atomFactory.createKeywordAtom("american", Language.ENGLISH, false);
  Atom keywordAtom7 = atomFactory.createKeywordAtom("japanese", Language.ENGLISH, false);

  Atom keywordAtom8 = atomFactory.createKeywordAtom("avidenovirus", Language.ENGLISH, false);
  Atom keywordAtom9 = atomFactory.createKeywordAtom("asfivirus", Language.ENGLISH, false);
  Atom keywordAtom10 = atomFactory.createKeywordAtom("cavemovirus", Language.ENGLISH, false);
  Atom keywordAtom11 = atomFactory.createKeywordAtom("petuvirus", Language.ENGLISH, false);
  Atom keywordAtom12 = atomFactory.createKeywordAtom("hepadnavirus", Language.ENGLISH, false);
  Atom keywordAtom13 = atomFactory.createKeywordAtom("gyrovirus", Language.ENGLISH, false);
  Atom keywordAtom14 = atomFactory.createKeywordAtom("Mastrevirus", Language.ENGLISH, false);
  Atom keywordAtom15 = atomFactory.createKeywordAtom("Spiromicrovir", Language.ENGLISH, false);
  Atom keywordAtom16 = atomFactory.createKeywordAtom("Babuvirus", Language.ENGLISH, false);
  Atom keywordAtom17 = atomFactory.createKeywordAtom("Densovirinae", Language.ENGLISH, false);
  Atom keywordAtom18 = atomFactory.createKeywordAtom("Nairovirus", Language.ENGLISH, false);
  Atom keywordAtom19 = atomFactory.createKeywordAtom("Ilanvirus", Language.ENGLISH, false);
  Atom keywordAtom20 = atomFactory.createKeywordAtom("Bornaviridae", Language.ENGLISH, false);
  Atom keywordAtom21 = atomFactory.createKeywordAtom("Rhabdoviridae", Language.ENGLISH, false);
  Atom keywordAtom22 = atomFactory.createKeywordAtom("Isavirus", Language.ENGLISH, false);
  Atom keywordAtom23 = atomFactory.createKeywordAtom("Avastrovirus", Language.ENGLISH, false);
  Atom keywordAtom24 = atomFactory.createKeywordAtom("Cucumovirus", Language.ENGLISH, false);
  Atom keywordAtom25 = atomFactory.createKeywordAtom("Hivvirus", Language.ENGLISH, false);

  // Phrase atoms take the extra arguments true, 1, false; each one is placed in a different
  // community below.
  Atom phrase1Be = atomFactory.createPhraseAtom("information sytem", Language.ENGLISH, true, 1, false);
  Atom phrase2Be = atomFactory.createPhraseAtom("dangerous virus", Language.ENGLISH, true, 1, false);
  Atom phrase3Be = atomFactory.createPhraseAtom("european virus", Language.ENGLISH, true, 1, false);
  Atom phrase4Be = atomFactory.createPhraseAtom("malaria paludism", Language.ENGLISH, true, 1, false);
  Atom phrase5Be = atomFactory.createPhraseAtom("chinese virus", Language.ENGLISH, true, 1, false);


  //make a couple of new taxos 
  Taxonomy taxo1 = taxoFactory.createTaxonomy("Immune", null, null);
  Taxonomy taxo2 = taxoFactory.createTaxonomy("Virus", null, null);
  
  // set categories of level1
  Category cat1 = catFactory.createCategory("TCellRecombination", 25, 75, null, null);
  Category cat2 = catFactory.createCategory("Deltavirus", 25, 75, null, null);
  Category cat3 = catFactory.createCategory("dsDNA", 25, 75, null, null);
  Category cat4 = catFactory.createCategory("RetroTranscribing", 25, 75, null, null);
  Category cat5 = catFactory.createCategory("ssDNA", 25, 75, null, null);
  Category cat6 = catFactory.createCategory("hepatitis", 25, 75, null, null);
  Category cat7 = catFactory.createCategory("adenovirus", 25, 75, null, null);
  Category cat8 = catFactory.createCategory("ascovirus", 25, 75, null, null);
  Category cat9 = catFactory.createCategory("baculovirus", 25, 75, null, null);
  Category cat10 = catFactory.createCategory("corticovirus", 25, 75, null, null);
  Category cat11 = catFactory.createCategory("herpesvirus", 25, 75, null, null);
  Category cat12 = catFactory.createCategory("papillomavirus", 25, 75, null, null);
  Category cat13 = catFactory.createCategory("plasmavirus", 25, 75, null, null);
 
  // set the expression of each category: 
  Community community1 = expFactory.createCommunity();
  Community community2 = expFactory.createCommunity();
  Community community3 = expFactory.createCommunity();
  Community community4 = expFactory.createCommunity();
  Community community5 = expFactory.createCommunity();
  Community community6 = expFactory.createCommunity();
  Community community7 = expFactory.createCommunity();
  Community community8 = expFactory.createCommunity();
  Community community9 = expFactory.createCommunity();
  Community community10 = expFactory.createCommunity();
  Community community11 = expFactory.createCommunity();
  Community community12 = expFactory.createCommunity();
  Community community13 = expFactory.createCommunity();
  Community community14 = expFactory.createCommunity();
  Community community15 = expFactory.createCommunity();
  Community community16 = expFactory.createCommunity();
  Community community17 = expFactory.createCommunity();
  Community community18 = expFactory.createCommunity();
  Community community19 = expFactory.createCommunity();
  Community community20 = expFactory.createCommunity();
  Community community21 = expFactory.createCommunity();
  Community community22 = expFactory.createCommunity();
  Community community23 = expFactory.createCommunity();
  Community community24 = expFactory.createCommunity();

  // arrange the keywords in the communities
  community1.addAtom(keywordAtom1, 60);
  community2.addAtom(keywordAtom2, 60);
  community3.addAtom(keywordAtom3, 60);
  community4.addAtom(keywordAtom4, 60);
  community5.addAtom(keywordAtom5, 60);
  community6.addAtom(keywordAtom6, 60);
  community7.addAtom(keywordAtom7, 60);

 community8.addAtom(keywordAtom8, 60);
 community9.addAtom(keywordAtom9, 60);
 community10.addAtom(keywordAtom10, 60);
 community11.addAtom(keywordAtom11, 60);
 community12.addAtom(keywordAtom12, 60);
 community13.addAtom(keywordAtom13, 60);
 community14.addAtom(keywordAtom14, 60);
 community15.addAtom(keywordAtom15, 60);
 community16.addAtom(keywordAtom16, 60);
 community17.addAtom(keywordAtom17, 60);
 community18.addAtom(keywordAtom18, 60);
 community19.addAtom(keywordAtom19, 60);
 community20.addAtom(keywordAtom20, 60);
 community19.addAtom(keywordAtom21, 60);
 community18.addAtom(keywordAtom22, 60);
 community17.addAtom(keywordAtom23, 60);
 community16.addAtom(keywordAtom24, 60);
 community15.addAtom(keywordAtom25, 60);

 // arrange the phrases in the communities
 community14.addAtom(phrase1Be, 60);
 community21.addAtom(phrase2Be, 60);
 community22.addAtom(phrase3Be, 60);
 community23.addAtom(phrase4Be, 60);
 community24.addAtom(phrase5Be, 60);

 // create the expressions by operands' arrangement
  cat1.setExpression(expFactory.createOrExpression(community1,community2));
  // cat2 wraps community3 in a Not before the Or, so the tree includes a NotExpression with a
  // community operand.
  cat2.setExpression(expFactory.createOrExpression(expFactory.createNotExpression(community3),community4));
  cat3.setExpression(expFactory.createOrExpression(community5,community6));
  cat4.setExpression(expFactory.createAndExpression(community7,community8));
  cat5.setExpression(expFactory.createOrExpression(community9,community10));
  cat6.setExpression(expFactory.createAndExpression(community11,community12));
  cat7.setExpression(expFactory.createOrExpression(community13,community14));
  cat8.setExpression(expFactory.createAndExpression(community15,community16));
  cat9.setExpression(expFactory.createOrExpression(community17,community18));
  cat10.setExpression(expFactory.createOrExpression(community19,community20));
  // cat11 and cat12 use a bare community as their whole expression, with no operator around it.
  cat11.setExpression(community21);
  cat12.setExpression(community22);
  cat13.setExpression(expFactory.createOrExpression(community23,community24));
   
  // cat1 to cat9 go to taxo1 and cat10 to cat13 go to taxo2; all are top categories with no
  // subcategories, so this tree has no cycle.
  taxo1.addCategory(cat1);
  taxo1.addCategory(cat2);
  taxo1.addCategory(cat3);
  taxo1.addCategory(cat4);
  taxo1.addCategory(cat5);
  taxo1.addCategory(cat6);
  taxo1.addCategory(cat7);
  taxo1.addCategory(cat8);
  taxo1.addCategory(cat9);
  taxo2.addCategory(cat10);
  taxo2.addCategory(cat11);
  taxo2.addCategory(cat12);
  taxo2.addCategory(cat13);
  // Both taxonomies are added to the builder, taxo1 first, so both are linked to the root when
  // complete() runs.
  taxoBuilder.addTaxonomy(taxo1);
  taxoBuilder.addTaxonomy(taxo2);
  
  return taxoBuilder;
  
} //end of private method createCorrectTaxonomiesStructure

/**
 * Passed to UtilTest.assertEqualRef together with getResources() to select the reference print.
 */
private static final String TAXO_PRINT_FILE_SUFFIX = "_taxo_print";
  
} //end of TestTreeValidator
