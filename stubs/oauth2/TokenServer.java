// Stand-in for Google's OAuth 2.0 token endpoint, run as the HTTP proxy. Arguments: port, accepted refresh tokens.
package oauth2;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import javax.net.ssl.SSLContext;

public class TokenServer {

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()), List.of(args).subList(1, args.length));
    }

    public static void serve(ServerSocket server, List<String> refreshTokens) {
        while (true) {
            try (Socket socket = server.accept()) {
                readRequest(socket);
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                // The tunnel's CONNECT target and the request path are never checked, so any
                // request through this proxy is answered as a token request.
                Socket tls = SSLContext.getDefault().getSocketFactory().createSocket(socket, null, true);
                List<String> form = List.of(readRequest(tls).split("&")).stream()
                    .map(pair -> URLDecoder.decode(pair, StandardCharsets.UTF_8)).toList();
                // Any non-empty client_id and client_secret pass here, unlike Google's endpoint,
                // which checks them against a registered client.
                boolean granted = form.contains("grant_type=refresh_token")
                    && form.stream().filter(pair -> pair.matches("client_(id|secret)=.+")).count() == 2
                    && refreshTokens.stream().anyMatch(token -> form.contains("refresh_token=" + token));
                String json = granted
                    ? "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}"
                    : "{\"error\":\"invalid_grant\"}";
                tls.getOutputStream().write(("HTTP/1.0 " + (granted ? "200 OK" : "400 Bad Request")
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + json.length() + "\r\n\r\n" + json).getBytes());
            } catch (Exception e) {
                System.err.println(e);
            }
        }
    }

    private static String readRequest(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        char[] body = new char[0];
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            if (line.matches("(?i)content-length:.*")) {
                body = new char[Integer.parseInt(line.substring(15).trim())];
            }
        }
        for (int n = 0; n < body.length; n += in.read(body, n, body.length - n)) {
        }
        return new String(body);
    }
}
