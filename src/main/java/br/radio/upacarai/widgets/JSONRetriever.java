/*
 * Sends one POST with a UTF-8, form-encoded body and reads the whole reply as UTF-8 text.
 * Connecting and reading each time out after 15 seconds, and the connection is disconnected on
 * every path out.
 */
package br.radio.upacarai.widgets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class JSONRetriever {
    /** POSTs postData as a form to url and returns the response body; a failed request throws. */
    public static String main(String url, String postData) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body must be written and its stream closed before getInputStream, which
            // completes the request; an error status makes getInputStream throw an IOException.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KiB chunks until end of stream, keeping only the n bytes each read
                // filled.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on success and on a throw alike.
            connection.disconnect();
        }
    }
}
