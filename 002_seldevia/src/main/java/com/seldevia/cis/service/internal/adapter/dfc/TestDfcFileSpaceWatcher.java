/*
 * Checks that DfcFileSpaceWatcher keeps a docset properties file in a folder in step with a space
 * in the repository. Each test points FILE_DOCSET_DIR at a folder named after the class, deletes
 * any existing space with that name, creates a new one, initializes a content factory, and runs
 * the watcher once to produce "<spaceName>_<spaceId>_conf.properties". One test then deletes the
 * space and expects the file to be gone after another run. The other renames the space object and
 * expects a file carrying the new name. The content factory is deinitialized and the space removed
 * in finally.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.emc.documentum.fs.datamodel.core.ObjectIdentity;

import java.io.File;

public class TestDfcFileSpaceWatcher extends ServiceTestCase
{
    public TestDfcFileSpaceWatcher()
    {
        super(false);
    }

    public void testCreateDelete() throws Exception
    {
        File dir = new File(getResources().getTmpDir(), getClass().getSimpleName());
        dir.mkdirs();

        CISProperties properties = new CISProperties();
        properties.setProperty_FOR_TESTS_ONLY(
                ServerProperty.FILE_DOCSET_DIR.getName(), dir.getPath());

        UtilCenterStage centerstage = new UtilCenterStage(properties);
        // A space that already carries the class name is deleted first, so createSpace works on a
        // new space.
        if (UtilCenterStage.existSpace(getClass().getSimpleName(), properties))
            centerstage.deleteSpace(getClass().getSimpleName());

        ObjectIdentity spaceId = centerstage.createSpace(getClass().getSimpleName());
        
        DfcContentFactory contentFactory = new DfcContentFactory(properties);
        contentFactory.initialize(null);
        
        boolean deleted = false;
        
        try
        {
            DfcFileSpaceWatcher watcher = new DfcFileSpaceWatcher(properties, contentFactory);
            watcher.setScheduleDocsets(true);
            watcher.runNow(false);

            // For space id X this gives "TestDfcFileSpaceWatcher_X_conf.properties".
            String name = getClass().getSimpleName() + '_' +
                    spaceId.getValueAsString() + "_conf.properties";

            File file = new File(dir, name);
            
            assertTrue("docset not added", file.exists());
            
            // Set before deleteSpace, so the finally block does not delete the space a second
            // time, even if this delete throws.
            deleted = true;
            centerstage.deleteSpace(spaceId);
            
            // Only a further watcher run can take the deleted space into account and remove its
            // file.
            watcher.runNow(false);
            
            assertFalse("docset not removed", file.exists());
        }
        finally
        {
            contentFactory.deInitialize();
            if (!deleted)
                centerstage.deleteSpace(spaceId);
        }
    }
    
    public void testRename() throws Exception
    {
        File dir = new File(getResources().getTmpDir(), getClass().getSimpleName());
        dir.mkdirs();

        CISProperties properties = new CISProperties();
        properties.setProperty_FOR_TESTS_ONLY(
                ServerProperty.FILE_DOCSET_DIR.getName(), dir.getPath());

        UtilCenterStage centerstage = new UtilCenterStage(properties);
        if (UtilCenterStage.existSpace(getClass().getSimpleName(), properties))
            centerstage.deleteSpace(getClass().getSimpleName());

        ObjectIdentity spaceId = centerstage.createSpace(getClass().getSimpleName());

        DfcContentFactory contentFactory = new DfcContentFactory(properties);
        contentFactory.initialize(null);

        try
        {
            DfcFileSpaceWatcher watcher = new DfcFileSpaceWatcher(properties, contentFactory);
            watcher.setScheduleDocsets(true);
            watcher.runNow(false);

            DfcContentSession contentSession = contentFactory.createSession();
            IDfSession session = contentSession.getIDfSession();
            // The space id string is turned into a DfId to fetch the object; the rename is saved
            // and the session released before the watcher runs again.
            IDfSysObject object = (IDfSysObject) session.getObject(
                    new DfId(spaceId.getValueAsString()));
            object.setObjectName("renamed");
            object.save();
            contentSession.release();
            
            watcher.runNow(false);

            // For space id X the expected file is "renamed_X_conf.properties"; the test checks
            // only that this file exists.
            String name = "renamed" + '_' +
                    spaceId.getValueAsString() + "_conf.properties";

            File file = new File(dir, name);

            assertTrue("file not renamed", file.exists());
        }
        finally
        {
            contentFactory.deInitialize();
            // The space is deleted by id here whether or not the test passed.
            centerstage.deleteSpace(spaceId);
        }
    }
}
