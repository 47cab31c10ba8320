/*
 * Locates the files a test reads and writes. Construction loads a properties file and resolves the
 * resources, results and temporary directories against the test base directory; later calls map
 * test names to input, reference and result files. Every lookup goes through getTestDir, which
 * tries a folder named after the test class's simple name inside the module folder, then one
 * directly under the resources root, and finally the root itself. Reference files are chosen by
 * locale-country and time-zone suffixes. Result files mirror the test file's relative path under a
 * per-class results folder that is created on demand. Most failures surface as JUnit assertion
 * failures.
 */
package com.seldevia.cis.utiltest;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import junit.framework.Assert;

/** Class to access test resources. */
public class Resources
{
    /**
     * Tells TestFileFilter whether a file name must contain every given part (AND) or at least one
     * of them (OR).
     */
    public enum FilterOperator {OR, AND}

    /**
     * System property giving the path of the properties file; when it is set, that file's parent
     * directory also becomes the base for the relative directory paths.
     */
    private static final String PROP_TEST_PROPERTIES = "cis.test.properties";
    /**
     * Keys read from the loaded properties file, not from system properties; each value is a
     * directory path relative to the test base directory.
     */
    private static final String PROP_TEST_RESOURCES_DIR = "cis.test.resources.dir";
    private static final String PROP_TEST_RESULT_DIR = "cis.test.results.unittests.dir";
    private static final String PROP_TEST_TMP_DIR = "cis.test.tmp.dir";

    /**
     * Resolved against the working directory when the system property is absent.
     */
    private static final String DEFAULT_TEST_PROPERTIES_FILE = "test.properties";

    /**
     * Appended to the full file name, so "input.txt" gives "input.txt.res"; files with either
     * suffix are excluded from listings.
     */
    private static final String EXTENSION_RESULT = ".res";

    private static final String EXTENSION_REFERENCE = ".ref";

    /**
     * Only its runtime class is used: its simple name picks the per-test folders and the fallback
     * file-name prefix.
     */
    private final CisTestCase m_test;
    /**
     * Optional folder level under the resources and results directories; null means the class
     * folder sits directly under the root.
     */
    private final String m_module;

    private final Properties m_testProperties;

    private final File m_resourceDir;
    private final File m_resultDir;
    private final File m_tmpDir;

    public Resources(CisTestCase test)
    {
        this(test, null);
    }

    Resources(CisTestCase test, String module)
    {
        m_test = test;
        m_module = module;
        // Must run before the directory lookups below, which read their keys from
        // m_testProperties. The resources directory must already exist, while the results and tmp
        // directories are created if missing.
        m_testProperties = loadTestProperties();
        m_resourceDir = loadDirectoryProperty(PROP_TEST_RESOURCES_DIR, false);
        m_resultDir = loadDirectoryProperty(PROP_TEST_RESULT_DIR, true);
        m_tmpDir = loadDirectoryProperty(PROP_TEST_TMP_DIR, true);
        // getTestBaseDir is recomputed on every call, so it re-reads the system property and
        // re-checks the file each time.
        System.out.println("Test base directory: " + getTestBaseDir().getAbsolutePath());
    }

    /**
     * Returns the base test directory.
     * This directory is used to resolve the relative paths in the test.properties file.
     * If the cis.test.properties system property is not set, then the returned file is the
     * current directory (system property user.dir).
     * Otherwise the returned file is the parent directory of the test.properties file.
     */
    private static File getTestBaseDir()
    {
        File testBaseDirFile;
        String testPropertiesFilePath = System.getProperty(PROP_TEST_PROPERTIES);
        if (testPropertiesFilePath == null)
        {
            testBaseDirFile = new File(System.getProperty("user.dir"));
        }
        else
        {
            File testPropertiesFile = new File(testPropertiesFilePath);
            // A property that is set but names no regular file fails here, before
            // loadTestProperties tries to open it.
            Assert.assertTrue("Invalid test properties file " + testPropertiesFile, testPropertiesFile.isFile());
            // getAbsoluteFile comes first because a bare name such as "test.properties" has no
            // parent in its relative form.
            testBaseDirFile = testPropertiesFile.getAbsoluteFile().getParentFile();
        }
        Assert.assertTrue("Invalid test base directory " + testBaseDirFile, testBaseDirFile.isDirectory());
        return testBaseDirFile;
    }

    /** Gets a file with the specified name in the main resources directory. */
    public File getFile(String fileName)
    {
        File file;
        if (m_module == null)
        {
            file = new File(m_resourceDir, fileName);
        }
        else
        {
            // With a module, resources live under an extra folder level, e.g.
            // resources/service/data.txt.
            file = new File(new File(m_resourceDir, m_module), fileName);
        }
        Assert.assertTrue(file + " does not exist", file.exists());
        return file;
    }

