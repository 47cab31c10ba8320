package com.seldevia.cis.service.internal.content.classification;

import com.seldevia.cis.service.internal.content.ContentId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A selection of taxonomy handles
 */
public class TaxonomySelection
{

    /**
     * An empty selection
     */
    public static final TaxonomySelection EMPTY_SELECTION = new TaxonomySelection(Collections.<ContentId, TaxonomyHandle>emptyMap());

    /**
     * The content of the selection
     */
    private final Map<ContentId, TaxonomyHandle> m_taxonomies;


    /**
     * Constructor
     *
     * @param map the content of the selection
     */
    private TaxonomySelection(Map<ContentId, TaxonomyHandle> map)
    {
        // EMPTY_SELECTION passes an immutable empty map, so calling addTaxonomy on it throws
        // UnsupportedOperationException.
        m_taxonomies = map;
    }


    /**
     * Constructor
     */
    public TaxonomySelection()
    {
        m_taxonomies = new HashMap<ContentId, TaxonomyHandle>();
    }


    /**
     * @return true if this selection is empty.
     */
    public boolean isEmpty()
    {
        return m_taxonomies.isEmpty();
    }


    /**
     * Adds a new taxonomy in the selection
     *
     * @param taxonomy a taxonomy handle
     */
    public void addTaxonomy(TaxonomyHandle taxonomy)
    {
        ContentId id = taxonomy.getId();
        // A second handle with the same id replaces the first.
        m_taxonomies.put(id, taxonomy);
    }


    /**
     * @return the ids taxonomy handles in the selection
     */
    public Set<ContentId> getTaxonomyHandleIds()
    {
        // Returns a live view of the keys. Later additions show through it, and removing an id
        // from the set removes its handle.
        return m_taxonomies.keySet();
    }


    /**
     * Retrieves a taxonomy handle by its id
     * @param id a taxonomy handle id
     * @return a taxonomy handle
     */
    public TaxonomyHandle getTaxonomyHandle(ContentId id)
    {
        // Returns null for an id not in the selection.
        return m_taxonomies.get(id);
    }


    /**
     * Creates a selection of the given taxonomy handles
     *
     * @param taxonomies list of taxonomy handles
     * @return a selection of TaxonomyHandle instances accessed by their ids
     */
    public static TaxonomySelection create(Collection<TaxonomyHandle> taxonomies)
    {
        Map<ContentId, TaxonomyHandle> map = new HashMap<ContentId, TaxonomyHandle>();
        for (TaxonomyHandle taxonomy : taxonomies)
        {
            ContentId id = taxonomy.getId();
            // On duplicate ids the later handle wins. For example, three handles carrying two
            // distinct ids give a selection of two.
            map.put(id, taxonomy);
        }
        return new TaxonomySelection(map);
    }

}
