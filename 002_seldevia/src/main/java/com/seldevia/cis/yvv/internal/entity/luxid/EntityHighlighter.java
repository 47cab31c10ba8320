package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.entity.EntityType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.CharBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A helper class to retrieve entity positions and text and generate an HTML output file with color highlighting.<br>
 * When the VM argument -DprintHighlightedText=true is given, the output directory is created at class load.<br>
 * The html output shows color highlighted text with some extra features: hovering a highlighted entity displays a
 * tooltip with some details.<br>
 * At the bottom of the html output the whole entity list is displayed in separate (contrasting) colors, and contains a short
 * stats part, also appended to a .csv file.
 */
class EntityHighlighter {

    /**
     * Fixed output location for both the per-document HTML pages and the shared CSV file.
     */
    private static final File HIGHLIGHT_OUPUT_DIR = new File("C:/Temp/CISDebug/EntityDetection/Highlight");
    static {
        // The directory is only prepared when the JVM runs with -DprintHighlightedText=true. A
        // failed mkdirs only prints to stderr, and class loading still succeeds. Later writes into
        // the directory then fail with IOException.
        if (Boolean.getBoolean("printHighlightedText")) {
            if (!HIGHLIGHT_OUPUT_DIR.exists() && !HIGHLIGHT_OUPUT_DIR.mkdirs()) {
                System.err.println("Can't print highlighted text to [" + HIGHLIGHT_OUPUT_DIR + "]: can not create directory.");
            }
        }
    }

    /**
     * This main method put here for debugging purpose allows generation of sample highlighted text outside
     * of the full pipeline
     * 
     * @param args
     *            is not used.
     * @throws Exception
     *             if the sample html output cannot be written.
     */
    public static void main(String[] args) throws Exception {
        // highlightWithDiff also appends to the CSV in the output directory, so that directory
        // must exist even for this sample run.
        Set<Entity> se = new HashSet<Entity>();
        se.add(new Entity("IBM", EntityType.BUILTIN_COMPANY).addPosition(20, 23).addPosition(37, 68));
        se.add(new Entity("EMC", EntityType.BUILTIN_COMPANY).addPosition(101, 105));
        se.add(new Entity("Mr Toto", EntityType.BUILTIN_PERSON).addPosition(0, 4));
        // Shares the span 20-23 with IBM, which exercises the same-span overlap tag.
        se.add(new Entity("Mr IBM", EntityType.BUILTIN_PERSON).addPosition(20, 23));
        se.add(new Entity("Home sweet home", EntityType.BUILTIN_LOCATION).addPosition(79, 85));
        Set<Entity> relevantEntities = new HashSet<Entity>();
        relevantEntities.add(new Entity("IBM", EntityType.BUILTIN_COMPANY).addPosition(20, 23));
        relevantEntities.add(new Entity("EMC", EntityType.BUILTIN_COMPANY).addPosition(101, 105));
        relevantEntities.add(new Entity("Mr Toto", EntityType.BUILTIN_PERSON).addPosition(0, 4));
        StringBuffer res = highlightWithDiff("Toto est parti chez IBM appel\u00e9 aussi International Business Machines, pas \u00e0 la maison. Je le \"dis\" \u00e0 EMC2", se, relevantEntities);
        System.out.println(res.toString());
        FileWriter fw = new FileWriter(new File(HIGHLIGHT_OUPUT_DIR, "highlight.html"));
        try {
            fw.write(res.toString());
        } finally {
            fw.close();
        }
    }

