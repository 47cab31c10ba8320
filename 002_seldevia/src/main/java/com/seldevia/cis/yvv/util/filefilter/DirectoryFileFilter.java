package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only directories.
 *
 */
public class DirectoryFileFilter implements FileFilter {

    /** Instance of a DirectoryFileFilter accepting only directories. */
    public static final DirectoryFileFilter FILTER = new DirectoryFileFilter();

    /** Instance of a DirectoryFileFilter rejecting only directories. */
    public static final FileFilter INVERTED_FILTER = new InvertedFileFilter(FILTER);

    /**
     * Through the FILTER singleton static objet, privately instantiated.
     */
    private DirectoryFileFilter() {
        // Avoids implicit public constructor
    }

    /**
     * Accepts a file if it is a directory.
     * @param pathname
     *     the path to filter [in]
     * @return only if the pathname is a directory
     */
    @Override
    public boolean accept(final File pathname) {

        // isDirectory() is false for a path that does not exist, so INVERTED_FILTER also accepts
        // missing paths.
        return pathname.isDirectory();
    }

}
