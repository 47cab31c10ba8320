/*
 * Scores the categories of a taxonomy for one document by visiting each category's expression tree
 * against the word positions where each atom was hit. Boolean and arithmetic nodes combine child
 * scores (max, min, sum capped at 100, complement from 100). Reference nodes turn scores already
 * stored in m_categoryScore into ratios and multiply them by a weight. Community nodes score their
 * weighted atoms either over the whole text or inside a sliding window of word positions. When
 * detail recording is on, each visited node stores its score in m_classificationDetails. All
 * logging runs inside assert statements, gated by per-category flags set at the start of each
 * category visit.
 */
package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.internal.classification.details.ExpressionClassificationDetailsImpl;
import com.seldevia.cis.yvv.internal.classification.details.WeightedAtomClassificationDetailsImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.CategoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.CommunityImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.HitArray;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;
import com.seldevia.cis.yvv.internal.taxo.impl.WeightedAtomImpl;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.atom.KeywordAtom;
import com.seldevia.cis.yvv.taxo.atom.PatternAtom;
import com.seldevia.cis.yvv.taxo.atom.PhraseAtom;
import com.seldevia.cis.yvv.taxo.atom.WeightedAtom;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.expression.AndExpression;
import com.seldevia.cis.yvv.taxo.expression.BooleanConstantExpression;
import com.seldevia.cis.yvv.taxo.expression.CategoryRefExpression;
import com.seldevia.cis.yvv.taxo.expression.CloseCategoryRefExpression;
import com.seldevia.cis.yvv.taxo.expression.Community;
import com.seldevia.cis.yvv.taxo.expression.NotExpression;
import com.seldevia.cis.yvv.taxo.expression.OrExpression;
import com.seldevia.cis.yvv.taxo.expression.SumExpression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The standard algorithm to assign score to categories.
 */
class StandardCategoryAssigner extends CategoryAssigner<CategoryImpl> {

    // Detailed logs are enabled globally or for a given list of category names
    private static final boolean DETAILED_LOGS_ENABLED = Logger.DETAILED_LOGS_ENABLED ||
            (Logger.DETAILED_CATEGORY_LOG_NAMES != null && Logger.DETAILED_CATEGORY_LOG_NAMES.trim().length() != 0);

    /**
     * Internal window span, added to a window's first hit position to get its last allowed
     * position, so an internal value of 4 covers five words; -1 makes visitCommunity use
     * whole-text matching.
     */
    private final int m_slidingWindowSize;
    /**
     * Zero-based index of the last word; the window loop stops once a window end reaches it,
     * because no later window can hold a hit beyond the text.
     */
    private final int m_lastWordIndex;
    /**
     * Per-category log flags, reset by detectActivatedLogs at the start of each visitCategory and
     * read by the logging helpers while that category's expression is scored.
     */
    private boolean m_logActivated;
    private boolean m_detailedLogActivated;
    /**
     * Text of the best window found so far in the current community; it is overwritten at each
     * improvement and written out once after the window loop.
     */
    private String m_matchingWindowLog;

    StandardCategoryAssigner(HitArray atomHits, int textWordCount, Language docLanguage, TaxoSupportData taxoSupportData, CISProperties properties) {
        super(atomHits, docLanguage, taxoSupportData);
        m_lastWordIndex = textWordCount - 1; // Last valid word index to use in algo (0-based)
        // Mapping examples: config 10 gives 9, and config -1 gives -1; config 0 also gives -1
        // because of the max, so it selects whole-text matching too.
        final int configSlidingWindowSize = ClassificationProperty.MATCHING_WINDOW_SIZE.getIntValue(properties);
        // Compute internal window size value:
        // - Value of n means "n+1 words together"
        // - "unlimited" is -1 in configuration, and translated into -1 internally
        m_slidingWindowSize = Math.max(configSlidingWindowSize - 1, -1);
    }

