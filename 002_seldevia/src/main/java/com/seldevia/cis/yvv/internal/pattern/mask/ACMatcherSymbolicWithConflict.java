package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Matcher object for the AC FSM, based on the <code>SYMBOLIC_WITH_CONFLICT</code>
 * mode (see {@link ACAutomaton.AutomatonType}). 
 * 
 */
class ACMatcherSymbolicWithConflict implements MaskMatcher
{
	private int[] m_base;
	
	private int[] m_check;
	
	private int[] m_next;
	
	private int[] m_failure;
	
	private List<ACOutput>[] m_outputs;
	
	private int[] m_previous;
	
	private boolean[] m_isSymbolic;
	
	private ACSymbolSet m_symbolSet;
	
	private CharSequence m_input;
	
	private int m_inputLength;
	
	private int m_charIndex;
	
	private int m_state;
	
	private Queue<ACOutput> m_outputQueue;
	
	private ACOutput m_output;
	
	// 2 arrays used to handle conflict between symbols
	// A failure is symbolic if it was built from a symbolic state, or if the one was built from is symbolic too.
	private int[] m_failureSymbolic;
	
	private List<ACOutput>[] m_outputsSymbolic;
	
	// Determines if "outputsSymbolic" contains an effective list
	// Used to reset it efficiently if filled
	private boolean m_isOutputsSymbolicFilled;
	
	
	/**
	 * Package level constructor.
	 * 
	 * @param input The character data to match against an automaton.
	 * @param base Resulting base array from the automaton compilation.
	 * @param check Resulting check array from the automaton compilation.
	 * @param next Resulting next array from the automaton compilation.
	 * @param failure Resulting failure array from the automaton compilation.
	 * @param outputs Resulting outputs array from the automaton compilation.
	 * @param previous Resulting previous array from the automaton compilation.
	 * @param isSymbolic Resulting isSymbolic array from the automaton compilation.
	 * @param symbolSet Symbol set resulting from the automaton compilation.
	 */
	ACMatcherSymbolicWithConflict(CharSequence input, int[] base, int[] check, int[] next, 
			int[] failure, List<ACOutput>[] outputs, int[] previous, boolean[] isSymbolic,
			ACSymbolSet symbolSet)
	{
		m_base = base;
		m_check = check;
		m_next = next;
		m_failure = failure;
		m_outputs = outputs;
		m_previous = previous;
		m_isSymbolic = isSymbolic;
		m_symbolSet = symbolSet;
		
		m_input = input;
		m_inputLength = m_input.length();
		m_charIndex = 0;
		m_state = 0;
		m_outputQueue = new LinkedList<ACOutput>();
		m_output = null;
		
		// The per-matcher failure and output overrides live here, so the compiled arrays shared
		// between matchers are never written.
		m_failureSymbolic = new int[m_failure.length];
		Arrays.fill(m_failureSymbolic, -1);
		m_outputsSymbolic = new List[m_outputs.length];
		m_isOutputsSymbolicFilled = true;
	}

