/*
 * Tests DnsDetector, which decides whether a failed request counts as a private-DNS failure, and
 * DnsReporter, which posts such results to the configured report address. The private-DNS state
 * comes from link properties set on the Robolectric ConnectivityManager shadow. The report test
 * runs a local HttpServer on a port chosen by the system.
 */
package com.lorradex.dns;

import static com.rennovan.qqhk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.lorradex.config.AppConfig;
import com.lorradex.util.DeviceUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DnsTest {

    /**
     * DeviceUtils.init runs first so the detector reads this application's connectivity service.
     * The server name is set only while private DNS is active.
     */
    private static void setPrivateDns(boolean active) {
        Application app = RuntimeEnvironment.getApplication();
        DeviceUtils.init(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties props = new LinkProperties();
        props.setUsePrivateDns(active);
        props.setPrivateDnsServerName(active ? "dns.example.net" : null);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
    }

    @Test
    public void detectsAPrivateDnsFailureOnlyOnAnIntranetHost() {
        // Switch value 1 turns detection on.
        AppConfig.getInstance().setDnsDetectSwitch(1);
        setPrivateDns(true);

        // Host wiki.corp with code 602 and private DNS active gives a result with the host, the
        // server name, the code and the exception's simple class name.
        DnsDetector.DetectResult result = DnsDetector.detect("http://wiki.corp/page", 602, new UnknownHostException("x"));
        assertEquals("wiki.corp", result.host);
        assertEquals("dns.example.net", result.privateDns);
        assertEquals(602, result.errorCode);
        assertEquals("UnknownHostException", result.exceptionName);

        // A public host, code 404, or private DNS turned off each give null.
        assertNull(DnsDetector.detect("http://www.example.com/page", 602, null));
        assertNull(DnsDetector.detect("http://wiki.corp/page", 404, null));
        setPrivateDns(false);
        assertNull(DnsDetector.detect("http://wiki.corp/page", 602, null));
    }

    @Test
    public void throttledReportArrivesAtTheReportAddress() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler records the path and body and
        // answers 204 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            AppConfig.getInstance().setServerUrl("http://127.0.0.1");
            // The report address carries the server's actual port.
            AppConfig.getInstance().setReportIps("127.0.0.1:" + server.getAddress().getPort());
            DnsDetector.DetectResult result = DnsDetector.buildResult("wiki.corp", 603, null, "", null);

            // The same result is scheduled twice, yet only one request arrives and its count is 1.
            DnsReporter.scheduleReport(result);
            DnsReporter.scheduleReport(result);
            // getReportCount counts sends, so waiting for 1 ensures the request reached the
            // server.
            waitFor(() -> DnsReporter.getReportCount().get() == 1);

            assertEquals(1, received.size());
            String[] report = received.get(0).split(" ", 2);
            assertEquals("/dns_exception", report[0]);
            JSONObject json = new JSONObject(report[1]);
            assertEquals(603, json.getInt("err_code"));
            assertEquals("wiki.corp", json.getString("req_host"));
            // The JSON carries private_dns as "active".
            assertEquals("active", json.getString("private_dns"));
            assertEquals(1, json.getInt("count"));
        } finally {
            server.stop(0);
        }
    }
}
