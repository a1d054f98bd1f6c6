package com.lorradex.device;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** The device the library runs on: its make, model and Android version. */
public class DeviceInfo {

    public static JSONObject getDeviceJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("os_version", Build.VERSION.RELEASE);
        json.put("sdk_int", Build.VERSION.SDK_INT);
        return json;
    }
}
