/*
 * Pairs a pattern identifier with that pattern's length, which the matcher subtracts from the end
 * index to find where a match starts.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

class ACOutput
{
    private final Object m_patternId;
    private final int m_patternLength;

    ACOutput(Object patternId, int patternLength)
    {
        m_patternId = patternId;
        m_patternLength = patternLength;
    }

    public Object getPatternId()
    {
        return m_patternId;
    }

    public int getPatternLength()
    {
        return m_patternLength;
    }

    @Override
    public boolean equals(Object o)
    {
        // Identifiers are compared by reference, so outputs are equal only for the same identifier
        // object; hashCode throws NullPointerException for a null identifier.
        if (! (o instanceof ACOutput)) return false;
        return (m_patternId == ((ACOutput)o).m_patternId);
    }

    @Override
    public int hashCode()
    {
        return m_patternId.hashCode();
    }

    @Override
    public String toString()
    {
        return "O(" + m_patternId + "," + m_patternLength + ")";
    }
}
