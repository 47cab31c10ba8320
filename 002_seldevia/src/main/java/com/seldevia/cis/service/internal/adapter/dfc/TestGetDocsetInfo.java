/*
 * Checks that the doc processor reports a docset's name and classic-assignment flag once a
 * taxonomy has been imported and synchronized on a running CIS server. The test creates the docset
 * and its run, imports the small taxonomy from a test file and starts the server. It then reads
 * the docset info through a CI manager. The finally block releases the manager, stops the server
 * and cleans the docbase, in that order, whether or not the assertions pass.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.IDocsetInfo;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.fc.common.IDfId;

import java.io.File;

public class TestGetDocsetInfo extends ServiceTestCase {
    public void testGetInfo() throws Exception {
        UtilDfcReloaded udr = new UtilDfcReloaded();
        IDocsetRun docsetRun = udr.getOrCreateDocsetAndDocsetRun(true, null);
        IDfId docsetId = docsetRun.getDocsetId();

        // import a basic taxonomy
        String taxoName = "SmallTaxo";
        File tefFile = getResources().getTestFile(taxoName + ".xml");
        udr.importTaxonomy(tefFile, taxoName);

        udr.startCISServer();
        // Declared outside the try so finally can see it; if synchronizeTaxonomy or
        // createCiManager throws, it stays null and release is skipped.
        ICiManager ciManager = null;
        try {
            udr.synchronizeTaxonomy(taxoName, true);

            ciManager = udr.createCiManager();
            IDocProcessor processor = ciManager.getDocProcessor();
            IDocsetInfo info = processor.getDocsetInfo(docsetId);

            String name = info.getName();
            boolean assigns = info.isClassicAssignmentEnabled();
            assertEquals("name", udr.getDocsetName(), name);
            assertEquals("assignments", true, assigns);
        }
        finally {
            if (ciManager != null) {
                ciManager.release();
            }
            udr.stopCISServer();
            udr.cleanDocbase();
        }
    }
}
