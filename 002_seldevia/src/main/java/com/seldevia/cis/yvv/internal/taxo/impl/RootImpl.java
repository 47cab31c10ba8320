package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.taxo.util.TreePrinter;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the root of a tree (or forest) composed of
 * <b>Taxonomy</b>, <b>Category</b>, <b>KeywordAtom</b>,
 * <b>PhraseAtom</b> and <b>PatternAtom</b> nodes.
 * <p>
 * The root may in turn contain refer any number of <b>Taxonomy</b>
 * objects.
 * 
 */
public class RootImpl
      extends    NodeImpl
      implements Root, InternalNode
{
   // Attributes
   //

   /** A List containing the Taxonomy objects. Never <code>null</code>. */
   private final List<TaxonomyImpl> mTaxonomies;

   // Constructors
   //

   /**
    * Creates the Root instance.
    *
    * @param tsd               the TaxoSupportData containing the maps
    * of atoms.
    *
    * @exception IllegalStateException The document set already has a
    * root node.
    */
   public RootImpl(TaxoSupportData tsd)
   {
      super(tsd);
      // One root per TaxoSupportData. A second RootImpl built on the same data throws, after the
      // superclass constructor has already run.
      if (tsd.hasRoot())
         throw new IllegalStateException("Taxonomy already has a root node");
      tsd.setRoot(this);
      mTaxonomies = new ArrayList<TaxonomyImpl>();
   }

   // Methods implementing Root
   //

   /**
    * Includes the <b>Taxonomy</b> received as a parameter into the
    * tree that is rooted by this node, and returns the
    * <code>RootImpl</code> instance on which the method was called.
    * <p>
    * The <b>Taxonomy</b> must not have been added to a tree before.
    *
    * @param taxonomy an newly created taxonomy object. This argument
    * must not be null.
    *
    * @return The root object to which the Taxonomy was added.
    *
    * @exception IllegalStateException Thrown if the Taxonomy was already
    * added to a taxonomy tree.
    */
   public Root addTaxonomy(Taxonomy taxonomy)
   {
      checkNotImmutable();
      // Only TaxonomyImpl is accepted. Any other Taxonomy implementation causes a
      // ClassCastException.
      TaxonomyImpl taxoint = (TaxonomyImpl)taxonomy;
      // A taxonomy may join one tree once. Adding the same instance twice, here or in another
      // root, throws.
      if(taxoint.isAlreadyInTree())
      {
         throw new IllegalStateException("Taxonomy was already added to taxonomy tree");
      }

      taxoint.setAddedToTree();
      mTaxonomies.add(taxoint);

      return this;
   }

   /**
    * Returns a List of Taxonomy objects.
    *
    * @return A list of Taxonomy objects, which is never <code>null</code>.
    */
   public List<TaxonomyImpl> getTaxonomies()
   {
      // Live list. pruneEmptyTaxonomies removes entries from it.
      return mTaxonomies;
   }


   // Methods implementing TaxoTreeVisitable
   //

   /**
    * Allow a <code>TaxoTreeVisitor</code> instance to act on this <code>RootImpl</code>
    * instance.
    *
    * @param visitor   The visitor.
    * @param parameter A visitor dependent parameter.
    * @return Visitor dependent result.
    *
    * @exception VisitorException The visitor was unable to execute this operation
    * successfully.
    */
   public <T,A> T accept(TaxoTreeVisitor<A,T> visitor, A parameter) throws VisitorException
   {
      return visitor.visitRoot(this, parameter);
   }


   // Other methods
   //

   public String toString()
   {
      return TreePrinter.print(this);
   }


   /**
    * For each Taxonomy which does not contain any Category, this method logs
    * a warning and removes the corresponding Taxonomy instance from the tree.
    * <p>
    * This operation is executed before validating the construction.
    * 
    * @return A List containing the empty Taxonomy instances that were removed
    * from the tree, which is never <code>null</code>.
    */
   public List<TaxonomyImpl> pruneEmptyTaxonomies()
   {
      List<TaxonomyImpl> result = new ArrayList<TaxonomyImpl>();

      // Removal goes through the iterator. Removing from the list inside the loop would throw
      // ConcurrentModificationException.
      Iterator<TaxonomyImpl> iterator = mTaxonomies.iterator();
      while(iterator.hasNext())
      {
         TaxonomyImpl taxonomy = iterator.next();
         // Only taxonomies with no category at all are removed. The removed ones are returned so
         // the caller can also drop them from its node set.
         if(taxonomy.getCategories().isEmpty())
         {
            Logger.logWarn(this, "Taxonomy " + taxonomy.getName() + " will be ignored, because it does not contain any category");
            result.add(taxonomy);
            iterator.remove();
         }
      }
      return result;
   }
}
