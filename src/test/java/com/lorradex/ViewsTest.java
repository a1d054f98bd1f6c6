/*
 * Robolectric tests drive the library's view classes through the application context or a built
 * Activity. They cover the loading overlay's spinner and close button, the progress bar's drawing
 * and drag handling, and the GIF view's lifecycle callbacks. They also cover the styler that
 * restyles wrapped views and clips them to their root, and the renderer that builds a view from a
 * JSON template. Several tests idle the main looper with shadowOf(...).idle() so that posted
 * layout and callback work runs before the assertions. The progress-bar tests capture draw calls
 * with a Canvas subclass and compare them as one ordered string.
 */
package com.lorradex;

import static com.rennovan.qqhk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorradex.add.UGTimerContainer;
import com.lorradex.add.ViewStyler;
import com.lorradex.config.ViewConfig;
import com.lorradex.gifwidget.UgenGif;
import com.lorradex.lifecycle.ViewLifecycleListener;
import com.lorradex.progressbar.UGProgressBarView;
import com.lorradex.render.ViewRenderer;
import com.lorradex.result.ResultCallback;
import com.lorradex.status.StatusCallback;
import com.lorradex.view.ViewWrapper;
import com.lorradex.widget.LoadingOverlay;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Application context supplied by Robolectric, used where a view needs no Activity window.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadingOverlayShowsAndHidesItsSpinnerAndCloses() {
        // Counts calls of the close callback handed to the overlay; one click must leave exactly
        // 1.
        AtomicInteger closed = new AtomicInteger();
        LoadingOverlay overlay = new LoadingOverlay(context, closed::incrementAndGet);
        // The spinner starts hidden; only showLoading makes it visible.
        assertEquals(View.GONE, overlay.progressBar.getVisibility());
        overlay.showLoading();
        assertEquals(View.VISIBLE, overlay.progressBar.getVisibility());
        // The named icon is loaded in the background and turned into the spinning drawable.
        waitFor(() -> overlay.progressBar.getIndeterminateDrawable() instanceof RotateDrawable);
        // Once waitFor passes, the indeterminate drawable is a RotateDrawable that wraps a
        // BitmapDrawable, and its bitmap must be loaded.
        RotateDrawable spin = (RotateDrawable) overlay.progressBar.getIndeterminateDrawable();
        assertNotNull(((BitmapDrawable) spin.getDrawable()).getBitmap());
        overlay.hideLoading();
        assertEquals(View.GONE, overlay.progressBar.getVisibility());
        overlay.closeButton.performClick();
        assertEquals(1, closed.get());
    }

    /** Records where shapes are drawn, with their colours. */
    private static class Recorder extends Canvas {
        /**
         * One entry per overridden draw call, in call order, so the expected string checks the
         * order of drawing as well as positions. Colours are written with Integer.toHexString, so
         * 0xff000001 appears as ff000001.
         */
        final List<String> ops = new ArrayList<>();
        /**
         * Bitmap that drawBitmap labels "reached"; any other bitmap is labelled "icon". The test
         * sets it to the same instance it passes to setMilestoneBitmap(1, ...).
         */
        Bitmap reached;

        @Override
        public void drawRoundRect(RectF r, float rx, float ry, Paint p) {
            // Records only the left and right edges, truncated to int; top, bottom and radii are
            // ignored.
            ops.add("rect " + (int) r.left + "-" + (int) r.right + " " + Integer.toHexString(p.getColor()));
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint p) {
            // Records the centre x and the radius, truncated to int; the centre y is not recorded.
            ops.add("circle " + (int) cx + " r" + (int) radius + " " + Integer.toHexString(p.getColor()));
        }

        @Override
        public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) {
            // Compares by identity, then records the destination rectangle's centre x.
            ops.add((b == reached ? "reached " : "icon ") + (int) dst.centerX());
        }
    }

    /**
     * The thumb border circle has radius 10, half of thumbSize 20, and the inner thumb has radius
     * 6, which is 10 minus border width 4. In the expected list, slot 0 of setMilestoneBitmap is
     * drawn at unreached milestones and slot 1 at reached ones. Milestones 0 and 100 count as
     * reached; 200 does not, though the fill ends there. The end icons sit at 5 and 395 while
     * their dots stay at 0 and 400.
     */
    @Test
    public void progressBarDrawsTrackFillThumbAndMilestones() {
        UGProgressBarView bar = new UGProgressBarView(context);
        bar.layout(0, 0, 400, 40);
        bar.setTrackColor(0xff000001);
        bar.setFillColor(0xff000002);
        bar.setThumbSize(20);
        bar.setThumbBorderWidth(4);
        bar.setThumbBorderColor(0xff000003);
        bar.setThumbColor(0xff000004);
        bar.setLineHeight(8);
        bar.setMilestones(5, 10, 2);
        bar.setMilestoneDotColor(0xff000005);
        bar.setMilestoneDotReachedColor(0xff000006);
        Recorder canvas = new Recorder();
        canvas.reached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bar.setMilestoneBitmap(0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        bar.setMilestoneBitmap(1, canvas.reached);
        bar.setProgress(0.5f);
        bar.draw(canvas);
        // Milestones at 0, 100 .. 400; the fill runs between the midpoints, so 0.5 ends at 200.
        assertEquals("[rect 0-400 ff000001, rect 0-200 ff000002, circle 200 r10 ff000003, circle 200 r6 ff000004,"
                + " circle 0 r4 ff000006, reached 5, circle 100 r4 ff000006, reached 100, circle 200 r4 ff000005, icon 200,"
                + " circle 300 r4 ff000005, icon 300, circle 400 r4 ff000005, icon 395]", canvas.ops.toString());
    }

    @Test
    public void progressBarFollowsADragOnlyWhenInteractive() {
        UGProgressBarView bar = new UGProgressBarView(context);
        bar.layout(0, 0, 400, 40);
        bar.setThumbSize(20);
        // Before setInteractive(true) a touch is ignored, so progress stays at 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        assertEquals(0f, bar.getProgress(), 0f);
        bar.setInteractive(true);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // A drag to x=300 on a 400-wide bar gives 300 / 400 = 0.75; the 20 px thumb does not
        // shrink the usable track.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 20, 0));
        assertEquals(0.75f, bar.getProgress(), 0.001f);
        Recorder canvas = new Recorder();
        bar.draw(canvas);
        // Entry 2 is the thumb's border circle, after the track and the fill, so the thumb now
        // sits at x 300.
        assertTrue(canvas.ops.toString(), canvas.ops.get(2).startsWith("circle 300 "));
    }

    @Test
    public void ugenGifReportsItsLifecycle() {
        // A started Activity gives the GIF view a window, so attach, focus and detach callbacks
        // can fire.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UgenGif gif = new UgenGif(context);
        // The LinkedHashSet keeps the first occurrence in order and drops repeats, so several
        // measure or layout passes appear once. The expected string has no "measure" or "size"
        // entry, so on this path only the other callbacks are reached.
        Set<String> events = new LinkedHashSet<>();
        gif.setLifecycleListener(new ViewLifecycleListener() {
            public void notifyMeasure(int w, int h) { events.add("measure"); }
            public void notifyAfterMeasure() { events.add("measured " + gif.getMeasuredWidth()); }
            public void notifyLayout(int l, int t, int r, int b) { events.add("layout " + l + " " + t + " " + r + " " + b); }
            public void notifySizeChanged(int w, int h, int ow, int oh) { events.add("size"); }
            public void notifyAttached() { events.add("attached"); }
            public void notifyDetached() { events.add("detached"); }
            public void notifyWindowFocusChanged(boolean focus) { events.add("focus " + focus); }
        });
        activity.setContentView(gif, new FrameLayout.LayoutParams(50, 30));
        // Runs the pending layout traversal so that measure and layout come before the focus
        // change and the removal.
        shadowOf(Looper.getMainLooper()).idle();
        gif.dispatchWindowFocusChanged(false);
        ((ViewGroup) gif.getParent()).removeView(gif);
        assertEquals("[attached, measured 50, layout 0 0 50 30, focus false, detached]", events.toString());
    }

    @Test
    public void viewStylerKeepsItsTargetsStyledUntilReleased() throws Exception {
        // UGTimerContainer is the Activity's 100×100 content; the root wrapper's FrameLayout fills
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UGTimerContainer container = new UGTimerContainer(activity);
        activity.setContentView(container, new FrameLayout.LayoutParams(100, 100));
        ViewWrapper<FrameLayout> root = new ViewWrapper<>(new FrameLayout(context), new JSONObject());
        container.addView(root.getView(), new FrameLayout.LayoutParams(100, 100));
        // The "skip" view is 10×10 at left margin 80 with a solid green background and an
        // ImageView child, and its config JSON names a backgroundImage.
        ViewWrapper<FrameLayout> skip = new ViewWrapper<>(new FrameLayout(context), new JSONObject("{\"backgroundImage\":\"bg\"}"));
        skip.getView().setLayoutParams(new FrameLayout.LayoutParams(10, 10));
        ((FrameLayout.LayoutParams) skip.getView().getLayoutParams()).leftMargin = 80;
        skip.getView().setBackground(new ColorDrawable(0xff00ff00));
        ImageView image = new ImageView(context);
        skip.getView().addView(image);
        skip.setAction(() -> "skip");
        ViewWrapper<TextView> other = new ViewWrapper<>(new TextView(context), new JSONObject());
        other.setAction(() -> "count");
        root.addChild(skip);
        root.addChild(other);

        ViewStyler styler = new ViewStyler();
        // According to the assertions, the first config (40×20, alpha 0.5, corner 4) lands on the
        // view whose action returns "skip", and the second (text size 12) lands on the "count"
        // view.
        styler.bind(root, container, new ViewConfig(false, 40, 20, null, 0.5f, 4), new ViewConfig(false, null, null, 12, null, null));
        assertEquals(40, skip.getView().getLayoutParams().width);
        assertEquals(20, skip.getView().getLayoutParams().height);
        GradientDrawable bg = (GradientDrawable) skip.getView().getBackground();
        assertEquals(4f, bg.getCornerRadius(), 0f);
        // The ColorDrawable 0xff00ff00 is replaced by a GradientDrawable; alpha 0.5 turns 0xff
        // into 0x80 and leaves the RGB unchanged.
        assertEquals(0x8000ff00, bg.getColor().getDefaultColor());
        assertEquals(0.5f, image.getAlpha(), 0f);
        assertEquals(12f, other.getView().getTextSize(), 0f);

        // A later background is styled again on layout, and the part outside the root is clipped.
        skip.getView().setBackground(new ColorDrawable(0xff00ff00));
        layout(container);
        assertTrue(skip.getView().getBackground() instanceof GradientDrawable);
        // At margin 80 with width 40 the view spans 80 to 120 inside the 100-wide root, so only
        // its first 20 px stay visible; the height is 20.
        assertEquals(new Rect(0, 0, 20, 20), skip.getView().getClipBounds());

        styler.release();
        // release drops the clip and stops the layout hook, so the next ColorDrawable survives a
        // layout pass.
        assertNull(skip.getView().getClipBounds());
        skip.getView().setBackground(new ColorDrawable(0xff00ff00));
        layout(container);
        assertTrue(skip.getView().getBackground() instanceof ColorDrawable);
    }

    /**
     * Requests layout and then idles the main looper, so the layout pass, and any styling hooked
     * to it, finish before the caller asserts.
     */
    private static void layout(View view) {
        view.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewRendererAnswersOnTheMainThread() throws Exception {
        List<String> calls = new ArrayList<>();
        StatusCallback status = new StatusCallback() {
            public void onFail(int code, String message) { calls.add("status fail " + code); }
            public void onSuccess(long costTime) { calls.add("status ok"); }
        };
        ResultCallback result = new ResultCallback() {
            public void onFail(int code, String message) { calls.add("fail " + code); }
            public void onSuccess(ViewWrapper<View> view) {
                calls.add("view " + ((TextView) view.getView()).getText() + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        // Status callbacks receive the overall outcome; result callbacks receive the built view or
        // the error code.
        ViewRenderer renderer = new ViewRenderer(context, status, "tpl", 0);
        // A text node whose props.bind names "title" takes its text from the data object, which
        // gives "Hi".
        JSONObject template = new JSONObject("{\"type\":\"text\",\"props\":{\"bind\":\"title\"}}");
        JSONObject data = new JSONObject("{\"title\":\"Hi\"}");
        Thread worker = new Thread(() -> renderer.render(template, data, result));
        worker.start();
        worker.join();
        // After the worker finishes nothing has been recorded yet, so results from a background
        // render are posted to the main looper instead of being called on the worker.
        assertTrue(calls.isEmpty());
        // Idling delivers "status ok" and then the view, whose check reports it ran on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown type "video" fails with code -1. No idle follows this call, yet the expected
        // list already holds both failure entries.
        renderer.render(new JSONObject("{\"type\":\"video\"}"), new JSONObject(), result);
        assertEquals("[status ok, view Hi true, status fail -1, fail -1]", calls.toString());
    }
}
