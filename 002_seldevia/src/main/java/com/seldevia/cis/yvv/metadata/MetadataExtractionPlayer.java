/*
 * Command-line tool that parses a metadata extraction rules file into a MetadataExtractionPlan,
 * extracts the text of one document or of every visible file under a directory, runs the plan's
 * rules on that text and writes the results. main parses and checks the arguments, builds
 * CISProperties, parses the plan, gets one per-thread CharBuffer sized from the configured maximum
 * content size, then picks single-file or directory mode. That buffer and one docProperties map
 * are shared by every document: extractTextContent resets the appender and clears the map before
 * each extraction, so documents must be handled one after another. Single-file mode writes a
 * readable report of values, positions and traces; directory mode writes a semicolon-separated
 * matrix with one row per file and one column per metadata name.
 */
package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.extraction.TextAppenderFactory;
import com.seldevia.cis.yvv.internal.buffer.BufferProvider;
import com.seldevia.cis.yvv.internal.buffer.TextBufferFactory;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.cis.yvv.internal.metadata.rule.MEMainRule;
import com.seldevia.cis.yvv.internal.metadata.rule.MERuleDefinitionException;
import com.seldevia.cis.yvv.internal.metadata.rule.MERuleParser;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.util.filefilter.CompoundFileFilter;
import com.seldevia.cis.yvv.util.filefilter.DirectoryFileFilter;
import com.seldevia.cis.yvv.util.filefilter.InvertedFileFilter;
import com.seldevia.cis.yvv.util.filefilter.RecursiveFileFinder;
import com.seldevia.cis.yvv.util.filefilter.VisibleFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small application to play with metadata extraction rules and see its effects on a real document.
 */
public class MetadataExtractionPlayer
{
    /**
     * Option names are matched case-insensitively in parseArgs, so "-DOC" works as well as "-doc";
     * every option except -trackRules and -help takes the next command-line element as its value.
     */
    static final String ARGUMENT_INPUT_DOC_FILE = "-doc";
    static final String ARGUMENT_INPUT_DOC_DIR = "-docDir";
    static final String ARGUMENT_INPUT_RULES_FILE = "-rules";
    static final String ARGUMENT_OUTPUT_FILE = "-output";
    static final String ARGUMENT_EXTRACTED_TEXT_FILE = "-extractedText";
    static final String ARGUMENT_EXTRACTED_PROPERTIES_FILE = "-extractedProperties";
    static final String ARGUMENT_TRACK_RULES = "-trackRules";
    static final String ARGUMENT_HELP = "-help";

    /** UTF-8 Encoding. */
    private static final String ENCODING_UTF_8 = "utf-8";

    /** Thread local containing the text extracted from the document. */
    private static final ThreadLocal<CharBuffer> EXTRACTED_TEXT_BUFFER = ThreadLocalManager.createThreadLocal();

    /**
     * Only InternalException, which the status checks throw, is caught and reported here;
     * IllegalArgumentException and IOException from argument parsing, rule definition errors and
     * configuration errors leave main uncaught through its throws clause.
     */
    public static void main(String[] args) throws Throwable
    {
        try
        {
            Arguments arguments = parseArgs(args);

            // Analyze command line arguments
            if (arguments.m_help)
            {
                // Help mode
                printUsage();
                // Help mode stops before properties, rules or buffers are touched, so "-help"
                // alone runs without any other argument.
                return;
            }

            // These properties are read only by getExtractedTextBuffer, to size the text buffer.
            CISProperties properties = new CISProperties();

            // Parse metadata extraction rules
            MetadataExtractionPlan plan = parsePlan(arguments.m_inputRulesFile);

            // Obtained once and reused for every document; each extraction overwrites the previous
            // text.
            CharBuffer extractedTextBuffer = getExtractedTextBuffer(properties);

            // Created once and shared across documents; extractTextContent clears it before each
            // extraction, so it only ever holds the current document's properties.
            Map<String, String> docProperties = new HashMap<String, String>();
            // parseArgs guarantees exactly one of the two inputs is set, since it rejects neither
            // and rejects both, so exactly one branch runs.
            if (arguments.m_inputDocDir != null)
            {
                // Playing with whole directory and outputing a report/matrix
                extractMetadataAllFiles(arguments, plan, extractedTextBuffer, docProperties);
            }
            else if (arguments.m_inputDocFile != null)
            {
                // Playing with a single file
                extractMetadataSingleFile(arguments, plan, extractedTextBuffer, docProperties);
            }
        }
        catch (InternalException e)
        {
            // Print exception message, and the cause stack if any
            System.err.println("Error: " + e.getMessage());
            // Prints the stack of the underlying cause when one is attached; otherwise only the
            // one-line message appears.
            if (e.getCause() != null)
            {
                e.getCause().printStackTrace();
            }
        }
    }