    /**
     * Visitor methods can only throw VisitorException, so a classification failure travels wrapped
     * inside one; here the cause is cast back and rethrown, which assumes it is a
     * ClassificationException.
     */
    List<CategoryAssignment> computeCategoryAssignments() throws ClassificationException {
        try {
            return visitCategoriesForAssignments();
        } catch (VisitorException ve) {
            throw (ClassificationException) ve.getCause();
        }
    }

    @Override
    public Integer visitRoot(Root root, CategoryImpl categoryParameter) throws VisitorException {
        // Scoring starts at category level, so this node is not expected here; with assertions
        // disabled the method returns null.
        assert false : "Unexpected call";
        return null;
    }

    @Override
    public Integer visitTaxonomy(Taxonomy taxonomy, CategoryImpl categoryParameter) throws VisitorException {
        // As with visitRoot, taxonomies are not visited while scoring, and null is returned when
        // assertions are off.
        assert false : "Unexpected call";
        return null;
    }

    @Override
    public Integer visitCategory(Category category, CategoryImpl categoryParameter) throws VisitorException {

        // Logging sits inside assert, so none of it, including string building, runs unless
        // assertions are enabled; detectActivatedLogs must run first because every later log call
        // for this category reads the flags it sets.
        assert detectActivatedLogs(category) && logDetailed("Processing category [" + category.getName() + "]");

        // Assign score to the category if language is compatible
        Integer categoryScore;
        final Language categoryLanguage = category.getLanguage();
        // A category with no language applies to documents of any language.
        if (categoryLanguage == null || categoryLanguage.equals(m_docLanguage)) {
            final CategoryImpl categoryImpl = (CategoryImpl) category;
            // The category itself is passed down as the visitor parameter so that close-reference
            // nodes can reach its parent and subcategories.
            categoryScore = category.getExpression().accept(this, categoryImpl);
        } else {
            assert logDebug("For category [" + category.getName() + "]: language not matching (cat.lang=" + categoryLanguage + ", doc.lang=" + m_docLanguage + ")");
            // Returning before the expression is visited means none of its nodes get
            // classification details.
            return 0;
        }
        assert logDebug("For category [" + category.getName() + " (lang=" + categoryLanguage + ")]: assign.score=" + categoryScore);
        return categoryScore;
    }

    @Override
    public Integer visitOrExpression(OrExpression orExpression, CategoryImpl category) throws VisitorException {
        // Both operands are always evaluated, with no short-circuit, so each subtree records its
        // own details; for example, operands 30 and 70 give 70.
        int score = Math.max(orExpression.getOperand1().accept(this, category), orExpression.getOperand2().accept(this, category));
        if (m_classificationDetailsRecorded) {
            m_classificationDetails.setClassificationDetails(orExpression, new ExpressionClassificationDetailsImpl(score));
        }
        assert logDebug("Or score=" + score);
        return score;
    }

    @Override
    public Integer visitAndExpression(AndExpression andExpression, CategoryImpl category) throws VisitorException {
        // For example, operands 30 and 70 give 30; as with Or, both sides are scored.
        int score = Math.min(andExpression.getOperand1().accept(this, category), andExpression.getOperand2().accept(this, category));
        if (m_classificationDetailsRecorded) {
            m_classificationDetails.setClassificationDetails(andExpression, new ExpressionClassificationDetailsImpl(score));
        }
        assert logDebug("And score=" + score);
        return score;
    }

    @Override
    public Integer visitSumExpression(SumExpression sumExpression, CategoryImpl category) throws VisitorException {
        // The cap applies only from above; for example, 60 + 70 gives 100 and 20 + 30 gives 50.
        int score = Math.min(sumExpression.getOperand1().accept(this, category) + sumExpression.getOperand2().accept(this, category), 100);
        if (m_classificationDetailsRecorded) {
            m_classificationDetails.setClassificationDetails(sumExpression, new ExpressionClassificationDetailsImpl(score));
        }
        assert logDebug("Sum score=" + score);
        return score;
    }

