/*
 * Adds lookups across objects: the values recorded for an annotation type, and the ids of
 * documents carrying a given type and value.
 */
package com.seldevia.cis.annotation;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.Collection;

public interface RepositoryAnnotationAccessExtended
    extends RepositoryAnnotationAccess
{
    Collection<String> getAnnotationValues(String annotationType)
        throws DfException;

    Collection<IDfId> getDocumentsWithAnnotation(String annotationType,
        String annotationValue) throws DfException;
}
