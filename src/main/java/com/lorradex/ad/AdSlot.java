package com.lorradex.ad;

/** An ad slot's settings for one request. */
public class AdSlot {

    /** Whether the ad may use the full screen width. */
    public boolean wideScreen;

    /** The token a request for this slot carries. */
    public static class Token {

        private final String value;

        public Token(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
