/*
 * Stand-in for the entity-extraction server's client library: finds the information of an
 * analysed document.
 */
package com.temis.uima.util;

import java.util.Iterator;

import org.apache.uima.cas.FSIndex;
import org.apache.uima.jcas.JCas;

import com.temis.uima.Information;

/**
 * Finds the {@link Information} of a document in the index com.temis.uima.InformationIndex.
 */
public class InformationHelper
{
    /** The index of the document information. */
    private static final String INFORMATION_INDEX = "com.temis.uima.InformationIndex";

    private final JCas m_jcas;

    public InformationHelper(JCas jcas)
    {
        m_jcas = jcas;
    }

    /**
     * Returns the first information of the index, or null if the CAS has none.
     */
    public Information getInformation()
    {
        FSIndex<?> index = m_jcas.getJFSIndexRepository().getIndex(INFORMATION_INDEX);
        if (index == null) {
            return null;
        }
        Iterator<?> it = index.iterator();
        return it.hasNext() ? (Information) it.next() : null;
    }
}
