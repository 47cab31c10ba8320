package com.seldevia.cis.yvv.internal.taxo.tef.copy;

import com.seldevia.cis.yvv.internal.taxo.tef.constant.TEFAttribute;
import com.seldevia.cis.yvv.internal.taxo.tef.constant.TEFTag;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.atom.KeywordAtom;
import com.seldevia.cis.yvv.taxo.atom.PatternAtom;
import com.seldevia.cis.yvv.taxo.atom.PhraseAtom;
import com.seldevia.cis.yvv.taxo.atom.WeightedAtom;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.Qualifier;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;
import com.seldevia.cis.yvv.taxo.expression.AndExpression;
import com.seldevia.cis.yvv.taxo.expression.BooleanConstantExpression;
import com.seldevia.cis.yvv.taxo.expression.CategoryRefExpression;
import com.seldevia.cis.yvv.taxo.expression.CloseCategoryRefExpression;
import com.seldevia.cis.yvv.taxo.expression.Community;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.expression.NotExpression;
import com.seldevia.cis.yvv.taxo.expression.OrExpression;
import com.seldevia.cis.yvv.taxo.expression.SumExpression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This class provides operation for writing a complete TEF document.
 */
public class TEFWriter implements TaxoTreeVisitor<Integer, Object>
{

    /** TEF copy object. */
    private final TEFCopy m_tefCopy;

    /** A root of taxonomy tree. Used for browsing a taxonomy trees. */
    private final Root m_root;

    /** Java writer for outputting a complete TEF file. */
    private Writer m_tefWriter;

    /**
     * Weight of the atom currently being written. It is set for each
     * weighted atom before its atom is written.
     */
    private int m_atomWeight;


    /**
     * Constructor. Creates an object for copying a TEF document.
     *
     * @param tefCopy a TEF copy object based on the original (copied) TEF
     * document
     * @param root a root of taxonomy tree
     */
    TEFWriter(TEFCopy tefCopy, Root root)
    {
        assert tefCopy != null;
        assert root != null;

        // Init
        m_tefCopy = tefCopy;
        m_root = root;
    }


    /**
     * Outputs a complete TEF file using the passed TEF writer.
     *
     * @param tefWriter a writer used for outputting a TEF file
     * @throws IOException if an I/O error occurs
     */
    public void writeTEF
        (Writer tefWriter)
        throws IOException
    {
        // Init
        m_tefWriter = tefWriter;

        // Writes a complete TEF file
        writeHeader();
        writeClasses();
        writeTaxonomies();
        writeFooter();
    }


    /**
     * Writes a TEF file header. A TEF file header consists of tag <tef> with
     * defined XML namespaces.
     *
     * @throws IOException if an I/O error occurs
     */
    private void
        writeHeader
        ()
        throws IOException
    {
        // Writes a header start tag
        write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        write("\n<tef");

        // Writes default namespace for XML schema instance
        write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");

        Attribute[] tefAttributes = m_tefCopy.getTEFAttributes();
        // Writes copied attributes in case they were copied
        if (tefAttributes != null)
        {
            writeAttributes(tefAttributes);
        }
        else
        {
            // Write the default noNamespaceSchemaLocation attribute for
            // standard TEF files
            write(" xsi:noNamespaceSchemaLocation=\"http://emc.com/SYMBOLIC/TefSchema10/\"");

        }

        // End of header tag
        write(">");
    }


    /**
     * Writes compiled classes to TEF file.
     *
     * @throws IOException if an I/O error occurs
     */
    private void
        writeClasses
        ()
        throws IOException
    {
        // Init
        List<String> classNames = new ArrayList<String>
            (m_tefCopy.getClassNames());
        Collections.sort(classNames);

        // Write classes
        for (String className : classNames)
        {
            writeClass(className);
        }
    }


    /**
     * Writes a compiled category class.
     *
     * @param className a category class name
     *
     * @throws IOException if an I/O error occurs
     */
    private void
        writeClass
        (String className)
        throws IOException
    {
        // Init
        NodeCopy classCopy;

        // Write a class header
        write("\n<" + TEFTag.CATEGORY_CLASS);

        // Write attributes from copy
        classCopy = m_tefCopy.getClassCopy(className);
        writeAttributes(classCopy.getAttributes());

        // Close a class header
        write(">");

        writeTags(classCopy.getTags(), 1);

        // Write a class footer
        write("\n</" + TEFTag.CATEGORY_CLASS + ">");
    }


