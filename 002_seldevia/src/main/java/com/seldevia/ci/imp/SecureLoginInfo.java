/*
 * Keeps a user name as an int array in which each element is the character code plus the key
 * character at the same index, wrapping around the key. saveInto writes that array and then an
 * encoded placeholder, each as a length followed by ints; loadFrom reads back only the first.
 */
package com.seldevia.ci.imp;

import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Loader and saver for the login info that obscures the user name in the
 * stored profile file; no real password is stored.
 */
public class SecureLoginInfo {
  /**
   * Changing this key makes previously saved arrays decode to different text.
   */
  private static final String ENCRYPT_KEY = "1583649587363206";

  private int[] mUserNameData;

  public SecureLoginInfo() {
    mUserNameData = new int[0];
  }

  public SecureLoginInfo(String strUserName, String strPassword) {
    mUserNameData = encrypt(strUserName, ENCRYPT_KEY);
  }

  public SecureLoginInfo(DataInputStream in) throws IOException {
    // The stream is closed after loading, so the caller cannot read further from it.
    loadFrom(in);
    in.close();
  }

  public String getUsername() { return decrypt(mUserNameData, ENCRYPT_KEY); }

  public void saveInto(DataOutputStream out) throws IOException {
    // A masked placeholder is written where the password used to be
    String mask = "masked for security reason!";
    int[] dummyData = encrypt(mask, ENCRYPT_KEY);

    saveIntArray(mUserNameData, out);
    saveIntArray(dummyData, out);
  }

  public void loadFrom(DataInputStream in) throws IOException {
    // The placeholder array that saveInto writes after the user name is left unread.
    mUserNameData = loadIntArray(in);
  }

  @Deprecated
  public IDfSessionManager getSessionMgr(IDfClient oClient, String strDocbase) throws IOException, DfException {
    IDfLoginInfo oLoginInfo = new DfLoginInfo();

    oLoginInfo.setUser(decrypt(mUserNameData, ENCRYPT_KEY));

    IDfSessionManager oMgr = oClient.newSessionManager();
    oMgr.setIdentity(strDocbase, oLoginInfo);
    return (oMgr);
  }

  private void saveIntArray(int[] oArray, DataOutputStream out) throws IOException {
    out.writeInt(oArray.length);

    for (int iElement : oArray) {
      out.writeInt(iElement);
    }
  }

  private int[] loadIntArray(DataInputStream in) throws IOException {
    // A negative length throws NegativeArraySizeException; a short stream throws EOFException.
    int iLength = in.readInt();
    int[] oData = new int[iLength];

    for (int i = 0; i < iLength; i++) {
      int iElement = in.readInt();
      oData[i] = iElement;
    }

    return oData;
  }

  private static int[] encrypt(String str, String strKey) {
    int iStrLength = str.length();
    int iKeyLength = strKey.length();
    int[] oOutput = new int[iStrLength];

    for (int i = 0; i < iStrLength; i++) {
      int iElement = (int) str.charAt(i);
      // With a key of length n, index n reuses key character 0; the int sum of two chars cannot
      // overflow.
      int iKeyElement = strKey.charAt(i % iKeyLength);
      oOutput[i] = iElement + iKeyElement;
    }

    return oOutput;
  }

  private static String decrypt(int[] oData, String strKey) {
    int iStrLength = oData.length;
    int iKeyLength = strKey.length();
    StringBuilder oOutput = new StringBuilder(iStrLength);

    for (int i = 0; i < iStrLength; i++) {
      int iElement = oData[i];
      int iKeyElement = strKey.charAt(i % iKeyLength);
      // Subtracting the same key character and casting back to char restores the original; an
      // empty array yields "".
      oOutput.append((char) (iElement - iKeyElement));
    }

    return oOutput.toString();
  }
}
