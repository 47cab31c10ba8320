package com.seldevia.cis.shared.config;

/**
 * Encrypter to be used to store encrypted properties.
 *
 */
public interface Encrypter {

    /**
     * Encrypt a clear text using an encrypting algorithm.
     * @param clearValue value to be encrypted
     * @return the encrypted value.
     * @throws IllegalArgumentException if clear value is null, empty or encryption of a clear value fails.
     */
    public String encrypt(String clearValue) throws IllegalArgumentException;

    /**
     * Decrypt an encrypted value using an encrypting algorithm.
     * @param encryptedValue encrypted value to decrypt.
     * @return clear value
     * @throws IllegalArgumentException if encrypted value is null, empty or it can't be decrypted.
     */
    public String decrypt(String encryptedValue) throws IllegalArgumentException;
}
