package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only the files that match the specified prefix.
 *
 */
public class PrefixFileFilter implements FileFilter {

    /** The filename prefix. */
    private final String m_prefix;

    /**
     * Creates a filter accepting files with the specified prefix.
     * @param prefix
     *     the file prefix to accept [in]
     */
    public PrefixFileFilter(final String prefix) {

        assert prefix != null;

        m_prefix = prefix;
    }

    /**
     * Accepts all of the files with a specific prefix.
     * @param pathname
     *     the path to filter [in]
     * @return only if the file prefix matches the one specified at construction time
     */
    @Override
    public boolean accept(final File pathname) {

        // Case-sensitive and applied to the last name component only; an empty prefix accepts
        // every entry, directories included.
        return pathname.getName().startsWith(m_prefix);
    }

}