    @Override
    public Integer visitNotExpression(NotExpression notExpression, CategoryImpl category) throws VisitorException {
        // The result stays in 0..100 only while the operand does; for example, 30 gives 70 and 0
        // gives 100.
        int score = 100 - notExpression.getOperand().accept(this, category);
        if (m_classificationDetailsRecorded) {
            m_classificationDetails.setClassificationDetails(notExpression, new ExpressionClassificationDetailsImpl(score));
        }
        assert logDebug("Not score=" + score);
        return score;
    }

    @Override
    public Integer visitBooleanConstantExpression(BooleanConstantExpression booleanConstantExpression, CategoryImpl category) throws VisitorException {
        int score = booleanConstantExpression.isTrue() ? 100 : 0;
        if (m_classificationDetailsRecorded) {
            m_classificationDetails.setClassificationDetails(booleanConstantExpression, new ExpressionClassificationDetailsImpl(score));
        }
        assert logDebug("Constant " + booleanConstantExpression.isTrue() + " score=" + score);
        return score;
    }

    @Override
    public Integer visitCloseCategoryRefExpression(CloseCategoryRefExpression closeCategoryRefExpression, CategoryImpl category) throws VisitorException {
        float scoreRatio;
        final CloseCategoryRefExpression.CloseCatRefType catRefType = closeCategoryRefExpression.getType();
        if (catRefType == CloseCategoryRefExpression.CloseCatRefType.PARENT) {
            // PARENT reads the stored score of the parent of the category being scored.
            scoreRatio = computeReferencedCategoryScoreRatio(category.getParent());
        } else { // case CHILDREN
            // Any child type other than OR_CHILDREN combines the children with min.
            final boolean isOr = catRefType == CloseCategoryRefExpression.CloseCatRefType.OR_CHILDREN;
            // The starting values are the identities of max and min, so with no subcategories an
            // OR reference yields 0 and any other child reference yields 1, that is, the full
            // weight.
            scoreRatio = isOr ? 0f : 1f;
            for (CategoryImpl child : category.getSubcategories()) {
                final float childScoreRatio = computeReferencedCategoryScoreRatio(child);
                scoreRatio = isOr ? Math.max(scoreRatio, childScoreRatio) : Math.min(scoreRatio, childScoreRatio);
            }
        }
        // The cast truncates toward zero; for example, ratio 0.75 with weight 40 gives 30, and
        // ratio 0.5 with weight 15 gives 7.
        final int score = (int) (scoreRatio * closeCategoryRefExpression.getWeight());
        if (m_classificationDetailsRecorded) {
            m_classificationDetails.setClassificationDetails(closeCategoryRefExpression, new ExpressionClassificationDetailsImpl(score));
        }
        assert logDebug("Reference to " + catRefType + " score=" + score);
        return score;
    }

    @Override
    public Integer visitCategoryRefExpression(CategoryRefExpression categoryRefExpression, CategoryImpl category) throws VisitorException {
        final CategoryImpl referencedCategory = (CategoryImpl) categoryRefExpression.getReferencedCategory();
        final float scoreRatio = computeReferencedCategoryScoreRatio(referencedCategory);
        // Same ratio rule and truncating conversion as for close references, applied to one named
        // category.
        final int score = (int) (scoreRatio * categoryRefExpression.getWeight());
        if (m_classificationDetailsRecorded) {
            m_classificationDetails.setClassificationDetails(categoryRefExpression, new ExpressionClassificationDetailsImpl(score));
        }
        assert logDebug("Reference to " + referencedCategory.getName() + " score=" + score);
        return score;
    }

    @Override
    public Integer visitCommunity(Community community, CategoryImpl category) throws VisitorException {
        // decide algo according to window value
        final CommunityImpl communityImpl = (CommunityImpl) community;
        // Either matcher returns a value within 0..100, so a community behaves like any other node
        // in the Or, And and Not arithmetic above.
        final int score = (m_slidingWindowSize == -1 ? matchCommunityInWholeText(communityImpl) : matchCommunityInWindow(communityImpl));
        if (m_classificationDetailsRecorded) {
            m_classificationDetails.setClassificationDetails(community, new ExpressionClassificationDetailsImpl(score));
        }
        return score;
    }

