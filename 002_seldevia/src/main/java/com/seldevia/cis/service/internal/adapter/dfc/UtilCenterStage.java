/*
 * Creates, looks up and deletes collaboration objects in one repository through the CenterStage
 * foundation services: spaces, folders, documents, blogs, wikis, discussions, data tables,
 * attachments and comments. The constructor validates the properties, reads the repository name
 * and credentials, and binds six services to one service context that carries that identity, so
 * every later call reuses those services and the repository name. Sections and pages go through
 * two private builders that create the object, lock it, may push the file as a presentation model,
 * and unlock it in a finally block. Most creators read the returned operation status and turn a
 * failure into a ServiceException. existSpace stands apart as a static DFC query that opens and
 * releases its own session.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;
import com.emc.documentum.fs.datamodel.collaboration.Comment;
import com.emc.documentum.fs.datamodel.core.DataObject;
import com.emc.documentum.fs.datamodel.core.DataPackage;
import com.emc.documentum.fs.datamodel.core.ObjectIdentity;
import com.emc.documentum.fs.datamodel.core.ObjectIdentitySet;
import com.emc.documentum.fs.datamodel.core.ObjectLocation;
import com.emc.documentum.fs.datamodel.core.ObjectPath;
import com.emc.documentum.fs.datamodel.core.RichText;
import com.emc.documentum.fs.datamodel.core.content.Content;
import com.emc.documentum.fs.datamodel.core.content.FileContent;
import com.emc.documentum.fs.datamodel.core.context.RepositoryIdentity;
import com.emc.documentum.fs.datamodel.core.profiles.PropertyFilterMode;
import com.emc.documentum.fs.datamodel.core.profiles.PropertyProfile;
import com.emc.documentum.fs.datamodel.core.properties.Property;
import com.emc.documentum.fs.datamodel.core.properties.PropertySet;
import com.emc.documentum.fs.rt.ServiceException;
import com.emc.documentum.fs.rt.context.ContextFactory;
import com.emc.documentum.fs.rt.context.IServiceContext;
import com.emc.documentum.fs.rt.context.ServiceFactory;
import com.emc.documentum.kw.datamodel.OperationStatus;
import com.emc.documentum.kw.datamodel.OperationStatusSet;
import com.emc.documentum.kw.datamodel.OperationStatusType;
import com.emc.documentum.kw.datamodel.application.PropertyPackage;
import com.emc.documentum.kw.datamodel.foundation.Page;
import com.emc.documentum.kw.datamodel.foundation.PageProfile;
import com.emc.documentum.kw.datamodel.foundation.Space;
import com.emc.documentum.kw.datamodel.presentation.LayoutIdentity;
import com.emc.documentum.kw.datamodel.presentation.LayoutType;
import com.emc.documentum.kw.services.application.client.ICommentService;
import com.emc.documentum.kw.services.application.client.IContentService;
import com.emc.documentum.kw.services.foundation.client.IPageService;
import com.emc.documentum.kw.services.foundation.client.ISpaceService;
import com.emc.documentum.kw.services.foundation.client.ITemplateService;
import com.emc.documentum.kw.services.presentation.client.IPresentationService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for dfc test. This class allow to create Space, using CenterStage
 * 
 */
@SuppressWarnings("deprecation")
public class UtilCenterStage
{
    /**
     * Repository name, fixed at construction; it names the repository in every new identity, data
     * package and path built below.
     */
    private final String m_docbase;
    
    /**
     * Each service field is obtained once in the constructor from the same context, so all of them
     * act as the same repository user.
     */
    private final ISpaceService m_spaceService;
    
    private final IContentService m_contentService;
    
    private final IPageService m_pageService;
    
    private final ICommentService m_commentService;
    
    private final IPresentationService m_presentationService;
    
    private final ITemplateService m_templateService;

