/*
 * Expression node that wraps one community and dispatches to the visitor's community-expression
 * method.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.Community;

public class ExpressionCommunityImpl extends NodeImpl implements InternalExpression {
    protected final CommunityImpl mCommunity;

    ExpressionCommunityImpl(Community community, TaxoSupportData tsd) {
        super(tsd);
        final CommunityImpl commint = (CommunityImpl)community;
        // A community already marked as in a tree is rejected before anything is marked, so a
        // second wrap of the same community fails.
        if (commint.isAlreadyInTree()) throw new IllegalStateException("community " + commint + " already in taxonomy tree");
        commint.setAddedToTree();
        this.mCommunity = commint;
    }

    public CommunityImpl getCommunity() {
        return mCommunity;
    }
    
    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException {
        return t.visitExpressionCommunity(this, arg);
    }
    
}