	/** {@inheritDoc} */
	public boolean find()
	{
		// Try next pending output
		if (!m_outputQueue.isEmpty())
		{
			m_output = m_outputQueue.poll();
			return true;
		}
		
		char c;
		int nextState;
		boolean failed;
		List<ACOutput> outputs;
		
		while (m_charIndex < m_inputLength)
		{
			// The index advances only after the symbolic rebuild, because rebuildFailureSymbolic
			// reads the current char at offset 0 from m_charIndex.
			c = m_input.charAt(m_charIndex);
			
			nextState = getNextState(m_state, c);
			
			failed = false;
			
			while (nextState == -1)
			{
				failed = true;
				m_state = getFailure(m_state);
				nextState = getNextState(m_state, c);
			}
			
			m_state = nextState;

			// Returning to the root drops the dynamic outputs; m_failureSymbolic entries are kept
			// and overwritten when rebuilt.
			if (m_state == 0)
			{
				// Back to the initial state: reset "symbolic" fields
				resetOutputsSymbolic();
			}
			else if (m_isSymbolic[m_state])
			{
				// Only do something for symbolic state
				
				if (failed)
				{
					// After a failure jump, the failures along the whole symbolic path depend on
					// the chars actually read, so they are re-derived from the first symbolic
					// char.
					rebuildFailureSymbolic();
				}
				else
				{
					// After a direct transition, only the new state's failure depends on the char
					// just read.
					buildFailureSymbolic(m_previous[m_state], c, m_state);
				}
			}
			
			m_charIndex++;
			
			// Check if we have any outputs at this state
			outputs = getOutputs(m_state);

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
		
		if (stateOffset < m_check.length && m_check[stateOffset] == state)
		{
			return m_next[stateOffset];
		}
		
		// Check if current state supports symbol representing c
		// (symbolic state)
		for (ACSymbol symbol : m_symbolSet.getRepresentingSymbols(c))
		{
			stateOffset = m_base[state] + symbol.getCode();
			
			if (stateOffset < m_check.length && m_check[stateOffset] == state)
			{
				return m_next[stateOffset];
			}
		}

		return (state == 0) ? 0 : -1;
	}
	
	/** Gets the failure state for the specified state. */
	private int getFailure(int state)
	{
		int failure = m_failureSymbolic[state];
		
		return (failure == -1) ? m_failure[state] : failure;
	}

	/** Reset the outputs for symbolic states. */
	private void resetOutputsSymbolic()
	{
		if (m_isOutputsSymbolicFilled)
		{
			Arrays.fill(m_outputsSymbolic, null);
		}
	}
	
	/** Build outputs and failure for symbolic states */
	private void buildFailureSymbolic(int previousState, char c, int state)
	{
		int failureState = getFailure(previousState);
		int failureNextState = getNextState(failureState, c);
		
		while (failureNextState == -1)
		{
			failureState = getFailure(failureState);
			failureNextState = getNextState(failureState, c);
		}
		
		// Set failure
		m_failureSymbolic[state] = failureNextState;
		
		// Add the output for the failure's next state to the next state
		addOutputsSymbolic(state, getOutputs(failureNextState));
	}
	
	/** Rebuild failure for symbolic states */
	private void rebuildFailureSymbolic()
	{
		int symbolicState = m_state;
		// Offset of the first symbolic state's char relative to the current char
		int charOffset = 0;
		
		int previousState = m_previous[symbolicState];
		
		// This ends because the root and its children are never symbolic. For example, a chain of
		// 3 symbolic states gives a charOffset of -2.
		while (m_isSymbolic[previousState])
		{
			symbolicState = previousState;
			charOffset--;
			previousState = m_previous[symbolicState];
		}
		
		char c;
		int state;
		
		for (int i = charOffset; i <= 0; i++)
		{
			c = m_input.charAt(m_charIndex + i);
			state = getNextState(previousState, c);
			
			buildFailureSymbolic(previousState, c, state);
			
			previousState = state;
		}
	}
	
	/**
	 * Gets the outputs for the specified state.
	 * 
	 * @return the outputs for the specified state
	 */
	private List<ACOutput> getOutputs(int state)
	{
		List<ACOutput> outputsSymbolic = m_outputsSymbolic[state];
		
		return (outputsSymbolic == null) ? m_outputs[state] : outputsSymbolic;
	}
	
	/** Adds outputs for symbolic state */
	private void addOutputsSymbolic(int state, List<ACOutput> outputs)
	{
		if (outputs == null)
		{
			return;
		}
		
		if (m_outputsSymbolic[state] == null)
		{
			// The base outputs are copied into a new list, so the compiled list shared with other
			// matchers is left unchanged.
			m_outputsSymbolic[state] = new ArrayList<ACOutput>(5);

			// Copy base outputs if not already copied
			if (m_outputs[state] != null)
			{
				m_outputsSymbolic[state].addAll(m_outputs[state]);
			}
		}
		
		// Add outputs (if not already present)
		for (ACOutput output : outputs)
		{
			// Repeated rebuilds add the same outputs again, so duplicates are skipped.
			if (!m_outputsSymbolic[state].contains(output))
			{
				m_outputsSymbolic[state].add(output);
			}
		}
		
		// Whether new outputs were added or existing list is filled,
		// mark "outputsSymbolic" as not empty
		m_isOutputsSymbolicFilled = true;
	}
}