    public boolean existsTestFile(String testFileName)
    {
        // Uses the non-validating lookup so a missing file returns false instead of failing the
        // test.
        return getTestFile(testFileName, false).exists();
    }

    public File getTestFile(String testFileName)
    {
        return getTestFile(testFileName, true);
    }

    /**
     * Tries the name as given in the test directory. If neither that file nor any reference file
     * for it exists, it falls back to the name prefixed with the class simple name. For class
     * FooTest, both "data.txt" and "_data.txt" become "FooTest_data.txt".
     */
    File getTestFile(String testFileName, boolean validate)
    {
        File testDir = getTestDir();
        File testFile = new File(testDir, testFileName);
        // A name that only has a reference file counts as found, so tests whose input is absent
        // can still resolve a path.
        if (!testFile.exists() && !getReferenceFile(testFile).exists())
        {
            Class<?> clazz = m_test.getClass();
            StringBuilder prefixedTestName = new StringBuilder();
            prefixedTestName.append(clazz.getSimpleName());
            if (!testFileName.startsWith("_"))
            {
                prefixedTestName.append("_");
            }
            prefixedTestName.append(testFileName);
            testFile = new File(testDir, prefixedTestName.toString());
        }
        if (validate)
        {
            Assert.assertTrue(testFile + " does not exist", testFile.exists());
        }
        return testFile;
    }

    public File[] listTestFiles() throws IOException
    {
        // A null parts array disables name matching, so every regular file except .res and .ref
        // files is returned.
        return listTestFiles(null, false);
    }

    public File[] listTestFiles(String fileNamePart) throws IOException
    {
        String[] parts = { fileNamePart };
        return listTestFiles(parts, true);
    }

    /**
     * Return the list of files in the test directory which names
     * either contain (inclusion) or not contain (exclusion) one of the given parts.
     *
     * @param fileNameParts parts to include or exclude, may be null in which case all files are returned
     * @param included true to return the included files, otherwise return all the excluded files
     * @return the files matching the given parameters
     * @throws IOException IO error
     */
    public File[] listTestFiles(String[] fileNameParts, boolean included) throws IOException
    {
        return listTestFiles(fileNameParts, FilterOperator.OR, included);
    }

    public File[] listTestFiles(String[] fileNameParts, FilterOperator operator, boolean included) throws IOException
    {
        FileFilter testFileFilter = new TestFileFilter(fileNameParts, operator, included);
        return listTestFiles(testFileFilter);
    }

    public File[] listTestFiles(FileFilter fileFilter) throws IOException
    {
        // File.listFiles returns null when the test directory is not a directory or an I/O error
        // occurs.
        File[] testFiles = getTestDir().listFiles(fileFilter);
        if (testFiles == null)
        {
            throw new IOException("IO error while listing files");
        }
        return testFiles;
    }

    /**
     * Package-private; UnitTestsInOrder uses it to look for order files.
     */
    File getResultDir()
    {
        return m_resultDir;
    }

    /** Returns the result file associated with the specified test file. */
    public File getResultFile(File file)
    {
        String fileShortName = file.getName();
        // The resulting layout is results[/module]/<TestClass>/<relative path>/<name>.res. For
        // example, sub/a.txt in FooTest's directory, in module service, gives
        // results/service/FooTest/sub/a.txt.res.
        File moduleResultDir = m_module == null ? m_resultDir : new File(m_resultDir, m_module);
        File testResultDir = new File(moduleResultDir, m_test.getClass().getSimpleName());
        String relativePath = getTestFileRelativePath(file);
        if (relativePath.length() > 0)
        {
            testResultDir = new File(testResultDir, relativePath);
        }
        if (!testResultDir.isDirectory())
        {
            // The folder is created on first use, and mkdirs returning false fails the test.
            Assert.assertTrue("Fail to create " + testResultDir.getName(), testResultDir.mkdirs());
        }
        return new File(testResultDir, fileShortName + EXTENSION_RESULT);
    }

    /** Returns the reference file associated with the specified test file. */
    public File getReferenceFile(File file)
    {
        String refFileShortName = file.getName();

        // Candidates are tried from most to least specific. With country "FR" and short zone name
        // "CET", "a.txt" yields "a.txt.fr.CET.ref", then "a.txt.fr.ref", then "a.txt.ref".
        String localizedRefFileShortName = refFileShortName + '.' + Locale.getDefault().getCountry().toLowerCase();
        String localizedTimeZoneRefFileShortName = localizedRefFileShortName + '.' +
                TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault());

        File testDir = getTestDir();
        String relativePath = getTestFileRelativePath(file);
        if (relativePath.length() > 0)
        {
            testDir = new File(testDir, relativePath);
        }

