/*
 * Runs the normal TEF parse and also records a structural copy of each class, taxonomy and
 * category element, for later output through a TEFWriter. Each start of a class, taxonomy or
 * category pushes a NodeCopy onto a stack. Nested tags seen while that copy is open are recorded
 * into the top copy: details, description, the defaults tags and tags the base reader does not
 * recognise. The matching end pops the copy and files it in the shared TEFCopy under the class
 * name or the built Node. Most overrides call the superclass handler first, so the built Node or
 * class name is available when the copy is filed.
 */
package com.seldevia.cis.yvv.internal.taxo.tef.copy;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.internal.taxo.tef.TEFReader;
import com.seldevia.cis.yvv.internal.taxo.tef.constant.TEFTag;
import com.seldevia.cis.yvv.taxo.Node;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Extends {@link TEFReader} to keep a copy of the parsed TEF, which is made available through a {@link TEFWriter}.
 */
public class CopyTEFReader extends TEFReader {
    private final TEFCopy m_tefCopy;
    /**
     * Stack of open node copies with the innermost last. Nesting of class, taxonomy and category
     * elements maps directly onto pushes and pops here.
     */
    private final LinkedList<NodeCopy> m_nodeCopies;
    private final TEFWriter m_tefWriter;

    /**
     * Creates a parser which creates a TEF Writer for the root of the taxonomy builder.
     *
     * @param taxoBuilder       taxonomy builder
     * @param pieConfigurations PIE configurations
     * @throws ConfigurationException TEF parsing error
     */

    public CopyTEFReader(TaxoBuilder taxoBuilder, CISProperties pieConfigurations) throws ConfigurationException {
        super(taxoBuilder, pieConfigurations);
        m_tefCopy = new TEFCopy();
        m_nodeCopies = new LinkedList<NodeCopy>();
        // The writer receives the same TEFCopy that later parse callbacks fill in, together with
        // the taxonomy builder's root.
        m_tefWriter = new TEFWriter(m_tefCopy, taxoBuilder.getRoot());
    }

    /**
     * Returns TEF Writer which has the copy of the TEF.
     *
     * @return TEF Writer
     */

    public TEFWriter getTEFWriter() {
        return m_tefWriter;
    }

    @Override
    protected void start_tef(Attributes attributes) {
        super.start_tef(attributes);

        // TEF-level attributes are stored only when present, because setTEFAttributes asserts a
        // non-empty array. Without attributes the copy's TEF attributes stay null.
        if (attributes.getLength() != 0) {
            m_tefCopy.setTEFAttributes(Attribute.toArray(attributes));
        }
    }

    @Override
    protected void start_class(Attributes attributes) throws SAXException {
        super.start_class(attributes);

        addNodeCopy(attributes);
    }

    @Override
    protected String end_class() {
        String className = super.end_class();

        // The class name returned by the superclass is the key. A later class with the same name
        // replaces the earlier copy in the map.
        copyClass(className);

        return className;
    }

    @Override
    protected void start_details(Attributes attributes) throws SAXException {
        super.start_details(attributes);

        addTagStart(TEFTag.DETAILS.getName(), attributes);
    }

    @Override
    protected void end_details() {
        super.end_details();

        // Details are recorded with null text.
        addTagEnd(TEFTag.DETAILS.getName(), null);
    }

    @Override
    protected void start_description(Attributes attributes) {
        super.start_description(attributes);

        addTagStart(TEFTag.DESCRIPTION.getName(), attributes);
    }

    @Override
    protected void end_description(String description) {
        super.end_description(description);

        addTagEnd(TEFTag.DESCRIPTION.getName(), description);
    }

    /**
     * These handle_ callbacks have no separate end callback, so the tag is opened and closed at
     * once in the current node copy, with null text.
     */
    @Override
    protected void handle_impliedKeywordDefaults(Attributes attributes) throws SAXException {
        super.handle_impliedKeywordDefaults(attributes);

        addSingleTag(TEFTag.IMPLIED_KEYWORD_DEFAULTS.getName(), attributes, null);
    }

