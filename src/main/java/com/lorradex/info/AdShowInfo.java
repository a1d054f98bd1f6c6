/*
 * Describes an ad request as an immutable value built through Builder. build copies the builder's
 * current fields, so one Builder can produce several requests, each unaffected by later setter
 * calls.
 */
package com.lorradex.info;

import android.content.Context;

/** What an ad request asks for: its slot (rit) id, its key, how many ads, and the size in dp. */
public class AdShowInfo {

    private final String ritId;
    private final String adKey;
    private final int adCount;
    private final float width;
    private final float height;

    private AdShowInfo(Builder builder) {
        ritId = builder.ritId;
        adKey = builder.adKey;
        adCount = builder.adCount;
        width = builder.width;
        height = builder.height;
    }

    public String getRitId() {
        return ritId;
    }

    public String getAdKey() {
        return adKey;
    }

    public int getAdCount() {
        return adCount;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public static class Builder {
        private String ritId;
        private String adKey;
        /**
         * adCount starts at 1; ritId and adKey stay null, and width and height stay 0, unless set.
         * No setter validates its value, so a count of 0 or a negative size is kept.
         */
        private int adCount = 1;
        private float width;
        private float height;

        public Builder(Context context) {
        }

        public Builder setRitId(String ritId) {
            this.ritId = ritId;
            return this;
        }

        public Builder setAdKey(String adKey) {
            this.adKey = adKey;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        /**
         * Width and height are stored in dp as given, with no conversion to pixels.
         */
        public Builder setWidth(float dp) {
            width = dp;
            return this;
        }

        public Builder setHeight(float dp) {
            height = dp;
            return this;
        }

        public AdShowInfo build() {
            return new AdShowInfo(this);
        }
    }
}
