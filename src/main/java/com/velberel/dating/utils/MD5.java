/*
 * Hashes the UTF-8 bytes of a string with MD5 or SHA-1 and returns the digest as lower-case hex,
 * two characters per byte.
 */
package com.velberel.dating.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Lower-case hex digests used for password hashing. */
public class MD5 {

    public static String getMD5(String s) {
        return hex("MD5", s);
    }

    public static String encryptToSHA(String s) {
        return hex("SHA-1", s);
    }

    private static String hex(String algorithm, String s) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as
                // ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
