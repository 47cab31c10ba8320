package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds a list of files through a set of recursive directories applying a filter.
 *
 */
public class RecursiveFileFinder {

    /** The files filter. */
    private final FileFilter m_fileFilter;

    /**
     * Finds all of the files accepted by a {@link RecursiveFileFinder}.
     * @param fileFilter
     *     the file filter [in]
     */
    public RecursiveFileFinder(final FileFilter fileFilter) {

        // Checked only with assertions enabled.
        assert fileFilter != null;

        m_fileFilter = fileFilter;
    }

    /**
     * Finds recursively all of the files accepted by a {@link RecursiveFileFinder}.
     * @param baseDir
     *     the directory where the file search starts to descend for sub-directories [in]
     * @return the list of files accepted
     */
    public List<File> find(final File baseDir) {

        final List<File> foundFiles = new ArrayList<File>();
        // A base that is not a directory yields an empty list.
        find(baseDir,
                foundFiles);
        return foundFiles;
    }

    /**
     * Finds recursively all of the files accepted by a {@link RecursiveFileFinder}.
     * @param dir
     *     the directory where the file search starts to descend for sub-directories for recursion [in]
     * @param foundFiles
     *     list of files accepted so far [in/out]
     */
    private void find(final File dir,
                      final List<File> foundFiles) {

        // Stops recursion if not a directory
        if (!dir.isDirectory()) {
            // Also ends the descent when a listed entry is a regular file.
            return;
        }

        // Adds, if any, the files accepted on the current directory
        final File[] files = dir.listFiles(m_fileFilter);
        // listFiles returns null on an I/O error; the subdirectories of that directory are then
        // skipped as well.
        if (files == null) {
            // Stops recursion if it fails to browse the directory
            return;
        }
        // Accepted directories are added too and are still descended into below.
        foundFiles.addAll(Arrays.asList(files));

        // Descends recursively in all of the directories
        final File[] subDirs = dir.listFiles(DirectoryFileFilter.FILTER);
        // Listed with the directory filter, not m_fileFilter, so descent also enters directories
        // the filter rejects.
        if (subDirs == null) {
            // Stops recursion if it fails to browse sub-directories
            return;
        }
        for (final File subDir : subDirs) {
            // Depth-first: a directory's accepted entries come before those of its subdirectories.
            find(subDir,
                    foundFiles);
        }
    }
}
