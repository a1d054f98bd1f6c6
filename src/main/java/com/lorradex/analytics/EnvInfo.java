/*
 * Keeps one shared JSON object of environment flags, created on first request, and refreshes its
 * use_mediation entry from AdConfig on every call.
 */
package com.lorradex.analytics;

import com.lorradex.core.AdConfig;
import com.lorradex.log.Logger;
import com.lorradex.annotation.ClassInfo;

import org.json.JSONObject;

/**
 * 获取Tt环境信息工具类
 *
 */
@ClassInfo(value = {0, 1, 1016, 17})
public class EnvInfo {
    public static JSONObject envJson;

    /**
     * 获取环境信息
     *
     * @return 环境信息JSON
     */
    public static JSONObject getEnvJson() {
        // The same instance is reused, so every caller sees each update.
        if (null == envJson) envJson = new JSONObject();
        try {
            // 是否使用聚合的标识
            envJson.put("use_mediation", AdConfig.getInstance().getUseMediation());
        } catch (Throwable e) {
            // On failure any earlier use_mediation value is kept.
            Logger.e("Tmee_TTEnvUtils", "getEvnJson error:" + e.toString());
        }
        return envJson;
    }

}
