package com.seldevia.cis.yvv.internal.entity.luxid;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The highlighter sample (EntityHighlighter.main) appends a row to entityHighlighter.csv that
 * matches its header: size, then all and relevant person, company and location entities, then the date.
 */
public class EntityHighlighterTest {

    @Test
    public void sampleRowHoldsTheCountsOfEachType() throws Exception {
        // the folder the sample writes to, as -DprintHighlightedText=true makes it
        File folder = new File("C:/Temp/CISDebug/EntityDetection/Highlight");
        folder.mkdirs();
        EntityHighlighter.main(new String[0]);

        List<String> rows = Files.readAllLines(new File(folder, "entityHighlighter.csv").toPath(), Charset.defaultCharset());
        String row = rows.get(rows.size() - 1);
        // persons: Mr Toto, Mr IBM (Mr Toto relevant); companies: IBM, EMC (both relevant); one location
        assertTrue(row, row.matches("\\d+, 2, 1, 2, 2, 1, 0, .+"));
    }
}
