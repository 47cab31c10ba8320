package com.seldevia.cis.yvv.internal.matching;

import com.seldevia.cis.yvv.internal.taxo.impl.HitArray;
import com.seldevia.cis.yvv.internal.taxo.impl.KeywordAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.PhraseAtomImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is responsible for updating the atom hits of phrases, from the hits of the keywords
 * composing them. It must be called after the WordMatcher has set the keyword hits.
 * <p/>
 * An ordered phrase matches when its words come in the phrase order, each at most proximity
 * positions after the previous one (proximity 1 means adjacent). An unordered phrase matches when
 * its words come in any order within a span of (words - 1) * proximity positions. A word position
 * is used by one match of a phrase at most. A match is reported at its lowest position.
 */
public class PhraseMatcher {

	/**
	 * The phrases whose keywords are matched on the word surface
	 */
	private final Collection<PhraseAtomImpl> m_phrases;

	/**
	 * The phrases whose keywords are matched on the word stems
	 */
	private final Collection<PhraseAtomImpl> m_phraseStems;

	/**
	 * Creates a new PhraseMatcher
	 * @param phrases the phrases without stemming
	 * @param phraseStems the phrases with stemming
	 */
	public PhraseMatcher(final Collection<PhraseAtomImpl> phrases, final Collection<PhraseAtomImpl> phraseStems) {
		assert (phrases != null);
		assert (phraseStems != null);
		m_phrases = phrases;
		m_phraseStems = phraseStems;
	}

	/**
	 * Adds the hits of every phrase to the atom hits, in ascending position order.
	 * @param atomHits the atom hits, holding the keyword hits
	 */
	public void matchPhrases(final HitArray atomHits) {
		for (PhraseAtomImpl phrase : m_phrases) {
			matchPhrase(phrase, atomHits);
		}
		for (PhraseAtomImpl phrase : m_phraseStems) {
			matchPhrase(phrase, atomHits);
		}
	}

	private static void matchPhrase(final PhraseAtomImpl phrase, final HitArray atomHits) {
		final List<KeywordAtomImpl> keywords = phrase.getPhraseKeywords();
		final int[][] keywordHits = new int[keywords.size()][];
		for (int i = 0; i < keywordHits.length; i++) {
			final List<Integer> hitList = atomHits.getHitListAtIndex(keywords.get(i).getAtomIndex());
			// a keyword that never occurs: no match
			if (hitList == null) {
				return;
			}
			keywordHits[i] = toArray(hitList);
		}

		final Set<Integer> usedPositions = new HashSet<Integer>();
		if (phrase.isOrdered()) {
			final int[] match = new int[keywordHits.length];
			for (int start : keywordHits[0]) {
				if (usedPositions.contains(start)) {
					continue;
				}
				match[0] = start;
				if (matchOrdered(keywordHits, 1, match, phrase.getProximity(), usedPositions)) {
					for (int position : match) {
						usedPositions.add(position);
					}
					atomHits.addHit(phrase.getAtomIndex(), start);
				}
			}
		}
		else {
			final TreeSet<Integer> starts = new TreeSet<Integer>();
			for (int[] hits : keywordHits) {
				for (int position : hits) {
					starts.add(position);
				}
			}
			final int span = (keywordHits.length - 1) * phrase.getProximity();
			for (int start : starts) {
				if (usedPositions.contains(start)) {
					continue;
				}
				final List<Integer> match = matchUnordered(keywordHits, start, start + span, usedPositions);
				if (match != null) {
					usedPositions.addAll(match);
					atomHits.addHit(phrase.getAtomIndex(), start);
				}
			}
		}
	}

	/**
	 * Finds positions for the keywords from index on, each after the previous one and at most
	 * proximity positions away from it, trying the nearest positions first.
	 * @return true if every keyword got a position in match
	 */
	private static boolean matchOrdered(final int[][] keywordHits, final int index, final int[] match,
			final int proximity, final Set<Integer> usedPositions) {
		if (index == keywordHits.length) {
			return true;
		}
		final int previous = match[index - 1];
		for (int position : keywordHits[index]) {
			if (position <= previous || usedPositions.contains(position)) {
				continue;
			}
			if (position > previous + proximity) {
				break;
			}
			match[index] = position;
			if (matchOrdered(keywordHits, index + 1, match, proximity, usedPositions)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives each keyword its own free position within [start, end], start being one of them.
	 * Keywords of the same atom share their hits, so the earliest free ones are taken.
	 * @return the matched positions, or null if some keyword has none
	 */
	private static List<Integer> matchUnordered(final int[][] keywordHits, final int start, final int end, final Set<Integer> usedPositions) {
		final List<Integer> match = new ArrayList<Integer>(keywordHits.length);
		// the start goes to the first keyword having a hit there
		int startKeyword = -1;
		for (int i = 0; i < keywordHits.length && startKeyword == -1; i++) {
			if (contains(keywordHits[i], start)) {
				startKeyword = i;
				match.add(start);
			}
		}
		for (int i = 0; i < keywordHits.length; i++) {
			if (i == startKeyword) {
				continue;
			}
			int found = -1;
			for (int position : keywordHits[i]) {
				if (position > end) {
					break;
				}
				if (position >= start && !usedPositions.contains(position) && !match.contains(position)) {
					found = position;
					break;
				}
			}
			if (found == -1) {
				return null;
			}
			match.add(found);
		}
		return match;
	}

	private static boolean contains(final int[] positions, final int position) {
		for (int p : positions) {
			if (p == position) {
				return true;
			}
		}
		return false;
	}

	private static int[] toArray(final List<Integer> hitList) {
		final int[] hits = new int[hitList.size()];
		int i = 0;
		for (int hit : hitList) {
			hits[i++] = hit;
		}
		return hits;
	}
}
