package com.seldevia.cis.service.internal.content.classification;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

/**
 * Refers to a taxonomy by its content id. Taxonomy handles make a new reference on each call, so
 * two references are equal when their ids are.
 */
public class TaxonomyIdReference implements TaxonomyReference
{
    private final ContentId m_taxonomyId;

    public TaxonomyIdReference(ContentId taxonomyId)
    {
        assert taxonomyId != null;
        m_taxonomyId = taxonomyId;
    }

    @Override
    public boolean equals(Object anotherObject)
    {
        if (!(anotherObject instanceof TaxonomyIdReference)) return false;
        return m_taxonomyId.equals(((TaxonomyIdReference)anotherObject).m_taxonomyId);
    }

    @Override
    public int hashCode()
    {
        return m_taxonomyId.hashCode();
    }

    @Override
    public String toString()
    {
        return m_taxonomyId.toString();
    }
}
