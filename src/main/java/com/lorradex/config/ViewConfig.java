/*
 * Carries a view's style as an immutable value: the constructor fixes every field once, and each
 * getter hands it back unchanged.
 */
package com.lorradex.config;

/** The style settings for a view; sizes are in dp and a null value means "not set". */
public class ViewConfig {

    /**
     * Only this setting is a primitive, so it always has a value; the boxed fields below can each
     * be null.
     */
    private final boolean disabled;
    private final Integer width;
    private final Integer height;
    private final Integer dimension;
    private final Float alpha;
    private final Integer cornerRadius;

    /**
     * Values are stored as given, with no range, sign or null check, so an alpha outside 0..1 is
     * kept as passed.
     */
    public ViewConfig(boolean disabled, Integer width, Integer height, Integer dimension, Float alpha, Integer cornerRadius) {
        this.disabled = disabled;
        this.width = width;
        this.height = height;
        this.dimension = dimension;
        this.alpha = alpha;
        this.cornerRadius = cornerRadius;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getDimension() {
        return dimension;
    }

    public Float getAlpha() {
        return alpha;
    }

    public Integer getCornerRadius() {
        return cornerRadius;
    }
}
