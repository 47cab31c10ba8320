/*
 * Stand-in for the content repository's client library: a condition of the query builder.
 */
package com.seldevia.fc.client.qb;

/**
 * A condition on an attribute: attribute, relational operator, value; lines are joined by their
 * logical operator ("and" or "or").
 * Relational operators: 1 =, 2 &lt;&gt;, 3 &gt;, 4 &lt;, 5 &gt;=, 6 &lt;=, 7 begins with, 8 contains,
 * 9 does not contain, 10 ends with.
 */
public interface IDfAttrLine
{
    String getAttr();

    void setAttr(String attrName);

    int getRelationalOp();

    void setRelationalOp(int op);

    String getValue();

    void setValue(String value);

    String getLogicOp();

    int getGroupID();
}