    /**
     * Initializes the CenterStage services.
     * 
     * @param props
     *            The configuration properties.
     * @throws ConfigurationException
     * @throws ServiceException 
     * @throws IOException 
     */
    public UtilCenterStage( CISProperties props ) throws ConfigurationException, ServiceException,
                                                 IOException
    {
        
        // Validation runs first so that a bad configuration fails before any credential lookup or
        // service context is built.
        ServerProperty.validate( props );
        m_docbase = ServerProperty.DOCBASE.getValue(props);
        
        DfcUserCredentials credentials = new DfcUserCredentials(m_docbase, props);
        
        
        String user = credentials.getLogin();
        String password = credentials.getPassword();
        
        ServiceFactory serviceFactory = ServiceFactory.getInstance();
        ContextFactory contextFactory = ContextFactory.getInstance();
        // The repository identity is added to the context before any service is requested, so each
        // local service is created with the login and password already attached.
        IServiceContext context = contextFactory.newContext();
        RepositoryIdentity repoId = new RepositoryIdentity();
        repoId.setRepositoryName(m_docbase);
        repoId.setUserName(user);
        repoId.setPassword(password);
        context.addIdentity(repoId);
        
        m_spaceService = (ISpaceService)serviceFactory.getLocalService(ISpaceService.class, context);
        m_contentService = (IContentService)serviceFactory.getLocalService(IContentService.class,
        																   context);
        m_pageService = (IPageService)serviceFactory.getLocalService(IPageService.class, context);
        m_commentService = (ICommentService)serviceFactory.getLocalService(ICommentService.class,
                context);
        m_presentationService = (IPresentationService)serviceFactory.getLocalService(
        		                    IPresentationService.class, context);
        
        m_templateService = (ITemplateService)serviceFactory.getLocalService(ITemplateService.class, context);
    }
    
    /**
     * Builds a Space whose identity names only the repository, with minor versions set by the
     * "_kw_version_policy" property. Any ERROR status aborts with the first error's message.
     * Otherwise the space is read back through the first status's object id, and the identity the
     * service returns is handed to the caller.
     */
    public ObjectIdentity<?> createSpace(String name) throws ServiceException {
	    Space space = new Space();
	
	    ObjectIdentity<?> docbaseIdentity = new ObjectIdentity<String>(m_docbase);
	    PropertySet ps = space.getProperties();
	    ps.set("object_name", name);
	    ps.set("_kw_version_policy", "AUTO_MINOR");
	    space.setIdentity(docbaseIdentity);
	
	    OperationStatusSet oss = m_spaceService.createSpace(space);
	    
	    // Every status is checked, not just the first, so an error reported for any part of the
	    // creation stops the method before the read-back.
	    for (OperationStatus os:oss.getOperationStatusSet()) {
		    if (os.getOperationStatusType() == OperationStatusType.ERROR) {
		    	throw new ServiceException("Unable to create a space :" + os.getMessage());
		    }
	    }
	    space = m_spaceService.getSpace(oss.getOperationStatusSet().get(0).getObjectId(), null);
	    
	    return space.getIdentity();
    }
    
    /**
     * Deletes by any identity form the service accepts, such as the object id returned by
     * createSpace or the path built by the overload below.
     */
    public void deleteSpace(ObjectIdentity<?> spaceId) throws ServiceException  {
		m_spaceService.deleteSpace(spaceId);
    }

    public void deleteSpace(String name) throws ServiceException  {
    	// Spaces are addressed by path under the repository's /Spaces folder; for example, the
    	// name "Demo" becomes "/Spaces/Demo" in the repository held in m_docbase.
    	ObjectPath path = new ObjectPath("/Spaces/" + name);
    	ObjectIdentity<ObjectPath> spaceId = new ObjectIdentity<ObjectPath>(path, m_docbase);
    	deleteSpace(spaceId);
    }
    
