/*
 * Full-screen overlay with a close button pinned to the top-start corner and a centered
 * indeterminate spinner on a translucent square. The constructor adds both views and hides the
 * spinner, so the overlay starts with only the button showing. show and hide toggle the whole
 * layer, while showLoading and hideLoading toggle only the spinner. Clicking the button runs the
 * callback given to the constructor, if there is one, and the spinner's rotating icon is set
 * asynchronously once its bitmap loads.
 */
package com.lorradex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorradex.annotation.ClassInfo;
import com.lorradex.async.ValueCallback;
import com.lorradex.drawable.CloseDrawable;
import com.lorradex.utils.DisplayUtils;
import com.lorradex.utils.ResourceLoader;
import com.lorradex.view.TTProgressBar;

/**
 * 广告加载时的遮罩层
 * 包含一个关闭按钮和一个加载中提示
 */
@ClassInfo(value = {0, 1, 339, 20})
public class LoadingOverlay extends FrameLayout {
    public final TTProgressBar progressBar;
    public final View closeButton;
    // May be null; the click handler checks for this before running it.
    public final Runnable closeCallback;

    /**
     * 构造函数
     *
     * @param context       上下文
     * @param closeCallback 关闭按钮点击回调
     */
    public LoadingOverlay(Context context, Runnable closeCallback) {
        super(context);
        
        this.closeCallback = closeCallback;
        
        // 设置布局参数 - 全屏
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
        
        // 创建关闭按钮
        closeButton = createCloseButton(context);
        // The button is added first and the spinner second, so the spinner draws above the button
        // wherever they overlap.
        addView(closeButton);
        
        // 创建加载进度条
        progressBar = createProgressBar(context);
        addView(progressBar);
        
        // 默认隐藏加载中提示
        hideLoading();
    }

    /**
     * 显示加载中状态
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载中状态
     */
    public void hideLoading() {
        // GONE rather than INVISIBLE, so the hidden spinner takes up no layout space.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * 显示遮罩层
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏遮罩层
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * 设置关闭按钮是否可见
     *
     * @param visible 是否可见
     */
    public void setCloseButtonVisible(boolean visible) {
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private View createCloseButton(Context context) {
        ImageView closeBtn = new ImageView(context);
        
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        
        // Margin and padding are both 5 dp, so the icon sits 10 dp in from the corner while the
        // padding still counts as part of the touch area.
        int margin = DisplayUtils.dpToPx(context, 5.0f);
        params.gravity = Gravity.TOP | Gravity.START;
        params.setMargins(margin, margin, margin, margin);
        
        closeBtn.setLayoutParams(params);
        closeBtn.setClickable(true);
        closeBtn.setFocusable(true);
        
        // 设置内边距
        int padding = DisplayUtils.dpToPx(context, 5.0f);
        closeBtn.setPadding(padding, padding, padding, padding);
        
        // 设置图标drawable（支持按下状态）
        closeBtn.setImageDrawable(createButtonIcon(context));
        
        // 设置点击监听
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeCallback != null) {
                    closeCallback.run();
                }
            }
        });
        
        return closeBtn;
    }

    private TTProgressBar createProgressBar(Context context) {
        TTProgressBar progressBar = new TTProgressBar(context);
        
        // A 60 dp square with 10 dp padding on each side leaves 40 dp for the spinner drawable.
        int size = DisplayUtils.dpToPx(context, 60.0f);
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        
        int padding = DisplayUtils.dpToPx(context, 10.0f);
        progressBar.setPadding(padding, padding, padding, padding);
        
        // 设置半透明黑色背景
        GradientDrawable bg = new GradientDrawable();
        // ARGB with alpha 0x77, giving a partly transparent black behind the spinner.
        bg.setColor(Color.parseColor("#77000000"));
        bg.setCornerRadius(DisplayUtils.dpToPx(context, 2.0f));
        progressBar.setBackground(bg);
        
        // 设置为不确定模式
        progressBar.setIndeterminate(true);
        
        // 加载旋转图标
        ResourceLoader.loadBitmap(context, "tt_normalscreen_loading", new ValueCallback<Bitmap>() {
            @Override
            public void onValue(Bitmap iconBitmap) {
                BitmapDrawable iconDrawable = new BitmapDrawable(context.getResources(), iconBitmap);
                progressBar.setIndeterminateDrawable(TTProgressBar.createRotateDrawable(context, iconDrawable, 0, 360, 0.5f, 0.5f));
            }
        }, 320);
        
        return progressBar;
    }

    private Drawable createButtonIcon(Context context) {
        int radius = DisplayUtils.dpToPx(context, 2.0f);
        
        // 按下时的图标
        CloseDrawable pressedDrawable = new CloseDrawable(48);
        pressedDrawable.setColor(Color.parseColor("#484848"));
        pressedDrawable.setRadius(radius);
        
        // 正常时的图标
        CloseDrawable normalDrawable = new CloseDrawable(48);
        normalDrawable.setColor(Color.parseColor("#666666"));
        normalDrawable.setRadius(radius);
        
        // 创建状态列表
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, and the empty state set matches any
        // state, so the pressed entry must be added first or it would never show.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int[]{}, normalDrawable);
        
        return drawable;
    }
}
