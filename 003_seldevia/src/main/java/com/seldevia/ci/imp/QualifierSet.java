/*
 * Holds a list of qualifiers together with a type and a source string. Docset.getQualifiers builds
 * one with addQualifier, and Docset.setQualifiers reads getQualifiers to rewrite the repeating
 * attribute in list order.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.IQualifier;
import com.seldevia.ci.IQualifierSet;

import java.util.Vector;

public class QualifierSet implements IQualifierSet
{

   /**
    * Default constructor
    */
   public QualifierSet()
   {
      // Defaults are type "docbase" and source "cis".
      this("docbase", "cis");
   }


   /**
    * Creates a qualifier set with the specified type and source values
    */
   public QualifierSet(String strType, String strSource)
   {
      mstrType = strType;
      mstrSource = strSource;
   }

   // attribute accessors

   public Vector getQualifiers()
   {
      // Returns the live list, so changes made through it change this set.
      return (mQualifiers);
   }


   public void setQualifiers(Vector oQualifiers)
   {
      // Keeps the given Vector itself; a null here makes addQualifier and removeAllQualifiers
      // fail.
      mQualifiers = oQualifiers;
   }


   public void addQualifier(IQualifier oQualifier)
   {
      mQualifiers.addElement(oQualifier);
   }


   public String getType()
   {
      return (mstrType);
   }


   public void setType(String strType)
   {
      mstrType = strType;
   }


   public String getSource()
   {
      return (mstrSource);
   }


   public void setSource(String strSource)
   {
      mstrSource = strSource;
   }

   public IQualifier newQualifier()
   {
      // The new qualifier is not added; the caller must pass it to addQualifier.
      return (IQualifier) new Qualifier();
   }


   public void removeAllQualifiers()
   {
      mQualifiers.clear();
   }

   // private

   /** the qualifiers list */
   private Vector mQualifiers = new Vector();

   /** the qualifier type */
   private String mstrType    = "";

   /** the qualifier source */
   private String mstrSource  = "";
}
