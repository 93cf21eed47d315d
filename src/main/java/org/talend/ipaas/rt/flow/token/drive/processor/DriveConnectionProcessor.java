/*
 * Exchanges a stored OAuth refresh token for a new Google access token. process reads the client
 * key, secret and refresh token from the input map. refreshAccessToken validates them and sends a
 * refresh request over a transport built by getHttpTransport. The output map holds the new access
 * token, the unchanged refresh token, and the client key and secret. Any failure, including
 * validation, reaches the caller as an unchecked RuntimeException.
 */
package org.talend.ipaas.rt.flow.token.drive.processor;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.talend.ipaas.rt.flow.controller.ConnectionProcessor;

public class DriveConnectionProcessor implements ConnectionProcessor {

    private static final String CLIENT_KEY_PARAM = "client_key";
    private static final String CLIENT_SECRET_PARAM = "client_secret";
    private static final String REFRESH_TOKEN_PARAM = "refresh_token";
    private static final String ACCESS_TOKEN_PARAM = "access_token";

    @Override
    public Map<String, String> process(Map<String, String> params) {
        try {
            // Copies the token map so the two client entries can be added to the same result,
            // giving four keys in all.
            Map<String, String> result = new HashMap<>(
                refreshAccessToken(
                    params.get(CLIENT_KEY_PARAM),
                    params.get(CLIENT_SECRET_PARAM),
                    params.get(REFRESH_TOKEN_PARAM)));
            result.put(CLIENT_KEY_PARAM, params.get(CLIENT_KEY_PARAM));
            result.put(CLIENT_SECRET_PARAM, params.get(CLIENT_SECRET_PARAM));
            return result;
        } catch (Exception e) {
            // Checked IOException and IllegalArgumentException alike are wrapped, with the
            // original kept as the cause.
            throw new RuntimeException(e);
        }
    }

    private Map<String, String> refreshAccessToken(String clientId, String clientSecret, String refreshToken) throws IOException {
        checkNotNull(clientId, "Client Id");
        checkNotNull(clientSecret, "Client secret");
        checkNotNull(refreshToken, "Refresh token");
        GoogleTokenResponse tokenResponse
            = new GoogleRefreshTokenRequest(
            getHttpTransport(), new JacksonFactory(), refreshToken,
            clientId, clientSecret).execute();
        GoogleCredential credential = new GoogleCredential().setFromTokenResponse(tokenResponse);
        Map<String, String> result = new HashMap<>();
        result.put(ACCESS_TOKEN_PARAM, credential.getAccessToken());
        // The refresh token sent in the request is echoed back as is, not read from the response.
        result.put(REFRESH_TOKEN_PARAM, refreshToken);
        return result;
    }

    private static HttpTransport getHttpTransport() {
        // The https proxy properties take priority, and the http pair is read only when
        // https.proxyHost is unset.
        String proxyHost = System.getProperty("https.proxyHost");
        String proxyPort = System.getProperty("https.proxyPort");
        if (null == proxyHost) {
            proxyHost = System.getProperty("http.proxyHost");
            proxyPort = System.getProperty("http.proxyPort");
        }
        NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
        // An unset or empty host leaves the builder without a proxy, so requests connect directly.
        if (proxyHost != null && !proxyHost.isEmpty()) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
            builder.setProxy(proxy);
        }

        return builder.build();
    }

    private static void checkNotNull(Object param, String name) {
        // An empty string counts as missing just like null, though the message only says null.
        if (param != null && !param.toString().isEmpty()) {
            return;
        }
        throw new IllegalArgumentException(name + " can not be null");
    }
}