    /**
     * Computes the score of a community over the whole text (matching window disabled).
     */
    private int matchCommunityInWholeText(CommunityImpl community) {

        boolean classificationDetailsRecorded = m_classificationDetailsRecorded;

        // Number of required atoms having at least one hit
        int nbReqOccurences = 0;

        // Sum of the weights of the optional atoms having at least one hit
        int accumulator = 0;

        // Required atoms only gate the score: one required atom with any hit meets the
        // requirement, and their weights are never added.
        for (WeightedAtomImpl weightedAtom : community.getWeightedAtoms()) {

            final List<Integer> hitList = m_atomHits.getHitListAtIndex(weightedAtom.getAtom().getAtomIndex());

            assert logDetailed("  " + weightedAtom.getAtom() + " hits=" + hitList);

            if (hitList != null) {
                if (weightedAtom.isRequired()) {
                    nbReqOccurences++;
                } else {
                    final int weight = weightedAtom.getWeight();
                    if (weight == -100000) return 0; // this weight forces a zero score
                    // Negative optional weights are added as well; for example, hits on optional
                    // weights 40, 30 and -20 give 50.
                    accumulator += weightedAtom.getWeight();
                }
            }
            if (classificationDetailsRecorded) {
                final int hitCount = (hitList == null) ? 0 : hitList.size();
                // Each atom's details carry its weight, its hit count (0 when it has no hit) and a
                // match count of 1.
                final WeightedAtomClassificationDetailsImpl details = WeightedAtomClassificationDetailsImpl.create(weightedAtom.getWeight(), hitCount, 1);
                m_classificationDetails.setClassificationDetails(weightedAtom, details);
            }
        }
        // Applies only when the community has required atoms; a community without any is scored
        // from optional weights alone.
        if (community.getRequiredAtomNb() != 0 && nbReqOccurences == 0) {
            assert logDebug("Community of " + community.getWeightedAtoms().size() + " score=0 (missing required atom, matching window disabled)");
            return 0;
        }
        // A getWeightedAtomsNb() of 0 is treated as a community of required atoms only, and
        // reaching here means at least one of them was hit.
        if (community.getRequiredAtomNb() != 0 && community.getWeightedAtomsNb() == 0) {
            assert logDebug("Community of " + community.getWeightedAtoms().size() + " score=100 (only required atoms, matching window disabled)");
            return 100;
        }
        // The sum is clamped to 0..100, so 130 gives 100 and -10 gives 0.
        final int score = Math.max(0, Math.min((accumulator * 100) / 100, 100));
        assert logDebug("Community of " + community.getWeightedAtoms().size() + " score=" + score + " (matching window disabled)");
        return score;
    }

