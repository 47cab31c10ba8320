package com.seldevia.cis.service.internal.sequencing;

/**
 * A taskset identifier
 */
public interface TaskSetId {
	/**{@inheritDoc}*/
	 public int hashCode();
	/**{@inheritDoc}*/
	 public boolean equals(Object o);
}
