package com.seldevia.ci;

/**
 * General definitions class for Content Intelligence (CI) package.
 */
public class CiDefs
{
    /**
     * Platform/JRE dependent line separator.
     */
    public static final String LINE_SEPARATOR =
        System.getProperty("line.separator");
    
    /**
     * AttributeMetadata searches each split repeating value for this prefix.
     */
    public static final String CI_PREFIX = "ci.";

    public static final String CI_SUFFIX_SEPARATOR = ".";
    
    public static final String VALUE_SEPARATOR = "; ";
}
