package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Imports classes, taxonomies and categories from a TEF file into the repository: open(), any
 * number of add calls (each takes an XPath into the TEF document), close(). All changes are made in
 * one transaction that close() commits, or aborts after any error.
 */
public interface TefImporter
{
    /**
     * Parses the TEF file and begins the transaction.
     */
    void open() throws IOException, ParserConfigurationException, SAXException, CiException;

    /**
     * Retries the links and definitions that could not be resolved yet, then commits, or aborts if
     * any error occurred.
     * @return false if the import was aborted (rolled back)
     */
    boolean close();

    /**
     * @return the number of classes created, or -1 for an invalid XPath
     */
    int addClass(String strXPath);

    /**
     * @return the number of taxonomies and categories created, or -1 for an invalid XPath
     */
    int addTaxonomy(String strXPath, boolean fBranch);

    /**
     * Adds the categories the XPath selects under an existing category.
     * @return the number of categories created, or -1 on an error
     */
    int addCategory(String strXPath, String strParentName, String strParentClassName, boolean fBranch);
}
