package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;

import junit.framework.Assert;

/**
 * Runs against a live DFC-backed status table. Each test starts with setStaleAll so rows left by
 * earlier runs don't decide the results.
 */
public class TestTableStatusKeeper extends ServiceTestCase
{

   // Abstract object ids
   private static final String RED = "red_doc";
   private static final String GREEN = "green_doc";
   private static final String YELLOW = "yellow_doc";
   private static final String WHITE = "white_doc";
   private static final String BLUE = "blue_doc";
   private static final String BOX = "box";
   private static final String BAG = "bag";
   private static final String HOLE = "home";
   private static final String POCKET = "pocket";
   private static final String PACK = "pack";
   private static final String HOUSE = "house";

   // Two moments of time
   private final long OLD = System.currentTimeMillis();
   /**
    * NEW is one day after OLD: 24 h × 3600 s × 1000 ms = 86400000.
    */
   private final long NEW = OLD + 86400000;

   // Abreviations
   private final ExecutionMode T = ExecutionMode.TEST;
   private final ExecutionMode P = ExecutionMode.PRODUCTION;

   public void testTableStatusKeeper() throws Exception
   {

      DfcContentSessionFactory csf = new DfcContentSessionFactory(new CISProperties());
      csf.initialize();

      // The keeper is built on the session factory, so it is deinitialized first and the factory
      // after it.
      try {
         DfcTableStatusKeeper sk = new DfcTableStatusKeeper(csf);
         sk.initialize();

         try {
            doTest(sk);
         }
         finally {
            sk.deInitialize();
         }
      }
      finally {
         csf.deInitialize();
      }
   }