    /**
     * Creates a dm_folder under parentId through the content service. A null description means
     * folder_description is never set, though the RichText is still built. The title is always the
     * literal string "title", whatever the name is.
     */
    public ObjectIdentity<?> createFolder(ObjectIdentity<?> parentId, String name, String description) throws ServiceException 
    {
        
        DataObject dobj = new DataObject(new ObjectIdentity<String>(m_docbase));
        dobj.setType("dm_folder");

		RichText folderDescription = new RichText();
		folderDescription.setBodyAsString(description);
		
        PropertySet propertySet = new PropertySet();
        propertySet.set("object_name", name);
        if(description != null)
    	{
        	propertySet.set("folder_description", folderDescription);
    	}
        
        propertySet.set("title","title");


        dobj.setProperties(propertySet);
        DataPackage dataPackage = new DataPackage();
        dataPackage.addDataObject(dobj);
        dataPackage.setRepositoryName(m_docbase);
        
        ObjectLocation parentLocation = new ObjectLocation (parentId);
        OperationStatusSet operationStatusSet = m_contentService.create(dataPackage, parentLocation);
        
        // The first status is taken as the created folder. An ERROR status is reported as an
        // exception.
        OperationStatus status = operationStatusSet.getOperationStatusSet().get(0);
        if (status.getOperationStatusType() == OperationStatusType.ERROR) {
            throw new ServiceException("Unable to create a folder :" + status.getMessage());
        }
        return status.getObjectId();
    }

    
    /**
     * Creates a dm_document in the given location, with name as both object_name and title. When
     * file is null no content is attached and only the metadata object is created; otherwise the
     * file's absolute path is sent with the given content type.
     */
    public ObjectIdentity<?> createDocument(ObjectIdentity<?> spaceId, String name, String contentType, File file) throws ServiceException {

        DataObject dataObject = new DataObject(new ObjectIdentity(m_docbase));
        dataObject.setType("dm_document");
        PropertySet properties = new PropertySet();
        properties.set("object_name",name);
        properties.set("title",name);
        properties.set("a_content_type",contentType);
        dataObject.setProperties(properties);

        if (file != null) {
            Content content = new FileContent(file.getAbsolutePath(), contentType);

            List<Content> list = new ArrayList<Content>();
            list.add(content);
            dataObject.setContents(list);
        }

        
        DataPackage dp = new DataPackage(dataObject);
        OperationStatusSet operationStatusSet = m_contentService.create(dp, new ObjectLocation (spaceId));
        
        // As with folders, an ERROR status is reported as an exception.
        OperationStatus status = operationStatusSet.getOperationStatusSet().get(0);
        if (status.getOperationStatusType() == OperationStatusType.ERROR) {
            throw new ServiceException("Unable to create a document :" + status.getMessage());
        }
        return status.getObjectId();
    }

    /**
     * Blogs, wikis and discussions are sections, and their entries are pages. Only the wiki
     * variants pass rendition=true, and they use the plain dm_folder type rather than a dedicated
     * one.
     */
    public ObjectIdentity<?> createBlog(ObjectIdentity<?> spaceId, String name, File content) throws ServiceException {
    	return createSection(spaceId, name, "dmc_kw_blog", content, false);
    }
    
    public ObjectIdentity<?> createBlogPost(ObjectIdentity<?> blogId, String name, File content) throws ServiceException {
    	return createPage(blogId, name, "dmc_kw_blog_entry", content, false);
    }

    
    public ObjectIdentity<?> createWiki(ObjectIdentity<?> spaceId, String name, File content) throws ServiceException {
    	return createSection(spaceId, name, "dm_folder", content, true);
    }
    
    public ObjectIdentity<?> createWikiPage(ObjectIdentity<?> wikiId, String name, File content) throws ServiceException {
    	return createPage(wikiId, name, "dm_folder", content, true);
    }
    
