/*
 * Builds a JUnit 3 suite that runs test classes in the order listed in an order file; this only
 * happens when the system property cis.test.order is true, and otherwise the suite is empty. The
 * order file is named by cis.test.order.file relative to the results directory. Without that
 * property, it is the most recently modified file in that directory whose name starts with the
 * order prefix. Each remaining line names a TestCase subclass, which is loaded by reflection and
 * expanded into one instance per public no-argument test method. Classes without a public
 * no-argument constructor, or whose constructor throws, are skipped; unknown or non-TestCase
 * classes abort the whole suite.
 */
package com.seldevia.cis.utiltest;

import com.seldevia.cis.shared.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class UnitTestsInOrder extends TestCase
{
    private static final String UNIT_TESTS_ORDER_PROP = "cis.test.order";

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case. It is
     * read once, when the class is initialised.
     */
    static final boolean UNIT_TESTS_ORDER_ENABLED = Boolean.getBoolean(UNIT_TESTS_ORDER_PROP);

    private static final String UNIT_TESTS_ORDER_FILE_PROP = "cis.test.order.file";

    static final String UNIT_TESTS_ORDER_FILE_PREFIX = "unit_tests_order_";

    public static Test suite() throws Exception
    {

        if (!UNIT_TESTS_ORDER_ENABLED)
        {
            // An empty suite lets this class sit in a normal test run without doing anything.
            return new TestSuite();
        }

        // Display message to user
        System.out.println("\n===== RUNNING UNIT TESTS IN ORDER =====");

        // Get unit tests order file
        File orderFile = getUnitTestsOrderFile();

        // Parse the file content to create the unit tests in order
        System.out.println("\nParsing order file: " + orderFile);
        TestSuite unitTests = parseUnitTestOrderFile(orderFile);

        // Display message to user
        System.out.println("\n" + unitTests.countTestCases() + " unit tests to run\n\n");

        return unitTests;
    }

    /**
     * Resources is built without a test because only its results directory is read here;
     * constructing it still loads the properties and creates that directory if missing.
     */
    static File[] listUnitTestsOrderFiles()
    {
        Resources resources = new Resources(null);
        return resources.getResultDir().listFiles(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.startsWith(UNIT_TESTS_ORDER_FILE_PREFIX);
            }
        });
    }

    private static File getUnitTestsOrderFile()
    {
        File unitTestsOrderFile;
        Resources resources = new Resources(null);
        String unitTestsOrderProp = System.getProperty(UNIT_TESTS_ORDER_FILE_PROP);
        if (unitTestsOrderProp != null)
        {
            // The property value is resolved against the results directory, not the working
            // directory.
            unitTestsOrderFile = new File(resources.getResultDir(), unitTestsOrderProp);
            if (!unitTestsOrderFile.isFile())
            {
                throw new IllegalArgumentException("Invalid unit tests order file (" + unitTestsOrderFile + ")");
            }
        }
        else
        {
            // Used only when no explicit file is named, in which case the newest matching file
            // wins.
            File[] unitTestsOrderFiles = listUnitTestsOrderFiles();
            if (unitTestsOrderFiles.length == 0)
            {
                throw new IllegalArgumentException("Cannot find unit tests order file in " + resources.getResultDir());
            }
            unitTestsOrderFile = selectMostRecentFile(unitTestsOrderFiles);
        }
        return unitTestsOrderFile;
    }

    private static File selectMostRecentFile(File[] files)
    {
        // Callers guarantee at least one file; getUnitTestsOrderFile checks the length first.
        assert files.length != 0;
        File mostRecentFile = files[0];
        // Starting below any real timestamp makes the first file always replace the initial pick.
        // Ties keep the earlier array entry because the comparison is strict.
        long mostRecentTime = Long.MIN_VALUE;
        for (File file : files)
        {
            long modifiedTime = file.lastModified();
            if (modifiedTime > mostRecentTime)
            {
                mostRecentTime = modifiedTime;
                mostRecentFile = file;
            }
        }
        return mostRecentFile;
    }

    private static TestSuite parseUnitTestOrderFile(File orderFile) throws Exception
    {
        // The suite is named after the order file, so reports show which ordering was run.
        TestSuite unitTests = new TestSuite("Unit tests in order (" + FileUtil.getNameWithoutExtension(orderFile.getName()) + ")");

        BufferedReader reader = new BufferedReader(new FileReader(orderFile));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                // Blank lines and lines starting with # are ignored, so the file can carry
                // comments.
                if (line.length() == 0 || line.startsWith("#"))
                {
                    continue;
                }
                try
                {
                    // Class.forName loads and initialises the named class; asSubclass then throws
                    // ClassCastException if it does not extend TestCase.
                    Class<?> clazz = Class.forName(line);
                    Class<? extends TestCase> testClass = clazz.asSubclass(TestCase.class);
                    TestSuite testMethods = createTestSuiteFromMethods(testClass);
                    if (testMethods != null)
                    {
                        unitTests.addTest(testMethods);
                    }
                }
                catch (ClassNotFoundException e)
                {
                    System.err.println("Cannot find unit test class " + line);
                    // Rethrown after logging, so one bad line stops the whole suite rather than
                    // silently shortening it.
                    throw e;
                }
                catch (ClassCastException e)
                {
                    System.err.println("Class " + line + " is not a unit test");
                    throw e;
                }
            }
        }
        finally
        {
            reader.close();
        }
        return unitTests;
    }

    /**
     * Returns null to mean skip this class; the caller then leaves it out of the suite.
     */
    private static TestSuite createTestSuiteFromMethods(Class<? extends TestCase> testClass)
            throws IllegalAccessException, InstantiationException
    {
        Constructor<? extends TestCase> constructor;
        try
        {
            // Only a public no-argument constructor qualifies, because getConstructor looks up
            // public members only.
            constructor = testClass.getConstructor();
        }
        catch (NoSuchMethodException e)
        {
            System.err.println("\nSkipping unit test " + testClass.getName() + " (no empty constructor)");
            return null;
        }

        TestSuite testMethods = new TestSuite(testClass.getName());
        // getMethods returns public methods, inherited ones included, in no guaranteed order, so
        // the order of methods within a class may vary.
        for (Method method : testClass.getMethods())
        {
            if (Modifier.isPublic(method.getModifiers()) &&
                    method.getName().startsWith("test") &&
                    method.getParameterTypes().length == 0)
            {
                try
                {
                    // Each test method gets its own fresh instance, as JUnit 3 expects, and
                    // setName selects the method that instance runs.
                    TestCase testMethod = constructor.newInstance();
                    testMethod.setName(method.getName());
                    testMethods.addTest(testMethod);
                }
                catch (InvocationTargetException e)
                {
                    System.err.println("\nSkipping failed unit test " + testClass.getName() + " (constructor throws " + e.getCause() + ")");
                    e.getCause().printStackTrace();
                    // One throwing constructor drops the whole class, including the methods
                    // already added.
                    return null;
                }
                catch (IllegalAccessException e)
                {
                    System.err.println("Cannot instanciate unit test " + testClass.getName());
                    throw e;
                }
                catch (InstantiationException e)
                {
                    System.err.println("Cannot instanciate unit test " + testClass.getName());
                    throw e;
                }
            }
        }

        return testMethods;
    }
}
