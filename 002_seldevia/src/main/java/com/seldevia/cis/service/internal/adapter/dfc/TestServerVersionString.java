/*
 * Starts a CIS server, asks a CI manager for the version string for arguments 0 and 1 (labelled
 * PROD and TEST), and checks the format of each, releasing the manager and stopping the server in
 * finally.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.ICiManager;
import com.seldevia.cis.utiltest.ServiceTestCase;

public class TestServerVersionString extends ServiceTestCase {
    public void testServerVersionString() throws Exception {

        UtilDfcReloaded udr = new UtilDfcReloaded();
        udr.startCISServer();

        ICiManager ciManager = null;
        try {
            ciManager = udr.createCiManager();

            String responseProd = ciManager.getVersion(0);
            verifyVersionOK("PROD", responseProd);

            String responseTest = ciManager.getVersion(1);
            verifyVersionOK("TEST", responseTest);
        }
        finally {
            if (ciManager != null)
                ciManager.release();

            udr.stopCISServer();
        }
    }

    /**
     * A response passes only when it is non-null, starts with "[version:" and contains " date:";
     * otherwise the thrown Exception fails the test, e.g. a null response gives a message ending
     * "Got null".
     */
    private void verifyVersionOK(String type, String response) throws Exception {
        if (response == null ||
            !response.startsWith("[version:") ||
            !response.contains(" date:")) {
            throw new Exception("Returned version string for "
                + type + " CIS server is incorrect."
                + " Got " + response);
        }
        System.out.println(type + " CIS server version is: " + response + ". OK.");
        return;
    }
}
