package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.metadata.ExtractedMetadataKey;
import com.seldevia.cis.yvv.metadata.MetadataExtractionRuleParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses a metadata extraction rule file into an {@link MEMainRule}.
 * <p/>
 * The root element is {@code rules}; each rule or condition class has its own element, its scalar
 * parameters are attributes and its sub-rules and conditions are child elements, in this order:
 * <ul>
 * <li>{@code metadata name} ({@link SetMetadataRule}, one rule)</li>
 * <li>{@code pattern regex [ignoreCase] [collectAllOccurrences]} ({@link PatternRule}, optional rule)</li>
 * <li>{@code match regex|metadataPosition [ignoreCase] [firstOccurrence] [lastOccurrence]} ({@link MatchRule},
 * optional rule)</li>
 * <li>{@code block startRegex|startMetadataPosition endRegex|endMetadataPosition [includeStart] [includeEnd]
 * [ignoreCase] [firstOccurrence] [lastOccurrence]} ({@link BlockRule}, optional rule)</li>
 * <li>{@code zone startIndex endIndex} ({@link ZoneRule}, optional rule)</li>
 * <li>{@code conditional} ({@link ConditionalRule}: a condition, the rule used when it is true, optionally the
 * rule used when it is false)</li>
 * <li>{@code all}, {@code first}, {@code mostFrequent}, {@code concat [separator]} (operator rules, their
 * rules)</li>
 * <li>{@code constant value}, {@code docProperty name}, {@code docRepositoryAttribute name},
 * {@code getMetadata name}</li>
 * <li>conditions: {@code and}, {@code or} (conditions), {@code negation} (one condition),
 * {@code equals name source expected [ignoreCase]}, {@code contains name source substring [ignoreCase]},
 * {@code exists name source}, {@code notNull name source}, {@code isPositionBefore metadataName1 metadataName2};
 * {@code source} is DOC_PROPERTY, DOC_REPOSITORY_ATTRIBUTE or METADATA</li>
 * </ul>
 * Defaults: case-sensitive, first occurrence only (0 to 0; {@code last} stands for the last one), block start
 * and end included, no occurrence collecting.
 */
public class MERuleParser implements MetadataExtractionRuleParser
{
    private static final String ROOT_ELEMENT = "rules";
    private static final String LAST_OCCURRENCE_VALUE = "last";

    /**
     * Parses a rule file.
     *
     * @param stream the rule file
     * @param ruleSet the rule set name, which goes into the keys of the metadata set by the rules
     * @return the main rule holding the top-level rules of the file, in file order
     * @throws IOException if the stream cannot be read
     * @throws MERuleDefinitionException if the file is not a valid rule file
     */
    @Override
    public MEMainRule parse(InputStream stream, String ruleSet) throws IOException, MERuleDefinitionException
    {
        Document document;
        try
        {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        }
        catch (ParserConfigurationException e)
        {
            throw new MERuleDefinitionException(e);
        }
        catch (SAXException e)
        {
            throw new MERuleDefinitionException("Rule set [" + ruleSet + "] is not well-formed: " + e.getMessage(), e);
        }

        Element root = document.getDocumentElement();
        if (!root.getTagName().equals(ROOT_ELEMENT))
        {
            throw new MERuleDefinitionException("Unknown root element <" + root.getTagName() + "> in rule set ["
                                                + ruleSet + "], <" + ROOT_ELEMENT + "> expected");
        }
        return new MEMainRule(parseRules(getChildElements(root), ruleSet));
    }

