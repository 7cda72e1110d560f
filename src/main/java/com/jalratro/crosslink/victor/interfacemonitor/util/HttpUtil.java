/*
 * Sends one JSON request per call over a fresh HttpURLConnection and returns the reply as text,
 * encoding both directions as UTF-8. The connection is disconnected in the finally block whether
 * the call succeeds or throws.
 */
package com.jalratro.crosslink.victor.interfacemonitor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** HTTP calls to the center platform's services. */
public class HttpUtil {

    /**
     * POSTs the JSON text (UTF-8) to url and returns the response body. A status other than 2xx
     * throws an IOException carrying the status and the body.
     */
    public static String doPostByJson(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connecting may take at most 30 seconds and each read at most 60 seconds; a timeout
            // reaches the caller as an IOException.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For a status of 300 or above the body comes from the error stream, which may be
            // null; the body then stays empty and the exception still names the status.
            InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    stream.transferTo(buffer);
                    body = buffer.toString(StandardCharsets.UTF_8);
                }
            }
            // Only a 2xx status returns the body; for example, a 404 throws "HTTP 404 from <url>:
            // <body>".
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url + ": " + body);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
