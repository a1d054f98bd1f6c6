/*
 * Applies size, dimension, background, corner-radius and alpha settings from view configs to
 * wrapped Android views, and keeps them applied across layout passes. bind collects target
 * wrappers through StyleRegistry, picks the skip config for entries whose callback type is "skip"
 * and the other config for the rest, and passes each through applyConfig. Weak maps keyed by
 * wrapper hold one layout listener of each kind: ViewLayoutListener recomputes the view's clip
 * inside the container, and StyleLayoutListener reapplies the style. release detaches every
 * listener, unregisters styled wrappers and forgets the container and target; bind calls it
 * whenever the wrapper or container changes.
 */
package com.lorradex.add;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.lorradex.action.model.ActionCallback;
import com.lorradex.config.ViewConfig;
import com.lorradex.meta.ClassInfo;
import com.lorradex.view.ViewWrapper;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

@ClassInfo(value = {0, 1, 1076, 20})
public final class ViewStyler
{
    // Wrappers given an alpha or corner radius, each mapped to the listener that reapplies their
    // style after layout; weak keys let an unreferenced wrapper drop out of the map.
    public final Map<ViewWrapper, StyleLayoutListener> styleListeners = new WeakHashMap<>();
    // Wrappers given a width or height, each mapped to the listener that keeps their container
    // clip current.
    public final Map<ViewWrapper, ViewLayoutListener> layoutListeners = new WeakHashMap<>();
    // Container that clips views; while it is null, no clip listener is attached and
    // checkVisibility does nothing.
    public UGTimerContainer container;
    public WeakReference<ViewWrapper> targetRef;
    
    public void bind(final ViewWrapper wrapper, final UGTimerContainer container, final ViewConfig skipConfig, final ViewConfig otherConfig) {
        if (wrapper == null) {
            return;
        }
        // Listeners tied to an earlier wrapper or container are torn down first; rebinding the
        // same pair keeps them and only reapplies the configs.
        if (this.targetRef == null || this.targetRef.get() != wrapper || this.container != container) {
            this.release();
            this.targetRef = new WeakReference<ViewWrapper>(wrapper);
            this.container = container;
        }
        // With both configs null or disabled, the binding is still recorded but nothing is styled
        // and existing listeners stay as they are.
        if (ViewStyler.isConfigDisabled(skipConfig) && ViewStyler.isConfigDisabled(otherConfig)) {
            return;
        }
        // LinkedHashMap keeps the order in which collectTargets adds wrappers, so configs are
        // applied in that order.
        final Map<ViewWrapper, ActionCallback> targets = new LinkedHashMap<>();
        StyleRegistry.collectTargets(wrapper, targets);
        for (final Map.Entry<ViewWrapper, ActionCallback> entry : targets.entrySet()) {
            ViewConfig config;
            // The literal is compared with equals, so a null type falls through to otherConfig.
            if ("skip".equals(entry.getValue().getType())) {
                config = skipConfig;
            }
            else {
                config = otherConfig;
            }
            this.applyConfig(entry.getKey(), config);
        }
    }
    
    public void release() {
        for (final Map.Entry<ViewWrapper, StyleLayoutListener> entry : this.styleListeners.entrySet()) {
            // Each detach is guarded so one failing listener does not stop the others from being
            // detached and unregistered.
            try {
                entry.getValue().detach();
            }
            catch (final Throwable t) {}
            StyleRegistry.unregister(entry.getKey());
        }
        this.styleListeners.clear();
        for (final Map.Entry<ViewWrapper, ViewLayoutListener> entry : this.layoutListeners.entrySet()) {
            try {
                entry.getValue().detach();
            }
            catch (final Throwable t) {}
        }
        this.layoutListeners.clear();
        // Nulling the target forces the next bind to rebuild state even for the same wrapper.
        this.container = null;
        this.targetRef = null;
    }
    
    private static boolean isConfigDisabled(final ViewConfig viewConfig) {
        return viewConfig == null || viewConfig.isDisabled();
    }
    
