package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers of encrypted requests: AES/CBC for bodies, RSA for the session's master key.
 */
public final class CryptoUtils {
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    private CryptoUtils() {
    }

    /**
     * 32 random bytes: a 16-byte AES key followed by a 16-byte IV.
     */
    public static byte[] generateMasterKey() throws Exception {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return aes(Cipher.DECRYPT_MODE, data, key, iv);
    }

    /**
     * Encrypts the master key with the server's RSA public key (X.509 encoded).
     */
    public static byte[] encrypt(byte[] masterKey, byte[] publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(masterKey);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
