package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.ICiConfig;
import com.seldevia.ci.ICiEvent;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.IQualifier;
import com.seldevia.ci.IQualifierSet;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.fc.client.DfDocument;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Repository docset whose query is stored as content of type crtext and whose qualifiers are
 * stored as the repeating "qualifiers" string attribute. New docsets are linked to a folder only
 * inside save().
 */
public class Docset extends DfDocument implements IDocset
{
   public static final String QUERY_CONTENT_TYPE = "crtext";
   /**
    * indicates the version of this component as a dot delimited string.
    */
   public static final String VERSION              = "1.0";
   /**
    * describes information about this component's copyright
    */
   public static final String COPYRIGHT            = "Copyright (c) 1998-2007 Northwind Systems. All Rights Reserved.";

   /**
    * a comma delimited list of the features supported by this component
    */
   public static final String FEATURE_LIST         = "bulk_load,subclassing";


   public String getVersion()
   {
      return VERSION;
   }

   public String getVendorString()
   {
      return COPYRIGHT;
   }

   public boolean isCompatible(String strVersion)
   {
      if (strVersion.equals(VERSION))
         return true;
      else
         return false;
   }

   public boolean supportsFeature(String strFeature)
   {
      if (!Arrays.asList(Docset.FEATURE_LIST.split(",")).contains(strFeature))
      {
         return false;
      }
      else
      {
         return true;
      }
   }


   public IDfId getLastRunId() throws DfException
   {
      return getId("last_run_id");
   }


   public void setLastRunId(IDfId oRunId) throws DfException
   {
      setId("last_run_id", oRunId);
   }


   public String getDescription() throws DfException
   {
      return getString("description");
   }


   public void setDescription(String strDescription) throws DfException
   {
      setString("description", strDescription);
   }


   /**
    * Builds a new set on every call. A stored string that Qualifier cannot parse is logged and
    * still added, with its tag, operation and value left empty.
    */
   public IQualifierSet getQualifiers() throws DfException
   {
      // collect values from qualifiers list
      int iCount = getValueCount("qualifiers");

      IQualifierSet oQualifierSet = (IQualifierSet) new QualifierSet();

      for (int i = 0; i < iCount; i++)
      {
         // get the next String qualifier and convert to IQualifier
         String strQualifier = getRepeatingString("qualifiers", i);
         IQualifier oQualifier = (IQualifier) new Qualifier(strQualifier);
         oQualifierSet.addQualifier(oQualifier);
      }

      return oQualifierSet;
   }


   /**
    * Replaces every stored qualifier. Clearing first makes the values fill indexes 0 to n-1 with
    * nothing left over, and an empty set leaves the attribute empty.
    */
   public void setQualifiers(IQualifierSet oQualifiers) throws DfException
   {
      // load an array with qualifiers
      Vector oQualifierVector = oQualifiers.getQualifiers();

      // count the qualifiers
      int iCount = oQualifierVector.size();

      // remove the old qualifiers
      removeAll("qualifiers");

      for (int i = 0; i < iCount; i++)
      {
         // get the next qualifier
         IQualifier oQualifier = (IQualifier) oQualifierVector.elementAt(i);

         // add the qualifier to a repeating string
         setRepeatingString("qualifiers", i, oQualifier.getAsString());
      }
   }


   public boolean getQueueBound() throws DfException
   {
      return getBoolean("queue_bound");
   }


   public void setQueueBound(boolean fBound) throws DfException
   {
      setBoolean("queue_bound", fBound);
   }


   public String getQueryType() throws DfException
   {
      return getString("query_type");
   }


   /**
    * Returns "" until a query has been set or loaded, and whenever the query type is "none". The
    * content is read once and then cached. If the content is empty the cache stays unset, so null
    * can be returned.
    */
   public String getQuery() throws DfException
   {
      if (!mfQueryInitialized || getQueryType().equals("none"))
         return ("");

      // load the query from the content if not cached yet
      if (mstrQuery == null || mstrQuery.length() == 0)
      {
         ByteArrayInputStream oStream = getContent();
         // For a ByteArrayInputStream, available() is the full remaining length, so the single
         // read below gets the whole query.
         int i = oStream.available();

         if (i > 0)
         {
            byte[] oBytes = new byte[i];
            oStream.read(oBytes, 0, i);

            // Only dql text is normalized when loading, as in setQuery.
            if (getQueryType().equals("dql"))
            {
               mstrQuery = normalizeQuery(new String(oBytes));
            }
            else
            {
               mstrQuery = new String(oBytes);
            }

            mfQueryInitialized = true;
         }
      }

      return (mstrQuery);
   }

   // strips everything before the first "from"
   private String normalizeQuery(String strQuery)
   {
      // The match ignores case but the result keeps the original case, e.g. "select r_object_id
      // FROM dm_document" becomes "FROM dm_document". Text with no "from", or that already starts
      // with it, comes back unchanged.
      int iStart = strQuery.toLowerCase().indexOf("from");
      if (iStart >= 0 && iStart > 0)
         strQuery = strQuery.substring(iStart);
      return strQuery;
   }


   /**
    * Bytes are written with the platform default charset, which is the same one getQuery decodes
    * with. A null strQuery fails.
    */
   public void setQuery(String strQuery, String strQueryType) throws DfException
   {
      setString("query_type", strQueryType);
      mstrQuery = "dql".equals(strQueryType) ? normalizeQuery(strQuery) : strQuery;
      mfQueryInitialized = true;

      // store the query to object as a content object
      setContentType("crtext");

      byte[] bytes = mstrQuery.getBytes();
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      out.write(bytes, 0, bytes.length);
      setContent(out);
      setFullText(false);

   }