    private void applyConfig(final ViewWrapper viewWrapper, final ViewConfig viewConfig) {
        // A null or disabled config leaves the view untouched, including any listeners a previous
        // config attached.
        if (viewWrapper == null || viewWrapper.getView() == null || isConfigDisabled(viewConfig)) {
            return;
        }
        final View view = viewWrapper.getView();
        applySize(viewWrapper, view, viewConfig);
        // Only views whose size was set get a clip listener, since the new size can extend past
        // their parent.
        if (viewConfig.getWidth() != null || viewConfig.getHeight() != null) {
            this.attachLayoutListener(viewWrapper, view);
        }
        applySingleDimension(viewWrapper, view, viewConfig.getDimension());
        try {
            applyStyle(viewWrapper, viewConfig);
            // Only alpha and corner radius are reapplied after layout; the registration and
            // listener are created once per wrapper, and later calls just swap the config the
            // existing listener reads.
            if (viewConfig.getAlpha() != null || viewConfig.getCornerRadius() != null) {
                StyleRegistry.register(viewWrapper, viewConfig);
                final StyleLayoutListener styleLayoutListener = this.styleListeners.get(viewWrapper);
                if (styleLayoutListener == null) {
                    final StyleLayoutListener listener = new StyleLayoutListener(viewWrapper, viewConfig);
                    this.styleListeners.put(viewWrapper, listener);
                    view.addOnLayoutChangeListener(listener);
                }
                else {
                    styleLayoutListener.config = viewConfig;
                }
            }
        }
        catch (final Throwable t) {}
    }
    
    private static void applySize(final ViewWrapper viewWrapper, final View view, final ViewConfig viewConfig) {
        if (viewConfig.getWidth() == null && viewConfig.getHeight() == null) {
            return;
        }
        try {
            // Each side converts separately, so an unset or invalid side reaches setSize as null.
            viewWrapper.setSize(dpToPx(view, viewConfig.getWidth()), dpToPx(view, viewConfig.getHeight()));
        }
        catch (final Throwable t) {}
    }
    
    // Converts dp to px; null when the result is not a valid non-negative int.
    private static Integer dpToPx(final View view, final Integer dp) {
        if (dp == null) {
            return null;
        }
        // Example: 10 dp at density 1.5 gives 15.0 and returns 15; at density 1.33 it gives 13.3,
        // which ceil rounds up to 14.
        final double px = dp.doubleValue() * view.getResources().getDisplayMetrics().density;
        // Negative dp, NaN or a value past int range yields null, which callers treat as not set.
        if (Double.isNaN(px) || Double.isInfinite(px) || px < 0.0 || Math.ceil(px) > Integer.MAX_VALUE) {
            return null;
        }
        return (int)Math.ceil(px);
    }
    
    private static void applySingleDimension(final ViewWrapper viewWrapper, final View view, final Integer dimension) {
        final Integer px = dpToPx(view, dimension);
        // A null dimension returns null from dpToPx, so applyDimension is skipped.
        if (px == null) {
            return;
        }
        try {
            viewWrapper.applyDimension(px);
        }
        catch (final Throwable t) {}
    }
    
    private void attachLayoutListener(final ViewWrapper viewWrapper, final View view) {
        if (this.container == null || view == null) {
            return;
        }
        ViewLayoutListener viewLayoutListener = this.layoutListeners.get(viewWrapper);
        // One listener per wrapper, so repeated binds never stack duplicate listeners.
        if (viewLayoutListener == null) {
            viewLayoutListener = new ViewLayoutListener(viewWrapper);
            this.layoutListeners.put(viewWrapper, viewLayoutListener);
            view.addOnLayoutChangeListener(viewLayoutListener);
        }
        // Checked at once because the listener only fires on the next layout pass.
        this.checkVisibility(viewWrapper, view);
    }
    
