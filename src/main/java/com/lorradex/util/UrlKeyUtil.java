package com.lorradex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Turns a url into a storage key: the hex MD5 of the url (no commas), or null for no url. */
public class UrlKeyUtil {
    public static String toKey(String url) {
        if (url == null) {
            return null;
        }
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
