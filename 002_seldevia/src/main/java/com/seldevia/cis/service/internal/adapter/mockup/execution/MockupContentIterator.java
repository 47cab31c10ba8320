/*
 * Walks the documents of one doc set, handing out a new MockupDocHandle per step with indices 0 to
 * docCount-1; docSetIndex 2 and docCount 3 yield "2_0", "2_1", "2_2".
 */
package com.seldevia.cis.service.internal.adapter.mockup.execution;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.DocHandle;

public class MockupContentIterator implements ContentIterator<DocHandle>
{
    public MockupContentIterator(int docSetIndex, int docCount)
    {

        m_docSetIndex = docSetIndex;
        m_docCount = docCount;
        m_docIndex = 0;
    }

    @Override
    public boolean hasNext()
    {
        return (m_docIndex < m_docCount);
    }

    @Override
    public DocHandle next() throws ContentException
    {
        // next does not consult hasNext, so callers must check it first; a docCount of zero or
        // less makes hasNext false from the start.
        return new MockupDocHandle(m_docSetIndex, m_docIndex++);
    }

    @Override
    public void close()
    {
    }

    private final int m_docSetIndex;
    private final int m_docCount;
    private int m_docIndex;
}
