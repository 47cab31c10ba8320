/*
 * Tests GeneticCategoryBuilder by copying genes and thresholds from an existing category and
 * checking how a CategoryConstraint changes the category it builds. A shared fixture category is
 * the source to copy from. It has two keywords, one sequence, two patterns and thresholds of 10
 * and 20. A generator that always returns 10 supplies the value of any gene the constraint forces
 * without a fixed value. Each test fills a fresh builder (by reuseAll, by reusing only the
 * thresholds, or by adding genes one by one), wraps GeneConstraintBuilder output in a
 * CategoryConstraint, calls toCategory, and then checks the genes or thresholds of the result.
 */
package com.seldevia.cis.genyvv.genetic.taxonomy;

import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.DefaultCategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.TaxonomyException;
import com.seldevia.cis.utiltest.GenyvvTestCase;

/**
 * Runs as a GenyvvTestCase, so every public test method is picked up by name. The static fixture
 * and generator are shared by all tests and are only read, never changed.
 */
public class TestGeneticCategoryBuilder extends GenyvvTestCase
{

  /**
   * Source category that reuseAll and the threshold-reuse calls copy from. Its gene values
   * (keyword weights 1 and 2, sequence 2/2, pattern weights 10 and 20) are the ones the
   * unfixed-constraint tests expect to survive unchanged.
   */
  private static final GeneticCategory CATEGORY;

  /**
   * Identifier shared by the fixture and by every builder in the tests, so built categories and
   * the fixture have the same identity.
   */
  private static final CategoryIdentifier ID;

  /**
   * Builds the fixture in a static block because its arrays must exist before the GeneticCategory
   * constructor is called. ID is assigned first so it can be passed as the category's identifier.
   */
  static
  {
    Keyword[] keywords = new Keyword[] {
      new Keyword("word1", 1, false),
      new Keyword("word2", 2, false)
    };

    Sequence[] sequences = new Sequence[] {
      new Sequence("sequence1", 2, 2, false, false)
    };

    Pattern[] patterns = new Pattern[] {
      new Pattern("pattern1", 10),
      new Pattern("pattern2", 20)
    };

    // The fields are final and assigned in this block, so each must be set exactly once before the
    // block ends.
    ID = new DefaultCategoryIdentifier(1, true);

    // Arguments are the identifier, the name, the candidate threshold (10), the target threshold
    // (20), and then the keyword, sequence and pattern arrays.
    CATEGORY = new GeneticCategory(
      ID,
      "name",
      new Threshold(10),
      new Threshold(20),
      keywords,
      sequences,
      patterns
    );
  }

  /**
   * Constant generator: every gene the builder must invent a value for gets 10. This is why the
   * unfixed tests expect, for example, Keyword("added", 10, false) from Keyword("added", false).
   * The same instance is passed for all three gene kinds, so the result is 10 whichever one the
   * builder uses.
   */
  private static final ConfidenceGenerator GENERATOR = new ConfidenceGenerator()
  {
    public int generateConfidence()
    {
      return 10;
    }
  };

  public TestGeneticCategoryBuilder()
  {
  }

  /**
   * Checks that reuseAll followed by the no-argument toCategory gives back the fixture's own parts
   * instead of new ones.
   */
  public void testReuse() throws TaxonomyException
  {
    GeneticCategoryBuilder builder = new GeneticCategoryBuilder(ID, "name");
    // Copies thresholds and all three gene maps from the fixture; no constraint is applied
    // afterwards.
    builder.reuseAll(CATEGORY);

    GeneticCategory c = builder.toCategory();
    // assertSame requires the very same Threshold objects, not equal copies, so any change that
    // copies the thresholds makes this fail.
    assertSame("candidate", CATEGORY.getCandidateThreshold(), c.getCandidateThreshold());
    assertSame("target", CATEGORY.getTargetThreshold(), c.getTargetThreshold());
    // Uses the internal maps and identity comparison, so the keyword, sequence and pattern maps of
    // the fixture must be handed over, not rebuilt.
    assertSame("keywords", CATEGORY.getInternalKeywordMap(), c.getInternalKeywordMap());
    assertSame("sequences", CATEGORY.getInternalSequenceMap(), c.getInternalSequenceMap());
    assertSame("patterns", CATEGORY.getInternalPatternMap(), c.getInternalPatternMap());
    assertEquals("equals", CATEGORY, c);
  }

