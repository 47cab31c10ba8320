/*
 * A module interface that reads the annotations of a repository object by its id: all of them,
 * those of one type, or those whose type is in a set.
 */
package com.seldevia.cis.annotation;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.Collection;
import java.util.Set;

public interface RepositoryAnnotationAccess extends IDfModule
{
    Collection<Annotation> getAnnotations(IDfId objectId) throws DfException;

    Collection<Annotation> getAnnotations(IDfId objectId, String type)
        throws DfException;

    Collection<Annotation> getAnnotations(IDfId objectId, Set<String> types)
        throws DfException;
}
