/*
 * Runs MetadataExtractionPlayer.main the way its command line would, then checks the result file
 * that main writes against a stored reference using UtilTest.assertEqualRef. The single-file test
 * pairs each sorted test file with a rules file chosen by its position. The multiple-file test
 * runs a whole directory of documents against rules1.xml. Each check reads the result only after
 * main returns.
 */
package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.Resources;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;

import java.io.File;
import java.util.Arrays;

public class TestMetadataExtractionPlayer extends YvvTestCase
{
   public TestMetadataExtractionPlayer()
   {
      super();
   }

   public void testSingleFileExtraction() throws Throwable
   {
      String[] TEST_FILE_SUBSTRINGS = {"doc"};

      Resources resources = getResources();

      File[] testFiles = resources.listTestFiles(TEST_FILE_SUBSTRINGS, true);

      // Without this check, finding no test files would make the loop run zero times and the test
      // pass without testing anything.
      assertTrue("Test resources not found", testFiles.length != 0);

      // The index of each test file selects its rules file, so the order must be fixed.
      Arrays.sort(testFiles);

      for (int i = 0; i < testFiles.length; i++)
      {
         File testFile = testFiles[i];
         // For example, the third file after sorting (i = 2) is run with rules2.xml.
         File ruleFile = resources.getTestFile("rules" + i + ".xml");

         System.out.println("Processing " + testFile);

         checkMetadataExtractionTester(testFile, ruleFile, resources);
      }
   }

   public void testMultipleFilesExtraction() throws Throwable
   {
      Resources resources = getResources();
      File testDir = resources.getTestDir();

      File docDir = new File(testDir, "multiple_docs");
      File ruleFile = resources.getTestFile("rules1.xml");
      File testFile = new File(testDir, "all_docs");
      File resultFile = resources.getResultFile(testFile);

      // Passes -docDir for a whole directory in place of -doc, and asks for no extracted text,
      // extracted properties or rule tracking.
      String[] args = new String[] {"-docDir", docDir.getAbsolutePath(), "-rules", ruleFile.getAbsolutePath(), "-output", resultFile.getAbsolutePath()};

      MetadataExtractionPlayer.main(args);

      String resultValue = FileUtil.readText(resultFile);
      // The name all_docs is never given to main; it only locates the result file and the
      // reference to compare against.
      UtilTest.assertEqualRef(testFile, resultValue, resources);

   }

   /**
    * Besides the result, main is asked to write the extracted text and properties under fixed
    * names next to the result file and to track rules. Only the result file is compared.
    */
   private void checkMetadataExtractionTester(File testFile, File ruleFile, Resources resources) throws Throwable
   {
      File resultFile = resources.getResultFile(testFile);
      File extractedTextFile = new File(resultFile.getParentFile(),"extracted_text.txt");
      File extractedPropertiesFile = new File(resultFile.getParentFile(), "extracted_properties.txt");

      String[] args =
         new String[] {"-doc", testFile.getAbsolutePath(), "-rules", ruleFile.getAbsolutePath(), "-output", resultFile.getAbsolutePath(),
                       "-extractedText", extractedTextFile.getAbsolutePath(),"-extractedProperties", extractedPropertiesFile.getAbsolutePath(), "-trackRules"};

      MetadataExtractionPlayer.main(args);

      String resultValue = FileUtil.readText(resultFile);
      UtilTest.assertEqualRef(testFile, resultValue, resources);
   }
}
