package com.seldevia.ci.imp.helper;

/**
 * The outcome of an assignment action: the new state, or an invalid result when the action has no
 * meaning in the current state (nothing is to change then).
 */
public interface IAssignResult
{
    boolean getIsValidResult();

    IAssignState getNewState();

    void setNewState(IAssignState oState);
}
