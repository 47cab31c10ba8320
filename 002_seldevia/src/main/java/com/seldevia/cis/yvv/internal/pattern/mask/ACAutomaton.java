package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Compound {@link MaskPattern} used to match multiple mask patterns at the same time.
 * <p>
 * It is based on the Aho-Corasick finite state machine.
 * 
 */
class ACAutomaton implements MaskPattern
{
	/**
	 * Implemented behaviour to manage symbolic characters.
	 */
	public enum AutomatonType
	{
		/**
		 * Static matching only: symbolic characters are not supported
		 * at all.
		 * <br>This is the fastest and the less flexible model.
		 */
		STATIC, 
		
		/**
		 * Special processing of symbolic characters: pattern compilation fails 
		 * if two patterns can match the same input character(s) in the automaton,
		 * but pattern matching is faster.
		 */
		SYMBOLIC_WITHOUT_CONFLICT, 
		
		/**
		 * Special processing of symbolic characters: in pattern compilation, no check
		 * is done to make sure that there is no non-deterministic character matching
		 * in the automaton, but pattern matching is 
		 * slower because this is done in the matching process.  
		 */
		SYMBOLIC_WITH_CONFLICT
	}
	
	private List<ACState> m_states;
	
	private ACSymbolSet m_symbolSet;
	
	private AutomatonType m_automatonType;
	
	// Transition triple array data structure
	private int[] m_base;
	private int[] m_check;
	private int[] m_next;
	// End
	
	private int[] m_failure;
	
	private List<ACOutput>[] m_outputs;
	
	private int[] m_previous;
	private boolean[] m_isSymbolic;
	
	private static final int UNICODE_ALPHABET_SIZE = 0x10000;

	
	/**
	 * Empty constructor.
	 */
	ACAutomaton()
	{
		m_states = new ArrayList<ACState>(100);
		m_symbolSet = new ACSymbolSet();
		m_base = null;
		m_check = null;
		m_next = null;
		m_failure = null;
		m_outputs = null;
		m_previous = null;
		m_isSymbolic = null;
		
		// Create initial state (root state)
		createState(null, false);
	}
	
	/**
	 * Adds the specified pattern to the automaton.
	 * 
	 * @return <code>false</code> if a symbol conflict is detected, <code>true</code> otherwise
	 */
	public boolean addPattern(String pattern, Object patternId)
	{
		ACPattern pat = new ACPattern(pattern);
		
		// Symbols are registered before the conflict check, so they stay in the set even when this
		// returns false.
		m_symbolSet.addSymbols(pat);
		
		return compileTransitionFunction(pat, patternId);
	}
	
	/** Compiles the automaton for the specified type once all patterns are added. */
	public void compile(AutomatonType automatonType)
	{
		m_automatonType = automatonType;
		
		ACState startState = m_states.get(0);
		// The root loops to itself on unknown chars, which lets the suffix search in
		// compileFailureFunction end at the root.
		startState.setDefaultNextState(startState);
		
		compileFailureFunction();
		compileTripleArrayAutomaton();
		
		// After this, addPattern and compile can no longer be called, because both read m_states.
		m_states = null;
	}
	
	/** {@inheritDoc} */
	public MaskMatcher getMatcher(CharSequence input)
	{
		MaskMatcher matcher;
		
		// Calling this before compile switches on a null type and throws NullPointerException.
		switch (m_automatonType)
		{
			case SYMBOLIC_WITHOUT_CONFLICT :
				matcher = new ACMatcherSymbolicWithoutConflict(input, m_base, m_check, m_next, 
						m_failure, m_outputs, m_symbolSet);
				break;
				
			case SYMBOLIC_WITH_CONFLICT :
				matcher = new ACMatcherSymbolicWithConflict(input, m_base, m_check, m_next, 
						m_failure, m_outputs, m_previous, m_isSymbolic, m_symbolSet);
				break;
				
			default :
				// STATIC
				matcher = new ACMatcherStatic(input, m_base, m_check, m_next, m_failure, m_outputs);
		}
				
		return matcher;
	}
	
