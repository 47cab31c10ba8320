package com.seldevia.cis.yvv.taxo;

/**
 * Communities start empty; atoms are added with Community.addAtom.
 */
public interface CommunityFactory
{
    /**
     * Creates a new empty community object.
     *
     * @return Community            the community
     */
    Community createCommunity();
}
