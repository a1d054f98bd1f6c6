/*
 * Stand-in for the ad SDK's express-ad renderer (the UGen engine is not to be had here): render()
 * lays the Text nodes of the ad's tpl_info_v3.data body out as plain TextViews at the size asked
 * for and calls back render success, or render failure when the template has no body.
 */
package com.lorradex.xn;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorradex.ad.AdData;
import com.lorradex.info.AdShowInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeExpressView extends FrameLayout {
    private final AdData adData;
    private final AdShowInfo showInfo;
    private ExpressInteractionListener listener;

    public NativeExpressView(Context context, AdData adData, AdShowInfo showInfo, String tag) {
        super(context);
        this.adData = adData;
        this.showInfo = showInfo;
        setVisibility(INVISIBLE);
    }

    public void setExpressInteractionListener(ExpressInteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        JSONObject info = adData.getJson().optJSONObject("tpl_info_v3");
        JSONObject data = info == null ? null : info.optJSONObject("data");
        JSONObject body = data == null ? null : data.optJSONObject("body");
        if (body == null) {
            listener.onRenderFail(this, "template has no body", 1);
            return;
        }
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        addTexts(column, body);
        float density = getResources().getDisplayMetrics().density;
        addView(column, new LayoutParams(Math.round(showInfo.getWidth() * density), Math.round(showInfo.getHeight() * density)));
        listener.onRenderSuccess(this, showInfo.getWidth(), showInfo.getHeight());
    }

    private void addTexts(LinearLayout column, JSONObject node) {
        if ("Text".equals(node.optString("type"))) {
            TextView text = new TextView(getContext());
            text.setText(node.optString("text"));
            column.addView(text);
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            addTexts(column, children.optJSONObject(i));
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void destroy() {
        removeAllViews();
        listener = null;
    }
}
