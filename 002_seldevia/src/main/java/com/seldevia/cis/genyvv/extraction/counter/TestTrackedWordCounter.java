/*
 * Feeds space-separated tokens into a TrackedWordCounter and checks the ExtractedContent it
 * returns: word counts, per-document counts, frequencies and adjacent-word sequences. Each test
 * builds a fresh counter, runs the shared count helper over its source, and then calls extract
 * once before reading any results.
 */
package com.seldevia.cis.genyvv.extraction.counter;

import com.seldevia.cis.genyvv.extraction.ExtractedContent;
import com.seldevia.cis.genyvv.extraction.ExtractedSequence;
import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestTrackedWordCounter
  extends GenyvvTestCase
{
  public void testWordCount()
  {
    String source = "a a b c d e a a b c d %";
    WordCounter wc = new TrackedWordCounter();
    count(wc, source);
    ExtractedContent ec = wc.extract(0, 0.);
    assertEquals("a",    4, ec.getKeywordCount("a"));
    assertEquals("b",    2, ec.getKeywordCount("b"));
    assertEquals("c",    2, ec.getKeywordCount("c"));
    assertEquals("d",    2, ec.getKeywordCount("d"));
    assertEquals("e",    1, ec.getKeywordCount("e"));
    assertEquals("f",    0, ec.getKeywordCount("f"));
    // The total is 11 because it counts every non-marker token and leaves out the closing %.
    assertEquals("total",      11, ec.getTotalKeywordCount());
  }

  public void testDocCount()
  {
    String source = "a a b % a a c % b b %";
    WordCounter wc = new TrackedWordCounter();
    count(wc, source);
    ExtractedContent ec = wc.extract(0, 0.);
    // Documents are split at %: "a" occurs in documents one and two, and "b" in one and three, so
    // each counts 2 despite repeats.
    assertEquals("a",    2, ec.getKeywordDocumentCount("a"));
    assertEquals("b",    2, ec.getKeywordDocumentCount("b"));
    assertEquals("c",    1, ec.getKeywordDocumentCount("c"));
    assertEquals("d",    0, ec.getKeywordDocumentCount("d"));
  }

  public void testWordFrequency()
  {
    String source = "a a a b b c %";
    WordCounter wc = new TrackedWordCounter();
    count(wc, source);
    ExtractedContent ec = wc.extract(10, 0.);
    // Frequency is a word's count over the 6 words: a is 3/6, b is 2/6 and c is 1/6, and the best
    // frequency is the largest of these.
    assertEquals("a",    (Object) 0.5,  (Object) ec.getKeywordFrequency("a"));
    assertEquals("b",    (Object) (1/3.), (Object) ec.getKeywordFrequency("b"));
    assertEquals("c",    (Object) (1/6.), (Object) ec.getKeywordFrequency("c"));
    assertEquals("best", (Object) 0.5,  (Object) ec.getKeywordBestFrequency());
  }

  public void testSequences()
  {
    String source = "a b a c % b a c b a % u v u v u w u x u y u z %";
    WordCounter wc = new TrackedWordCounter();
    count(wc, source);
    ExtractedContent ec = wc.extract(0, .5);
    ExtractedSequence[] es = ec.getSequences();
    assertEquals("sequence count", 3, es.length);
    // Adjacent pairs are counted per document: "b a" appears once in the first and twice in the
    // second, giving 3, and "a c" once in each, giving 2.
    assertEquals("ba", 3, ec.getSequenceCount("b a"));
    assertEquals("ac", 2, ec.getSequenceCount("a c"));
    assertEquals("vu", 2, ec.getSequenceCount("v u"));
    assertEquals("uv", 0, ec.getSequenceCount("u v"));
  }

  private void count(WordCounter wc, String source)
  {
    // Splits on single spaces, and a "%" token closes the current document instead of being added
    // as a word. Every source ends with one, so the last document is closed before extract.
    for (String w : source.split(" "))
    {
      if (w.equals("%")) wc.documentEnded();
      else               wc.addWord(w);
    }
  }
}
