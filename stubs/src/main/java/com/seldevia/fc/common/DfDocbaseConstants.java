/*
 * Stand-in for the content repository's client library: names of standard attributes.
 */
package com.seldevia.fc.common;

/**
 * Standard attribute names.
 */
public interface DfDocbaseConstants
{
    String R_OBJECT_TYPE = "r_object_type";
}
