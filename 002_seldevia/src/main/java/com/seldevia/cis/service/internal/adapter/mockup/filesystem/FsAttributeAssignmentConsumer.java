package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignment;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;

import java.util.Collection;

/**
 * Writes the attributes to the standard output.
 */
class FsAttributeAssignmentConsumer implements AttributeAssignmentConsumer {

    /**
     * Prints each assignment through its toString and keeps nothing. An empty collection prints
     * nothing.
     */
    public void assignAttributes(DocHandle docHandle, Collection<AttributeAssignment> assignments) {
        for (AttributeAssignment attribute : assignments) {
            //write the attribute on the std-out. Simplest method for now.
            System.out.println("FsAttributeAssignmentConsumer.assignAttributes attribute=" + attribute);
        }
    }
}
