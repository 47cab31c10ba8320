/*
 * Stand-in for the content repository's client library: the aspects of an object.
 */
package com.seldevia.fc.client.aspect;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

/**
 * Aspects attached to an object: each adds the behaviour of the class the BOF registry names for it
 * (aspect.&lt;name&gt;).
 */
public interface IDfAspects
{
    /**
     * Attaches an aspect; it is stored with the object's next save.
     */
    void attachAspect(String aspectName, Object callback) throws DfException;

    /**
     * @return the names of the attached aspects
     */
    IDfList getAspects() throws DfException;
}
