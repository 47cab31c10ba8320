/*
 * Exports one taxonomy from a repository into TEF XML files, driven by command-line options. main
 * checks the four required options and logs in through a session manager, which it uses to create
 * an ICiManager module. It then runs two DQL queries through executeQuery: one finds the
 * taxonomy's own category class, and one collects every class used by its categories. Finally it
 * writes either a single "<taxonomy>.taxonomy.xml" holding the classes and the taxonomy, or that
 * file holding only the taxonomy plus one "<class>.class.xml" per class. The module, the session,
 * the query collections and each exporter are released in finally blocks.
 */
package com.seldevia.ci.tools;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.imp.TefExporter;
import com.seldevia.ci.imp.TefFactory;
import com.seldevia.ci.util.CmdLineList;
import com.seldevia.ci.util.LogUtil;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Command-line app for exporting a DocBase taxonomy to TEF format file(s). */
public class ExportToTef {

    /**
     * main requires DOCBASE, USERNAME, PASSWORD and TAXNAME; SINGLETEFFILE and XSDFILE are
     * optional.
     */
    private static final String DOCBASE_PARAM  = "-DOCBASE";
    private static final String USER_PARAM     = "-USERNAME";
    private static final String PASSWORD_PARAM = "-PASSWORD";
    private static final String TAXONOMY_NAME  = "-TAXNAME";
    private static final String SINGLE_TEF_FILE   = "-SINGLETEFFILE";
    private static final String XSD_FILE = "-XSDFILE";

