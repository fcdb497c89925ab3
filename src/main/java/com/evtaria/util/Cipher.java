package com.evtaria.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Column cipher of the event database. The AES key and the IV both come from a SHA-512 digest of
 * the key text. The IV is fixed, so equal plaintexts give equal ciphertext: Query relies on that
 * when it filters an encrypted column by encrypting the filter value.
 */
public final class Cipher {
    private final String transformation;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public Cipher(final String transformation, final String keyText) {
        this.transformation = transformation;
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-512").digest(keyText.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        this.key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 32), "AES");
        this.iv = new IvParameterSpec(Arrays.copyOfRange(digest, 32, 48));
    }

    private byte[] run(final int mode, final byte[] input) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(transformation);
        cipher.init(mode, key, iv);
        return cipher.doFinal(input);
    }

    public final byte[] encryptBytes(final byte[] value) throws Exception {
        return run(javax.crypto.Cipher.ENCRYPT_MODE, value);
    }

    public final byte[] decryptBytes(final byte[] value) throws Exception {
        return run(javax.crypto.Cipher.DECRYPT_MODE, value);
    }

    public final String encryptString(final String value) throws Exception {
        return Base64.getEncoder().encodeToString(encryptBytes(value.getBytes(StandardCharsets.UTF_8)));
    }

    public final String decryptString(final String value) throws Exception {
        return new String(decryptBytes(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    public final String encryptInt(final Integer value) throws Exception {
        return encryptString(value.toString());
    }

    public final Integer decryptInt(final String value) throws Exception {
        return Integer.valueOf(decryptString(value));
    }

    public final String encryptLong(final Long value) throws Exception {
        return encryptString(value.toString());
    }

    public final Long decryptLong(final String value) throws Exception {
        return Long.valueOf(decryptString(value));
    }

    public final String encryptDouble(final Double value) throws Exception {
        return encryptString(value.toString());
    }

    public final Double decryptDouble(final String value) throws Exception {
        return Double.valueOf(decryptString(value));
    }
}
