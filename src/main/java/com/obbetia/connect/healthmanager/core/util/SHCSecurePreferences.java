/*
 * Wraps one private SharedPreferences file so that every value passes through AES before it is
 * written. putInt and putBoolean turn their value into text and go through putString, which picks
 * a fresh random IV, encrypts the text and stores it under the name toKey gives; getString looks
 * up the same name and decrypts, and getBoolean parses that text. The AES key is fixed in the
 * constructor from the passphrase, so data written with one passphrase or encryptKeys setting can
 * only be found and read back with the same ones.
 */
package com.obbetia.connect.healthmanager.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored AES-encrypted with a key derived from the given
 * passphrase (SHA-256). Values are AES/CBC with a fresh IV kept in front of the cipher text; with
 * encryptKeys the keys are stored encrypted too, with an IV derived from the key name so that the
 * same key always maps to the same entry. Every value is stored as text and read back typed.
 */
public class SHCSecurePreferences {

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so "true" (4 bytes) becomes one 16-byte block,
     * which is 32 bytes with the IV and 44 Base64 characters.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;
    private final SecureRandom random = new SecureRandom();

    public SHCSecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // SHA-256 turns a passphrase of any length into 32 bytes, so the cipher always runs as
        // AES-256.
        this.secretKey = new SecretKeySpec(sha256(secureKey.getBytes(StandardCharsets.UTF_8)), "AES");
        this.encryptKeys = encryptKeys;
    }

    public void putString(String key, String value) {
        // A null value removes the entry, so a later getString returns "" and getBoolean returns
        // its default.
        if (value == null) {
            removeValue(key);
            return;
        }
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        preferences.edit().putString(toKey(key), encrypt(value, iv)).apply();
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /** The stored text, or "" when the key has no value. */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        // An absent key and a stored "" both come back as ""; a value that cannot be decrypted
        // with this key throws IllegalStateException rather than returning "".
        return stored == null ? "" : decrypt(stored);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        // parseBoolean gives true only for "true" in any case, so any other stored text, such as
        // "1", reads as false.
        return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).apply();
    }

    private String toKey(String key) {
        // Switching encryptKeys changes every stored name, so entries written under the other
        // setting are no longer found.
        if (!encryptKeys) {
            return key;
        }
        // The IV is the first 16 bytes of the key name's SHA-256, so the same name always encrypts
        // to the same stored name and lookups find the entry.
        byte[] iv = Arrays.copyOf(sha256(key.getBytes(StandardCharsets.UTF_8)), IV_LENGTH);
        return encrypt(key, iv);
    }

    private String encrypt(String text, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHCSecurePreferences: encryption failed", e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV and the rest is cipher text; input that is not
            // Base64 or is too short for the IV throws IllegalArgumentException, which the catch
            // turns into IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("SHCSecurePreferences: value cannot be read with this key", e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
