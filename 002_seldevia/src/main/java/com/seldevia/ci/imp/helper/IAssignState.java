package com.seldevia.ci.imp.helper;

/**
 * A state of a category assignment: its status (assign_status), whether the document counts as
 * assigned in it, and whether it stands for "back to the previous state" (a rollback).
 */
public interface IAssignState
{
    String getStatus();

    boolean getIsAssigned();

    boolean getIsRallback();
}
