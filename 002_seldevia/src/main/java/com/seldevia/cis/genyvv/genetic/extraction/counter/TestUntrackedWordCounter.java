/*
 * Runs the same token inputs as the tracked-counter tests against an UntrackedWordCounter. Word,
 * document and frequency results must match the tracked ones, but no sequences may be reported. As
 * before, the count helper turns "%" into documentEnded and every other token into addWord, and it
 * must finish before extract is called.
 */
package com.seldevia.cis.genyvv.genetic.extraction.counter;

import com.seldevia.cis.genyvv.genetic.extraction.ExtractedContent;
import com.seldevia.cis.genyvv.genetic.extraction.ExtractedSequence;
import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestUntrackedWordCounter extends GenyvvTestCase {
  public void testWordCount() {
    String source = "a a b c d e a a b c d %";
    WordCounter counter = new UntrackedWordCounter();
    count(counter, source);
    ExtractedContent content = counter.extract(0, 0);

    assertEquals("a", 4, content.getKeywordCount("a"));
    assertEquals("b", 2, content.getKeywordCount("b"));
    assertEquals("c", 2, content.getKeywordCount("c"));
    assertEquals("d", 2, content.getKeywordCount("d"));
    assertEquals("e", 1, content.getKeywordCount("e"));
    assertEquals("f", 0, content.getKeywordCount("f"));
    assertEquals("total", 11, content.getTotalKeywordCount());
  }

  public void testDocCount() {
    String source = "a a b % a a c % b b %";
    WordCounter counter = new UntrackedWordCounter();
    count(counter, source);
    ExtractedContent content = counter.extract(0, 0);
    // Three documents: "a" is in the first two, "b" is in the first and third, and "c" is only in
    // the second.
    assertEquals("a", 2, content.getKeywordDocumentCount("a"));
    assertEquals("b", 2, content.getKeywordDocumentCount("b"));
    assertEquals("c", 1, content.getKeywordDocumentCount("c"));
    assertEquals("d", 0, content.getKeywordDocumentCount("d"));
  }

  public void testWordFrequency() {
    String source = "a a a b b c %";
    WordCounter counter = new UntrackedWordCounter();
    count(counter, source);
    // The same frequencies as in the tracked test are expected here, even though extract receives
    // 0 rather than 10 as its first argument.
    ExtractedContent content = counter.extract(0, 0);
    assertEquals("a", 0.5, content.getKeywordFrequency("a"));
    assertEquals("b", 1.0/3, content.getKeywordFrequency("b"));
    assertEquals("c", 1.0/6, content.getKeywordFrequency("c"));
    assertEquals("best", 0.5, content.getKeywordBestFrequency());
  }

  public void testSequences() {
    String source = "a b a c % b a c b a % u v u v u w u x u y u z %";
    WordCounter counter = new UntrackedWordCounter();
    count(counter, source);
    ExtractedContent content = counter.extract(0, 0.5);
    ExtractedSequence[] sequences = content.getSequences();
    // The input gives the tracked counter three sequences, but this counter must return an empty
    // array even with the same 0.5 argument.
    assertEquals("sequence count", 0, sequences.length);
  }

  private void count(WordCounter counter, String source) {
    for (String word : source.split(" ")) {
      if (word.equals("%"))
        counter.documentEnded();
      else
        counter.addWord(word);
    }
  }
}
