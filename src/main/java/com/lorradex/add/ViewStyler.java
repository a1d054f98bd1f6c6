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
    public final Map<ViewWrapper, StyleLayoutListener> styleListeners = new WeakHashMap<>();
    public final Map<ViewWrapper, ViewLayoutListener> layoutListeners = new WeakHashMap<>();
    public UGTimerContainer container;
    public WeakReference<ViewWrapper> targetRef;
    
    public void bind(final ViewWrapper wrapper, final UGTimerContainer container, final ViewConfig viewConfig, final ViewConfig viewConfig2) {
        if (wrapper == null) {
            return;
        }
        // Rebinding to another wrapper or container first releases every listener from the earlier
        // binding. Repeat calls with the same pair keep the listeners, so configs are updated
        // instead of stacked.
        if (this.targetRef == null || this.targetRef.get() != wrapper || this.container != container) {
            this.release();
            this.targetRef = new WeakReference<ViewWrapper>(wrapper);
            this.container = container;
        }
        // The binding state above is still recorded even when neither config applies.
        if (ViewStyler.isConfigDisabled(viewConfig) && ViewStyler.isConfigDisabled(viewConfig2)) {
            return;
        }
        final Map<ViewWrapper, ActionCallback> targets = new LinkedHashMap<>();
        StyleRegistry.collectTargets(wrapper, targets);
        for (final Map.Entry<ViewWrapper, ActionCallback> entry : targets.entrySet()) {
            ViewConfig viewConfig3;
            // Targets whose callback type is "skip" take the first config and all others take the
            // second. Every collected entry needs a non-null callback.
            if ("skip".equals(entry.getValue().getType())) {
                viewConfig3 = viewConfig;
            }
            else {
                viewConfig3 = viewConfig2;
            }
            this.applyConfig(entry.getKey(), viewConfig3);
        }
    }
    
    public void release() {
        // Each detach is isolated so one failing listener does not stop the cleanup of the rest.
        // Keys whose wrappers were collected have already dropped out of the WeakHashMaps.
        for (final Map.Entry<ViewWrapper, StyleLayoutListener> entry : this.styleListeners.entrySet()) {
            try {
                entry.getValue().detach();
            }
            catch (final Throwable t) {}
            StyleRegistry.unregister(entry.getKey());
        }
        this.styleListeners.clear();
        for (final Map.Entry<ViewWrapper, ViewLayoutListener> entry2 : this.layoutListeners.entrySet()) {
            try {
                entry2.getValue().detach();
            }
            catch (final Throwable t2) {}
        }
        this.layoutListeners.clear();
        // Cleared only after the loops, because ViewLayoutListener.detach reads container to clear
        // the clip.
        this.container = null;
        this.targetRef = null;
    }
    
    private static boolean isConfigDisabled(final ViewConfig viewConfig) {
        return viewConfig == null || viewConfig.isDisabled();
    }
    
    private void applyConfig(final ViewWrapper viewWrapper, final ViewConfig viewConfig) {
        if (viewWrapper == null || viewWrapper.getView() == null || isConfigDisabled(viewConfig)) {
            return;
        }
        final View viewWithFallback = viewWrapper.getView();
        applySize(viewWrapper, viewWithFallback, viewConfig);
        // The visibility listener is attached whenever a width or height is configured, even if
        // setSize threw.
        if (viewConfig.getWidth() != null || viewConfig.getHeight() != null) {
            this.attachLayoutListener(viewWrapper, viewWithFallback);
        }
        applySingleDimension(viewWrapper, viewWithFallback, viewConfig.getDimension());
        try {
            applyStyle(viewWrapper, viewConfig);
            // Only alpha or corner radius needs reapplying on later layouts. An existing listener
            // gets the new config rather than a second listener.
            if (viewConfig.getAlpha() != null || viewConfig.getCornerRadius() != null) {
                StyleRegistry.register(viewWrapper, viewConfig);
                final StyleLayoutListener styleLayoutListener = this.styleListeners.get(viewWrapper);
                if (styleLayoutListener == null) {
                    final StyleLayoutListener styleLayoutListener2 = new StyleLayoutListener(viewWrapper, viewConfig);
                    this.styleListeners.put(viewWrapper, styleLayoutListener2);
                    viewWithFallback.addOnLayoutChangeListener(styleLayoutListener2);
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
            viewWrapper.setSize(dpToPx(view, viewConfig.getWidth()), dpToPx(view, viewConfig.getHeight()));
        }
        catch (final Throwable t) {}
    }
    
    // Converts dp to px; null when the result is not a valid non-negative int.
    private static Integer dpToPx(final View view, final Integer n) {
        if (n == null) {
            return null;
        }
        // The result is rounded up, e.g. 10 dp at density 2.625 gives 26.25 and so 27 px.
        // Negative, NaN, infinite or above Integer.MAX_VALUE yields null.
        final double n2 = n.doubleValue() * view.getResources().getDisplayMetrics().density;
        if (Double.isNaN(n2) || Double.isInfinite(n2) || n2 < 0.0 || Math.ceil(n2) > Integer.MAX_VALUE) {
            return null;
        }
        return (int)Math.ceil(n2);
    }
    
    private static void applySingleDimension(final ViewWrapper viewWrapper, final View view, final Integer n) {
        final Integer dpToPx = dpToPx(view, n);
        if (dpToPx == null) {
            return;
        }
        try {
            viewWrapper.applyDimension(dpToPx);
        }
        catch (final Throwable t) {}
    }
    
    private void attachLayoutListener(final ViewWrapper viewWrapper, final View view) {
        if (this.container == null || view == null) {
            return;
        }
        ViewLayoutListener viewLayoutListener = this.layoutListeners.get(viewWrapper);
        if (viewLayoutListener == null) {
            viewLayoutListener = new ViewLayoutListener(viewWrapper);
            this.layoutListeners.put(viewWrapper, viewLayoutListener);
            view.addOnLayoutChangeListener(viewLayoutListener);
        }
        this.checkVisibility(viewWrapper, view);
    }
    
    // Clears the view's clip in the container when it fits its parent, else clips it to the container bounds.
    private void checkVisibility(final ViewWrapper viewWrapper, final View view) {
        if (this.container == null || view == null) {
            return;
        }
        final ViewParent parent = view.getParent();
        if (!(parent instanceof View)) {
            this.container.clearClip(view);
            return;
        }
        // Views not yet laid out have no area to clip.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            this.container.clearClip(view);
            return;
        }
        final View view2 = (View)parent;
        final Rect rect = new Rect();
        view.getHitRect(rect);
        // The hit rect is in parent coordinates, so a view lying fully inside its parent needs no
        // clip.
        if (rect.left >= 0 && rect.top >= 0 && rect.right <= view2.getWidth() && rect.bottom <= view2.getHeight()) {
            this.container.clearClip(view);
            return;
        }
        final int[] array = new int[2];
        final int[] loc = new int[2];
        view.getLocationOnScreen(array);
        this.container.getLocationOnScreen(loc);
        // Screen positions are turned into container content coordinates. For example, the view at
        // screen x 300 with the container at 100 and scrolled by 50 gives x 250.
        final int n = array[0] - loc[0] + this.container.getScrollX();
        final int n2 = array[1] - loc[1] + this.container.getScrollY();
        final Rect rect2 = new Rect(n, n2, n + view.getWidth(), n2 + view.getHeight());
        // When the rects overlap, intersect narrows rect2 to the visible part. A view wholly
        // outside the container gets no clip.
        if (!rect2.intersect(0, 0, this.container.getWidth(), this.container.getHeight())) {
            this.container.clearClip(view);
            return;
        }
        this.container.setClip(view, rect2);
    }
    
    public static void applyStyle(final ViewWrapper viewWrapper, final ViewConfig viewConfig) {
        if (viewWrapper == null || viewWrapper.getView() == null) {
            return;
        }
        applyBackgroundStyle(viewWrapper.getView(), viewConfig);
        applyImageAlpha(viewWrapper, viewConfig.getAlpha());
    }
    
    public static void applyBackgroundStyle(final View view, final ViewConfig viewConfig) {
        final Drawable background = view.getBackground();
        final Integer dpToPx = dpToPx(view, viewConfig.getCornerRadius());
        final Float qh = viewConfig.getAlpha();
        // Only color, gradient and bitmap backgrounds are restyled, and any other background is
        // left as is. A bitmap background takes no corner radius.
        if (background instanceof ColorDrawable) {
            applyColorDrawable(view, (ColorDrawable)background, dpToPx, qh);
            return;
        }
        if (background instanceof GradientDrawable) {
            applyGradientDrawable(view, (GradientDrawable)background, dpToPx, qh);
            return;
        }
        if (background instanceof BitmapDrawable && isValidAlpha(qh)) {
            // Mutates so the alpha does not reach other drawables sharing the same state. A new
            // instance has to be installed as the background.
            final Drawable mutate = background.mutate();
            // Alpha 0.5 maps to round(127.5) = 128.
            mutate.setAlpha(Math.round(qh * 255.0f));
            if (mutate != background) {
                setBackgroundKeepPadding(view, mutate);
            }
        }
    }
    
    private static void applyColorDrawable(final View view, final ColorDrawable colorDrawable, final Integer n, final Float n2) {
        final ColorDrawable colorDrawable2 = (ColorDrawable)colorDrawable.mutate();
        final int withAlpha = withAlpha(colorDrawable2.getColor(), n2);
        if (n != null) {
            // A corner radius needs a shape, so the plain color is replaced by a GradientDrawable
            // carrying the same color. The alpha is already applied when valid.
            final GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(withAlpha);
            gradientDrawable.setCornerRadius(n);
            setBackgroundKeepPadding(view, gradientDrawable);
            return;
        }
        // An out-of-range alpha leaves the color unchanged, since withAlpha returns it as given.
        if (n2 != null) {
            colorDrawable2.setColor(withAlpha);
            if (colorDrawable2 != colorDrawable) {
                setBackgroundKeepPadding(view, colorDrawable2);
            }
        }
    }
    
    private static void applyGradientDrawable(final View view, final GradientDrawable gradientDrawable, final Integer n, final Float n2) {
        final GradientDrawable gradientDrawable2 = (GradientDrawable)gradientDrawable.mutate();
        final ColorStateList color = gradientDrawable2.getColor();
        // Alpha is applied only to a single solid color. Multi-color gradients keep their colors.
        if (color != null && gradientDrawable2.getColors() == null && isValidAlpha(n2)) {
            gradientDrawable2.setColor(color.withAlpha(Math.round(n2 * 255.0f)));
        }
        if (n != null) {
            gradientDrawable2.setCornerRadius(n);
        }
        if (gradientDrawable2 != gradientDrawable) {
            setBackgroundKeepPadding(view, gradientDrawable2);
        }
    }
    
    private static void applyImageAlpha(final ViewWrapper viewWrapper, final Float n) {
        // Image alpha applies only when props name a non-empty backgroundImage, and only to a
        // first child that is an ImageView.
        if (!isValidAlpha(n) || viewWrapper.getProps() == null || TextUtils.isEmpty(viewWrapper.getProps().optString("backgroundImage"))) {
            return;
        }
        final View viewWithFallback = viewWrapper.getView();
        if (!(viewWithFallback instanceof ViewGroup)) {
            return;
        }
        final ViewGroup viewGroup = (ViewGroup)viewWithFallback;
        if (viewGroup.getChildCount() == 0) {
            return;
        }
        final View child = viewGroup.getChildAt(0);
        if (child instanceof ImageView) {
            child.setAlpha(n);
        }
    }
    
    // setBackground may replace the padding with the drawable's own, so the view's padding is
    // saved and restored around it.
    private static void setBackgroundKeepPadding(final View view, final Drawable drawable) {
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();
        view.setBackground(drawable);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    private static boolean isValidAlpha(final Float n) {
        return n != null && !Float.isNaN(n) && !Float.isInfinite(n) && n >= 0.0f && n <= 1.0f;
    }
    
    private static int withAlpha(final int n, final Float n2) {
        if (isValidAlpha(n2)) {
            // The top byte is replaced, e.g. 0x80FF0000 with alpha 1.0 becomes 0xFFFF0000.
            return n & 0xFFFFFF | Math.round(n2 * 255.0f) << 24;
        }
        return n;
    }
    
    @ClassInfo(value = {0, 1, 1076, 956})
    private final class ViewLayoutListener implements View.OnLayoutChangeListener
    {
        public final WeakReference<ViewWrapper> viewRef;
        
        public ViewLayoutListener(final ViewWrapper referent) {
            this.viewRef = new WeakReference<ViewWrapper>(referent);
        }
        
        @Override
        public void onLayoutChange(final View view, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
            final ViewWrapper viewWrapper = this.viewRef.get();
            // Ignores callbacks once the wrapper is gone or now holds a different view.
            if (viewWrapper == null || viewWrapper.getView() != view) {
                return;
            }
            try {
                ViewStyler.this.checkVisibility(viewWrapper, view);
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
        public ViewConfig config;
        
        public StyleLayoutListener(final ViewWrapper referent, final ViewConfig config) {
            this.viewRef = new WeakReference<ViewWrapper>(referent);
            this.config = config;
        }
        
        @Override
        public void onLayoutChange(final View view, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
            final ViewWrapper viewWrapper = this.viewRef.get();
            if (viewWrapper == null || viewWrapper.getView() != view) {
                return;
            }
            try {
                // Runs on every layout pass, so a background set after binding is styled again.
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
