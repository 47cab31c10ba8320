/*
 * Integration test that creates a docset and its run, imports and synchronizes a small taxonomy
 * against a started CIS server, then asks the document processor to stop scheduling that docset
 * and expects it to report termination. The finally block releases the CI manager, stops the
 * server and cleans the docbase even when the assertion fails.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.fc.common.IDfId;

import java.io.File;

public class TestStopSchedulingDocset extends ServiceTestCase
{

   /**
    * Cap, that is well high for any test.
    */
   private final static long STOP_DOCSET_TIMEOUT = 300000L;

   public void testStopSchedulingDocset() throws Exception
   {
      UtilDfcReloaded udr = new UtilDfcReloaded();
      IDocsetRun docsetRun = udr.getOrCreateDocsetAndDocsetRun(true, null);

      IDfId docsetId = docsetRun.getDocsetId();

      String taxoName = "SmallTaxo";
      File tefFile = getResources().getTestFile(taxoName + ".xml");
      udr.importTaxonomy(tefFile, taxoName);

      udr.startCISServer();
      // Declared outside the try so the finally block can release it, but only when
      // createCiManager returned.
      ICiManager ciManager = null;

      try {
         udr.synchronizeTaxonomy(taxoName, true /* prod */);

         ciManager = udr.createCiManager();

         IDocProcessor processor = ciManager.getDocProcessor();
         boolean docsetTerminated = processor.stopSchedulingDocset(docsetId, STOP_DOCSET_TIMEOUT);
         assertEquals(true, docsetTerminated);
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
