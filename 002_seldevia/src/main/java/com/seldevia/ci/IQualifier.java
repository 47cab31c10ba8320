package com.seldevia.ci;

/**
 * A qualifier of a category or docset: a tag, an operation and a value.
 */
public interface IQualifier
{
    String getValue();
    void setValue(String strValue);
    String getTag();
    void setTag(String strTag);
    String getOperation();
    void setOperation(String strOperation);
    void setFromString(String strQualifier);
    String getAsString();
    boolean isValid();
}
