package com.seldevia.cis.yvv.util.filefilter;

import com.seldevia.cis.utiltest.YvvTestCase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Tests for each {@link java.io.FileFilter} implementation.
 *
 */
public class TestFileFilters extends YvvTestCase {

    /**
     * The test directory is expected to hold data1.bin, docA.txt, docB.txt and subdir, with
     * docC.txt somewhere below subdir.
     */
    public void testConstantFileFilter() {

        File[] files;

        // Accepts all of the files even the directories
        files = getResources().getTestDir().listFiles(ConstantFileFilter.ACCEPT_ALL);
        // Three files plus subdir; listFiles returns null if the test directory is missing, so
        // this fails with a NullPointerException.
        assertEquals(4,
                files.length);

        // Accepts no file
        files = getResources().getTestDir().listFiles(ConstantFileFilter.REJECT_ALL);
        assertEquals(0,
                files.length);
    }

    public void testFileFilenameFilter() {

        File[] files;

        // Accepts all of the files even the directories
        files = getResources().getTestDir().listFiles(new FileFilenameFilter(ConstantFileFilter.ACCEPT_ALL));
        // Exercises the listFiles(FilenameFilter) overload through the adapter, with the same
        // counts as above.
        assertEquals(4,
                files.length);

        // Accepts no file
        files = getResources().getTestDir().listFiles(new FileFilenameFilter(ConstantFileFilter.REJECT_ALL));
        assertEquals(0,
                files.length);
    }

    public void testDirectoryFileFilter() {

        File[] files;

        // Accepts only the directories
        files = getResources().getTestDir().listFiles(DirectoryFileFilter.FILTER);
        checkFilenames(new String[] {
            "subdir"
        },
                files);
    }

    public void testVisibleFileFilter() {

        File[] files;

        // Accepts only the non-hidden files
        files = getResources().getTestDir().listFiles(VisibleFileFilter.FILTER);
        // All 4 entries count as visible, so the fixture holds no hidden entries.
        assertEquals(4,
                files.length);
    }

    public void testInvertedFileFilter() {

        File[] files;

        // Rejects only the directories
        files = getResources().getTestDir().listFiles(new InvertedFileFilter(DirectoryFileFilter.FILTER));
        // docC.txt is absent because listFiles does not recurse into subdir.
        checkFilenames(new String[] {
            "data1.bin",
            "docA.txt",
            "docB.txt"
        },
                files);
    }

    public void testPrefixFileFilter() {

        File[] files;

        // Accepts only files with "doc" prefix
        files = getResources().getTestDir().listFiles(new PrefixFileFilter("doc"));
        checkFilenames(new String[] {
            "docA.txt",
            "docB.txt"
        },
                files);
    }

    public void testSuffixFileFilter() {

        File[] files;

        // Accepts only files with ".bin" suffix
        files = getResources().getTestDir().listFiles(new SuffixFileFilter(".bin"));
        checkFilenames(new String[] {
            "data1.bin"
        },
                files);
    }

    public void testRecursiveFileFinder() {

        List<File> files;

        // Accepts only files with ".txt" suffix
        files = new RecursiveFileFinder(new SuffixFileFilter(".txt")).find(getResources().getTestDir());
        // docC.txt can only come from below subdir, which proves the descent.
        checkFilenames(new String[] {
            "docA.txt",
            "docB.txt",
            "docC.txt"
        },
                files);
    }

    public void testPatternFileFilter() {

        File[] files;

        // File filename matching a regex
        files = getResources().getTestDir().listFiles(new PatternFileFilter(".*A.*"));
        // data1.bin and docB.txt hold no uppercase A, and the pattern must match the whole name.
        checkFilenames(new String[] {
            "docA.txt"
        },
                files);
    }

    public void testCompoundFileFilter() {

        File[] files;

        // Filter the files with both a starting filename and a regex
        files = getResources().getTestDir().listFiles(
                new CompoundFileFilter(new PrefixFileFilter("doc"), new PatternFileFilter(".*B.*"),
                        CompoundFileFilter.Operator.AND));
        // Only docB.txt passes both the "doc" prefix and the ".*B.*" pattern.
        checkFilenames(new String[] {
            "docB.txt"
        },
                files);

        // Accepts either a file starting with "doc" or a directory
        files = getResources().getTestDir().listFiles(
                new CompoundFileFilter(new PrefixFileFilter("doc"), DirectoryFileFilter.FILTER,
                        CompoundFileFilter.Operator.OR));
        // Union of the two filters: subdir enters through the directory filter alone.
        checkFilenames(new String[] {
            "docA.txt",
            "docB.txt",
            "subdir"
        },
                files);
    }

    /**
     * listFiles gives no guaranteed order, so names are compared only after sorting.
     */
    private static void checkFilenames(final String[] expectedFilenames,
                                       final File[] files) {

        final List<String> filenames = new ArrayList<String>(files.length);
        for (final File file : files) {
            filenames.add(file.getName());
        }

        // To avoid you require each test case to sort the result
        Collections.sort(filenames);

        // We check that we have the expected list
        assertEquals(Arrays.asList(expectedFilenames),
                filenames);
    }

    /**
     * Overload for the List returned by RecursiveFileFinder, with the same comparison.
     */
    private static void checkFilenames(final String[] expectedFilenames,
                                       final List<File> files) {

        final List<String> filenames = new ArrayList<String>(files.size());
        for (final File file : files) {
            filenames.add(file.getName());
        }

        // To avoid you require each test case to sort the result
        Collections.sort(filenames);

        // We check that we have the expected list
        assertEquals(Arrays.asList(expectedFilenames),
                filenames);
    }
}
