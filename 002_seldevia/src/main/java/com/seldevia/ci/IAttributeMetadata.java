/*
 * Exposes one document attribute as a metadata element, holding either a single value or an
 * indexed list of repeating values in string, integer or date form, with getValueType reporting
 * which form as an int code.
 */
package com.seldevia.ci;

import java.util.Date;

/**
 * An attribute value of a document as metadata.
 */
public interface IAttributeMetadata extends IMetadataElement
{
    String getAttrName();
    void setAttrName(String strAttrName);
    int getValueType();
    String getString();
    void setString(String strValue);
    int getInt();
    void setInt(int iValue);
    Date getTime();
    void setTime(Date oValue);
    boolean isAttrRepeating();
    int getValueCount();
    String getRepeatingString(int iValueIndex);
    void appendString(String strValue);
    int getRepeatingInt(int iValueIndex);
    void appendInt(int iValue);
    Date getRepeatingTime(int iValueIndex);
    void appendTime(Date oValue);
    void removeAll();
    void setRepeatingString(String strValue, String strSeparator);
}
