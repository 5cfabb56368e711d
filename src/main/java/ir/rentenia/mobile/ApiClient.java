/*
 * One HTTP exchange with the mobile API. The path is appended to the server address typed at sign
 * in, the token goes in a Bearer header once there is one, a body is posted as JSON, and the reply
 * text is returned for a 2xx status. Any other status throws Refused, carrying the server's
 * {"message": ...} when it sends one. Calls block, so they must run off the main thread.
 */
package ir.rentenia.mobile;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ApiClient {
    private final String server;
    private final String token;

    /**
     * A status outside 2xx; the message is already fit to show the user.
     */
    static final class Refused extends IOException {
        Refused(String message) { super(message); }
    }

    ApiClient(String server, String token) {
        // A trailing slash on the typed address would double the one that starts every path.
        this.server = server.trim().replaceAll("/+$", "");
        this.token = token;
    }

    /**
     * Percent-encodes a query value as UTF-8, e.g. "علی رضا" becomes "%D8%B9...%20%D8%B1...".
     */
    static String query(String value) {
        return Uri.encode(value);
    }

    /**
     * GET when body is null, else POST of the body as JSON.
     */
    String send(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (ok) return text;
            String message = "";
            try {
                message = Ui.value(new JSONObject(text), "message");
            } catch (org.json.JSONException ignored) {
                // Not JSON, so there is no message of the server's to show.
            }
            throw new Refused(message.isEmpty() ? "سرور درخواست را نپذیرفت (کد " + Ui.number(code) + ")." : message);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
