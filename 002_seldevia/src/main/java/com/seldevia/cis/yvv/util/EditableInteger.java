package com.seldevia.cis.yvv.util;

/**
 * A counter that can be kept as a map value and incremented in place.
 */
public class EditableInteger {

    private int m_value;

    public void incValue() {
        m_value++;
    }

    public int getValue() {
        return m_value;
    }
}
