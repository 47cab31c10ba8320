/*
 * Callback that receives a taxonomy handle once its snapshot write has completed.
 */
package com.seldevia.cis.service.internal.adapter.listener;

import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;

public interface ContentListener
{
	void taxoSynchroComplete(TaxonomyHandle handle);
}