    /**
     * Walks the arguments once, advancing i past each option's value; an option that needs a value
     * but comes last makes args[++i] throw ArrayIndexOutOfBoundsException. Unknown arguments are
     * skipped without a message, and a repeated option keeps its last value.
     */
    private static Arguments parseArgs(String[] args) throws IOException
    {
        Arguments arguments = new Arguments();

        for(int i=0; i < args.length;i++)
        {
            String arg = args[i];
            if (arg.equalsIgnoreCase(ARGUMENT_INPUT_DOC_FILE))
            {
                // The document is checked at once and must be an existing regular file, otherwise
                // IOException is thrown before any other argument is read.
                File docFile = new File(args[++i]);
                if (!docFile.isFile())
                {
                    throw new IOException(ARGUMENT_INPUT_DOC_FILE + " " + docFile + " is not a valid file");
                }

                arguments.m_inputDocFile = docFile;
            }
            else if (arg.equalsIgnoreCase(ARGUMENT_INPUT_DOC_DIR))
            {
                File docDir = new File(args[++i]);
                // Same immediate check for the directory; a path that is a file, or does not
                // exist, fails here.
                if (!docDir.isDirectory())
                {
                    throw new IOException(ARGUMENT_INPUT_DOC_DIR + " " + docDir + " is not a valid directory");
                }

                arguments.m_inputDocDir = docDir;
            }
            else if (arg.equalsIgnoreCase(ARGUMENT_INPUT_RULES_FILE))
            {
                // Not checked here; a missing rules file surfaces later as a FileNotFoundException
                // from parsePlan.
                arguments.m_inputRulesFile = new File(args[++i]);
            }
            else if (arg.equalsIgnoreCase(ARGUMENT_OUTPUT_FILE))
            {
                arguments.m_outputFile = new File(args[++i]);
            }
            else if (arg.equalsIgnoreCase(ARGUMENT_EXTRACTED_TEXT_FILE))
            {
                arguments.m_extractedTextFile = new File(args[++i]);
            }
            else if (arg.equalsIgnoreCase(ARGUMENT_EXTRACTED_PROPERTIES_FILE))
            {
                arguments.m_extractedPropertiesFile = new File(args[++i]);
            }
            else if (arg.equalsIgnoreCase(ARGUMENT_TRACK_RULES))
            {
                arguments.m_trackRules = true;
            }
            else if (arg.equalsIgnoreCase(ARGUMENT_HELP))
            {
                arguments.m_help = true;
                // Returns at once, so arguments after -help are ignored and none of the
                // required-argument checks below run; arguments before it are still parsed and can
                // still throw.
                return arguments;
            }
        }

        // Required-argument checks run in this order: input, rules, output; each prints usage to
        // stderr before throwing, so only the first missing one is reported.
        if ( (arguments.m_inputDocFile == null) && (arguments.m_inputDocDir == null))
        {
            printUsage();
            throw new IllegalArgumentException("Missing argument '" + ARGUMENT_INPUT_DOC_FILE + "' or '" + ARGUMENT_INPUT_DOC_DIR + "'");
        }
        if (arguments.m_inputRulesFile == null)
        {
            printUsage();
            throw new IllegalArgumentException("Missing argument '" + ARGUMENT_INPUT_RULES_FILE + "'");
        }
        if (arguments.m_outputFile == null)
        {
            printUsage();
            throw new IllegalArgumentException("Missing argument '" + ARGUMENT_OUTPUT_FILE + "'");
        }

        // Directory mode allows no per-document options; for example "-docDir d -rules r -output o
        // -trackRules" fails here although every required argument is present.
        if ( (arguments.m_inputDocDir != null)
                && ((arguments.m_inputDocFile != null)
                         || (arguments.m_extractedTextFile != null)
                         || (arguments.m_extractedPropertiesFile != null)
                         || (arguments.m_trackRules)
                     )
            )
        {
            printUsage();
            throw new IllegalArgumentException("Illegal argument(s) while using '" + ARGUMENT_INPUT_DOC_DIR + "'");
        }

        return arguments;
    }

