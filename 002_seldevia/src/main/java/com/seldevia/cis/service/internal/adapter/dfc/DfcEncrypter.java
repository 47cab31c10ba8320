package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.shared.config.Encrypter;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.tools.RegistryPasswordUtils;

/**
 * Encrypter based on DFC.
 */
public class DfcEncrypter implements Encrypter {

	
	/**
	 * Encrypts the string received as parameter.
	 * @param s the string which needs to be encrypted
	 * @return the encrypted string 
	 * @throws IllegalArgumentException if the string cannot be encrypted
	 */
	public String encrypt(String s) throws IllegalArgumentException {
		
		// DfException is rethrown as an unchecked IllegalArgumentException that keeps the cause,
		// so callers need not handle DfException.
		try {
			return RegistryPasswordUtils.encrypt(s);	
		} catch (DfException e) {
			throw new IllegalArgumentException("Unable to encrypt the string", e);
		} 
	}


	/**
	 * Decrypts the string received as parameter.
	 * @param s the encrypted String
	 * @return the decrypted String
	 * @throws IllegalArgumentException if the string cannot be decrypted
	 */
	public String decrypt(String s) throws IllegalArgumentException {
		
		// Expects a value produced by encrypt(); anything else fails as IllegalArgumentException.
		try {
			return RegistryPasswordUtils.decrypt(s);
		} catch (DfException e) {
			throw new IllegalArgumentException("Unable to decrypt the string", e);
		}
	}

}
