/*
 * Checks GeneticCategory equality and hashing using three categories that share an identifier, a
 * name and both thresholds. c1 and c2 hold the same keywords and patterns in opposite array
 * orders, so equals and hashCode must ignore that order. c3 matches c2 in keyword and pattern
 * order but has sequence "b a" instead of "a b". Its inequality shows that the sequence text
 * affects both results.
 */
package com.seldevia.cis.genyvv.genetic.taxonomy;

import com.seldevia.cis.genyvv.taxonomy.Category;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.DefaultCategoryIdentifier;
import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestGeneticCategory extends GenyvvTestCase {
  public void testEquals() {
    // Reversing the keyword and pattern order between k1/p1 and k2/p2 is what makes equality
    // order-independent for those arrays.
    Keyword[] k1 = {new Keyword("word1", 1, false), new Keyword("word2", 2, false)};
    Keyword[] k2 = {new Keyword("word2", 2, false), new Keyword("word1", 1, false)};
    Keyword[] k3 = {new Keyword("word2", 2, false), new Keyword("word1", 1, false)};
    Sequence[] s1 = {new Sequence("a b", 2, 2, false, false)};
    Sequence[] s2 = {new Sequence("a b", 2, 2, false, false)};
    // "b a" is the only difference between c3 and c2, since k3 and p3 repeat k2 and p2 exactly.
    Sequence[] s3 = {new Sequence("b a", 2, 2, false, false)};
    Pattern[] p1 = {new Pattern("pattern1", 10), new Pattern("pattern2", 20)};
    Pattern[] p2 = {new Pattern("pattern2", 20), new Pattern("pattern1", 10)};
    Pattern[] p3 = {new Pattern("pattern2", 20), new Pattern("pattern1", 10)};

    CategoryIdentifier id  = new DefaultCategoryIdentifier(1, true);
    Category c1 = new GeneticCategory(id, "name", new Threshold(10), new Threshold(20), k1, s1, p1);
    Category c2 = new GeneticCategory(id, "name", new Threshold(10), new Threshold(20), k2, s2, p2);
    Category c3 = new GeneticCategory(id, "name", new Threshold(10), new Threshold(20), k3, s3, p3);

    // These checks ensure the later equality holds between distinct instances, not through object
    // identity.
    assertNotSame("c1 == c2", c1, c2);
    assertNotSame("c1 == c3", c1, c3);
    assertNotSame("c2 == c3", c2, c3);

    assertEquals("c1 !eq c2", c1, c2);
    assertFalse("c1 eq c3", c1.equals(c3));
  }

  public void testHashCode() {
    Keyword[] k1 = {new Keyword("word1", 1, false), new Keyword("word2", 2, false)};
    Keyword[] k2 = {new Keyword("word2", 2, false), new Keyword("word1", 1, false)};
    Keyword[] k3 = {new Keyword("word2", 2, false), new Keyword("word1", 1, false)};
    Sequence[] s1 = {new Sequence("a b", 2, 2, false, false)};
    Sequence[] s2 = {new Sequence("a b", 2, 2, false, false)};
    Sequence[] s3 = {new Sequence("b a", 2, 2, false, false)};
    Pattern[] p1 = {new Pattern("pattern1", 10), new Pattern("pattern2", 20)};
    Pattern[] p2 = {new Pattern("pattern2", 20), new Pattern("pattern1", 10)};
    Pattern[] p3 = {new Pattern("pattern2", 20), new Pattern("pattern1", 10)};

    CategoryIdentifier id  = new DefaultCategoryIdentifier(1, true);
    Category c1 = new GeneticCategory(id, "name", new Threshold(10), new Threshold(20), k1, s1, p1);
    Category c2 = new GeneticCategory(id, "name", new Threshold(10), new Threshold(20), k2, s2, p2);
    Category c3 = new GeneticCategory(id, "name", new Threshold(10), new Threshold(20), k3, s3, p3);

    assertEquals("hashCode", c1.hashCode(), c2.hashCode());
    // Unequal objects are not required to have different hashes in general, so this assertion
    // fixes the behaviour for these particular values.
    assertFalse("hashCode", c1.hashCode() == c3.hashCode());
  }
}
