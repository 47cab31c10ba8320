package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A {@link MaskPattern} that performs matching on multiple mask patterns against an input.
 * 
 */
class ACAutomatonCompound implements MaskPattern
{
	/**
	 * Insertion order decides ties: on equal start indexes the sub-automaton added first wins.
	 */
	private Collection<MaskPattern> m_subAutomata;
	
	/**
	 * Empty constructor.
	 */
	ACAutomatonCompound()
	{
		m_subAutomata = new ArrayList<MaskPattern>(5);
	}
	
	/** Adds a mask pattern matcher. */
	public void addSubAutomaton(MaskPattern subAutomaton)
	{
		m_subAutomata.add(subAutomaton);
	}

	/** {@inheritDoc} */
	public MaskMatcher getMatcher(CharSequence input)
	{
		return new CompoundMatcher(input);
	}

	/** {@inheritDoc} */
	public String toString()
	{
		StringBuilder sBuilder = new StringBuilder(100);
		
		sBuilder.append(ACAutomatonCompound.class.getName());
		sBuilder.append("\n----------");
		
		for (MaskPattern subAutomaton : m_subAutomata)
		{
			sBuilder.append("\n- ").append(subAutomaton);
		}
		
		sBuilder.append("\n----------");
		
		return sBuilder.toString();
	}
	
	/**
	 * Merges the sub-matchers' occurrences in order of start index, always reporting the smallest
	 * pending one.
	 */
	private class CompoundMatcher implements MaskMatcher
	{

		private MaskMatcher[] m_subMatchers;
		private MatchOccurence[] m_matchOccurences;
		
		// Contains the start index of the occurrence for each sub-matcher.
		// If a sub-matcher has already no occurrence, the start index is set to -1.
		private int[] m_startIndexes;
		
		// Index of the selected sub-matcher, <code>-1</code> if no sub-matcher is selected.
		private int m_selectedMatcherIndex;
		
		/**
		 * Private constructor.
		 * <p>
		 * Creates an underlying {@link MaskMatcher} for each managed {@link MaskPattern} 
		 * and immediately perform a call to {@link MaskMatcher#find() find()} for each one
		 * in order to find the first occurrence (if any) for each of them.
		 * 
		 * @param input The character data to be matched against included patterns.
		 */
		private CompoundMatcher(CharSequence input)
		{
			m_subMatchers = new MaskMatcher[m_subAutomata.size()];
			m_matchOccurences = new MatchOccurence[m_subMatchers.length];
			m_startIndexes = new int[m_subMatchers.length];
			m_selectedMatcherIndex = -1;
			
			int i = 0;
			
			for (MaskPattern subAutomaton : m_subAutomata)
			{
				m_subMatchers[i] = subAutomaton.getMatcher(input);
				// The first occurrence of each sub-matcher is fetched up front, so the first
				// find() only has to select among them.
				find(i);
				
				++i;
			}
		}
		
		/** {@inheritDoc} */
		public boolean find()
		{
			// Only the matcher whose occurrence was just reported is advanced; the others keep
			// their pending occurrence. On the first call nothing is selected yet.
			if (m_selectedMatcherIndex != -1 && m_startIndexes[m_selectedMatcherIndex] != -1)
			{
				// Time to find the next occurrence of the previously selected matcher
				find(m_selectedMatcherIndex);
			}
			
			m_selectedMatcherIndex = -1;
			int minStartIndex = Integer.MAX_VALUE;
			
			for (int i = 0; i < m_subMatchers.length; ++i)
			{
				int startIndex = m_startIndexes[i];
				
				// The strict comparison keeps the lower-indexed sub-matcher on equal start
				// indexes.
				if (startIndex != -1 && startIndex < minStartIndex)
				{
					// The current sub-matcher has an occurrence
					// => select it (the one before will be ignored)
					minStartIndex = m_startIndexes[i];
					m_selectedMatcherIndex = i;
				}
			}
			
			return (m_selectedMatcherIndex != -1);
		}

		/** {@inheritDoc} */
		public int getStartIndex() throws IllegalStateException
		{
			// Throws before the first find() and after find() has returned false.
			if (m_selectedMatcherIndex == -1)
			{
				throw new IllegalStateException("No match");
			}
			
			return m_matchOccurences[m_selectedMatcherIndex].m_startIndex;
		}

		/** {@inheritDoc} */
		public int getEndIndex() throws IllegalStateException
		{
			if (m_selectedMatcherIndex == -1)
			{
				throw new IllegalStateException("No match");
			}
			
			return m_matchOccurences[m_selectedMatcherIndex].m_endIndex;
		}
		
		/** {@inheritDoc} */
		public Object getPatternId() throws IllegalStateException
		{
			if (m_selectedMatcherIndex == -1)
			{
				throw new IllegalStateException("No match");
			}
			
			return m_matchOccurences[m_selectedMatcherIndex].m_patternId;
		}
		
		/**
		 * Calls the method {@link MaskMatcher#find() find()} on the underlying matcher 
		 * that corresponds to the specified sub-matcher index.
		 * 
		 * <p>
		 * <ul>
		 * 	<li>In case of success, the specified sub-matcher's start index
		 * 		is refreshed as well as the corresponding match occurrence.
		 * 	<li>In case of failure, the specified sub-matcher's start index
		 * 		is set to <code>-1</code> and the corresponding match occurrence
		 * 		is removed.
		 * </ul> 
		 *
		 * @param matcherIndex The index of the sub-matcher to be found. 
		 */
		private void find(int matcherIndex)
		{
			MaskMatcher matcher = m_subMatchers[matcherIndex];
			
			if (matcher.find())
			{
				// The matcher result is used to create a match occurrence
				// and to refresh the start index (used if this matcher
				// becomes the selected one)
				m_startIndexes[matcherIndex] = matcher.getStartIndex();
				// A snapshot is needed because the sub-matcher's getters change on its next
				// find().
				m_matchOccurences[matcherIndex] = new MatchOccurence(matcher);
			}
			else
			{
				// This matcher has no more occurence to find
				// => reset corresponding data
				m_startIndexes[matcherIndex] = -1;
				m_matchOccurences[matcherIndex] = null;
			}
		}
	}
	
	/**
	 * Basic class that holds the data of a pattern match occurrence
	 * for a specific {@link MaskMatcher}.
	 * <p>
	 * Required to know at a given time which one of the managed {@link MaskMatcher} objects 
	 * holds the current leading {@link MatchOccurence} because it has the smallest start index.
	 *
	 * @see ACAutomatonCompound.CompoundMatcher#find()
	 */
	private static class MatchOccurence
	{
		private final int m_startIndex;
		private final int m_endIndex;
		private final Object m_patternId;
		
		
		private MatchOccurence(MaskMatcher matcher)
		{
			m_startIndex = matcher.getStartIndex();
			m_endIndex = matcher.getEndIndex();
			m_patternId = matcher.getPatternId();
		}
	}

}
