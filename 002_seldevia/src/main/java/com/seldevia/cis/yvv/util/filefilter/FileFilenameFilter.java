package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * {@link FilenameFilter} that converts a {@link FileFilter} to a {@link FilenameFilter}.
 *
 */
public class FileFilenameFilter implements FilenameFilter {

    /** The file filter. */
    private final FileFilter m_fileFilter;

    /**
     * Adapts a FileFilter to APIs taking a FilenameFilter, such as the matching File.listFiles
     * overload.
     */
    public FileFilenameFilter(final FileFilter fileFilter) {

        assert fileFilter != null;

        m_fileFilter = fileFilter;
    }

    @Override
    public boolean accept(final File dir,
                          final String name) {

        // Rebuilds the full path so the wrapped filter can inspect the file itself, not only its
        // name.
        return m_fileFilter.accept(new File(dir, name));
    }
}
