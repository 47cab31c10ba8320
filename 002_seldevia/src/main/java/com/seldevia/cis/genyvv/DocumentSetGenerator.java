/*
 * Builds a throwaway directory tree of empty files for document-set tests: a randomly named root
 * under the resources' temp directory, one subdirectory per category name, and docCount[i] files
 * named Doc0, Doc1, … in each, so {"A"} with {2} gives A/Doc0 and A/Doc1. writeDocContent can
 * later fill one of these files through its path relative to the root. Everything created is
 * registered for deletion when the JVM exits.
 */
package com.seldevia.cis.genyvv;

import com.seldevia.cis.utiltest.Resources;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import junit.framework.Assert;

public class DocumentSetGenerator
{
   public static File createDocuments(String[] categories, int[] docCount, Resources resources) throws IOException
   {
      Assert.assertEquals("wrong counts", categories.length, docCount.length);
      
      File tmpDir = resources.getTmpDir();
      File root;
      
      // Retries until it finds an unused name, because mkdirs returns false for a directory that
      // already exists and createDir would then throw.
      do {
       String name = "tmpDocSet" + new Random().nextInt(1000);
       root = new File(tmpDir, name);
      } while (root.exists());
      
      createDir(root);
      
      for (int i = 0; i < categories.length; i++) {
       File category = new File(root, categories[i]);
       createDir(category);
       for (int j = 0; j < docCount[i]; j++) {
          File document = new File(category, "Doc" + j);
          createFile(document);
       }
      }
      
      return root;
   }
   
   private static void createDir(File dir) throws IOException
   {
      boolean success = dir.mkdirs();
      if (!success) throw new IOException("cannot create directory: " + dir.getPath());
      // Directories are registered before their files, and deleteOnExit deletes in reverse order,
      // so each file goes first and its directory is empty when its turn comes.
      dir.deleteOnExit();
   }
   
   private static void createFile(File file) throws IOException
   {
      boolean success = file.createNewFile();
      if (!success) throw new IOException("cannot create file: " + file.getPath());
      file.deleteOnExit();
   }
   
   public static void writeDocContent(File directory, String path, String content) throws IOException
   {
      File file = new File(directory, path);
      assert file.exists();
      FileWriter writer = new FileWriter(file);
      try {
         writer.write(content);
      } finally {
         writer.close();
      }
   }
}
