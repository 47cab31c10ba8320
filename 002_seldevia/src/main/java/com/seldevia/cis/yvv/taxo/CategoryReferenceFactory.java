package com.seldevia.cis.yvv.taxo;

/**
 * Unlike a category, a reference receives its parent at creation instead of being linked
 * afterwards.
 */
public interface CategoryReferenceFactory
{
    /**
     * Constructs new cat ref (external reference) object.
     *
     * @param categoryReferenceId ID of the category reference
     *                      (as seen by the client of the library)
     * @param categoryId    ID of the category
     *                      (as seen by the client of the library)
     * @param matchMetadataQuery associated metadata query
     * @param parentReference    parent category reference
     * @return              the cat ref
     */
    CategoryReference createCategoryReference(String categoryReferenceId, String categoryId,
                                                           String matchMetadataQuery, CategoryReference parentReference);
}
