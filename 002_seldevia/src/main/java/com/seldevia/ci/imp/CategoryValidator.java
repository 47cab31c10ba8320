/*
 * Checks one category before it is stored. validate runs the name, class, owner and parent checks
 * in that order, and the first failure throws CiValidationException, so the later checks do not
 * run. The class and owner checks query the category's own session, and the parent check needs the
 * category to also implement ICategoryInternal.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiRes;
import com.seldevia.ci.CiValidationException;
import com.seldevia.ci.ICategory;
import com.seldevia.ci.imp.helper.SubtypeHelper;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfGroup;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.Vector;

public class CategoryValidator
{
	private final ICategory m_category;

    public CategoryValidator(ICategory category)
    {
        m_category = category;
    }

    ICategory getCategory()
	{
		return m_category;
	}
    
    public void validate()
    throws DfException
    {
   		// checkIsValidName is empty at this level, so in practice validation starts with the class
   		// check.
   		checkIsValidName();
   		checkIsValidClass();
   		checkIsValidOwner();
   		checkAddParents();
    }

    /**
     * Performs no check at this level.
     */
    void checkIsValidName()
    throws DfException
    {
    }

	private void checkIsValidClass()
	throws DfException
	{
    	IDfId oClassId = m_category.getClassId();
    	String strName = m_category.getObjectName();
    	// The class is valid only if a dm_category_class with this exact r_object_id exists. No
    	// match throws with the category name and the class id.
    	String strQuery = "dm_category_class where r_object_id = '" + oClassId.getId() + "'";
    	IDfSysObject oObj = 
    		(IDfSysObject) m_category.getSession().getObjectByQualification( strQuery );
    	if( oObj == null ) {
    		throw new CiValidationException( 10021 , 
    				CiRes.getString( "CI.Error.InvalidCategoryClass" , strName , oClassId.getId() ) );
    	}
	}
	
	private void checkIsValidOwner()
	throws DfException
	{
		String strOwnerOrGroup = m_category.getPrimaryCategoryOwner();
		// A null or empty owner is accepted without looking anything up.
		if (strOwnerOrGroup == null || strOwnerOrGroup.length() == 0) {
			return;
		}
		
		IDfUser oUser = m_category.getSession().getUser( strOwnerOrGroup );
		IDfGroup oGroup = m_category.getSession().getGroup( strOwnerOrGroup );
		// A name that resolves to either a user or a group passes, and only a name matching
		// neither is rejected.
		boolean fIsValidUserOrGroup = ( oUser != null || oGroup != null );
		if( !fIsValidUserOrGroup ) {
			throw new CiValidationException( 10022 , 
				CiRes.getString( "CI.Error.InvalidCategoryOwner" , m_category.getObjectName() , strOwnerOrGroup ) );
		}			
	}
		
	void checkAddParents() throws DfException {
		// The cast throws ClassCastException if the category does not implement ICategoryInternal.
		ICategoryInternal oCategoryInternal = (ICategoryInternal) m_category;
    	String strCategoryName = m_category.getObjectName();
		Vector oAddParents = oCategoryInternal.getAddParents();
    	int iCount = oAddParents.size();
    	boolean fIsNew = m_category.isNew();
    	// A new category must have at least one parent to add. An existing category may have none.
    	if( fIsNew && iCount <= 0 )
			throw new CiValidationException( 10024,
					CiRes.getString( "CI.Error.InvalidCategoryParent" , strCategoryName , "null" ) );
    	for( int i = 0; i < iCount; i++ ) {
    		// Every element is cast to IDfFolder, then its type is checked, so one non-category
    		// parent fails the whole category.
    		IDfFolder oFolder = (IDfFolder) oAddParents.elementAt( i );
    		checkIsValidParentType( oFolder , strCategoryName );
    	}		
	}
	
	void checkIsValidParentType( IDfSysObject oParent , String strCategoryName )
	throws DfException
	{
		if( !SubtypeHelper.isCategory( oParent.getType() ) ) {
			String strParentTypeName = oParent.getTypeName();
			throw new CiValidationException( 10025 , 
				CiRes.getString( "CI.Error.InvalidCategoryParentType" , strCategoryName , strParentTypeName ) );
		}
	}
}
