/*
 * Static helpers used together for one signed link. getNonce_str and getTimestamp supply values
 * that change per link, while sign hashes only the map it is given, so those values and the key
 * must be put in first.
 */
package com.jalratro.crosslink.victor.config.waiter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.SortedMap;

/**
 * Signature of the center platform login link: the parameters (the shared key among them) in
 * dictionary order as k=v joined by '&', empty values left out, MD5 in upper-case hex.
 */
class SignUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random string of 32 hex digits, fresh for every link. */
    static String getNonce_str() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // 16 random bytes give 32 hex digits, lowered here while sign's output stays upper-case.
        return hex(bytes).toLowerCase();
    }

    /** The current time in seconds since the epoch. */
    static String getTimestamp() {
        // Integer division drops the milliseconds, so 1500999 ms gives "1500".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    static String sign(SortedMap<Object, Object> parameters) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
            // Null and empty values are skipped before the separator is chosen, so {a=1, b=, c=x}
            // signs "a=1&c=x".
            if (entry.getValue() != null && entry.getValue().toString().length() > 0) {
                text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return hex(MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so -1 becomes FF and 10 becomes 0A.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
