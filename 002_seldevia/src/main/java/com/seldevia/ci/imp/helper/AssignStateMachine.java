package com.seldevia.ci.imp.helper;

/**
 * Works out the new state of a category assignment from an action and the assignment's states.
 * <p>
 * Statuses: "" (no assignment); set by automatic processing (a run rebuilds them):
 * assigned_auto, pending_assign (a candidate, or a manual assignment awaiting approval),
 * assigned_pending_remove (a manual removal awaiting approval), removed_auto; kept across runs:
 * assigned_manual, removed_manual (manual, without approval), assigned_approved, removed_approved
 * (a pending request approved), assigned_final, removed_final (an assignment or removal confirmed
 * or reversed by approve or reject). The statuses starting with "assigned" count as assigned.
 * <p>
 * Transitions (an action not listed for a state has no meaning there and gives an invalid result):
 * <ul>
 * <li>2 manual assign: any state but assigned_manual, assigned_approved, assigned_final
 * -&gt; assigned_manual;</li>
 * <li>3 manual assign, pending: "" and the removed states -&gt; pending_assign;</li>
 * <li>4 manual remove: the assigned states and pending_assign -&gt; removed_manual;</li>
 * <li>5 manual remove, pending: the assigned states but assigned_pending_remove
 * -&gt; assigned_pending_remove;</li>
 * <li>6 automatic on-target / 7 candidate: "", assigned_auto, pending_assign, removed_auto
 * -&gt; assigned_auto / pending_assign;</li>
 * <li>8 automatic remove: assigned_auto, pending_assign -&gt; removed_auto;</li>
 * <li>9 approve: pending_assign -&gt; assigned_approved, assigned_pending_remove
 * -&gt; removed_approved, assigned_auto and assigned_manual -&gt; assigned_final, removed_auto and
 * removed_manual -&gt; removed_final;</li>
 * <li>10 reject: pending_assign and assigned_pending_remove -&gt; back to the previous state
 * (a rollback), assigned_auto and assigned_manual -&gt; removed_final, removed_auto and
 * removed_manual -&gt; assigned_final.</li>
 * </ul>
 */
public class AssignStateMachine
{
    private static final String NONE = "";
    private static final String ASSIGNED_AUTO = "assigned_auto";
    private static final String PENDING_ASSIGN = "pending_assign";
    private static final String ASSIGNED_PENDING_REMOVE = "assigned_pending_remove";
    private static final String REMOVED_AUTO = "removed_auto";
    private static final String ASSIGNED_MANUAL = "assigned_manual";
    private static final String REMOVED_MANUAL = "removed_manual";
    private static final String ASSIGNED_APPROVED = "assigned_approved";
    private static final String REMOVED_APPROVED = "removed_approved";
    private static final String ASSIGNED_FINAL = "assigned_final";
    private static final String REMOVED_FINAL = "removed_final";

    /**
     * @return the result of the action; invalid when the action has no meaning in the current state
     */
    public IAssignResult calculate(IAssignAction oAction)
    {
        String strCurrent = oAction.getCurrentState().getStatus();
        boolean fAssigned = strCurrent.startsWith("assigned");
        boolean fManualAssigned = strCurrent.equals(ASSIGNED_MANUAL) || strCurrent.equals(ASSIGNED_APPROVED)
                || strCurrent.equals(ASSIGNED_FINAL);
        boolean fAutoState = strCurrent.equals(NONE) || strCurrent.equals(ASSIGNED_AUTO)
                || strCurrent.equals(PENDING_ASSIGN) || strCurrent.equals(REMOVED_AUTO);
        String strNew = null;

        switch (oAction.getActionType())
        {
        case 2:
            if (!fManualAssigned)
                strNew = ASSIGNED_MANUAL;
            break;
        case 3:
            if (!fAssigned && !strCurrent.equals(PENDING_ASSIGN))
                strNew = PENDING_ASSIGN;
            break;
        case 4:
            if (fAssigned || strCurrent.equals(PENDING_ASSIGN))
                strNew = REMOVED_MANUAL;
            break;
        case 5:
            if (fAssigned && !strCurrent.equals(ASSIGNED_PENDING_REMOVE))
                strNew = ASSIGNED_PENDING_REMOVE;
            break;
        case 6:
            if (fAutoState)
                strNew = ASSIGNED_AUTO;
            break;
        case 7:
            if (fAutoState)
                strNew = PENDING_ASSIGN;
            break;
        case 8:
            if (strCurrent.equals(ASSIGNED_AUTO) || strCurrent.equals(PENDING_ASSIGN))
                strNew = REMOVED_AUTO;
            break;
        case 9:
            if (strCurrent.equals(PENDING_ASSIGN))
                strNew = ASSIGNED_APPROVED;
            else if (strCurrent.equals(ASSIGNED_PENDING_REMOVE))
                strNew = REMOVED_APPROVED;
            else if (strCurrent.equals(ASSIGNED_AUTO) || strCurrent.equals(ASSIGNED_MANUAL))
                strNew = ASSIGNED_FINAL;
            else if (strCurrent.equals(REMOVED_AUTO) || strCurrent.equals(REMOVED_MANUAL))
                strNew = REMOVED_FINAL;
            break;
        case 10:
            if (strCurrent.equals(PENDING_ASSIGN) || strCurrent.equals(ASSIGNED_PENDING_REMOVE))
            {
                IAssignState oPrev = oAction.getPrevState();
                return new AssignResult(new AssignState(oPrev.getStatus(), oPrev.getIsAssigned(), true));
            }
            if (strCurrent.equals(ASSIGNED_AUTO) || strCurrent.equals(ASSIGNED_MANUAL))
                strNew = REMOVED_FINAL;
            else if (strCurrent.equals(REMOVED_AUTO) || strCurrent.equals(REMOVED_MANUAL))
                strNew = ASSIGNED_FINAL;
            break;
        default:
            break;
        }

        if (strNew == null)
        {
            return new AssignResult(null);
        }
        return new AssignResult(new AssignState(strNew, strNew.startsWith("assigned")));
    }

    /**
     * A result; without a new state it is invalid.
     */
    private static class AssignResult implements IAssignResult
    {
        AssignResult(IAssignState oNewState)
        {
            mNewState = oNewState;
        }

        public boolean getIsValidResult()
        {
            return mNewState != null;
        }

        public IAssignState getNewState()
        {
            return mNewState;
        }

        public void setNewState(IAssignState oState)
        {
            mNewState = oState;
        }

        private IAssignState mNewState;
    }
}