    /**
     * Writes a taxonomy definitions. The method browse and write a taxonomy
     * tree.
     */
    private void
        writeTaxonomies
        ()
        throws IOException
    {
        // Browse and write a taxonomy tree
        try
        {
            m_root.accept(this, 0);
        }
        catch(VisitorException e)
        {
            // Propagate the failure so that an incomplete file is not
            // reported as written
            throw new IOException("Unable to write taxonomies", e);
        }
    }


    /**
     * Writes a TEF file footer.
     *
     * @throws IOException if an I/O error occurs
     */
    private void
        writeFooter
        ()
        throws IOException
    {
        // Writes a footer end tag
        write("\n</tef>");
    }


    /**
     * Writes a root of taxonomy tree.
     *
     * @param root a taxonomy tree root
     * @throws VisitorException if the visitor encountered an error
     */
    public Object
        visitRoot
        (Root root, Integer indentation)
        throws VisitorException
    {
        for (Taxonomy taxo : root.getTaxonomies())
        {
            taxo.accept(this, indentation);
        }
        return null;
    }


    /**
     * Writes a taxonomy.
     *
     * @param taxonomy a taxonomy to write
     *
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitTaxonomy
        (Taxonomy taxonomy, Integer indentation)
        throws VisitorException
    {
        // Init
        NodeCopy taxoCopy;

        try
        {
            // Writes a taxonomy header
            writeIndentation(indentation);
            write("<" + TEFTag.TAXONOMY);

            // Write copied taxonomy attributes
            taxoCopy = m_tefCopy.getTaxoCatCopy(taxonomy);
            writeAttributes(taxoCopy.getAttributes());

            // Close the taxonomy header and write copied tags
            write(">");
            writeTags(taxoCopy.getTags(), indentation + 1);

            // Write a taxonomy definition
            Attribute[] definitionAttributes = taxoCopy.
                    getAddAdditionalAttributes(TEFTag.DEFINITION.getName());
            QualifierSet qualifierSet = taxonomy.getReference()
                    .getQualifierSet();

            boolean showDefinitions = (qualifierSet != null
                    && !qualifierSet.getQualifiers().isEmpty());

            if (definitionAttributes != null || showDefinitions)
            {
                writeIndentation(indentation + 1);
                write("<" + TEFTag.DEFINITION);

                // Write attributes from copy
                if (definitionAttributes != null)
                {
                    writeAttributes(definitionAttributes);
                }

                // Write qualifiers
                if (showDefinitions)
                {
                    write(">");
                    writeQualifiers(qualifierSet, indentation + 2);
                    writeIndentation(indentation + 1);
                    write("</" + TEFTag.DEFINITION + ">");
                }
                else
                {
                    write("/>");
                }
            }

            // Write children categories
            for (Category category : taxonomy.getCategories())
            {
                category.accept(this, indentation + 1);
            }

            // Write a taxonomy footer
            writeIndentation(indentation);
            write("</" + TEFTag.TAXONOMY + ">");

            // Done
            return null;
        }
        catch(IOException e)
        {
            throw new VisitorException(e);
        }
    }


    /**
     * Writes a category.
     *
     * @param category a category to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitCategory
        (Category category, Integer indentation)
        throws VisitorException
    {
        // Init
        NodeCopy catCopy;

        try
        {
            // Write category header
            writeIndentation(indentation);
            write("<" + TEFTag.CATEGORY);

            // Write copied category attributes
            catCopy = m_tefCopy.getTaxoCatCopy(category);
            writeAttributes(catCopy.getAttributes());

            // Close the category header and write copied tags
            write(">");
            writeTags(catCopy.getTags(), indentation + 1);

            // Write category definition
            writeIndentation(indentation + 1);
            write("<" + TEFTag.DEFINITION);
            write(" " + TEFAttribute.CANDIDATE_THRESHOLD + "=\"").
                write(category.getCandidateThreshold()).write("\"");
            write(" " + TEFAttribute.ON_TARGET_THRESHOLD + "=\"").
                write(category.getOnTargetThreshold()).write("\"");
            if (category.getLanguage() != null)
            {
                write(" " + TEFAttribute.KEYWORD_LANGUAGE + "=\"").
                    write(category.getLanguage().getCode()).write("\"");
            }

            write(">");

            // Write expressions (evidences). Write only top-level expression.
            // Inner expressions are written as expression's components.
            Expression exp = category.getExpression();
            writeEvidence(exp, catCopy, indentation + 2);

            // Write qualifiers
            QualifierSet qualifierSet = category.getReference()
                    .getQualifierSet();
            writeQualifiers(qualifierSet, indentation + 2);

            // Write category definition footer
            writeIndentation(indentation + 1);
            write("</" + TEFTag.DEFINITION + ">");

            // Write children subcategories
            for (Category subCategory : category.getSubcategories())
            {
                subCategory.accept(this, indentation + 1);
            }

            // Write category footer
            writeIndentation(indentation);
            write("</" + TEFTag.CATEGORY + ">");

            // Done
            return null;
        }
        catch(IOException e)
        {
            throw new VisitorException(e);
        }
    }


    /**
     * Writes a OR expression.
     *
     * @param orExpression a OR expression to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object visitOrExpression
        (OrExpression orExpression, Integer indentation)
        throws VisitorException
    {
        // Browse and write both operands
        orExpression.getOperand1().accept(this, indentation);
        orExpression.getOperand2().accept(this, indentation);
        return null;
    }


    /**
     * Writes an AND expression.
     *
     * @param andExpression an AND expression to write.
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitAndExpression
        (AndExpression andExpression, Integer indentation)
        throws VisitorException
    {
        assert false : "Not implemented";
        return null;
    }


    /**
     * Writes sum of nested expressions.
     *
     * @param sumExpression a sum expression to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitSumExpression
        (SumExpression sumExpression, Integer indentation)
        throws VisitorException
    {
        // Browse and write subexpressions components
        sumExpression.getOperand1().accept(this, indentation);
        sumExpression.getOperand2().accept(this, indentation);
        return null;
    }


    /**
     * Writes a NOT expression.
     *
     * @param notExpression a NOT expression to write.
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitNotExpression
        (NotExpression notExpression, Integer indentation)
        throws VisitorException
    {
        assert false : "Not implemented";
        return null;
    }


    /**
     * Visits a Boolean constant. Nothing is written for it.
     *
     * @param booleanConstantExpression a Boolean constant expression
     * @throws VisitorException if the visitor encountered an error
     */
    public Object
        visitBooleanConstantExpression
        (BooleanConstantExpression booleanConstantExpression, Integer indentation)
        throws VisitorException
    {
        return null;
    }


