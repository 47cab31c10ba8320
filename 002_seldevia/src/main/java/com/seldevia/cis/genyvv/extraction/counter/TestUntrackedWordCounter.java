/*
 * Runs the same inputs as the tracked counter tests against an UntrackedWordCounter. It expects
 * the same word, document and frequency results, but no extracted sequences. Each test feeds its
 * source through the count helper, where "%" ends a document, and then extracts once.
 */
package com.seldevia.cis.genyvv.extraction.counter;

import com.seldevia.cis.genyvv.extraction.ExtractedContent;
import com.seldevia.cis.genyvv.extraction.ExtractedSequence;
import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestUntrackedWordCounter
extends GenyvvTestCase
{
  public void testWordCount()
  {
    String source = "a a b c d e a a b c d %";
    WordCounter wc = new UntrackedWordCounter();
    count(wc, source);
    ExtractedContent ec = wc.extract(0, 0.);
    assertEquals("a",    4, ec.getKeywordCount("a"));
    assertEquals("b",    2, ec.getKeywordCount("b"));
    assertEquals("c",    2, ec.getKeywordCount("c"));
    assertEquals("d",    2, ec.getKeywordCount("d"));
    assertEquals("e",    1, ec.getKeywordCount("e"));
    assertEquals("f",    0, ec.getKeywordCount("f"));
    // Eleven words in total, because the closing % is never counted as a word.
    assertEquals("total",      11, ec.getTotalKeywordCount());
  }

  public void testDocCount()
  {
    String source = "a a b % a a c % b b %";
    WordCounter wc = new UntrackedWordCounter();
    count(wc, source);
    ExtractedContent ec = wc.extract(0, 0.);
    assertEquals("a",    2, ec.getKeywordDocumentCount("a"));
    assertEquals("b",    2, ec.getKeywordDocumentCount("b"));
    assertEquals("c",    1, ec.getKeywordDocumentCount("c"));
    assertEquals("d",    0, ec.getKeywordDocumentCount("d"));
  }

  public void testWordFrequency()
  {
    String source = "a a a b b c %";
    WordCounter wc = new UntrackedWordCounter();
    count(wc, source);
    ExtractedContent ec = wc.extract(0, 0.);
    // Frequencies are counts over the 6 words of the single document: 3/6, 2/6 and 1/6, with 0.5
    // as the best.
    assertEquals("a",    (Object) 0.5,  (Object) ec.getKeywordFrequency("a"));
    assertEquals("b",    (Object) (1/3.), (Object) ec.getKeywordFrequency("b"));
    assertEquals("c",    (Object) (1/6.), (Object) ec.getKeywordFrequency("c"));
    assertEquals("best", (Object) 0.5,  (Object) ec.getKeywordBestFrequency());
  }

  public void testSequences()
  {
    String source = "a b a c % b a c b a % u v u v u w u x u y u z %";
    WordCounter wc = new UntrackedWordCounter();
    count(wc, source);
    ExtractedContent ec = wc.extract(0, .5);
    ExtractedSequence[] es = ec.getSequences();
    // With this input and the .5 argument the tracked counter yields three sequences, but this
    // counter is expected to report none.
    assertEquals("sequence count", 0, es.length);
  }

  private void count(WordCounter wc, String source)
  {
    // The "%" marker ends a document and is never passed to addWord.
    for (String w : source.split(" "))
    {
      if (w.equals("%")) wc.documentEnded();
      else               wc.addWord(w);
    }
  }
}