    /**
     * Usage goes to stderr and is flushed so it appears before the stack trace of the exception
     * thrown right after it.
     */
    private static void printUsage()
    {
        System.err.println("Arguments:");
        System.err.println(ARGUMENT_INPUT_DOC_FILE + " <Input doc to extract metadata from (cannot be set when using "+ ARGUMENT_INPUT_DOC_DIR + ")>");
        System.err.println(ARGUMENT_INPUT_DOC_DIR + " <Input doc directory - extract metadata from all docs in all sub-directories (cannot be set when using "+ ARGUMENT_INPUT_DOC_FILE + ")>");
        System.err.println(ARGUMENT_INPUT_RULES_FILE + " <Input metadata extraction rules>");
        System.err.println(ARGUMENT_OUTPUT_FILE + " <Output file (its format depends on either " + ARGUMENT_INPUT_DOC_FILE +" or " + ARGUMENT_INPUT_DOC_DIR + " is used)>");
        System.err.println("[" + ARGUMENT_EXTRACTED_TEXT_FILE + "] <File in which to save extracted text (cannot be set when using "+ ARGUMENT_INPUT_DOC_DIR + ")>");
        System.err.println("[" + ARGUMENT_EXTRACTED_PROPERTIES_FILE + "] <File in which to save extracted properties (cannot be set when using "+ ARGUMENT_INPUT_DOC_DIR + ")>");
        System.err.println("[" + ARGUMENT_TRACK_RULES + "] <To track rules (easier debug but performance impact) (cannot be set when using "+ ARGUMENT_INPUT_DOC_DIR + ")>");
        System.err.println();
        System.err.flush();
    }

    /** Set of arguments (to be parsed from command line). */
    private static class Arguments
    {
        /** Input doc to extract metadata from. */
        private File m_inputDocFile;

        /** Input doc directory to extract metadata from. */
        private File m_inputDocDir;

        /**
         * Input metadata extraction rules file.
         * @see com.seldevia.cis.yvv.metadata.MetadataExtractionRuleParser
         */
        private File m_inputRulesFile;

        /** Output file in which to dump metadata extraction result. */
        private File m_outputFile;

        /** Optional File in which to save extracted text. */
        private File m_extractedTextFile;

        /** Optional File in which to save extracted properties. */
        private File m_extractedPropertiesFile;

        /** To track the matching/executed rules. The default mechanism is more performant. */
        private boolean m_trackRules;

        /** Help mode. */
        private boolean m_help;
    }

    // Get text buffer in which doc text will be extracted
    private static CharBuffer getExtractedTextBuffer(CISProperties properties) throws ConfigurationException
    {
        // Get max content size
        ClassificationProperty.validate(properties);
        // validate runs first so the capacity is read from properties that have passed checking;
        // this capacity fixes the buffer size for the whole run.
        int extractedTextBufferCapacity = ClassificationProperty.MAX_CONTENT_SIZE.getIntValue(properties);

        // Get text buffer
        return BufferProvider.getThreadLocalBuffer(extractedTextBufferCapacity,
                                                   EXTRACTED_TEXT_BUFFER,
                                                   new TextBufferFactory());
    }

