/*
 * Holds a category definition in memory: a type, two thresholds, a qualifier set and a Vector of
 * evidence sets. The fields start as "none", 75, 20, an empty QualifierSet and an empty Vector.
 * getEvidenceSets returns the stored Vector itself, so a caller's changes to it change this
 * definition. The new* factory methods return objects that are not attached until they are passed
 * to setQualifiers or addEvidenceSet.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.ICategoryDefinition;
import com.seldevia.ci.IEvidenceSet;
import com.seldevia.ci.IQualifierSet;
import com.seldevia.fc.common.DfException;

import java.util.Vector;

public class CategoryDefinition implements ICategoryDefinition
{
	public String getDefinitionType()
    {
    	return mstrDefinitionType;
    }
    
    public void setDefinitionType( String definitionType )
    {
    	mstrDefinitionType = definitionType;
    }

    public int getOnTargetThreshold()
    {
    	return miOnTargetThreshold;
    }
    
    public void setOnTargetThreshold( int iNum )
    {
    	miOnTargetThreshold = iNum;
    }
    
    public int getCandidateThreshold()
    {
    	return miCandidateThreshold;
    }
    
    public void setCandidateThreshold( int iNum )
    {
    	miCandidateThreshold = iNum;
    }
    
    public Vector getEvidenceSets()
    {
    	return mEvidenceSets;
    }
    
    public void setEvidenceSets( Vector oSets )
    {
    	// The given Vector replaces the current one. If it is null, later calls to addEvidenceSet
    	// and removeAllEvidenceSets throw NullPointerException.
    	mEvidenceSets = oSets;
    }
    
    public IQualifierSet getQualifiers()
    {
    	return mQualifiers;
    }

    public void setQualifiers( IQualifierSet oQualifiers )
    {
    	mQualifiers = oQualifiers;
    }
    
    public IQualifierSet newQualifierSet() throws DfException
    {
    	return new QualifierSet();
    }
    
    public IEvidenceSet newEvidenceSet()
    {
    	return new EvidenceSet();     
    }
    
    public void addEvidenceSet( IEvidenceSet oSet )
    {
    	mEvidenceSets.add( oSet );
    }

    public void removeAllEvidenceSets()
    {
    	mEvidenceSets.clear();
    }
        
	private String mstrDefinitionType = "none";
	private int miOnTargetThreshold = 75;
    private int miCandidateThreshold = 20; 
    private IQualifierSet mQualifiers =  new QualifierSet();
    private Vector mEvidenceSets =  new Vector();
}