    /**
     * Writes close-category reference as an evidence set with a category
     * evidence named "@parent" or "@child".
     *
     * @param closeCategoryRefExpression a close-category reference expression
     * to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitCloseCategoryRefExpression
        (CloseCategoryRefExpression closeCategoryRefExpression,
                Integer indentation)
        throws VisitorException
    {
        try
        {
            // Write category ref header

            writeIndentation(indentation);
            write("<" + TEFTag.EVIDENCE_SET + ">");

            String categoryRefType = closeCategoryRefExpression.getType() ==
                CloseCategoryRefExpression.CloseCatRefType.PARENT?
                        "@parent": "@child";
            // Write categpry ref attributes
            // Write category ref
            writeIndentation(indentation + 1);
            write("<" + TEFTag.CATEGORY_EVIDENCE);
            write(" " + TEFAttribute.NAME + "=\"").
                write(categoryRefType).write("\"");
            write(" " + TEFAttribute.CONFIDENCE + "=\"").
                write(closeCategoryRefExpression.getWeight()).write("\"");
            // Write category footer
            write("/>");

            // Write category ref footer
            writeIndentation(indentation);
            write("</" + TEFTag.EVIDENCE_SET + ">");

            // Done
            return null;
        }
        catch(IOException e)
        {
            throw new VisitorException(e);
        }
    }

    /**
     * Writes category reference as an evidence set with a category evidence
     * named by the referenced category.
     *
     * @param categoryRefExpression a category-ref expression to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitCategoryRefExpression
        (CategoryRefExpression categoryRefExpression, Integer indentation)
        throws VisitorException
    {
        try
        {
            // Write category ref header

            writeIndentation(indentation);
            write("<" + TEFTag.EVIDENCE_SET + ">");

            String categoryRefType = categoryRefExpression.getReferencedCategory()
                .getName();
            // Write categpry ref attributes
            // Write category ref
            writeIndentation(indentation + 1);
            write("<" + TEFTag.CATEGORY_EVIDENCE);
            write(" " + TEFAttribute.NAME + "=\"").
                write(categoryRefType).write("\"");
            write(" " + TEFAttribute.CONFIDENCE + "=\"").
                write(categoryRefExpression.getWeight()).write("\"");
            // Write category footer
            write("/>");

            // Write category ref footer
            writeIndentation(indentation);
            write("</" + TEFTag.EVIDENCE_SET + ">");

            // Done
            return null;
        }
        catch(IOException e)
        {
            throw new VisitorException(e);
        }
    }

    /**
     * Writes community as an evidence set of its weighted atoms.
     *
     * @param community a community to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitCommunity
        (Community community, Integer indentation)
        throws VisitorException
    {
        try
        {
            // Write community header
            writeIndentation(indentation);
            write("<" + TEFTag.EVIDENCE_SET + ">");

            // Write weighted atoms
            for (WeightedAtom weightedAtom : community.getWeightedAtoms())
            {
                weightedAtom.accept(this, indentation + 1);
            }

            // Write community footer
            writeIndentation(indentation);
            write("</" + TEFTag.EVIDENCE_SET + ">");

            // Done
            return null;
        }
        catch(IOException e)
        {
            throw new VisitorException(e);
        }
    }


    /**
     * Writes weighted atom. The atom is written with the weight as its
     * confidence; a required atom gets the confidence -22.
     *
     * @param weightedAtom a weighted atom to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitWeightedAtom
        (WeightedAtom weightedAtom, Integer indentation)
        throws VisitorException
    {
        // Init weight, used when writing atoms
        m_atomWeight = weightedAtom.isRequired()?
            -22: weightedAtom.getWeight();

        // Write atom
        weightedAtom.getAtom().accept(this, indentation);

        // Done
        return null;
    }


    /**
     * Writes a keyword atom.
     *
     * @param keywordAtom a keyword atom to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitKeywordAtom
        (KeywordAtom keywordAtom, Integer indentation)
        throws VisitorException
    {
        try
        {
            // Write keyword atom header
            writeIndentation(indentation);
            write("<" + TEFTag.KEYWORD);

            // Write keyword atom attributes
            write(" " + TEFAttribute.NAME + "=\"").
                write(escapeXml(String.valueOf(keywordAtom.getKeyword()))).write("\"");
            write(" " + TEFAttribute.CONFIDENCE + "=\"").
                write(m_atomWeight).write("\"");
            write(" " + TEFAttribute.STEM + "=\"").
                write(keywordAtom.isStemmingEnabled()).write("\"");

            // Write keyword atom footer
            write("/>");

            // Done
            return null;
        }
        catch(IOException e)
        {
            throw new VisitorException(e);
        }
    }


    /**
     * Writes a phrase atom as a keyword tag with phrase order and proximity
     * attributes.
     *
     * @param phraseAtom a phrase atom to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object
        visitPhraseAtom
        (PhraseAtom phraseAtom, Integer indentation)
        throws VisitorException
    {
        try
        {
            // Write phrase atom header
            writeIndentation(indentation);
            write("<" + TEFTag.KEYWORD);

            // Write phrase atom attributes
            write(" " + TEFAttribute.NAME + "=\"").
                write(escapeXml(phraseAtom.getPhrase())).write("\"");
            write(" " + TEFAttribute.CONFIDENCE + "=\"").
                write(m_atomWeight).write("\"");
            write(" " + TEFAttribute.STEM + "=\"").
                write(phraseAtom.isStemmingEnabled()).write("\"");
            write(" " + TEFAttribute.PHRASE_ORDER_EXACT + "=\"").
                write(phraseAtom.isOrdered()).write("\"");
            write(" " + TEFAttribute.PHRASE_PROXIMITY + "=\"").
                write(phraseAtom.getProximity()).write("\"");

            // Write phrase atom footer
            write("/>");

            // Done
            return null;
        }
        catch(IOException e)
        {
            throw new VisitorException(e);
        }
    }


    /**
     * Writes a pattern atom.
     *
     * @param patternAtom a pattern atom to write
     * @throws VisitorException if an I/O error occurs
     */
    public Object visitPatternAtom
        (PatternAtom patternAtom, Integer indentation)
        throws VisitorException
    {
        try
        {
            // Write keyword pattern header
            writeIndentation(indentation);
            write("<" + TEFTag.KEYWORD);

            // Write keyword pattern attributes
            write(" " + TEFAttribute.NAME + "=\"").
                write(escapeXml(patternAtom.getName())).write("\"");
            write(" " + TEFAttribute.CONFIDENCE + "=\"").
                write(m_atomWeight).write("\"");

            // Write pattern atom footer
            write("/>");

            // Done
            return null;
        }
        catch(IOException e)
        {
            throw new VisitorException(e);
        }
    }


