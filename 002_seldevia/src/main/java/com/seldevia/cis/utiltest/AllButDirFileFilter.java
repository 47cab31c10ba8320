package com.seldevia.cis.utiltest;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter for <code>File.listFiles()</code> to return all but sub-directories.
 *
 */
class AllButDirFileFilter implements FileFilter
{

    /**
     * Also rejects anything that is not a normal file, such as missing paths.
     */
    public boolean accept(File pathname)
    {
        return pathname.isFile();
    }

}
