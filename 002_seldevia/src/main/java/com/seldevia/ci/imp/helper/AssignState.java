/*
 * An immutable assignment state: a status string, whether it counts as assigned, and whether it
 * came from a rollback.
 */
package com.seldevia.ci.imp.helper;

/**
 * A state of a category assignment.
 */
public class AssignState implements IAssignState
{
    public AssignState(String strStatus, boolean fIsAssigned)
    {
        this(strStatus, fIsAssigned, false);
    }

    /**
     * This constructor is package-private, so only this package's code, such as the state
     * machine's reject, can mark a state as a rollback; the public constructor passes false.
     */
    AssignState(String strStatus, boolean fIsAssigned, boolean fIsRollback)
    {
        mstrStatus = strStatus;
        mfIsAssigned = fIsAssigned;
        mfIsRollback = fIsRollback;
    }

    public String getStatus()
    {
        return mstrStatus;
    }

    public boolean getIsAssigned()
    {
        return mfIsAssigned;
    }

    public boolean getIsRallback()
    {
        return mfIsRollback;
    }

    private final String mstrStatus;
    private final boolean mfIsAssigned;
    private final boolean mfIsRollback;
}
