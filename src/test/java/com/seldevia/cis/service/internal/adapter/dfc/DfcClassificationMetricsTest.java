/*
 * Runs the Places docset to completion, then runs DfcClassificationMetrics.main for three reports:
 * by docset, by category and by document. Each time it captures the printed report and checks the
 * values that follow given title lines. report adds the repository credentials to the arguments
 * and splits the output into lines. after returns the trimmed line that follows an exact title.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import static org.junit.Assert.assertEquals;

import com.seldevia.ci.CiTestRepository;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The metrics report on the assignments of a docset run: by docset, by category (within the
 * docset) and by document.
 */
public class DfcClassificationMetricsTest
{
    private DfcServerFixture m_fixture;

    @After
    public void stopServer()
    {
        if (m_fixture != null)
        {
            m_fixture.stop();
        }
    }

    @Test
    public void reportCountsTheAssignments() throws Exception
    {
        m_fixture = new DfcServerFixture().enable();
        // Expected counts come from the three documents: europe 1, asia 1 and ocean 2 categories,
        // which gives 4 assignments, 3 assigned documents, and 2 documents with exactly one
        // category.
        m_fixture.runDocset(m_fixture.createPlacesDocset());

        List<String> docset = report("scanDocset", "-docset", "Docs", "-list");
        // Titles must match a whole report line exactly, including their trailing colons.
        assertEquals("4", after(docset, "Nb of assignments: :"));
        assertEquals("4", after(docset, "Nb of assignments with status 'assigned_auto'::"));
        assertEquals("3", after(docset, "Number of documents assigned to at least one category:"));
        assertEquals("number of documents assigned to 1 category(ies): 2",
            after(docset, "Analyzing the distribution of the number of docs per number of assigned categories:"));

        List<String> category = report("scanCategory", "-category", "Asia", "-docset", "Docs", "-list");
        assertEquals("2", after(category, "Number of documents assigned:"));
        assertEquals("asia.txt", after(category, "List of documents assigned with status assigned_auto:"));

        List<String> doc = report("scanDoc", "-doc", "ocean.txt", "-list");
        assertEquals("2", after(doc, "Number of categories assigned to doc with status assigned_auto:"));
    }

    private static List<String> report(String... args) throws Exception
    {
        // Copied into an ArrayList because the list from Arrays.asList cannot grow.
        List<String> all = new java.util.ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("-repo", CiTestRepository.DOCBASE, "-login", CiTestRepository.USER,
            "-pwd", CiTestRepository.PASSWORD));
        PrintStream out = System.out;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        System.setOut(new PrintStream(report, true, "UTF-8"));
        try
        {
            DfcClassificationMetrics.main(all.toArray(new String[all.size()]));
        }
        finally
        {
            System.setOut(out);
        }
        // The output is split on "\n" and decoded as UTF-8, the charset the capture stream wrote.
        return Arrays.asList(new String(report.toByteArray(), StandardCharsets.UTF_8).split("\n"));
    }

    /**
     * @return the line after the title, trimmed
     */
    private static String after(List<String> lines, String title)
    {
        // If the title is missing, indexOf returns -1 and the first line is returned, so the
        // assertion fails with that line's text. A title on the last line makes get throw.
        return lines.get(lines.indexOf(title) + 1).trim();
    }
}
