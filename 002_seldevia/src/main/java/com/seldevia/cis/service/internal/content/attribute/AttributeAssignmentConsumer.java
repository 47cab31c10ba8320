/*
 * Declares the single callback through which the attribute assignments computed for one document
 * are passed on for that document.
 */
package com.seldevia.cis.service.internal.content.attribute;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;

import java.util.Collection;

public interface AttributeAssignmentConsumer
{

    void assignAttributes(DocHandle docHandle, Collection<AttributeAssignment> categoryAssignments) throws ContentException;

}
