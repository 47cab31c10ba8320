/*
 * Runs Aho-Corasick matching over a character sequence using a compiled double-array automaton.
 * m_base, m_check and m_next encode the transitions, m_failure gives the fallback state for each
 * state, and m_outputs lists the patterns that end in each state. find reads one input character
 * at a time and reports pattern outputs one by one. The getters describe the most recent output,
 * so they are valid only after find has returned true. When several outputs end at the same
 * position, they are queued and drained by later find calls before any more input is read.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class ACMatcherSymbolicWithoutConflict implements MaskMatcher
{
    private int[] m_base;
    private int[] m_check;
    private int[] m_next;
    private int[] m_failure;
    private List<ACOutput>[] m_outputs;
    private ACSymbolSet m_symbolSet;

    private CharSequence m_input;
    private int m_inputLength;
    private int m_charIndex;
    /**
     * Current automaton state; 0 is the root, and the root never yields -1, which is what
     * guarantees the failure walk ends.
     */
    private int m_state;
    /**
     * Outputs reached at the current position but not yet reported; while it is non-empty
     * m_charIndex does not move, so every queued output shares the same end index.
     */
    private Queue<ACOutput> m_outputQueue;
    private ACOutput m_output;

    ACMatcherSymbolicWithoutConflict(CharSequence input, int[] base,
                                     int[] check, int[] next,
                                     int[] failure, List<ACOutput>[] outputs,
                                     ACSymbolSet symbolSet)
    {
        m_base = base;
        m_check = check;
        m_next = next;
        m_failure = failure;
        m_outputs = outputs;
        m_symbolSet = symbolSet;

        m_input = input;
        m_inputLength = m_input.length();
        m_charIndex = 0;
        m_state = 0;
        m_outputQueue = new LinkedList<ACOutput>();
        m_output = null;
    }

    public boolean find()
    {
        if (m_outputQueue.size() != 0)
        {
            m_output = m_outputQueue.poll();
            return true;
        }

        while (m_charIndex < m_inputLength)
        {
            int nextState;
            // The index is advanced before any match is reported, so after a match it already
            // points one past the last matched character.
            char c = m_input.charAt (m_charIndex++);

            int baseOffset = m_base[m_state];
            // A transition for c from state s exists at slot base[s]+c only if check at that slot
            // equals s; the exact character is tried first, then the letter code for 'a'..'z',
            // then the digit code for '0'..'9'.
            int stateOffset = baseOffset + c;
            if (stateOffset < m_check.length && m_check[stateOffset] == m_state)
            {
                nextState = m_next[stateOffset];
            }
            else if (c >= 'a')
            {
                if (c <= 'z' && m_check[stateOffset = baseOffset + ACSymbolSet.LATIN_LETTER_CODE] == m_state)
                {
                    nextState = m_next[stateOffset];
                }
                else
                {
                    // No transition: the root loops to itself, while any other state yields -1 so
                    // the failure links are followed.
                    nextState = (m_state == 0 ? 0 : -1);
                }
            }
            else if (c <= '9' && '0' <= c && m_check[stateOffset = baseOffset + ACSymbolSet.DIGIT_CODE] == m_state)
            {
                nextState = m_next[stateOffset];
            }
            else
            {
                nextState = (m_state == 0 ? 0 : -1);
            }
            // Follows failure links and retries the same character until some state has a
            // transition; at the latest the walk stops at the root, which yields 0.
            while (nextState == -1)
            {
                m_state = m_failure[m_state];

                baseOffset = m_base[m_state];
                stateOffset = baseOffset + c;
                if (stateOffset < m_check.length && m_check[stateOffset] == m_state)
                {
                    nextState = m_next[stateOffset];
                }
                else if (c >= 'a')
                {
                    if (c <= 'z' && m_check[stateOffset = baseOffset + ACSymbolSet.LATIN_LETTER_CODE] == m_state)
                    {
                        nextState = m_next[stateOffset];
                    }
                    else
                    {
                        nextState = (m_state == 0 ? 0 : -1);
                    }
                }
                else if (c <= '9' && '0' <= c && m_check[stateOffset = baseOffset + ACSymbolSet.DIGIT_CODE] == m_state)
                {
                    nextState = m_next[stateOffset];
                }
                else
                {
                    nextState = (m_state == 0 ? 0 : -1);
                }
            }
            m_state = nextState;

            // A null entry means the state ends no pattern; otherwise all its outputs are queued
            // and the first one is reported now.
            List<ACOutput> outputs = m_outputs[m_state];
            if (outputs != null)
            {
                m_outputQueue.addAll(outputs);
                m_output = m_outputQueue.poll();
                return true;
            }
        }

        m_output = null;
        return false;
    }

    public int getStartIndex()
    {
        assert (m_output != null) : "Invalid call: no match";
        // The start is derived from the pattern length: for input "xa7" and mask "a\d" (length 2)
        // the match is reported after reading '7', so the end is 3 and the start is 1.
        return m_charIndex - m_output.getPatternLength();
    }

    public int getEndIndex()
    {
        assert (m_output != null) : "Invalid call: no match";
        return m_charIndex;
    }

    public Object getPatternId()
    {
        assert (m_output != null) : "Invalid call: no match";
        return m_output.getPatternId();
    }

    private int getNextState(int state, char c)
    {
        int stateOffset = m_base[state] + c;
        if (stateOffset < m_check.length && m_check[stateOffset] == state)
        {
            return m_next[stateOffset];
        }

        for (ACSymbol symbol : m_symbolSet.getRepresentingSymbols(c))
        {
            stateOffset = m_base[state] + symbol.getCode();
            if (stateOffset < m_check.length && m_check[stateOffset] == state)
            {
                return m_next[stateOffset];
            }
        }

        return (state == 0 ? 0 : -1);
    }
}
