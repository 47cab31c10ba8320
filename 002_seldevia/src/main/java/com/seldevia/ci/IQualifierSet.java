/*
 * Declares a typed collection of qualifiers that can be read, replaced or extended directly, or
 * exchanged with a query manager.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.qb.IDfQueryMgr;
import java.util.Vector;

/**
 * A set of qualifiers.
 */
public interface IQualifierSet
{
    /**
     * The QualifierException this may throw is a subclass of CiException.
     */
    Vector getQualifiers() throws QualifierException;
    void setQualifiers(Vector oQualifiers);
    void addQualifier(IQualifier oQualifier);
    void removeAllQualifiers();
    IQualifier newQualifier();
    String getType();
    void setType(String type);
    String getSource();
    void setSource(String source);
    /**
     * Returns nothing; its result goes into the given query manager, and the flag chooses whether
     * conversion errors are suppressed.
     */
    void getQualifiers(IDfQueryMgr oTargetQueryMgr, boolean fSuppressConversionExceptions) throws CiException;
    void setQualifiers(IDfQueryMgr oSourceQueryMgr, boolean fSuppressConversionExceptions) throws CiException;
}
