package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.imp.helper.CategoryInfo;
import com.seldevia.ci.imp.helper.ClassInfo;

import java.io.File;
import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes a TEF file with the export code of the TEF action processor.
 */
class TefExporterImpl implements TefExporter
{
    /**
     * @param tefXml the file to write
     * @param xsdFileName the schema the file is to name, or null
     */
    TefExporterImpl(File tefXml, String xsdFileName, IConfigurationMgr configMgr, ITaxonomyMgr taxMgr)
    {
        m_tefXml = tefXml;
        m_xsdFileName = xsdFileName;
        m_processor = new TefProcessor(configMgr, taxMgr);
    }

    public void open() throws CiException
    {
        m_handler = m_processor.getHandlerForOutput(m_tefXml.getPath());
        if (m_handler == null)
        {
            throw new CiException("Cannot write " + m_tefXml.getAbsolutePath());
        }
        try
        {
            m_processor.startExport(m_handler, m_xsdFileName);
        }
        catch (SAXException e)
        {
            throw new CiException(e);
        }
    }

    public void close() throws CiException
    {
        try
        {
            m_processor.endExport(m_handler);
        }
        catch (SAXException e)
        {
            throw new CiException(e);
        }
        catch (IOException e)
        {
            throw new CiException(e);
        }
        finally
        {
            // The class cache is shared; its entries are valid for this export only.
            ClassInfo.clearClassInfo();
        }
    }

    public void exportClass(String strName)
    {
        m_processor.exportClass(strName, m_handler);
    }

    public void exportTaxonomy(String strName, String strClassName, boolean fDetails, boolean fDefinitions,
            int iBranchLevels)
    {
        m_processor.exportCategory(new CategoryInfo(strName, strClassName), m_handler, iBranchLevels, fDetails,
                fDefinitions);
    }

    private final File m_tefXml;
    private final String m_xsdFileName;
    private final TefProcessor m_processor;
    private ContentHandler m_handler;
}
