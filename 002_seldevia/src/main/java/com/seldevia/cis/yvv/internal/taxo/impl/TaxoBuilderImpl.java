package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.internal.classification.ClassifierFactoryImpl;
import com.seldevia.cis.yvv.internal.taxo.tef.TEFReader;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TEFParsingParameters;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.atom.AtomFactory;
import com.seldevia.cis.yvv.taxo.category.CategoryFactory;
import com.seldevia.cis.yvv.taxo.expression.ExpressionFactory;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.xml.sax.InputSource;

/**
 * <code>TaxoBuilderImpl</code> builds a taxonomy tree using either an
 * xml TEF (Taxonomy External Format) file or a <code>RootImpl</code>
 * instance.
 * 
 */
public class TaxoBuilderImpl
      implements TaxoBuilder
{
   // Attributes
   //

   /** The data related to this taxonomy. Never <code>null</code>. */
   private final TaxoSupportData m_taxoSupportData;

   /** Root of the taxonomy. Never <code>null</code>. */
   private final RootImpl  m_root;

   /** Helper that creates the various tree nodes. Never <code>null</code>. */
   private final NodeFactoryImpl m_factory;

   /** Used for reading TEF. */
   private TEFReader m_tefReader;

   /**
    * Set by complete(). It makes complete() run once and is required before
    * createClassifierFactory().
    */
   private boolean m_taxonomyCompleted;

   /** True if method already called. */
   private boolean m_classifierFactoryCreated;

   // Constructors
   //

   /**
    * Creates a <code>TaxoBuilderImpl</code> instance.
    *
    * @param cisProperties The properties used by the taxonomy.
    * Must not be <code>null</code>.
    *
    * @exception ConfigurationException CISProperties is missing some
    * property, is unable to load some file or rejects a value.
    */
   public TaxoBuilderImpl(CISProperties cisProperties) throws ConfigurationException
   {
      // Each builder gets its own support data, so its atom and category indices start at 0.
      this(new TaxoSupportData(cisProperties));
   }

   /**
    * Creates a <code>TaxoBuilderImpl</code> instance.
    *
    * @param taxoSupportData Maintains taxonomy related information such as
    * keyword maps and trees. Must not be <code>null</code>.
    *
    * @exception ConfigurationException CISProperties is missing some
    * property, is unable to load some file or rejects a property
    * value.
    */
   public TaxoBuilderImpl(TaxoSupportData taxoSupportData) throws ConfigurationException
   {
   	m_taxoSupportData = taxoSupportData;
   	// RootImpl registers itself in the support data. A TaxoSupportData that already has a root
   	// makes this throw IllegalStateException, so one builder per TaxoSupportData.
   	m_root            = new RootImpl(m_taxoSupportData);
      m_root.setAddedToTree();
      // The same object serves as atom, expression, category and taxonomy factory, so all nodes
      // share this support data.
      m_factory         = new NodeFactoryImpl(m_taxoSupportData);
      m_tefReader       = null;
      m_taxonomyCompleted = false;
      m_classifierFactoryCreated = false;
   }

   // Methods implementing TaxoBuilder
   //

   /**
    * Adds a set of restrictions to a taxonomy, using a TEF (Taxonomy
    * External Format) file specified by the URI received as a parameter.
    *
    * @param tefURI The URI of the TEF file to be loaded. Must not be <code>null</code>.
    * @param tefParsingParameters Used for obtaining parameters for parsing the TEF.
    * @exception ConfigurationException The file error or the contents of the TEF
    * would trigger an error during construction.
    * @exception IOException Something went wrong while accessing the source TEF.
    * @exception TEFException Something went wrong while accessing the source TEF.
    */
   public void readTEF(URI tefURI, TEFParsingParameters tefParsingParameters)
   throws ConfigurationException, IOException, TEFException
   {
   	// The URI becomes the SAX system id, and the parser opens it.
   	readTEF(new InputSource(tefURI.toString()), tefParsingParameters);
   }

   /**
    * Adds a set of restrictions to a taxonomy, using an InputStream
    * containing a TEF (Taxonomy External Format) file.
    *
    * @param tefInputStream Provides access to an open file containing
    * the taxonomy contents. Must not be <code>null</code>.
    * @param tefParsingParameters Used for obtaining parameters for parsing the TEF.
    * @exception ConfigurationException The file error or the contents of the TEF
    * would trigger an error during construction.
    * @exception IOException Something went wrong while accessing the TEF
    * accessed through <code>tefInputStream</code>.
    * @exception TEFException Something went wrong while accessing the TEF 
    * accessed through <code>tefInputStream</code>.
    */
   public void readTEF(InputStream tefInputStream, TEFParsingParameters tefParsingParameters)
   throws ConfigurationException, IOException, TEFException
   {
   	// The stream is read but not closed here. The caller keeps ownership.
   	readTEF(new InputSource(tefInputStream), tefParsingParameters);
   }

   public Root getRoot()
   {
      return m_root;
   }

   public void addTaxonomy(Taxonomy taxonomy)
   {
      // Throws IllegalStateException if the taxonomy was already added to a tree.
      m_root.addTaxonomy(taxonomy);
   }

   public AtomFactory getAtomFactory()
   {
      return m_factory;
   }

   public ExpressionFactory getExpressionFactory()
   {
      return m_factory;
   }

   public CategoryFactory getCategoryFactory()
   {
      return m_factory;
   }

   public TaxonomyFactory getTaxonomyFactory()
   {
      return m_factory;
   }

   /**
    * Idempotent: the flag is set before any work, so a second call returns at once.
    */
   public void complete() throws TreeDefinitionException
   {
      // Don't complete twice
      if(m_taxonomyCompleted)
      {
         return;
      }
      m_taxonomyCompleted = true;

      // Release the TEF reader, if one was created
      if(null != m_tefReader)
      {
         m_tefReader.close();
      }

      // Prunes empty taxonomies, validates, builds the category traversal list and freezes the
      // tree. It throws TreeDefinitionException when no taxonomy with a category remains.
      m_taxoSupportData.endConstruction();
   }


   /**
    * Creates a ClassifierFactory instance for the taxonomy built
    * within this TaxoBuilder.
    *
    * This method can only be called once. If called before
    * <code>complete</code>, it will also throw an exception.
    *
    * @return A reference to a newly created classifier factory. Never
    * <code>null</code>.
    *
    * @exception ConfigurationException Thrown if the creation of the
    * ClassifierFactory instance fails.
    */
   public ClassifierFactory createClassifierFactory() throws ConfigurationException
   {
      // Required order: readTEF or addTaxonomy, then complete(), then this call.
      if ( ! m_taxonomyCompleted)
      {
         throw new IllegalStateException("complete() must have been called before");
      }

      // A second call throws even if the first one succeeded.
      if ( m_classifierFactoryCreated )
         throw new IllegalStateException("Method already called; can only be called once");

      m_classifierFactoryCreated = true;
      return new ClassifierFactoryImpl(m_taxoSupportData);
   }

   public String toString()
   {
      return m_root.toString();
   }

   // Other methods
   //

   /**
    * Adds a set of restrictions to a taxonomy, using <code>tefSource</code>,
    * which can contain any valid InputSource (see SAX documentation).
    *
    * @param tefSource      The source of the TEF.
    * @param tefParsingParameters Used for obtaining parameters for parsing the TEF.
    * @exception ConfigurationException The file error or the contents of the TEF
    * would trigger an error during construction.
    * @exception IOException were something went wrong while accessing the TEF
    * file.
    * @exception TEFException were something went wrong while accessing the TEF
    * file.
    */
   private void readTEF(InputSource tefSource, TEFParsingParameters tefParsingParameters)
                                                                 throws ConfigurationException,
                                                                        IOException, TEFException
   {
      // The reader is created lazily, on the first TEF only, and gets this builder to add what it
      // reads.
      if(null == m_tefReader)
      {
         // Create the TEFReader only once, when parsing the first TEF; it is
         // reused for every further TEF read by this instance.
         m_tefReader = new TEFReader(this, m_taxoSupportData.getProperties());
      }
      m_tefReader.readTEF(tefSource, tefParsingParameters);
   }
}