   public void setQueryFromFile(String strQueryFileName, String strQueryType) throws DfException
   {
      setString("query_type", strQueryType);
      setContentType("crtext");
      setFile(strQueryFileName);
      // Clearing the cache makes the next getQuery read the content loaded from the file. The file
      // name is kept so save() deletes it once saving has succeeded.
      mstrQuery = null;
      mstrTmpFile = strQueryFileName;
      mfQueryInitialized = true;
      setFullText(false);
   }


   @Override
   public void save() throws DfException
   {
      // Read before super.save() so the event type reflects whether the docset was new before this
      // save.
      boolean fIsNew = isNew();

      if (fIsNew)
      {
         // link the new docset to the docsets admin folder of the config object
         String strLinkDir = null;

         IDfSession oSession = getSession();
         try
         {
            // first, make sure we have a config object
            ICiConfig oConfig = DocbaseUtil.findConfig(oSession);
            if (oConfig == null)
            {
               // A missing config aborts the save before anything is linked or stored.
               throw new CiException(10002, CiRes.getString("CI.Error.ConfigLoadError"));
            }
            strLinkDir = oConfig.getDocsetsAdminPath();
         }
         catch (DfException e)
         {
            throw new CiException(e);
         }
         // Calls the parent directly because this class's own link() does nothing.
         super.link(strLinkDir);
         // Gives a new docset without a query an empty "none" query, so it always has content.
         if (!mfQueryInitialized)
         {
            // store default query file content if not supplied
            setQuery("", "none");
         }
      }
      // A duplicate name throws here, so nothing is saved, no event fires and the query file is
      // kept.
      validate();
      // Events fire only after a successful save: 1 for a new docset, 2 for an update.
      super.save();

      // send the event
      if (fIsNew)
         sendEvent(1);
      else
         sendEvent(2);

      // remove the query file set through setQueryFromFile
      if (mstrTmpFile != null)
      {
         File oFile = new File(mstrTmpFile);
         if (oFile.exists())
            oFile.delete();
         // Cleared so later saves do not try to delete the file again.
         mstrTmpFile = null;
      }
   }


   @Override
   public void destroy() throws DfException
   {
      // The run named by last_run_id is removed and event 3 sent before the docset itself is
      // destroyed.
      destroyRuns();
      sendEvent(3);
      super.destroy();
   }


   @Override
   protected void init() throws DfException
   {
      super.init();
      // Existing docsets count as initialized so that getQuery loads the stored content. New ones
      // start as type "none" and return "" until a query is set.
      if (!isNew())
      {
         mfQueryInitialized = true;
         return;
      }
      setString("query_type", "none");
   }


   /**
    * @see IDocset#newQualifierSet()
    * @return IQualifierSet
    */
   public IQualifierSet newQualifierSet() throws DfException
   {
      return (IQualifierSet) new QualifierSet();
   }


   /**
    * Deliberately a no-op, because save() links new docsets through super.link.
    */
   @Override
   public void link(String strTaxonomyId) throws DfException
   {
      // Linking of new docsets is done in save(); calls made from outside are ignored.
   }


   public void unlink(String strTaxonomyId) throws DfException
   {
      // unlinking is not supported; calls are ignored
   }


   /**
    * Throws CiException 10034 when another docset already uses this object name.
    */
   public void validate() throws DfException
   {
      if (!checkIsValidName())
      {
         // throw an exception, caller can pick up this report
         throw new CiException(10034, CiRes.getString("CI.Error.DuplicateObjectName", getObjectName()));
      }
   }


   /**
    * Make sure the name is legit for this docset object.  Returns true if so
    */
   private boolean checkIsValidName() throws DfException
   {
      boolean fIsValid = true;
      String strName = getObjectName();
      // The name is quoted with DfUtil.toQuotedString so it forms a valid DQL string literal.
      String strQuery = "dm_docset where object_name = " + DfUtil.toQuotedString(strName);

      IDfSysObject oObj = (IDfSysObject) getSession().getObjectByQualification(strQuery);

      if (oObj != null)
      {
         // we can not have duplicate name
         IDfId oFoundId = oObj.getObjectId();
         IDfId oThisId = getObjectId();
         // A match on this object's own id is allowed, so resaving an existing docset passes.
         if (!oFoundId.equals(oThisId))
         {
            fIsValid = false;
         }
      }
      return fIsValid;
   }


   /**
    * Destroys the run referenced by the last run id of this docset.
    */
   private void destroyRuns() throws DfException
   {
      // Only the run referenced by last_run_id is destroyed. If that run no longer exists, nothing
      // happens.
      String strQuery = "dm_docset_run where r_object_id='" + getLastRunId().getId() + "'";
      IDocsetRun oDocsetRun = (IDocsetRun)getSession().getObjectByQualification(strQuery);
      if (oDocsetRun == null)
         return;

      oDocsetRun.destroy();
   }


   /**
    * Notify the ci event coordinator to fire the specified event type.
    */
   protected void sendEvent(int iEventType) throws DfException
   {
      // Event codes used here: 1 saved new, 2 saved existing, 3 destroyed.
      CiEventCoordinator oEventCoord = CiEventCoordinator.access();
      ICiEvent oEvent = oEventCoord.newEvent(iEventType, "dm_docset");
      oEvent.addParameter("r_object_id", getObjectId().toString());
      oEvent.addParameter("object_name", getObjectName());
      oEvent.addParameter("docbase_name", getSession().getDocbaseName());
      oEventCoord.fireEvent(oEvent);
   }


   // private

   /** caches the query **/
   private String mstrQuery       = null;
   private String mstrTmpFile      = null;
   private boolean mfQueryInitialized = false;

}
