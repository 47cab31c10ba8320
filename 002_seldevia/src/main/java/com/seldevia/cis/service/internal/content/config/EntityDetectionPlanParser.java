/*
 * Turns an entity-detection configuration section into an EntityDetectionPlan and, in the same
 * pass, tells the assigner which entity and relation types each named analysis produces. parse
 * walks every analysis element and sends each one's custom entities, built-in entities and
 * relations into one shared PlanBuilder. It also registers each resulting type with the
 * AssignerPlanBuilder under that analysis name. Custom entities and relations get their optional
 * header levels from a comma-separated attribute. getDefaultPlan is the alternative when no
 * section is configured; it builds the plan from the factory alone.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlanBuilder;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.entity.EntityDetectionPattern;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.entity.RelationDetectionPattern;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Entity detection plan parser. Base of parsing config for a plan and the assigner together. Assume schema knowledge.
 */
class EntityDetectionPlanParser extends AnalysisPlanStepParser<EntityDetectionPlan>
{
    /** step name, used for scheduling and logging. */
    private static final String ENTITY_DETECTION_SECTION = "entity-detection";

    /** element name. */
    private static final String ENTITY_ELEMENT = "entity";

    /** element name. */
    private static final String BUILTIN_ENTITY_ELEMENT = "builtin-entity";

    /** element name. */
    private static final String RELATION_ELEMENT = "relation";

    /** element name. */
    private static final String ACTION_ELEMENT = "action";

    /** element name. */
    private static final String ROLE_ELEMENT = "role";

    /** attribute name. */
    private static final String LEVELS_ATTR = "levels";

    /** Docset name, for error reporting. */
    private final String m_docsetName;

    /** Entity detection plan factory. */
    private final EntityDetectorFactory m_entityDetectorFactory;


    /**
     * Constructor.
     * 
     * @param docsetName
     *            Docset name, for error reporting.
     * @param entityDetectorFactory
     *            Entity detection plan factory.
     */
    EntityDetectionPlanParser(final String docsetName, final EntityDetectorFactory entityDetectorFactory)
    {
        // The section name goes to the base class, so error messages and section lookup use
        // "entity-detection".
        super(ENTITY_DETECTION_SECTION);
        m_docsetName = docsetName;
        m_entityDetectorFactory = entityDetectorFactory;
    }

    /**
     * The session is not used; the default plan depends only on the detector factory.
     */
    EntityDetectionPlan getDefaultPlan(ContentSession session)
    {
        return EntityDetectionPlan.createDefaultPlan(m_entityDetectorFactory);
    }

    /**
     * A single PlanBuilder gathers the patterns of all analyses, so the plan receives their union,
     * while the assigner keeps track of which analysis each type came from.
     */
    EntityDetectionPlan parse(ContentSession session, Element node, AssignerPlanBuilder assigner) throws ConfigurationException
    {
        assert node.getNodeName().equals(ENTITY_DETECTION_SECTION);
        PlanBuilder builder = new PlanBuilder();

        // getElementsByTagName searches all descendants, so analysis elements nested at any depth
        // under the section are included.
        NodeList analysisNodes = node.getElementsByTagName(ANALYSIS_ELEMENT);
        for (int i = 0; i < analysisNodes.getLength(); i++) {
            Element element = (Element) analysisNodes.item(i);
            parseAnalysis(element, builder, assigner);
        }

        // If no analysis adds an entity or a relation, the matching builder field is still null,
        // and null is what the plan constructor receives.
        return new EntityDetectionPlan(builder.m_entities, builder.m_relations, m_entityDetectorFactory);
    }

    /**
     * Builder to manage default.
     */
    private static class PlanBuilder
    {
        /** Entities to be passed to the plan builder */
        Collection<EntityDetectionPattern> m_entities;

        /** Relations to be passed to the plan builder */
        Collection<RelationDetectionPattern> m_relations;