    /**
     * Runs the full pipeline on the one document with the optional dump files and rule tracking,
     * then writes the readable report to the output file.
     */
    private static void extractMetadataSingleFile(Arguments arguments, MetadataExtractionPlan plan, CharBuffer extractedTextBuffer, Map<String, String> docProperties) throws Exception
    {
        // get extracted metadata
        MetadataExtractionResult result = extractMetadata(arguments.m_inputDocFile, arguments.m_extractedTextFile, arguments.m_extractedPropertiesFile, arguments.m_trackRules, plan, extractedTextBuffer, docProperties);

        // Display result
        writeSingleMetadataExtractionResult(result, arguments.m_outputFile);
    }

    /**
     * Extracts every file without per-file dumps or tracking, collects each file's name-to-values
     * map and the union of all metadata names, then writes the CSV matrix.
     */
    private static void extractMetadataAllFiles(Arguments arguments, MetadataExtractionPlan plan, CharBuffer extractedTextBuffer, Map<String, String> docProperties) throws Exception
    {
        // List all visible files (not directories)
        FileFilter fileFilter = new InvertedFileFilter(DirectoryFileFilter.FILTER);
        // The combined filter keeps entries that are both not directories and visible;
        // RecursiveFileFinder applies it through all sub-directories.
        fileFilter = new CompoundFileFilter(fileFilter,
                                            VisibleFileFilter.FILTER,
                                            CompoundFileFilter.Operator.AND);
        List<File> files = new RecursiveFileFinder(fileFilter).find(arguments.m_inputDocDir);
        // An empty result stops here with only a console message, so no output file is written.
        if (files.isEmpty())
        {
            System.out.println("No file found in " + arguments.m_inputDocDir);
            return;
        }

        // Apply metadata extraction to every file
        System.out.println("Extracting metadata from " + files.size() + " files");
        List<ExtractedMetadataPerFile> extractedMetadataPerFileList = new LinkedList<ExtractedMetadataPerFile>();
        // Union of metadata names over all files; it becomes the CSV columns, so a name found in
        // just one file still gets a column.
        Set<String> metadataNameSet = new HashSet<String>();

        long startTime = System.currentTimeMillis();
        // Files are handled in the order the finder returns them; the shared buffer and map are
        // overwritten each time, and an error status on any file throws and ends the whole run
        // without a report.
        for (File file : files)
        {
            // Extraction
            MetadataExtractionResult result = extractMetadata(file,
                                                              null, // no extracted text dump file
                                                              null, // no extracted properties dump file
                                                              false, // no rule tracking
                                                              plan, extractedTextBuffer, docProperties);

            // Save result per file
            ExtractedMetadataPerFile extractedMetadataPerFile =
                    new ExtractedMetadataPerFile(file, convertToExtractedMetadataMap(result.getExtractedMetadata()));
            // Only names and values are kept per file, so positions and traces are dropped before
            // the report.
            extractedMetadataPerFileList.add(extractedMetadataPerFile);

            // Remember names
            for (ExtractedMetadata extractedMetadata : result.getExtractedMetadata())
            {
                metadataNameSet.add(extractedMetadata.getName());
            }
        }
        // Elapsed time covers extraction of all files, including the per-step console output.
        System.out.println("time=" + (System.currentTimeMillis() - startTime) + " ms");

        // Write report
        System.out.println("Writing report to " + arguments.m_outputFile);
        startTime = System.currentTimeMillis();
        // Sorting of rows and columns happens inside the writer, so the list order built above
        // does not matter.
        writeCSVReportForExtractedMetadataList(arguments.m_outputFile, extractedMetadataPerFileList, metadataNameSet);
        System.out.println("time=" + (System.currentTimeMillis() - startTime) + " ms");

    }