    /**
     * Writes passed attributes.
     *
     * @param attributes a collection of attributes to write
     *
     * @throws IOException if an I/O error occurs
     */
    private void
        writeAttributes
        (Attribute[] attributes)
        throws IOException
    {
        for (Attribute attribute : attributes)
        {
            write(" ").write(attribute.getName()).write("=\"").
                write(attribute.getValue()).write("\"");
        }
    }


    /**
     * Writes tags according their tree hierarchy.
     *
     * @param tags an hierarchical collection of tags to write
     * @throws IOException if an I/O error occurs
     */
    private void
        writeTags
        (Iterable<Tag> tags, int indentation)
        throws IOException
    {
        for (Tag tag : tags)
        {
            writeTag(tag, indentation);
        }
    }


    /**
     * Writes a tag and its hierarchy of subtags.
     *
     * @param tag a tag to write
     *
     * @throws IOException if an I/O error occurs
     */
    private void
        writeTag
        (Tag tag, int indentation)
        throws IOException
    {
        // Writes a tag header
        writeIndentation(indentation);
        write("<").write(tag.getName());

        // Writes attributes from copy
        writeAttributes(tag.getAttributes());

        // Writes complete (non-empty tag) if necessary
        if (tag.hasSubTags() || tag.hasText())
        {
            write(">");

            // Writes tag text if any
            if (tag.hasText())
            {
                write(tag.getText());
            }

            // Writes tags subtags
            for (Tag subTag : tag.getSubTags())
            {
                writeTag(subTag, indentation + 1);
            }

            // Write the footer of complete tag
            if (tag.hasSubTags())
            {
                writeIndentation(indentation);
            }

            write("</").write(tag.getName()).write(">");
        }
        // Write empty tag
        else
        {
            write("/>");
        }
    }


