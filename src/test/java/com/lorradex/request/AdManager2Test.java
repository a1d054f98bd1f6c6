/*
 * Checks that AdManager2 is a singleton whose shared HTTP client has 10-second connect, read and
 * write timeouts, the default resolver, the platform's default TLS socket factory and hostname
 * verifier, and connection retries on.
 */
package com.lorradex.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorradex.dispatch.DispatchSettings;
import com.lorradex.dns.DnsResolver;
import com.lorradex.flag.FeatureSwitch;
import com.lorradex.http.HttpClient;
import com.lorradex.lifecycle.AppLifecycle;

import org.junit.Test;

import javax.net.ssl.HttpsURLConnection;

public class AdManager2Test {

    @Test
    public void sharesOneClientWithItsSettings() {
        AdManager2 manager = AdManager2.getInstance();
        assertSame(manager, AdManager2.getInstance());
        // The feature switch is expected to be on once the manager exists.
        assertTrue(FeatureSwitch.getInstance().isEnabled());

        HttpClient client = manager.getHttpClient();
        assertEquals(10000L, client.connectTimeoutMillis());
        assertEquals(10000L, client.readTimeoutMillis());
        assertEquals(10000L, client.writeTimeoutMillis());
        assertTrue(client.dns() instanceof DnsResolver.Default);
        assertSame(HttpsURLConnection.getDefaultSSLSocketFactory(), client.sslSocketFactory());
        assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), client.hostnameVerifier());
        assertTrue(client.retryOnConnectionFailure());

        // The dispatcher's settings cap it at 32 and read their value through a provider, so an
        // app lifecycle started afterwards is still seen, as 1.
        DispatchSettings settings = client.dispatcher().getSettings();
        assertEquals(32, settings.getMaxCount());
        AppLifecycle.getInstance().start();
        assertEquals(1, settings.getProvider().getAsInt()); // the live state, not a copy

        assertNotNull(manager.getCacheClient());
        // The cache client is created once and then reused.
        assertSame(manager.getCacheClient(), manager.getCacheClient());
    }
}
