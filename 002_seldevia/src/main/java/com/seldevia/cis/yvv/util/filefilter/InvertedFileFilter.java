package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * {@link FileFilter} that inverses the result of another {@link FileFilter}.
 *
 */
public class InvertedFileFilter implements FileFilter {

    /** The file filter. */
    private final FileFilter m_fileFilter;

    public InvertedFileFilter(final FileFilter fileFilter) {

        assert fileFilter != null;

        m_fileFilter = fileFilter;
    }

    @Override
    public boolean accept(final File pathname) {

        // Every result is negated, including rejections caused by a path not existing.
        return !m_fileFilter.accept(pathname);
    }
}