    /**
     * Writes a new line including indentation.
     *
     * @param indentation indentation of the written line. Should be greater or
     * equal to 0.
     *
     * @throws IOException if an I/O error occurs
     */
    private void
        writeIndentation
        (int indentation)
        throws IOException
    {
        // Write a new line
        write('\n');

        // Write indentation
        for (int i = 0; i < indentation; i++)
        {
            write('\t');
        }
    }

    /**
     * Writes expression-based evidence.
     *
     * @param exp an evidence expression
     * @param nodeCopy a node copy
     * @param indentation indentation of the written line. Should be greater or
     * equal to 0.
     *
     * @throws VisitorException if the visitor encountered an error
     * @throws IOException if an I/O error occurs
     */
    private void writeEvidence
        (Expression exp, NodeCopy nodeCopy, int indentation)
        throws VisitorException, IOException
    {
        if (exp == null)
        {
            return;
        }

        // Write evidence header
        writeIndentation(indentation);
        write("<evidence");

        // Write attributes from copy
        Attribute[] evidenceAttributes = nodeCopy
                .getAddAdditionalAttributes(TEFTag.EVIDENCE.getName());
        if (evidenceAttributes != null)
        {
            writeAttributes(evidenceAttributes);
        }
        write(">");

        // Write evidence nested expressions
        exp.accept(this, indentation + 1);

        // Write evidence footer
        writeIndentation(indentation);
        write("</evidence>");
    }


    /**
     * Writes qualifiers / constraints of a reference.
     *
     * @param qualifierSet a qualifier set which qualifiers to write
     * @param indentation indentation of the written line. Should be greater or
     * equal to 0.
     *
     * @throws IOException if an I/O error occurs
     */
    private void writeQualifiers
        (QualifierSet qualifierSet, int indentation)
        throws IOException
    {
        // Return right away out if the passed qualifier set is not
        // valid or should not be written
        if (qualifierSet == null
                || qualifierSet.getQualifiers().isEmpty())
        {
            return;
        }

        writeIndentation(indentation);
        write("<qualifiers>");
        for (Qualifier qualifier : qualifierSet.getQualifiers())
        {
            writeIndentation(indentation + 1);
            write("<qualifier tag=\"").write(qualifier.getProperty()).write(
                    "\"");
            write(" operation=\"").write(
                    qualifier.getOperation().toString().toLowerCase(Locale.ENGLISH)).write("\"");
            String value = qualifier.getValue();
            value = (value == null) ? "" : value;
            write(" value=\"").write(value).write("\"/>");
        }

        // Write the qualifier evaluation policy
        writeIndentation(indentation + 1);
        write("<qualifier tag=\"").write("qualifiers_evaluation_policy")
            .write("\"");
        write(" operation=\"").write(Qualifier.Operation.EQUAL.getName())
            .write("\"");
        write(" value=\"").write(qualifierSet.getEvaluationPolicy().getName())
            .write("\"/>");

        writeIndentation(indentation);
        write("</qualifiers>");
    }
    /**
     * Writes a Java object to TEF. An object is transformed to String first.
     *
     * @param object an object to write
     *
     * @throws IOException if an I/O error occurs
     */
    private TEFWriter
        write
        (Object object)
        throws IOException
    {
        // Write object
        m_tefWriter.write(object.toString());
        return this;
    }


    /**
     * Escapes XML special characters of a text used as an attribute value.
     *
     * @param text a text to escape
     * @return the escaped text
     */
    private static String escapeXml(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