    /**
     * Order matters: text extraction fills the shared buffer and docProperties first, the optional
     * dumps then save that fresh content, and only then are the rules run on the same buffer. A
     * null dump file skips that dump.
     */
    private static MetadataExtractionResult extractMetadata(File inputDocFile,
                                                            File extractedTextFile,
                                                            File extractedPropertiesFile,
                                                            boolean trackRules,
                                                            MetadataExtractionPlan plan,
                                                            CharBuffer extractedTextBuffer,
                                                            Map<String, String> docProperties)
            throws Exception
    {
        // Text extraction
        extractTextContent(inputDocFile, extractedTextBuffer, docProperties);

        // Save text
        if (extractedTextFile != null)
        {
            writeExtractedText(extractedTextBuffer, extractedTextFile);
        }

        // Save properties
        if (extractedPropertiesFile != null)
        {
            writePropertiesFile(docProperties, extractedPropertiesFile);
        }

        // Metadata extraction
        DocInfo docInfo = new DocInfo(inputDocFile.getAbsolutePath(),
                                      inputDocFile.getName(),
                                      null);
        // The extracted document properties are copied into the DocInfo so rules can use them next
        // to the text.
        docInfo.getProperties().putAll(docProperties);

        // Delegates to the overload that builds an extractor from the plan and checks the result
        // status.
        return extractMetadata(docInfo, extractedTextBuffer, plan, trackRules);
    }

    /**
     * Parses the rules file once for the whole run; the stream is closed in the finally block even
     * when parsing throws, and parse errors propagate to main uncaught.
     */
    private static MetadataExtractionPlan parsePlan(File rulesFile) throws IOException, MERuleDefinitionException
    {
        // Parse extraction rules
        System.out.print("Parsing extraction rules from " + rulesFile.getAbsolutePath());
        long startTime = System.currentTimeMillis();
        InputStream stream = new FileInputStream(rulesFile);
        MetadataExtractionPlan plan;
        try
        {
            MERuleParser parser = new MERuleParser();
            // "test" is passed as the rule name; the parsed main rule is then wrapped in the plan
            // that later hands out extractor factories.
            MEMainRule rule = parser.parse(stream, "test");
            plan = new MetadataExtractionPlan(rule);
        }
        finally
        {
            stream.close();
        }
        System.out.println(" time=" + (System.currentTimeMillis() - startTime) + " ms");
        return plan;
    }

    // Extract text content
    private static void extractTextContent(File docFile,
                                    CharBuffer extractedTextBuffer,
                                    Map<String, String> docProperties)
            throws Exception
    {
        System.out.print("  Extracting text from " + docFile.getAbsolutePath());
        long startTime = System.currentTimeMillis();
        // The extractor is chosen from the file itself; a new one is created per document.
        DocExtractor docExtractor = DocExtractorFactory.createFileExtractor(docFile);

        // Extract text using DocExtractor
        TextAppender textAppender = TextAppenderFactory.create(extractedTextBuffer);
        // Reset is needed because the buffer still holds the previous document's text in directory
        // mode.
        textAppender.reset();

        // reset doc properties
        docProperties.clear();

        // Begin extraction
        ProcessingStatus textExtractionStatus = docExtractor.extract(textAppender, docProperties);
        // Elapsed time covers extractor creation and the extraction itself.
        System.out.println("  time=" + (System.currentTimeMillis() - startTime) + " ms");

        // Check for errors
        switch (textExtractionStatus.getStatus())
        {
            // Both error kinds abort through InternalException, which main reports; any status
            // other than these three passes silently.
            case EXTRACTION_ERROR:
            case ERROR:
                throw new InternalException("Text extraction error: " + textExtractionStatus);

            case WARNING:
                // A warning is printed to stderr and processing goes on with whatever text was
                // extracted.
                System.err.println("Text extraction warning: " + textExtractionStatus);
                break;
        }

        // Moves the shared buffer's position to the offset reported by the appender before the
        // buffer is handed to the dump and rule steps.
        extractedTextBuffer.position(textAppender.getExtractedTextOffset());
    }

