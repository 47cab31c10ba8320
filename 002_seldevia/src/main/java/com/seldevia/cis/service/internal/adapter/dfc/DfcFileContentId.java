/*
 * Identifies a content item by a configuration file whose name has the form name + '_' +
 * 16-character id + suffix, with "_conf.properties" as the suffix used by the constructor. The
 * static helpers build and take apart such names. formatFileName("abc", "0000111122223333",
 * "_conf.properties") gives "abc_0000111122223333_conf.properties", from which the extract methods
 * recover "abc", the id, and the base name "abc_0000111122223333". Equality and hashing use only
 * the File, so two instances for the same file are equal whatever their factory.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import java.io.File;

class DfcFileContentId implements DfcContentId
{
   private final File m_file;
   private final String m_baseName;
   private final String m_id;
   private final DfcDocSetFactory m_docSetFactory;

   DfcFileContentId(File file,
                    DfcDocSetFactory docSetFactory)
   {
      m_file = file;
      // Both derived values can be null for short names: the base name when the name is no longer
      // than the suffix, and the id when it is shorter than the suffix plus 16.
      m_baseName = extractBaseNameFromFileName(file.getName(), "_conf.properties");
      m_id = extractIdFromFileName(file.getName(), "_conf.properties");
      m_docSetFactory = docSetFactory;
   }

   public DfcDocSetFactory getDfcDocSetFactory()
   {
      return m_docSetFactory;
   }

   File getFile()
   {
      return m_file;
   }

   String getBaseName()
   {
      return m_baseName;
   }

   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (! (obj instanceof DfcFileContentId))
      {
         return false;
      }
      return m_file.equals(((DfcFileContentId)obj).m_file);
   }

   public int hashCode()
   {
      return m_file.hashCode();
   }

   public String toString()
   {
      // Returns the 16-character id part, or null when the file name was too short to contain one.
      return m_id;
   }

   static String formatFileName(String name, String id, String suffix)
   {
      final StringBuilder path = new StringBuilder(name);
      path.append('_');
      path.append(id);
      path.append(suffix);
      return path.toString();
   }

   static String normalizeName(String name)
   {
      // Replaces non-alphanumeric characters with '_' and truncates to 30 characters.
      final StringBuilder normalized = new StringBuilder(name);
      // Only the first 30 characters are examined and kept. For example, "My Doc-1" becomes
      // "My_Doc_1", and any character outside ASCII letters and digits, including accented
      // letters, is replaced.
      int strLenght = Math.min(30, normalized.length());
      for (int i = 0; i < strLenght; i++)
      {
         final char c = normalized.charAt(i);
         if ((c < 'A' || c > 'Z')
             && (c < 'a' || c > 'z')
             && (c < '0' || c > '9'))
         {
            normalized.setCharAt(i, '_');
         }
      }
      return normalized.substring(0, strLenght);
   }

   static String extractBaseNameFromFileName(String fileName, String suffix)
   {
      if (fileName.length() <= suffix.length())
      {
         return null;
      }
      return fileName.substring(0, fileName.length() - suffix.length());
   }

   static String extractIdFromFileName(String fileName, String suffix)
   {
      if (fileName.length() < suffix.length() + 16)
      {
         return null;
      }
      // Takes the 16 characters just before the suffix, without checking the '_' that precedes
      // them.
      return fileName.substring(fileName.length() - suffix.length() - 16, fileName.length() - suffix.length());
   }

   static String extractNameFromFileName(String fileName, String suffix)
   {
      if (fileName.length() < suffix.length() + 16 + 1)
      {
         return null;
      }
      // -1 for '_' in 'file_name_id.ext'.
      return fileName.substring(0, fileName.length() - suffix.length() - 16 - 1);
   }
}
