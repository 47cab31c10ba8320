package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.atom.PatternAtom;
import com.seldevia.cis.yvv.taxo.atom.PatternValidator;

/**
 * Implementation of the <code>PatternAtom</code> interface.
 * 
 */
public class PatternAtomImpl extends InternalAtom implements PatternAtom {
   
   /**
    * The name of this pattern atom
    */
   private final String m_name;
   
   /**
    * The pattern of this pattern atom
    */
   private final String m_pattern;
   
	   /**
     * Specifies whether this pattern is case sensitive
    * 
    */
   private final boolean m_caseSensitive;

	   /**
    * The object validating the pattern matches, if any
    * 
    */
   private final PatternValidator m_validator;

	  /**
	   * True: this object is associated to a {@link PatternValidator}
	   * 
           */
   public final boolean hasPatternValidation;
   
   /**
    * Creates a new PatternAtomImpl instance.
    *
    * 
    * @param name
    *   the name of the pattern
    * @param pattern the pattern
    * @param caseSensitive Specify whether this pattern is case sensitive 
    * @param validator Reference to the object validating the pattern matches, may be null
    * @param tsd the support data object to be used by the object to get other referenced objects
    */
   PatternAtomImpl(String name, String pattern, boolean caseSensitive,
         PatternValidator validator, TaxoSupportData tsd) {
      super(tsd);
      // The factory replaces a null name with "(no name)", so this holds for atoms it creates.
      assert name != null;
      
      // Only an assertion: with assertions off, an empty pattern is accepted.
      assert pattern != null && pattern.length() != 0 : "Null pattern";


      m_name = name;
      m_pattern = pattern;
      m_caseSensitive = caseSensitive;
      m_validator = validator;
      // Public and final: fixed at construction and always equal to getValidator() != null.
      hasPatternValidation = validator != null;
      // Taken last so that all fields are set before an index is obtained from the support data.
      assignAtomIndex();
   } 

   /**
    * Gets the name of this PatternAtom
    */
   public String getName() {
      return m_name;
   }

   /**
    * Gets the pattern of this PatternAtom
    */
   public String getPattern() {
      return m_pattern;
   }

   /**
    * Get the sensitiveness of the pattern of this PatternAtom
    */
	   public boolean isCaseSensitive() {
		   return m_caseSensitive;
	   }
	   
	   /**
    * Gets an object validating this PatternAtom matches, if any
    * 
    * @return the valodating object, of null
    */
	  public PatternValidator getValidator() {
		 return m_validator;
	  }

	  /**
    * Allows this PatternAtom to be visited using a TaxoTreeVisitor
    * 
    */
   public <T,A> T accept(TaxoTreeVisitor<A,T> t, A arg) throws VisitorException {
      return t.visitPatternAtom(this, arg);
   }
   
   @Override public String toStringWithoutIndex() {
      // Example: "pattern: zip [0-9]{5}". The null branch prints the pattern alone when the name
      // is null.
      return "pattern: " + (m_name == null ? "" : m_name + " ")+ m_pattern;
   }
}
