/*
 * Checks that Category equality and hash codes depend on the content of keywords, sequences and
 * patterns, not on array order or object identity. Each test builds three categories that share
 * one identifier, name and thresholds. The second has the first's keywords and patterns reversed
 * and an equal sequence. The third matches the second except that its sequence is "b a" instead of
 * "a b".
 */
package com.seldevia.cis.genyvv.taxonomy;

import com.seldevia.cis.utiltest.GenyvvTestCase;

/**
 * Test cases for Category
 *
 */
public class TestCategory
extends GenyvvTestCase
{
  public void testEquals()
  {
    Keyword[] kl1 = new Keyword[] { new Keyword("word1",1,false), new Keyword("word2",2,false) };
    Keyword[] kl2 = new Keyword[] { new Keyword("word2",2,false), new Keyword("word1",1,false) };
    Keyword[] kl3 = new Keyword[] { new Keyword("word2",2,false), new Keyword("word1",1,false) };
    Sequence[] sl1 = { new Sequence("a b",2,2,false,false) };
    Sequence[] sl2 = { new Sequence("a b",2,2,false,false) };
    Sequence[] sl3 = { new Sequence("b a",2,2,false,false) };
    Pattern[] pl1 = { new Pattern("pattern1", 10), new Pattern("pattern2", 20) };
    Pattern[] pl2 = { new Pattern("pattern2", 20), new Pattern("pattern1", 10) };
    Pattern[] pl3 = { new Pattern("pattern2", 20), new Pattern("pattern1", 10) };
    CategoryIdentifier id = new DefaultCategoryIdentifier(1,true);
    Category c1 = new Category(id, "name", new Threshold(10), new Threshold(20), kl1, sl1, pl1);
    Category c2 = new Category(id, "name", new Threshold(10), new Threshold(20), kl2, sl2, pl2);
    Category c3 = new Category(id, "name", new Threshold(10), new Threshold(20), kl3, sl3, pl3);
    // These asserts confirm the categories are distinct instances, so the equality checks below
    // cannot pass through identity alone.
    assertNotSame("c1 == c2", c1, c2);
    assertNotSame("c1 == c3", c1, c3);
    assertNotSame("c2 == c3", c2, c3);
    // Expects reversed keyword and pattern order to leave the categories equal.
    assertEquals("c1 !eq c2", c1, c2);
    // Only the sequence text differs between c2 and c3, so equals must compare sequence content.
    assertFalse("c1 eq c3", c1.equals(c3));
  }

  public void testHashCode()
  {
    Keyword[] kl1 = new Keyword[] { new Keyword("word1",1,false), new Keyword("word2",2,false) };
    Keyword[] kl2 = new Keyword[] { new Keyword("word2",2,false), new Keyword("word1",1,false) };
    Keyword[] kl3 = new Keyword[] { new Keyword("word2",2,false), new Keyword("word1",1,false) };
    Sequence[] sl1 = { new Sequence("a b",2,2,false, false) };
    Sequence[] sl2 = { new Sequence("a b",2,2,false,false) };
    Sequence[] sl3 = { new Sequence("b a",2,2,false,false) };
    Pattern[] pl1 = { new Pattern("pattern1", 10), new Pattern("pattern2", 20) };
    Pattern[] pl2 = { new Pattern("pattern2", 20), new Pattern("pattern1", 10) };
    Pattern[] pl3 = { new Pattern("pattern2", 20), new Pattern("pattern1", 10) };
    CategoryIdentifier id = new DefaultCategoryIdentifier(1,true);
    Category c1 = new Category(id,"name",new Threshold(10),new Threshold(20),kl1,sl1,pl1);
    Category c2 = new Category(id,"name",new Threshold(10),new Threshold(20),kl2,sl2,pl2);
    Category c3 = new Category(id,"name",new Threshold(10),new Threshold(20),kl3,sl3,pl3);
    assertEquals("hashCode", c1.hashCode(), c2.hashCode());
    // The test requires the swapped sequence words to change the hash, which is stricter than what
    // equals alone demands.
    assertFalse("hashCode", c1.hashCode() == c3.hashCode());
  }
}