    private MERule parseRule(Element element, String ruleSet) throws MERuleDefinitionException
    {
        String name = element.getTagName();
        List<Element> children = getChildElements(element);
        try
        {
            if (name.equals("metadata"))
            {
                checkChildCount(element, children, 1, 1);
                ExtractedMetadataKey key = new ExtractedMetadataKey(ruleSet, getAttribute(element, "name"));
                return new SetMetadataRule(key, parseRule(children.get(0), ruleSet));
            }
            if (name.equals("pattern"))
            {
                return new PatternRule(getAttribute(element, "regex"),
                                       getBoolean(element, "collectAllOccurrences", false),
                                       getBoolean(element, "ignoreCase", false),
                                       parseOptionalSubRule(element, children, ruleSet));
            }
            if (name.equals("match"))
            {
                PositionFinder finder = getFinder(element, "regex", "metadataPosition");
                int fromOccurrence = getOccurrence(element, "firstOccurrence");
                int toOccurrence = getOccurrence(element, "lastOccurrence");
                checkOccurrences(element, fromOccurrence, toOccurrence);
                return new MatchRule(finder, fromOccurrence, toOccurrence,
                                     parseOptionalSubRule(element, children, ruleSet));
            }
            if (name.equals("block"))
            {
                PositionFinder startFinder = getFinder(element, "startRegex", "startMetadataPosition");
                PositionFinder endFinder = getFinder(element, "endRegex", "endMetadataPosition");
                int fromOccurrence = getOccurrence(element, "firstOccurrence");
                int toOccurrence = getOccurrence(element, "lastOccurrence");
                checkOccurrences(element, fromOccurrence, toOccurrence);
                return new BlockRule(startFinder, getBoolean(element, "includeStart", true),
                                     endFinder, getBoolean(element, "includeEnd", true),
                                     fromOccurrence, toOccurrence,
                                     parseOptionalSubRule(element, children, ruleSet));
            }
            if (name.equals("zone"))
            {
                return new ZoneRule(getInt(element, "startIndex"), getInt(element, "endIndex"),
                                    parseOptionalSubRule(element, children, ruleSet));
            }
            if (name.equals("conditional"))
            {
                checkChildCount(element, children, 2, 3);
                return new ConditionalRule(parseCondition(children.get(0), ruleSet),
                                           parseRule(children.get(1), ruleSet),
                                           children.size() == 3 ? parseRule(children.get(2), ruleSet) : null);
            }
            if (name.equals("all"))
                return new AllOperatorRule(parseRules(children, ruleSet));
            if (name.equals("first"))
                return new FirstOperatorRule(parseRules(children, ruleSet));
            if (name.equals("mostFrequent"))
                return new MostFrequentOperatorRule(parseRules(children, ruleSet));
            if (name.equals("concat"))
            {
                String separator = element.hasAttribute("separator") ? element.getAttribute("separator") : null;
                return new ConcatOperatorRule(parseRules(children, ruleSet), separator);
            }
            if (name.equals("constant"))
                return new ConstantRule(getAttribute(element, "value"));
            if (name.equals("docProperty"))
                return new DocPropertyRule(getAttribute(element, "name"));
            if (name.equals("docRepositoryAttribute"))
                return new DocRepositoryAttributeRule(getAttribute(element, "name"));
            if (name.equals("getMetadata"))
                return new GetMetadataRule(getAttribute(element, "name"));
        }
        catch (PatternSyntaxException e)
        {
            throw new MERuleDefinitionException("Invalid regular expression in element <" + name + ">: "
                                                + e.getDescription(), e);
        }
        throw new MERuleDefinitionException("Unknown rule element <" + name + "> in rule set [" + ruleSet + "]");
    }

    private List<MERule> parseRules(List<Element> elements, String ruleSet) throws MERuleDefinitionException
    {
        List<MERule> rules = new ArrayList<MERule>(elements.size());
        for (Element element : elements)
        {
            rules.add(parseRule(element, ruleSet));
        }
        return rules;
    }

    /**
     * Returns the rule of the single child element, or null for an element without children.
     */
    private MERule parseOptionalSubRule(Element element, List<Element> children, String ruleSet)
        throws MERuleDefinitionException
    {
        checkChildCount(element, children, 0, 1);
        return children.isEmpty() ? null : parseRule(children.get(0), ruleSet);
    }

    private Condition parseCondition(Element element, String ruleSet) throws MERuleDefinitionException
    {
        String name = element.getTagName();
        List<Element> children = getChildElements(element);
        if (name.equals("and") || name.equals("or"))
        {
            checkChildCount(element, children, 1, Integer.MAX_VALUE);
            Condition[] subConditions = new Condition[children.size()];
            for (int i = 0; i < subConditions.length; i++)
            {
                subConditions[i] = parseCondition(children.get(i), ruleSet);
            }
            return name.equals("and") ? new AndCondition(subConditions) : new OrCondition(subConditions);
        }
        if (name.equals("negation"))
        {
            checkChildCount(element, children, 1, 1);
            return new NegationCondition(parseCondition(children.get(0), ruleSet));
        }
        if (name.equals("equals"))
            return new EqualsCondition(getAttribute(element, "name"), getValueSource(element),
                                       getAttribute(element, "expected"), getBoolean(element, "ignoreCase", false));
        if (name.equals("contains"))
            return new ContainsCondition(getAttribute(element, "name"), getValueSource(element),
                                         getAttribute(element, "substring"), getBoolean(element, "ignoreCase", false));
        if (name.equals("exists"))
            return new ExistsCondition(getAttribute(element, "name"), getValueSource(element));
        if (name.equals("notNull"))
            return new NotNullCondition(getAttribute(element, "name"), getValueSource(element));
        if (name.equals("isPositionBefore"))
            return new IsPositionBeforeCondition(getAttribute(element, "metadataName1"),
                                                 getAttribute(element, "metadataName2"));
        throw new MERuleDefinitionException("Unknown condition element <" + name + "> in rule set [" + ruleSet + "]");
    }

