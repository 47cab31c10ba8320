/*
 * Base for taxonomy handles that holds a taxonomy id and an execution mode, both set once and
 * asserted non-null, and derives the classification reference from the id. Subclasses combine
 * these two values to locate their snapshots.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomyIdReference;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

/**
 * Base of all implementations of taxonomy handles.
 */
abstract class DfcTaxonomyHandle implements TaxonomyHandle
{
    /**
     * Charset that subclasses use when writing snapshot files.
     */
    static final String TEF_ENCODING = "UTF-8";

    private final ContentId m_taxonomyId;

    private final ExecutionMode m_executionMode;

    DfcTaxonomyHandle(ContentId taxonomyId, ExecutionMode executionMode)
    {
        assert taxonomyId != null;
        assert executionMode != null;
        m_taxonomyId = taxonomyId;
        m_executionMode = executionMode;
    }

    public ContentId getId()
    {
        return m_taxonomyId;
    }

    /**
     * Each call returns a new reference that wraps the same id.
     */
    public TaxonomyReference getReference()
    {
        return new TaxonomyIdReference(m_taxonomyId);
    }

    public ExecutionMode getExecutionMode()
    {
        return m_executionMode;
    }
}
