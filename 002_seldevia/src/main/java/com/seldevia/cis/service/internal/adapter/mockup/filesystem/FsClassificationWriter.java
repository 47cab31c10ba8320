package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.classification.MassClassifier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collects classification results per document in memory and prints a metrics report to the
 * supplied writer on each flush or on close. Results arrive through receiveClassification, keyed
 * by the document id's string, and a later result for the same id replaces the earlier one. Each
 * report recomputes its figures from every result stored so far, so repeated flushes print
 * cumulative totals rather than deltas. Reports give counts by strength, distinct categories,
 * assigned documents and a histogram of documents by number of categories. Public methods are
 * synchronized, so storing and reporting do not interleave.
 */
public class FsClassificationWriter
        implements FsClassificationListener {

    /** Used to write the classification result. */
    private final PrintWriter m_writer;

    /**
     * If false, only metrics are printed, else the list of assigned docs and
     * their binded categories is printed too, and also the list of distinct
     * categories assigned.
     */
    private final boolean m_list;

    /**
     * If true, print the distribution of the number of categories that
     * documents have been assigned to as compact chart lines, else print
     * descriptive messages.
     */
    private final boolean m_chart;

    /**
     * Maps the identifier of a candidate document to the list of the assigned
     * categories.
     */
    private final Map<String, List<CategoryAssignment>> m_catAssigns;

    /**
     * Metrics on classification. Recomputed at each classification dump.
     */
    private int m_assignOnTargetCount;

    /**
     * Assignments with candidate strength, reported as pending_assign.
     */
    private int m_assignCandidateCount;

    /**
     * Distinct category references across all documents, as judged by their equals and hashCode.
     * They are printed in hash-set order.
     */
    private Set<Object> m_assignedCategories;

    /**
     * Number of documents whose assignment list is non-empty.
     */
    private int m_assignedDocCount;

    public FsClassificationWriter(Writer outputWriter, boolean list, boolean chart)
            throws FileNotFoundException {
        m_writer = new PrintWriter(outputWriter);
        m_list = list;
        m_chart = chart;
        // A TreeMap keeps document ids in string order, so listings come out sorted; for example,
        // doc10 comes before doc2.
        m_catAssigns = new TreeMap<String, List<CategoryAssignment>>();
    }

    public synchronized void receiveClassification(MassClassifier.DocId docId,
                                                   List<CategoryAssignment> categoryAssignments) {
        // Stores the list as given, and the same docId string replaces any earlier entry.
        m_catAssigns.put(docId.toString(), categoryAssignments);
    }

    /**
     * Only prints the report. The PrintWriter is created without automatic flushing, so the text
     * can stay buffered until close.
     */
    public synchronized void flush()
            throws IOException {
        printMetrics();
    }

    public synchronized void close()
            throws IOException {
        // The finally block closes the writer even if printing the report fails.
        try {
            flush();
        } finally {
            m_writer.close();
        }
    }

    private void printMetrics() {
        computeMetrics();

        // print some metrics on the classification
        m_writer.println("Metrics");
        m_writer.println("-----------------------------------------");
        // The total counts only the two strengths handled in computeMetrics. An assignment of any
        // other strength is left out here but still counted among the categories assigned.
        m_writer.println("Nb of assignments: " + (m_assignOnTargetCount + m_assignCandidateCount));
        m_writer.println("Nb of assignments with status 'assigned_auto': " + m_assignOnTargetCount);
        m_writer.println("Nb of assignments with status 'pending_assign': " + m_assignCandidateCount);
        m_writer.println("Nb of categories assigned: " + m_assignedCategories.size());
        if (m_list) {
            m_writer.println("\nList of categories assigned to docset docs:");
            for (Object categoryRef : m_assignedCategories) {
                m_writer.println(categoryRef);
            }
            m_writer.println();
        }
        m_writer.println("Number of documents assigned to at least one category: " + m_assignedDocCount);
        printAssignmentDistribution();
        m_writer.println("-----------------------------------------\n");

        if (m_list) {
            for (Map.Entry<String, List<CategoryAssignment>> catAssignEntry : m_catAssigns.entrySet()) {
                m_writer
                        .println(catAssignEntry.getKey() + ": " + catAssignEntry.getValue());
            }
        }
    }

    private void computeMetrics() {
        // All counters are reset first, so each report is derived from the full map rather than
        // accumulated across calls.
        m_assignOnTargetCount = 0;
        m_assignCandidateCount = 0;
        m_assignedCategories = new HashSet<Object>();
        m_assignedDocCount = 0;
        for (List<CategoryAssignment> catAssigns : m_catAssigns.values()) {
            for (CategoryAssignment catAssign : catAssigns) {
                // Any other strength value matches no case and adds to neither counter.
                switch (catAssign.getAssignmentStrength()) {
                    case CANDIDATE_ASSIGN:
                        m_assignCandidateCount++;
                        break;
                    case ON_TARGET_ASSIGN:
                        m_assignOnTargetCount++;
                        break;
                }

                m_assignedCategories.add(catAssign.getCategoryReference());
            }

            if (catAssigns.size() != 0) {
                m_assignedDocCount++;
            }
        }
    }

    private void printAssignmentDistribution() {
        // With no assigned documents, every range would return zero and the loop below could never
        // reach its target, so the histogram is skipped.
        if (m_assignedDocCount == 0) {
            return;
        }

        m_writer
                .println("Analyzing the distribution of the number of docs per number of assigned categories:");

        int minCatAssignCount = 1;
        int rangeCatAssignCount = 2000;
        float cumulativeDocsRatio = 0;
        // Consecutive ranges start at 1 and widen by half each time, truncated to int: [1,2000],
        // [2001,5000], [5001,9500] and so on. This continues until the returned ratios add up to
        // nearly all assigned documents.
        do {
            int maxCatAssignCount = minCatAssignCount + rangeCatAssignCount - 1;
            cumulativeDocsRatio += printAssignmentDistribution(m_assignedDocCount,
                                                               minCatAssignCount,
                                                               maxCatAssignCount);
            minCatAssignCount = maxCatAssignCount + 1;

            // grow the range geometrically to fill automatically the assignment distribution
            rangeCatAssignCount *= 1.5;
        } while (cumulativeDocsRatio < 0.9999);
    }

    /**
     * @return the ratio (between 0.0 and 1.0) of the number of documents
     *         effectively handled in these ranges, against the number of assigned
     *         docs.
     */
    private float printAssignmentDistribution(int totalAssignedDocsCount,
                                              int minCatAssignCount,
                                              int maxCatAssignCount) {
        // Both bounds are inclusive, so a range must hold at least one value.
        assert minCatAssignCount <= maxCatAssignCount : "minCatAssignCount="
                + minCatAssignCount + ", maxCatAssignCount=" + maxCatAssignCount;

        Collection<String> assignedDocIds = listDocsWithNbCatAssignBetween(minCatAssignCount,
                                                                           maxCatAssignCount);

        int assignedDocsCount = assignedDocIds.size();
        // An empty range prints nothing and contributes nothing to the caller's sum.
        if (assignedDocsCount == 0) {
            return 0f;
        }

        float ratio = ((float) assignedDocsCount) / totalAssignedDocsCount;
        // A range is printed when it holds at most a tenth of the given total or has narrowed to
        // one value. Otherwise it is halved, and each half is judged against this range's own
        // document count. Example: take 10 documents, 8 with one category and 2 with three.
        // [1,2000] holds all 10, so it is halved repeatedly down to [1,3]. That range splits into
        // [1,1], which is printed as 8, and [2,3], which holds 2 of 10. That is over a tenth, so
        // [2,3] splits again and [3,3] is printed as 2.
        if (ratio <= 0.1 || maxCatAssignCount == minCatAssignCount) {
            // the number of elements classified with the current range is
            // sufficiently small to be displayed
            if (m_chart) {
                // A chart line is the count or bracketed range followed by the document count, for
                // example " [2,3] 5".
                String msgChart = " "
                        + ((maxCatAssignCount == minCatAssignCount) ? minCatAssignCount
                                                                   : ("[" + minCatAssignCount + "," + maxCatAssignCount + "]")) + " "
                        + assignedDocsCount;
                m_writer.println(msgChart);
            } else {
                String msg = "  number of documents assigned to "
                        + ((maxCatAssignCount == minCatAssignCount) ? minCatAssignCount
                                                                   : ("[" + minCatAssignCount + "," + maxCatAssignCount + "]"))
                        + " category(ies): " + assignedDocsCount;
                m_writer.println(msg);
                if (m_list) {
                    m_writer.println("  List of documents assigned to ["
                            + minCatAssignCount + ',' + maxCatAssignCount + "] categories");
                    printDocs(assignedDocIds);
                }
            }
        } else {
            // the number of elements is still too big: split the range again.
            int halfRange = (maxCatAssignCount - minCatAssignCount + 1) / 2;
            printAssignmentDistribution(assignedDocsCount,
                                        minCatAssignCount,
                                        minCatAssignCount + halfRange - 1);
            printAssignmentDistribution(assignedDocsCount,
                                        minCatAssignCount + halfRange,
                                        maxCatAssignCount);
        }

        // The ratio is relative to the total passed in, and for a recursive call that total is the
        // parent range's count.
        return ratio;
    }

    private Collection<String> listDocsWithNbCatAssignBetween(int minCatAssignCount,
                                                              int maxCatAssignCount) {
        Collection<String> docIds = new ArrayList<String>();
        // find the docs assigned to between minCatAssignCount (included) and
        // maxCatAssignCount (included) categories.
        for (Map.Entry<String, List<CategoryAssignment>> catAssignEntry : m_catAssigns
                .entrySet()) {
            int catAssignCount = catAssignEntry.getValue().size();
            if (minCatAssignCount <= catAssignCount
                    && catAssignCount <= maxCatAssignCount) {
                docIds.add(catAssignEntry.getKey());
            }
        }
        return docIds;
    }

    private void printDocs(Collection<String> docIds) {
        for (String docId : docIds) {
            m_writer.println(docId + ": " + m_catAssigns.get(docId));
        }
    }
}