    /**
     * A regular expression finder if the element has the regex attribute, otherwise a finder of the position
     * of an already extracted metadata.
     */
    private PositionFinder getFinder(Element element, String regexAttribute, String metadataAttribute)
        throws MERuleDefinitionException
    {
        if (element.hasAttribute(regexAttribute))
            return new RegexFinder(element.getAttribute(regexAttribute), getBoolean(element, "ignoreCase", false));
        if (element.hasAttribute(metadataAttribute))
            return new MetadataPositionFinder(element.getAttribute(metadataAttribute));
        throw new MERuleDefinitionException("Missing attribute '" + regexAttribute + "' or '" + metadataAttribute
                                            + "' in element <" + element.getTagName() + ">");
    }

    private ValueCondition.ValueSource getValueSource(Element element) throws MERuleDefinitionException
    {
        String value = getAttribute(element, "source");
        try
        {
            return ValueCondition.ValueSource.valueOf(value);
        }
        catch (IllegalArgumentException e)
        {
            throw invalidValue(element, "source", value);
        }
    }

    private int getOccurrence(Element element, String attribute) throws MERuleDefinitionException
    {
        if (!element.hasAttribute(attribute))
            return OccurrenceConstants.FIRST_OCCURRENCE;
        if (element.getAttribute(attribute).equals(LAST_OCCURRENCE_VALUE))
            return OccurrenceConstants.LAST_OCCURRENCE;
        return getInt(element, attribute);
    }

    private static void checkOccurrences(Element element, int fromOccurrence, int toOccurrence)
        throws MERuleDefinitionException
    {
        if (fromOccurrence < 0 || toOccurrence < fromOccurrence)
        {
            throw new MERuleDefinitionException("Invalid occurrences " + fromOccurrence + " to " + toOccurrence
                                                + " in element <" + element.getTagName() + ">");
        }
    }

    private static String getAttribute(Element element, String attribute) throws MERuleDefinitionException
    {
        if (!element.hasAttribute(attribute))
        {
            throw new MERuleDefinitionException("Missing attribute '" + attribute + "' in element <"
                                                + element.getTagName() + ">");
        }
        return element.getAttribute(attribute);
    }

    private static int getInt(Element element, String attribute) throws MERuleDefinitionException
    {
        String value = getAttribute(element, attribute);
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw invalidValue(element, attribute, value);
        }
    }

    private static boolean getBoolean(Element element, String attribute, boolean defaultValue)
        throws MERuleDefinitionException
    {
        if (!element.hasAttribute(attribute))
            return defaultValue;
        String value = element.getAttribute(attribute).trim();
        if (value.equals("true"))
            return true;
        if (value.equals("false"))
            return false;
        throw invalidValue(element, attribute, value);
    }

    private static MERuleDefinitionException invalidValue(Element element, String attribute, String value)
    {
        return new MERuleDefinitionException("Invalid value '" + value + "' of attribute '" + attribute
                                             + "' in element <" + element.getTagName() + ">");
    }

    private static void checkChildCount(Element element, List<Element> children, int min, int max)
        throws MERuleDefinitionException
    {
        if (children.size() < min || children.size() > max)
        {
            String expected = (min == max) ? String.valueOf(min)
                : (max == Integer.MAX_VALUE) ? "at least " + min : min + " to " + max;
            throw new MERuleDefinitionException("Element <" + element.getTagName() + "> has " + children.size()
                                                + " child elements, " + expected + " expected");
        }
    }

    /**
     * The child elements, text and comments left out.
     */
    private static List<Element> getChildElements(Element element)
    {
        List<Element> children = new ArrayList<Element>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
                children.add((Element) child);
        }
        return children;
    }
}
