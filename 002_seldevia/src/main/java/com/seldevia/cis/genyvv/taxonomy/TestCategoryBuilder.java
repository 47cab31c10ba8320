/*
 * Checks that CategoryBuilder produces Category objects with the expected thresholds and keyword,
 * sequence and pattern elements. Every test starts a builder with the shared identifier and then
 * copies parts of the shared CATEGORY fixture or adds elements by hand. Most tests then build a
 * CategoryConstraint from three ConstraintBuilder instances and pass it to toCategory. The same
 * builders are often given more genes and turned into a second constraint, so one test can cover
 * both new names and names the category already holds. The GENERATOR fixture always returns 10,
 * which makes generated values easy to predict in the assertions.
 */
package com.seldevia.cis.genyvv.taxonomy;

import com.seldevia.cis.utiltest.GenyvvTestCase;

/**
 * Test the CategoryBuilder and the <code>Category</code> instances it creates.
 */
public class TestCategoryBuilder extends GenyvvTestCase {

  /**
   * Shared source category that the tests reuse or compare against; its candidate threshold is 10
   * and its target threshold is 20.
   */
  private static final Category CATEGORY;
  /**
   * Identifier shared by the fixture and every builder.
   */
  private static final CategoryIdentifier ID;
  /**
   * Generator whose value is fixed at 10. It is passed for all three generator parameters of
   * toCategory, so any value the builder generates is 10.
   */
  private static final ConfidenceGenerator GENERATOR;

  static {
    // The fixture's first entries, word1, sequence1 and pattern1, are the names that later tests
    // add again through constraints. Their values here (1, then 2 and 2, then 10) are what the
    // unfixed tests expect to survive.
    Keyword[] k1 = {new Keyword("word1", 1, false), new Keyword("word2", 2, false)};
    Sequence[] s1 = {new Sequence("sequence1", 2, 2, false, false)};
    Pattern[] p1 = {new Pattern("pattern1", 10), new Pattern("pattern2", 20)};
    // Built once in the static block so that CATEGORY and each builder in the tests hold the same
    // identifier object.
    ID = new DefaultCategoryIdentifier(1, true);
    // The two Threshold values 10 and 20 differ from the 90 and 95 used in
    // testThresholdConstraint, so an override by the constraint can be seen.
    CATEGORY = new Category(ID, "name", new Threshold(10), new Threshold(20), k1, s1, p1);
    // Anonymous generator that ignores all context and returns a constant; tests reading the value
    // 10 in a second constructor argument depend on this constant.
    GENERATOR = new ConfidenceGenerator() {
      public int generateConfidence() {
        return 10;
      }
    };
  }

  /**
   * Test reusing of all elements.
   *
   * @throws TaxonomyException when something goes wrong.
   */
  public void testReuse() throws TaxonomyException {
    // Uses the same identifier and name as CATEGORY, so the final equality check compares
    // categories built from matching inputs.
    CategoryBuilder builder = new CategoryBuilder(ID, "name");
    // Copies every part of CATEGORY into the builder: both thresholds and all three element
    // collections.
    builder.reuseAll(CATEGORY);
    Category c = builder.toCategory();
    // assertSame, not assertEquals: reuse must hand over the very same objects, so the built
    // category shares its thresholds with CATEGORY.
    assertSame("candidate", CATEGORY.getCandidateThreshold(), c.getCandidateThreshold());
    assertSame("target", CATEGORY.getTargetThreshold(), c.getTargetThreshold());
    // The internal maps must also be the identical instances rather than copies, so changes to one
    // category's maps would show in the other.
    assertSame("keywords", CATEGORY.getInternalKeywordMap(), c.getInternalKeywordMap());
    assertSame("sequences", CATEGORY.getInternalSequenceMap(), c.getInternalSequenceMap());
    assertSame("patterns", CATEGORY.getInternalPatternMap(), c.getInternalPatternMap());
    // Beyond identity of parts, the whole category must equal the fixture.
    assertEquals("equals", CATEGORY, c);
  }