    /**
     * Writes <outputFileName>.html into the output directory. Every entity is coloured, but only
     * entities with a confidence of at least 1.0 get the relevant style. IOExceptions are logged
     * and swallowed. If the CSV step fails, no HTML file is written at all.
     */
    static void highlightEntities(final Map<EntityId, EditableEntity> entities, final String outputFileName,
            final CharBuffer textContent) {
        final Set<Entity> allEntities = convertToEntityHighlighterSet(entities);
        final Set<Entity> relevantEntities = convertToEntityHighlighterSet(dropFilteredEntities(entities));
        final String highlightedHtml;
        try {
            highlightedHtml = highlightWithDiff(textContent, allEntities, relevantEntities).toString();
        } catch (IOException ioex) {
            Logger.logError(EntityHighlighter.class, ioex);
            return;
        }
        final File highlightFile = new File(HIGHLIGHT_OUPUT_DIR, outputFileName + ".html");
        System.out.println("Printing highlighted text to " + highlightFile);
        FileWriter fw = null;
        try {
            // FileWriter truncates, so an earlier page with the same name is replaced.
            fw = new FileWriter(highlightFile);
            fw.write(highlightedHtml);
        } catch (IOException ioex) {
            Logger.logError(EntityHighlighter.class, ioex);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ioex) {
                    Logger.logError(EntityHighlighter.class, ioex);
                }
            }
        }
    }

    /**
     * Gives "<b>dif</b> (tot occurrences total)" for one type. For example, two companies with 3
     * and 1 positions give "<b>2</b> (4 occurrences total)". Only the distinct count goes to the
     * CSV, with no separator.
     */
    private static StringBuffer numbers(final Set<Entity> entset, final EntityType et, final Writer csvWriter)
            throws IOException {
        StringBuffer out = new StringBuffer();
        int dif = 0;
        int tot = 0;
        for (final Entity e : entset) {
            if (e.getType() == et) {
                dif++;
                tot += e.getPositions().size();
            }
        }
        out.append("<b>");
        out.append(dif);
        out.append("</b> (");
        out.append(tot);
        out.append(" occurrence");
        out.append(tot == 1 ? "" : "s");
        out.append(" total)");
        csvWriter.write(Integer.toString(dif));
        return out;
    }

    /**
     * One line per entity, styled with its type class. The "s" is added for any count other than
     * 1, including 0. The order is the HashSet's order.
     */
    private static StringBuffer printlist(final Set<Entity> entset) {
        StringBuffer of_the_jedi = new StringBuffer();
        for (final Entity e : entset) {
            of_the_jedi.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<SPAN CLASS=\"");
            of_the_jedi.append(e.getType().getName());
            of_the_jedi.append("\">");
            of_the_jedi.append(e.getName());
            of_the_jedi.append("</SPAN>&nbsp;-&nbsp;");
            of_the_jedi.append(e.getPositions().size());
            of_the_jedi.append(" occurrence");
            if (e.getPositions().size() != 1) of_the_jedi.append("s");
            of_the_jedi.append("<br>\r\n");
        }
        return of_the_jedi;
    }

    /**
     * Positions from allEntities define the spans. Positions whose start, end and name also occur
     * in relevantEntities get the full-colour style; the others get the "No" style. Each call also
     * appends one row to the shared CSV.
     */
    static private StringBuffer highlightWithDiff(final CharSequence text, final Set<Entity> allEntities, final Set<Entity> relevantEntities) throws IOException {
        final StringBuffer html = new StringBuffer();
        // This will contain all entities string positions at all time modulo closing tags
        final SortedSet<Position> ess = new TreeSet<Position>();
        // Fill the set of Latents
        // We need to consider all the positions of all the entities to check for overlap
        // but the relevant ones are marked, while the other one are displayed differently
        for (final Entity ent : allEntities) {
            for (final Position pos : ent.getPositions()) {
                // Fills the tooltip text. Out-of-range spans get "???" markers instead of failing.
                pos.setText(text);
                ess.add(pos);
            }
        }
        // These positions belong to separate Entity objects, so contains() matches by value.
        // equals compares start, end and entity name, and hashCode uses start and end.
        final Set<Position> relevant = new HashSet<Position>();
        for (final Entity ent : relevantEntities) {
            for (final Position pos : ent.getPositions()) {
                pos.setText(text);
                relevant.add(pos);
            }
        }
        // Number the Occurrences
        for (final Position p : ess) {
            // ess is in document order, so each entity's occurrences are numbered 1, 2, ... from
            // the top of the text.
            p.setOccurrenceNum();
        }
        // header
        // several HTML style classes will be defined, for text that is relevant
        // and to be inserted, and different style for corresponding non relevant text
        // to visually show what gets excluded from final entity entries
        html.append("<html>\r\n");
        html.append("   <head>\r\n");
        html.append("   <style type=\"text/css\">\r\n");
        html.append("       ." + EntityType.BUILTIN_COMPANY + " {background-color:Blue; color: White; border: solid 1px #000000; letter-spacing: 2px;}\r\n");
        html.append("       ." + EntityType.BUILTIN_LOCATION + " {background-color:Green; color: White; border: solid 1px #000000; letter-spacing: 2px;}\r\n");
        html.append("       ." + EntityType.BUILTIN_PERSON + " {background-color:#C00000; color: White; border: solid 1px #000000; letter-spacing: 2px;}\r\n");
        html.append("       .No" + EntityType.BUILTIN_COMPANY + " {background-color:#d0d0d0; color: Black; border: solid 1px Blue; letter-spacing: 2px;}\r\n");
        html.append("       .No" + EntityType.BUILTIN_LOCATION + " {background-color:#d0d0d0; color: Black; border: solid 1px Green; letter-spacing: 2px;}\r\n");
        html.append("       .No" + EntityType.BUILTIN_PERSON + " {background-color:#d0d0d0; color: Black; border: solid 1px #C00000; letter-spacing: 2px;}\r\n");
        html.append("       .overlap {font-size:xx-small; vertical-align:top;}\r\n");
        html.append("       h3 {border-bottom: solid 1px;}\r\n");
        html.append("   </style>\r\n");
        html.append("   </head>\r\n");
        html.append("   <body bgcolor=\"#d0d0d0\">\r\n");
        // highlighted text
        html.append("<h3>Highlighted text</h3>\r\n");
        // Iterator on Latents
        Iterator<Position> posi = ess.iterator();
        // First Latent shows up as entity text if any, null otherwise
        Position currentPos = posi.hasNext() ? posi.next() : null;
        // index in characters
        int textIndex = 0;
        // a stack, each latent in this list is "open", waiting to be closed
        final List<Position> toClose = new LinkedList<Position>();
        // loop over all document text positions/characters
        while (textIndex < text.length()) {
            // see if any open entity needs to be closed too
            closeAllAt(textIndex, toClose, html);
            // if an entity start
            if (currentPos != null && currentPos.getStart() == textIndex) {
                // Open a span tag
                doOpen(currentPos, html, relevant.contains(currentPos));
                // Add item to closing stack
                toClose.add(currentPos);
                // next item, if any
                currentPos = posi.hasNext() ? posi.next() : null;
            } else {
                // write char anyway
                html.append(convertChar2html(text.charAt(textIndex++)));
            }
        }
        // The loop does not advance textIndex when it opens a span, so several spans starting at
        // one index open in turn. Closing runs before opening, so a span ending where another
        // starts is closed first. This call closes spans ending exactly at the text end. Spans
        // starting past the end are never opened, and spans ending past it or before their start
        // are never closed; the checks below report both cases.
        closeAllAt(textIndex, toClose, html);
        // Check for internal errors
        // in case there is an issue with entities, the html should stay displayable
        // despite being inconsistently coloured
        html.append("<h3>Processing issues</h3>\r\n");
        boolean hadIssue = false;
        if (!toClose.isEmpty()) {
            // Items waiting to be closed
            html.append("Problem: Not all positions got closed! (and now eveything is in color and underlined! A tag is left open!!!)");
            hadIssue = true;
        }
        if (currentPos != null) {
            // Positions left unopened
            html.append("Problem: Not all positions got open!");
            hadIssue = true;
        }
        if (!hadIssue) {
            html.append("N/A");
        }
        html.append("\r\n");
        // stats
        html.append("<h3>Stats and style...</h3>\r\n");
        // write a report CSV file
        // header columns: docsize, totalperson, relperson, totalcompany, relcompany, totalloc, relloc, date
        final String CSV_FILENAME = "entityHighlighter.csv";
        // If the output directory is missing, creating the CSV writers throws IOException, and
        // highlightEntities then drops the whole page.
        final File csv_out = new File(HIGHLIGHT_OUPUT_DIR, CSV_FILENAME);
        // The header is written only when the file is first created. Later calls only append rows.
        if (!csv_out.exists()) {
            html.append("File " + CSV_FILENAME + " does not exist, creating...<br>\r\n");
            final FileWriter fw = new FileWriter(csv_out);
            try {
                fw.write("size in chars, TOTAL person entities, relevant person entities, TOTAL company entities, "
                        + "relevant company entities, TOTAL location entities, relevant location entities, processing date\r\n");
            } finally {
                fw.close();
            }
        }
        // Append mode, so each document adds one row. This writer uses the platform default
        // encoding.
        final Writer csvWriter = new OutputStreamWriter(new FileOutputStream(csv_out, true));
        html.append("Stats output appended to file " + CSV_FILENAME + "<p>\r\n");
        html.append("<b>Document size (in characters): ");
        html.append(text.length());
        html.append("</b><p>\r\n");
        csvWriter.write(Integer.toString(text.length()));
        csvWriter.write(", ");
        // display style help statement
        html.append("<b>Entities:<br></b>\r\n");
        // person, company, location: all entities then the relevant ones, as the CSV header orders them
        for (final EntityType et : new EntityType[] { EntityType.BUILTIN_PERSON, EntityType.BUILTIN_COMPANY,
                EntityType.BUILTIN_LOCATION }) {
            html.append(et.getName()).append(": ").append(numbers(allEntities, et, csvWriter));
            csvWriter.write(", ");
            html.append(", relevant: ").append(numbers(relevantEntities, et, csvWriter)).append("<br>\r\n");
            csvWriter.write(", ");
        }
        html.append("&nbsp;<br>\r\n");
        html.append("<b>Non relevant (filtered) entities display:</b> \r\n");
        // Current date
        csvWriter.write(new java.util.Date().toString());
        csvWriter.write("\r\n");
        csvWriter.close();
        html.append("<p><span class=\"" + EntityType.BUILTIN_COMPANY + "\"><span class=\"overlap\">This style</span></span>"
                + " is for entities hidden in the text by other entities. The text color represents the hidden "
                + "entity type. Mouse over for details. ");
        html.append("\r\n");
        html.append("(<span class=\"No" + EntityType.BUILTIN_COMPANY + "\"><span class=\"overlap\">Not relevant"
                + "</span></span> when hidden entity got filetered out).<p>");
        html.append("\r\n");
        html.append("Mouse over any colored text to see more detail about the entity: "
                + "<b>type:normal form - (occurrence number / total number of occurrences) - matching document text - confidence level</b>.");
        html.append("<h3>More detail than you care...</h3>\r\n");
        html.append("<b>Total entities:</b> (note some might not be relevant in the text and therefore displayed "
                + "differently) (list is not ordered)<br>\r\n");
        html.append(printlist(allEntities));
        html.append("<p><b>Relevant entities:</b><br>\r\n");
        html.append(printlist(relevantEntities));
        html.append("\r\n");
        // end
        html.append("   </body>\r\n");
        html.append("</html>\r\n");
        return html;
    }

    /**
     * The TITLE attribute holds the tooltip. Names and matched text are already HTML-escaped, so
     * quotes inside them cannot end the attribute. Non-relevant positions get the type name
     * prefixed by "No".
     */
    private static void doOpen(final Position p, final StringBuffer b, final boolean relevant) {
        b.append("<SPAN TITLE=\"");
        writeEntity(p, b);
        b.append("\"\r\nCLASS=\"");
        // style for non relevant text is the same but with lighter "grey" background
        if (!relevant) b.append("No");
        b.append(p.getEntity().getType().getName());
        b.append("\">");
    }

    /**
     * Tooltip format is type:name - (occurrence/total) - "text" - confidence. For example, the
     * second of three occurrences shows "(2/3)".
     */
    private static void writeEntity(final Position p, final StringBuffer b) {
        b.append(p.getEntity().getType().getName());
        b.append(":");
        b.append(p.getEntity().getName());
        b.append(" - (");
        b.append(p.getOccurrenceNum());
        b.append("/");
        b.append(p.getEntity().getTotalPositions());
        b.append(") - &quot;");
        b.append(p.getText());
        b.append("&quot; - ");
        b.append(p.getConfidence());
    }

    /**
     * Closes whichever SPAN is innermost in the HTML, not a particular position. Partially
     * overlapping ranges therefore nest differently from their text ranges.
     */
    static private void doClose(final StringBuffer b) {
        b.append("</SPAN>");
    }

    /**
     * Close all spans until reaching the end of stack
     * 
     * @param index
     *            is the index for which we want to close any matching entity
     * @param toClose
     *            is the list of entities waiting to be closed
     * @param b
     *            is the StringBuffer where we append the literal close tags
     */
    static private void closeAllAt(final int index, final List<Position> toClose, final StringBuffer b) {
        // toClose should be a stack, reverse-iterate starting with last item,
        // to facilitate removal of items while iterating
        final ListIterator<Position> icp = toClose.listIterator(toClose.size());
        // Walking backwards closes the most recently opened span first, matching HTML nesting.
        // ListIterator.remove stays valid while doing so.
        while (icp.hasPrevious()) {
            final Position c = icp.previous();
            if (c.getEnd() == index) {
                doClose(b);
                // remove closed item
                icp.remove();
                // iterate to check for overlapping content
                for (final Position p : toClose) {
                    // at least partial overlap
                    // and align closing -- note will NOT attempt to put too many or incorrect close
                    // if there is a badly nested entity at HTML level in toClose list.
                    if (p.getStart() >= c.getStart() && p.getEnd() == c.getEnd()) {
                        // Spans open in start order and the latest is closed first. So an open p
                        // passing this test shares both start and end with c, i.e. another entity
                        // on exactly the same text, and its name is shown as a small tag.
                        b.append(" <span class=\"overlap\">[");
                        b.append(p.getEntity().getName());
                        b.append("]</span>");
                    }
                }
            }
        }
    }

    private static String convertChar2html(final char c) {
        if (c > 255) {
            return "&#" + String.valueOf(Integer.parseInt(Integer.toHexString(c & 0xFFFF), 16)) + ";";
        }
        if (c == '&') return "&amp;";
        else if (c == '<') return "&lt;";
        else if (c == '>') return "&gt;";
        else if (c == '"') return "&quot;";
        else if (c == '\'') return "&apos;";
        return String.valueOf(c);
    }

    /**
     * Escapes the half-open range [start, end).
     */
    private static StringBuffer convert2Html(final CharSequence str, final int start, final int end) {
        final StringBuffer sb = new StringBuffer();
        for (int j = start; j < end; j++) {
            sb.append(convertChar2html(str.charAt(j)));
        }
        return sb;
    }

    /**
     * Convert an entity map to a set
     * 
     * @param entities
     *            contains the entity map
     * @return the entity set
     */
    private static Set<Entity> convertToEntityHighlighterSet(final Map<EntityId, EditableEntity> entities) {
        // Each map value becomes a new Entity named by its path string. The map keys are not
        // carried over.
        final Set<Entity> entitySet = new HashSet<Entity>();
        for (final EditableEntity entity : entities.values()) {
            final Entity hEntity = new Entity(entity.getPath().toString(), entity.getType());
            // The cast truncates, e.g. 0.9 becomes 0 and 1.7 becomes 1.
            int confidence = (int)entity.getConfidence();
            for (final AnalysisResultPosition position : entity.getOccurrences()) {
                hEntity.addPosition(position.getStartIndex(), position.getEndIndex(), confidence);
            }
            entitySet.add(hEntity);
        }
        return entitySet;
    }

    /**
     * Keeps entries with confidence >= 1.0. The input map is not modified.
     */
    private static Map<EntityId, EditableEntity> dropFilteredEntities(final Map<EntityId, EditableEntity> entities) {
        final Map<EntityId, EditableEntity> relevantEntities = new HashMap<EntityId, EditableEntity>();
        for (final Map.Entry<EntityId, EditableEntity> entityEntry : entities.entrySet()) {
            if (entityEntry.getValue().getConfidence() >= 1.0F) {
                relevantEntities.put(entityEntry.getKey(), entityEntry.getValue());
            }
        }
        return relevantEntities;
    }

    /**
     * One occurrence as the half-open range [start, end), with its shown confidence and occurrence
     * number.
     */
    private static class Position implements Comparable<Position> {

        private final int mStartIndex;

        private final int mEndIndex;

        private final Entity mEntity;

        private final int mConfidence;

        // used for displaying where text occurrences are in the document
        private int mOccurrenceNum = -1;

        // HTML-escaped document text covered by this position
        private String mText = "*******UNDEFINED*******";

        private Position(final int startIndex, final int endIndex, final Entity entity) {
            this(startIndex, endIndex, 0, entity);
        }

        private Position(final int startIndex, final int endIndex, final int confidence, final Entity entity) {
            mStartIndex = startIndex;
            mEndIndex = endIndex;
            mEntity = entity;
            mConfidence = confidence;
        }

        /**
         * A start at or past the end is clamped to the last char, and an end past it is clamped to
         * the length. For example, (8, 15) on a 10-char text gives "???" + chars 8-9 + "???". An
         * empty text keeps the placeholder.
         */
        private void setText(final CharSequence doc) {
            if (doc.length() == 0) return;
            boolean containedOk = true;
            int start = mStartIndex;
            if (start >= doc.length()) {
                // use "???"
                start = doc.length() - 1;
                containedOk = false;
            }
            int end = mEndIndex;
            if (end > doc.length()) {
                // use "???"
                end = doc.length();
                containedOk = false;
            }
            mText = convert2Html(doc, start, end).toString();
            if (!containedOk) {
                mText = "???" + mText + "???";
            }
        }

        private int getStart() {
            return mStartIndex;
        }

        private int getEnd() {
            return mEndIndex;
        }

        private Entity getEntity() {
            return mEntity;
        }

        private int getConfidence() {
            return mConfidence;
        }

        private String getText() {
            return mText;
        }

        private int getOccurrenceNum() {
            // Fails if setOccurrenceNum never ran for this position. Numbers start at 1.
            assert (mOccurrenceNum > 0);
            return mOccurrenceNum;
        }

        private void setOccurrenceNum() {
            // Numbering a position twice would skip a number for its entity.
            assert (mOccurrenceNum == -1);
            mOccurrenceNum = mEntity.getNewPositionNumber();
        }

        /**
         * Orders by start ascending, then end descending so the wider span comes first, then by
         * escaped name. A result of 0 means the same range and name, which the TreeSet keeps as
         * one position.
         */
        @Override
        public int compareTo(final Position p) {
            if (mStartIndex < p.mStartIndex) {
                return -1;
            } else if (mStartIndex > p.mStartIndex) {
                return 1;
            } else if (mEndIndex > p.mEndIndex) {
                return -1;
            } else if (mEndIndex < p.mEndIndex) {
                return 1;
            }
            return mEntity.getName().compareTo(p.mEntity.getName());
        }

        @Override
        public boolean equals(final Object obj) {
            return obj != null && obj.getClass() == getClass() && compareTo((Position)obj) == 0;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since equal positions share start and end. For example, (20,
            // 23) hashes to 2000083.
            return 100003 * mStartIndex + mEndIndex;
        }
    }

    private static class Entity {

        enum Type {
            PERSON, PLACE, COMPANY, UNKNOWN
        };

        private final String mName;

        private final Set<Position> mSetOfPos;

        private final EntityType mType;

        // used only for displaying where text occurrences are in the document
        private int mCounter = 1;

        private Entity(final String name, final EntityType type) {
            assert (name != null);
            // Escape the name for HTML output
            mName = convert2Html(name, 0, name.length()).toString();
            // Adding the same range twice keeps one position, e.g. addPosition(20, 23) twice
            // counts as one occurrence.
            mSetOfPos = new HashSet<Position>();
            mType = type;
        }

        private Entity addPosition(final int start, final int end) {
            return addPosition(start, end, 0);
        }

        private Entity addPosition(final int start, final int end, final int confidence) {
            mSetOfPos.add(new Position(start, end, confidence, this));
            return this;
        }

        private String getName() {
            return mName;
        }

        public Set<Position> getPositions() {
            return mSetOfPos;
        }

        private EntityType getType() {
            return mType;
        }

        private int getNewPositionNumber() {
            return mCounter++;
        }

        /**
         * Denominator of the tooltip's "(n/total)".
         */
        private int getTotalPositions() {
            return mSetOfPos.size();
        }
    }
}
