/*
 * Feeds space-separated tokens to a TrackedWordCounter and checks the ExtractedContent that
 * extract returns: word counts, per-document counts, frequencies and adjacent-word sequences. The
 * count helper must process the whole source before extract is called.
 */
package com.seldevia.cis.genyvv.genetic.extraction.counter;

import com.seldevia.cis.genyvv.genetic.extraction.ExtractedContent;
import com.seldevia.cis.genyvv.genetic.extraction.ExtractedSequence;
import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestTrackedWordCounter extends GenyvvTestCase {
  public void testWordCount() {
    String source = "a a b c d e a a b c d %";
    WordCounter counter = new TrackedWordCounter();
    count(counter, source);
    ExtractedContent content = counter.extract(0, 0);

    assertEquals("a", 4, content.getKeywordCount("a"));
    assertEquals("b", 2, content.getKeywordCount("b"));
    assertEquals("c", 2, content.getKeywordCount("c"));
    assertEquals("d", 2, content.getKeywordCount("d"));
    assertEquals("e", 1, content.getKeywordCount("e"));
    assertEquals("f", 0, content.getKeywordCount("f"));
    // The eleven tokens before the single "%" are all counted, but the marker itself is not, so
    // the total is 11.
    assertEquals("total", 11, content.getTotalKeywordCount());
  }

  public void testDocCount() {
    String source = "a a b % a a c % b b %";
    WordCounter counter = new TrackedWordCounter();
    count(counter, source);
    ExtractedContent content = counter.extract(0, 0);
    // Repeats within one document count once: "a" appears twice in each of the first two documents
    // and still yields 2.
    assertEquals("a", 2, content.getKeywordDocumentCount("a"));
    assertEquals("b", 2, content.getKeywordDocumentCount("b"));
    assertEquals("c", 1, content.getKeywordDocumentCount("c"));
    assertEquals("d", 0, content.getKeywordDocumentCount("d"));
  }

  public void testWordFrequency() {
    String source = "a a a b b c %";
    WordCounter counter = new TrackedWordCounter();
    count(counter, source);
    ExtractedContent content = counter.extract(10, 0);
    // All six words are in one document, so "a" gives 3/6 = 0.5, and the best frequency equals
    // this largest value.
    assertEquals("a", 0.5, content.getKeywordFrequency("a"));
    assertEquals("b", 1.0/3, content.getKeywordFrequency("b"));
    assertEquals("c", 1.0/6, content.getKeywordFrequency("c"));
    assertEquals("best", 0.5, content.getKeywordBestFrequency());
  }

  public void testSequences() {
    String source = "a b a c % b a c b a % u v u v u w u x u y u z %";
    WordCounter counter = new TrackedWordCounter();
    count(counter, source);
    ExtractedContent content = counter.extract(0, 0.5);
    ExtractedSequence[] sequences = content.getSequences();
    assertEquals("sequence count", 3, sequences.length);

    // "b a" occurs once in "a b a c" and twice in "b a c b a", giving 3. "a c" occurs once in each
    // of those documents, giving 2.
    assertEquals("ba", 3, content.getSequenceCount("b a"));
    assertEquals("ac", 2, content.getSequenceCount("a c"));
    assertEquals("vu", 2, content.getSequenceCount("v u"));
    // "u v" occurs twice in the third document, yet its expected count is 0.
    assertEquals("uv", 0, content.getSequenceCount("u v"));
  }

  private void count(WordCounter counter, String source) {
    // Splitting on a single space means that doubled spaces would produce empty tokens, and those
    // would be passed to addWord.
    for (String word : source.split(" ")) {
      if (word.equals("%"))
        counter.documentEnded();
      else
        counter.addWord(word);
    }
  }
}
