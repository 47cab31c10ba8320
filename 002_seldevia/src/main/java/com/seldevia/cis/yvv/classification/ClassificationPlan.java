/*
 * Classification step of an analysis plan, holding the factory that supplies Classifier instances
 * and a flag that says whether classification details should be recorded.
 */
package com.seldevia.cis.yvv.classification;

import com.seldevia.cis.yvv.analysis.AnalysisPlanStep;

//------------------------------------------------------------------------------
// class ClassificationPlan
//------------------------------------------------------------------------------
public class ClassificationPlan implements AnalysisPlanStep
    {
    private final ClassifierFactory m_classifierFactory;
    /**
     * This flag is fixed at construction, and the one-argument constructor sets it to false.
     */
    private final boolean m_classificationDetailsRecorded;
    
    /**
     * Delegates with record set to false, so plans built this way do not ask for details.
     */
    public ClassificationPlan(ClassifierFactory factory)
        {
        this(factory, false);
        }
    
    public ClassificationPlan(ClassifierFactory classifierFactory, boolean record)
        {
        m_classifierFactory = classifierFactory;
        m_classificationDetailsRecorded = record;
        }
    
    
    /**
     * Returns <code> true</code> if classification details is to be recorded for future use (or inspection),
     * <code>false</code> otherwise;
     */
    public boolean areClassificationDetailsRecorded()
        {
        return m_classificationDetailsRecorded;
        }

    
    public ClassifierFactory getClassifierFactory()
        {
        return m_classifierFactory;
        }
    }