    /**
     * Adds an attachment by fetching the page's existing attachments, appending the new document
     * to that package and creating the whole package under the page. The new object sits at index
     * oldSize in the package, so the status at that index is read; for example, with two existing
     * attachments oldSize is 2 and the third status is the one checked.
     */
    public ObjectIdentity<?> createWikiAttachement(ObjectIdentity<?> pageIdentity, String name, String contentType, File file)  throws ServiceException {
    	PageProfile pp = new PageProfile();
    	DataPackage attachements = m_pageService.getAttachments(pageIdentity, pp);
    	
        DataObject dataObject = new DataObject(new ObjectIdentity(m_docbase));
        dataObject.setType("dm_document");
        PropertySet properties = new PropertySet();
        properties.set("object_name",name);
        properties.set("title",name);
        properties.set("a_content_type",contentType);
        dataObject.setProperties(properties);

        if (file != null) {
            Content content = new FileContent(file.getAbsolutePath(), contentType);

            List<Content> list = new ArrayList<Content>();
            list.add(content);
            dataObject.setContents(list);
        }
        
        // The size must be taken before addDataObject, because afterwards it also counts the new
        // object and would point one past its status.
        int oldSize = attachements.getDataObjects().size();
        attachements.addDataObject(dataObject);
        
        OperationStatusSet operationStatusSet =  m_contentService.create(attachements,  new ObjectLocation(pageIdentity));
        
        OperationStatus status = operationStatusSet.getOperationStatusSet().get(oldSize);
        if (status.getOperationStatusType() == OperationStatusType.ERROR) {
            throw new ServiceException("Unable to create an attachment :" + status.getMessage());
        }
        return status.getObjectId();
    }

    public ObjectIdentity<?> createDiscussion(ObjectIdentity<?> spaceId, String name, File content) throws ServiceException {
    	return createSection(spaceId, name, "dmc_discussion", content, false);
    }
    
    public ObjectIdentity<?> createDiscussionTopic(ObjectIdentity<?> discussionId, String name, File content) throws ServiceException {
    	return createPage(discussionId, name, "dmc_topic", content, false);
    }

    /**
     * Data tables are made by instantiating the fixed Blank template into the space under the
     * given name. Unlike folders and documents, any first status other than SUCCESS counts as a
     * failure, not only ERROR.
     */
    public ObjectIdentity<?> createDatatable(ObjectIdentity<?> spaceId, String name) throws ServiceException {
    	ObjectLocation objectLocation = new ObjectLocation(spaceId);
    	// the template path is hardcoded
		ObjectPath id = new ObjectPath("/System/Applications/CenterStage Pro/Templates/DataTables/Blank");
		ObjectIdentity<?> templateId = new ObjectIdentity(id,  m_docbase);
		PropertySet properties = new PropertySet();
		properties.set("object_name", name);
		OperationStatusSet status = m_templateService.instantiateTemplate(templateId, objectLocation, properties);
		
		if (status.getOperationStatusSet().get(0).getOperationStatusType() != OperationStatusType.SUCCESS) {
			throw new ServiceException(status.getOperationStatusSet().get(0).getMessage());
		}
		
		return status.getOperationStatusSet().get(0).getObjectId();
    }
    
    /**
     * Create a datatable row.
     * @param datatableId, the datatable space to create the row
     * @param name the object name of the row
     * @param rowType the type name of the row
     * @param properties the properties of the row
     * @return the objectIdentity of the row
     * @throws ServiceException
     */
    public ObjectIdentity<?> createDatatableRow(ObjectIdentity<?> datatableId, String name, String rowType, PropertySet properties) throws ServiceException {
    	ObjectLocation objectLocation = new ObjectLocation(datatableId);
		
    	// The row object is typed by rowType, which callers can get from getDatatableRowType for
    	// the target table.
    	DataObject dataTableContent = new DataObject(new ObjectIdentity (m_docbase), rowType); 
		
		// The caller's PropertySet is written to, so after the call it also holds object_name; the
		// same rule applies as for data tables, where only SUCCESS is accepted.
		properties.set("object_name", name);
		dataTableContent.setProperties(properties);
		
		DataPackage dataPackage = new DataPackage();
		dataPackage.addDataObject(dataTableContent);

		OperationStatusSet status = m_contentService.create(dataPackage, objectLocation);
		
		if (status.getOperationStatusSet().get(0).getOperationStatusType() != OperationStatusType.SUCCESS) {
			throw new ServiceException(status.getOperationStatusSet().get(0).getMessage());
		}
		
		return status.getOperationStatusSet().get(0).getObjectId();
    }
    
   
    /**
     * Return the row type of a datatable
     * @param datatableId 
     * @return the row type of the datatable
     * @throws ServiceException
     */
    public String getDatatableRowType (ObjectIdentity<?> datatableId) throws ServiceException {
		// The property package is requested with a profile that includes only object_name,
		// acl_name and _kw_row_type_name, and the row type is read from that last property as a
		// string.
		PropertyPackage props = getDataTableProperties(datatableId);
		Property rowTypeNameProp = props.getProperties().get("_kw_row_type_name");
		return rowTypeNameProp.getValueAsString();
    }
    
