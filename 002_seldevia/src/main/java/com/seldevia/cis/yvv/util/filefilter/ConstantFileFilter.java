package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter that applies a constant to all of the specified pathnames.
 *
 */
public class ConstantFileFilter {

    /** File filter that accepts any file whatever its type. */
    public static final FileFilter ACCEPT_ALL = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // Directories and hidden files are accepted too.
            return true;
        }

    };

    /** File filter that rejects any file whatever its type. */
    public static final FileFilter REJECT_ALL = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // For a readable directory, listFiles with this filter returns an empty array, not
            // null.
            return false;
        }

    };

    /**
     * Privately instantiated.
     */
    private ConstantFileFilter() {
    }

}
