package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only the files that match the specified suffix.
 *
 */
public class SuffixFileFilter implements FileFilter {

    /** The filename suffix. */
    private final String m_suffix;

    /**
     * Creates a filter accepting only files with a specific suffix.
     * @param suffix
     *     the filename suffix to accept [in]
     */
    public SuffixFileFilter(final String suffix) {

        assert suffix != null;

        m_suffix = suffix;
    }

    /**
     * Accepts all of the files with a specific suffix.
     * @param pathname
     *     the path to filter [in]
     * @return only if the file suffix matches the one specified at construction time
     */
    @Override
    public boolean accept(final File pathname) {

        // Case-sensitive, e.g. ".bin" accepts "data1.bin" but not "data1.BIN"; a directory whose
        // name ends with the suffix is accepted too.
        return pathname.getName().endsWith(m_suffix);
    }

}
