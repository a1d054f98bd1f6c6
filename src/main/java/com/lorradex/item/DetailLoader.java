package com.lorradex.item;

import com.lorradex.executor.TaskExecutor;
import com.lorradex.settings.DebugSettings;
import com.lorradex.settings.DetailCallback;
import com.lorradex.util.UrlKeyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/** Fetches a group's details and single templates from the debug server, in the background. */
public class DetailLoader {

    /** GET /debug/details?group=... answers the group's details as a JSON array. */
    public static void load(final String group, final DetailCallback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<DebugItem> items = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(DebugSettings.fetch("/debug/details?group=" + URLEncoder.encode(group, "UTF-8")));
                    for (int i = 0; i < array.length(); i++) {
                        items.add(new DebugItem(array.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    callback.onError();
                    return;
                }
                callback.onLoaded(items);
            }
        });
    }

    /**
     * GET /debug/template?id=... answers the template with its data. A template whose data no
     * longer has the md5 it was listed with is handed back without its data.
     */
    public static void load(final String templateId, final String md5, final com.lorradex.wrt.DetailCallback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    json = new JSONObject(DebugSettings.fetch("/debug/template?id=" + URLEncoder.encode(templateId, "UTF-8")));
                    String data = json.optString("template_data", null);
                    if (data != null && !UrlKeyUtil.toKey(data).equalsIgnoreCase(md5)) {
                        json.remove("template_data");
                    }
                } catch (Exception e) {
                    callback.onError();
                    return;
                }
                callback.onLoaded(new DebugItem(json));
            }
        });
    }
}
