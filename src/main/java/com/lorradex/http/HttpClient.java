/*
 * Holds an HTTP client's settings, set through Builder and read back through plain accessors.
 * build copies each Builder field into a new HttpClient whose fields are final, so later Builder
 * calls do not reach clients already built. The one mutable part is the Dispatcher's
 * DispatchSettings, whose maximum count and state provider can change after build.
 */
package com.lorradex.http;

import com.lorradex.dispatch.DispatchSettings;
import com.lorradex.dns.DnsResolver;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/** The library's HTTP client settings, built OkHttp-style; it holds and answers them. */
public class HttpClient {

    /**
     * All three timeouts are kept in milliseconds, and one never set on the Builder stays 0.
     */
    private final long connectTimeoutMillis;
    private final long readTimeoutMillis;
    private final long writeTimeoutMillis;
    private final DnsResolver dns;
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;
    private final boolean retryOnConnectionFailure;
    /**
     * Created with the client rather than taken from the Builder, so two clients never share a
     * dispatcher or its settings.
     */
    private final Dispatcher dispatcher = new Dispatcher();

    private HttpClient(Builder builder) {
        connectTimeoutMillis = builder.connectTimeoutMillis;
        readTimeoutMillis = builder.readTimeoutMillis;
        writeTimeoutMillis = builder.writeTimeoutMillis;
        dns = builder.dns;
        sslSocketFactory = builder.sslSocketFactory;
        hostnameVerifier = builder.hostnameVerifier;
        retryOnConnectionFailure = builder.retryOnConnectionFailure;
    }

    public Dispatcher dispatcher() {
        return dispatcher;
    }

    public long connectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public long readTimeoutMillis() {
        return readTimeoutMillis;
    }

    public long writeTimeoutMillis() {
        return writeTimeoutMillis;
    }

    public DnsResolver dns() {
        return dns;
    }

    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }

    public HostnameVerifier hostnameVerifier() {
        return hostnameVerifier;
    }

    public boolean retryOnConnectionFailure() {
        return retryOnConnectionFailure;
    }

    /** Decides when requests run; its settings limit them. */
    public static class Dispatcher {

        /**
         * Starts with DispatchSettings defaults, a max count of 0 and a null provider, until a
         * caller sets them.
         */
        private final DispatchSettings settings = new DispatchSettings();

        public DispatchSettings getSettings() {
            return settings;
        }
    }

    public static class Builder {

        private long connectTimeoutMillis;
        private long readTimeoutMillis;
        private long writeTimeoutMillis;
        /**
         * Left null unless dns is called, and build passes null through as is.
         */
        private DnsResolver dns;
        private SSLSocketFactory sslSocketFactory;
        private HostnameVerifier hostnameVerifier;
        private boolean retryOnConnectionFailure;

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            // Converts at set time, e.g. connectTimeout(10, TimeUnit.SECONDS) stores 10000;
            // TimeUnit saturates a value too large for a long to Long.MAX_VALUE, and a later call
            // replaces the earlier one.
            connectTimeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            writeTimeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder dns(DnsResolver resolver) {
            dns = resolver;
            return this;
        }

        public Builder sslSocketFactory(SSLSocketFactory factory) {
            sslSocketFactory = factory;
            return this;
        }

        public Builder hostnameVerifier(HostnameVerifier verifier) {
            hostnameVerifier = verifier;
            return this;
        }

        public Builder retryOnConnectionFailure(boolean retry) {
            retryOnConnectionFailure = retry;
            return this;
        }

        /**
         * Can be called again; each call yields an independent client with its own dispatcher.
         */
        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
