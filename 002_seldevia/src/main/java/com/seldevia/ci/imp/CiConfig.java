/*
 * Stores the CI configuration as a repository object, with typed getters and setters over named
 * attributes. A new object gets default users, paths, sync mode, object types and server hosts in
 * init. The admin-path helpers derive subfolder paths from root_admin_path at call time, so
 * changing the root moves all of them. The server-host setters parse each value with
 * HostPort.parseHostPort and store it only if parsing succeeds. The host and port getters parse a
 * stored string the same way.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.ICiConfig;
import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.common.DfException;

import java.net.URISyntaxException;
import java.util.Arrays;

public class CiConfig extends DfSysObject implements ICiConfig 
{
    public CiConfig() throws DfException
	{
	}
	
	public static final String VERSION = "7.0.0.0";
	public static final String COPYRIGHT = "Copyright (c) 1998-2012 Sample Vendor Ltd. All Rights Reserved.";
	public static final String FEATURE_LIST = "bulk_load,subclassing";

	//#region IVersionable

	public String getVersion()
	{
		return VERSION;
	}

	public String getVendorString()
	{
		return COPYRIGHT;
	}

	public boolean isCompatible(String version)
	{
		// Exact string equality with VERSION, as in CategoryClass.
		return (version.equals(VERSION));
	}

	public boolean supportsFeature(String feature)
	{
		 // Only whole comma-separated entries match, so "subclassing" gives true and "subclass"
		 // gives false.
		 return Arrays.asList(FEATURE_LIST.split(",")).contains(feature);
	}

	//#endregion
	
	@Override
	protected void init() throws DfException
	{
		super.init();
		// Defaults are applied only to a new object. An existing configuration keeps its stored
		// values.
		if( !isNew() )
			return;		
		setObjectName( "CI Configuration" );
		setManualUser( "cismanpr" );
		setAutoUser( "cisautpr" );
		setRootCategoryPath( "/Categories" );
		// With this root, getClassesAdminPath gives "/System/Applications/CI/Classes", the same
		// folder CategoryClass.save links new classes into.
		setRootAdminPath( "/System/Applications/CI" );
		setSyncMode( "auto" );
		setCategoryObjectType( "dm_category" );
		setTaxonomyObjectType( "dm_taxonomy" );
		// Dev is set before prod here. Because "localhost" is not empty, the fallback to the prod
		// value in setCiServerHostDev is not used.
		setCiServerHostDev( "localhost" );
		setCiServerHostProd( "localhost" );
	}
	
	public boolean getCiEnabled() throws DfException
	{
		return getBoolean( "ci_enabled" );
	}
	
	public void setCiEnabled( boolean fEnable ) throws DfException
	{
		setBoolean( "ci_enabled" , fEnable );
	}
	
	public boolean getCiClientEnabled() throws DfException
	{
		return getBoolean( "ci_client_enabled" );
	}
	
	public void setCiClientEnabled( boolean fEnable ) throws DfException
	{
		setBoolean( "ci_client_enabled" , fEnable );
	}
	
	public boolean getAutoProcEnabled() throws DfException
	{
		return getBoolean( "auto_proc_enabled" );
	}
	
	public void setAutoProcEnabled( boolean fEnable ) throws DfException
	{
		setBoolean( "auto_proc_enabled" , fEnable );
	}
	
	public boolean getManualProcEnabled() throws DfException
	{
		return getBoolean( "manual_proc_enabled" );
	}
	
	public void setManualProcEnabled( boolean fEnable ) throws DfException
	{
		setBoolean( "manual_proc_enabled" , fEnable );
	}

	public boolean getAssignAsLink() throws DfException
	{
		return getBoolean( "assign_as_link" );
	}
	
	public void setAssignAsLink( boolean fEnable ) throws DfException
	{
		setBoolean( "assign_as_link" , fEnable );
	}
	
	public boolean getAssignAsAttribute() throws DfException
	{
		return getBoolean( "assign_as_attribute" );
	}
	
	public void setAssignAsAttribute( boolean fEnable ) throws DfException
	{
		setBoolean( "assign_as_attribute" , fEnable );
	}
	
	public boolean getManualWorkflow() throws DfException
	{
		return getBoolean( "manual_workflow" );
	}
	
	public void setManualWorkflow( boolean fEnable ) throws DfException
	{
		setBoolean( "manual_workflow" , fEnable );
	}
	
	public boolean getAutoWorkflow() throws DfException
	{
		return getBoolean( "auto_workflow" );
	}
	
	public void setAutoWorkflow( boolean fEnable ) throws DfException
	{
		setBoolean( "auto_workflow" , fEnable );
	}

	public boolean getCategoryOwnerSuggest() throws DfException
	{
		return getBoolean( "cat_owner_suggest" );
	}
	
	public void setCategoryOwnerSuggest( boolean fEnable ) throws DfException
	{
		setBoolean( "cat_owner_suggest" , fEnable );
	}
	
	public String getRootCategoryPath() throws DfException
	{
		return getString( "root_category_path" );
	}
	
	public void setRootCategoryPath( String path ) throws DfException
	{
		setString( "root_category_path" , path );
	}
	
	public String getRootAdminPath() throws DfException
	{
		return getString( "root_admin_path" );
	}
	
	public String getClassesAdminPath() throws DfException
	{
		// Built from the current root on each call, so "/System/Applications/CI" gives
		// "/System/Applications/CI/Classes". A root ending in '/' would give a doubled slash.
		StringBuilder oStr = new StringBuilder( 512 );
		oStr.append( getRootAdminPath() );
		oStr.append( '/' );
		oStr.append( "Classes" );
		return oStr.toString();
	}
	
	public String getDocsetsAdminPath() throws DfException
	{
		StringBuilder oStr = new StringBuilder( 512 );
		oStr.append( getRootAdminPath() );
		oStr.append( '/' );
		oStr.append( "DocumentSets" );
		return oStr.toString();
	}
	
	public String getRunsAdminPath() throws DfException
	{
		StringBuilder oStr = new StringBuilder( 512 );
		oStr.append( getRootAdminPath() );
		oStr.append( '/' );
		oStr.append( "Runs" );
		return oStr.toString();
	}
	
	public String getConfigurationAdminPath() throws DfException
	{
		StringBuilder oStr = new StringBuilder( 512 );
		oStr.append( getRootAdminPath() );
		oStr.append( '/' );
		oStr.append( "Configuration" );
		return oStr.toString();
	}
	
	public String getXMLTaxonomiesAdminPath() throws DfException
	{
		StringBuilder oStr = new StringBuilder( 512 );
		oStr.append(getRootAdminPath() );
		oStr.append( '/' );
		oStr.append( "XMLTaxonomies" );
		return oStr.toString();
	}

	public void setRootAdminPath( String path ) throws DfException
	{
		setString( "root_admin_path" , path );
	}
	
	public String getAutoUser() throws DfException
	{
		return getString( "auto_user" );
	}
	
	public void setAutoUser( String user) throws DfException
	{
		setString( "auto_user" , user );
	}
	
	public String getManualUser() throws DfException
	{
		return getString( "manual_user" );
	}
	
	public void setManualUser( String user) throws DfException
	{
		setString( "manual_user" , user );
	}
	
	public boolean getImpersonateOnAssignment() throws DfException
	{
		return getBoolean( "impersonate_assign" );
	}
	
	public void setImpersonateOnAssignment( boolean fEnable ) throws DfException
	{
		setBoolean( "impersonate_assign" , fEnable );
	}
	
	public String getSyncMode() throws DfException
	{
		return getString( "sync_mode" );
	}
	
	public void setSyncMode( String mode ) throws DfException
	{
		setString( "sync_mode" , mode );
	}
	
	public String getCiServerHostDev() throws DfException
	{
		return getString( "ci_server_host_dev" );
	}
	
	public void setCiServerHostDev( String host ) throws DfException
	{
		// An empty or null dev host falls back to the stored production host, which must therefore
		// be set first to be useful.
		if( host == null || host.length() == 0 )
			host = getCiServerHostProd();
			
		// The parsed result is discarded. The call only validates, and a URISyntaxException
		// becomes IllegalArgumentException, so nothing is stored.
		try {
		    HostPort.parseHostPort( host , 8079 );
		} catch( URISyntaxException e ) {
			throw new IllegalArgumentException( "Invalid test host/port " + host );
	    }
	    // The string is stored as given, including any port, rather than in a normalized form.
	    setString( "ci_server_host_dev" , host );
	}

	public String getCiServerHostProd() throws DfException
	{
		return getString( "ci_server_host_prod" );
	}
	
	public void setCiServerHostProd( String host ) throws DfException
	{
		// No fallback here: an invalid production value throws IllegalArgumentException, and the
		// attribute keeps its previous value.
		try {
		    HostPort.parseHostPort( host , 8079 );
		} catch( URISyntaxException e ) {
			throw new IllegalArgumentException( "Invalid production host/port " + host );
	    }
		setString( "ci_server_host_prod" , host );		
	}
	
	public String getCategoryObjectType() throws DfException
	{
		return getString( "category_object_type" );
	}
	
	public void setCategoryObjectType( String type ) throws DfException
	{
		setString( "category_object_type" , type );
	}
	
	public String getTaxonomyObjectType() throws DfException
	{
		return getString( "taxonomy_object_type" );
	}
	
	public void setTaxonomyObjectType( String type ) throws DfException
	{
		setString( "taxonomy_object_type" , type );
	}		

	public String getHostName( String hostWithPort )
	{
		HostPort hostPort;
		// The given string is parsed rather than a stored attribute, and only the host part is
		// returned. A parse failure becomes an unchecked RuntimeException.
		try {
		    hostPort = HostPort.parseHostPort( hostWithPort , 8079 );
		} catch( URISyntaxException e ) {
			throw new RuntimeException( "Invalid host/port " + hostWithPort );
	    }
		return hostPort.getHost();
	}
	
	public int getPort( String hostWithPort )
	{
		HostPort hostPort;
		// Same parse as getHostName, but the port part is returned.
		try {
		    hostPort = HostPort.parseHostPort( hostWithPort , 8079 );
		} catch( URISyntaxException e ) {
			throw new RuntimeException( "Invalid host/port " + hostWithPort );
	    }
		return hostPort.getPort();
	
	}	
}