  /**
   * Fixed forced genes on top of a fully reused category: a new name must be added, and an
   * existing name must take the constraint's values.
   */
  public void testAddFixedConstraintWithReuse() throws TaxonomyException
  {
    GeneticCategoryBuilder categoryBuilder = new GeneticCategoryBuilder(ID, "Name");
    categoryBuilder.reuseAll(CATEGORY);

    GeneConstraintBuilder<Keyword> keywordBuilder = new GeneConstraintBuilder<Keyword>();
    GeneConstraintBuilder<Sequence> sequenceBuilder = new GeneConstraintBuilder<Sequence>();
    GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patternBuilder
      = new GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern>();

    // A forced fixed gene carries its own value (42 here). The result is expected to contain it
    // exactly as given, with no call to the generator.
    keywordBuilder.addForcedFixedGene(new Keyword("added", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("added", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("added", 42));

    GeneConstraint<Keyword> keywords = keywordBuilder.toConstraint();
    GeneConstraint<Sequence> sequences = sequenceBuilder.toConstraint();
    GeneConstraint<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patterns = patternBuilder.toConstraint();

    CategoryConstraint constraint = new CategoryConstraint(
      keywords, sequences, patterns, null, null);

    // The builder stays usable after toCategory, since the same builder is converted again further
    // down with a second constraint.
    GeneticCategory category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    assertTrue("add new keyword", category.getKeywords().contains(new Keyword("added", 42, true)));
    assertTrue("add new sequence", category.getSequences().contains(new Sequence("added", 42, 3, true, true)));
    assertTrue("add new pattern", category.getPatterns().contains(new Pattern("added", 42)));

    // Forces genes whose names already exist in the fixture (word1, sequence1, pattern1) but with
    // value 42 and the flags set to true. The same constraint builders are reused and converted
    // again.
    keywordBuilder.addForcedFixedGene(new Keyword("word1", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("sequence1", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("pattern1", 42));

    keywords = keywordBuilder.toConstraint();
    sequences = sequenceBuilder.toConstraint();
    patterns = patternBuilder.toConstraint();

    constraint = new CategoryConstraint(keywords, sequences, patterns, null, null);

    category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // The expected genes carry the constraint's values (42, true), not the fixture's (1, false).
    // So for fixed genes the constraint wins over a reused gene of the same name.
    assertTrue("re-add keyword", category.getKeywords().contains(new Keyword("word1", 42, true)));
    assertTrue("re-add sequence", category.getSequences().contains(new Sequence("sequence1", 42, 3, true, true)));
    assertTrue("re-add pattern", category.getPatterns().contains(new Pattern("pattern1", 42)));
  }

  /**
   * Same fixed additions as above, but the builder starts with thresholds only and no genes, so
   * the forced genes are the only content.
   */
  public void testAddFixedConstraintWithEmpty() throws TaxonomyException
  {
    GeneticCategoryBuilder categoryBuilder = new GeneticCategoryBuilder(ID, "Name");
    // Only the two thresholds are reused. The keyword, sequence and pattern collections of the
    // builder stay empty.
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);

    GeneConstraintBuilder<Keyword> keywordBuilder = new GeneConstraintBuilder<Keyword>();
    GeneConstraintBuilder<Sequence> sequenceBuilder = new GeneConstraintBuilder<Sequence>();
    GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patternBuilder
      = new GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern>();

    keywordBuilder.addForcedFixedGene(new Keyword("added", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("added", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("added", 42));

    GeneConstraint<Keyword> keywords = keywordBuilder.toConstraint();
    GeneConstraint<Sequence> sequences = sequenceBuilder.toConstraint();
    GeneConstraint<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patterns = patternBuilder.toConstraint();

    CategoryConstraint constraint = new CategoryConstraint(
      keywords, sequences, patterns, null, null);

    // With no existing genes to merge, the result should hold exactly the genes the constraint
    // forced.
    GeneticCategory category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    assertTrue("add new keyword", category.getKeywords().contains(new Keyword("added", 42, true)));
    assertTrue("add new sequence", category.getSequences().contains(new Sequence("added", 42, 3, true, true)));
    assertTrue("add new pattern", category.getPatterns().contains(new Pattern("added", 42)));
  }

  /**
   * Like the reuse test, but the existing genes are added one by one through addKeyword,
   * addSequence and addPattern instead of reuseAll.
   */
  public void testAddFixedConstraintWithAdded() throws TaxonomyException
  {
    GeneticCategoryBuilder categoryBuilder = new GeneticCategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);
    // These values match the fixture's word1, sequence1 and pattern1, so this path must behave
    // like reuseAll for those names.
    categoryBuilder.addKeyword(new Keyword("word1", 1, false));
    categoryBuilder.addSequence(new Sequence("sequence1", 2, 2, false, false));
    categoryBuilder.addPattern(new Pattern("pattern1", 10));

    GeneConstraintBuilder<Keyword> keywordBuilder = new GeneConstraintBuilder<Keyword>();
    GeneConstraintBuilder<Sequence> sequenceBuilder = new GeneConstraintBuilder<Sequence>();
    GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patternBuilder
      = new GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern>();

    keywordBuilder.addForcedFixedGene(new Keyword("added", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("added", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("added", 42));

    GeneConstraint<Keyword> keywords = keywordBuilder.toConstraint();
    GeneConstraint<Sequence> sequences = sequenceBuilder.toConstraint();
    GeneConstraint<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patterns = patternBuilder.toConstraint();

    CategoryConstraint constraint = new CategoryConstraint(
      keywords, sequences, patterns, null, null);

    GeneticCategory category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    assertTrue("add new keyword", category.getKeywords().contains(new Keyword("added", 42, true)));
    assertTrue("add new sequence", category.getSequences().contains(new Sequence("added", 42, 3, true, true)));
    assertTrue("add new pattern", category.getPatterns().contains(new Pattern("added", 42)));

    // Re-forces the names added above with value 42. The expected result shows fixed constraint
    // values replacing genes that were added directly, just as they replace reused ones.
    keywordBuilder.addForcedFixedGene(new Keyword("word1", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("sequence1", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("pattern1", 42));

    keywords = keywordBuilder.toConstraint();
    sequences = sequenceBuilder.toConstraint();
    patterns = patternBuilder.toConstraint();

    constraint = new CategoryConstraint(keywords, sequences, patterns, null, null);

    category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    assertTrue("re-add keyword", category.getKeywords().contains(new Keyword("word1", 42, true)));
    assertTrue("re-add sequence", category.getSequences().contains(new Sequence("sequence1", 42, 3, true, true)));
    assertTrue("re-add pattern", category.getPatterns().contains(new Pattern("pattern1", 42)));
  }

  /**
   * Unfixed forced genes: the constraint names a gene but leaves its value to the generator, and
   * an existing gene of that name must be kept as it is.
   */
  public void testAddUnfixedConstraintWithReuse() throws TaxonomyException
  {
    GeneticCategoryBuilder categoryBuilder = new GeneticCategoryBuilder(ID, "Name");
    categoryBuilder.reuseAll(CATEGORY);

    GeneConstraintBuilder<Keyword> keywordBuilder = new GeneConstraintBuilder<Keyword>();
    GeneConstraintBuilder<Sequence> sequenceBuilder = new GeneConstraintBuilder<Sequence>();
    GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patternBuilder
      = new GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern>();

    // These constructors omit the value that the fixed tests pass explicitly. The Sequence keeps
    // its other number (2) and its two flags.
    keywordBuilder.addForcedGene(new Keyword("added", false));
    sequenceBuilder.addForcedGene(new Sequence("added", 2, false, false));
    patternBuilder.addForcedGene(new Pattern("added"));

    GeneConstraint<Keyword> keywords = keywordBuilder.toConstraint();
    GeneConstraint<Sequence> sequences = sequenceBuilder.toConstraint();
    GeneConstraint<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patterns = patternBuilder.toConstraint();

    CategoryConstraint constraint = new CategoryConstraint(
      keywords, sequences, patterns, null, null);

    GeneticCategory category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // Each value comes from GENERATOR. For example, Sequence("added", 2, false, false) is expected
    // back as Sequence("added", 10, 2, false, false), with 10 inserted and the rest unchanged.
    assertTrue("add new keyword", category.getKeywords().contains(new Keyword("added", 10, false)));
    assertTrue("add new sequence", category.getSequences().contains(new Sequence("added", 10, 2, false, false)));
    assertTrue("add new pattern", category.getPatterns().contains(new Pattern("added", 10)));

    // Forces names that already exist, with flags and numbers that differ from the fixture (true,
    // 8), to show they are not applied.
    keywordBuilder.addForcedGene(new Keyword("word1", true));
    sequenceBuilder.addForcedGene(new Sequence("sequence1", 8, true, true));
    patternBuilder.addForcedGene(new Pattern("pattern1"));

    keywords = keywordBuilder.toConstraint();
    sequences = sequenceBuilder.toConstraint();
    patterns = patternBuilder.toConstraint();

    constraint = new CategoryConstraint(keywords, sequences, patterns, null, null);

    category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // The expected genes are the fixture's originals (word1 weight 1, sequence1 2/2, pattern1 10),
    // not generated or forced values. So an unfixed forced gene does not replace a gene the
    // builder already holds.
    assertTrue("re-add keyword", category.getKeywords().contains(new Keyword("word1", 1, false)));
    assertTrue("re-add sequence", category.getSequences().contains(new Sequence("sequence1", 2, 2, false, false)));
    assertTrue("re-add pattern", category.getPatterns().contains(new Pattern("pattern1", 10)));
  }

  /**
   * Unfixed forced genes on a builder with thresholds only. Every forced name is new, so each must
   * be created with a generated value.
   */
  public void testAddUnfixedConstraintWithEmpty() throws TaxonomyException
  {
    GeneticCategoryBuilder categoryBuilder = new GeneticCategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);

    GeneConstraintBuilder<Keyword> keywordBuilder = new GeneConstraintBuilder<Keyword>();
    GeneConstraintBuilder<Sequence> sequenceBuilder = new GeneConstraintBuilder<Sequence>();
    GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patternBuilder
      = new GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern>();

    // Flags are set to true here so the expected result shows they are carried over while only the
    // missing value is generated.
    keywordBuilder.addForcedGene(new Keyword("added", true));
    sequenceBuilder.addForcedGene(new Sequence("added", 2, true, true));
    patternBuilder.addForcedGene(new Pattern("added"));

    GeneConstraint<Keyword> keywords = keywordBuilder.toConstraint();
    GeneConstraint<Sequence> sequences = sequenceBuilder.toConstraint();
    GeneConstraint<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patterns = patternBuilder.toConstraint();

    CategoryConstraint constraint = new CategoryConstraint(
      keywords, sequences, patterns, null, null);

    GeneticCategory category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // Expects weight 10 from GENERATOR with the forced flags kept, for example Keyword("added",
    // true) becoming Keyword("added", 10, true).
    assertTrue("add new keyword", category.getKeywords().contains(new Keyword("added", 10, true)));
    assertTrue("add new sequence", category.getSequences().contains(new Sequence("added", 10, 2, true, true)));
    assertTrue("add new pattern", category.getPatterns().contains(new Pattern("added", 10)));
  }

  /**
   * Unfixed forced genes where the existing genes were added one by one instead of reused. New
   * names get generated values and existing names keep their added values.
   */
  public void testAddUnfixedConstraintWithAdded() throws TaxonomyException
  {
    GeneticCategoryBuilder categoryBuilder = new GeneticCategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);
    // Same values as the fixture's first keyword, sequence and pattern, so the later re-add
    // assertions expect exactly these.
    categoryBuilder.addKeyword(new Keyword("word1", 1, false));
    categoryBuilder.addSequence(new Sequence("sequence1", 2, 2, false, false));
    categoryBuilder.addPattern(new Pattern("pattern1", 10));

    GeneConstraintBuilder<Keyword> keywordBuilder = new GeneConstraintBuilder<Keyword>();
    GeneConstraintBuilder<Sequence> sequenceBuilder = new GeneConstraintBuilder<Sequence>();
    GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patternBuilder
      = new GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern>();

    keywordBuilder.addForcedGene(new Keyword("added", true));
    sequenceBuilder.addForcedGene(new Sequence("added", 2, true, true));
    patternBuilder.addForcedGene(new Pattern("added"));

    GeneConstraint<Keyword> keywords = keywordBuilder.toConstraint();
    GeneConstraint<Sequence> sequences = sequenceBuilder.toConstraint();
    GeneConstraint<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patterns = patternBuilder.toConstraint();

    CategoryConstraint constraint = new CategoryConstraint(
      keywords, sequences, patterns, null, null);

    GeneticCategory category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    assertTrue("add new keyword", category.getKeywords().contains(new Keyword("added", 10, true)));
    assertTrue("add new sequence", category.getSequences().contains(new Sequence("added", 10, 2, true, true)));
    assertTrue("add new pattern", category.getPatterns().contains(new Pattern("added", 10)));

    // Differing flags and numbers are forced again for existing names. Because the genes are
    // unfixed, these must not override what was added above.
    keywordBuilder.addForcedGene(new Keyword("word1", true));
    sequenceBuilder.addForcedGene(new Sequence("sequence1", 8, true, true));
    patternBuilder.addForcedGene(new Pattern("pattern1"));

    keywords = keywordBuilder.toConstraint();
    sequences = sequenceBuilder.toConstraint();
    patterns = patternBuilder.toConstraint();

    constraint = new CategoryConstraint(keywords, sequences, patterns, null, null);

    category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // Expects the values given to addKeyword, addSequence and addPattern above, unchanged by the
    // forced gene.
    assertTrue("re-add keyword", category.getKeywords().contains(new Keyword("word1", 1, false)));
    assertTrue("re-add sequence", category.getSequences().contains(new Sequence("sequence1", 2, 2, false, false)));
    assertTrue("re-add pattern", category.getPatterns().contains(new Pattern("pattern1", 10)));
  }

  /**
   * An inhibited name that the builder does not hold must not stop other genes from being added by
   * the same constraint.
   */
  public void testAddInhibitedConstraintWithEmpty() throws TaxonomyException
  {
    GeneticCategoryBuilder categoryBuilder = new GeneticCategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);

    GeneConstraintBuilder<Keyword> keywordBuilder = new GeneConstraintBuilder<Keyword>();
    GeneConstraintBuilder<Sequence> sequenceBuilder = new GeneConstraintBuilder<Sequence>();
    GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patternBuilder
      = new GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern>();

    // Inhibits the name "inhibited" for each gene kind. The builder holds no gene of that name.
    keywordBuilder.addInhibitedGene("inhibited");
    sequenceBuilder.addInhibitedGene("inhibited");
    patternBuilder.addInhibitedGene("inhibited");

    // Fixed forced genes with the fixture's own values, added alongside the inhibition.
    keywordBuilder.addForcedFixedGene(new Keyword("word1", 1, false));
    sequenceBuilder.addForcedFixedGene(new Sequence("sequence1", 2, 2, false, false));
    patternBuilder.addForcedFixedGene(new Pattern("pattern1", 10));

    GeneConstraint<Keyword> keywords = keywordBuilder.toConstraint();
    GeneConstraint<Sequence> sequences = sequenceBuilder.toConstraint();
    GeneConstraint<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patterns = patternBuilder.toConstraint();

    CategoryConstraint constraint = new CategoryConstraint(
      keywords, sequences, patterns, null, null);

    GeneticCategory category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // Each forced gene is expected with exactly its forced values, showing the inhibited name
    // removed nothing else.
    assertTrue("add keyword with inhibited", category.getKeywords().contains(new Keyword("word1", 1, false)));
    assertTrue("add sequence with inhibited", category.getSequences().contains(new Sequence("sequence1", 2, 2, false, false)));
    assertTrue("add pattern with inhibited", category.getPatterns().contains(new Pattern("pattern1", 10)));
  }

  /**
   * Every gene the builder holds has an inhibited name, so applying the constraint must leave the
   * category with no genes.
   */
  public void testAddInhibitedConstraintWithAdded() throws TaxonomyException
  {
    GeneticCategoryBuilder categoryBuilder = new GeneticCategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);
    // Keyword and sequence both use the name "inhibited". The two patterns use distinct names, so
    // each needs its own inhibition.
    categoryBuilder.addKeyword(new Keyword("inhibited", 10, false));
    categoryBuilder.addSequence(new Sequence("inhibited", 10, 3, false, false));
    categoryBuilder.addPattern(new Pattern("inhibited1", 10));
    categoryBuilder.addPattern(new Pattern("inhibited2", 10));

    GeneConstraintBuilder<Keyword> keywordBuilder = new GeneConstraintBuilder<Keyword>();
    GeneConstraintBuilder<Sequence> sequenceBuilder = new GeneConstraintBuilder<Sequence>();
    GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patternBuilder
      = new GeneConstraintBuilder<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern>();

    keywordBuilder.addInhibitedGene("inhibited");
    // Inhibits a name the builder never received. The test expects this to be accepted without a
    // TaxonomyException.
    keywordBuilder.addInhibitedGene("unused");
    sequenceBuilder.addInhibitedGene("inhibited");
    patternBuilder.addInhibitedGene("inhibited1");
    patternBuilder.addInhibitedGene("inhibited2");

    GeneConstraint<Keyword> keywords = keywordBuilder.toConstraint();
    GeneConstraint<Sequence> sequences = sequenceBuilder.toConstraint();
    GeneConstraint<com.seldevia.cis.genyvv.genetic.taxonomy.Pattern> patterns = patternBuilder.toConstraint();

    CategoryConstraint constraint = new CategoryConstraint(
      keywords, sequences, patterns, null, null);

    GeneticCategory category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // isBlank is expected to be true once all four genes are removed by inhibition. A gene left
    // behind by any one inhibition would fail this.
    assertTrue("inhibited constraint", category.isBlank());
  }

  /**
   * A constraint that carries only thresholds must replace the reused ones (10 and 20) with its
   * own (90 and 95).
   */
  public void testThresholdConstraint() throws TaxonomyException
  {
    GeneticCategoryBuilder categoryBuilder = new GeneticCategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);

    Threshold candidate = new Threshold(90);
    Threshold target = new Threshold(95);

    // Null gene constraints are passed for all three kinds, so toCategory must accept a
    // CategoryConstraint that sets no gene constraints.
    CategoryConstraint constraint = new CategoryConstraint(null, null, null, candidate, target);
    GeneticCategory category = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // Compares with getCandidateThresholdGene and getTargetThresholdGene, expecting values equal
    // to the constraint's thresholds, not the fixture's 10 and 20.
    assertEquals("candidate", candidate, category.getCandidateThresholdGene());
    assertEquals("target", target, category.getTargetThresholdGene());
  }

}
