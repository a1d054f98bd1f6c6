package com.lorradex.item;

import org.json.JSONObject;

/**
 * One detail of a debug group as the debug server lists it: its group (name), its label (key)
 * and, for a template, the template's id, md5 and, once fetched, its data.
 */
public class DebugItem {

    private final JSONObject json;

    public DebugItem(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("name", null);
    }

    public String getKey() {
        return json.optString("key", null);
    }

    public String getTemplateId() {
        return json.optString("template_id", null);
    }

    public String getTemplateMd5() {
        return json.optString("template_md5", null);
    }

    public String getTemplateData() {
        return json.optString("template_data", null);
    }
}
