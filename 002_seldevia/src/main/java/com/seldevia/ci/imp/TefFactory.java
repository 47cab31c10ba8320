package com.seldevia.ci.imp;

import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.ITaxonomyMgr;

import java.io.File;

/**
 * Creates TEF importers and exporters.
 */
public class TefFactory
{
    /**
     * @param tefXml the TEF file to import
     * @param useSchemaInXml whether to validate the file against the schema it names
     */
    public static TefImporter createImporter(File tefXml, boolean useSchemaInXml, IConfigurationMgr configMgr,
            ITaxonomyMgr taxMgr)
    {
        return new TefImporterImpl(tefXml, useSchemaInXml, configMgr, taxMgr);
    }

    /**
     * @param tefXml the TEF file to write
     * @param xsdFileName the schema the file is to name (xsi:noNamespaceSchemaLocation), or null
     */
    public static TefExporter createExporter(File tefXml, String xsdFileName, IConfigurationMgr configMgr,
            ITaxonomyMgr taxMgr)
    {
        return new TefExporterImpl(tefXml, xsdFileName, configMgr, taxMgr);
    }
}
