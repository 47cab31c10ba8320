package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;

/**
 * Exports classes and taxonomies of the repository into a TEF file: open(), any number of export
 * calls, close(). Errors in an export call are logged, and the object is left out of the file.
 */
public interface TefExporter
{
    /**
     * Creates the file and writes the start of the TEF document.
     */
    void open() throws CiException;

    /**
     * Writes the end of the TEF document and closes the file.
     */
    void close() throws CiException;

    void exportClass(String strName);

    /**
     * @param strName name of the taxonomy (or category)
     * @param strClassName name of its class
     * @param fDetails whether to write the details (title, description, owners, ...)
     * @param fDefinitions whether to write the definitions (thresholds, evidence, qualifiers)
     * @param iBranchLevels the levels to write, this one included; -1 for all
     */
    void exportTaxonomy(String strName, String strClassName, boolean fDetails, boolean fDefinitions,
            int iBranchLevels);
}
