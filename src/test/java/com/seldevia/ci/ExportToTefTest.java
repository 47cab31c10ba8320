/*
 * Checks ExportToTef end to end. The class setup makes a fresh CI-enabled repository and imports
 * geo.tef.xml into it. The test then exports the Geography taxonomy and compares the written file
 * with the imported one. Both DOM trees go through keywordsByCategory, so the export must
 * reproduce each category's keyword list in the same order. A finally block deletes the export
 * from the working directory, so the next run starts without it.
 */
package com.seldevia.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.tools.ExportToTef;
import com.seldevia.ci.tools.ImportFromTef;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ExportToTef writes a taxonomy of the repository, with its classes, into
 * "&lt;taxonomy&gt;.taxonomy.xml" in the working directory.
 */
public class ExportToTefTest
{
    /**
     * Runs once for the class, so the test relies on this import having succeeded before it
     * exports.
     */
    @BeforeClass
    public static void setUpRepository() throws Exception
    {
        CiTestRepository.useFreshRepository(true);
        ImportFromTef.main(CiTestRepository.args("-TefFile:" + CiTestRepository.resource("geo.tef.xml")));
    }

    @Test
    public void exportsTheCategoriesAndKeywordsThatWereImported() throws Exception
    {
        // The file name comes from -TaxName:Geography, and the path is relative because the tool
        // writes into the working directory.
        File oExported = new File("Geography.taxonomy.xml");
        try
        {
            ExportToTef.main(CiTestRepository.args("-TaxName:Geography"));

            Element oTef = parse(oExported);
            assertEquals("Topics", ((Element) oTef.getElementsByTagName("class").item(0)).getAttribute("name"));
            assertEquals(keywordsByCategory(parse(CiTestRepository.resource("geo.tef.xml"))),
                keywordsByCategory(oTef));
            // Without this, the equality above would also pass if both maps were empty.
            assertTrue(keywordsByCategory(oTef).containsKey("Europe"));
        }
        finally
        {
            oExported.delete();
        }
    }

    private static Element parse(File oFile) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(oFile).getDocumentElement();
    }

    /**
     * @return the keywords of each category written in full
     */
    private static Map<String, List<String>> keywordsByCategory(Element oTef)
    {
        // The TreeMap sorts by category name, so the order of categories in the file does not
        // matter, while each keyword list keeps document order.
        Map<String, List<String>> oResult = new TreeMap<String, List<String>>();
        NodeList oCategories = oTef.getElementsByTagName("category");
        for (int i = 0; i < oCategories.getLength(); i++)
        {
            Element oCategory = (Element) oCategories.item(i);
            List<String> oKeywords = new ArrayList<String>();
            // getElementsByTagName searches all descendants, so a nested category's keywords also
            // count under its ancestors; both files are read the same way, so the comparison stays
            // fair.
            NodeList oList = oCategory.getElementsByTagName("keyword");
            for (int j = 0; j < oList.getLength(); j++)
            {
                oKeywords.add(((Element) oList.item(j)).getAttribute("name"));
            }
            // If a later category has the same name, its list replaces the earlier one.
            oResult.put(oCategory.getAttribute("name"), oKeywords);
        }
        return oResult;
    }
}