    /**
     * Slides a window over the hits in position order and keeps the best sum of optional weights
     * among windows that add new hits and, if the community has required atoms, hold at least one
     * required hit. Each ATEntry stands at one hit of its atom at a time, and the search stops
     * early at the on-target threshold or when the remaining weight cannot reach the candidate
     * threshold.
     */
    private int matchCommunityInWindow(CommunityImpl community) {

        // windowSet holds entries whose current hit lies in the window and tailSet holds those
        // still ahead; an entry is in at most one of them and leaves both once its hit list runs
        // out.
        SortedSet<ATEntry> windowSet = new TreeSet<ATEntry>();
        SortedSet<ATEntry> tailSet = new TreeSet<ATEntry>();

        final boolean classificationDetailsRecorded = m_classificationDetailsRecorded;
        // Classification details per atom index
        final Map<Integer, EditableWeightedAtomClassificationDetails> recordedWADetailsMap =
                classificationDetailsRecorded ? new HashMap<Integer, EditableWeightedAtomClassificationDetails>() : null;
        final Collection<ATEntry> recordedBestWindowSet = classificationDetailsRecorded ? new ArrayList<ATEntry>() : null;

        // Totals over atoms that still have hits left: the required count, and the sum of positive
        // optional weights, which bounds the score any later window can reach.
        int nbRequiredAtomsInSets = 0;
        int totalWeightInSets = 0;

        for (WeightedAtomImpl weightedAtom : community.getWeightedAtoms()) {

            final List<Integer> hitList = m_atomHits.getHitListAtIndex(weightedAtom.getAtom().getAtomIndex());

            assert logDetailed("  " + weightedAtom.getAtom() + " hits=" + hitList);

            if (hitList != null) {
                // Count up-front
                if (weightedAtom.isRequired()) {
                    nbRequiredAtomsInSets++;
                } else {
                    final int weight = weightedAtom.getWeight();
                    if (weight == -100000) return 0; // this weight forces a zero score
                    if (weight > 0) { // negative not counted
                        totalWeightInSets += weight;
                    }
                }
                // Each entry starts at its atom's first hit, so the tail begins ordered by first
                // hit position.
                final boolean inserted = tailSet.add(new ATEntry(weightedAtom, hitList));
                assert inserted : "Duplicate atom [" + weightedAtom.getAtom() + "] should not have been added to its community";
            }

            if (classificationDetailsRecorded) {
                final int hitCount = (hitList == null) ? 0 : hitList.size();
                recordedWADetailsMap.put(weightedAtom.getAtom().getAtomIndex(), new EditableWeightedAtomClassificationDetails(weightedAtom, hitCount));
            }
        }

        if (tailSet.isEmpty()) {
            assert logDebug("Community of " + community.getWeightedAtoms().size() + " score=0 (no hit)");
            if (classificationDetailsRecorded) {
                recordWeightedAtomClassificationDetails(recordedWADetailsMap, tailSet); // tailSet is empty so all atoms will get matchCount 0
            }
            return 0;
        }

        final boolean communityHasRequiredAtom = community.getRequiredAtomNb() != 0;
        final int candidateThreshold = community.getCandidateThreshold();
        final int ontargetThreshold = community.getOntargetThreshold();

        // Shortcut for a community treated as required atoms only: one hit is enough for 100,
        // without any window check, and every hit atom is recorded with a match count of 1.
        if (communityHasRequiredAtom && community.getWeightedAtomsNb() == 0 && nbRequiredAtomsInSets != 0) {

            assert logDebug("Community of " + community.getWeightedAtoms().size() + " score=" + 100 +
                    " (only required atoms, found " + nbRequiredAtomsInSets + " of them)");

            if (classificationDetailsRecorded) {
                recordWeightedAtomClassificationDetails(recordedWADetailsMap, tailSet);
            }
            return 100;
        }

        // windowScore sums optional weights in the window, negative ones included, while required
        // entries are only counted; posLastInWin is the highest position fed so far.
        int windowScore = 0;
        int nbRequiredAtomsInWindow = 0;
        int posLastInWin = 0;
        // For example, with an internal size of 2 and a first hit at position 10, the window
        // covers positions 10 to 12.
        int windowEnd = tailSet.first().textWordPosition + m_slidingWindowSize; // Note: there is at least one - cannot fail here

        int maxScore = 0;

        while (true) {

            // Both checks run before each step: once every required atom has run out of hits no
            // window can qualify, and once the positive weight left falls below the candidate
            // threshold no window can become a candidate.
            if (nbRequiredAtomsInSets == 0 && communityHasRequiredAtom) break; // if required sets, but none existing, exit

            // If not candidate, won't find better
            if (totalWeightInSets < candidateThreshold) break;

            // feed the window with the tail elements that fall within the window end
            boolean addedNewElems = false;
            // Using a for(...) would throw ConcurrentModificationException, so use the iterator
            Iterator<ATEntry> tit = tailSet.iterator();
            while (tit.hasNext()) {
                final ATEntry elem = tit.next();
                // The tail is sorted by position, so the first entry past windowEnd ends the feed.
                if (elem.textWordPosition > windowEnd) break;
                addedNewElems = true;

                tit.remove(); // Remove from tail as we insert into window
                windowSet.add(elem);

                if (elem.isRequired) {
                    nbRequiredAtomsInWindow++; // Only count --> weights not considered for required
                } else {
                    // A negative weight is added as well, so taking in an atom can lower the
                    // window's score.
                    windowScore += elem.weight;
                }

                // Positions are added in non-decreasing order
                assert elem.textWordPosition >= posLastInWin;
                posLastInWin = elem.textWordPosition;
            }

            // Only a window with new atoms and the needed required atoms can give a better score
            if (addedNewElems && (!communityHasRequiredAtom || nbRequiredAtomsInWindow != 0) && windowScore > maxScore) {
                // Example with internal size 2, lastWordIndex 9, and optional hits A(40) at 1 and
                // 6, B(50) at 2, C(30) at 7: the first window ends at 3 and takes A and B for 90,
                // which becomes maxScore; A and C later give only 70, so 90 is kept.
                maxScore = windowScore;
                if (classificationDetailsRecorded) {
                    // The entries are copied because windowSet keeps changing; later only their
                    // atom index and weight, both final, are read.
                    recordedBestWindowSet.clear();
                    recordedBestWindowSet.addAll(windowSet);
                }
                assert setMatchingWindowLog(windowSet); // Log window every time, this will be overridden until we find the best

                if (maxScore >= ontargetThreshold) {
                    break; // If on-target, won't find better - interest is to stop here
                }
            }

            // If window covers the end of text elements, we won't find better - stop there
            if (windowEnd >= m_lastWordIndex) break;

            assert !windowSet.isEmpty();

            // Shrink window: drop the first element
            final ATEntry elem = windowSet.first();
            // The entry is removed before moveToNext changes its position, because both sets order
            // entries by that mutable field. At equal positions optional entries sort first, so
            // they are dropped before required ones.
            windowSet.remove(elem);

            // Fix scores
            boolean adjustWin = true;
            // Advance the dropped atom to its next hit
            if (elem.moveToNext()) {
                // In the example, A's next hit at 6 lies beyond position 2, so A returns to the
                // tail and windowScore falls to 50.
                if (elem.textWordPosition > posLastInWin) { // beyond the window: back to the tail
                    tailSet.add(elem);
                } else {
                    windowSet.add(elem);
                    adjustWin = false; // windowSet not changed
                }
            } else {
                // Hit list exhausted --> lower totals
                if (elem.isRequired) {
                    // With no hits left the atom is in neither set, so it no longer counts toward
                    // the bounds checked at the top of the loop.
                    nbRequiredAtomsInSets--;
                } else if (elem.weight > 0) { // negative weights were not counted
                    totalWeightInSets -= elem.weight;
                }
            }

            if (adjustWin) {
                if (elem.isRequired) {
                    // Removes the dropped hit's share of the window totals; an entry sent back to
                    // the tail is counted again when it is fed.
                    nbRequiredAtomsInWindow--;
                } else {
                    windowScore -= elem.weight;
                }
            }
            // Move window end according to the first element of the window, or of the tail if the window is empty
            if (!windowSet.isEmpty()) {
                // The next window starts at the new first hit in the window, or jumps to the next
                // tail hit when the window is empty, skipping stretches with no hits; in the
                // example, dropping B at 2 empties the window and the end jumps to 8.
                windowEnd = windowSet.first().textWordPosition + m_slidingWindowSize;
            } else {
                if (tailSet.isEmpty()) break; // No atom left
                windowEnd = tailSet.first().textWordPosition + m_slidingWindowSize;
            }
        }

        // maxScore changes only when a window beats it, so it stays 0 when no qualifying window
        // has a positive sum.
        final int score = Math.max(0, Math.min(maxScore, 100));
        assert logMatchingWindow();
        assert logDebug("Community of " + community.getWeightedAtoms().size()
                + " score=" + score + " (matching window size=" + (m_slidingWindowSize + 1) + ")");

        if (classificationDetailsRecorded) {
            // Only atoms in the best window get a match count of 1 and the others keep 0; if no
            // window improved on 0 the list is empty, so every atom gets 0.
            recordWeightedAtomClassificationDetails(recordedWADetailsMap, recordedBestWindowSet);
        }

        return score;
    }

