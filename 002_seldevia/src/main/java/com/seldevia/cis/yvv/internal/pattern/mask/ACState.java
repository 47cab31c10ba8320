/*
 * Node of the Aho-Corasick trie that is built before compilation. It keeps its parent, its
 * outgoing character transitions, a failure state, a fallback next state and the outputs of the
 * patterns that end in it. getNextState falls back to the default next state when no transition
 * exists for a character. Outputs are created lazily, so a null list means the state has none.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ACState
{
    private int m_id;
    private ACState m_previous;
    private boolean m_symbolic;
    private Map<Character, ACTransition> m_transitions;
    private ACState m_failure;
    private List<ACOutput> m_outputs;
    private ACState m_defaultNextState;

    ACState(int id, ACState previous, boolean symbolic)
    {
        // State 0 is the root: it has no parent and is never symbolic. Any other state has a
        // parent, and a symbolic state may not be a direct child of the root.
        assert ((id == 0 && previous == null && !symbolic) ||
                (id != 0 && previous != null && !(symbolic && previous.m_id == 0)));

        m_id = id;
        m_previous = previous;
        m_symbolic = symbolic;
        m_transitions = new HashMap<Character, ACTransition>(10);
        m_failure = null;
        m_outputs = null;
        m_defaultNextState = null;
    }

    public int getId()
    {
        return m_id;
    }

    public ACState getPrevious()
    {
        return m_previous;
    }

    public boolean isSymbolic()
    {
        return m_symbolic;
    }

    public void setTransition(char c, ACState state)
    {
        m_transitions.put(c, new ACTransition(c, state));
    }

    /**
     * Adds only characters for which getNextState gives null; because that lookup falls back to
     * the default next state, nothing is copied once a default is set.
     */
    public void copyTransitions(ACState state)
    {
        for (ACTransition transition : state.getAllTransitions())
        {
            if (getNextState(transition.getCharacter()) == null)
            {
                setTransition(transition.getCharacter(), transition.getNextState());
            }
        }
    }

    public void setDefaultNextState(ACState state)
    {
        m_defaultNextState = state;
    }

    public ACState getNextState(char c)
    {
        ACTransition transition = m_transitions.get(c);
        return (transition == null ? m_defaultNextState : transition.getNextState());
    }

    public int getTransitionCount()
    {
        return m_transitions.size();
    }

    public Collection<ACTransition> getAllTransitions()
    {
        return m_transitions.values();
    }

    public ACState getFailure()
    {
        return m_failure;
    }

    public void setFailure(ACState state)
    {
        m_failure = state;
    }

    public List<ACOutput> getOutputs()
    {
        return m_outputs;
    }

    public void addOutput(ACOutput output)
    {
        // Duplicates are skipped through ACOutput.equals, so each identifier object is listed at
        // most once per state.
        initOuputs();
        if (!m_outputs.contains(output))
        {
            m_outputs.add(output);
        }
    }

    /**
     * Merges another state's outputs into this one under the same no-duplicate rule; a state with
     * no outputs leaves this list untouched.
     */
    public void addOutputs(ACState state)
    {
        if (state.m_outputs != null)
        {
            initOuputs();
            for (ACOutput output : state.m_outputs)
            {
                addOutput(output);
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sBuilder = new StringBuilder(100);

        sBuilder.append("\n\nState (").append(m_id).append(")");
        if (m_previous != null)
        {
            sBuilder.append(" (previous=").append(m_previous.m_id).append(")");
        }
        if (m_symbolic)
        {
            sBuilder.append(" symbolic");
        }
        sBuilder.append("\noutputs=").append(m_outputs == null ? "-" : m_outputs);
        sBuilder.append("\ntransitions=").append(m_transitions.values());
        sBuilder.append("\nfailure=").append(m_failure == null ? "-" : m_failure.m_id);

        return sBuilder.toString();
    }

    private void initOuputs()
    {
        if (m_outputs == null)
        {
            m_outputs = new ArrayList<ACOutput>(2);
        }
    }
}