    @Override
    protected void handle_keywordDefaults(Attributes attributes) throws SAXException {
        super.handle_keywordDefaults(attributes);

        addSingleTag(TEFTag.KEYWORD_DEFAULTS.getName(), attributes, null);
    }

    @Override
    protected void handle_evidencePropagation(Attributes attributes) throws SAXException {
        super.handle_evidencePropagation(attributes);

        addSingleTag(TEFTag.EVIDENCE_PROPAGATION.getName(), attributes, null);
    }

    @Override
    protected void handle_categoryEvidenceDefaults(Attributes attributes) throws SAXException {
        super.handle_categoryEvidenceDefaults(attributes);

        addSingleTag(TEFTag.CATEGORY_EVIDENCE_DEFAULT.getName(), attributes, null);
    }

    @Override
    protected void start_definition(Attributes attributes) throws SAXException {
        super.start_definition(attributes);

        // Definition and evidence attributes are kept per tag name rather than as sub-tags. An
        // element without attributes records nothing.
        addAdditionalAttributes(TEFTag.DEFINITION.getName(), attributes);
    }

    @Override
    protected void start_evidence(Attributes attributes) throws SAXException {
        super.start_evidence(attributes);

        addAdditionalAttributes(TEFTag.EVIDENCE.getName(), attributes);
    }

    @Override
    protected void start_taxonomy(Attributes attributes) throws SAXException {
        super.start_taxonomy(attributes);

        addNodeCopy(attributes);
    }

    @Override
    protected Taxonomy end_taxonomy() throws SAXException {
        Taxonomy taxonomy = super.end_taxonomy();

        copyTaxoCat(taxonomy);

        return taxonomy;
    }

    @Override
    protected void start_category(Attributes attributes) throws SAXException {
        super.start_category(attributes);

        addNodeCopy(attributes);
    }

    @Override
    protected Category end_category() throws SAXException {
        Category category = super.end_category();

        copyTaxoCat(category);

        return category;
    }

    /**
     * Unrecognised tags are kept in the current node copy. The superclass handler is not called
     * here.
     */
    @Override
    protected void start_undefined(String tagName, Attributes attributes) {
        addTagStart(tagName, attributes);
    }

    @Override
    protected void end_undefined(String tagName, String text) {
        addTagEnd(tagName, text);
    }

    private void addNodeCopy(Attributes attributes) {
        m_nodeCopies.addLast(new NodeCopy(Attribute.toArray(attributes)));
    }

    /**
     * Needs an open node copy: LinkedList.getLast throws NoSuchElementException when the stack is
     * empty.
     */
    private void addSingleTag(String tagName, Attributes attributes, String text) {
        NodeCopy nodeCopy = m_nodeCopies.getLast();
        nodeCopy.addTagStart(tagName, Attribute.toArray(attributes));
        nodeCopy.addTagEnd(tagName, text);
    }

    private void addTagStart(String tagName, Attributes attributes) {
        assert m_nodeCopies.size() != 0 : "No node copy set for tag=" + tagName;

        m_nodeCopies.getLast().addTagStart(tagName, Attribute.toArray(attributes));
    }

    private void addTagEnd(String tagName, String text) {
        assert m_nodeCopies.size() != 0 : "No node copy set for tag=" + tagName;

        m_nodeCopies.getLast().addTagEnd(tagName, text);
    }

    private void addAdditionalAttributes(String tagName, Attributes attributes) {
        // Empty lists are skipped because NodeCopy asserts a non-empty attribute array.
        if (attributes.getLength() == 0) {
            return;
        }

        NodeCopy nodeCopy = m_nodeCopies.getLast();
        nodeCopy.addAdditionalAttributes(tagName, Attribute.toArray(attributes));
    }

    private void copyClass(String className) {
        // Pops the innermost copy, so calls must pair with addNodeCopy. For example, a class
        // inside a taxonomy goes: push T, push C, pop C into the class map, then pop T into the
        // taxonomy/category map.
        m_tefCopy.setClassCopy(className, m_nodeCopies.removeLast());
    }

    private void copyTaxoCat(Node taxoCat) {
        m_tefCopy.setTaxoCatCopy(taxoCat, m_nodeCopies.removeLast());
    }
}
