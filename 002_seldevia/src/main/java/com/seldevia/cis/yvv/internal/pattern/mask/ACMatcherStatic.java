package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Matcher object for the AC FSM, based on the static model.
 * 
 */
class ACMatcherStatic implements MaskMatcher
{
	private int[] m_base;
	
	private int[] m_check;
	
	private int[] m_next;
	
	private int[] m_failure;
	
	private List<ACOutput>[] m_outputs;
	
	private CharSequence m_input;
	
	private int m_inputLength;
	
	private int m_charIndex;
	
	private int m_state;
	
	private Queue<ACOutput> m_outputQueue;
	
	private ACOutput m_output;
	
	/**
	 * Package level constructor.
	 * 
	 * @param input The character data to match against an automaton.
	 * @param base Resulting base array from the automaton compilation.
	 * @param check Resulting check array from the automaton compilation.
	 * @param next Resulting next array from the automaton compilation.
	 * @param failure Resulting failure array from the automaton compilation.
	 * @param outputs Resulting outputs array from the automaton compilation.
	 */
	ACMatcherStatic(CharSequence input, int[] base, int[] check, int[] next, int[] failure,
			List<ACOutput>[] outputs)
	{
		m_base = base;
		m_check = check;
		m_next = next;
		m_failure = failure;
		m_outputs = outputs;
		
		m_input = input;
		m_inputLength = m_input.length();
		m_charIndex = 0;
		m_state = 0;
		m_outputQueue = new LinkedList<ACOutput>();
		m_output = null;
	}

	/** {@inheritDoc} */
	public boolean find()
	{
		// Try next pending output
		if (m_outputQueue.size() != 0)
		{
			// Several patterns ending at the same char are reported one per call, all with the
			// same end index.
			m_output = m_outputQueue.poll();
			return true;
		}
		
		char c;
		int nextState;
		List<ACOutput> outputs;
		
		while (m_charIndex < m_inputLength)
		{
			// The index advances before the lookup, so m_charIndex is the exclusive end of any
			// match found here.
			c = m_input.charAt(m_charIndex++);
			
			nextState = getNextState(m_state, c);
			
			// This ends because state 0 never returns -1.
			while (nextState == -1)
			{
				m_state = m_failure[m_state];
				nextState = getNextState(m_state, c);
			}
			
			m_state = nextState;

			// Check if we have any outputs at this state
			outputs = m_outputs[m_state];

			if (outputs != null)
			{
				m_outputQueue.addAll(outputs);
				m_output = m_outputQueue.poll();
				
				return true;
			}
		}
		
		// No output found
		m_output = null;
		
		return false;
	}
	
	/** {@inheritDoc} */
	public int getStartIndex()
	{
		assert (m_output != null) : "Invalid call: no match";
		
		// For example, an end of 10 and a length of 4 give a start of 6.
		return m_charIndex - m_output.getPatternLength();
	}
	
	/** {@inheritDoc} */
	public int getEndIndex()
	{
		assert (m_output != null) : "Invalid call: no match";
		
		return m_charIndex;
	}
	
	/** {@inheritDoc} */
	public Object getPatternId()
	{
		assert (m_output != null) : "Invalid call: no match";
		
		return m_output.getPatternId();
	}
	
	/** Gets the next state for the specified state and character. */
	private int getNextState(int state, char c)
	{
		int stateOffset = m_base[state] + c;
		
		// The bound check is needed because the check array is truncated after compilation.
		if (stateOffset < m_check.length && m_check[stateOffset] == state)
		{
			return m_next[stateOffset];
		}
		
		// The root keeps an implicit loop to itself on every char without a transition.
		return (state == 0) ? 0 : -1;
	}
}
