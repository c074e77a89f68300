/*
 * Encrypts and decrypts strings with an RSA pair kept in the Android keystore. Both public methods
 * first fetch the keystore, which creates the pair if it is missing, then hand the bytes to run,
 * which slices them into blocks sized for the direction. encrypt takes the public key from the
 * stored certificate and works on the UTF-8 bytes. decrypt decodes Base64, uses the private key,
 * and joins the plain blocks back into UTF-8 text.
 */
package io.obnovex.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import javax.crypto.Cipher;

/**
 * RSA encryption with a key pair that stays in the Android keystore. The pair is made under a
 * fixed alias on first use. Text longer than one RSA block is encrypted block by block, and the
 * cipher text is Base64 text.
 */
public class AndroidRsaCipherHelper {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "io.obnovex.rsa";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int KEY_SIZE = 2048;
    // PKCS#1 v1.5 padding takes 11 bytes of each block.
    private static final int PLAIN_BLOCK = KEY_SIZE / 8 - 11;
    /**
     * A 2048-bit key gives 256-byte cipher blocks and plain chunks of at most 245 bytes. So 500
     * plain bytes become chunks of 245, 245 and 10, which produce 768 cipher bytes.
     */
    private static final int CIPHER_BLOCK = KEY_SIZE / 8;

    public static String encrypt(String plainText) throws Exception {
        KeyStore keyStore = getKeyStore();
        byte[] cipherBytes = run(Cipher.ENCRYPT_MODE, keyStore.getCertificate(KEY_ALIAS).getPublicKey(),
                plainText.getBytes(StandardCharsets.UTF_8), PLAIN_BLOCK);
        return Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
    }

    /**
     * The input must be encrypt's output under this same pair; its decoded length is then a
     * multiple of 256, which run cuts into whole blocks.
     */
    public static String decrypt(String cipherText) throws Exception {
        KeyStore keyStore = getKeyStore();
        byte[] plainBytes = run(Cipher.DECRYPT_MODE, keyStore.getKey(KEY_ALIAS, null),
                Base64.decode(cipherText, Base64.NO_WRAP), CIPHER_BLOCK);
        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, Key key, byte[] input, int blockSize) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Each doFinal ends one RSA operation and leaves the cipher ready for the next, so one
        // initialized cipher serves every block. Empty input runs no block and gives empty output,
        // so encrypting "" yields "".
        for (int offset = 0; offset < input.length; offset += blockSize) {
            output.writeBytes(cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset)));
        }
        return output.toByteArray();
    }

    /**
     * Synchronized so that two first calls cannot both find the alias missing and each generate a
     * pair. The keystore must be loaded before it can be queried, and the Android keystore takes
     * null here.
     */
    private static synchronized KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            // The pair is allowed both directions, and the padding it permits is the one named in
            // TRANSFORMATION, so the cipher can use it.
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(KEY_SIZE)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
        }
        return keyStore;
    }
}