    /**
     * Get the datatable properties
     * @param datatableId
     * @return property package of the datatable
     * @throws ServiceException
     */
    private PropertyPackage getDataTableProperties (ObjectIdentity<?> datatableId) throws ServiceException {
		// SPECIFIED_BY_INCLUDE limits the returned properties to the names added to the include
		// list, which keeps the request down to the three fields the data table code reads.
		PropertyProfile pp = new PropertyProfile(PropertyFilterMode.SPECIFIED_BY_INCLUDE);
		pp.getIncludeProperties().add("object_name"); //$NON-NLS-1$
		pp.getIncludeProperties().add("acl_name"); //$NON-NLS-1$
		pp.getIncludeProperties().add("_kw_row_type_name"); //$NON-NLS-1$
		ObjectIdentitySet objects = new ObjectIdentitySet();
		objects.addIdentity(datatableId);
		
		return m_contentService.getProperties(objects, pp);
    }
    
    
    /**
     * content must be non-null, since its name is read before anything is created. The page body
     * is sent as the file's path with its extension, taken through FileUtil, as the content type,
     * while the page itself is marked as dmc_richtext.
     */
    private ObjectIdentity<?> createSection(ObjectIdentity<?> spaceId, String name, String type, File content, boolean rendition) throws ServiceException {
        String contentType = FileUtil.getExtension(content.getName());

        Page newPage = new Page();
        newPage.getIdentity().setRepositoryName(m_docbase);
        newPage.setType(type);
        newPage.getProperties().set("object_name", name);
        newPage.setContentType("dmc_richtext");
    	newPage.getContents().add(new FileContent(content.getPath(),contentType));
    	Page newPage2 = m_pageService.createSection(newPage, new ObjectLocation(spaceId));
    	
    	PageProfile pp = new PageProfile();
    	// The new section is locked before the optional model update. The unlock sits in finally
    	// so that a failing updateModel does not leave the section locked.
    	m_pageService.lockPage(newPage2.getIdentity(), pp);
    	try {
    	
    	if (rendition) {
    	    LayoutIdentity li = getLayoutIdentity(newPage2);
    	    PropertyProfile prof = new PropertyProfile();
    	    prof.setFilterMode(PropertyFilterMode.ALL_NON_SYSTEM);
    	    pp.setPropertyProfile(prof);
    	    // With rendition set, the same file is uploaded a second time, now as the XML model of
    	    // the page's layout, which getLayoutIdentity builds from the created page's id.
    	    m_presentationService.updateModel(li, new FileContent(content.getAbsolutePath(),"xml"));
    	}
    	} finally {
    	    m_pageService.unlockPage(newPage2.getIdentity());
    	}
        return newPage2.getIdentity();
    }
    
