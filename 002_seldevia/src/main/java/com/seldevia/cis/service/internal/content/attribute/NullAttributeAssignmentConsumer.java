/*
 * Implements the attribute assignment callback by ignoring every call, so attribute assignments
 * for any document are discarded without error.
 */
package com.seldevia.cis.service.internal.content.attribute;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;

import java.util.Collection;

public class NullAttributeAssignmentConsumer implements AttributeAssignmentConsumer
{

    public void assignAttributes(DocHandle docHandle,
                                 Collection<AttributeAssignment> attributes) throws ContentException
    {
        // NOP
    }

}