    /**
     * Sets score and match count for the atoms of the given entries, then publishes the details of
     * every atom in the map. Atoms not among the entries keep score 0 and match count 0 from the
     * field defaults. Every entry's atom index must be a key in the map, or get returns null.
     */
    private void recordWeightedAtomClassificationDetails(Map<Integer, EditableWeightedAtomClassificationDetails> recordedWADetailsMap,
                                                         Collection<ATEntry> recordedBestWindowSet) {

        for (ATEntry bestWindowsElem : recordedBestWindowSet) {
            final EditableWeightedAtomClassificationDetails details = recordedWADetailsMap.get(bestWindowsElem.atomIndex);
            details.m_matchCount = 1;
            // For a required entry this is the fixed weight assigned in ATEntry, not the atom's
            // configured weight.
            details.m_score = bestWindowsElem.weight;
        }

        for (EditableWeightedAtomClassificationDetails recordedWADetails : recordedWADetailsMap.values()) {
            this.m_classificationDetails.setClassificationDetails(recordedWADetails.m_weightedAtom, recordedWADetails.convertToImmutable());
        }
    }

    @Override
    public Integer visitWeightedAtom(WeightedAtom weightedAtom, CategoryImpl category) throws VisitorException {
        // Weighted atoms and plain atoms are read through hit lists by the community matchers and
        // are not visited.
        assert false : "Unexpected call";
        return null;
    }

