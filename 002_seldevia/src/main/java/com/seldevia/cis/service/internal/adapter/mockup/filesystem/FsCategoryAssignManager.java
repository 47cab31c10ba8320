/*
 * Handles category assignments for a file-based back end. References it creates are
 * FsCategoryReference instances, and their target attribute defaults to keywords when none is
 * given. filterOutCategories prunes the caller's assignment list in place, dropping every
 * assignment whose taxonomy qualifiers fail for the document. When enabled at construction,
 * assignCategories dumps the remaining list as text into one file per document under the
 * assignment directory. docsetStarted does nothing, so no state carries from one docset to the
 * next.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.yvv.classification.CategoryAssignment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class FsCategoryAssignManager
        extends AbstractCategoryAssignManager {

    /** Suffix of the file containing the category assignments of a document. */
    static String ASSIGN_SUFFIX = ".catassign.txt";

    private static final String DEFAULT_TARGET_ATTRIBUTE = "keywords";

    /** If true, the category assignments of each document are written to a file. */
    private final boolean m_writeCatAssign;
    /**
     * Directory for the per-document assignment files. When it is null, java.io.File resolves the
     * file name on its own, against the working directory.
     */
    private final File m_assignDir;

    FsCategoryAssignManager(boolean writeCatAssign, File assignDir) {
        m_writeCatAssign = writeCatAssign;
        m_assignDir = assignDir;
    }

    public void docsetStarted() {
    }

    protected AbstractCategoryReference doCreateCategoryReference(String name, String id,
                                                                       String targetAttr,
                                                                       AbstractCategoryReference tax) {
        assert name != null;
        assert id != null;
        // These assertions run only when assertions are enabled. Without them, a blank target
        // attribute is passed on unchanged rather than replaced by the default.
        assert targetAttr == null || targetAttr.trim().length() != 0 : "Target attribute must not be empty";

        if (null == targetAttr) {
            targetAttr = DEFAULT_TARGET_ATTRIBUTE;
        }

        // The taxonomy reference is cast, so it must be null or an FsCategoryReference.
        return new FsCategoryReference(name, id, targetAttr, (FsCategoryReference) tax);
    }

    public void assignCategories(DocHandle docHandle,
                                 List<CategoryAssignment> categoryAssignments, SchedulingProperties schedulingProperties)
                                 throws ContentException {
        if (m_writeCatAssign) {
            // Only the last path element of the document name is used, so /data/in/report.pdf
            // gives report.pdf.catassign.txt. Documents that share a base name in different
            // folders therefore map to the same file.
            File docFile = new File(docHandle.getName());
            File catAssignFile = new File(m_assignDir, docFile.getName() + ASSIGN_SUFFIX);
            try {
                //write assignments to the file
                FileUtil.writeFile(catAssignFile, categoryAssignments.toString());
            } catch (IOException e) {
                throw new ContentException(e);
            }
        }
    }

    public void filterOutCategories(DocHandle docHandle, List<CategoryAssignment> categoryAssignments) throws ContentException {
        applyCategoryQualifiers((FsDocHandle) docHandle, categoryAssignments);
    }

    /**
     * Enforces the qualifiers of the taxonomies.
     *
     */
    private void applyCategoryQualifiers(FsDocHandle docHandle, List<CategoryAssignment> categoryAssignments) throws ContentException {
        ListIterator<CategoryAssignment> catAssignIter = categoryAssignments.listIterator();
        Map<FsCategoryReference, Boolean> taxoQualifierEvals = new HashMap<FsCategoryReference, Boolean>(); // cache the qualifier evaluation for each taxonomy (the evaluation will always give the same value for the same taxonomy)
        while (catAssignIter.hasNext()) {
            CategoryAssignment catAssign = catAssignIter.next();
            FsCategoryReference catRef = (FsCategoryReference) catAssign.getCategoryReference();
            // Removal goes through the iterator, so the caller's list is edited in place without a
            // ConcurrentModificationException. The list must support remove.
            if (!FsQualifierEvaluator.areCategoryQualifiersOk(docHandle, catRef, taxoQualifierEvals)) {
                // one qualifier failed, we should remove the category assignment and continue
                catAssignIter.remove();
            }
        }

    }
}
