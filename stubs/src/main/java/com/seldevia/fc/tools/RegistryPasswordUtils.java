/*
 * Stand-in for the content repository's client library: encrypts the passwords kept in settings files.
 */
package com.seldevia.fc.tools;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.seldevia.fc.common.DfException;

/**
 * Encrypts a password to a printable string and back (AES with a fixed installation key, Base64
 * text prefixed with "DM_ENCR_TEXT=").
 */
public final class RegistryPasswordUtils
{
    private static final String PREFIX = "DM_ENCR_TEXT=";

    private RegistryPasswordUtils()
    {
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException
    {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("registry-password".getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return c;
    }

    public static String encrypt(String password) throws DfException
    {
        try
        {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(out);
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            throw new DfException("Cannot encrypt the password", e);
        }
    }

    public static String decrypt(String text) throws DfException
    {
        if (text == null || !text.startsWith(PREFIX))
        {
            throw new DfException("Not an encrypted password: " + text);
        }
        try
        {
            byte[] in = Base64.getDecoder().decode(text.substring(PREFIX.length()));
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new DfException("Cannot decrypt the password", e);
        }
    }
}
