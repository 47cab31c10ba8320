/*
 * An immutable action on a category assignment: its type, a description, and the current and
 * previous states, all fixed at construction. AssignStateMachine.calculate chooses a transition
 * from the type and checks it against the current status.
 */
package com.seldevia.ci.imp.helper;

/**
 * An action on a category assignment (see IAssignAction for the action types).
 */
public class AssignAction implements IAssignAction
{
    public AssignAction(int iActionType, String strDescription, IAssignState oCurrentState,
            IAssignState oPrevState)
    {
        miActionType = iActionType;
        mstrDescription = strDescription;
        mCurrentState = oCurrentState;
        mPrevState = oPrevState;
    }

    public int getActionType()
    {
        return miActionType;
    }

    public String getDescription()
    {
        return mstrDescription;
    }

    public IAssignState getCurrentState()
    {
        return mCurrentState;
    }

    public IAssignState getPrevState()
    {
        return mPrevState;
    }

    /**
     * Only a reject (type 10) of a pending status reads the previous state, which it restores. The
     * description is not read there.
     */
    private final int miActionType;
    private final String mstrDescription;
    private final IAssignState mCurrentState;
    private final IAssignState mPrevState;
}
