/*
 * Runs repository document classification end to end, once with attribute-processing configuration
 * documents present and once without them. Both tests follow the same order through
 * UtilDfcReloaded: clean the docbase, start the CIS server, import two documents, record the
 * expected category assignments, import and synchronize the taxonomy, classify the docset, then
 * check the assignments. The finally blocks stop the server and clean the docbase whether or not a
 * step fails. Only the configuration step and the expected assignments differ between the two
 * tests.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.fc.common.IDfId;

/**
 * TestCase dedicated to attribute classification.
 * To run this test, remember to start/stop Documentum BEFORE/AFTER launching imbedded Java invocation of this test.
 */
public class TestDfcAttributeClassification extends ServiceTestCase
{
	public void testAttributeBasedClassification() throws Exception {
		final String me = UtilDfcReloaded.getCaller();
		System.out.println();System.out.println(me + " starting...");

		// INITIALIZATION - To be launched before AND after tests.
		// ------------------------------------------------------------------- //
			final UtilDfcReloaded udr= new UtilDfcReloaded();
			// Cleaning before the server starts removes objects left by an earlier run, so only
			// the documents this test creates are classified and checked.
			udr.cleanDocbase(); // In order to start clean, call cleanDocbase method, without stopping and restarting documentum.
			udr.startCISServer();
		// ------------------------------------------------------------------- //

		try {
			// Importing 2 documents
			// ---------------------
			System.out.println(me + " Importing documents...");
			// doc1 is created with the words "arbre" and "avalanche" alongside "keywords" and
			// "subject". doc2 uses "Bolivia" and "bravo" alongside "keywords" twice.
			final IDfId doc1= udr.createTestDocument(
				getResources().getTestFile("_attrClassifDoc1.txt"),
				new String[] {"arbre", "avalanche"},
				new String[] {"keywords", "subject"}
			);
			final IDfId doc2= udr.createTestDocument(
				getResources().getTestFile("_attrClassifDoc2.txt"),
				new String[] {"Bolivia", "bravo"},
				new String[] {"keywords", "keywords"}
			);
			// With the configuration files in place, doc1 is expected in both ArgonArbre and
			// Arbre, and doc2 in BismuthBravo, each with 100. checkDmCatAssignCategoryAssignments
			// later compares the results against these.
			udr.setExpectedCategoryAssigns(doc1, new CatAssign[] {
				new CatAssign("ArgonArbre", 100),
				new CatAssign("Arbre",		100)
			});
			udr.setExpectedCategoryAssigns(doc2, new CatAssign[] {
				new CatAssign("BismuthBravo", 100)
			});

			// Importing taxonomy
			// ------------------
			System.out.println(me + " Importing taxonomy...");
			final String taxoName= "AttributeTestTaxo";
			// The taxonomy is imported as AttributeTestTaxo and then synchronized under that same
			// name, so the two literals must stay equal.
			udr.importTaxonomy(getResources().getTestFile("_attrClassifTaxo.xml"), "AttributeTestTaxo");
			udr.synchronizeTaxonomy("AttributeTestTaxo", true);

			System.out.println(me + " Creating config files...");
			// The configuration documents are created after the taxonomy is synchronized and
			// before classifyDocset, so they exist in the repository when classification runs.
			createAttrBasedClassificationConfigFiles(udr);

			System.out.println(me + " Launching docset classification");
			udr.classifyDocset(true);

			System.out.println(me + " checking category assignments...");
			udr.checkDmCatAssignCategoryAssignments(true);
		} finally {
			// Both calls run even when an import or a check throws. The server is stopped before
			// the docbase is cleaned.
			udr.stopCISServer();
			udr.cleanDocbase();
		}
		System.out.println(me + " done....");
	}


	/**
	 * THIS IS ONLY A COPY OF THE TEST ABOVE, BUT WITHOUT LAUNCHING createAttrBasedClassificationConfigFiles()
	 * If you refactor tests, please remember this.
	 */
	public void testNoAttributeBasedClassificationCOPY() throws Exception {
		final String me = UtilDfcReloaded.getCaller();
		System.out.println();System.out.println(me + " starting... Note this method with an ugly name is a copy of the other test and this should be refactored (see comment in other test)");

		// INITIALIZATION - To be launched before AND after tests.
		// ------------------------------------------------------------------- //
			final UtilDfcReloaded udr= new UtilDfcReloaded();
			udr.cleanDocbase(); // In order to start clean, call cleanDocbase method, without stopping and restarting documentum.
			udr.startCISServer();
		// ------------------------------------------------------------------- //

		try {
			// Importing 2 documents
			// ---------------------
			System.out.println(me + " Importing documents... Same documents with same attributes as other test! (but ID's will be different)");
			final IDfId doc1= udr.createTestDocument(
				getResources().getTestFile("_attrClassifDoc1.txt"),
				new String[] {"arbre", "avalanche"},
				new String[] {"keywords", "subject"}
			);
			final IDfId doc2= udr.createTestDocument(
				getResources().getTestFile("_attrClassifDoc2.txt"),
				new String[] {"Bolivia", "bravo"},
				new String[] {"keywords", "keywords"}
			);
			// Without the configuration files, doc1 is expected only in ArgonArbre and doc2 in
			// BismuthBravo, each with 50. The first test expects 100 for these.
			udr.setExpectedCategoryAssigns(doc1, new CatAssign[] {
				new CatAssign("ArgonArbre", 50)
			});
			udr.setExpectedCategoryAssigns(doc2, new CatAssign[] {
				new CatAssign("BismuthBravo", 50)
			});

			// Importing taxonomy
			// ------------------
			System.out.println(me + " Importing taxonomy...");
			final String taxoName= "AttributeTestTaxo";
			udr.importTaxonomy(getResources().getTestFile("_attrClassifTaxo.xml"), "AttributeTestTaxo");
			udr.synchronizeTaxonomy("AttributeTestTaxo", true);

			System.out.println(me + " NOT CREATING attribute classification config files, so doing \"normal\" content based classification");

			System.out.println(me + " Launching docset classification");
			udr.classifyDocset(true);

			System.out.println(me + " checking category assignments...");
			udr.checkDmCatAssignCategoryAssignments(true);
		} finally {
			udr.stopCISServer();
			udr.cleanDocbase();
		}
		System.out.println(me + " done....");
	}



	/**
	 * Writes two properties documents into the attribute-processing admin path:
	 * default.properties, and one named after the current docset. For a docset named X, the second
	 * document is set_repo_X.properties.
	 */
	private void createAttrBasedClassificationConfigFiles(final UtilDfcReloaded udr) throws Exception {
		udr.createDocument(
			getResources().getTestFile("_attrClassifConfig_default.properties"),
			udr.getAttributeProcessingAdminPath(), "default.properties",
				null, null);
		udr.createDocument(
			getResources().getTestFile("_attrClassifConfig_docsetSpecific.properties"),
			udr.getAttributeProcessingAdminPath(), "set_repo_" + udr.getDocsetName() + ".properties",
				null, null);
	}
}
