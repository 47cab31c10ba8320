package com.seldevia.cis.yvv.internal.metadata.extracted;

import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

/**
 * Test cases for ExtractedMetadataValueFactory.
 *
 *
 * 
 *
 * 
 * 
 */
public class TestExtractedMetadataValueFactory extends YvvTestCase {

    private static final ExtractedMetadataSource NO_SOURCE =
    	new ExtractedMetadataSource(null, null);

    
    public void testCreateValue() throws Exception {
     
    	//empty string
    	checkMetadataValue("", null);
    	
    	//a valid string
    	checkMetadataValue("value 1", "value 1");
		
		//check that leading / trailing white spaces are removed
    	checkMetadataValue(" \tvalue 2", "value 2");
    	checkMetadataValue(" \tvalue 3\r", "value 3");
    	
    	checkMetadataValue("", "value4");
    	
    	checkMetadataValue("", "value  5");
    	checkMetadataValue("federated search tool.",
    			"federated search tool.");
    	// test '\n' conversion to ' '
    	checkMetadataValue("dall'Ufficio\nN.R.G.",
    			"dall'Ufficio N.R.G.");   	    	
    }

    
    
    /**
     * Creates and compares the metadata value
     * with the given raw value and the clean expected value
     * 
     * @param rawValue 
     * @param expectedCleanValue the expected value, must be null 
     * if the metadata value is supposed to be null 
     */
    private void checkMetadataValue(final String rawValue, final String expectedCleanValue) {
    	
        final ExtractedMetadataValue metadataValue =
            ExtractedMetadataValueFactory.createValue(rawValue, NO_SOURCE);

        if (metadataValue == null)
            assertNull(expectedCleanValue);
        else 
            assertEquals(expectedCleanValue, metadataValue.getValue());
    }
    
   
}
