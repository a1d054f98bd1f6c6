package com.lorradex.view;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorradex.action.model.ActionCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A template node: its view, its props, its child nodes and the action it runs, if any. */
public class ViewWrapper<V extends View> {

    private final V view;
    private final JSONObject props;
    private final List<ViewWrapper> children = new ArrayList<>();
    private ActionCallback action;

    public ViewWrapper(V view, JSONObject props) {
        this.view = view;
        this.props = props;
    }

    public V getView() {
        return view;
    }

    public JSONObject getProps() {
        return props;
    }

    /** Adds the child node; its view goes into this node's view when that is a ViewGroup. */
    public void addChild(ViewWrapper child) {
        children.add(child);
        if (view instanceof ViewGroup && child.getView() != null) {
            ((ViewGroup) view).addView(child.getView());
        }
    }

    public List<ViewWrapper> getChildren() {
        return children;
    }

    public ActionCallback getAction() {
        return action;
    }

    public void setAction(ActionCallback action) {
        this.action = action;
    }

    /** Sets the layout width and height in px; a null side keeps its current value. */
    public void setSize(Integer width, Integer height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (width != null) {
            params.width = width;
        }
        if (height != null) {
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    /** Sets the text size in px of a text node; other nodes have no such dimension. */
    public void applyDimension(int px) {
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }
}
