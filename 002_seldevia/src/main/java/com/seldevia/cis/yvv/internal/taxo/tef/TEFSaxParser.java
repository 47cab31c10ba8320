/*
 * Drives a TEFReader from a SAX parse of a TEF document. parseTEF builds a fresh parser, registers
 * this object as content and error handler and installs the given entity resolver; the parser then
 * calls startElement, characters and endElement in document order. Each start tag is mapped
 * through TEFTag to one start_ or handle_ call on the reader, and each end tag to an end_ call for
 * the tags that have one. Text is gathered in one buffer field between tags, so an instance serves
 * one parse at a time.
 */
package com.seldevia.cis.yvv.internal.taxo.tef;

import com.seldevia.cis.yvv.internal.taxo.tef.constant.TEFTag;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a TEF document with SAX and hands each tag to the matching handler of the TEFReader:
 * start_X/end_X for tags with content, handle_X for the single tags, start_undefined/end_undefined
 * for tags TEFTag does not know.
 */
class TEFSaxParser extends DefaultHandler
{
  private final TEFReader m_tefReader;

  /**
   * Handed to the XMLReader in parseTEF, so it decides how external entities such as a DTD get
   * resolved.
   */
  private final EntityResolver m_entityResolver;

  /**
   * The text read since the last start or end tag; at an end tag, the text of a tag without sub
   * tags.
   */
  private final StringBuilder m_text = new StringBuilder();


  TEFSaxParser(final TEFReader tefReader, final EntityResolver entityResolver)
  {
    m_tefReader = tefReader;
    m_entityResolver = entityResolver;
  }


  /**
   * Parses the TEF source, calling the reader's handlers.
   */
  void parseTEF(final InputSource tefSource)
      throws ParserConfigurationException, SAXException, IOException
  {
    // The default factory is not namespace-aware, so localName may be empty; both handlers
    // dispatch on qName, the tag as written.
    final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    xmlReader.setContentHandler(this);
    // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so only a
    // fatal error stops the parse.
    xmlReader.setErrorHandler(this);
    xmlReader.setEntityResolver(m_entityResolver);
    xmlReader.parse(tefSource);
  }


  @Override
  public void startElement(final String uri, final String localName, final String qName,
                           final Attributes attributes) throws SAXException
  {
    // Clearing here drops text that came before a child tag, so a parent's end sees only the text
    // after its last child.
    m_text.setLength(0);
    // A null tag means TEFTag does not know the name, so the reader gets the raw qName and its
    // attributes.
    final TEFTag tag = TEFTag.parseTefTag(qName);
    if (tag == null)
    {
      m_tefReader.start_undefined(qName, attributes);
      return;
    }
    switch (tag)
    {
      case TEF:
        m_tefReader.start_tef(attributes);
        break;
      case CATEGORY_CLASS:
        m_tefReader.start_class(attributes);
        break;
      case TAXONOMY:
        m_tefReader.start_taxonomy(attributes);
        break;
      case CATEGORY:
        m_tefReader.start_category(attributes);
        break;
      case DESCRIPTION:
        m_tefReader.start_description(attributes);
        break;
      case DETAILS:
        m_tefReader.start_details(attributes);
        break;
      // These tags are read entirely from their attributes here; their end tags fall into the
      // default branch of endElement.
      case KEYWORD_DEFAULTS:
        m_tefReader.handle_keywordDefaults(attributes);
        break;
      case EVIDENCE_PROPAGATION:
        m_tefReader.handle_evidencePropagation(attributes);
        break;
      case CATEGORY_EVIDENCE_DEFAULT:
        m_tefReader.handle_categoryEvidenceDefaults(attributes);
        break;
      case IMPLIED_KEYWORD_DEFAULTS:
        m_tefReader.handle_impliedKeywordDefaults(attributes);
        break;
      case DEFINITION:
        m_tefReader.start_definition(attributes);
        break;
      case EVIDENCE:
        m_tefReader.start_evidence(attributes);
        break;
      case EVIDENCE_SET:
        m_tefReader.start_evidenceSet(attributes);
        break;
      case QUALIFIERS:
        m_tefReader.start_qualifiers(attributes);
        break;
      case QUALIFIER:
        m_tefReader.handle_qualifier(attributes);
        break;
      case KEYWORD:
        m_tefReader.handle_keyword(attributes);
        break;
      case PATTERN:
        m_tefReader.handle_pattern(attributes);
        break;
      case CATEGORY_EVIDENCE:
        m_tefReader.handle_categoryEvidence(attributes);
        break;
      case CATEGORY_LINK:
        m_tefReader.handle_categoryLink(attributes);
        break;
      // The assertion only fires with assertions enabled; otherwise a TEFTag constant missing here
      // is skipped.
      default:
        assert false : "Unhandled TEF tag (" + tag + ")";
        break;
    }
  }


  @Override
  public void endElement(final String uri, final String localName, final String qName)
      throws SAXException
  {
    // For "<description>\n  Europe \n</description>" the text is "Europe"; clearing afterwards
    // keeps it out of the parent's end.
    final String text = m_text.toString().trim();
    m_text.setLength(0);
    final TEFTag tag = TEFTag.parseTefTag(qName);
    if (tag == null)
    {
      m_tefReader.end_undefined(qName, text);
      return;
    }
    // The single tags were handled at their start; the others have an end handler.
    switch (tag)
    {
      case CATEGORY_CLASS:
        m_tefReader.end_class();
        break;
      case TAXONOMY:
        m_tefReader.end_taxonomy();
        break;
      case CATEGORY:
        m_tefReader.end_category();
        break;
      case DESCRIPTION:
        // Of the known tags, only DESCRIPTION's end handler receives the text.
        m_tefReader.end_description(text);
        break;
      case DETAILS:
        m_tefReader.end_details();
        break;
      case DEFINITION:
        m_tefReader.end_definition();
        break;
      case EVIDENCE:
        m_tefReader.end_evidence();
        break;
      case EVIDENCE_SET:
        m_tefReader.end_evidenceSet();
        break;
      // TEF and the single tags have no end handler.
      default:
        break;
    }
  }


  @Override
  public void characters(final char[] ch, final int start, final int length)
  {
    // SAX may deliver one run of text in several calls, so the pieces are appended rather than
    // replaced.
    m_text.append(ch, start, length);
  }
}
