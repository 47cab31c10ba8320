package com.seldevia.ci;

import java.util.Date;
import java.util.Vector;

/**
 * Represents metadata element for which value is list of values for given
 * attribute name.
 */
public class AttributeMetadata extends MetadataElement implements IAttributeMetadata {

	/**
	 * Metadata type.
	 * 
	 * @return Always 10 (attribute metadata).
	 */
	public int getMetadataType() { return 10; }

	/**
	 * Gets the attribute name.
	 * 
	 * @return Attribute name.
	 */
	public String getAttrName() { return mstrAttrName; }

	/**
	 * Sets the attribute name.
	 * 
	 * @param strAttrName
	 *            Attribute name to be set.
	 */
	public void setAttrName(String strAttrName) { mstrAttrName = strAttrName; }

	/**
	 * Gets the attribute value type. Possible values are 1 (integer),
	 * 2 (string), 4 (time) and 6 (undefined).
	 * 
	 * @return attribute value type.
	 */
	public int getValueType() { return miValueType; }

	/**
	 * Gets the attribute value as string. For a repeating attribute the first value is returned.
	 * 
	 * @return the attribute string value.
	 * @throws RuntimeException
	 *             if the attribute value type is not string.
	 */
	public String getString() {
		// validate the value type
		if (getValueType() != 2)
			throwInvalidOperationException("getString", "AttributeMetadata");
		
		// return the attribute string value.
		if (!mfIsAttrRepeating)
			return mstrStringValue;
		
		// return the first elements value in the vector.
		return getRepeatingString(0);
	}

	/**
	 * Sets the attribute string value. This is limited to single valued attribute.
	 * 
	 * @param strValue
	 *            Attribute string value to be set.
	 * @throws RuntimeException
	 *             if value is null.
	 */
	public void setString(String strValue) {
		// Both validation helpers always throw a RuntimeException, so a null value never reaches
		// initValue or the field below.
		if (strValue == null)
			throwValidationException("null", "setString", "AttributeMetadata");
		
		// initValue clears every value field and drops any repeating list, so setString turns a
		// repeating or differently typed attribute into a single-valued string.
		initValue(2, false);
		mstrStringValue = strValue;
	}

	/**
	 * Gets the attribute value as int. For a repeating attribute the first value is returned.
	 * 
	 * @return the attribute integer value.
	 * @throws RuntimeException
	 *             if the attribute value type is not int.
	 */
	public int getInt() {
		// validate the value type
		if (getValueType() != 1)
			throwInvalidOperationException("getInt", "AttributeMetadata");

		// return the attribute int value.
		if (!mfIsAttrRepeating)
			return miIntegerValue;
		
		// return the first elements value in the vector.
		return getRepeatingInt(0);
	}

	/**
	 * Sets the attribute int value. This is limited to single valued attribute.
	 * 
	 * @param iValue
	 *            Attribute int value to be set.
	 */
	public void setInt(int iValue) {
		// No null check is needed for a primitive; the same reset applies, so earlier string, time
		// or repeating values are lost.
		initValue(1, false);
		miIntegerValue = iValue;
	}

	/**
	 * Gets the attribute value as Date. For a repeating attribute the first value is returned.
	 * 
	 * @return the attribute Date (time) value.
	 * @throws RuntimeException
	 *             if the attribute value type is not time.
	 */
	public Date getTime() {
		// validate the value type
		if (getValueType() != 4)
			throwInvalidOperationException("getTime", "AttributeMetadata");

		// return the attribute Date value.
		if (!mfIsAttrRepeating)
			return mTimeValue;
		
		// return the first elements value in the vector.
		return getRepeatingTime(0);
	}

	/**
	 * Sets the attribute Date value. This is limited to single valued attribute.
	 * 
	 * @param oValue
	 *            Attribute Date value to be set.
	 * @throws RuntimeException
	 *             if value is null.
	 */
	public void setTime(Date oValue) {
		if (oValue == null)
			throwValidationException("null", "setTime", "AttributeMetadata");
		
		// Same reset as setString: a repeating list or a value of another type is discarded before
		// the Date is stored.
		initValue(4, false);
		mTimeValue = oValue;
	}

	/**
	 * Checks if the attribute is non-single valued.
	 * 
	 * @return true if non-single valued.
	 */
	public boolean isAttrRepeating() { return mfIsAttrRepeating; }

	/**
	 * Gets the value count. This is for non-single valued attribute.
	 * 
	 * @return number of values for this attribute.
	 */
	public int getValueCount() {
		// A single-valued attribute reports 0, not 1, even when it holds a value.
		if (!mfIsAttrRepeating)
			return 0;
		
		return mRepeatedValue.size();
	}

