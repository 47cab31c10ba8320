/*
 * Reads the classification-annotation section of a docset configuration into a
 * ClassificationAnnotationPlan that maps taxonomy references to entity types. parse first obtains
 * a classifier factory for the configured taxonomy selection, then walks every generated-entity
 * element and, within it, every taxonomy element. Each taxonomy name is resolved against the
 * factory's categories and recorded under the element's type attribute. The finished map and the
 * factory together form the plan, and the factory must exist before any name can be resolved.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.classification.ClassificationAnnotationPlan;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.taxo.Category;
import com.seldevia.cis.yvv.taxo.CategoryReference;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ClassificationAnnotationPlanParser extends PlanParser<ClassificationAnnotationPlan>
{
	static final String CLASSIFICATION_ANNOTATION_SECTION = "classification-annotation";
	private static final String GENERATED_ENTITY_TAG_NAME = "generated-entity";
	private static final String TAXONOMY_TAG_NAME = "taxonomy";
	private static final String ENTITY_TYPE_ATTRIBUTE_NAME = "type";
	
	ClassificationAnnotationPlanParser (ClassifierManager classifierManager, TaxonomySelection taxonomySelection)
	{
		super(CLASSIFICATION_ANNOTATION_SECTION);
		
		m_classifierManager = classifierManager;
		m_taxonomySelection = taxonomySelection;
	}

	/**
	 * No built-in plan exists for this section: the default is null.
	 */
	@Override
	ClassificationAnnotationPlan getDefaultPlan (ContentSession session)
	{
		return null;
	}
	
	/**
     * 
     * Format is : if a taxonomy is listed in a generated-entity tag, a entity will be created with this value  
     * 
     *  <classification-annotation>
     *  	<generated-entity type="configuration">
     *  		<taxonomy>BioSciences</taxonomy>
     *  		<taxonomy>Buisiness</taxonomy>
     *  	</generated-entity>
     *  	<generated-entity type="kukustore">
     *  		<taxonomy>Computers</taxonomy>
     *  	</generated-entity>
     *  </classification-annotation>
     *  
	 */
	@Override
	ClassificationAnnotationPlan parse(ContentSession session, Element root) throws ContentException, ConfigurationException
	{
		assert (root.getNodeName().equals(CLASSIFICATION_ANNOTATION_SECTION));
		ClassifierFactory factory = createClassifierFactory (session);
		// Filled in place by the handle methods below; each taxonomy reference may appear as a key
		// only once.
		Map<CategoryReference, EntityType> taxoVsEntityTypeList = new HashMap<CategoryReference, EntityType>();
		
		handleSection(root, taxoVsEntityTypeList, factory);
		
		return new ClassificationAnnotationPlan(factory, taxoVsEntityTypeList);
	}

	private void handleSection(Element root,	Map<CategoryReference, EntityType> taxoVsEntityTypeList, ClassifierFactory classifierFactory) throws ConfigurationException
	{
		// getElementsByTagName matches descendants at any depth, not only direct children, and
		// returns them in document order.
		NodeList nodeList = root.getElementsByTagName (GENERATED_ENTITY_TAG_NAME);
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element e = (Element) nodeList.item(i);
			handleEntityType(e, taxoVsEntityTypeList, classifierFactory);
		}
	}
	
	private void handleEntityType(Element entityElement, Map<CategoryReference, EntityType> taxoVsEntityTypeList, ClassifierFactory classifierFactory) throws ConfigurationException
	{
		// The attribute must be present; a present but empty type is not rejected here and goes to
		// EntityType.getCreateEntityType as is.
		if (!entityElement.hasAttribute (ENTITY_TYPE_ATTRIBUTE_NAME))
				throw new ConfigurationException("Error in parsing configuration file, generated-entity tag has no attribute type");
		String entityName = entityElement.getAttribute (ENTITY_TYPE_ATTRIBUTE_NAME);
		NodeList nodeList = entityElement.getElementsByTagName (TAXONOMY_TAG_NAME);
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element e = (Element) nodeList.item(i);
			handleTaxonomy (e, taxoVsEntityTypeList, entityName, classifierFactory);
		}
	}
		
	private void handleTaxonomy (Element taxonomyElement, Map<CategoryReference, EntityType> taxoVsEntityTypeList, String entityName, ClassifierFactory classifierFactory) throws ConfigurationException
	{
		// The text content is compared exactly, so whitespace around the name inside the taxonomy
		// tag prevents a match.
		String taxoName = taxonomyElement.getTextContent();
		List<? extends Category>categories = classifierFactory.getCategories ();
		AbstractCategoryReference ref = null;
		// Linear scan over every category; the first one whose taxonomy name matches supplies the
		// reference, so each taxonomy tag costs up to one pass over the factory's categories.
		for (Category c : categories)
		{
			AbstractCategoryReference catRef = (AbstractCategoryReference)c.getReference();
			AbstractCategoryReference taxoRef = catRef.getTaxonomyRef()	;
			if (taxoName.equals (taxoRef.getName()))
			{
				ref = taxoRef;
				break;
			}
		}
		if (ref == null)
			throw new ConfigurationException("Taxonomy " + taxoName + " not found in classifier");

		// A taxonomy may map to only one entity type: listing it under two generated-entity tags,
		// or twice under the same one, is rejected rather than overwritten.
		if (taxoVsEntityTypeList.containsKey(ref))
			throw new ConfigurationException ("Error using configuration docset, the taxonomy \"" + taxoName + "\" is used with more than 1 entity in configuration file");
		
		taxoVsEntityTypeList.put(ref, EntityType.getCreateEntityType(entityName));
	}
	
	/**
	 * Wraps the three checked failures of building the factory in ConfigurationException, so parse
	 * reports them as configuration errors; any ContentException passes through unchanged.
	 */
	private ClassifierFactory createClassifierFactory (ContentSession session) throws ContentException, ConfigurationException
	{
		try
		{
			return m_classifierManager.getClassifierFactory (m_taxonomySelection, session);
		}
		catch (TEFException e)
		{
			throw new ConfigurationException(e);
		}
		catch (TreeDefinitionException e)
		{
			throw new ConfigurationException(e);
		}
		catch (IOException e)
		{
			throw new ConfigurationException(e);
		}
	}
	
	private final ClassifierManager m_classifierManager;
	private final TaxonomySelection m_taxonomySelection;
}
