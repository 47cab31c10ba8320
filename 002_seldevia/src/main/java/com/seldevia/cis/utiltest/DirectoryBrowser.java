package com.seldevia.cis.utiltest;

import java.io.File;

/**
 * Class used to browse files contained in a directory.
 *
 */
public class DirectoryBrowser
{
    /**
     * The count and limit are kept in fields, so one instance runs one browse at a time.
     */
    private FileListener m_fileListener;

    private int m_fileCount;

    private int m_maxFiles;

    /**
     * Constructor.
     * 
     * @param fileListener file listener used to process files browsed.
     */
    public DirectoryBrowser(FileListener fileListener)
    {
        m_fileListener = fileListener;
    }

    /**
     * Recursively browse directory and calls listener for each file found.
     * 
     * @param directory directory to browse.
     * @return number of files browsed.
     * @throws Exception
     */
    public int browse(File directory) throws Exception
    {
        return browse(directory, -1);
    }

    /**
     * Recursively browse directory and calls listener for each file found
     * till maxFiles threshold.
     * 
     * @param directory directory to browse.
     * @param maxFiles max files to browse or -1 if unlimited.
     * @return number of files browsed.
     * @throws Exception
     */
    public int browse(File directory, int maxFiles) throws Exception
    {
        m_maxFiles = maxFiles;
        m_fileCount = 0;
        doBrowse(directory);
        return m_fileCount;
    }

    /**
     * Recursively browse directory and calls listener for each file found.
     * 
     * @param directory directory to browse.
     * @throws Exception
     */
    private void doBrowse(File directory) throws Exception
    {
        // The limit is checked on entry. With maxFiles 0 nothing is browsed, and with -1 there is
        // no limit.
        if (m_maxFiles >= 0 && m_fileCount >= m_maxFiles)
        {
            return;
        }

        // A path that is neither a file nor a directory, such as a missing one, is skipped without
        // error.
        if (directory.isFile())
        {
            // Exceptions from the listener stop the browse and reach the caller.
            m_fileListener.fileReceived(directory);
            ++m_fileCount;
        }
        else if (directory.isDirectory())
        {
            File[] files;
            files = directory.listFiles();
            if (files == null)
            {
                return;
            }
            // listFiles() gives no guaranteed order, so which files fall within maxFiles can vary.
            for (int i = 0; i < files.length; i++)
            {
                doBrowse(files[i]);
            }
        }
    }
}
