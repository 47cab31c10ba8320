/*
 * Captures System.out while SCOMappingDef.main runs and checks that the output starts with the
 * object type line and contains the full text of both mapping resources.
 */
package com.seldevia.cis.scoconfig;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * SCOMappingDef.main prints the type name and the two mapping files.
 */
public class SCOMappingDefTest
{
    @Test
    public void mainPrintsTheTypeAndBothMappings() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            SCOMappingDef.main(new String[0]);
        }
        finally
        {
            // The original stream is restored in finally, so later output is printed normally even
            // if main throws.
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed.startsWith("getObjectTypeName()=dm_sysobject"));
        assertTrue(printed.contains(resource("SCO_annotation_dql.xml")));
        assertTrue(printed.contains(resource("SCO_annotation_ft.xml")));
    }

    private static String resource(String name) throws Exception
    {
        // The resource is decoded as UTF-8, the same charset as the captured output, so the
        // contains checks compare text of the same encoding.
        InputStream in = SCOMappingDefTest.class.getClassLoader().getResourceAsStream(name);
        try
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }
}
