package com.seldevia.cis.utiltest;

import java.io.File;

/**
 * Interface for file listener to be notified
 * when new file received in browsed directory.
 *
 */
public interface FileListener
{
    /**
     * Method called for each file found.
     * 
     * @param file file received. 
     * 
     * @throws Exception
     */
    void fileReceived(File file) throws Exception;
}