	/**
	 * Gets the attribute string value at given index. This is limited to non-single valued attribute.
	 * 
	 * @return the attribute string value at given index.
	 * @throws RuntimeException
	 *             if the attribute value type is not string, is single valued or index is out of range.
	 */
	public String getRepeatingString(int iValueIndex) {
		// Only the type and the repeating flag are checked. An index outside 0..count-1 fails in
		// Vector.elementAt with ArrayIndexOutOfBoundsException, which is also a RuntimeException.
		if (getValueType() != 2 || !mfIsAttrRepeating)
			throwInvalidOperationException("getRepeatingString", "AttributeMetadata");
		
		return (String)mRepeatedValue.elementAt(iValueIndex);
	}

	/**
	 * Appends the attribute string value. This is limited to non-single valued attribute.
	 * 
	 * @param strValue
	 *            Attribute string value to be appended.
	 * @throws RuntimeException
	 *             if value is null.
	 */
	public void appendString(String strValue) {
		if (strValue == null) {
			throwValidationException("null", "appendString", "AttributeMetadata");
		}
		
		// Appending to a repeating string list keeps earlier values. Any other state starts a new
		// empty list. For example, setString("a") then appendString("b") leaves the single element
		// "b".
		if (!mfIsAttrRepeating || miValueType != 2)
			initValue(2, true);
		
		mRepeatedValue.add(strValue);
	}

	/**
	 * Gets the attribute int value at given index. This is limited to non-single valued attribute.
	 * 
	 * @return the attribute int value at given index.
	 * @throws RuntimeException
	 *             if the attribute value type is not int, is single valued or index is out of range.
	 */
	public int getRepeatingInt(int iValueIndex) {
		if (getValueType() != 1 || !mfIsAttrRepeating)
			throwInvalidOperationException("getRepeatingInt", "AttributeMetadata");
		
		// The list holds boxed Integers for type 1, as appendInt stores them, so this cast matches
		// the type check above.
		return ((Integer)mRepeatedValue.elementAt(iValueIndex)).intValue();
	}

	/**
	 * Appends the attribute int value. This is limited to non-single valued attribute.
	 * 
	 * @param iValue
	 *            Attribute int value to be appended.
	 */
	public void appendInt(int iValue) {
		if (!mfIsAttrRepeating || miValueType != 1)
			initValue(1, true);
		
		mRepeatedValue.add(Integer.valueOf(iValue));
	}

	/**
	 * Gets the attribute Date value at given index. This is limited to non-single valued attribute.
	 * 
	 * @return the attribute Date (time) value at given index.
	 * @throws RuntimeException
	 *             if the attribute value type is not time, is single valued or index is out of range.
	 */
	public Date getRepeatingTime(int iValueIndex) {
		if (getValueType() != 4 || !mfIsAttrRepeating)
			throwInvalidOperationException("getRepeatingTime", "AttributeMetadata");

		return (Date)mRepeatedValue.elementAt(iValueIndex);
	}

	/**
	 * Appends the attribute Date value. This is limited to non-single valued attribute.
	 * 
	 * @param oValue
	 *            Attribute Date value to be appended.
	 * @throws RuntimeException
	 *             if value is null.
	 */
	public void appendTime(Date oValue) {
		if (oValue == null)
			throwValidationException("null", "appendTime", "AttributeMetadata");
		 
		// A single Date or a list of another type is discarded here, as in appendString.
		if (!mfIsAttrRepeating || miValueType != 4)
			initValue(4, true);
		
		mRepeatedValue.add(oValue);
	}

	/**
	 * Removes all values. This is limited to non-single valued attribute.
	 */
	public void removeAll() {
		// On a single-valued attribute nothing is cleared and the single value stays.
		if (mfIsAttrRepeating)
			mRepeatedValue.removeAllElements();
	}
	
	/**
	 * Sets the attribute string value. This is limited to non-single valued attribute.
	 * Take a string and logically separate it into a string vector using the strSeparator string as
	 * the delimiter marker.  All values in this object will be removed/replaced and a new repeating
     * value list created from the parsed fields.
	 * 
	 * @param strValue
	 *            Source attribute string value to be separated and set as repeated value.
	 * @param strSeparator
	 *            Sub-string to be used for separating values in strValue.
	 * @throws RuntimeException
	 *             if strValue or strSeparator is null.
	 */
	public void setRepeatingString(String strValue, String strSeparator) {
		// A null strSeparator throws NullPointerException here, before the existing values are
		// touched.
		int iStart = 0;
		int iEnd;
		int iDelimiterLength = strSeparator.length();
		
		// init the repeating value vector.
		removeAll();

		// Each field between separators is appended, including empty ones. With separator "; ",
		// "a; b; c" gives a, b, c; "a; " gives a and ""; and "" gives one empty value.
		// appendString resets the list when the attribute is not yet a repeating string, so old
		// values of another type do not survive either.
		while (true) {
			String strSubValue = null;
			
			iEnd = strValue.indexOf(strSeparator, iStart);
			if (iEnd >= 0)
				strSubValue = strValue.substring(iStart, iEnd);
			else 
				strSubValue = strValue.substring(iStart);
			
			strSubValue = cleanCiAttrValue(strSubValue);
			if (strSubValue != null) {
				appendString(strSubValue);
			}
			
			// The search resumes just past the whole separator. For "a; b" with "; ", iEnd is 1
			// and the next search starts at 3.
			if (iEnd >= 0)
				iStart = iEnd + iDelimiterLength;
			else
				break;
		}
	}
	
