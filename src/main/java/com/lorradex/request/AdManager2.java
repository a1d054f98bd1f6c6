/*
 * Holds one process-wide HttpClient and a RemoteCacheClient that is built on first use. The first
 * getInstance call, under the class lock, enables FeatureSwitch unless AppLifecycle reports state
 * 2. It then builds the client with 10-second timeouts and, when dispatcher settings exist, caps
 * them at 32 and sets their provider.
 */
package com.lorradex.request;

import com.lorradex.ad.HttpDefaults;
import com.lorradex.annotation.ClassInfo;
import com.lorradex.lifecycle.AppLifecycle;
import com.lorradex.dispatch.DispatchSettings;
import com.lorradex.dns.DnsResolver;
import com.lorradex.flag.FeatureSwitch;
import com.lorradex.http.HttpClient;
import com.lorradex.storage.remote.RemoteCacheClient;

import java.util.concurrent.TimeUnit;

/**
 * 持有网络请求客户端与缓存客户端的单例
 */
@ClassInfo(value = {0, 1, 671, 20})
public class AdManager2 {
    public static volatile AdManager2 instance;
    public final HttpClient httpClient;
    public RemoteCacheClient cacheClient;

    public static AdManager2 getInstance() {
        // Double-checked locking: the volatile field lets later callers skip the lock once the
        // instance has been published.
        if (instance == null) {
            synchronized (AdManager2.class) {
                if (instance == null) {
                    // The switch is set only here, before the first instance exists, so later
                    // lifecycle changes do not update it through this path.
                    FeatureSwitch.getInstance()
                            .setEnabled(AppLifecycle.getInstance().getState()!=2);
                    instance = new AdManager2();
                }
            }
        }
        return instance;
    }

    private AdManager2() {
        // 初始化 HTTP 客户端
        httpClient = new HttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                .dns(new DnsResolver.Default())
                .sslSocketFactory(HttpDefaults.createSslSocketFactory())
                .hostnameVerifier(HttpDefaults.createHostnameVerifier())
                .retryOnConnectionFailure(true)
                .build();

        // 配置请求分发参数
        DispatchSettings dispatchSettings = httpClient.dispatcher().getSettings();
        if (dispatchSettings != null) {
            dispatchSettings.setMaxCount(32);
            dispatchSettings.setProvider(
                    AppLifecycle.getInstance().getProvider()
            );
        }
    }


    public HttpClient getHttpClient() {
        return httpClient;
    }

    public RemoteCacheClient getCacheClient() {
        ensureCacheClient();
        return cacheClient;
    }

    // Synchronized so that concurrent first calls to getCacheClient create a single
    // RemoteCacheClient.
    private synchronized void ensureCacheClient() {
        if (cacheClient == null) {
            cacheClient = new RemoteCacheClient();
        }
    }
}
