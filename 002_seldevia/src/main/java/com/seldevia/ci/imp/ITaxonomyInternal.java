package com.seldevia.ci.imp;

import com.seldevia.ci.ITaxonomy;

/**
 * What the taxonomy implementation offers its validator.
 */
public interface ITaxonomyInternal extends ICategoryInternal, ITaxonomy
{
}
