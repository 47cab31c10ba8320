package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only non-hidden files.
 *
 */
public class VisibleFileFilter implements FileFilter {

    /** Instance of a VisibleFileFilter accepting only non-hidden files. */
    public static final VisibleFileFilter FILTER = new VisibleFileFilter();

    /**
     * Through the FILTER singleton static objet, privately instantiated.
     */
    private VisibleFileFilter() {
        // Avoids implicit public constructor
    }

    /**
     * Accepts a file if it is not hidden.
     * @param pathname
     *     the path to filter [in]
     * @return only if the pathname is not hidden
     */
    @Override
    public boolean accept(final File pathname) {

        // What counts as hidden depends on the platform: a dot-prefixed name on Unix-like systems,
        // the hidden attribute on Windows.
        return !pathname.isHidden();
    }

}