    @Override
    public Integer visitKeywordAtom(KeywordAtom keywordAtom, CategoryImpl category) {
        assert false : "Unexpected call";
        return null;
    }

    @Override
    public Integer visitPhraseAtom(PhraseAtom phraseAtom, CategoryImpl category) {
        assert false : "Unexpected call";
        return null;
    }

    @Override
    public Integer visitPatternAtom(PatternAtom patternAtom, CategoryImpl category) {
        assert false : "Unexpected call";
        return null;
    }

    ///
    /// Utilities
    ///

    private float computeReferencedCategoryScoreRatio(CategoryImpl referencedCategory) {
        // Reads a score computed earlier in this pass; the assert requires the referenced category
        // to have one already, so it must be scored before anything that refers to it.
        final int score = m_categoryScore[referencedCategory.getCategoryIndex()];
        assert score >= 0 : "referenced category " + referencedCategory + " has no score";

        final float scoreRatio;
        // Example with candidate 20 and on-target 80: score 10 gives 0, 60 gives 0.75 and 90 gives
        // 1, so the ratio jumps from 0 to 0.25 at the candidate threshold.
        if (score < referencedCategory.getCandidateThreshold()) {
            scoreRatio = 0;
        } else if (score < referencedCategory.getOnTargetThreshold()) {
            scoreRatio = (float) score / referencedCategory.getOnTargetThreshold();
        } else {
            scoreRatio = 1;
        }
        assert logDebug("Referenced category score ratio=" + scoreRatio);
        return scoreRatio;
    }

    private boolean detectActivatedLogs(Category category) {
        // Logging turns on only when debug is enabled for this class and either no name list is
        // set or the lowercased category name occurs in it; contains on the list string is a
        // substring test.
        m_logActivated = Logger.isDebugEnabled(this) &&
                (Logger.DETAILED_CATEGORY_LOG_NAMES == null ||
                Logger.DETAILED_CATEGORY_LOG_NAMES.contains(category.getName().toLowerCase()));
        // Detailed logs additionally need global detailed logging or a non-blank name list.
        m_detailedLogActivated = m_logActivated && DETAILED_LOGS_ENABLED;
        return true;
    }

    /**
     * Returns true so that the call can be wrapped in assert, which runs the message building only
     * with assertions on.
     */
    private boolean logDebug(String message) {
        if (m_logActivated) Logger.logDebug(this, message);
        return true;
    }

    private boolean logDetailed(String message) {
        if (m_detailedLogActivated) Logger.logDebug(this, message);
        return true;
    }

