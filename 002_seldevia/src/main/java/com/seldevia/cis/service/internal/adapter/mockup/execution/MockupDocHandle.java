/*
 * Represents one generated document identified by its doc set index and its position in that set.
 * Name and id share the form "set_doc", so document 4 of set 1 is "1_4". The handle reports itself
 * as processable and not checked out, with -1 for both last-modified times. refresh does nothing,
 * and asking for an extractor or a docset configuration fails the test.
 */
package com.seldevia.cis.service.internal.adapter.mockup.execution;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.extraction.DocExtractor;

import junit.framework.Assert;

public class MockupDocHandle implements DocHandle
{
    public MockupDocHandle(int docsetIndex, int docIndex)
    {
        m_docSetIndex = docsetIndex;
        m_docIndex = docIndex;
        // The id text is built once here; getName rebuilds the identical string on each call.
        m_id = m_docSetIndex + "_" + m_docIndex;
    }
        
    public int getDocSetIndex()
    {
        return m_docSetIndex;
    }
    
    public int getDocIndex()
    {
        return m_docIndex;
    }

    @Override
    public void refresh(ContentSession s, ContentFactory contentFactory)
    {
    }

    @Override
    public String getName()
    {
        return m_docSetIndex + "_" + m_docIndex;
    }

    @Override
    public ContentId getId()
    {
        // A new MockupContentId on each call, but successive ids compare equal because they wrap
        // the same string.
        return new MockupContentId(m_id);
    }

    @Override
    public String getDocsetName()
    {
        return "irrelevant docset name in MockupDocHandle";
    }

    @Override
    public DocInfo getDocInfo()
    {
        // Id text and name are both "set_doc", so for (1, 4) the DocInfo receives "1_4" twice,
        // with null as its third argument.
        return new DocInfo(getId().toString(), getName(), null);
    }

    @Override
    public long getLastModified()
    {
        // Both last-modified getters return -1 rather than a real time.
        return -1;
    }

    @Override
    public long getInitialLastModified() throws ContentException
    {
        return -1;
    }

    @Override
    public DocExtractor getDocExtractor(ContentSession s, DocContentReader docContentReader, ContentFactory contentFactory)
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public boolean isProcessable()
    {
        return true;
    }

    @Override
    public DocsetConfiguration getDocsetConfiguration()
    {
        Assert.fail("Unexpected call");
        return null;

    }

    @Override
    public boolean isCheckedOut() throws ContentException
    {
        return false;
    }

    private final int m_docSetIndex;
    private final int m_docIndex;
    private final String m_id;
}
