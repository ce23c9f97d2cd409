/*
 * Turns a string into a lowercase hex digest: hash runs the named MessageDigest algorithm over the
 * string's bytes, using SHA-256 when the name is null or empty, and passes the raw digest to
 * toHex.
 */
package com.netease.mobidroid.logging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    public static final String SHA256_ALGORITHM = "SHA-256";

    public static String hash(String input, String algorithmName) {
        // getBytes with no argument uses the platform default charset, so the same text can hash
        // differently where that charset differs.
        byte[] bytes = input.getBytes();

        try {
            if (algorithmName == null || algorithmName.equals("")) {
                algorithmName = SHA256_ALGORITHM;
            }
            MessageDigest algorithm = MessageDigest.getInstance(algorithmName);
            algorithm.update(bytes);
            return toHex(algorithm.digest());
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    public static String toHex(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as ff
            // rather than ffffffff.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            // Single-digit values are zero-padded, e.g. byte 10 gives "0a", so every byte takes
            // exactly two characters.
            if (hex.length() == 1) {
                result += "0";
            }
            result += hex;
        }

        return result;
    }
}