        /**
         * The list is created on the first add, so a null field means no entity was found, which
         * differs from an empty list.
         */
        private void addEntity(EntityDetectionPattern entity)
        {
            if (m_entities == null) {
                m_entities = new ArrayList<EntityDetectionPattern>();
            }
            m_entities.add(entity);
        }

        /**
         * Created lazily like the entity list; it stays null when the section has no relation.
         */
        private void addRelation(RelationDetectionPattern relation)
        {
            if (m_relations == null) {
                m_relations = new ArrayList<RelationDetectionPattern>();
            }
            m_relations.add(relation);
        }
    }

    /**
     * Handles custom entities, then built-in entities, then relations, and registers each
     * pattern's type under this analysis's name. An analysis that lists several of these therefore
     * maps to all of their types.
     */
    private void parseAnalysis(Element node, PlanBuilder builder, AssignerPlanBuilder assigner) throws ConfigurationException
    {
        assert node.getNodeName().equals(ANALYSIS_ELEMENT);

        // The analysis name attribute is required; it is the key under which the assigner records
        // every type found below.
        String name = getMandatoryAttributeValue(node, ANALYSIS_NAME_ATTR);

        // This is a descendant search, so entity elements nested deeper inside the analysis
        // element are also collected.
        NodeList entityList = node.getElementsByTagName(ENTITY_ELEMENT);
        for (int i = 0; i < entityList.getLength(); i++) {
            Element element = (Element) entityList.item(i);
            EntityDetectionPattern pattern = parseEntity(element);
            builder.addEntity(pattern);
            assigner.addAnalysisEntity(name, pattern.getType());
        }

        NodeList buildinEntityList = node.getElementsByTagName(BUILTIN_ENTITY_ELEMENT);
        for (int i = 0; i < buildinEntityList.getLength(); i++) {
            Element element = (Element) buildinEntityList.item(i);
            // One built-in name can stand for several patterns; each is added to the plan and its
            // type registered on its own.
            Collection<EntityDetectionPattern> patterns = parseBuiltinEntity(element);
            for (EntityDetectionPattern pattern : patterns) {
                builder.addEntity(pattern);
                assigner.addAnalysisEntity(name, pattern.getType());
            }
        }

        NodeList roleList = node.getElementsByTagName(RELATION_ELEMENT);
        for (int i = 0; i < roleList.getLength(); i++) {
            Element element = (Element) roleList.item(i);
            RelationDetectionPattern pattern = parseRelation(element);
            builder.addRelation(pattern);
            // Relations are registered with the assigner like entities, using the composite type
            // built in parseRelation.
            assigner.addAnalysisEntity(name, pattern.getType());
        }
    }

    private EntityDetectionPattern parseEntity(Element element) throws ConfigurationException
    {
        assert element.getNodeName().equals(ENTITY_ELEMENT);

        // The trimmed text content is the entity type name. getAttribute returns an empty string
        // when the levels attribute is missing, and parseLevels turns that into null.
        String type = element.getTextContent().trim();
        String levels = element.getAttribute(LEVELS_ATTR);

        if (type == null || type.length() == 0) {
            throw new ConfigurationException("No name specified in custom entity for docset [" + m_docsetName + "]");
        }

        EntityType entityType = new EntityType(type);
        Collection<Integer> levelCollection = parseLevels(levels);

        // Only these two exact, case-sensitive type names mark the pattern as valued; every other
        // custom entity is not valued.
        boolean valued = type.equals("Time Expression") || type.equals("Money Expression");
        return new EntityDetectionPattern(type, entityType, levelCollection, valued);
    }