    public static void main(String args[]) {
        try {
            CmdLineList    cmdLineList             = new CmdLineList(args);
            String         docbaseName             = cmdLineList.get(DOCBASE_PARAM);
            String         user                    = cmdLineList.get(USER_PARAM);
            String         password                = cmdLineList.get(PASSWORD_PARAM);
            String         taxonomyName            = cmdLineList.get(TAXONOMY_NAME);
            String         xsdFileName             = cmdLineList.get(XSD_FILE);
            String         singleTefFileString       = cmdLineList.get(SINGLE_TEF_FILE);
            // The default is one file. Boolean.valueOf gives true only for "true" in any letter
            // case, so a value such as "yes" selects one file per class.
            boolean        singleTefFile    = true;
            if (singleTefFileString != null) {
                singleTefFile = Boolean.valueOf(singleTefFileString);
            }

            // If any required option is missing, usage is printed and the method returns before
            // any connection is made.
            if (docbaseName == null || user == null || password == null || taxonomyName == null) {
                showUsage();
                return;
            }

            // login to docbase
            IDfLoginInfo   loginInfo    = new DfLoginInfo();
            loginInfo.setUser(user);
            loginInfo.setPassword(password);
            IDfClient      dfClient     = DfClient.getLocalClient();
            IDfSessionManager sessionMgr   = dfClient.newSessionManager();
            // The identity set here for docbaseName is what the later getSession(docbaseName) call
            // logs in with.
            sessionMgr.setIdentity(docbaseName, loginInfo);
            ICiManager ciService  = (ICiManager) dfClient.newModule(docbaseName, ICiManager.class.getName(), sessionMgr);
            // The module is released even if the export throws.
            try {
            ITaxonomyMgr taxMgr = ciService.getTaxonomyMgr();
            IConfigurationMgr configMgr = ciService.getConfigurationMgr();

            // Set up variables that we need
            String taxonomyTefFileName = String.format("%s.taxonomy.xml", taxonomyName);
            // The path is relative, so it resolves against the working directory; taxonomy
            // "Products" gives "Products.taxonomy.xml".
            File tefFile = new File(taxonomyTefFileName);
            // Stays null if the first query returns no row, and is passed to exportTaxonomy as it
            // is.
            String taxonomyClassName = null;
            // A HashSet drops repeated names, and the order in which classes are exported is
            // unspecified.
            Set<String> classesOfTaxonomy = new HashSet<String>(101);

            // lookup class of taxonomy and set of classes used in the taxonomy
            IDfSession session = null;
            IDfCollection collection = null;
            try {
                session = sessionMgr.getSession(docbaseName);
                // quotes are doubled so the name stays a DQL string literal
                String quotedTaxonomyName = taxonomyName.replace("'", "''");
                String taxClassQuery = String.format("select a.\"object_name\" from \"dm_category_class\" a, \"dm_taxonomy\" b where a.r_object_id=b.class_id and b.object_name='%s'",
                                                     quotedTaxonomyName);
                collection = executeQuery(session, taxClassQuery);
                // Only the first row is used if several classes match.
                if (collection.next()) {
                    taxonomyClassName = collection.getString("object_name");
                }
                // Closed and nulled here so that the finally block does not close this collection
                // again after the variable is reused for the second query.
                collection.close();
                collection = null;
                String taxonomyLocation = configMgr.getRootCategoryPath();
                // AND binds tighter than OR, so a category matches if it lies under
                // "<root>/<taxonomy>" at any depth, or if it is the taxonomy object itself. For
                // root "/Categories" and taxonomy "Products", the folder path is
                // "/Categories/Products".
                String taxClassNamesQuery = String.format("select distinct a.\"object_name\" from \"dm_category_class\" a, \"dm_category\" b where a.r_object_id=b.class_id AND b.class_id IN (select distinct class_id from dm_category where folder('%s/%s', descend) or object_name='%s' and type(\"dm_taxonomy\"))",
                                                          taxonomyLocation, quotedTaxonomyName, quotedTaxonomyName);
                collection = executeQuery(session, taxClassNamesQuery);
                while (collection.next()) {
                    String className = collection.getString("object_name");
                    classesOfTaxonomy.add(className);
                }
            } finally {
                // These run whether or not a query throws, so the session goes back to the manager
                // on failure too.
                if (collection != null) {
                    collection.close();
                }
                if (session != null) {
                    sessionMgr.release(session);
                }
            }

            // The exporter is opened before any export call and closed in the finally block. In
            // single-file mode every class is written before the taxonomy.
            TefExporter exporter = TefFactory.createExporter(tefFile, xsdFileName, configMgr, taxMgr);
            exporter.open();
            try {
            if (singleTefFile) {
                for (String className : classesOfTaxonomy) {
                    exporter.exportClass(className);
                }
            }
            exporter.exportTaxonomy(taxonomyName, taxonomyClassName, true, true, -1);
            } finally {
                exporter.close();
            }
            // If need be export tef file per class
            if (!singleTefFile) {
                for (String className : classesOfTaxonomy) {
                    String tefClassFileName = String.format("%s.class.xml", className);
                    File tefClassFile = new File(tefClassFileName);
                    TefExporter classExporter = TefFactory.createExporter(tefClassFile, xsdFileName, configMgr, taxMgr);
                    classExporter.open();
                    try {
                        classExporter.exportClass(className);
                    } finally {
                        classExporter.close();
                    }
                }                
            }
            } finally {
                ciService.release();
            }
            
        } catch (Throwable e) {
            LogUtil.fatal(ExportToTef.class, "Exception during processing", null, e);
        }
    }

    /**
     * Prints the options in their "-Name:value" form, splitting them into required and optional
     * ones.
     */
    private static void showUsage() {
        System.out.println("\nUsage: " + ExportToTef.class.getName() + " [parameters]\n\n" +
                            "Required parameters:\n\n" +
                            "-Docbase"  + ":name          DocBase Name\n" +
                            "-UserName" + ":name         DocBase User\n" +
                            "-Password" + ":pass         DocBase User's Password\n" + 
                            "-TaxName"  + ":name          Object Name of Taxonomy to Export\n" +
                            "Optional parameters:\n\n" +
                            "-SingleTefFile" + ":true|false  Controls whether to export the taxonomy's class(es) in into the same\n" +
                            "                           tef file a the taxonomy or seperate tef files for each class. Default is true.\n" +
                            "-XsdFile" + ":filename      Path and name to the xsd file to use for schema validation. Default is no schema validation.\n"+
                            "\n");
    }

    /**
     * Runs a DQL string on the given session and returns the result collection, which the caller
     * must close, as main does.
     */
    private static IDfCollection executeQuery(IDfSession session,
                                              String query) throws DfException {
        DfQuery dfQuery = new DfQuery();
        dfQuery.setDQL(query);
        return dfQuery.execute(session, 3);
    }
}
