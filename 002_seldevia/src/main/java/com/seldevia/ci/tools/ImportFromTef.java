/*
 * Imports the category classes and taxonomies of a TEF XML file into a repository. execute checks
 * that -TefFile names an existing regular file and then calls importFromTef. importFromTef creates
 * an ICiManager module, opens a TefImporter, adds every /tef/class element and then every
 * /tef/taxonomy element, closes the importer, and releases the module in a finally block. The
 * returned counts decide the outcome: -1 raises an exception with a message key, and otherwise a
 * warning or an info line is logged.
 */
package com.seldevia.ci.tools;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.imp.TefFactory;
import com.seldevia.ci.imp.TefImporter;
import com.seldevia.ci.util.CmdLineList;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLogger;

import java.io.File;

/** 
 * This class is the command line wrapper for an xml taxonomy file
 * Provide the file name as the argument
 */
public class ImportFromTef extends CisScript {

    private static final String NAME = "tef2repository";

    private static final String HELP =
        "Use this script to import a taxonomy from a TEF file into the repository.";

    private static final String TEF_FILE_PARAM = "-TefFile";
    
    private static final Param[] PARAMS = {
        new Param(TEF_FILE_PARAM + ":filename", true, 
                  "Name of Tef file to import to repository, e.g. ./myTaxonomy.xml")
    };

    // XPath expressions for searching through TEF document
    private static final String ALL_CLASSES_XPATH          = "/tef/class";
    private static final String ALL_TAXONOMIES_XPATH       = "/tef/taxonomy";

    /**
     * Private, so the only instance is the one main creates.
     */
    private ImportFromTef() {
        super(NAME, HELP, PARAMS);
    }
    
    @Override
    protected void execute(CmdLineList args, String docbase,
                           IDfSessionManager manager) throws Exception {
        // A missing option or a path that is not a regular file ends the run with a usage error
        // and no import.
        String tefFileName = args.get(TEF_FILE_PARAM);
        if (tefFileName == null) {
            showUsageError("No file name specified.");
            return;
        }
        File tefFile = new File(tefFileName);
        if (!tefFile.isFile()) {
            showUsageError("File \"" + tefFileName + "\" (absolute path \"" +
                           tefFile.getAbsolutePath() + "\") does not exist or is not a regular file.");
            return;
        }
        importFromTef(tefFile, docbase, manager);        
    }

    private static void importFromTef(File tefFile, String repository, IDfSessionManager manager) throws Exception {
        IDfClient      dfClient     = DfClient.getLocalClient();
        ICiManager ciManager = (ICiManager) dfClient.newModule(repository, 
                                                               ICiManager.class.getName(), manager);
        // Each count holds the number of items added, or -1 on failure.
        int classAddedCount;
        int taxCatAddedCount;
        // The module is released even if the import throws.
        try {
        ITaxonomyMgr taxonomyMgr = ciManager.getTaxonomyMgr();
        IConfigurationMgr configurationMgr = ciManager.getConfigurationMgr();
        TefImporter importer = TefFactory.createImporter(tefFile, true, configurationMgr, taxonomyMgr);
        importer.open();
        // Classes are added before taxonomies.
        classAddedCount = importer.addClass(ALL_CLASSES_XPATH);
        taxCatAddedCount = importer.addTaxonomy(ALL_TAXONOMIES_XPATH, true);
        // The importer is closed before the counts are checked, so the failure paths below still
        // close it. An import that close() aborts fails as a taxonomy import.
        if (!importer.close()) {
            taxCatAddedCount = -1;
        }
        } finally {
            ciManager.release();
        }
        // Class failure is checked first, so if both steps fail only the class error is logged and
        // thrown. The exception message is a message key, not readable text.
        if (classAddedCount ==-1)
        {
            Logger.logError(ImportFromTef.class,"import of category class from tef file "+ tefFile +  
            " failed.");
            throw new Exception("Tef.Error.Issue.During.Category.class.import");
        }
        else if (taxCatAddedCount ==-1)
        {
            Logger.logError(ImportFromTef.class,"import of category and taxonomy from tef file "+ tefFile +  
            " failed.");
            throw new Exception("Tef.Error.Issue.During.Taxonomy.import");
            
        }
        else if(classAddedCount >=0 && taxCatAddedCount >=0)
        {
            // If both counts are zero, a NothingToImport warning is logged. Otherwise both counts
            // are passed as message arguments; for example, 3 classes and 12 categories give {"3",
            // "12"}.
            if(classAddedCount == 0 && taxCatAddedCount == 0){
                Logger.logWarn(ImportFromTef.class,DfLogger.getFullMessage("Tef.Error.NothingToImport",null));
            }
            else{
                Logger.logInfo(ImportFromTef.class,DfLogger.getFullMessage("Tef.Info.ImportResult",new String[]{Integer.toString(classAddedCount),Integer.toString(taxCatAddedCount)}));
            }
        }
    }

    public static void main(String[] args)
        throws Exception {

        ImportFromTef script = new ImportFromTef();
        script.execute(args);
    }
}