    private static void writeExtractedText(CharBuffer extractedTextBuffer,
                                           File extractedTextFile) throws IOException
    {
        System.out.print("  Writing extracted text to " + extractedTextFile.getAbsolutePath());
        // The BOM is written first so it leads the file, then the buffer text follows it in UTF-8.
        long startTime = System.currentTimeMillis();
        // BOM (byte-order mark is not automatically added to file)
        FileUtil.writeFile(extractedTextFile, Character.toString('\uFEFF'), ENCODING_UTF_8);
        FileUtil.writeFile(extractedTextFile, extractedTextBuffer, ENCODING_UTF_8, true);
        System.out.println(" time=" + (System.currentTimeMillis() - startTime) + " ms");
    }

    private static void writePropertiesFile(Map<String, String> docProperties, File extractedPropertiesFile) throws IOException
    {
        System.out.print("  Writing extracted properties to " + extractedPropertiesFile.getAbsolutePath());
        long startTime = System.currentTimeMillis();
        StringBuilder propertiesBuilder = new StringBuilder();

        for (Map.Entry<String, String> propertyEntry : docProperties.entrySet())
        {
            // One line per property as "[key] = [value]"; for example key "author" and value "Ann"
            // give "[author] = [Ann]". Line order follows HashMap iteration, so it is not stable,
            // and an empty map leaves a file holding only the BOM.
            propertiesBuilder.append('[').append(propertyEntry.getKey()).append("] = [").append(propertyEntry.getValue()).append(']').append(FileUtil.LINE_SEPARATOR);
        }

        // BOM (byte-order mark is not automatically added to file)
        FileUtil.writeFile(extractedPropertiesFile, Character.toString('\uFEFF'), ENCODING_UTF_8);
        FileUtil.writeFile(extractedPropertiesFile, propertiesBuilder.toString(), ENCODING_UTF_8, true);
        System.out.println(" time=" + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Builds a fresh extractor per document from the plan's factory; with trackRules true the
     * values carry traces that formatResult prints. Error statuses abort as in text extraction,
     * warnings are printed.
     */
    private static MetadataExtractionResult extractMetadata(DocInfo docInfo, CharBuffer extractedTextBuffer, MetadataExtractionPlan plan, boolean trackRules) throws InternalException
    {
        // Extract metadata based on rules
        System.out.print("  Extracting metadata based on rules");
        long startTime = System.currentTimeMillis();
        // trackRules is fixed per extractor, so tracking cannot change within one document.
        MetadataExtractor metadataExtractor = plan.getMetadataExtractorFactory().create(trackRules);
        MetadataExtractionResult result = metadataExtractor.extractMetadata(docInfo, extractedTextBuffer);
        System.out.println(" time=" + (System.currentTimeMillis() - startTime) + " ms");

        // Check for errors
        ProcessingStatus metadataExtractionStatus = result.getStatus();
        switch (metadataExtractionStatus.getStatus())
        {
            case EXTRACTION_ERROR:
            case ERROR:
                throw new InternalException("Metadata extraction error: " + metadataExtractionStatus);

            case WARNING:
                System.err.println("Metadata extraction warning: " + metadataExtractionStatus);
                break;
        }

        return result;
    }

    private static void writeSingleMetadataExtractionResult(MetadataExtractionResult result, File outputFile) throws IOException
    {
        System.out.print("  Writing extraction result");
        long startTime = System.currentTimeMillis();
        // The report is written in UTF-8 without the BOM that the dump files get.
        FileUtil.writeFile(outputFile, formatResult(result), ENCODING_UTF_8);
        System.out.println(" time=" + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Builds the single-file report: a sorted copy of the metadata, and for each metadata a
     * separator line, a header line, then one line per value with its positions when present and
     * its trace when present. An empty result gives the single line "No extracted metadata".
     */
    private static String formatResult(MetadataExtractionResult result)
    {
        // Trace lines are indented two tabs under their value by turning each newline of the trace
        // text into this string.
        String TRACE_NEW_LINE = FileUtil.LINE_SEPARATOR + "\t\t";
        String SEPARATION_LINE = "-------------------------------------------------------------------------" + FileUtil.LINE_SEPARATOR;

        // Display extracted metadata & associated sources
        StringBuilder builder = new StringBuilder();
        if(result.getExtractedMetadata().isEmpty())
        {
            builder.append("No extracted metadata").append(FileUtil.LINE_SEPARATOR);

        }
        else
        {
            // Copied into a list so it can be sorted, leaving the result's own collection
            // untouched.
            List<ExtractedMetadata> extractedMetadataList = new ArrayList<ExtractedMetadata>(result.getExtractedMetadata());
            // Metadata found earlier in the document come first; for example one starting at 12 is
            // listed before one starting at 40.
            Collections.sort(extractedMetadataList, MetadataStartIndexComparator.COMPARATOR);
            for (ExtractedMetadata metadata : extractedMetadataList)
            {
                builder.append(SEPARATION_LINE);
                builder.append("Extracted ").append(metadata.getName()).append(":").append(FileUtil.LINE_SEPARATOR);

                for (ExtractedMetadataValue value : metadata.getValues())
                {
                    ExtractedMetadataSource source = value.getSource();
                    builder.append("\tvalue=[").append(value.getValue()).append(']');
                    Collection<AnalysisResultPosition> positions = source.getPositions();
                    if (positions != null)
                    {
                        builder.append(" positions=").append(positions);
                    }
                    MetadataExtractionTrace trace = source.getTrace();
                    if (trace!= null)
                    {
                        // Each trace element ends with '\n', so a trace of elements A and B
                        // becomes "trace:", then A and B each on its own line indented two tabs,
                        // followed by one indented empty line from the last newline.
                        builder.append(FileUtil.LINE_SEPARATOR).append("\t\ttrace:").append(TRACE_NEW_LINE).append(trace.toString().replace("\n", TRACE_NEW_LINE));
                    }
                    builder.append(FileUtil.LINE_SEPARATOR);
                }
            }
            // Closing separator so the last metadata block is delimited like the others.
            builder.append(SEPARATION_LINE);
        }

        return builder.toString();
    }

    /**
     * Turns each metadata into a name-to-values entry, keeping the order of getValues; if two
     * metadata share a name, the later one replaces the earlier in the map.
     */
    private static Map<String, List<String>> convertToExtractedMetadataMap(Collection<ExtractedMetadata> extractedMetadataList)
    {
        Map<String, List<String>> extractedMetadataMap = new HashMap<String, List<String>>();

        for (ExtractedMetadata extractedMetadata : extractedMetadataList)
        {
            // Get name
            String name = extractedMetadata.getName();

            // Populate value list
            List<String> valueList = new ArrayList<String>(extractedMetadata.getValues().size());
            for (ExtractedMetadataValue value : extractedMetadata.getValues())
            {
                valueList.add(value.getValue());
            }

            // Add entry
            extractedMetadataMap.put(name, valueList);
        }

        return extractedMetadataMap;
    }

    /**
     * Writes a semicolon-separated matrix: a header of "File name" plus the sorted metadata names,
     * then one row per file. For names {title, author} and file x.pdf having only title [T], the
     * header is "File name;author;title" and the row "x.pdf;;[T]".
     */
    private static void writeCSVReportForExtractedMetadataList(File outputFile,
                                                              List<ExtractedMetadataPerFile> extractedMetadataPerFileList,
                                                              Set<String> metadataNameSet)
            throws IOException
    {
        StringBuilder sBuilder = new StringBuilder();

        // Write header
        // ------------
        // - "File name"
        sBuilder.append(escapeCSVValue("File name"));
        // - Extracted metadata names
        List<String> metadataNameList = new ArrayList<String>(metadataNameSet);
        // Sorted once into a list that drives both the header and every row, keeping cells aligned
        // with their column.
        Collections.sort(metadataNameList);
        for (String metadataName : metadataNameList)
        {
            sBuilder.append(';').append(escapeCSVValue(metadataName));
        }
        sBuilder.append(FileUtil.LINE_SEPARATOR);

        // Write body
        // ----------
        Collections.sort(extractedMetadataPerFileList);
        // Rows follow the sort just above, which orders files by File.compareTo, a lexicographic
        // comparison of path names whose case handling depends on the platform.
        for (ExtractedMetadataPerFile extractedMetadataPerFile : extractedMetadataPerFileList)
        {
            // Write file in first column
            sBuilder.append(escapeCSVValue(extractedMetadataPerFile.m_file.getName()));

            // Only the file name goes in the first column, so files with the same name in
            // different sub-directories show as separate rows that look alike.
            Map<String, List<String>> extractedMetadataMap = extractedMetadataPerFile.m_extractedMetadataMap;
            for (String metadataName : metadataNameList)
            {
                // Write value(s) for that metadata
                sBuilder.append(';');
                // A file without this metadata gets an empty cell, keeping the column count the
                // same on every row.
                List<String> valueList = extractedMetadataMap.get(metadataName);
                if (valueList != null)
                {
                    // All values share one cell as the list's text form, for example values a and
                    // b give "[a, b]".
                    sBuilder.append(escapeCSVValue(valueList.toString()));
                }
            }
            sBuilder.append(FileUtil.LINE_SEPARATOR);
        }
        FileUtil.writeFile(outputFile, sBuilder.toString(), ENCODING_UTF_8);
    }

    /**
     * No quoting is used, so the separator and line breaks are replaced instead: "a;b\r\nc"
     * becomes "a,b  c", which keeps every value inside one cell and every row on one line.
     */
    private static String escapeCSVValue(String value)
    {
        // Replace the column separator and line breaks
        value = value.replace(';', ',');
        value = value.replace('\r', ' ');
        value = value.replace('\n', ' ');
        return value;
    }

    // Small class to remember extracted metadata for a file
    private static class ExtractedMetadataPerFile implements Comparable<ExtractedMetadataPerFile>
    {
        /**
         * The file is both the first column and the sort key for rows.
         */
        private final File m_file;
        private final Map<String, List<String>> m_extractedMetadataMap;

        private ExtractedMetadataPerFile(File file, Map<String, List<String>> extractedMetadataMap)
        {
            m_file = file;
            m_extractedMetadataMap = extractedMetadataMap;
        }

        // Compare files
        @Override
        public int compareTo(ExtractedMetadataPerFile mpf)
        {
            // Delegates to File ordering, so row order depends on full paths, not just the names
            // shown in the first column.
            return m_file.compareTo(mpf.m_file);
        }
    }

    /**
     * Carries only a message; main prints it as "Error: " plus the message.
     */
    private static class InternalException extends Exception
    {
        private InternalException(String message)
        {
            super(message);
        }
    }

    // A comparator that compares thanks to indexes (in document)
    private static class MetadataStartIndexComparator implements Comparator<ExtractedMetadata>
    {
        /**
         * Stateless, so one shared instance serves every sort.
         */
        private static final MetadataStartIndexComparator COMPARATOR = new MetadataStartIndexComparator();

        @Override
        public int compare(ExtractedMetadata m1, ExtractedMetadata m2)
        {
            // The difference of the two minimum start indexes orders by position: m1 at 40 and m2
            // at 12 give 28, positive, so m2 sorts first.
            int comp = m1.getMinStartIndex() - m2.getMinStartIndex();
            if (comp == 0)
            {
                // Metadata starting at the same index are ordered by name, so the report order
                // does not depend on the result collection's order.
                comp = m1.getName().compareTo(m2.getName());
            }
            return comp;
        }
    }
}
