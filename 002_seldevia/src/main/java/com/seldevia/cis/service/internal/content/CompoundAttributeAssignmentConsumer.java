/*
 * Passes each batch of attribute assignments for a document to a main consumer and then to a
 * secondary one, in that order.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.attribute.AttributeAssignment;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;

import java.util.Collection;

class CompoundAttributeAssignmentConsumer implements AttributeAssignmentConsumer {
	
	private final AttributeAssignmentConsumer m_main;
	private final AttributeAssignmentConsumer m_secondary;

	CompoundAttributeAssignmentConsumer(AttributeAssignmentConsumer main,
			AttributeAssignmentConsumer secondary) {
		
		m_main = main;
		m_secondary = secondary;
		
	}

	public void assignAttributes(DocHandle docHandle,
			Collection<AttributeAssignment> assignments)
			throws ContentException {

		// If the main consumer throws, the exception propagates and the secondary consumer never
		// receives these assignments.
		m_main.assignAttributes(docHandle,assignments);
		m_secondary.assignAttributes(docHandle,assignments);
		
	}


}