  /**
   * Test adding fixed constraint with reused elements.
   *
   * @throws TaxonomyException internal error
   */
  public void testAddFixedConstraintWithReuse() throws TaxonomyException {
    CategoryBuilder categoryBuilder = new CategoryBuilder(ID, "Name");
    // Starts from all of CATEGORY's elements, so word1, sequence1 and pattern1 already exist
    // before any constraint applies.
    categoryBuilder.reuseAll(CATEGORY);

    ConstraintBuilder<Keyword> keywordBuilder = new ConstraintBuilder<Keyword>();
    ConstraintBuilder<Sequence> sequenceBuilder = new ConstraintBuilder<Sequence>();
    ConstraintBuilder<Pattern> patternBuilder = new ConstraintBuilder<Pattern>();

    // Forced fixed genes carry complete values (42, true and so on), so the builder has nothing
    // left to generate for them.
    keywordBuilder.addForcedFixedGene(new Keyword("added", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("added", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("added", 42));

    Constraint<Keyword> keywords = keywordBuilder.toConstraint();
    Constraint<Sequence> sequences = sequenceBuilder.toConstraint();
    Constraint<Pattern> patterns = patternBuilder.toConstraint();
    // The two trailing nulls leave the thresholds out of the constraint, so the reused thresholds
    // stand.
    CategoryConstraint constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    // Builds a category from the builder's current content merged with the constraint; the builder
    // can be used again afterwards.
    Category c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);
    // The fixed gene must appear with exactly its given values; contains relies on the elements'
    // equals.
    assertTrue("add new keyword", c1.getKeywords().contains(new Keyword("added", 42, true)));
    assertTrue("add new sequence", c1.getSequences().contains(new Sequence("added", 42, 3, true, true)));
    assertTrue("add new pattern", c1.getPatterns().contains(new Pattern("added", 42)));

    // The same constraint builders get a second gene whose name matches an element already reused
    // from CATEGORY, now with different values.
    keywordBuilder.addForcedFixedGene(new Keyword("word1", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("sequence1", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("pattern1", 42));

    // Rebuilt constraints come from builders that already hold the "added" genes as well.
    keywords = keywordBuilder.toConstraint();
    sequences = sequenceBuilder.toConstraint();
    patterns = patternBuilder.toConstraint();
    constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    // Second build from the same category builder, now with the larger constraint.
    c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // For a fixed gene that matches an existing name, the gene's values win: word1 must now be
    // (42, true), not the fixture's (1, false).
    assertTrue("re-add keyword", c1.getKeywords().contains(new Keyword("word1", 42, true)));
    assertTrue("re-add sequence", c1.getSequences().contains(new Sequence("sequence1", 42, 3, true, true)));
    assertTrue("re-add pattern", c1.getPatterns().contains(new Pattern("pattern1", 42)));
  }

  /**
   * Test adding fixed constraint without existing elements.
   *
   * @throws TaxonomyException internal error
   */
  public void testAddFixedConstraintWithEmpty() throws TaxonomyException {
    CategoryBuilder categoryBuilder = new CategoryBuilder(ID, "Name");
    // Only the thresholds are reused here; the builder holds no keywords, sequences or patterns
    // before the constraint is applied.
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);

    ConstraintBuilder<Keyword> keywordBuilder = new ConstraintBuilder<Keyword>();
    ConstraintBuilder<Sequence> sequenceBuilder = new ConstraintBuilder<Sequence>();
    ConstraintBuilder<Pattern> patternBuilder = new ConstraintBuilder<Pattern>();

    // Same forced fixed genes as the reuse test, so only the starting content of the category
    // differs.
    keywordBuilder.addForcedFixedGene(new Keyword("added", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("added", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("added", 42));

    Constraint<Keyword> keywords = keywordBuilder.toConstraint();
    Constraint<Sequence> sequences = sequenceBuilder.toConstraint();
    Constraint<Pattern> patterns = patternBuilder.toConstraint();
    CategoryConstraint constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    // Fixed genes must be added even when the category starts with no elements.
    Category c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);
    assertTrue("add new keyword", c1.getKeywords().contains(new Keyword("added", 42, true)));
    assertTrue("add new sequence", c1.getSequences().contains(new Sequence("added", 42, 3, true, true)));
    assertTrue("add new pattern", c1.getPatterns().contains(new Pattern("added", 42)));
  }

  /**
   * Test adding fixed constraint with explicitly added elements.
   *
   * @throws TaxonomyException internal error
   */
  public void testAddFixedConstraintWithAdded() throws TaxonomyException {
    CategoryBuilder categoryBuilder = new CategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);
    // Adds by hand the same values that CATEGORY holds for its first entries, so this test mirrors
    // the reuse test without sharing CATEGORY's maps.
    categoryBuilder.addKeyword(new Keyword("word1", 1, false));
    categoryBuilder.addSequence(new Sequence("sequence1", 2, 2, false, false));
    categoryBuilder.addPattern(new Pattern("pattern1", 10));

    ConstraintBuilder<Keyword> keywordBuilder = new ConstraintBuilder<Keyword>();
    ConstraintBuilder<Sequence> sequenceBuilder = new ConstraintBuilder<Sequence>();
    ConstraintBuilder<Pattern> patternBuilder = new ConstraintBuilder<Pattern>();

    // Forced fixed genes for names that do not yet exist in the builder.
    keywordBuilder.addForcedFixedGene(new Keyword("added", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("added", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("added", 42));

    Constraint<Keyword> keywords = keywordBuilder.toConstraint();
    Constraint<Sequence> sequences = sequenceBuilder.toConstraint();
    Constraint<Pattern> patterns = patternBuilder.toConstraint();
    CategoryConstraint constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    Category c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);
    assertTrue("add new keyword", c1.getKeywords().contains(new Keyword("added", 42, true)));
    assertTrue("add new sequence", c1.getSequences().contains(new Sequence("added", 42, 3, true, true)));
    assertTrue("add new pattern", c1.getPatterns().contains(new Pattern("added", 42)));

    // Second round on the same constraint builders, naming the elements that were added by hand
    // above.
    keywordBuilder.addForcedFixedGene(new Keyword("word1", 42, true));
    sequenceBuilder.addForcedFixedGene(new Sequence("sequence1", 42, 3, true, true));
    patternBuilder.addForcedFixedGene(new Pattern("pattern1", 42));

    keywords = keywordBuilder.toConstraint();
    sequences = sequenceBuilder.toConstraint();
    patterns = patternBuilder.toConstraint();
    constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    // Rebuilding from the same category builder; the hand-added elements are still present in it.
    c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // As with reuse, fixed genes override hand-added elements of the same name: word1 must carry
    // 42 and true.
    assertTrue("re-add keyword", c1.getKeywords().contains(new Keyword("word1", 42, true)));
    assertTrue("re-add sequence", c1.getSequences().contains(new Sequence("sequence1", 42, 3, true, true)));
    assertTrue("re-add pattern", c1.getPatterns().contains(new Pattern("pattern1", 42)));
  }

  /**
   * Test adding unfixed constraint with reused elements.
   *
   * @throws TaxonomyException internal error
   */
  public void testAddUnfixedConstraintWithReuse() throws TaxonomyException {
    CategoryBuilder categoryBuilder = new CategoryBuilder(ID, "Name");
    // Starts again from a full copy of CATEGORY.
    categoryBuilder.reuseAll(CATEGORY);

    ConstraintBuilder<Keyword> keywordBuilder = new ConstraintBuilder<Keyword>();
    ConstraintBuilder<Sequence> sequenceBuilder = new ConstraintBuilder<Sequence>();
    ConstraintBuilder<Pattern> patternBuilder = new ConstraintBuilder<Pattern>();

    // Forced genes without a fixed value leave one value open. For the sequence, ("added", 2,
    // false, false) lacks the argument that the generator fills in.
    keywordBuilder.addForcedGene(new Keyword("added", false));
    sequenceBuilder.addForcedGene(new Sequence("added", 2, false, false));
    patternBuilder.addForcedGene(new Pattern("added"));

    Constraint<Keyword> keywords = keywordBuilder.toConstraint();
    Constraint<Sequence> sequences = sequenceBuilder.toConstraint();
    Constraint<Pattern> patterns = patternBuilder.toConstraint();
    CategoryConstraint constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    // Worked example: GENERATOR yields 10, so Keyword("added", false) must show up as
    // Keyword("added", 10, false), and Sequence("added", 2, false, false) as Sequence("added", 10,
    // 2, false, false), with the given 2 moving to the third position.
    Category c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);
    assertTrue("add new keyword", c1.getKeywords().contains(new Keyword("added", 10, false)));
    assertTrue("add new sequence", c1.getSequences().contains(new Sequence("added", 10, 2, false, false)));
    assertTrue("add new pattern", c1.getPatterns().contains(new Pattern("added", 10)));

    // These unfixed genes name existing elements and carry different values (true flags, 8 for the
    // sequence) that must not be applied.
    keywordBuilder.addForcedGene(new Keyword("word1", true));
    sequenceBuilder.addForcedGene(new Sequence("sequence1", 8, true, true));
    patternBuilder.addForcedGene(new Pattern("pattern1"));

    keywords = keywordBuilder.toConstraint();
    sequences = sequenceBuilder.toConstraint();
    patterns = patternBuilder.toConstraint();
    constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    // Rebuild with the unfixed genes for names already present in the category.
    c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // For unfixed genes the existing element wins. word1 stays (1, false) from CATEGORY, not a
    // generated 10 and not the gene's true, and sequence1 stays (2, 2, false, false) despite the
    // gene's 8 and true flags.
    assertTrue("re-add keyword", c1.getKeywords().contains(new Keyword("word1", 1, false)));
    assertTrue("re-add sequence", c1.getSequences().contains(new Sequence("sequence1", 2, 2, false, false)));
    assertTrue("re-add pattern", c1.getPatterns().contains(new Pattern("pattern1", 10)));
  }

  /**
   * Test adding unfixed constraint without existing elements.
   *
   * @throws TaxonomyException internal error
   */
  public void testAddUnfixedConstraintWithEmpty() throws TaxonomyException {
    CategoryBuilder categoryBuilder = new CategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    // Thresholds only, so every element in the result must come from the constraint.
    categoryBuilder.reuseTargetThreshold(CATEGORY);
    ConstraintBuilder<Keyword> keywordBuilder = new ConstraintBuilder<Keyword>();
    ConstraintBuilder<Sequence> sequenceBuilder = new ConstraintBuilder<Sequence>();
    ConstraintBuilder<Pattern> patternBuilder = new ConstraintBuilder<Pattern>();

    // The true flags here check that an unfixed gene's own booleans are kept when the element is
    // new.
    keywordBuilder.addForcedGene(new Keyword("added", true));
    sequenceBuilder.addForcedGene(new Sequence("added", 2, true, true));
    patternBuilder.addForcedGene(new Pattern("added"));

    Constraint<Keyword> keywords = keywordBuilder.toConstraint();
    Constraint<Sequence> sequences = sequenceBuilder.toConstraint();
    Constraint<Pattern> patterns = patternBuilder.toConstraint();
    CategoryConstraint constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    // With no existing elements the generator supplies the missing value for each gene.
    Category c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);
    // Expected value 10 comes from GENERATOR; the true flag comes from the gene itself.
    assertTrue("add new keyword", c1.getKeywords().contains(new Keyword("added", 10, true)));
    assertTrue("add new sequence", c1.getSequences().contains(new Sequence("added", 10, 2, true, true)));
    assertTrue("add new pattern", c1.getPatterns().contains(new Pattern("added", 10)));
  }

  /**
   * Test adding unfixed constraint with explicitly added elements.
   *
   * @throws TaxonomyException internal error
   */
  public void testAddUnfixedConstraintWithAdded() throws TaxonomyException {
    CategoryBuilder categoryBuilder = new CategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);
    // Hand-added copies of CATEGORY's first entries, so the unfixed re-add case is checked without
    // reuseAll.
    categoryBuilder.addKeyword(new Keyword("word1", 1, false));
    categoryBuilder.addSequence(new Sequence("sequence1", 2, 2, false, false));
    categoryBuilder.addPattern(new Pattern("pattern1", 10));

    ConstraintBuilder<Keyword> keywordBuilder = new ConstraintBuilder<Keyword>();
    ConstraintBuilder<Sequence> sequenceBuilder = new ConstraintBuilder<Sequence>();
    ConstraintBuilder<Pattern> patternBuilder = new ConstraintBuilder<Pattern>();

    // Unfixed genes for new names, to be completed by the generator.
    keywordBuilder.addForcedGene(new Keyword("added", true));
    sequenceBuilder.addForcedGene(new Sequence("added", 2, true, true));
    patternBuilder.addForcedGene(new Pattern("added"));

    Constraint<Keyword> keywords = keywordBuilder.toConstraint();
    Constraint<Sequence> sequences = sequenceBuilder.toConstraint();
    Constraint<Pattern> patterns = patternBuilder.toConstraint();
    CategoryConstraint constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    Category c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);
    // New names get the generator's 10 alongside the gene's own flags, exactly as in the empty
    // case.
    assertTrue("add new keyword", c1.getKeywords().contains(new Keyword("added", 10, true)));
    assertTrue("add new sequence", c1.getSequences().contains(new Sequence("added", 10, 2, true, true)));
    assertTrue("add new pattern", c1.getPatterns().contains(new Pattern("added", 10)));