	/** {@inheritDoc} */
	public String toString()
	{
		return ACAutomaton.class.getName() + " (" + m_automatonType + ")";
	}
	
	/**
	 * Creates new state, adds it in the list of states
	 * and returns it.
	 * 
	 * @param previous the state that is previous the new one
	 * @param symbolic whether state is symbolic
	 * 
	 * @return newly created state
	 */
	private ACState createState(ACState previous, boolean symbolic)
	{
		ACState newState = new ACState(m_states.size(), previous, symbolic);
		
		m_states.add(newState);
		
		return newState;
	}
	
	/**
	 * Compiles the goto function for the specified pattern.
	 * <p>
	 * Returns <code>false</code> if a symbol conflict is detected.
	 * 
	 * @param pattern the mask pattern to compile
	 * @param patternId the pattern identifier associated to the specified pattern
	 * 
	 * @return <code>false</code> if a symbol conflict is detected, <code>true</code> otherwise
	 */
	private boolean compileTransitionFunction(ACPattern pattern, Object patternId)
	{
		int patternLength = pattern.getLength();
		
		ACState startState = m_states.get(0);
		ACState state = startState;
		ACState nextState;
		
		int charIndex = 0;
		
		// Follow the existing transitions, if any
		while (charIndex < patternLength)
		{
			// Shared prefixes reuse existing states; a duplicate pattern walks to its end and gets
			// a second output there.
			nextState = state.getNextState(pattern.getCharacter(charIndex));
			
			if (nextState == null)
			{
				break;
			}
			
			state = nextState;
			charIndex++;
		}
		
		// If it's not the last char of the pattern,
		// check whether a symbol conflict occurs
		if (charIndex < patternLength)
		{
			// Only the branching point can conflict; the chars after it go into fresh states with
			// no siblings. This check runs for every automaton type.
			if (isSymbolConflictDetected(state, pattern.getCharacter(charIndex)))
			{
				return false;
			}
		}
		
		char c;
		boolean symbolic;
		
		// Create states from last processed state, if any
		while (charIndex < patternLength)
		{
			c = pattern.getCharacter(charIndex);
			
			// A state is symbolic if it is not the start state
			// AND if it previous is symbolic OR the char is a symbol
			symbolic = (state != startState) 
						&& (state.isSymbolic() 
								|| m_symbolSet.getSymbol(c) != null);
			nextState = createState(state, symbolic);
			
			state.setTransition(c, nextState);
			
			state = nextState;
			charIndex++;
		}
		
		// The pattern length is stored so that matchers can derive the start index as end minus
		// length.
		state.addOutput(new ACOutput(patternId, patternLength));
		
		return true;
	}

