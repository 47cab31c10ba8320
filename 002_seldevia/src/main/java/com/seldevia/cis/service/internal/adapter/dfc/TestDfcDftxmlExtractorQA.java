/*
 * QA tests that build content in a repository space, extract text from each object and compare it
 * with stored reference text. Each test removes any space left under the class's simple name,
 * creates a fresh one, and deletes it in a finally block. Blogs, discussions, wikis or attached
 * documents are added through the UtilCenterStage helper, and their comments are created before
 * the first extraction. checkExtraction then opens its own content factory and session for one
 * object, requires a DfcDftxmlExtractor, extracts into a character buffer and asserts the text
 * against a reference file.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.ServiceQATestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.internal.buffer.TextBufferFactory;
import com.seldevia.cis.yvv.internal.extraction.TextAppenderImpl;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.emc.documentum.fs.datamodel.core.ObjectIdentity;

import java.io.File;
import java.nio.CharBuffer;

public class TestDfcDftxmlExtractorQA extends ServiceQATestCase {
  
  public TestDfcDftxmlExtractorQA() {
    super(false);
  }
  
  /*
   * Test the documents attached to blogs, discussions and wikis
   */
  public void testExtractAttachedDocument() throws Exception
  { 
    // Create a UT Center Stage Helper
    CISProperties properties = new CISProperties();
    // The same properties object is used by the static existence check below, so the check and the
    // helper's calls look at the same repository settings.
    UtilCenterStage utCS = new UtilCenterStage(properties);
    
    // First,  create the space 
    boolean exist = UtilCenterStage.existSpace(this.getClass().getSimpleName(), properties);
    // A space with this name can remain if an earlier run ended before its finally block, so it is
    // removed by name before a new one is created.
    if (exist == true) {
      utCS.deleteSpace(this.getClass().getSimpleName());
    }
    // The space is created outside the try, so the finally block only runs, and deletes by id,
    // once a space really exists.
    ObjectIdentity spaceId = utCS.createSpace(this.getClass().getSimpleName());
    
    try {
      // Add two comments for each attached document.
      
      // Blog attachments 1 / 2
      File blog1 = getResources().getTestFile("blog_Janis_Joplin/Attachment_blog_JanisJoplin.htm");
      // Each attachment is created in the space and then gets exactly two comments, so the
      // extracted text is checked on documents that carry comments.
      ObjectIdentity blog1Id = utCS.createDocument(spaceId, "JANIS JOPLIN LYRICS - Mississippi River", "crtext", blog1);
      utCS.createComment(blog1Id, "First comment on the song Mississippi River");
      utCS.createComment(blog1Id, "Second comment on the song Mississippi River");
      
      File blog2 = getResources().getTestFile("blog_Janis_Joplin/Attachment_post_JJ_earlyLife.htm");
      ObjectIdentity blog2Id = utCS.createDocument(spaceId, "JANIS JOPLIN LYRICS - Summertime", "crtext", blog2);
      utCS.createComment(blog2Id, "First comment on the song Summertime");
      utCS.createComment(blog2Id, "Second comment on the song Summertime");
      
    
      // Discussion attachments 1 / 2
      File discussion1 = getResources().getTestFile("discussion_James_Blunt/Attachment_Discussion_JamesBlunt.pdf");
      ObjectIdentity discussion1Id = utCS.createDocument(spaceId, "Same mistake", "crtext", discussion1);
      utCS.createComment(discussion1Id, "First comment on the song Same mistake");
      utCS.createComment(discussion1Id, "Second comment on the song Same mistake");
      
      File discussion2 = getResources().getTestFile("discussion_James_Blunt/Attachment_Topic_JB_career.pdf");
      ObjectIdentity discussion2Id = utCS.createDocument(spaceId, "You are beautiful", "crtext", discussion2);
      utCS.createComment(discussion2Id, "First comment on the song You are beautiful");
      utCS.createComment(discussion2Id, "Second comment on the song You are beautiful");
    
      // Wiki attachments 1 / 2 + Image
      File page1 = getResources().getTestFile("wiki_Ben_Harper/Attachment_Wiki_BenHarper.txt");
      ObjectIdentity page1Id = utCS.createDocument(spaceId, "Ben Harper - Ashes", "crtext", page1);
      utCS.createComment(page1Id, "First comment on the song Ashes");
      utCS.createComment(page1Id, "Second comment on the song Ashes");
      
      // A bitmap image is added like the other attachments, and checkExtraction still requires the
      // same extractor type for it and compares its output to a reference.
      File injection = getResources().getTestFile("wiki_Ben_Harper/Attachment_Wiki_BenHarper_Image.bmp");
      ObjectIdentity injectionId = utCS.createDocument(spaceId, "Ben Harper", "crtext", injection);

      utCS.createComment(injectionId, "First comment on the image Ben Harper");
      utCS.createComment(injectionId, "Second comment on the image Ben Harper");
      
      File page2 = getResources().getTestFile("wiki_Ben_Harper/Attachment_Page_BH_career.txt");
      ObjectIdentity page2Id = utCS.createDocument(spaceId, "Ben Harper - Excuse me Mr", "crtext", page2);
      utCS.createComment(page2Id, "First comment on the song Excuse me Mr");
      utCS.createComment(page2Id, "Second comment on the song Excuse me Mr");
      
      // Now, extract the documents
      checkExtraction(blog1Id, "blog_Janis_Joplin/Attachment_blog_JanisJoplin");
      checkExtraction(blog2Id, "blog_Janis_Joplin/Attachment_post_JJ_earlyLife");
      checkExtraction(discussion1Id, "discussion_James_Blunt/Attachment_Discussion_JamesBlunt");
      checkExtraction(discussion2Id, "discussion_James_Blunt/Attachment_Topic_JB_career");
      checkExtraction(page1Id, "wiki_Ben_Harper/Attachment_Wiki_BenHarper");
      checkExtraction(injectionId, "wiki_Ben_Harper/Attachment_Wiki_BenHarper_Image");
      checkExtraction(page2Id, "wiki_Ben_Harper/Attachment_Page_BH_career");
    }
    finally {
      // Cleanup deletes by the id returned from createSpace, whereas the stale-space check at the
      // start deletes by name.
      utCS.deleteSpace(spaceId);
    } 
  }
  
  /*
   * Test the Xml Blogs
   */
  public void testExtractBlog() throws Exception
  { 
    // Create a UT Center Stage Helper
    CISProperties properties = new CISProperties();
    UtilCenterStage utCS = new UtilCenterStage(properties);
    
    // First,  create the space 
    boolean exist = UtilCenterStage.existSpace(this.getClass().getSimpleName(), properties);
    if (exist == true) {
      utCS.deleteSpace(this.getClass().getSimpleName());
    }
    ObjectIdentity spaceId = utCS.createSpace(this.getClass().getSimpleName());
    
    try {
      // Create a blog with three posts.
      ObjectIdentity blogId = utCS.createBlog(spaceId, "Janis Joplin", getResources().getTestFile("blog_Janis_Joplin/Blog_JanisJoplin.xhtml"));
      
      // Blog posts 1 / 2 / 3
      ObjectIdentity blogPostId1 = utCS.createBlogPost(blogId, "Discography", getResources().getTestFile("blog_Janis_Joplin/Post_JJ_discography.xhtml"));
      ObjectIdentity blogPostId2 = utCS.createBlogPost(blogId, "Her early life", getResources().getTestFile("blog_Janis_Joplin/Post_JJ_earlyLife.xhtml"));
      ObjectIdentity blogPostId3 = utCS.createBlogPost(blogId, "Pearl", getResources().getTestFile("blog_Janis_Joplin/Post_JJ_pearl.xhtml"));
      
      // Comments for the first blog post.
      String comment = FileUtil.readText(getResources().getTestFile("blog_Janis_Joplin/comment1.txt"));
      utCS.createComment(blogPostId1, comment);
      
      comment = FileUtil.readText(getResources().getTestFile("blog_Janis_Joplin/comment2.txt"));
      utCS.createComment(blogPostId1, comment);
      
      comment = FileUtil.readText(getResources().getTestFile("blog_Janis_Joplin/comment3.txt"));
      utCS.createComment(blogPostId1, comment);
    
      // Now, extract the documents
      checkExtraction(blogId, "blog_Janis_Joplin/Blog_JanisJoplin");
      checkExtraction(blogId, "blog_Janis_Joplin/Blog_JanisJoplin");
      checkExtraction(blogPostId1, "blog_Janis_Joplin/Post_JJ_discography");
      checkExtraction(blogPostId2, "blog_Janis_Joplin/Post_JJ_earlyLife");
      checkExtraction(blogPostId3, "blog_Janis_Joplin/Post_JJ_pearl");  
    }
    finally {
      utCS.deleteSpace(spaceId);
    } 
  }
  
  /*
   * Test the Xml Discussion 
   */
  public void testExtractDiscussion() throws Exception
  { 
    // Create a UT Center Stage Helper
    CISProperties properties = new CISProperties();
    UtilCenterStage utCS = new UtilCenterStage(properties);
    
    // First,  create the space 
    boolean exist = UtilCenterStage.existSpace(this.getClass().getSimpleName(), properties);
    if (exist == true) {
      utCS.deleteSpace(this.getClass().getSimpleName());
    }
    ObjectIdentity spaceId = utCS.createSpace(this.getClass().getSimpleName());
    
    try {
      // Create a discussion with three topics.
      ObjectIdentity discussionId = utCS.createDiscussion(spaceId, "James Blunt", getResources().getTestFile("discussion_James_Blunt/Discussion_JamesBlunt.xhtml"));
      
      // Discussion topics 1 / 2 / 3
      ObjectIdentity topic1Id = utCS.createDiscussionTopic(discussionId, "His early career", getResources().getTestFile("discussion_James_Blunt/Topic_JB_career.xhtml"));
      ObjectIdentity topic2Id = utCS.createDiscussionTopic(discussionId, "His military career", getResources().getTestFile("discussion_James_Blunt/Topic_JB_militaryCareer.xhtml"));
      ObjectIdentity topic3Id = utCS.createDiscussionTopic(discussionId, "References", getResources().getTestFile("discussion_James_Blunt/Topic_JB_references.xhtml"));

      // 1st comment
      String comment = FileUtil.readText(getResources().getTestFile("discussion_James_Blunt/comment1.txt"));
      utCS.createComment(topic1Id, comment);
      
      // 2nd comment
      comment = FileUtil.readText(getResources().getTestFile("discussion_James_Blunt/comment2.txt"));
      utCS.createComment(topic1Id, comment);
      
      // 3rd comment
      comment = FileUtil.readText(getResources().getTestFile("discussion_James_Blunt/comment3.txt"));
      utCS.createComment(topic1Id, comment);
    
      // Now, extract the documents
      checkExtraction(discussionId, "discussion_James_Blunt/Discussion_JamesBlunt");
      checkExtraction(topic1Id, "discussion_James_Blunt/Topic_JB_career");
      checkExtraction(topic2Id, "discussion_James_Blunt/Topic_JB_militaryCareer");
      checkExtraction(topic3Id, "discussion_James_Blunt/Topic_JB_references");
    }
    finally {
      utCS.deleteSpace(spaceId);
    } 
  }
  
  /*
   * Test the Xml Wiki Page
   */
  public void testExtractWiki() throws Exception
  { 
    // Create a UT Center Stage Helper
    CISProperties properties = new CISProperties();
    UtilCenterStage utCS = new UtilCenterStage(properties);
    
    // First,  create the space 
    boolean exist = UtilCenterStage.existSpace(this.getClass().getSimpleName(), properties);
    if (exist == true) {
      utCS.deleteSpace(this.getClass().getSimpleName());
    }
    ObjectIdentity spaceId = utCS.createSpace(this.getClass().getSimpleName());
    
    try {
      // Create the wiki
      ObjectIdentity wikiId = utCS.createWiki(spaceId, "Ben Harper", getResources().getTestFile("wiki_Ben_Harper/Wiki_BenHarper.xul"));
      
      // Add comments for the wiki 
      // 1st comment
      String comment1 = FileUtil.readText(getResources().getTestFile("wiki_Ben_Harper/comment1.txt"));
      utCS.createComment(wikiId, comment1);
      
      // 2nd comment
      String comment2 = FileUtil.readText(getResources().getTestFile("wiki_Ben_Harper/comment2.txt"));
      utCS.createComment(wikiId, comment2);
      
      // 3rd comment
      String comment3 = FileUtil.readText(getResources().getTestFile("wiki_Ben_Harper/comment3.txt"));
      utCS.createComment(wikiId, comment3);

      // Create successive pages
      ObjectIdentity page1Id = utCS.createWikiPage(wikiId, "His early life", getResources().getTestFile("wiki_Ben_Harper/Page_BH_earlyLife.xul"));
      ObjectIdentity page2Id = utCS.createWikiPage(wikiId, "Ben Harper's awards, nominations and certifications", getResources().getTestFile("wiki_Ben_Harper/Page_BH_awards.xul"));
      ObjectIdentity page3Id = utCS.createWikiPage(wikiId, "His career", getResources().getTestFile("wiki_Ben_Harper/Page_BH_career.xul"));

      // Add comments for the second page
      utCS.createComment(page2Id, comment1);
      utCS.createComment(page2Id, comment2);
      utCS.createComment(page2Id, comment3);
      
      // Now, extract the documents
      checkExtraction(wikiId, "wiki_Ben_Harper/Wiki_BenHarper");
      checkExtraction(page1Id, "wiki_Ben_Harper/Page_BH_earlyLife");
      checkExtraction(page2Id, "wiki_Ben_Harper/Page_BH_awards");
      checkExtraction(page3Id, "wiki_Ben_Harper/Page_BH_career");
    }
    finally {
      utCS.deleteSpace(spaceId);
    } 
  }
  
  /**
   * Builds a fresh factory and session per object, so no state carries between checks; the blogId
   * parameter accepts any created object, not only blogs.
   */
  private void checkExtraction(ObjectIdentity blogId, String refFile) throws Exception {
    CISProperties props = new CISProperties();
    DfcContentFactory factory = new DfcContentFactory(props);
    // The factory is initialized before a session is requested from it, and it is de-initialized
    // in the finally block after the session is released.
    factory.initialize(null);
    ContentSession session = factory.createSession();
    try {
      String strBlogId = blogId.getValueAsString();
      // The string form of the repository id is turned back into a content id; the cast means this
      // factory must return a DfcRepositoryContentId here.
      DfcRepositoryContentId contentId = (DfcRepositoryContentId) factory.createContentId(strBlogId);
      // The handle is built with the "Docset" name, NO_ANALYSIS and Language.UNKNOWN; it is
      // refreshed through the session before its extractor is requested.
      DfcDocHandle docHandle = new DfcDocHandle(contentId, "Docset", DocsetConfiguration.NO_ANALYSIS, Language.UNKNOWN);
      docHandle.refresh(session, factory);
      DocContentReader reader = new DocContentReader(props);
      DocExtractor extractor = docHandle.getDocExtractor(session, reader, factory);
      // instanceof is false for null, so a missing extractor also fails here, with "null" in the
      // message.
      if(!(extractor instanceof DfcDftxmlExtractor)) {
        fail("FtXml extractor expected: " + extractor);
      }
      // The buffer holds 10 * 1024 = 10240 characters.
      CharBuffer buffer = new TextBufferFactory().create(10 * 1024);
      TextAppender appender = new TextAppenderImpl(buffer);
      // The appender is reset before extraction so it starts writing at the start of the new
      // buffer.
      appender.reset();
      ProcessingStatus status = extractor.extract(appender);
      // A failure cause is only printed; the test outcome is decided by the reference comparison,
      // which fails if extraction left the text incomplete.
      if(status.getCause() != null) {
        status.getCause().printStackTrace();
      }
      // CharBuffer.toString returns the characters between position and limit, so moving the
      // position back to 0 makes the string start at the first appended character; it ends at
      // whatever limit the appender left.
      buffer.position(0);
      String actual = buffer.toString();
      
      // The reference is located through the test resources using the extension-less path passed
      // in by the caller.
      UtilTest.assertEqualRef(refFile, actual, getResources());
    }
    finally {
      // The session is released before the factory that created it is de-initialized.
      session.release();
      factory.deInitialize();
    }
  }
}
