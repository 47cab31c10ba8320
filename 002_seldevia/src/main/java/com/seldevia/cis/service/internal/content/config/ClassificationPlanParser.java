/*
 * Turns the classification section into a ClassificationPlan whose ClassifierFactory comes from
 * ClassifierManager for a set of taxonomy handles, and records on the AssignerPlanBuilder which
 * taxonomies belong to which named analysis. With no analysis elements, the docset's own taxonomy
 * selection from ProcessingMaterialProvider is used and the builder is left untouched. Otherwise
 * each analysis resolves repository taxonomies by name against that selection and TEF taxonomies
 * through the provider, and all resolved handles are pooled into one selection. Exceptions from
 * factory creation are rewrapped as ConfigurationException.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlanBuilder;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.classification.ClassificationPlan;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser of classification section of the configuration
 * 
 * Creates an ClassificationPlan and populates an AssignerPlanBuilder (with analysis taxos or only
 * all docset taxos) The plan has to be null if there is no taxonomies
 * 
 */
class ClassificationPlanParser extends AnalysisPlanStepParser<ClassificationPlan>
{
	static final String CLASSIFICATION_SECTION = "classification";

	private static final String REPOSITORY_TAXONOMY_TAG_NAME = "repository-taxonomy";
	private static final String TEF_TAXONOMY_TAG_NAME = "tef-taxonomy";

	private final String m_docsetName;
	private final ClassifierManager m_classifierManager;
	private final ProcessingMaterialProvider m_materialProvider;

	ClassificationPlanParser(String docsetName, ClassifierManager classifierManager,
			ProcessingMaterialProvider materialProvider)
	{
		super(CLASSIFICATION_SECTION);

		m_docsetName = docsetName;
		m_classifierManager = classifierManager;
		m_materialProvider = materialProvider;
	}

	@Override
	ClassificationPlan getDefaultPlan(ContentSession session) throws ContentException,
			ConfigurationException
	{
		// The default plan classifies against every taxonomy selected for the docset; an empty
		// selection is a configuration error naming the docset, not a null plan.
		TaxonomySelection docsetTaxos = m_materialProvider.getTaxonomySelection(session);

		if (!docsetTaxos.isEmpty())
		{
			ClassifierFactory classifierFactory = createClassifierFactory(session, docsetTaxos);

			return new ClassificationPlan(classifierFactory);
		}

		throw new ConfigurationException("No repository taxonomy found to classify docset ["
				+ m_docsetName + "]");
	}

	@Override
	ClassificationPlan parse(ContentSession session, Element node, AssignerPlanBuilder assigner)
			throws ContentException, ConfigurationException
	{
		// The assert only runs when assertions are enabled; otherwise a mismatched element is
		// parsed anyway.
		assert (node.getNodeName().equals(CLASSIFICATION_SECTION));

		NodeList analysisChildren = node.getElementsByTagName("analysis");

		// Without analysis descendants the section falls back to the default plan, so no analysis
		// taxonomies are registered on the assigner.
		if (analysisChildren.getLength() == 0)
		{
			return getDefaultPlan(session);
		}

		Collection<TaxonomyHandle> taxonomies = new ArrayList<TaxonomyHandle>();

		for (int i = 0; i < analysisChildren.getLength(); i++)
		{
			Element element = (Element)analysisChildren.item(i);

			// Handles from all analyses are concatenated; a taxonomy named by two analyses appears
			// twice in the collection passed to buildPlan.
			Collection<TaxonomyHandle> analysis = parseAnalysis(session, element, assigner);

			taxonomies.addAll(analysis);
		}

		return buildPlan(session, taxonomies);
	}

	private Collection<TaxonomyHandle> parseAnalysis(ContentSession session, Element node,
			AssignerPlanBuilder assigner) throws ContentException, ConfigurationException
	{
		assert (node.getNodeName().equals("analysis"));

		String name = getMandatoryAttributeValue(node, "name");

		Collection<TaxonomyHandle> taxonomies = parseTaxonomies(session, node);

		for (TaxonomyHandle handle : taxonomies)
		{
			// Each handle's reference is registered under the analysis name before the plan
			// exists, so a later failure in another analysis or in buildPlan leaves these
			// registrations already made on the builder.
			assigner.addAnalysisTaxonomy(name, handle.getReference());
		}

		return taxonomies;
	}

	private Collection<TaxonomyHandle> parseTaxonomies(ContentSession session, Element node)
			throws ContentException, ConfigurationException
	{
		// The docset selection is fetched again for every analysis element.
		TaxonomySelection docsetTaxos = m_materialProvider.getTaxonomySelection(session);

		Map<String, TaxonomyHandle> baseTaxonomies = new HashMap<String, TaxonomyHandle>();

		for (ContentId id : docsetTaxos.getTaxonomyHandleIds())
		{
			TaxonomyHandle taxoHandle = docsetTaxos.getTaxonomyHandle(id);

			// Only handles passing checkValidity are addressable by name; if two valid handles
			// share a name, the later one replaces the earlier in the map.
			if (taxoHandle.checkValidity(session))
			{
				String name = taxoHandle.getHandleName(session);

				baseTaxonomies.put(name, taxoHandle);
			}
		}

		List<TaxonomyHandle> taxonomies = new ArrayList<TaxonomyHandle>();

		NodeList repoList = node.getElementsByTagName(REPOSITORY_TAXONOMY_TAG_NAME);

		for (int i = 0; i < repoList.getLength(); i++)
		{
			Element taxonomyElement = (Element)repoList.item(i);
			String taxoName = taxonomyElement.getTextContent();

			// Lookup uses the raw element text, so names must match exactly, including any
			// surrounding whitespace.
			TaxonomyHandle handle = baseTaxonomies.get(taxoName);

			if (handle == null)
			{
				throw new ConfigurationException("Unable to find repository taxonomy: " + taxoName);
			}

			taxonomies.add(handle);
		}

		NodeList tefList = node.getElementsByTagName(TEF_TAXONOMY_TAG_NAME);

		for (int i = 0; i < tefList.getLength(); i++)
		{
			Element taxonomyElement = (Element)tefList.item(i);
			String taxoName = taxonomyElement.getTextContent();

			// TEF taxonomies are not limited to the docset selection; they are requested by name
			// in PRODUCTION mode, and a null result is an error.
			TaxonomyHandle handle = m_materialProvider.getTefTaxonomy(session, taxoName,
					ExecutionMode.PRODUCTION);

			if (handle == null)
			{
				throw new ConfigurationException("Unable to find TEF taxonomy: " + taxoName);
			}

			taxonomies.add(handle);
		}

		return taxonomies;
	}

	private ClassificationPlan buildPlan(ContentSession session,
			Collection<TaxonomyHandle> taxonomies) throws ContentException, ConfigurationException
	{
		TaxonomySelection selection = new TaxonomySelection();

		for (TaxonomyHandle handle : taxonomies)
		{
			selection.addTaxonomy(handle);
		}

		// Unlike getDefaultPlan, an empty selection here returns null, for example when analysis
		// elements list no repository-taxonomy or tef-taxonomy children.
		if (!selection.isEmpty())
		{
			ClassifierFactory factory = createClassifierFactory(session, selection);

			return new ClassificationPlan(factory);
		}

		return null;
	}

	private ClassifierFactory createClassifierFactory(ContentSession session,
			TaxonomySelection selection) throws ContentException, ConfigurationException
	{
		try
		{
			// ContentException passes through unchanged, while the three checked exceptions from
			// taxonomy and classifier loading are rewrapped as ConfigurationException.
			return m_classifierManager.getClassifierFactory(selection, session);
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

}