	/**
	 * Indicates whether transitions being or outgoing 
	 * from the specified state are in conflict with the specified char in 
	 * terms of symbolic characters.
	 * 
	 * @param state the state to check for symbolic conflict
	 * @param c the input character to check for symbolic conflict
	 * 
	 * @return whether a symbol conflict occurs
	 */
	private boolean isSymbolConflictDetected(ACState state, char c)
	{
		// Both directions are checked: the new char as a symbol covering existing transitions, and
		// existing symbol transitions covering the new char.
		ACSymbol charSymbol = m_symbolSet.getSymbol(c);
		
		// If the char is a symbol,
		// check whether it represents an existing transition
		if (charSymbol != null)
		{
			// Check whether there is no transitions that are represented by this symbol
			for (ACTransition transition : state.getAllTransitions())
			{
				if (charSymbol.representsChar(transition.getCharacter()))
				{
					return true;
				}
			}
		}
		
		// Check each symbol to see if a transition exists with its code
		// AND the char (potentially symbolic) is represented by this symbol
		for (ACSymbol symbol : m_symbolSet.getSymbols())
		{
			if (symbol.representsChar(c) && state.getNextState(symbol.getCode()) != null)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Compiles the failure function.
	 * <p>
	 * This method should be invoked when all patterns are
	 * added in the automaton before creating the finite state machine.
	 */
	private void compileFailureFunction()
	{
		// Create a queue of the list of states that have to be processed
		Queue<ACState> s = new LinkedList<ACState>();

		ACState startState = m_states.get(0);
		
		// Enqueue all states "one transition away" from the initial state
		for (ACTransition transition : startState.getAllTransitions())
		{
			ACState nextState = transition.getNextState();
			
			// Breadth-first order guarantees that a parent's failure is set before its children
			// are processed.
			s.offer(nextState);
			nextState.setFailure(startState);
		}
		
		ACState state, nextState, failureState, failureNextState;
		char c;
		
		while (!s.isEmpty())
		{
			// Dequeue the state from the queue
			state = s.poll();
			
			// Process the state each character
			for (ACTransition transition : state.getAllTransitions())
			{
				c = transition.getCharacter();
				nextState = transition.getNextState();
				
				s.offer(nextState);
				
				// Fetch state that is pointed to by failure function
				failureState = state.getFailure();
				
				// Default goto(state's failure, transition to this state)
				failureNextState = failureState.getNextState(c);
				
				// Find the longest suffix
				while (failureNextState == null)
				{
					// This ends because the root yields a next state for every char.
					failureState = failureState.getFailure();
					failureNextState = failureState.getNextState(c);
				}
				
				// Use the chosen value as the failure for the current state
				nextState.setFailure(failureNextState);
				
				// Add the output for the failure's next state to the next state
				nextState.addOutputs(failureNextState);
			}
		}
	}

	/**
	 * Compiles the triple array data structure to represent the FSM.
	 * <p>
	 * The resulting structure is:
	 * <ul>
	 * <li>base
	 * <li>check
	 * <li>next
	 * <li>failure
	 * <li>outputs
	 * <br><br>
	 * For "symbolic" FSM, symbolic states information is also stored :
	 * <li>previous
	 * <li>isSymbolic
	 * </ul>
	 * Copies the relevant states content to the arrays, and
	 * copies the arrays to the instance attributes.
	 */
	private void compileTripleArrayAutomaton()
	{
		int statesCount = m_states.size();
		
		// Systematically use the largest possible alphabet size
		int alphabetSize = UNICODE_ALPHABET_SIZE;
		
		int[] base = new int[statesCount];
		int[] check = new int[alphabetSize];
		int[] next = new int[check.length];
		int[] failure = new int[base.length];
		int[] previous = new int[base.length];
		boolean[] isSymbolic = new boolean[base.length];
		List<ACOutput>[] outputs = new List[m_states.size()];
		
		Arrays.fill(base, 0);
		Arrays.fill(check, -1);
		Arrays.fill(next, 0);
		
		// Sort states in list, depending on the their transision numbers
		Collections.sort(m_states, new TransitionNumberComparator());

		// Greatest index in array that receives data
		int maxTransitionIndex = 0;
		
		// Fill the 3 arrays according to transition table
		for (ACState state : m_states)
		{
			int stateId = state.getId();
			// Candidate base offset of the state in the "check" and "next" arrays
			int stateBase = base[stateId];
			// Whether a transition of the state collides with an already used slot
			boolean overlap;
			
			while (true)
			{
				overlap = false;
				
				// Test possibility of setting transition
				for (ACTransition transition : state.getAllTransitions())
				{
					char c = transition.getCharacter();
					// For example, base 3 and char 'a' (97) use slot 100.
					int stateOffset = stateBase + c;

					// Already a transition -> Not possible!
					if (stateOffset < check.length && check[stateOffset] != -1)
					{
						// Try the next base
						base[stateId] = ++stateBase;
						overlap = true;
						break;
					}
				}
				
				// An overlap exists: try the next base
				if (overlap)
				{
					continue;
				}
				
				// For the current state, add all transition to a state
				for (ACTransition transition : state.getAllTransitions())
				{
					char c = transition.getCharacter();
					int stateOffset = stateBase + c;
					
					if (stateOffset >= check.length)
					{
						int minLength = stateOffset + 1;
						// The length doubles until it fits; for example, 65536 with offset 70000
						// becomes 131072.
						check = resizeArray(check, minLength, -1);
						next = resizeArray(next, minLength, 0);
					}
					
					check[stateOffset] = stateId;
					next[stateOffset] = transition.getNextState().getId();
					
					// Update max. transition index
					if (stateOffset > maxTransitionIndex)
					{
						maxTransitionIndex = stateOffset;
					}
				}
				
				// Update failure transition (if any)
				ACState failureState = state.getFailure();
				// Only the root has no failure. Matchers never follow it, because lookups from
				// state 0 never fail.
				failure[stateId] = failureState == null ? -1 : failureState.getId();
				
				// Update outputs
				outputs[stateId] = state.getOutputs();
				
				// Update previous state 
				previous[stateId] = state.getPrevious()== null ? -1 : state.getPrevious().getId();
				
				// Update symbolic
				isSymbolic[stateId] = state.isSymbolic();
				
				break;
			}
		}
		
		// For example, a greatest index of 200 keeps 203 slots. Matchers bound-check offsets
		// against m_check.length, so truncating here is sound.
		int checkLength = maxTransitionIndex + 1 + 2;
		// Re-evaluate the "check" and "next" arrays size 
		// so as to reduce the "check" array size to the greatest useful
		// transition index
		// Add 2 to make sure that the last state has available transitions
		
		if (checkLength > check.length)
		{
			check = resizeArray(check, checkLength, -1);
			next = resizeArray(next, checkLength, 0);
		}
		
		m_base = base;
		m_check = extractSubArray(check, 0, checkLength);
		m_next = extractSubArray(next, 0, checkLength);
		m_failure = failure;
		m_outputs = outputs;
		m_previous = previous;
		m_isSymbolic = isSymbolic;
	}
	
	/**
	 * Creates a new array with the specified minimum length and returns it.
	 * <p>
	 * All the elements of the old array are copied to the new one, and the remainder
	 * of the new array is filled with the specified default value.   
	 * 
	 * @param array the source array to resize (not <code>null</code>)
	 * @param minLength the minimum length of the new array
	 * @param defaultValue the default value to use when filling the new array remainder
	 * 
	 * @return a new array with the specified minimum length
	 */
	private int[] resizeArray(int[] array, int minLength, int defaultValue)
	{
		int newLength = array.length;
		
		// The loop always doubles at least once, and it never ends for an empty array.
		do
		{
			newLength *= 2;
		}
		while (newLength < minLength);
		
		int[] newArray = new int[newLength];
		System.arraycopy(array, 0, newArray, 0, array.length);
		Arrays.fill(newArray, array.length, newArray.length, defaultValue);
		
		return newArray;
	}
	
	/**
	 * Returns the extracted interval [startIndex, endIndex[ of the specified array.
	 * 
	 * @param array the array to extract from
	 * @param startIndex the start index (included) of the array
	 * @param endIndex the end index (excluded) of the array 
	 * 
	 * @return the extracted interval of the specified array
	 */
	private int[] extractSubArray(int[] array, int startIndex, int endIndex)
	{
		int[] newArray = new int[endIndex - startIndex];
		System.arraycopy(array, startIndex, newArray, 0, newArray.length);
		
		return newArray;
	}
	
	/**
	 * Sorting criterion for the list of states that gives priority
	 * (descending order) to the states that have the greatest 
	 * number of transitions.
	 */
	private static class TransitionNumberComparator implements Comparator<ACState>
	{
		/** {@inheritDoc} */
		public int compare(ACState state1, ACState state2)
		{
			// IMPORTANT : inverse comparison
			return state2.getTransitionCount() - state1.getTransitionCount();
		}
	}
}
