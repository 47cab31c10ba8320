package com.seldevia.ci.imp.helper;

/**
 * An action on a category assignment, with the assignment's current and previous states.
 * Action types: 2 manual assign (approved), 3 manual assign (pending approval), 4 manual remove
 * (approved), 5 manual remove (pending approval), 6 automatic on-target assign, 7 automatic
 * candidate assign, 8 automatic remove, 9 approve, 10 reject.
 */
public interface IAssignAction
{
    int getActionType();

    String getDescription();

    IAssignState getCurrentState();

    IAssignState getPrevState();
}
