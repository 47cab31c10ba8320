package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.internal.buffer.TextBufferFactory;
import com.seldevia.cis.yvv.internal.extraction.TextAppenderImpl;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.emc.documentum.fs.datamodel.core.ObjectIdentity;
import com.emc.documentum.fs.datamodel.core.properties.PropertySet;

import java.io.File;
import java.nio.CharBuffer;

/**
 * This class contains tests for content processing using dftxml
 */
public class TestDfcDftxmlExtractor extends ServiceTestCase
{
  /**
   * Constructor
   */
  public TestDfcDftxmlExtractor()
  {
    super(false);
  } // TestDfcDftxmlExtractor()

  /**
   * Run an extractor test on a document
   *
   * @throws Exception if this test fails
   */
  public void testExtractDocument() throws Exception
  {
    CISProperties properties = new CISProperties();
    // Create a centerstage
    UtilCenterStage utilCenterStage = new UtilCenterStage(properties);
    // Check if the space exists
    // If it exists, delete it (maybe there were some leftovers from a previous run)
    // Then create a new one
    if (UtilCenterStage.existSpace(getClass().getSimpleName(), properties))
      utilCenterStage.deleteSpace(getClass().getSimpleName());
    // Every test uses the class's simple name as the space name. Tests in this class therefore
    // share one space and must not run concurrently against the same repository. Any leftover
    // space is removed first so createSpace starts clean.
    ObjectIdentity spaceObjectId = utilCenterStage.createSpace(getClass().getSimpleName());
    // The try starts only after the space exists, so the finally block always has a space to
    // delete.
    try
    {
      File documentFile = getResources().getTestFile("comments.txt");

      // Create the document
      ObjectIdentity documentId = utilCenterStage.createDocument(spaceObjectId, "document", "crtext", documentFile);

      // Create comments
      utilCenterStage.createComment(documentId, "Un premier commentaire");
      // The Unicode escape keeps the accented character independent of the source file encoding.
      // The extracted text is compared against the reference, so this comment text must match it.
      utilCenterStage.createComment(documentId, "Un deuxi\u00E8me commentaire");

      // Run the extractor and check its result
      checkExtraction(documentId, documentFile.getName());
    }
    finally
    {
      // Clean up
      utilCenterStage.deleteSpace(spaceObjectId);
    }
  } // testExtractDocument()

  /**
   * Run an extractor test on a blog and a post
   *
   * @throws Exception if this test fails
   */
  public void testExtractBlog() throws Exception
  {
    CISProperties properties = new CISProperties();
    // Create a centerstage
    UtilCenterStage utilCenterStage = new UtilCenterStage(properties);
    // Check if the space exists
    // If it exists, delete it (maybe there were some leftovers from a previous run)
    // Then create a new one
    if (UtilCenterStage.existSpace(getClass().getSimpleName(), properties))
      utilCenterStage.deleteSpace(getClass().getSimpleName());
    ObjectIdentity spaceObjectId = utilCenterStage.createSpace(getClass().getSimpleName());
    try
    {
      File blogFile = getResources().getTestFile("blog.xhtml");

      // Create the blog
      ObjectIdentity blogId = utilCenterStage.createBlog(spaceObjectId, "myblog", blogFile);

      File postFile = getResources().getTestFile("post.xhtml");

      // Create the post
      ObjectIdentity postId = utilCenterStage.createBlogPost(blogId, "mypost", postFile);

      // Create comments
      utilCenterStage.createComment(postId, "comment on the post");

      // Check blog extraction
      checkExtraction(blogId, "blog");

      // Check post extraction
      checkExtraction(postId, "post");
    }
    finally
    {
      utilCenterStage.deleteSpace(spaceObjectId);
    }
  } // testExtractBlog()

  /**
   * Run an extractor test on a wiki
   *
   * @throws Exception if this test fails
   */
  public void testExtractWiki() throws Exception
  {
    CISProperties properties = new CISProperties();
    // Create a centerstage
    UtilCenterStage utilCenterStage = new UtilCenterStage(properties);
    // Check if the space exists
    // If it exists, delete it (maybe there were some leftovers from a previous run)
    // Then create a new one
    if (UtilCenterStage.existSpace(getClass().getSimpleName(), properties))
      utilCenterStage.deleteSpace(getClass().getSimpleName());
    ObjectIdentity spaceObjectId = utilCenterStage.createSpace(getClass().getSimpleName());
    try
    {
      File wikiFile = getResources().getTestFile("wiki.xul");

      // Create the wiki
      ObjectIdentity wikiId = utilCenterStage.createWiki(spaceObjectId, "mywiki", wikiFile);

      // Create comments
      utilCenterStage.createComment(wikiId, "comment on the wiki");

      // Check wiki extraction
      checkExtraction(wikiId, "wiki");
    }
    finally
    {
      utilCenterStage.deleteSpace(spaceObjectId);
    }
  } // testExtractWiki()

