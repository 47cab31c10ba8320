package com.seldevia.cis.service.internal.adapter.mockup.simulation;

import com.seldevia.cis.service.internal.content.ContentId;

/**
 * Classes implementing this interface can listen to taxonomy synchronization events.
 */
public interface TaxoSynchroListener {
	/**
	 * This is fired when a taxonomy has been synchronized
	 * @param taxoId the id of the taxonomy synced.
	 */
	public void taxoSynchroComplete(ContentId taxoId);
}
