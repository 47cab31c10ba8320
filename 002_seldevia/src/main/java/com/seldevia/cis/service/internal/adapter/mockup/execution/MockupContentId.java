/*
 * Wraps a plain string as a ContentId whose equality, hash and text all come from that string, so
 * two ids built from "1_4" are equal and interchangeable as map keys.
 */
package com.seldevia.cis.service.internal.adapter.mockup.execution;

import com.seldevia.cis.service.internal.content.ContentId;

public class MockupContentId implements ContentId
{
    public MockupContentId(String id)
    {
        m_id = id;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MockupContentId))
        {
            return false;
        }
        // A null id string would make equals and hashCode throw, because the constructor accepts
        // null unchecked.
        return m_id.equals(((MockupContentId) o).m_id);
    }

    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }

    @Override
    public String toString()
    {
        return m_id;
    }

    private final String m_id;
}
