/*
 * Holds one event: an integer type, an object type string, a style, a producer, the time the
 * object was built, and named parameters where each key maps to a Vector of string values. The
 * single-value addParameter appends to the key's existing Vector or starts a new one, then stores
 * it through the Vector overload. getFirstParameter reads only the first value stored for a key.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.ICiEvent;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of a CI event object.
 */
public class CiEvent implements ICiEvent
{
   /**
    * Constructor for class <code>CiEvent</code>.
    */
   public CiEvent()
   {
      // Passes type 0 and an empty object type, which match the field defaults.
      this(0, "");
   }

   /**
    * Constructor for class <code>CiEvent</code>.
    */
   public CiEvent(int Type, String strObjectType)
   {
      mType = Type;
      mstrObjectType = strObjectType;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#getEventType()
    */
   public int getEventType()
   {
      return mType;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#setEventType(int)
    */
   public void setEventType(int iType)
   {
      mType = iType;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#getObjectType()
    */
   public String getObjectType()
   {
      return mstrObjectType;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#setObjectType(String)
    */
   public void setObjectType(String strObjectType)
   {
      mstrObjectType = strObjectType;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#getStyle()
    */
   public int getStyle()
   {
      return mStyle;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#setStyle(int)
    */
   public void setStyle(int iStyle)
   {
      mStyle = iStyle;
   }

   public String getProducer()
   {
      return mstrProducer;
   }

   public void setProducer(String strProducer)
   {
      mstrProducer = strProducer;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#getCreationTime()
    */
   public Date getCreationTime()
   {
      return mDate;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#getParameterCount()
    */
   public int getParameterCount()
   {
      // Counts distinct keys, not values; two values added under one key count as 1.
      return mParams.size();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#getParameter(String)
    */
   public Vector getParameter(String strKey)
   {
      return (Vector) mParams.get(strKey);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#getFirstParameter(String)
    */
   public String getFirstParameter(String strKey)
   {
      Vector oValues = getParameter(strKey);

      // Returns null both for an absent key and for a key whose Vector is empty, so callers cannot
      // tell the two apart.
      if (oValues == null || oValues.size() == 0)
         return null;
      else
         return (String) oValues.elementAt(0);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#addParameter(String, String)
    */
   public void addParameter(String strKey, String strValue)
   {
      Vector oValues = getParameter(strKey);

      // Adding "a" then "b" under "k" gives ["a", "b"], and getFirstParameter("k") returns "a".
      if (oValues == null)
         oValues = new Vector();

      oValues.add(strValue);
      // An existing Vector has already been changed in place, so this put only matters for a new
      // key.
      addParameter(strKey, oValues);
   }

   /**
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiEvent#addParameter(String, Vector)
    */
   public void addParameter(String strKey, Vector oValues)
   {
      // Replaces any earlier Vector for the key instead of merging, and Hashtable throws
      // NullPointerException for a null key or Vector.
      mParams.put(strKey, oValues);
   }

   private final static int PARAM_TABLE_SIZE = 11;

   // Private data members of the object.
   private int mType = 0;
   private String mstrObjectType = "";
   private int mStyle = 0;
   /**
    * Has no setter, so the creation time is the moment this event was constructed.
    */
   private Date mDate = new Date();
   private String mstrProducer = "";
   private Hashtable mParams = new Hashtable(PARAM_TABLE_SIZE);
}
