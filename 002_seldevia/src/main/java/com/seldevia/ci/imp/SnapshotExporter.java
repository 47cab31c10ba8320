package com.seldevia.ci.imp;

import com.seldevia.ci.ICategoryClass;
import com.seldevia.ci.ICiManager;
import com.seldevia.ci.ITaxonomy;
import com.seldevia.ci.imp.helper.CategoryInfo;
import com.seldevia.ci.imp.helper.ClassInfo;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes a taxonomy as it is now in the repository as one TEF document (UTF-8): the classes of its
 * categories, then the taxonomy with all its categories, their details and definitions, each with
 * its repository id (internalId). The analysis engine classifies against such snapshots.
 */
public class SnapshotExporter
{
    /**
     * @param oWriter where the TEF document goes (it is flushed, not closed)
     * @param oTaxonomyId the taxonomy
     * @param oSession a session of the taxonomy's repository
     */
    public void exportTaxonomy(Writer oWriter, IDfId oTaxonomyId, IDfSession oSession)
        throws DfException, IOException, SAXException
    {
        ITaxonomy oTaxonomy = (ITaxonomy) oSession.getObject(oTaxonomyId);
        String strClassName = ((ICategoryClass) oSession.getObject(oTaxonomy.getClassId())).getObjectName();
        Set<String> oClassNames = new LinkedHashSet<String>();
        oClassNames.add(strClassName);
        oClassNames.addAll(getCategoryClassNames(oTaxonomyId, oSession));

        ICiManager oCiManager = (ICiManager) DfClient.getLocalClient().newModule(oSession.getDocbaseName(),
                ICiManager.class.getName(), oSession.getSessionManager());
        try
        {
            TefProcessor oProcessor = new TefProcessor(oCiManager.getConfigurationMgr(), oCiManager.getTaxonomyMgr());
            ContentHandler oHandler = oProcessor.getHandlerForOutput(oWriter);
            oProcessor.startExport(oHandler, null);
            for (String strName : oClassNames)
            {
                oProcessor.exportClass(strName, oHandler);
            }
            oProcessor.exportCategory(new CategoryInfo(oTaxonomy.getObjectName(), strClassName), oHandler, -1, true,
                    true);
            oProcessor.endExport(oHandler);
        }
        finally
        {
            ClassInfo.clearClassInfo();
            oCiManager.release();
        }
    }

    /**
     * @return the names of the classes of the categories below the taxonomy
     */
    private static Set<String> getCategoryClassNames(IDfId oTaxonomyId, IDfSession oSession) throws DfException
    {
        Set<String> oNames = new LinkedHashSet<String>();
        IDfQuery oQuery = new DfQuery();
        oQuery.setDQL("select distinct class_id from dm_category where folder(ID("
                + DfUtil.toQuotedString(oTaxonomyId.getId()) + "), descend)");
        IDfCollection oCollection = oQuery.execute(oSession, IDfQuery.DF_READ_QUERY);
        try
        {
            while (oCollection.next())
            {
                IDfId oClassId = oCollection.getId("class_id");
                oNames.add(((ICategoryClass) oSession.getObject(oClassId)).getObjectName());
            }
        }
        finally
        {
            oCollection.close();
        }
        return oNames;
    }
}