    /**
     * Formats each entry as (i=atom index,p=position,w=weight,r=required) in set order, and only
     * when detailed logs are on.
     */
    private boolean setMatchingWindowLog(Collection<ATEntry> matchingWindow) {
        if (m_detailedLogActivated) {
            final StringBuilder matchingWindowBuilder = new StringBuilder();
            matchingWindowBuilder.append('[');
            boolean firstAtom = true;
            for (ATEntry atEntry : matchingWindow) {
                if (firstAtom) {
                    firstAtom = false;
                } else {
                    matchingWindowBuilder.append(',');
                }
                matchingWindowBuilder
                        .append('(')
                        .append("i=").append(atEntry.atomIndex)
                        .append(",p=").append(atEntry.textWordPosition)
                        .append(",w=").append(atEntry.weight)
                        .append(",r=").append(atEntry.isRequired)
                        .append(')');
            }
            matchingWindowBuilder.append(']');
            m_matchingWindowLog = matchingWindowBuilder.toString();
        }
        return true;
    }

    private boolean logMatchingWindow() {
        if (m_detailedLogActivated) logDetailed("Matching window: " + m_matchingWindowLog);
        return true;
    }

    /**
     * Represent an atom in a community. Typically this object is put into "sorted sets".
     */
    private static class ATEntry implements Comparable<ATEntry> {
        /**
         * isRequired, atomIndex and weight are fixed; textWordPosition is the hit the entry
         * currently stands at and changes as hitListIterator advances.
         */
        private final boolean isRequired;
        private final int atomIndex;
        private final int weight;
        private final Iterator<Integer> hitListIterator;
        private int textWordPosition;

        private ATEntry(WeightedAtomImpl weightedAtom, List<Integer> hitList) { // hitList must not be null

            assert hitList != null;
            assert !hitList.isEmpty();

            this.isRequired = weightedAtom.isRequired();
            atomIndex = weightedAtom.getAtom().getAtomIndex();

            // Make required weight bigger than any weight sum so that any required is bigger than any optional
            weight = isRequired ? 1234567 : weightedAtom.getWeight();

            hitListIterator = hitList.iterator();
            // Loads the first hit so that the entry has a position before it goes into a sorted
            // set.
            moveToNext();
        }

        /**
         * Returns false once the hit list is exhausted, leaving textWordPosition at the last hit.
         */
        private boolean moveToNext() {
            if (!hitListIterator.hasNext()) return false;
            textWordPosition = hitListIterator.next();
            return true;
        }

        /**
         * Two entries compare equal only for the same atom at the same position, which lets
         * TreeSet.add reject an atom added twice.
         */
        @Override
        public int compareTo(ATEntry bo) {
            // sort by text position
            if (textWordPosition != bo.textWordPosition) return textWordPosition - bo.textWordPosition;

            // at the same position, optional atoms come before required ones
            if (this.isRequired != bo.isRequired) return this.isRequired ? 1 : -1;

            // then by atom index to tell atoms apart
            return atomIndex - bo.atomIndex;
        }

        @Override
        public String toString() {
            return "[i=" + atomIndex + ",p=" + textWordPosition + ",w=" + weight + ",r=" + isRequired + "]";

        }
    }

    /**
     * Mutable per-atom details gathered in window mode; score and match count are filled in only
     * for the atoms of the recorded window, then converted to the immutable form.
     */
    private static class EditableWeightedAtomClassificationDetails {
        private final WeightedAtomImpl m_weightedAtom;
        private final int m_occurrenceCount;
        private int m_score;
        private int m_matchCount;

        private EditableWeightedAtomClassificationDetails(WeightedAtomImpl weightedAtom, int occurrenceCount) {
            m_weightedAtom = weightedAtom;
            m_occurrenceCount = occurrenceCount;
        }

        /**
         * Arguments go as score, occurrence count and match count, the same order whole-text
         * matching uses when it passes the weight, the hit count and 1.
         */
        private WeightedAtomClassificationDetailsImpl convertToImmutable() {
            return WeightedAtomClassificationDetailsImpl.create(m_score, m_occurrenceCount, m_matchCount);
        }
    }

}
