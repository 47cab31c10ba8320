/*
 * Persists a category-class object and keeps its settings in repository attributes through typed
 * getters and setters. Evidence propagation is a type plus a confidence value, and turning it off
 * writes "off" to both. Implied-keyword and keyword styles are option strings of "name;" entries,
 * read with isOptionSet and changed with switchOption. New objects get defaults in init and are
 * linked under the classes folder on their first save. Save rejects a duplicate object_name, and
 * destroy is refused while any dm_category row still names this class.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.ICategoryClass;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.util.Arrays;

public class CategoryClass extends DfSysObject implements ICategoryClass
{
	//#region Public Constants

	public static final String VERSION = "7.0.0.0";
	public static final String COPYRIGHT = "Copyright (c) 1998-2012 Sample Vendor Ltd. All Rights Reserved.";
		 
	/**
	 * supportsFeature splits this list on commas, so each feature name must stay free of commas.
	 */
	public static final String FEATURE_LIST = "bulk_load,subclassing";

	//#endregion

	//#region IVersionable

	public String getVersion( )
	{
		return VERSION;
	}

	public String getVendorString( )
	{
		return COPYRIGHT;
	}

	public boolean isCompatible( String version )
	{
		return version.equals( VERSION );
	}

	public boolean supportsFeature( String feature )
	{
		// Only whole entries match: "bulk_load" gives true, while "bulk" or
		// "bulk_load,subclassing" gives false.
		return Arrays.asList( FEATURE_LIST.split( "," ) ).contains( feature );
	}
 		
	//#endregion

	//#region Verb Methods

	@Override
	public void save( ) throws DfException
	{
		 boolean fIsNew = isNew( );
		 // isNew is read before super.save runs, because after the save the object no longer
		 // counts as new and the link would be skipped.
		 if( fIsNew ) {		 
			 String strLinkDir = "/System/Applications/CI/Classes";
			 // super.link is called directly because this class overrides link as a no-op, and
			 // calling link here would attach nothing.
			 super.link( strLinkDir );
		 }		 
		 // Validation runs before super.save, so an object with a duplicate name is never written.
		 validate( );
		 super.save( );
	}
	
	@Override
    public void destroy( ) throws DfException 
    {
        // The check runs first so that, while categories of this class exist, the exception leaves
        // the object in place.
        checkCanDestroy();
        super.destroy();
    }

	@Override
    public void destroyAllVersions( ) throws DfException 
    {
        // Same guard as destroy, applied before every version is removed.
        checkCanDestroy();
        super.destroyAllVersions();
    }

    /**
     * Can't destroy if any categories of this class exist
     */
    public void checkCanDestroy() throws DfException
    {
    	//check dm_category - select count(*) where class_id=xxxx...
    	IDfSession oSession = getSession();
        IDfCollection oCollection = null;
        try {
	        IDfQuery oQuery = new DfQuery();
	        // The count covers every dm_category whose class_id equals this object's id, and it is
	        // read through the item_count alias.
	        oQuery.setDQL("select count(*) as item_count from dm_category where class_id='" + this.getObjectId().getId() + "'");
	        oCollection = oQuery.execute(oSession, 3);
	        int iCount = 0;
	        // If the query returns no row the count stays 0, and destroying is allowed.
	        if (oCollection.next()) {
	            iCount = oCollection.getInt("item_count");
	        }
	        // The object name and the count are passed to the message, for example a class with 4
	        // categories reports 4.
	        if (iCount != 0) { 
	        	throw new CiException( 1536 , CiRes.getString("CI.Error.InvalidDestroyCategoryClass", this.getObjectName(), Integer.toString(iCount)) );
	        }
        } finally {
        	// The collection is closed in finally, so it is released both when the count is zero
        	// and when the exception is thrown.
        	if (oCollection != null) {
        		oCollection.close();
        	}
        }
    }

	//#endregion

	@Override
	protected void init() throws DfException {
		super.init();
		// Existing objects keep their stored values. Only a new object receives the defaults
		// below.
		boolean fIsNew = isNew();
		if( !fIsNew )
			return;
		// With fOn false the "@child" type is ignored, and both the type and the confidence are
		// set to "off".
		setEvidencePropagation( false , "@child" , "off" );
		// Generation is off. Stemmed false adds "nostem;" and phrase-order-exact false adds
		// "random;" to implied_keyword_style.
		setImpliedKeywordGeneration( false , "off" , true , false );
	}
	
	public String getDescription() throws DfException
	{
		return getString( "description" );
	}

	@Override
	public String toString() {
		 StringBuilder builder = new StringBuilder( 1000 );
		 builder.append(getClass().getName());

		 try { 
			 // Every value is read before anything past the class name is appended. If a read
			 // throws, the stack trace is printed and the string holds only the class name.
			 boolean fEvidencePropagationOn = this.isEvidencePropagationOn();
			 boolean fImpliedKeywordGenerationOn = this.isImpliedKeywordGenerationOn();
			 boolean fImpliedKeywordStemmed = this.isImpliedKeywordStemmed();
			 boolean fImpliedKeywordPhraseOrderExact = this.isImpliedKeywordPhraseOrderExact();
			 String strImpliedKeywordConf = this.getImpliedKeywordConf();
			 String strEvidencePropagationType = this.getEvidencePropagationType();
			 String strEvidencePropagationConf = this.getEvidencePropagationConf();
			 builder.append("\n\tName = ").append(this.getObjectName());		 
			 builder.append("\n\tEvidencePropagationOn = ").append(fEvidencePropagationOn);
			 builder.append("\n\tImpliedKeywordGenerationOn = ").append(fImpliedKeywordGenerationOn);
			 builder.append("\n\tImpliedKeywordStemmed = ").append(fImpliedKeywordStemmed);
			 builder.append("\n\tImpliedKeywordPhraseOrderExact = ").append(fImpliedKeywordPhraseOrderExact);
			 builder.append("\n\tImpliedKeywordConf = ").append(strImpliedKeywordConf);
			 builder.append("\n\tEvidencePropagationType = ").append(strEvidencePropagationType);
			 builder.append("\n\tstrEvidencePropagationConf = ").append(strEvidencePropagationConf);
		 } 
		 catch( DfException e ) {
			 e.printStackTrace();
		 }
		 return builder.toString();
	}
	
	public void setDescription( String description ) throws DfException
	{
		setString( "description" , description );
	}
	
	public String getSource() throws DfException
	{
		return getString( "source" );
	}
	
	public void setSource( String source ) throws DfException
	{
		setString( "source" , source );
	}
	
	public String getTargetAttribute() throws DfException
	{
		return getString( "target_attribute" );
	}
		
	public void setTargetAttribute( String targetAttribute ) throws DfException
	{
		setString( "target_attribute" , targetAttribute );
	}
	
	public boolean isEvidencePropagationOn() throws DfException
	{
		String strType = getEvidencePropagationType();
		// Any type other than "off" counts as on, so "@child" and "@parent" both give true.
		return !strType.equals( "off" );
	}
	
	public void setEvidencePropagation( boolean fOn , String strType , String strConf )
	throws DfException
	{
		// With fOn true, strType still goes through setEvidencePropagationType and is rejected
		// unless it is "@child", "@parent" or "off".
		if( !fOn ) {
			setEvidencePropagationType( "off" );
			setEvidencePropagationConf( "off" );
		}
		else {
			setEvidencePropagationType( strType );
			setEvidencePropagationConf( strConf );
		}
	}
	
	public String getEvidencePropagationType() throws DfException
	{
		return getString( "evidence_prop_type" );
	}
	
	public void setEvidencePropagationType( String strType ) throws DfException
	{
		// Only three type values are accepted. Any other value throws CiException before the
		// attribute is written.
		if( !strType.equals( "@child" ) && !strType.equals( "@parent" ) && !strType.equals( "off" ) )
			throw new CiException( 513 , CiRes.getString( "CI.Error.InvalidPropagationType" , strType , getObjectName() ) );
		setString( "evidence_prop_type" , strType );
	}
	
	public String getEvidencePropagationConf() throws DfException
	{
		return getString( "evidence_prop_conf" );
	}
	
	public void setEvidencePropagationConf( String conf ) throws DfException
	{
		setString( "evidence_prop_conf" , conf );
	}

	public String getCategoryEvidenceConf() throws DfException
	{
		return getString( "cat_evidence_conf" );
	}
	
	public void setCategoryEvidenceConf( String conf ) throws DfException
	{
		setString( "cat_evidence_conf" , conf );
	}

	public boolean isImpliedKeywordGenerationOn() throws DfException
	{
		// Generation is on unless implied_keyword_conf holds exactly "off".
		return !getImpliedKeywordConf().equals( "off" );
	}
	
	public void setImpliedKeywordGeneration( boolean fOn , String strConf , boolean fStemmed , boolean fPhraseOrderExact )
	throws DfException
	{
		if( !fOn ) {
			setImpliedKeywordConf( "off" );
		}
		else {
			setImpliedKeywordConf( strConf );	
		}
		// Stemming and phrase order are applied even when generation is off, so they keep their
		// values for when it is turned on again.
		setImpliedKeywordStemmed( fStemmed );
		setImpliedKeywordPhraseOrderExact( fPhraseOrderExact );
	}
	
	public String getImpliedKeywordConf() throws DfException
	{
		return getString( "implied_keyword_conf" );
	}
		
	public void setImpliedKeywordConf( String conf ) throws DfException
	{
		setString( "implied_keyword_conf" , conf );
	}

	public boolean isImpliedKeywordStemmed() throws DfException
	{
		// Stemming is the default state. Only the presence of "nostem;" in the style string turns
		// it off.
		return !isImpliedKeywordStyleSet( "nostem" );
	}
	
	public void setImpliedKeywordStemmed( boolean fValue ) throws DfException
	{
		// Inverted: passing true removes "nostem;", passing false adds it.
		switchImpliedKeywordStyle( "nostem" , !fValue );
	}
	
	public boolean isImpliedKeywordPhraseOrderExact() throws DfException
	{
		// Exact order is the default. "random;" in the style string means the order is not exact.
		return !isImpliedKeywordStyleSet( "random" );
	}

	public void setImpliedKeywordPhraseOrderExact( boolean fValue ) throws DfException
	{
		// Inverted: passing true removes "random;", passing false adds it.
		switchImpliedKeywordStyle( "random" , !fValue );
	}
	
	public String getImpliedKeywordStyle() throws DfException
	{
		return getString( "implied_keyword_style" );
	}
	
	public void setImpliedKeywordStyle( String style ) throws DfException
	{
		setString( "implied_keyword_style" , style );	
	}
	
	public boolean isImpliedKeywordStyleSet( String strOptionName )
	throws DfException
	{
		return isOptionSet( getImpliedKeywordStyle() , strOptionName );
	}

	public void switchImpliedKeywordStyle( String strOptionName , boolean fSet )
	throws DfException
	{
		String strOriginalOptions = getImpliedKeywordStyle();
		String strOptions = CategoryClass.switchOption( strOriginalOptions , strOptionName , fSet );
		// The attribute is written only when the option string actually changed, so setting an
		// option that is already present leaves the object untouched.
		if( !strOriginalOptions.equals( strOptions ) ) {
			setImpliedKeywordStyle( strOptions );	
		}
	}
	
	public String getKeywordConf() throws DfException
	{
		return getString( "keyword_conf" );
	}
		
	public void setKeywordConf( String conf ) throws DfException
	{
		setString( "keyword_conf" , conf );
	}
	
	public String getKeywordStyle() throws DfException
	{
		return getString( "keyword_style" );
	}
	
	public void setKeywordStyle( String style ) throws DfException
	{
		setString( "keyword_style" , style );
	}
	
	public boolean isKeywordStyleSet( String strOptionName )
	throws DfException
	{
		return isOptionSet( getKeywordStyle() , strOptionName );
	}

	public void switchKeywordStyle( String strOptionName , boolean fSet )
	throws DfException
	{
		String strOriginalOptions = getKeywordStyle();
		String strOptions = CategoryClass.switchOption( strOriginalOptions , strOptionName , fSet );
		// Same rule as switchImpliedKeywordStyle, applied to keyword_style.
		if( !strOriginalOptions.equals( strOptions ) ) {
			setKeywordStyle( strOptions );	
		}
	}
	
	@Override
	public void link( String strTaxonomyId )
	throws DfException
	{
		// intentionally does nothing for category classes
	}
	
	/**
	 * Also a no-op, matching link.
	 */
	public void unlink( String strTaxonomyId )
	throws DfException
	{
	}

	public void validate()
	throws DfException
	{		
		// Only name uniqueness is checked here.
		if( !checkIsValidName() )	
			throw new CiException( 10034 , CiRes.getString( "CI.Error.DuplicateObjectName" , getObjectName() ) );
	}
	
	private boolean checkIsValidName()
	throws DfException
	{
		boolean fIsValid = true;
		String strName = this.getObjectName();
		// The name is quoted by DfUtil.toQuotedString before being placed in the qualification.
		String strQuery = "dm_category_class where object_name = " + DfUtil.toQuotedString( strName );
		IDfSysObject oObj = (IDfSysObject) getSession().getObjectByQualification( strQuery );
		if( oObj != null ) {
			IDfId oFoundId = oObj.getObjectId();
			IDfId oThisId = this.getObjectId();
			// A match on this object's own id is still valid, so re-saving an existing class does
			// not collide with itself.
			if( !oFoundId.equals( oThisId ) )
				fIsValid = false;
		}
		return fIsValid;
	}
	
	//#region Helper Methods

	public static boolean isOptionSet( String strOptions , String strOptionName )
	{
		// A null option string counts as having no options. The name must be followed by ';' to
		// match, so "nostem" matches inside "a;nostem;".
		return ( strOptions != null &&  strOptions.indexOf( strOptionName + ";" ) != -1 );
	}

	public static String switchOption( String strOptions , String strOptionName , boolean fSet )
	{
		String strFullOptionName = strOptionName + ";";
		if( fSet ) {
			if( !isOptionSet( strOptions , strOptionName ) ) {
				// A null or empty string becomes just the option, for example null plus "random"
				// gives "random;". Otherwise the option is appended, so "nostem;" becomes
				// "nostem;random;".
				if( strOptions == null || strOptions.length() == 0 )
					strOptions = strFullOptionName;
				else
					strOptions += strFullOptionName;
			}
		}
		else {
			// Removing from null returns null without building anything.
			if( strOptions == null )
				return strOptions;

			int iIndex = 0;
			int iOptionLength = strFullOptionName.length();
			// The loop removes every occurrence, so duplicates go as well, for example
			// "a;nostem;b;nostem;" minus "nostem" gives "a;b;".
			while( ( iIndex = strOptions.indexOf( strFullOptionName ) ) != -1  ) {
				StringBuilder builder = new StringBuilder( strOptions );
				builder.replace( iIndex , iIndex + iOptionLength , "" );
				strOptions = builder.toString();
			}
		}
		return strOptions;
	}
	
	//#endregion
}
