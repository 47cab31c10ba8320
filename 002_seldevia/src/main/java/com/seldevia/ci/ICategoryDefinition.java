/*
 * Holds a category's definition type, its on-target and candidate thresholds as ints, a raw Vector
 * of evidence sets and one qualifier set; evidence sets can be replaced as a whole, added one at a
 * time or all removed.
 */
package com.seldevia.ci;

import com.seldevia.fc.common.DfException;
import java.util.Vector;

/**
 * The definition of a category: type, thresholds, evidence sets and qualifiers.
 */
public interface ICategoryDefinition
{
    String getDefinitionType();
    void setDefinitionType(String definitionType);
    int getOnTargetThreshold();
    void setOnTargetThreshold(int iNum);
    int getCandidateThreshold();
    void setCandidateThreshold(int iNum);
    Vector getEvidenceSets();
    void setEvidenceSets(Vector oSets);
    IQualifierSet getQualifiers();
    void setQualifiers(IQualifierSet oQualifiers);
    IQualifierSet newQualifierSet() throws DfException;
    IEvidenceSet newEvidenceSet();
    void addEvidenceSet(IEvidenceSet oSet);
    void removeAllEvidenceSets();
}
