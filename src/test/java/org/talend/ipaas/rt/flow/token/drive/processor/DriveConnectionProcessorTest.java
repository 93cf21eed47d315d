/*
 * Tests DriveConnectionProcessor against a local TLS token server that the processor reaches as
 * its HTTPS or HTTP proxy. startTokenServer must run first, because the JSSE properties it sets
 * are read only when the default SSL context is first built. The server accepts only the refresh
 * token "token-1", and each network test goes through refresh, which re-points the proxy
 * properties.
 */
package org.talend.ipaas.rt.flow.token.drive.processor;

import static org.junit.Assert.*;

import java.net.*;
import java.util.List;
import java.util.Map;

import oauth2.TokenServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talend.ipaas.rt.flow.controller.ConnectionProcessor;

public class DriveConnectionProcessorTest {

    private static ServerSocket server;

    private final ConnectionProcessor processor = new DriveConnectionProcessor();

    @BeforeClass
    public static void startTokenServer() throws Exception {
        // Key and trust store share one file, so the certificate the server presents from it is
        // also trusted by the client in the same JVM.
        for (String store : List.of("keyStore", "trustStore")) {
            System.setProperty("javax.net.ssl." + store, "stubs/token.p12");
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> TokenServer.serve(server, List.of("token-1"))).start();
    }

    private Map<String, String> refresh(String proxy, String refreshToken) {
        // Cleared so an https host left by an earlier test cannot shadow the http-only case, since
        // JUnit fixes no test order.
        System.clearProperty("https.proxyHost");
        System.setProperty(proxy + ".proxyHost", "localhost");
        System.setProperty(proxy + ".proxyPort", "" + server.getLocalPort());
        return processor.process(Map.of("client_key", "key", "client_secret", "secret", "refresh_token", refreshToken));
    }

    @Test
    public void refreshReturnsFourEntries() {
        Map<String, String> result = refresh("https", "token-1");
        // remove needs a mutable result map; once the random access token is dropped, the other
        // three entries must echo the inputs.
        assertFalse(result.remove("access_token").isEmpty());
        assertEquals(Map.of("refresh_token", "token-1", "client_key", "key", "client_secret", "secret"), result);
    }

    @Test
    public void httpProxyIsUsedWithoutHttpsProxyHost() {
        assertFalse(refresh("http", "token-1").get("access_token").isEmpty());
    }

    @Test
    public void refusedRefreshTokenFails() {
        assertTrue(assertThrows(RuntimeException.class, () -> refresh("https", "unknown")).getMessage().contains("400 Bad Request"));
    }

    @Test
    public void missingOrEmptyParameterIsRejected() {
        // Each case lacks or empties one more field, and the expected message is the toString of a
        // wrapped IllegalArgumentException.
        Map.of("Client Id", Map.<String, String>of(),
            "Client secret", Map.of("client_key", "key", "client_secret", ""),
            "Refresh token", Map.of("client_key", "key", "client_secret", "secret"))
            .forEach((name, params) -> assertEquals("java.lang.IllegalArgumentException: " + name + " can not be null",
                assertThrows(RuntimeException.class, () -> processor.process(params)).getMessage()));
    }
}