    // Unfixed genes naming the hand-added elements, with conflicting values.
    keywordBuilder.addForcedGene(new Keyword("word1", true));
    sequenceBuilder.addForcedGene(new Sequence("sequence1", 8, true, true));
    patternBuilder.addForcedGene(new Pattern("pattern1"));

    keywords = keywordBuilder.toConstraint();
    sequences = sequenceBuilder.toConstraint();
    patterns = patternBuilder.toConstraint();
    constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);

    // Hand-added elements keep their values against unfixed genes, just as reused ones do.
    assertTrue("re-add keyword", c1.getKeywords().contains(new Keyword("word1", 1, false)));
    assertTrue("re-add sequence", c1.getSequences().contains(new Sequence("sequence1", 2, 2, false, false)));
    assertTrue("re-add pattern", c1.getPatterns().contains(new Pattern("pattern1", 10)));
  }

  /**
   * Test adding inhibited constraint.
   *
   * @throws TaxonomyException internal error
   */
  public void testAddInhibitedConstraintWithEmpty() throws TaxonomyException {
    CategoryBuilder categoryBuilder = new CategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    // Thresholds only, so no element named "inhibited" exists for the inhibition to remove.
    categoryBuilder.reuseTargetThreshold(CATEGORY);

    ConstraintBuilder<Keyword> keywordBuilder = new ConstraintBuilder<Keyword>();
    ConstraintBuilder<Sequence> sequenceBuilder = new ConstraintBuilder<Sequence>();
    ConstraintBuilder<Pattern> patternBuilder = new ConstraintBuilder<Pattern>();

    // add inhibited
    keywordBuilder.addInhibitedGene("inhibited");
    // Inhibited genes are given by name alone, with no values.
    sequenceBuilder.addInhibitedGene("inhibited");
    patternBuilder.addInhibitedGene("inhibited");

    // and add some word to check if they are added
    keywordBuilder.addForcedFixedGene(new Keyword("word1", 1, false));
    // Forced fixed genes with other names sit beside the inhibited ones in the same builders.
    sequenceBuilder.addForcedFixedGene(new Sequence("sequence1", 2, 2, false, false));
    patternBuilder.addForcedFixedGene(new Pattern("pattern1", 10));

    Constraint<Keyword> keywords =
        keywordBuilder.toConstraint();
    Constraint<Sequence> sequences = sequenceBuilder.toConstraint();
    Constraint<Pattern> patterns = patternBuilder.toConstraint();
    CategoryConstraint constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    // An inhibited name that matches nothing must not block the forced genes from being added.
    Category c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);
    assertTrue("add keyword with inhibited", c1.getKeywords().contains(new Keyword("word1", 1, false)));
    assertTrue("add sequence with inhibited", c1.getSequences().contains(new Sequence("sequence1", 2, 2, false, false)));
    assertTrue("add pattern with inhibited", c1.getPatterns().contains(new Pattern("pattern1", 10)));
  }

  /**
   * Test adding inhibited constraint.
   *
   * @throws TaxonomyException internal error
   */
  public void testAddInhibitedConstraintWithAdded() throws TaxonomyException {
    CategoryBuilder categoryBuilder = new CategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    categoryBuilder.reuseTargetThreshold(CATEGORY);
    // Each inhibited name below matches an element added here, except the keyword "unused".
    categoryBuilder.addKeyword(new Keyword("inhibited", 10, false));
    categoryBuilder.addSequence(new Sequence("inhibited", 10, 3, false, false));
    // Two patterns, each with its own name, so each needs a separate inhibited entry.
    categoryBuilder.addPattern(new Pattern("inhibited1", 10));
    categoryBuilder.addPattern(new Pattern("inhibited2", 10));

    ConstraintBuilder<Keyword> keywordBuilder = new ConstraintBuilder<Keyword>();
    ConstraintBuilder<Sequence> sequenceBuilder = new ConstraintBuilder<Sequence>();
    ConstraintBuilder<Pattern> patternBuilder = new ConstraintBuilder<Pattern>();

    // add inhibited
    keywordBuilder.addInhibitedGene("inhibited");
    // Inhibiting a name the category does not hold must neither fail nor keep other elements in
    // place.
    keywordBuilder.addInhibitedGene("unused");
    sequenceBuilder.addInhibitedGene("inhibited");
    patternBuilder.addInhibitedGene("inhibited1");
    patternBuilder.addInhibitedGene("inhibited2");

    Constraint<Keyword> keywords =
        keywordBuilder.toConstraint();
    Constraint<Sequence> sequences = sequenceBuilder.toConstraint();
    Constraint<Pattern> patterns = patternBuilder.toConstraint();
    CategoryConstraint constraint =
        new CategoryConstraint(keywords, sequences, patterns, null, null);

    // should result in an empty category
    Category c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);
    // Every element added above is inhibited and the constraint forces nothing, so the category
    // must be blank.
    assertTrue("inhibited constraint", c1.isBlank());
  }

  /**
   * Test threshold constraint.
   *
   * @throws TaxonomyException internal error
   */
  public void testThresholdConstraint() throws TaxonomyException {
    CategoryBuilder categoryBuilder = new CategoryBuilder(ID, "Name");
    categoryBuilder.reuseCandidateThreshold(CATEGORY);
    // The reused thresholds are 10 and 20; the constraint below must replace them.
    categoryBuilder.reuseTargetThreshold(CATEGORY);
    // Values picked to differ from CATEGORY's 10 and 20, so a kept reused threshold would fail the
    // assertions.
    Threshold candidate = new Threshold(90);
    Threshold target = new Threshold(95);
    // The null element constraints mean keywords, sequences and patterns are unconstrained; only
    // the two thresholds are supplied.
    CategoryConstraint constraint =
        new CategoryConstraint(null, null, null, candidate, target);
    Category c1 = categoryBuilder.toCategory(constraint, GENERATOR, GENERATOR, GENERATOR);
    // assertEquals, not assertSame: the test asks only for an equal candidate threshold, not the
    // same object.
    assertEquals("candidate", candidate, c1.getCandidateThreshold());
    assertEquals("target", target, c1.getTargetThreshold());
  }

}