	/**
	 * Looks for a value in the "ci." prefixed format, e.g.:
	 *  	ci.yellow.
	 * The given string is returned unchanged.
	 *  
	 * @param strValue
	 *     The value string to clean up
	 *     
	 * @return The given value string.
	 */
	private String cleanCiAttrValue(String strValue) {
		String result = null;
		StringBuilder oBuffer = new StringBuilder(strValue.length());
		
		// find starting pattern.
		int iStart = strValue.indexOf(CiDefs.CI_PREFIX);
		if (iStart < 0) {	
			// if no pattern start return given string
			result = strValue;
		}
		else {

			iStart += CiDefs.CI_PREFIX.length();
			int iEnd  = strValue.lastIndexOf(CiDefs.CI_SUFFIX_SEPARATOR, iStart);
			if (iEnd > 0) {
				oBuffer.append(strValue.substring(0, iEnd));
			}
			else {
				oBuffer.append(strValue);
			}

			result = strValue;
		}
		
		return result;
	}

	/**
	 * String representation of this object. For debugging.
	 * 
	 * @return String containing all fields in a meaningful string.
	 */
	public String toString() {
		StringBuffer oBuffer = new StringBuffer(1024);
		oBuffer.append("AttributeMetadata:");
		oBuffer.append(" ValueType=");
		oBuffer.append(miValueType);
		oBuffer.append(" AttrName=");
		oBuffer.append(mstrAttrName);
		oBuffer.append(" IsRepeating=");
		oBuffer.append(mfIsAttrRepeating);
		oBuffer.append(CiDefs.LINE_SEPARATOR);
		
		// append value portion
		appendValueTypeAndValue(oBuffer);
		oBuffer.append(super.toString());
		return oBuffer.toString();
	}
	
	/**
	 * Adds the value type and the corresponding value to the given StringBuffer.
	 * 
	 * @param oBuffer StringBuffer to append to.
	 */
	private void appendValueTypeAndValue(StringBuffer oBuffer) {
		
		// Each getter is called only in the case that matches miValueType and only when the
		// attribute is single-valued, so its type check cannot throw here.
		oBuffer.append(" ValueType=");
		switch (miValueType) {
		case 1:
			oBuffer.append("Integer Value={");
			if (!mfIsAttrRepeating)
				oBuffer.append(getInt());
			break;
		case 2:
			oBuffer.append("String Value={");
			if (!mfIsAttrRepeating)
				oBuffer.append(getString());
			break;
		case 4:
			oBuffer.append("Time Value={");
			if (!mfIsAttrRepeating)
				oBuffer.append(getTime());
			break;
		default:
			oBuffer.append("Undefined Value={");
		}

		if (mfIsAttrRepeating) {
			for (int iIndex=0; iIndex<mRepeatedValue.size(); iIndex++) {
				oBuffer.append(CiDefs.LINE_SEPARATOR);
				oBuffer.append("\t");
				oBuffer.append(mRepeatedValue.elementAt(iIndex));
			}
		}
		
		oBuffer.append("}");
	}

	/**
	 * Initializes all value fields.
	 * 
	 * @param iValueType
	 *            Value type to be set.
	 * @param fIsRepeating
	 *            Repeating flag to be set.
	 */
	private void initValue(int iValueType, boolean fIsRepeating) {
		// The list exists exactly when the repeating flag is true. getValueCount and the
		// getRepeating methods rely on this when they use mRepeatedValue.
		miValueType = iValueType;
		miIntegerValue = 0;
		mstrStringValue = null;
		mTimeValue = null;
		mRepeatedValue = fIsRepeating? new Vector() : null;
		mfIsAttrRepeating = fIsRepeating;
	}

	// Member variables.
	private int miValueType = 6;
	/**
	 * A new instance has the undefined type 6 and no value, so every getter throws until a set or
	 * append call is made.
	 */
	private String mstrAttrName = "";
	private int miIntegerValue = 0;
	private String mstrStringValue = null;
	private Date mTimeValue = null;
	private Vector mRepeatedValue = null;
	private boolean mfIsAttrRepeating = false;
}