        File refFile = new File(testDir, localizedTimeZoneRefFileShortName + EXTENSION_REFERENCE);
        if (refFile.exists())
        {
            return refFile;
        }

        refFile = new File(testDir, localizedRefFileShortName + EXTENSION_REFERENCE);
        if (refFile.exists())
        {
            return refFile;
        }

        // The plain name is returned even when no such file exists, so callers must check exists()
        // themselves.
        return new File(testDir, refFileShortName + EXTENSION_REFERENCE);
    }

    /**
     * Never fails: when no class-named folder exists, it returns the resources root itself.
     */
    public File getTestDir()
    {
        Class<?> clazz = m_test.getClass();
        if (m_module != null)
        {
            File testDir = new File(new File(m_resourceDir, m_module), clazz.getSimpleName());
            if (testDir.isDirectory())
            {
                return testDir;
            }
        }
        File testDir = new File(m_resourceDir, clazz.getSimpleName());
        if (testDir.isDirectory())
        {
            return testDir;
        }

        return m_resourceDir;
    }

    /** Returns the temporary directory available for the test. */
    public File getTmpDir()
    {
        return m_tmpDir;
    }

    /* Get the relative path of a test file in the test directory. */
    private String getTestFileRelativePath(File file)
    {
        File testDir = getTestDir();
        File parent = file.getParentFile();
        StringBuilder relativePath = new StringBuilder();
        while (parent != null && !parent.equals(testDir))
        {
            relativePath.insert(0, '/').insert(0, parent.getName());
            parent = parent.getParentFile();
        }
        return relativePath.toString();
    }

    private Properties loadTestProperties()
    {
        File file = new File(System.getProperty(PROP_TEST_PROPERTIES, DEFAULT_TEST_PROPERTIES_FILE));
        System.out.println("Loading test properties from " + file.getAbsolutePath());
        Properties properties = new Properties();
        try
        {
            InputStream is = new FileInputStream(file);
            try
            {
                properties.load(is);
            }
            finally
            {
                // Closed in finally so the stream is released even when load throws.
                is.close();
            }
        }
        catch (IOException e)
        {
            // Assert.fail throws, so the empty Properties object is never returned after an I/O
            // error.
            Assert.fail("IO error while loading test properties from " + file + " (" + e.getMessage() + ")");
        }
        return properties;
    }

    /**
     * A missing key fails the test. The value is resolved against the test base directory,
     * optionally created, and must end up being a directory.
     */
    private File loadDirectoryProperty(String propDir, boolean createIfNotExists)
    {
        String testResourceDir = m_testProperties.getProperty(propDir);
        Assert.assertNotNull("Test property " + propDir + " not found", testResourceDir);
        File dir = new File(getTestBaseDir(), testResourceDir);
        if (!dir.exists() && createIfNotExists)
        {
            Assert.assertTrue("Fail to create " + dir.getName(), dir.mkdirs());
        }
        Assert.assertTrue("System property " + propDir + " does not define an existing directory", dir.isDirectory());
        return dir;
    }

    private static class TestFileFilter implements FileFilter
    {
        private final String[] m_fileNameParts;
        private final boolean m_included;
        private final FilterOperator m_operator;

        private TestFileFilter(String[] fileNameParts, FilterOperator operator, boolean included)
        {
            m_fileNameParts = fileNameParts;
            m_included = included;
            m_operator = operator;
        }

        public boolean accept(File file)
        {
            // Directories and other non-regular entries are never listed.
            if (!file.isFile())
            {
                return false;
            }
            String fileName = file.getName();
            // Result and reference files are always dropped. For the rest, included=true keeps
            // names that match the parts, and included=false keeps those that do not. For parts
            // {"a","b"} with AND, "ab.txt" matches and "a.txt" does not.
            return !(fileName.endsWith(EXTENSION_RESULT) ||
                    fileName.endsWith(EXTENSION_REFERENCE)) &&
                    (m_fileNameParts == null || m_included == containsFileNameParts(fileName));
        }

        private boolean containsFileNameParts(String fileName)
        {
            if (m_operator == FilterOperator.AND)
            {
                return containsAllParts(fileName);
            }
            else
            {
                return containsAtLeastOneParts(fileName);
            }
        }

        /**
         * With an empty parts array this returns true, so every file matches under AND.
         */
        private boolean containsAllParts(String fileName)
        {
            for (String fileNamePart : m_fileNameParts)
            {
                if (fileName.indexOf(fileNamePart) == -1)
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * With an empty parts array this returns false, so no file matches under OR.
         */
        private boolean containsAtLeastOneParts(String fileName)
        {
            for (String fileNamePart : m_fileNameParts)
            {
                if (fileName.indexOf(fileNamePart) != -1)
                {
                    return true;
                }
            }
            return false;
        }
    }
}