  /**
   * Run an extractor test on a discussion and a topic
   *
   * @throws Exception if this test fails
   */
  public void testExtractDiscussion() throws Exception
  {
    CISProperties properties = new CISProperties();
    // Create a centerstage
    UtilCenterStage utilCenterStage = new UtilCenterStage(properties);
    // Check if the space exists
    // If it exists, delete it (maybe there were some leftovers from a previous run)
    // Then create a new one
    if (UtilCenterStage.existSpace(getClass().getSimpleName(), properties))
      utilCenterStage.deleteSpace(getClass().getSimpleName());
    ObjectIdentity spaceObjectId = utilCenterStage.createSpace(getClass().getSimpleName());
    try
    {
      File discussionFile = getResources().getTestFile("discussion.xhtml");

      // Create the discussion
      ObjectIdentity discussionId = utilCenterStage.createDiscussion(spaceObjectId, "mydiscussion", discussionFile);

      File topicFile = getResources().getTestFile("topic.xhtml");

      // Create the topic
      ObjectIdentity topicId = utilCenterStage.createDiscussionTopic(discussionId, "mytopic", topicFile);

      // Create comments
      utilCenterStage.createComment(topicId, "Reply to a discussion");

      // Check discussion extraction
      checkExtraction(discussionId, "discussion");

      // Check topic extraction
      checkExtraction(topicId, "topic");
    }
    finally
    {
      utilCenterStage.deleteSpace(spaceObjectId);
    }
  } // testExtractDiscussion()

  /**
   * Run an extractor test on a datatable row
   *
   * @throws Exception if this test fails
   */
  public void testExtractDatatable() throws Exception
  {
    CISProperties properties = new CISProperties();
    // Create a centerstage
    UtilCenterStage utilCenterStage = new UtilCenterStage(properties);
    // Check if the space exists
    // If it exists, delete it (maybe there were some leftovers from a previous run)
    // Then create a new one
    if (UtilCenterStage.existSpace(getClass().getSimpleName(), properties))
      utilCenterStage.deleteSpace(getClass().getSimpleName());
    ObjectIdentity spaceObjectId = utilCenterStage.createSpace(getClass().getSimpleName());
    try
    {
      // Create the datatable
      ObjectIdentity datatableId = utilCenterStage.createDatatable(spaceObjectId, "datatable");
      // The row type is read from the created datatable because rows must be created with that
      // datatable's own type.
      String rowType = utilCenterStage.getDatatableRowType(datatableId);
      PropertySet properties1 = new PropertySet();
      properties1.set("column_1", "my value");

      // Create the datatable row
      ObjectIdentity rowId = utilCenterStage.createDatatableRow(datatableId, "my name", rowType, properties1);

      // Check the row
      checkExtraction(rowId, "row");
    }
    finally
    {
      utilCenterStage.deleteSpace(spaceObjectId);
    }
  } // testExtractDatatable()

  /**
   * Utility method that allows to run the dftxml extractor of a repository object
   *
   * @param objectId     the object to extract
   * @param expectedRef  the name of the reference file in the test directory
   * @throws Exception if the extraction failed
   */
  private void checkExtraction(ObjectIdentity objectId, String expectedRef) throws Exception
  {
    CISProperties properties = new CISProperties();
    // Prepare all the objects needed for extraction
    DfcContentFactory contentFactory = new DfcContentFactory(properties);
    // Each check builds and initializes its own factory, then deinitializes it in the finally
    // block. Separate checks therefore share no session or factory state.
    contentFactory.initialize(null);
    ContentSession contentSession = contentFactory.createSession();
    try
    {
      DfcRepositoryContentId contentId = (DfcRepositoryContentId)contentFactory.createContentId(objectId.getValueAsString());
      DfcDocHandle docHandle = new DfcDocHandle(contentId, "Docset", DocsetConfiguration.NO_ANALYSIS, Language.UNKNOWN);
      // The handle is refreshed with this session and factory before an extractor is requested
      // from it.
      docHandle.refresh(contentSession, contentFactory);
      DocContentReader docReader = new DocContentReader(properties);
      // Get the dftxml extractor
      DocExtractor extractor = docHandle.getDocExtractor(contentSession, docReader, contentFactory);
      // Any other extractor type fails the test here, before extraction runs.
      if (!(extractor instanceof DfcDftxmlExtractor))
        fail("FtXml extractor expected: " + extractor);
      // The buffer holds up to 10240 characters of extracted text, so the reference outputs must
      // fit in that size.
      CharBuffer content = new TextBufferFactory().create(10240);
      TextAppender extractionResult = new TextAppenderImpl(content);
      extractionResult.reset();
      // Run the extraction
      ProcessingStatus status = extractor.extract(extractionResult);
      // A failed status does not fail the test by itself. The cause is only printed, and the
      // reference comparison below decides the result.
      Throwable cause = status.getCause();
      if (cause != null) // Dump fault cause in report
        cause.printStackTrace();
      // Check the result
      content.position(0);
      String extracted = content.toString();
      UtilTest.assertEqualRef(expectedRef, extracted, getResources());
    }
    finally
    {
      // The session is released before its factory is deinitialized.
      contentSession.release();
      contentFactory.deInitialize();
    }
  } // checkExtraction()

} // Class TestDfcDftxmlExtractor