    // Clears the view's clip in the container when it fits its parent, else clips it to the container bounds.
    private void checkVisibility(final ViewWrapper viewWrapper, final View view) {
        if (this.container == null || view == null) {
            return;
        }
        final ViewParent parent = view.getParent();
        // A view that is detached, or whose parent is not a View, cannot be compared against
        // parent bounds.
        if (!(parent instanceof View)) {
            this.container.clearClip(view);
            return;
        }
        // A view not yet laid out has no size to clip.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            this.container.clearClip(view);
            return;
        }
        final View parentView = (View)parent;
        final Rect hitRect = new Rect();
        // getHitRect reports the view's bounds in its parent's coordinates.
        view.getHitRect(hitRect);
        if (hitRect.left >= 0 && hitRect.top >= 0 && hitRect.right <= parentView.getWidth() && hitRect.bottom <= parentView.getHeight()) {
            this.container.clearClip(view);
            return;
        }
        final int[] viewLoc = new int[2];
        final int[] containerLoc = new int[2];
        view.getLocationOnScreen(viewLoc);
        this.container.getLocationOnScreen(containerLoc);
        // Converts the screen offset to container content coordinates; example: view at screen x
        // 300, container at 100, scrollX 40 gives x 240.
        final int x = viewLoc[0] - containerLoc[0] + this.container.getScrollX();
        final int y = viewLoc[1] - containerLoc[1] + this.container.getScrollY();
        final Rect clip = new Rect(x, y, x + view.getWidth(), y + view.getHeight());
        // When the rects overlap, intersect narrows clip to the visible part. A view wholly
        // outside the container gets no clip.
        if (!clip.intersect(0, 0, this.container.getWidth(), this.container.getHeight())) {
            this.container.clearClip(view);
            return;
        }
        this.container.setClip(view, clip);
    }
    
    public static void applyStyle(final ViewWrapper viewWrapper, final ViewConfig viewConfig) {
        // viewConfig itself is dereferenced below, so callers must pass a non-null config.
        if (viewWrapper == null || viewWrapper.getView() == null) {
            return;
        }
        applyBackgroundStyle(viewWrapper.getView(), viewConfig);
        applyImageAlpha(viewWrapper, viewConfig.getAlpha());
    }
    
    public static void applyBackgroundStyle(final View view, final ViewConfig viewConfig) {
        final Drawable background = view.getBackground();
        final Integer cornerRadius = dpToPx(view, viewConfig.getCornerRadius());
        final Float alpha = viewConfig.getAlpha();
        // Checked in this order; any other drawable type, or no background, is left unchanged.
        if (background instanceof ColorDrawable) {
            applyColorDrawable(view, (ColorDrawable)background, cornerRadius, alpha);
            return;
        }
        if (background instanceof GradientDrawable) {
            applyGradientDrawable(view, (GradientDrawable)background, cornerRadius, alpha);
            return;
        }
        // Bitmap backgrounds take only alpha; the corner radius is ignored for them.
        if (background instanceof BitmapDrawable && isValidAlpha(alpha)) {
            // mutate keeps the change from reaching other views sharing the drawable's state; the
            // background is reset only if mutate returned a new instance.
            final Drawable mutate = background.mutate();
            mutate.setAlpha(Math.round(alpha * 255.0f));
            if (mutate != background) {
                setBackgroundKeepPadding(view, mutate);
            }
        }
    }
    
    private static void applyColorDrawable(final View view, final ColorDrawable colorDrawable, final Integer cornerRadius, final Float alpha) {
        final ColorDrawable mutated = (ColorDrawable)colorDrawable.mutate();
        final int withAlpha = withAlpha(mutated.getColor(), alpha);
        // A ColorDrawable cannot round corners, so it is replaced by a GradientDrawable of the
        // same color; on the next pass the view then takes the gradient branch.
        if (cornerRadius != null) {
            final GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(withAlpha);
            gradientDrawable.setCornerRadius(cornerRadius);
            setBackgroundKeepPadding(view, gradientDrawable);
            return;
        }
        // An invalid non-null alpha leaves withAlpha returning the original color, so the color is
        // set back unchanged.
        if (alpha != null) {
            mutated.setColor(withAlpha);
            if (mutated != colorDrawable) {
                setBackgroundKeepPadding(view, mutated);
            }
        }
    }
    
    private static void applyGradientDrawable(final View view, final GradientDrawable gradientDrawable, final Integer cornerRadius, final Float alpha) {
        final GradientDrawable mutated = (GradientDrawable)gradientDrawable.mutate();
        final ColorStateList color = mutated.getColor();
        // getColors is null only for a solid fill, so gradients keep their colors; a non-null
        // radius still applies.
        if (color != null && mutated.getColors() == null && isValidAlpha(alpha)) {
            // Example: alpha 0.5 gives round(127.5) = 128 for the opacity of every state in the
            // list.
            mutated.setColor(color.withAlpha(Math.round(alpha * 255.0f)));
        }
        if (cornerRadius != null) {
            mutated.setCornerRadius(cornerRadius);
        }
        if (mutated != gradientDrawable) {
            setBackgroundKeepPadding(view, mutated);
        }
    }
    
    private static void applyImageAlpha(final ViewWrapper viewWrapper, final Float alpha) {
        // Image alpha applies only when props name a non-empty backgroundImage, which is expected
        // as an ImageView first child.
        if (!isValidAlpha(alpha) || viewWrapper.getProps() == null || TextUtils.isEmpty(viewWrapper.getProps().optString("backgroundImage"))) {
            return;
        }
        final View view = viewWrapper.getView();
        if (!(view instanceof ViewGroup)) {
            return;
        }
        final ViewGroup viewGroup = (ViewGroup)view;
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        final View child = viewGroup.getChildAt(0);
        if (child instanceof ImageView) {
            // Sets the child view's alpha rather than its drawable's, so the whole image view
            // fades.
            child.setAlpha(alpha);
        }
    }
    
    private static void setBackgroundKeepPadding(final View view, final Drawable drawable) {
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();
        // setBackground can replace padding with the new drawable's own padding, so the saved
        // values are restored afterwards.
        view.setBackground(drawable);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    private static boolean isValidAlpha(final Float alpha) {
        // Accepts the inclusive range 0 to 1; anything else counts as no alpha.
        return alpha != null && !Float.isNaN(alpha) && !Float.isInfinite(alpha) && alpha >= 0.0f && alpha <= 1.0f;
    }
    
    private static int withAlpha(final int color, final Float alpha) {
        if (isValidAlpha(alpha)) {
            // Replaces the existing alpha byte rather than scaling it; example: 0xFF3366CC with
            // alpha 0.5 gives 0x803366CC. Because of that, reapplying the same alpha after each
            // layout does not compound.
            return color & 0xFFFFFF | Math.round(alpha * 255.0f) << 24;
        }
        return color;
    }
    
    @ClassInfo(value = {0, 1, 1076, 956})
    private final class ViewLayoutListener implements View.OnLayoutChangeListener
    {
        // Held weakly so the listener registered on the view does not keep the wrapper alive.
        public final WeakReference<ViewWrapper> viewRef;
        
        public ViewLayoutListener(final ViewWrapper referent) {
            this.viewRef = new WeakReference<ViewWrapper>(referent);
        }
        
        @Override
        public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            final ViewWrapper viewWrapper = this.viewRef.get();
            // Ignores callbacks once the wrapper has been collected or now holds a different view.
            if (viewWrapper == null || viewWrapper.getView() != view) {
                return;
            }
            try {
                // Non-static inner class, so it reads the styler's current container at each
                // layout.
                ViewStyler.this.checkVisibility(viewWrapper, view);
            }
            catch (final Throwable t) {}
        }
        
        // Besides unregistering, also clears any clip the container holds for the view.
        public void detach() {
            final ViewWrapper viewWrapper = this.viewRef.get();
            if (viewWrapper == null) {
                return;
            }
            if (viewWrapper.getView() != null) {
                viewWrapper.getView().removeOnLayoutChangeListener(this);
                if (ViewStyler.this.container != null) {
                    ViewStyler.this.container.clearClip(viewWrapper.getView());
                }
            }
        }
    }
    
    @ClassInfo(value = {0, 1, 1076, 177})
    private static final class StyleLayoutListener implements View.OnLayoutChangeListener
    {
        public final WeakReference<ViewWrapper> viewRef;
        // Not final: applyConfig replaces it when the same wrapper is styled again, so later
        // layouts use the newest config.
        public ViewConfig config;
        
        public StyleLayoutListener(final ViewWrapper referent, final ViewConfig config) {
            this.viewRef = new WeakReference<ViewWrapper>(referent);
            this.config = config;
        }
        
        @Override
        public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            final ViewWrapper viewWrapper = this.viewRef.get();
            if (viewWrapper == null || viewWrapper.getView() != view) {
                return;
            }
            try {
                // The whole style is reapplied on every layout pass.
                applyStyle(viewWrapper, this.config);
            }
            catch (final Throwable t) {}
        }
        
        public void detach() {
            final ViewWrapper viewWrapper = this.viewRef.get();
            if (viewWrapper == null) {
                return;
            }
            if (viewWrapper.getView() != null) {
                viewWrapper.getView().removeOnLayoutChangeListener(this);
            }
        }
    }
}
