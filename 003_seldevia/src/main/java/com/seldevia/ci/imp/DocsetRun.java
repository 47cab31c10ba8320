/*
 * Stores one run of a docset as a repository document, with each getter and setter reading or
 * writing one attribute. save and destroy fire events through CiEventCoordinator: type 1 for a new
 * object, 2 for an update of an existing one, and 3 for a destroy. destroy first clears the
 * last_run_id of the docset that points at this run. init gives only new runs their defaults. The
 * schedule flag is not stored; it is derived from start_time, so setScheduleEnabled and
 * getScheduleEnabled work together through that attribute.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.ICiEvent;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.IDocsetRunProgress;
import com.seldevia.fc.client.DfDocument;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

import java.util.Arrays;

public class DocsetRun extends DfDocument implements IDocsetRun
{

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
      if (!Arrays.asList(DocsetRun.FEATURE_LIST.split(",")).contains(strFeature))
      {
         return false;
      }
      else
      {
         return true;
      }
   }


   public DocsetRun() throws DfException
   {
   }


   @Override
   public void save() throws DfException
   {
      // Read before super.save, so the event type reflects whether the object was new before this
      // save.
      boolean fIsNew = isNew();

      super.save();

      // send the event
      if (fIsNew)
         sendEvent(1);
      else
         sendEvent(2);

   }

   @Override
   public void destroy() throws DfException
   {
      // "null" the docset's last_run_id field
      updateDocset();
      // The docset is updated first, before the event and super.destroy, so the run's object id is
      // still available for the lookup.
      sendEvent(3);
      super.destroy();
   }


   @Override
   protected void init() throws DfException
   {
      super.init();
      // Existing runs keep their stored values. setScheduleEnabled(false) also writes a null start
      // time, interval 0 and status "not_scheduled".
      if (!isNew())
         return;
      setScheduleEnabled(false);
      setRunNow(false);
      setRunMode(0);
      setRunType("test");
   }


   public IDfId getDocsetId() throws DfException
   {
      return getId("docset_id");
   }


   public void setDocsetId(IDfId oId) throws DfException
   {
      setId("docset_id", oId);
   }


   public int getEstimatedCount() throws DfException
   {
      return getInt("estimated_count");
   }


   public void setEstimatedCount(int iVal) throws DfException
   {
      setInt("estimated_count", iVal);
   }


   public int getProcessedCount() throws DfException
   {
      return getInt("processed_count");
   }


   public void setProcessedCount(int iVal) throws DfException
   {
      setInt("processed_count", iVal);
   }


   public String getRunOwner() throws DfException
   {
      return getString("run_owner");
   }


   public void setRunOwner(String strRunOwner) throws DfException
   {
      setString("run_owner", strRunOwner);
   }


   public String getRunType() throws DfException
   {
      return getString("run_type");
   }


   public void setRunType(String strRunType) throws DfException
   {
      setString("run_type", strRunType);
   }


   public IDfTime getStartTime() throws DfException
   {
      return getTime("start_time");
   }


   public void setStartTime(IDfTime oTime) throws DfException
   {
      setTime("start_time", oTime);
   }


   public int getRunInterval() throws DfException
   {
      return getInt("run_interval");
   }


   public void setRunInterval(int iVal) throws DfException
   {
      setInt("run_interval", iVal);
   }


   public int getRunMode() throws DfException
   {
      return getInt("run_mode");
   }


   public void setRunMode(int iVal) throws DfException
   {
      setInt("run_mode", iVal);
   }


   public boolean getRunNow() throws DfException
   {
      return getBoolean("run_now");
   }


   public void setRunNow(boolean fVal) throws DfException
   {
      setBoolean("run_now", fVal);
   }


   public boolean getScheduleEnabled() throws DfException
   {
      // True whenever start_time holds a real date, whatever run_status says.
      return (!getStartTime().isNullDate());
   }


   public void setScheduleEnabled(boolean fVal) throws DfException
   {
      if (fVal)
      {

         IDfTime startTime = getStartTime();

         // An existing start time is kept; only a null date is replaced with a new DfTime.
         if (startTime.isNullDate())
         {
            startTime = new DfTime();
            setStartTime(startTime);
         }

         setRunStatus("scheduled");

      }
      else
      {
         // Writing the null date is what makes getScheduleEnabled return false afterwards.
         setStartTime(new DfTime(NULL_DATE));
         setRunInterval(0);
         setRunStatus("not_scheduled");
      }
   }

   private static final String NULL_DATE = "nulldate";

   public String getRunStatus() throws DfException
   {
      return getString("run_status");
   }


   public void setRunStatus(String strRunStatus) throws DfException
   {
      setString("run_status", strRunStatus);
   }

   public IDfId getFirstTaxonomyId() throws DfException
   {
      // the taxonomy is kept as the first value of the repeating id attribute
      int iCount = getValueCount("taxonomy_id");

      // An empty attribute gives null rather than an index error.
      if (iCount <= 0)
         return null;

      return getRepeatingId("taxonomy_id", 0);

   }

   public void setFirstTaxonomyId(IDfId oId) throws DfException
   {
      // A null or null-valued id clears every taxonomy value.
      if (oId == null || oId.isNull())
      {
         removeAll("taxonomy_id");
         return;
      }

      // If the id is already the first value, nothing changes. Any other result clears the list
      // and appends, so the id ends up as the only value. For example, with [A, B] and id B,
      // findId gives 1, the list is cleared, and the result is [B].
      int iIndex = findId("taxonomy_id", oId);
      if (iIndex == 0)
      {
         // id exists already
         return;
      }
      else
      {
         removeAll("taxonomy_id");
      }

      appendId("taxonomy_id", oId);
   }


   /**
    * Sets the taxonomy at the given index of the run's taxonomies.
    */
   public void setTaxonomyId(int iIndex, IDfId oId) throws DfException
   {
      // Writes in place and leaves the other values alone, unlike setFirstTaxonomyId.
      setRepeatingId("taxonomy_id", iIndex, oId);
   }

   public IDocsetRunProgress getProgress() throws DfException
   {
      // A snapshot of the current attribute values; later changes to the run do not update it.
      IDocsetRunProgress oProgress = new DocsetRunProgress();
      oProgress.setRunId(getObjectId());
      oProgress.setStatus(getRunStatus());
      oProgress.setEstimatedCount(getEstimatedCount());
      oProgress.setProcessedCount(getProcessedCount());

      return oProgress;
   }


   /**
    * Notify the ci event coordinator to fire the specified event type.
    */
   private void sendEvent(int iEventType) throws DfException
   {

      CiEventCoordinator oEventCoord = CiEventCoordinator.access();
      // The caller chooses the event type: 1 from a save of a new run, 2 from a save of an
      // existing run, 3 from destroy.
      ICiEvent oEvent = oEventCoord.newEvent(iEventType, "dm_docset_run");
      oEvent.addParameter("r_object_id", getObjectId().toString());
      oEvent.addParameter("object_name", getObjectName());
      oEvent.addParameter("docbase_name", getSession().getDocbaseName());
      oEventCoord.fireEvent(oEvent);
   }


   /**
    * Reset the docset's last run id on destroy.
    */
   private void updateDocset() throws DfException
   {

      // Finds the docset whose last run is this run; getObjectByQualification yields at most one
      // object, or null.
      String strQuery = "dm_docset where last_run_id='" + getObjectId().getId() + "'";

      IDocset oDocset = (IDocset)getSession().getObjectByQualification(strQuery);
      if (oDocset == null)
         return;

      // The empty DfId clears the reference. Docset.save then validates the name and fires that
      // docset's own update event (type 2).
      oDocset.setLastRunId(new DfId(""));
      oDocset.save();
   }


}