    private Collection<EntityDetectionPattern> parseBuiltinEntity(Element element) throws ConfigurationException
    {
        assert element.getNodeName().equals(BUILTIN_ENTITY_ELEMENT);

        String name = element.getTextContent().trim();
        // The trimmed text must equal a built-in type's name exactly. The matching predefined
        // pattern collection is returned as is, not copied.
        if (name.equals(EntityType.BUILTIN_PERSON.getName())) {
            return EntityDetectionPattern.BUILTIN_PERSON_PATTERNS;
        } else if (name.equals(EntityType.BUILTIN_COMPANY.getName())) {
            return EntityDetectionPattern.BUILTIN_COMPANY_PATTERNS;
        } else if (name.equals(EntityType.BUILTIN_LOCATION.getName())) {
            return EntityDetectionPattern.BUILTIN_LOCATION_PATTERNS;
        } else {
            // Any name other than the three built-ins stops parsing with the docset name in the
            // message.
            throw new ConfigurationException("Unknown buildin entity '" + name + " [" + m_docsetName + "]");
        }
    }

    private RelationDetectionPattern parseRelation(Element element) throws ConfigurationException
    {
        assert element.getNodeName().equals(RELATION_ELEMENT);

        // Check existence of one action
        NodeList actionList = element.getElementsByTagName(ACTION_ELEMENT);
        // The count covers action elements at any depth under the relation, so zero or two or more
        // of them are rejected.
        if (actionList.getLength() != 1) {
            throw new ConfigurationException("One action expected, found " + actionList.getLength() + " for docset [" +
                                             m_docsetName + "]");
        }

        // Parse the action
        Element actionElement = (Element) actionList.item(0);
        String action = actionElement.getTextContent().trim();
        String actionLevels = actionElement.getAttribute(LEVELS_ATTR);

        // Check existence of two roles
        NodeList roleList = element.getElementsByTagName(ROLE_ELEMENT);
        // Exactly two role elements are required. Their document order decides which one becomes
        // role1 and which role2.
        if (roleList.getLength() != 2) {
            throw new ConfigurationException("Two roles expected, found " + roleList.getLength() + " for docset [" +
                                             m_docsetName + "]");
        }

        // Parse the roles
        Element role1Element = (Element) roleList.item(0);
        Element role2Element = (Element) roleList.item(1);
        String role1 = role1Element.getTextContent().trim();
        String role2 = role2Element.getTextContent().trim();
        String role1Levels = role1Element.getAttribute(LEVELS_ATTR);
        String role2Levels = role2Element.getAttribute(LEVELS_ATTR);

        // Check values
        if (action == null || action.length() == 0) {
            throw new ConfigurationException("No action name specified in custom relation for docset [" + m_docsetName + "]");
        }
        // Both the action and the role names are checked only after the element counts pass, so a
        // count error is reported first.
        if (role1 == null || role2 == null || role1.length() == 0 || role2.length() == 0) {
            throw new ConfigurationException("No role name specified in custom relation for docset [" + m_docsetName + "]");
        }

        // The relation's type name joins role1, action and role2 with underscores; for example
        // roles "Person" and "Company" with action "acquire" give "Person_acquire_Company".
        EntityType entityType = new EntityType(role1 + '_' + action + '_' + role2);

        return new RelationDetectionPattern(action, role1, role2, entityType, parseLevels(actionLevels), parseLevels(role1Levels),
                                            parseLevels(role2Levels));
    }

    /**
     * Parses header level values string. The string is like "2,3,4" or just null.
     * 
     * @param string
     *            The string to be parsed. Can be null or empty.
     * @return Collection of integer values. Can be null.
     */
    private Collection<Integer> parseLevels(String string)
    {

        // A missing levels attribute arrives here as an empty string and yields null, not an empty
        // collection.
        if (string == null || string.length() == 0) {
            return null;
        } else {
            Collection<Integer> levels = new ArrayList<Integer>();
            // For example "2, 3,4" splits into "2", " 3" and "4"; trimming gives [2, 3, 4].
            String[] parts = string.split(",");

            for (String part : parts) {
                // A part that is empty or not numeric, as in "2,,3", makes Integer.parseInt throw
                // NumberFormatException, which is not a ConfigurationException.
                int value = Integer.parseInt(part.trim());
                levels.add(Integer.valueOf(value));
            }

            return levels;
        }
    }

}
