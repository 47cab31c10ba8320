/*
 * Runs one TEF action file through TefUtil against a fresh repository that holds the imported
 * Geography taxonomy. The action file is built as a string and written into the repository folder.
 * Its four actions are, in order: add Africa from africa.tef.xml under Geography, link it also
 * under Europe, export Geography, and delete Africa. So the export is a snapshot taken between
 * relink and delete, and the final repository check shows that the delete ran afterwards.
 */
package com.seldevia.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seldevia.ci.tools.ImportFromTef;
import com.seldevia.ci.tools.TefUtil;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * TefUtil runs the actions of a TEF action file: here it adds a category, relinks it, exports the
 * taxonomy and deletes the category.
 */
public class TefUtilTest
{
    /**
     * The action file and the export file are kept in this repository folder and are deleted with
     * it.
     */
    private static File s_dir;

    @BeforeClass
    public static void setUpRepository() throws Exception
    {
        s_dir = CiTestRepository.useFreshRepository(true);
        ImportFromTef.main(CiTestRepository.args("-TefFile:" + CiTestRepository.resource("geo.tef.xml")));
    }

    @Test
    public void addsRelinksExportsAndDeletesACategory() throws Exception
    {
        File oExport = new File(s_dir, "export.tef.xml");
        File oActions = new File(s_dir, "actions.xml");
        // The xPath selects the Africa category inside africa.tef.xml, and every reference pairs a
        // category name with the class name Topics.
        String strActions = "<actions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:noNamespaceSchemaLocation=\"tefActionSchema.xsd\">"
            + "<add fileName=\"" + CiTestRepository.resource("africa.tef.xml") + "\">"
            + "<withinParentReference name=\"Geography\" className=\"Topics\">"
            + "<categoryObject xPath=\"/tef/taxonomy/category[@name='Africa']\"/></withinParentReference></add>"
            + "<relink><categoryReference name=\"Africa\" className=\"Topics\"><addParentList>"
            + "<categoryReference name=\"Europe\" className=\"Topics\"/></addParentList></categoryReference></relink>"
            + "<export fileName=\"" + oExport + "\"><categoryReference name=\"Geography\" className=\"Topics\"/></export>"
            + "<delete><categoryReference name=\"Africa\" className=\"Topics\"/></delete>"
            + "</actions>";
        // The bytes are UTF-8, which is XML's default encoding when there is no declaration.
        Files.write(oActions.toPath(), strActions.getBytes(StandardCharsets.UTF_8));

        TefUtil.main(CiTestRepository.args("-TefActionFile:" + oActions));

        // exported between relink and delete: Africa in full under Europe, linked under Geography
        Document oTef = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(oExport);
        // Evaluating as a string returns the first matching keyword name, so Kenya must be the
        // first keyword found under Europe's Africa subtree.
        assertEquals("Kenya", XPathFactory.newInstance().newXPath().evaluate(
            "/tef/taxonomy/category[@name='Europe']/category[@name='Africa']//keyword/@name", oTef));
        // Africa's other parent, Geography, must appear as exactly one categoryLink at taxonomy
        // level.
        assertEquals("1", XPathFactory.newInstance().newXPath().evaluate(
            "count(/tef/taxonomy/categoryLink[@name='Africa'])", oTef));
        IDfSessionManager oSessionMgr = CiTestRepository.newSessionManager();
        IDfSession oSession = oSessionMgr.getSession(CiTestRepository.DOCBASE);
        try
        {
            // A null result shows that the delete action ran and removed the category.
            assertNull(oSession.getObjectByQualification("dm_category where object_name = 'Africa'"));
        }
        finally
        {
            oSessionMgr.release(oSession);
        }
    }
}