   /**
    * Each step builds on the state left by the steps before it, so reordering them changes what
    * every later assertion sees. Test and production flags are tracked separately per document and
    * docset.
    */
   private void doTest(StatusKeeper sk) throws Exception
   {

      // Set everything stale
      sk.setStaleAll();
      Assert.assertFalse(sk.isUpToDate(RED, BOX, OLD, T));
      Assert.assertFalse(sk.isUpToDate(RED, BOX, OLD, P));

      // Set single part to UTD
      sk.setUpToDate(RED, BOX, OLD, 0, T); // TestMode
      // Marking a document in test mode leaves its production flag stale.
      Assert.assertTrue(sk.isUpToDate(RED, BOX, OLD, T));
      Assert.assertFalse(sk.isUpToDate(RED, BOX, OLD, P));

      // The same for the second part
      sk.setUpToDate(RED, BAG, OLD, 0, T); // TestMode
      Assert.assertTrue(sk.isUpToDate(RED, BAG, OLD, T));
      Assert.assertFalse(sk.isUpToDate(RED, BAG, OLD, P));

      // Again the same for another document with different modes and time
      sk.setUpToDate(WHITE, BAG, OLD, 0, P); // Prod mode
      Assert.assertFalse(sk.isUpToDate(WHITE, BAG, OLD, T));
      Assert.assertTrue(sk.isUpToDate(WHITE, BAG, OLD, P));

      // The third part
      sk.setUpToDate(RED, HOLE, OLD, 0, T); // TestMode
      sk.setUpToDate(RED, HOLE, OLD, 0, P); // Prod mode

      // The 4th part
      sk.setUpToDate(RED, POCKET, OLD, 0, T); // TestMode
      sk.setUpToDate(RED, POCKET, OLD, 0, P); // Prod mode

      // The 5th part
      sk.setUpToDate(RED, PACK, OLD, 0, T); // TestMode
      sk.setUpToDate(RED, PACK, OLD, 0, P); // Prod mode

      // The 6th part
      sk.setUpToDate(RED, HOUSE, OLD, 0, T); // TestMode
      sk.setUpToDate(RED, HOUSE, OLD, 0, P); // Prod mode

      // All parts UTD in TestMode
      Assert.assertTrue(sk.isUpToDate(RED, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(RED, BAG, OLD, T));
      Assert.assertTrue(sk.isUpToDate(RED, HOLE, OLD, T));
      Assert.assertTrue(sk.isUpToDate(RED, POCKET, OLD, T));
      Assert.assertTrue(sk.isUpToDate(RED, PACK, OLD, T));
      Assert.assertTrue(sk.isUpToDate(RED, HOUSE, OLD, T));

      // Parts set in ProductionMode are UTD there
      Assert.assertTrue(sk.isUpToDate(RED, HOLE, OLD, P));
      Assert.assertTrue(sk.isUpToDate(RED, POCKET, OLD, P));
      Assert.assertTrue(sk.isUpToDate(RED, PACK, OLD, P));
      Assert.assertTrue(sk.isUpToDate(RED, HOUSE, OLD, P));

      // Set HOLE docset stale in TestMode
      sk.setStaleDocset(HOLE, T);
      // Staling a docset in one mode leaves the other mode's flags as they were.
      Assert.assertFalse(sk.isUpToDate(RED, HOLE, OLD, T));
      Assert.assertTrue(sk.isUpToDate(RED, HOLE, OLD, P));

      // Set HOLE docset stale in ProductionMode
      // then both mode appear stale
      sk.setStaleDocset(HOLE, P);
      Assert.assertFalse(sk.isUpToDate(RED, HOLE, OLD, T));
      Assert.assertFalse(sk.isUpToDate(RED, HOLE, OLD, P));

      // Set 4 docs UTD, GREEN and RED in TestMode, YELLOW and BLUE in ProductionMode
      sk.setUpToDate(GREEN, BAG, OLD, 0, T);
      sk.setUpToDate(YELLOW, BAG, OLD, 0, P);
      sk.setUpToDate(BLUE, BAG, OLD, 0, P);
      sk.setUpToDate(RED, BAG, OLD, 0, T);
      Assert.assertTrue(sk.isUpToDate(RED, BAG, OLD, T));
      Assert.assertFalse(sk.isUpToDate(RED, BAG, OLD, P));
      Assert.assertFalse(sk.isUpToDate(GREEN, BAG, OLD, P));

      Assert.assertTrue(sk.isUpToDate(GREEN, BAG, OLD, T));
      Assert.assertTrue(sk.isUpToDate(BLUE, BAG, OLD, P));

      // Set GREEN doc unUTD in TestMode
      // In that case both modes are shown unUTD
      sk.setStaleDocument(GREEN, T);
      Assert.assertFalse(sk.isUpToDate(GREEN, BAG, OLD, P));
      Assert.assertFalse(sk.isUpToDate(GREEN, BAG, OLD, T));

      // Set BLUE doc unUTD in ProductionMode
      sk.setStaleDocument(BLUE, P);
      Assert.assertFalse(sk.isUpToDate(BLUE, BAG, OLD, P));
      Assert.assertFalse(sk.isUpToDate(GREEN, BAG, OLD, T));

      // Mark BLUE UTD in both
      sk.setUpToDate(BLUE, BAG, OLD, 0, P);
      sk.setUpToDate(BLUE, BAG, OLD, 0, T);

      // Check
      Assert.assertTrue(sk.isUpToDate(BLUE, BAG, OLD, P));
      Assert.assertTrue(sk.isUpToDate(BLUE, BAG, OLD, T));

      // Mark BAG docset stale in Production mode
      sk.setStaleDocset(BAG, P);
      // BAG is staled in production only, so test-mode flags for the same documents survive.
      Assert.assertTrue(sk.isUpToDate(RED, BAG, OLD, T));
      Assert.assertTrue(sk.isUpToDate(BLUE, BAG, OLD, T));
      Assert.assertFalse(sk.isUpToDate(RED, BAG, OLD, P));
      Assert.assertFalse(sk.isUpToDate(BLUE, BAG, OLD, P));

      // Mark BAG docset stale in Test mode
      sk.setStaleDocset(BAG, T);
      Assert.assertFalse(sk.isUpToDate(RED, BAG, OLD, T));
      Assert.assertFalse(sk.isUpToDate(BLUE, BAG, OLD, T));
      Assert.assertFalse(sk.isUpToDate(RED, BAG, OLD, P));
      Assert.assertFalse(sk.isUpToDate(BLUE, BAG, OLD, P));

      /**
       * Taxonomy part
       */
      sk.setUpToDate(GREEN, BOX, OLD, 0, T); // Test 
      // Each document is marked twice. The assertions below expect a repeated mark to leave it up
      // to date rather than fail.
      sk.setUpToDate(YELLOW, BOX, OLD, 0, T); // Test
      sk.setUpToDate(WHITE, BOX, OLD, 0, T); // Test
      sk.setUpToDate(BLUE, BOX, OLD, 0, T); // Test
      sk.setUpToDate(GREEN, BOX, OLD, 0, T); // Test
      sk.setUpToDate(YELLOW, BOX, OLD, 0, T); // Test
      sk.setUpToDate(WHITE, BOX, OLD, 0, T); // Test
      sk.setUpToDate(BLUE, BOX, OLD, 0, T); // Test
      sk.setUpToDate(RED, BOX, OLD, 0, T); // Test

      Assert.assertTrue(sk.isUpToDate(RED, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(GREEN, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(YELLOW, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(WHITE, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(BLUE, BOX, OLD, T));

      // Mark BOX docset stale in Production mode
      sk.setStaleDocset(BOX, P); // Prod
      Assert.assertTrue(sk.isUpToDate(RED, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(GREEN, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(YELLOW, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(WHITE, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(BLUE, BOX, OLD, T));

      // Mark RED Prod unUTD
      sk.setStaleDocument(RED, P); // Prod
      // Staling a document in production does not touch its test-mode flag.
      Assert.assertTrue(sk.isUpToDate(RED, BOX, OLD, T));

      // Mark RED Test unUTD
      sk.setStaleDocument(RED, T); // TEst
      Assert.assertFalse(sk.isUpToDate(RED, BOX, OLD, T));
      // Staling one document leaves the other documents in the same docset up to date.
      Assert.assertTrue(sk.isUpToDate(GREEN, BOX, OLD, T));

      // Mark BOX docset stale in TestMode
      sk.setStaleDocset(BOX, T);
      Assert.assertFalse(sk.isUpToDate(RED, BOX, OLD, T));
      Assert.assertFalse(sk.isUpToDate(GREEN, BOX, OLD, T));
      Assert.assertFalse(sk.isUpToDate(YELLOW, BOX, OLD, T));
      Assert.assertFalse(sk.isUpToDate(WHITE, BOX, OLD, T));
      Assert.assertFalse(sk.isUpToDate(BLUE, BOX, OLD, T));

      // Mark YELLOW doc UTD in the both part
      sk.setUpToDate(YELLOW, BOX, OLD, 0, T);
      sk.setUpToDate(YELLOW, BOX, OLD, 0, P);
      Assert.assertTrue(sk.isUpToDate(YELLOW, BOX, OLD, T));
      Assert.assertTrue(sk.isUpToDate(YELLOW, BOX, OLD, P));

      // Set all stale again
      sk.setStaleAll();
      // One mode check:
      sk.setUpToDate(RED, BOX, OLD, 0, P);

   }

   /**
    * Test for TestMode
    */
   public void test2DocsetsTestMode() throws Exception
   {
      // Prepare
      DfcContentSessionFactory csf = new DfcContentSessionFactory(new CISProperties());
      csf.initialize();

      // Same nested cleanup as testTableStatusKeeper: the keeper first, then the factory.
      try {

         DfcTableStatusKeeper sk = new DfcTableStatusKeeper(csf);
         sk.initialize();

         try {

            // Set everything stale
            sk.setStaleAll();

            // Set single part to UTD in the first docset BOX in Test mode
            sk.setUpToDate(RED, BOX, OLD, 0, T);
            assertTrue(sk.isUpToDate(RED, BOX, OLD, T));

            // Check that another part is still Unupdated
            assertFalse(sk.isUpToDate(RED, BAG, OLD, T));

            // Set single part to UTD in another docset BAG in Test mode
            sk.setUpToDate(RED, BAG, NEW, OLD, T);
            // BAG is marked with time NEW and OLD as the fourth argument, where other calls pass
            // 0. BOX was marked at OLD, yet it is still expected to read as up to date when
            // queried with NEW.
            assertTrue(sk.isUpToDate(RED, BOX, NEW, T));
            assertTrue(sk.isUpToDate(RED, BAG, NEW, T));

            // Check Prod mode as well for the first docset
            sk.setUpToDate(RED, BOX, OLD, 0, P);
            assertTrue(sk.isUpToDate(RED, BOX, OLD, P));

            // Check that another part is still Unupdated in Prod mode
            assertFalse(sk.isUpToDate(RED, BAG, OLD, P));

            // Set single part to UTD in the another docset in Production mode
            sk.setUpToDate(RED, BAG, NEW, OLD, P);
            // Production mode repeats the same pattern, independent of the test-mode rows set
            // above.
            assertTrue(sk.isUpToDate(RED, BOX, NEW, P));
            assertTrue(sk.isUpToDate(RED, BAG, NEW, P));

         }
         finally {
            sk.deInitialize();
         }
      }
      finally {
         csf.deInitialize();
      }

   }
}
