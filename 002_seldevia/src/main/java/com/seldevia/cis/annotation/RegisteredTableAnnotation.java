/*
 * An annotation with a value, a type and a confidence, where equality and hashing take all three
 * fields.
 */
package com.seldevia.cis.annotation;

import java.util.Objects;

public class RegisteredTableAnnotation implements Annotation
{
    private final String m_value;
    private final String m_type;
    private final int m_confidence;

    public RegisteredTableAnnotation(String value, String type, int confidence)
    {
        m_value = value;
        m_type = type;
        m_confidence = confidence;
    }

    public String getType()
    {
        return m_type;
    }

    public String getValue()
    {
        return m_value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof RegisteredTableAnnotation))
        {
            return false;
        }
        RegisteredTableAnnotation other = (RegisteredTableAnnotation) o;
        // Two annotations that differ only in confidence are not equal, and Objects.equals lets a
        // null value or type match only another null.
        return m_confidence == other.m_confidence
            && Objects.equals(m_value, other.m_value)
            && Objects.equals(m_type, other.m_type);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal annotations land in the same
        // bucket of hashed collections.
        return Objects.hash(m_value, m_type, m_confidence);
    }
}
