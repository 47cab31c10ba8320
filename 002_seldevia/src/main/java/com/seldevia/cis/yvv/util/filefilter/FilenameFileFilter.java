package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * {@link FileFilter} that converts a {@link FilenameFilter} to a {@link FileFilter}.
 *
 */
public class FilenameFileFilter implements FileFilter {

    /** The filename filter. */
    private final FilenameFilter m_filenameFilter;

    public FilenameFileFilter(final FilenameFilter filenameFilter) {

        assert filenameFilter != null;

        m_filenameFilter = filenameFilter;
    }

    @Override
    public boolean accept(final File pathname) {

        // getParentFile() returns null for a bare name without a parent, so the wrapped filter may
        // receive a null directory.
        return m_filenameFilter.accept(pathname.getParentFile(),
                pathname.getName());
    }
}
