/*
 * Sets up process-wide services: a crash handler installed in attachBaseContext that saves stack
 * traces, a device id created once in onCreate, and ad SDK start-up tracked by a readiness flag.
 * Callers that must wait for the SDK queue a Runnable through runWhenGroMoreReady. The SDK success
 * callback drains the queue, and a delayed main-thread post runs whatever is left when the timeout
 * ends. Server requests go from submitForm to requestJson, and requestJson routes each URL through
 * apiUrl. initCsjSdk and logUiError do nothing until onCreate has set appContext.
 */
package com.rennovan.qqhk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class QqhkApplication extends Application {
    /**
     * Set in onCreate. The static methods that use it check for null, because they can be called
     * before onCreate sets it.
     */
    private static Context appContext;

    /** GroMore 就绪等待超时（毫秒）。 */
    public static final long GRO_MORE_READY_WAIT_MS = 3000L;

    /**
     * volatile so that a write from the thread running the SDK callback is seen by readers on
     * other threads.
     */
    public static volatile boolean groMoreReady = false;
    /**
     * 0 means initialization has not started. Once it is set, isGroMoreReady opens
     * GRO_MORE_READY_WAIT_MS after this time.
     */
    public static volatile long groMoreInitAtMs = 0L;
    /**
     * Copy-on-write lets a drain iterate while other threads add or remove entries. remove returns
     * true for only one caller, so that caller, either the drain or the timeout, runs each action.
     */
    private static final CopyOnWriteArrayList<Runnable> pendingReadyActions = new CopyOnWriteArrayList<>();
    /**
     * Timeout posts go to the main looper, so actions released by timeout run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 尽早安装崩溃处理器，启动阶段崩溃也能留下记录。 */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        setupCrashHandler();
        // 清除旧崩溃日志，避免历史报错误导后续分析
        try {
            // Each launch deletes the file that writeCrashToFile appends to, in the same
            // directory. A crash file therefore survives only until the next launch.
            File f = getExternalFilesDir(null);
            if (f == null) f = getFilesDir();
            File old = new File(f, "qqhk_crash.txt");
            if (old.exists()) old.delete();
        } catch (Throwable ignore) {}
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // On Android 10 and later, this removes Downloads rows with that display name. Any
                // Throwable, such as a denied delete, is ignored.
                getContentResolver().delete(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        android.provider.MediaStore.Downloads.DISPLAY_NAME + "=?",
                        new String[]{"qqhk_crash.txt"});
            }
        } catch (Throwable ignore) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is set before anything else reads it. The ad SDK starts only when initCsjSdk
        // is called, not here.
        appContext = this;

        initDeviceId();

    }

    /**
     * 全局未捕获异常处理器
     *   - 本地写 qqhk_crash.txt
     *   - 写 Downloads/qqhk_crash.txt 供外部工具读取（App 被杀后仍可查）
     *   - 写 SharedPreferences 兜底（即便文件路径查询失败也有备份）
     * 之后交给原有的默认处理器。
     */
    private void setupCrashHandler() {
        final Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured first and called last, so the usual crash
        // handling still follows. The logging is wrapped so that a failure in it cannot skip that
        // hand-off.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                String stack = getStackTrace(throwable);
                Log.e("QqhkCrash", "==== UNCAUGHT @" + System.currentTimeMillis()
                        + " thread=" + thread.getName() + " ====\n" + stack);
                writeCrashToFile(stack);
            } catch (Throwable ignore) {}
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }

    private static String getStackTrace(Throwable throwable) {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    private void writeCrashToFile(String stack) {
        // Each entry has a header with the epoch milliseconds, for example "==== crash @
        // 1700000000000 ====", then the stack and a blank line.
        String entry = "==== crash @ " + System.currentTimeMillis() + " ====\n"
                + stack + "\n\n";
        // 1. SharedPreferences（兜底；不受文件系统权限影响）
        try {
            // last_crash keeps only the newest entry. Written synchronously, since the default
            // handler ends the process right after.
            getSharedPreferences("qqhk_data", MODE_PRIVATE).edit()
                    .putString("last_crash", entry).commit();
        } catch (Throwable ignore) {}
        // 2. getExternalFilesDir（app 私有，无需权限）
        try {
            File f = getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable, and the
            // internal files directory is used instead. attachBaseContext chooses the same way, so
            // it deletes this same file.
            if (f == null) f = getFilesDir();
            File crashFile = new File(f, "qqhk_crash.txt");
            // Opened in append mode, so several crashes before the next launch collect in one
            // file.
            try (java.io.FileWriter fw = new java.io.FileWriter(crashFile, true)) {
                fw.write(entry);
            }
        } catch (Throwable ignore) {}
        // 3. 外部公共目录 Downloads（额外一份备份）
        try {
            writeCrashToDownloads(entry);
        } catch (Throwable ignore) {}
    }

    /**
     * On Android 10 and later, every call inserts a new MediaStore row, so repeated crashes
     * produce separate Downloads entries. Older versions append to one file in the public
     * Downloads directory.
     */
    private void writeCrashToDownloads(String entry) {
        // Android 10+ 用 MediaStore，Android 9 及以下用传统文件 API
        int sdk = android.os.Build.VERSION.SDK_INT;
        try {
            if (sdk >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, "qqhk_crash.txt");
                values.put(android.provider.MediaStore.Downloads.MIME_TYPE, "text/plain");
                values.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                android.net.Uri uri = getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // "wa" opens the new row for appending. The bytes use the platform default
                    // charset.
                    java.io.OutputStream os = getContentResolver().openOutputStream(uri, "wa");
                    if (os != null) {
                        try { os.write(entry.getBytes()); } finally { try { os.close(); } catch (Throwable ignore) {} }
                    }
                }
            } else {
                File f = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "qqhk_crash.txt");
                java.io.FileWriter fw = new java.io.FileWriter(f, true);
                try { fw.write(entry); } finally { try { fw.close(); } catch (Throwable ignore) {} }
            }
        } catch (Throwable ignore) {}
    }

    private void initDeviceId() {
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", "");
        if (deviceId.isEmpty()) {
            // A random UUID becomes 32 uppercase hex characters without dashes. It is created only
            // when none is stored, so it stays the same across launches until the app data is
            // cleared.
            deviceId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("device_id", deviceId).apply();
        }
    }

    /**
     * 检测 GroMore 是否就绪（用于广告展示前判断）。
     * 优先读取 groMoreReady 异步回调标志；初始化开始超过 3 秒仍未回调则放行，不卡死。
     */
    public static boolean isGroMoreReady() {
        // For example, with init started at 10000 ms and no callback yet, this returns false at
        // 12500 and true at 13001. It also opens after a failed init, since the time stays set.
        if (groMoreReady) return true;
        // 超时兜底：初始化开始 3 秒后自动放行
        long started = groMoreInitAtMs;
        return started > 0 && System.currentTimeMillis() - started > GRO_MORE_READY_WAIT_MS;
    }

    /**
     * 等待 GroMore 就绪，然后执行 runnable。若 timeout 毫秒内没就绪就强制执行（不卡死启动）。
     * 传入空 runnable 会被忽略。
     */
    public static void runWhenGroMoreReady(Runnable r, long timeoutMs) {
        // A null action is dropped without being queued or scheduled.
        if (r == null) return;
        if (groMoreReady) {
            try { r.run(); } catch (Throwable t) { Log.e("QqhkApplication", "就绪后执行异常", t); }
            return;
        }
        // Whichever of a ready drain or this timeout removes r first is the one that runs it.
        // The list's remove returns true only once, so r runs at most once.
        pendingReadyActions.add(r);
        // Ready since the check above: the callback's drain may have missed r, so drain again.
        if (groMoreReady) runPendingReadyActions();
        // 超时兜底放行
        mainHandler.postDelayed(() -> {
            // timeoutMs counts from this call, separately from GRO_MORE_READY_WAIT_MS. The remove
            // decides whether this timeout or a drain runs r.
            if (pendingReadyActions.remove(r)) {
                Log.i("QqhkApplication", "GroMore 等待超时(" + timeoutMs + "ms)，强制继续（不卡启动）");
                try { r.run(); } catch (Throwable t) { Log.e("QqhkApplication", "超时兜底执行异常", t); }
            }
        }, timeoutMs);
    }

    private static void runPendingReadyActions() {
        // Iterates over a snapshot. An action added after the snapshot is run by the re-check in
        // runWhenGroMoreReady or by its own timeout.
        for (Runnable r : pendingReadyActions) {
            if (pendingReadyActions.remove(r)) {
                try { r.run(); } catch (Throwable t) { Log.e("QqhkApplication", "就绪后执行异常", t); }
            }
        }
    }

    /** 初始化穿山甲 SDK（GroMore 聚合）。
     *  ⚠️ 必须防闪退：JSON 解析/SDK 初始化的任何异常都要吞掉，绝不影响 APK 运行。 */
    public static void initCsjSdk() {
        if (appContext == null) return;
        try {
            // 自定义控制器
            TTCustomController ttController = new TTCustomController() {
                // Answers the SDK's permission queries. Phone state, external writes, location and
                // audio are refused; Wi-Fi state and Android ID are allowed.
                @Override public boolean isCanUsePhoneState() { return false; }
                @Override public boolean isCanUseWifiState() { return true; }
                @Override public boolean isCanUseWriteExternal() { return false; }
                @Override public boolean isCanUseLocation() { return false; }
                @Override public boolean isCanUseAndroidId() { return true; }
                @Override public boolean isCanUsePermissionRecordAudio() { return false; }
            };

            org.json.JSONObject groMoreConfig = null;
            try {
                // The asset is read fully into memory and decoded as UTF-8. If reading or parsing
                // fails, groMoreConfig stays null and the builder gets no mediation config.
                java.io.InputStream is = appContext.getAssets().open("gromore-config.json");
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int len;
                while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
                is.close();
                groMoreConfig = new org.json.JSONObject(new String(bos.toByteArray(), "UTF-8"));
                Log.i("QqhkApplication", "GroMore本地导入配置已加载: " + groMoreConfig.length() + " 个顶层键");
            } catch (Throwable t) {
                // assets 文件缺失/JSON 格式错误不影响启动，走默认方式初始化
            }

            TTAdConfig.Builder builder = new TTAdConfig.Builder()
                    .appId("YOUR_CSJ_APP_ID")
                    .appName("乾乾惠坤")
                    .debug(false)
                    .useMediation(true)
                    .customController(ttController);
            if (groMoreConfig != null) {
                MediationConfig mediationConfig = new MediationConfig.Builder()
                        .setCustomLocalConfig(groMoreConfig)
                        .build();
                builder.setMediationConfig(mediationConfig);
            }
            TTAdConfig config = builder.build();

            // 每次 init 前复位就绪标志、记录初始化时刻
            groMoreReady = false;
            // Resetting before init means a second call makes isGroMoreReady wait again, with its
            // timeout counted from this moment.
            groMoreInitAtMs = System.currentTimeMillis();

            TTAdSdk.init(appContext, config);
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    groMoreReady = true;
                    Log.i("QqhkApplication", "穿山甲SDK初始化成功");
                    runPendingReadyActions();
                }
                @Override
                public void fail(int code, String message) {
                    // Nothing is drained on failure. Queued actions run only through their own
                    // timeouts, and isGroMoreReady still opens 3 seconds after the init time.
                    groMoreReady = false;
                    Log.e("QqhkApplication", "穿山甲SDK初始化失败: " + code + " " + message);
                }
            });
        } catch (Throwable t) {
            // Any Throwable from building the config, init or start ends up here. groMoreReady
            // then stays as last set.
            Log.e("QqhkApplication", "穿山甲SDK初始化异常(已吞,防闪退)", t);
        }
    }

    /**
     * Every URL on the app's server hosts passes through here. With the system property
     * qqhk.api.base set (e.g. http://127.0.0.1:8089) its scheme and host are replaced by that
     * value, keeping the path and query; otherwise the URL is returned unchanged.
     */
    public static String apiUrl(String url) {
        String base = System.getProperty("qqhk.api.base");
        if (base == null || base.isEmpty()) return url;
        int host = url.indexOf("://");
        int path = host < 0 ? -1 : url.indexOf('/', host + 3);
        return base.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    /**
     * Posts a settings form (body) to the app's server with the saved token, the button disabled
     * until the answer comes. Shows successText, the server's message or 网络错误, and runs onSaved
     * after a success.
     */
    public static void submitForm(android.app.Activity activity, android.view.View button, String url,
                                  org.json.JSONObject body, String successText, Runnable onSaved) {
        // Read on the calling thread. Without a login the header becomes "Bearer " with nothing
        // after it.
        String token = activity.getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
        button.setEnabled(false);
        new Thread(() -> {
            String message;
            boolean success = false;
            try {
                org.json.JSONObject json = requestJson("POST", url, token, body);
                // Success only when code is exactly 0. A missing code reads as -1 and counts as
                // failure.
                success = json.optInt("code", -1) == 0;
                message = success ? successText : json.optString("message", "保存失败");
            } catch (Exception e) {
                e.printStackTrace();
                message = "网络错误";
            }
            // Copied into final locals because the lambda can capture only effectively final
            // variables, and both were assigned in branches.
            String shown = message;
            boolean done = success;
            activity.runOnUiThread(() -> {
                android.widget.Toast.makeText(activity, shown, android.widget.Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
                // onSaved runs on the UI thread and only after a success, so it may be null only
                // if the request never succeeds.
                if (done) onSaved.run();
            });
        }).start();
    }

    /**
     * Sends a request to the app's server (the URL passes through apiUrl) with the Bearer token,
     * and a JSON body when one is given, and returns the parsed answer. Statuses of 400 and above
     * throw, as getInputStream does.
     */
    public static org.json.JSONObject requestJson(String method, String url, String token,
                                                  org.json.JSONObject body) throws Exception {
        // The finally block disconnects even when writing, reading or parsing throws.
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(apiUrl(url)).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
            }
            java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            return new org.json.JSONObject(sb.toString());
        } finally {
            conn.disconnect();
        }
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * 通用 UI 线程异常落盘工具。任何 Activity 捕获到 UI 异常时可调用本方法，
     * 把 throwable 以 "ui-error" 级别写入 Log + Downloads/qqhk_ui_error.txt + SharedPreferences，
     * 不退出应用、不弹崩溃文案，方便事后查看。
     */
    public static void logUiError(String tag, Throwable t) {
        try {
            // Unlike the crash path, nothing goes to a private file. The entry goes to the log, to
            // Downloads on Android 10 and later, and to last_ui_error, which keeps only the newest
            // entry.
            if (appContext == null) return;
            java.io.StringWriter sw = new java.io.StringWriter();
            t.printStackTrace(new java.io.PrintWriter(sw));
            String stack = sw.toString();
            String entry = "==== ui-error @ " + System.currentTimeMillis()
                    + " [" + tag + "] ====\n" + stack + "\n\n";
            Log.e("QqhkUiError", entry);
            // Downloads 主目录
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, "qqhk_ui_error.txt");
                values.put(android.provider.MediaStore.Downloads.MIME_TYPE, "text/plain");
                values.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                android.net.Uri uri = appContext.getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // Each call inserts a new row opened with "w", so every UI error becomes its
                    // own Downloads entry. Older versions get only the log and the preference.
                    java.io.OutputStream os = appContext.getContentResolver().openOutputStream(uri, "w");
                    if (os != null) { try { os.write(entry.getBytes()); } finally { os.close(); } }
                }
            }
            // SharedPreferences 兜底
            appContext.getSharedPreferences("qqhk_data", MODE_PRIVATE).edit()
                    .putString("last_ui_error", entry).apply();
        } catch (Throwable ignore) {}
    }
}