    /**
     * Same sequence as createSection, but createPage places the page inside a section such as a
     * blog, wiki or discussion, and the content type comes straight from the file's extension.
     */
    private ObjectIdentity<?> createPage(ObjectIdentity<?> sectionId, String name, String type, File content, boolean rendition) throws ServiceException {
        Page newPage = new Page();
        newPage.getIdentity().setRepositoryName(m_docbase);
        newPage.setType(type);
        newPage.getProperties().set("object_name", name);
        newPage.getContents().add(new FileContent(content.getPath(),FileUtil.getExtension(content.getName())));
        Page newPage2 = m_pageService.createPage(newPage, new ObjectLocation(sectionId));
        
    	PageProfile pp = new PageProfile();
    	m_pageService.lockPage(newPage2.getIdentity(), pp);
    	try {
    	
    	if (rendition) {
    	    LayoutIdentity li = getLayoutIdentity(newPage2);
    	    PropertyProfile prof = new PropertyProfile();
    	    prof.setFilterMode(PropertyFilterMode.ALL_NON_SYSTEM);
    	    pp.setPropertyProfile(prof);
    	    m_presentationService.updateModel(li, new FileContent(content.getAbsolutePath(),"xml"));
    	}
    	} finally {
    	    m_pageService.unlockPage(newPage2.getIdentity());
    	}
    	
        return newPage2.getIdentity();
    }
    
    public ObjectIdentity<?> createComment(ObjectIdentity<?> objectId, String comment) throws ServiceException {
    	return createComment(objectId, comment, null);
    }
    
    /**
     * Every comment gets the fixed title "Comment title", with the text as its rich-text body. A
     * null parent makes a top-level comment, and a non-null parent makes it a reply to that
     * comment.
     */
    public ObjectIdentity<?> createComment(ObjectIdentity<?> objectId, String comment, ObjectIdentity<?> parent) throws ServiceException {
        Comment instance = new Comment("Comment title", new RichText(comment,null));
        if (parent != null) {
        	instance.setReplyTo(parent);
        }
        Comment created = m_commentService.createComment(objectId, instance);
        
        return created.getIdentity();
    }

    /**
     * The layout path is "/kworker/page/", then the repository name, then a fixed space segment,
     * then ";v=content/" and the page id as a string. For example, repository R and page id X give
     * "/kworker/page/R/TestDfcDftxmlExtractor;v=content/X". PAGE is then put at the front of the
     * query string elements.
     */
    private LayoutIdentity getLayoutIdentity(Page newPage) {
    	String space = "TestDfcDftxmlExtractor";
        LayoutIdentity li = new LayoutIdentity("/kworker/page/" + m_docbase + "/" + space + ";v=content/" + newPage.getIdentity().getValueAsString(), null);
        li.queryStringElems.addFirst(LayoutType.PAGE);
        return li;
    }
    
    
    /**
     * Runs outside the service layer: it opens a DFC session with the configured credentials and
     * runs a DQL query for a dm_folder named name directly under /Spaces. It returns true when at
     * least one row comes back. The session is released in finally whether or not the query
     * succeeds.
     */
    public static boolean existSpace(String name, CISProperties properties) throws Exception {
    	boolean found = false;
    	String repository = ServerProperty.DOCBASE.getValue(properties);
        
        DfcUserCredentials credentials = new DfcUserCredentials(repository, properties);
        
        
        String user = credentials.getLogin();
        String password = credentials.getPassword();
    	IDfSessionManager sessionManager = DfClient.getLocalClient().newSessionManager();
        IDfLoginInfo loginInfo = new DfLoginInfo(user, password);
        sessionManager.setIdentity(repository, loginInfo);

        IDfSession session = sessionManager.newSession(repository);
        
        try {
        	// quotes in the name are doubled so the DQL literal stays intact
        	String escapedName = String.valueOf(name).replace("'", "''");
        	IDfQuery query = new DfQuery("SELECT r_object_id FROM dm_folder WHERE folder('/Spaces') AND object_name='" + escapedName + "'");
        	IDfCollection collection = query.execute(session, 0);
        	// Only the first row is fetched: next() returning true is enough to prove the space
        	// exists, and duplicates do not change the result.
        	found = collection.next();
        	collection.close();
        }
        finally
        {
        	sessionManager.release(session);
        }
    	
    	return found;
    }
}
