package com.lorradex.config;

import android.content.Context;

import com.lorradex.util.DeviceUtils;

import org.json.JSONArray;

/** The library's settings, and the application context it was started with. */
public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    private volatile JSONArray creativeEventWhitelist;
    private volatile JSONArray adEventWhitelist;
    private volatile int dnsDetectSwitch;
    private volatile String serverUrl;
    private volatile String reportIps;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** The application context given to {@code Ads.start}, or null before it. */
    public static Context getContext() {
        return DeviceUtils.context;
    }

    /** The creative event types that may be reported; null uses the built-in list. */
    public JSONArray getCreativeEventWhitelist() {
        return creativeEventWhitelist;
    }

    public void setCreativeEventWhitelist(JSONArray whitelist) {
        creativeEventWhitelist = whitelist;
    }

    /** The ad event types that may be reported; null uses the built-in list. */
    public JSONArray getAdEventWhitelist() {
        return adEventWhitelist;
    }

    public void setAdEventWhitelist(JSONArray whitelist) {
        adEventWhitelist = whitelist;
    }

    /** 0 (the default) turns DNS failure detection off. */
    public int getDnsDetectSwitch() {
        return dnsDetectSwitch;
    }

    public void setDnsDetectSwitch(int value) {
        dnsDetectSwitch = value;
    }

    /** The report server; DNS reports are sent only while it is set. */
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /** Comma-separated host[:port] addresses the DNS reports go to, one after another. */
    public String getReportIps() {
        return reportIps;
    }

    public void setReportIps(String ips) {
        reportIps = ips;
    }
}
