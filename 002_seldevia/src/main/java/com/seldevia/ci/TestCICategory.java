/*
 * Checks that a taxonomy given two category owners, a user and a group, stores both in its
 * repeating category_owner attribute, and that both become members of the ci_category_owner_role
 * group. The test first finds or creates the user, the group and a category class. It then creates
 * a new taxonomy, links it under the configured root category path, reloads it by qualification
 * and scans the owners and the role membership. A finally block destroys each object it obtained
 * and then releases the session before the connection helper.
 */
package com.seldevia.ci;

import com.seldevia.cis.service.internal.adapter.dfc.UtilDfcConnection;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.fc.client.IDfGroup;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfUser;


public class TestCICategory extends ServiceTestCase {

    /**
     * These names are shared by the object creation, the qualification queries and the owner
     * comparisons, so a change must hold across all of them.
     */
    private static final String USER_FOR_MULTIPLE_OWNERS_TEST = "user_for_multiple_owners_test";
    private static final String GROUP_FOR_MULTIPLE_OWNERS_TEST = "group_for_multiple_owners_test";
    private static final String MULTIPLE_OWNERS_TAXONOMY = "MultipleOwnersTaxonomy";
    private static final String MULTIPLE_OWNERS_CLASS = "MultipleOwnersClass";

    public void testMultipleOwnersForCategories() throws Exception {

        CISProperties cisProperties = new CISProperties();
        UtilDfcConnection connectionHelper = 
            new UtilDfcConnection(cisProperties);

        // Declared outside the try so the finally block can destroy whatever was obtained;
        // anything still null because its step was not reached is skipped there.
        IDfSession session = null;
        ICiManager ciManager = null;
        IDfUser userForMultiOwnersTest  = null;
        IDfGroup groupForMultiOwnersTest  = null;
        ITaxonomy multiOwnersTaxonomy = null;
        ICategoryClass multiOwnersClass = null;
        
        try {
            session = connectionHelper.getSession();
            String bqStr;
            
            userForMultiOwnersTest = 
                session.getUser(USER_FOR_MULTIPLE_OWNERS_TEST);
            // An existing user is reused, but the finally block destroys it either way.
            if (userForMultiOwnersTest == null) {
                userForMultiOwnersTest = 
                    (IDfUser) session.newObject("dm_user");
                userForMultiOwnersTest.setUserName(USER_FOR_MULTIPLE_OWNERS_TEST);
                userForMultiOwnersTest.setUserLoginName("MultOwnTest");
                userForMultiOwnersTest.setUserPassword("MultOwnTest");
                userForMultiOwnersTest.save();
            }
            
            groupForMultiOwnersTest = 
                session.getGroup(GROUP_FOR_MULTIPLE_OWNERS_TEST);
            if (groupForMultiOwnersTest == null) {
                groupForMultiOwnersTest = 
                    (IDfGroup) session.newObject("dm_group");
                groupForMultiOwnersTest.setGroupName(GROUP_FOR_MULTIPLE_OWNERS_TEST);
                groupForMultiOwnersTest.save();
            }
            
            ciManager = connectionHelper.getCiManager();
            IConfigurationMgr configMgr = ciManager.getConfigurationMgr();
            String taxPath = configMgr.getRootCategoryPath();
            
            // For example this yields "dm_category_class where object_name='MultipleOwnersClass'".
            bqStr = String.format(
                "dm_category_class where object_name='%s'",
                MULTIPLE_OWNERS_CLASS);
            multiOwnersClass = 
                (ICategoryClass) 
                session.getObjectByQualification(bqStr);
            if (multiOwnersClass == null) {
                multiOwnersClass = 
                    (ICategoryClass) session.newObject("dm_category_class");
                multiOwnersClass.setObjectName(MULTIPLE_OWNERS_CLASS);
                multiOwnersClass.save();
            }
            
            // Unlike the user, group and class, the taxonomy is always created new, with no lookup
            // first.
            multiOwnersTaxonomy = 
                (ITaxonomy) session.newObject("dm_taxonomy");
            multiOwnersTaxonomy.setObjectName(MULTIPLE_OWNERS_TAXONOMY);
            // Two appends give category_owner two values: the user at index 0 and the group at
            // index 1.
            multiOwnersTaxonomy.appendString(
                "category_owner", 
                USER_FOR_MULTIPLE_OWNERS_TEST);
            multiOwnersTaxonomy.appendString(
                "category_owner", 
                GROUP_FOR_MULTIPLE_OWNERS_TEST);
            multiOwnersTaxonomy.setClassId(multiOwnersClass.getObjectId());
            multiOwnersTaxonomy.setTaxonomyVersion("1.0");
            multiOwnersTaxonomy.link(taxPath);
            multiOwnersTaxonomy.save();
            
            bqStr = String.format(
                "dm_taxonomy where object_name='%s'",
                MULTIPLE_OWNERS_TAXONOMY);
            // The taxonomy is reloaded from the repository so the checks below read stored values
            // rather than the in-memory object.
            multiOwnersTaxonomy = 
                (ITaxonomy) session.getObjectByQualification(bqStr);
            assertNotNull(multiOwnersTaxonomy);
            
            int count = multiOwnersTaxonomy.getValueCount(
                "category_owner");
            boolean isUserOwner = false, isGroupOwner = false;
            int i;
            // The scan does not depend on order; each flag is set only when its name appears among
            // the values.
            for (i=0; i<count; i++) {
                String owner = 
                    multiOwnersTaxonomy.getRepeatingString(
                        "category_owner", i);
                if (USER_FOR_MULTIPLE_OWNERS_TEST.equals(owner)) {
                    isUserOwner = true;
                }
                else if (GROUP_FOR_MULTIPLE_OWNERS_TEST.equals(owner)) {
                    isGroupOwner = true;
                }
            }
            assertTrue(isUserOwner);
            assertTrue(isGroupOwner);
            
            IDfGroup catOwnerRole = 
                session.getGroup("ci_category_owner_role");
            assertNotNull(catOwnerRole);
            count = catOwnerRole.getUsersNamesCount();
            // The loop breaks on a match and leaves i below count, for example i=1 when count is
            // 3. With no match, i ends equal to count and the assertion fails.
            for (i=0; i<count; i++) {
                String userName = catOwnerRole.getUsersNames(i);
                if (userName.equals(USER_FOR_MULTIPLE_OWNERS_TEST)) {
                    break;
                }
            }
            assertTrue(i<count);
            // The same break-and-check pattern is repeated for group members, reusing i.
            count = catOwnerRole.getGroupsNamesCount();
            for (i=0; i<count; i++) {
                String groupName = catOwnerRole.getGroupsNames(i);
                if (groupName.equals(GROUP_FOR_MULTIPLE_OWNERS_TEST)) {
                    break;
                }
            }
            assertTrue(i<count);
        }
        finally {
            // Cleanup runs even when an assertion fails, destroying the user, group, taxonomy and
            // class in that order.
            if (userForMultiOwnersTest != null) {
                userForMultiOwnersTest.destroy();
            }
            if (groupForMultiOwnersTest != null) {
                groupForMultiOwnersTest.destroy();
            }
            if (multiOwnersTaxonomy != null) {
                multiOwnersTaxonomy.destroy();
            }
            if (multiOwnersClass != null) {
                multiOwnersClass.destroy();
            }

            // The session goes back to the helper before the helper itself is released.
            connectionHelper.releaseSession(session);
            connectionHelper.release();
        }
    }
}
