/*
 * Adds four action buttons and a content container below the group and detail pickers of its base
 * page, and enables the buttons only while a detail item is selected. When the page detaches, it
 * releases the preview, removes the ad view and hides the container, then lets the base class
 * record what to restore.
 */
package com.lorradex.vu;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lorradex.ad.Releasable;
import com.lorradex.annotation.ClassInfo;

@ClassInfo(codes = { 0, 1, 750, 1696 })
public class AdMockPage extends BaseDebugSettingPage {

    // When run, this removes the ad view. removeAdView also cancels any pending post of this
    // runnable on handler, so calling it directly stops a later second run.
    public final Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            removeAdView();
        }
    };

    public Button loadButton;
    public Button shareButton;
    public Button clearButton;
    public Button retryButton;
    public FrameLayout contentContainer;
    public Releasable preview;
    public Handler handler;
    public FrameLayout adView;

    public AdMockPage(Context context) {
        super(context);
        // The buttons are added after the base constructor has added the spinners and message
        // view, so they sit below them in the vertical layout.
        loadButton = addButton("加载");
        shareButton = addButton("分享");
        clearButton = addButton("清除");
        retryButton = addButton("重试");
        contentContainer = new FrameLayout(context);
        addView(contentContainer);
        // All four buttons start disabled, because no item is selected yet.
        updateButtons();
    }

    private Button addButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        addView(button);
        return button;
    }

    @Override
    public String getPageTitle() {
        return "物料Mock";
    }

    @Override
    public boolean isFilterEnabled() {
        return true;
    }

    @Override
    public void updateButtons() {
        // The four buttons are assigned together, so checking one guards against a call made
        // before the constructor has created them.
        if (loadButton != null) {
            loadButton.setEnabled(selectedItem != null);
            shareButton.setEnabled(selectedItem != null);
            clearButton.setEnabled(selectedItem != null);
            retryButton.setEnabled(selectedItem != null);
        }
    }

    // The preview is released before its reference is dropped, so it is freed only once. The
    // container is emptied separately.
    private void clearPreview() {
        if (preview != null) {
            preview.release();
            preview = null;
        }
        if (contentContainer != null) {
            contentContainer.removeAllViews();
        }
    }

    private void removeAdView() {
        if (handler != null) {
            handler.removeCallbacks(removeRunnable);
        }
        if (adView != null) {
            // Detaches the view from whatever parent holds it, not only from contentContainer.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            adView = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        clearPreview();
        removeAdView();
        if (contentContainer != null) {
            contentContainer.setVisibility(GONE);
        }
        // This runs last. The cleanup above leaves selectedItem untouched, so the base class can
        // still record its key for restoring after reattach.
        super.onDetachedFromWindow();
    }
}
