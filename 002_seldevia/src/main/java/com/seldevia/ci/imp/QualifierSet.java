/*
 * Holds an ordered list of qualifiers (tag, operation, value) with a type and a source string, and
 * converts that list to and from a query manager's state. getQualifiers(IDfQueryMgr, boolean)
 * clears the target and rebuilds it: a "location" tag becomes one query location, a "doc_type" tag
 * sets the object type, and every other tag becomes an attribute line. setQualifiers(IDfQueryMgr,
 * boolean) goes the other way, emitting a doc_type qualifier first, then attribute qualifiers,
 * then at most one location. In both directions the boolean decides whether an unsupported shape
 * throws CiException 10033 or is skipped.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.IQualifier;
import com.seldevia.ci.IQualifierSet;
import com.seldevia.ci.QualifierException;
import com.seldevia.fc.client.qb.IDfAttrLine;
import com.seldevia.fc.client.qb.IDfQueryLocation;
import com.seldevia.fc.client.qb.IDfQueryMgr;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.util.Vector;

public class QualifierSet implements IQualifierSet {
  /**
   * Elements are cast to IQualifier when read, so anything else stored here, including through
   * setQualifiers(Vector), fails with ClassCastException on the next getQualifiers call.
   */
  private Vector m_qualifiers = new Vector();
  private String m_type;
  private String m_source;

  public QualifierSet() {
    this("docbase", "cis");
  }

  public QualifierSet(String strType, String strSource) {
    m_type = strType;
    m_source = strSource;
  }

  /**
   * Throws on the first invalid element; on success it returns the internal vector itself, so
   * changes made by the caller alter this set.
   */
  public Vector getQualifiers() throws QualifierException {
    for (Object q : m_qualifiers) {
      IQualifier qualifier = (IQualifier) q;
      if (!qualifier.isValid()) {
        throw new QualifierException("Invalid qualifier for tag " + qualifier.getTag() + " (operation " + qualifier.getOperation() + ")");
      }
    }

    return m_qualifiers;
  }

  public void setQualifiers(Vector oQualifiers) {
    // The caller's vector becomes the backing list without copying, so later edits on either side
    // are shared.
    m_qualifiers = oQualifiers;
  }

  public void addQualifier(IQualifier oQualifier) {
    m_qualifiers.addElement(oQualifier);
  }

  public void removeAllQualifiers() {
    m_qualifiers.clear();
  }

  public IQualifier newQualifier() {
    return new Qualifier();
  }

  public String getType() {
    return m_type;
  }

  public void setType(String type) {
    m_type = type;
  }

  public String getSource() {
    return m_source;
  }

  public void setSource(String source) {
    m_source = source;
  }

  public void getQualifiers(IDfQueryMgr oTargetQueryMgr, boolean fSuppressConversionExceptions) throws CiException {
    // All four lists are cleared first so the target reflects only this set; if validation below
    // fails, the target is left cleared.
    oTargetQueryMgr.removeAll();
    oTargetQueryMgr.removeAllLocations();
    oTargetQueryMgr.removeAllDisplayAttrs();
    oTargetQueryMgr.removeAllSortAttrs();

    oTargetQueryMgr.insertDisplayAttr(-1, "*", 20);

    Vector oQualifiers;

    try {
      oQualifiers = getQualifiers();
    } catch (QualifierException e) {
      throw new CiException(e);
    }

    int iNumQualifiers = oQualifiers.size();
    // These flags mean "already seen": a second location or doc_type throws unless suppressed, and
    // is otherwise ignored.
    boolean fFirstLocation = false;
    boolean fFirstType = false;

    for (int i = 0; i < iNumQualifiers; i++) {
      IQualifier oQualifier = (IQualifier) oQualifiers.elementAt(i);
      String strTag = oQualifier.getTag();
      String strOperation = oQualifier.getOperation();
      String strValue = oQualifier.getValue();
      int iOperationCode;

      // Codes match the switch in setQualifiers: equal 1, not_equal 2, include 8, exclude 9; any
      // other operation gives -1, which attribute lines pass to setRelationalOp unchanged.
      if (strOperation.equals("equal")) {
        iOperationCode = 1;
      } else if (strOperation.equals("not_equal")) {
        iOperationCode = 2;
      } else if (strOperation.equals("include")) {
        iOperationCode = 8;
      } else if (strOperation.equals("exclude")) {
        iOperationCode = 9;
      } else {
        iOperationCode = -1;
      }

      if (strTag.equals("location")) {
        if (fFirstLocation) {
          if (!fSuppressConversionExceptions) {
            throw new CiException(10033,
              CiRes.getString("CI.Error.InvalidQualifierFormat"));
          }
        } else {
          fFirstLocation = true;

          IDfQueryLocation oQueryLocation = oTargetQueryMgr.insertLocation(-1);
          // A value that parses as an object id is used as a folder id; anything else, such as
          // "/Cabinet/Reports", is used as a path.
          IDfId oId = new DfId(strValue);

          if (oId.isObjectId()) {
            oQueryLocation.setLocationType("DC_FOLDERID");
            oQueryLocation.setObjectId(strValue);
          } else {
            oQueryLocation.setLocationType("DC_PATH");
            oQueryLocation.setPath(strValue);
          }

          // Only include or equal make the location descend; under suppression other operations
          // still add the location, just without setDescend.
          if (iOperationCode == 8 || iOperationCode == 1) {
            oQueryLocation.setDescend(true);
          } else if (!fSuppressConversionExceptions) {
            throw new CiException(10033,
              CiRes.getString("CI.Error.InvalidQualifierFormat"));
          }
        }
      } else if (strTag.equals("doc_type")) {
        if (fFirstType) {
          if (!fSuppressConversionExceptions) {
            throw new CiException(10033,
              CiRes.getString("CI.Error.InvalidQualifierFormat"));
          }
        } else {
          // A nonzero status means the type was rejected; fFirstType then stays false, so under
          // suppression a later doc_type qualifier is tried instead.
          int iStatus = oTargetQueryMgr.setObjectType(strValue);

          if (iStatus != 0) {
            if (!fSuppressConversionExceptions) {
              throw new CiException(10033,
                CiRes.getString("CI.Error.InvalidQualifierFormat"));
            }
          } else {
            fFirstType = true;

            // The type is already applied here, so a not_equal or exclude doc_type throws only
            // after changing the target.
            if ((iOperationCode != 8) && (iOperationCode != 1)) {
              if (!fSuppressConversionExceptions) {
                throw new CiException(10033,
                  CiRes.getString("CI.Error.InvalidQualifierFormat"));
              }
            }
          }
        }
      } else {
        IDfAttrLine oAttrLine = oTargetQueryMgr.insertAttrLine(0, -1, 0);

        oAttrLine.setAttr(strTag);
        oAttrLine.setRelationalOp(iOperationCode);
        oAttrLine.setValue(strValue);
      }
    }

    // With no accepted doc_type, dm_sysobject is used; its failure throws even when suppression is
    // on.
    if (!fFirstType) {
      int iStatus = oTargetQueryMgr.setObjectType("dm_sysobject");

      if (iStatus != 0) {
        throw new CiException(10033,
          CiRes.getString("CI.Error.InvalidQualifierFormat"));
      }
    }
  }

  public void setQualifiers(IDfQueryMgr oSourceQueryMgr, boolean fSuppressConversionExceptions) throws CiException {
    removeAllQualifiers();
    String strObjectType = oSourceQueryMgr.getObjectType();
    IQualifier oTypeQualifier = newQualifier();

    // Emitted whatever getObjectType returns; getQualifiers later maps "include" back to code 8.
    oTypeQualifier.setTag("doc_type");
    oTypeQualifier.setOperation("include");
    oTypeQualifier.setValue(strObjectType);
    addQualifier(oTypeQualifier);

    int iAttrLineCount = oSourceQueryMgr.getAttrLineCount();
    int iFirstGroupId = 0;
    int i;

    for (i = 0; i < iAttrLineCount; i++) {
      IDfAttrLine oAttrLine = oSourceQueryMgr.getAttrLine(i, 0);
      int iGroupId = oAttrLine.getGroupID();

      // The first line's group id fixes the group; a line in another group ends the loop under
      // suppression, keeping qualifiers already added.
      if (i == 0) {
        iFirstGroupId = iGroupId;
      } else {
        if (iFirstGroupId != iGroupId) {
          if (fSuppressConversionExceptions) {
            break;
          }

          throw new CiException(10033,
            CiRes.getString("CI.Error.InvalidQualifierFormat"));
        }
      }

      if (oAttrLine.getLogicOp().equals("and")) {
        String strAttribute = oAttrLine.getAttr();
        String strValue = oAttrLine.getValue();
        int iOperator = oAttrLine.getRelationalOp();

        IQualifier oAttrQualifier = newQualifier();
        oAttrQualifier.setTag(strAttribute);

        String strOperation;

        switch (iOperator) {
          case 1:
            strOperation = "equal";
            oAttrQualifier.setOperation(strOperation);
            oAttrQualifier.setValue(strValue);
            addQualifier(oAttrQualifier);
            break;

          case 2:
            strOperation = "not_equal";
            oAttrQualifier.setOperation(strOperation);
            oAttrQualifier.setValue(strValue);
            addQualifier(oAttrQualifier);
            break;

          case 8:
            strOperation = "include";
            oAttrQualifier.setOperation(strOperation);
            oAttrQualifier.setValue(strValue);
            addQualifier(oAttrQualifier);
            break;

          case 9:
            strOperation = "exclude";
            oAttrQualifier.setOperation(strOperation);
            oAttrQualifier.setValue(strValue);
            addQualifier(oAttrQualifier);
            break;

          default:
            if (fSuppressConversionExceptions) {
              // This break leaves only the switch, so an unknown relational operator skips that
              // one line and the loop goes on, unlike the breaks that leave the for loop.
              break;
            }

            throw new CiException(10033,
              CiRes.getString("CI.Error.InvalidQualifierFormat"));
        }
      } else {
        if (fSuppressConversionExceptions) {
          // Any logic operator other than "and" ends the whole loop under suppression.
          break;
        }

        throw new CiException(10033,
          CiRes.getString("CI.Error.InvalidQualifierFormat"));
      }
    }

    int iLocationCount = oSourceQueryMgr.getLocationCount();

    if (iLocationCount > 0) {
      if (iLocationCount > 1) {
        if (!fSuppressConversionExceptions) {
          throw new CiException(10033,
            CiRes.getString("CI.Error.InvalidQualifierFormat"));
        }
      }

      IDfQueryLocation oQueryLocation = oSourceQueryMgr.getLocation(0);
      String strLocationType = oQueryLocation.getLocationType();
      boolean fIsDescend = oQueryLocation.isDescend();

      // A non-descending location is accepted only under suppression; otherwise control reaches
      // the throw below. Example: a descending DC_PATH location "/A" yields location/include/"/A",
      // which getQualifiers turns back into a descending path location.
      if (fIsDescend || fSuppressConversionExceptions) {
        String strLocation = null;

        if (strLocationType.equals("DC_PATH")) {
          strLocation = oQueryLocation.getPath();
        } else if (strLocationType.equals("DC_FOLDERID")) {
          strLocation = oQueryLocation.getObjectId();
        } else {
          // Under suppression an unknown location type leaves strLocation null, so no location
          // qualifier is added.
          if (!fSuppressConversionExceptions) {
            throw new CiException(10033,
              CiRes.getString("CI.Error.InvalidQualifierFormat"));
          }
        }

        if (strLocation != null) {
          IQualifier oLocationQualifier = newQualifier();

          oLocationQualifier.setTag("location");
          oLocationQualifier.setOperation("include");
          oLocationQualifier.setValue(strLocation);
          addQualifier(oLocationQualifier);
        }
      } else {
        throw new CiException(10033,
          CiRes.getString("CI.Error.InvalidQualifierFormat"));
      }
    }
  }

}
