package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentAuthenticator;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.fc.client.DfAuthenticationException;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfGroup;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;

import java.io.IOException;

/**
 * This class provides a {@link ContentAuthenticator} implementation that
 * verifies credentials against a DocBase.
 */
class DfcContentAuthenticator
   implements ContentAuthenticator
{
   private final CISProperties m_properties;

   /**
    * Constructor
    * @param properties configuration
    */
   public DfcContentAuthenticator(CISProperties properties)
   {
      m_properties = properties;
   }

   /**
    * Authenticates the given username and password against a DocBase,
    * and checks for the taxonomy manager role.
    *
    * @param repositoryName  Name of the repository.
    * @param username        The username to authenticate.
    * @param password        The access password.
    *
    * @return  <code>true</code> if the user is successfully authenticated,
    *   or <code>false</code> if not.
    * @throws DfException any DFC error other than an authentication failure
    */
   @Override
   public boolean authenticate(String repositoryName, String username,
                               String password)
      throws DfException
   {
      boolean authenticated = false;
      IDfSession session = null;
      try
      {
         DfLoginInfo loginInfo = new DfLoginInfo();
         loginInfo.setUser(username);
         loginInfo.setPassword(password);

         IDfClient client = DfClient.getLocalClient();
         // A fresh session manager per call keeps one caller's identity from being reused by
         // another.
         IDfSessionManager sessionManager = client.newSessionManager();
         sessionManager.setIdentity(repositoryName, loginInfo);
         // Fails with DfAuthenticationException on bad credentials, which is mapped to false
         // below. Other DFC errors propagate to the caller.
         sessionManager.authenticate(repositoryName);
         session = sessionManager.getSession(repositoryName);

         // A valid login is not enough: the user must also belong to this group, and a missing
         // group gives false.
         IDfGroup taxMgrGroup = session.getGroup("ci_taxonomy_manager_role");
         authenticated =
            (taxMgrGroup != null) && taxMgrGroup.isUserInGroup(username);
      }
      catch (DfAuthenticationException e)
      {
         authenticated = false;
      }
      finally
      {
         // Disconnect the session
         if (session != null)
         {
            if (session.isConnected())
            {
               try
               {
                  // Errors on disconnect are swallowed so they cannot replace the result or the
                  // exception already being thrown.
                  session.disconnect();
               }
               catch (DfException e)
               {
               }
            }
         }
      }
      return authenticated;
   }

   /**
    * Authenticates the given username and password locally.
    *
    * @param repositoryName  Name of the repository.
    * @param username        The username to authenticate.
    * @param password        The access password.
    *
    * @return  <code>true</code> if the user is successfully authenticated,
    *   or <code>false</code> if not.
    * @throws IOException error reading CIS properties
    * @throws ConfigurationException bad configuration
    */
   @Override
   public boolean authenticateLocally(
      String repositoryName, String username,
      String password)throws IOException, ConfigurationException
   {
      DfcUserCredentials userCredentials =
         new DfcUserCredentials(repositoryName, m_properties);
      // Checks against the configured credentials for the repository, without contacting it. Both
      // comparisons are case-sensitive.
      return userCredentials.getLogin().equals(username)
         && userCredentials.getPassword().equals(password);
   }
}
