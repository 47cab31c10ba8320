/*
 * An annotation is a pair of a type and a value.
 */
package com.seldevia.cis.annotation;

public interface Annotation
{
    String getType();

    String getValue();
}
