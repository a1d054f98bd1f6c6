package com.lorradex.request;

import android.util.SparseArray;

import com.lorradex.ad.AdData;
import com.lorradex.ad.AdInfo;
import com.lorradex.ad.AdResult;
import com.lorradex.ad.AdSlot;
import com.lorradex.ad.LoadInfo;
import com.lorradex.ad.SlotConfig;
import com.lorradex.adn.AdnChannel;
import com.lorradex.bean.AdBean;
import com.lorradex.cache.CacheQueue;
import com.remote.bridge.LoadResult;
import com.lorradex.info.AdShowInfo;
import com.lorradex.task.AdTask;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * 广告请求桥接接口
 */
public interface AdRequestBridge {
    
    /**
     * @param params  参数
     * @param handler 处理函数
     */
    void invoke(Map<String, Object> params, final Function<SparseArray<Object>, Object> handler);

    /**
     * Overload of invoke that takes no parameter map. The handler receives an int-keyed
     * SparseArray and may return any object.
     */
    void invoke(final Function<SparseArray<Object>, Object> handler);

    /**
     * 处理JSON
     *
     * @param json   JSON 数据
     * @param adTask 广告任务
     */
    void handleJson(JSONObject json, AdTask adTask);

    /**
     * 处理JSON 返回业务回调
     *
     * @param json          JSON 数据
     * @param errorListener 回调
     */
    void handleJsonError(final JSONObject json, final ErrorListener errorListener);

    /**
     * 处理JSON 返回业务回调
     *
     * @param json         JSON 数据
     * @param respListener 回调
     */
    void handleJsonResponse(final JSONObject json, final ResponseListener<LoadResult> respListener);

    /**
     * 处理JSON 返回业务回调
     *
     * @param json           JSON 数据
     * @param resultListener 回调
     */
    void handleJsonResult(final JSONObject json, final ResultListener resultListener);

    /**
     * 构建广告请求Token
     *
     * @param showInfo 广告请求详细信息
     * @param oneAd    是否是单个广告请求
     * @return Token
     */
    String buildToken(AdShowInfo showInfo, boolean oneAd, int intervalOperation);


    /**
     * 获取渠道
     *
     * @param adnId 渠道ID
     * @return 渠道配置
     */
    AdnChannel getChannel(int adnId);

    /**
     * 查找广告位配置
     *
     * @param configInfo 广告数据
     * @param ritId      广告位Id
     * @return 广告位配置
     */
    SlotConfig findConfig(AdData configInfo, String ritId);

    /**
     * 获取广告位id
     *
     * @param showInfo 广告请求详细信息
     * @return 广告位id
     */
    String getRitId(AdShowInfo showInfo);

    /**
     * 获取广告
     *
     * @param showInfo 广告请求详细信息
     * @param slot     广告位配置
     * @param type     广告加载模式类型
     * @param listener 广告填充回调
     */
    void requestFillSync(AdShowInfo showInfo, AdSlot slot, int type, FillListener listener);


    /**
     * 上报结果
     *
     * @param adInfo    广告数据
     * @param slotId    广告位Id
     * @param requestId 请求id
     * @param listener  回调
     * @param errorCode 错误码
     * @param overTime  耗时
     */
    void reportResult(AdInfo adInfo, String slotId, String requestId, ResponseListener listener, int errorCode, long overTime);


    /**
     * @param queue   缓存队列
     * @param adBeans 广告列表
     */
    void reportItems(CacheQueue queue, List<AdBean> adBeans);


    /**
     * 获取广告数据
     *
     * @param info     广告请求详细信息
     * @param slot     广告位配置
     * @param key      请求参数
     * @param listener 广告填充回调
     */
    void requestFillAsync(AdShowInfo info, AdSlot slot, int key, FillListener listener);

    /**
     * 获取广告数据
     *
     * @param info     广告请求详细信息
     * @param slot     广告位配置
     * @param key      请求参数
     * @param listener 广告填充回调
     */
    void requestFill(AdShowInfo info, AdSlot slot, int key, FillListener listener);


    /**
     * @param event 事件
     */
    void track(String event);

    /**
     * 下载文件
     *
     * @param url      下载地址
     * @param cacheDir 缓存目录
     * @param listener 下载监听
     */
    void download(String url, String cacheDir, ProgressListener listener);

    /**
     * 广告填充回调接口
     */
    interface FillListener {
        /**
         * 加载成功回调
         *
         * @param data     广告信息
         * @param loadInfo 加载信息
         */
        void onFill(AdResult data, LoadInfo loadInfo);

        /**
         * 加载失败回调
         *
         * @param code     错误码
         * @param msg      错误信息
         * @param loadInfo 加载信息
         */
        void onError(int code, String msg, LoadInfo loadInfo);

    }

    /**
     * 广告回调接口
     */
    interface ResponseListener<T> {
        /**
         * 请求回调
         *
         * @param response 广告信息
         */
        void onResponse(T response);

        /**
         * 加载失败回调
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        void onError(int code, String msg);

    }

    /**
     * 广告结果回调接口
     */
    interface ResultListener {
        /**
         * 成功回调
         *
         * @param data 广告信息
         */
        void onResult(RequestHandler.ResultInfo data);

        /**
         * 失败回调
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        void onError(int code, String msg);

    }

    /**
     * 广告错误信息回调接口
     */
    interface ErrorListener {
        /**
         * 成功回调
         *
         * @param data 广告信息
         */
        void onResult(RequestHandler.ErrorInfo data);

        /**
         * 失败回调
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        void onError(int code, String msg);
    }

    /**
     * 进度回调接口
     */
    interface ProgressListener {
        /**
         * 进度回调
         *
         * @param isFinish 是否完成
         * @param current  当前进度
         * @param total    总数量
         */
        void onProgress(boolean isFinish, long current, long total);
    }
}
