package com.lorradex.engine;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorradex.view.ViewWrapper;

import org.json.JSONObject;

/**
 * Stand-in for the UGen template engine's renderer, which ships with the ad SDK and is not
 * available here. It builds one plain view from a template {"type": "text" | "view", "props": {...}}:
 * a TextView showing props "text", or a plain View; any other template gives null. bindData shows
 * the data's field named by props "bind" in the text view.
 */
public class ViewBuilder {

    private final Context context;
    private ViewWrapper<View> built;
    private TouchListener touchListener;
    private RenderCallback renderCallback;

    public ViewBuilder(Context context) {
        this.context = context;
    }

    public ViewWrapper<View> build(JSONObject template) {
        if (template == null) {
            return null;
        }
        JSONObject props = template.optJSONObject("props");
        if (props == null) {
            props = new JSONObject();
        }
        String type = template.optString("type");
        View view;
        if ("text".equals(type)) {
            TextView text = new TextView(context);
            text.setText(props.optString("text"));
            view = text;
        } else if ("view".equals(type)) {
            view = new View(context);
        } else {
            return null;
        }
        built = new ViewWrapper<>(view, props);
        return built;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setRenderCallback(RenderCallback renderCallback) {
        this.renderCallback = renderCallback;
    }

    public void bindData(JSONObject data) {
        if (built == null || data == null || !(built.getView() instanceof TextView)) {
            return;
        }
        String field = built.getProps().optString("bind");
        if (!field.isEmpty()) {
            ((TextView) built.getView()).setText(data.optString(field));
        }
    }
}
