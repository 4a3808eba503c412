/*
 * Sends a JSON body as a POST to the server's api.php endpoint, with the action as a query
 * parameter, and returns the parsed JSON reply. Redirects, missing, oversized or unparseable
 * bodies and non-2xx statuses all become ApiError carrying the HTTP status, with messages passed
 * through I18n.t. The connection is disconnected whether the call succeeds or throws.
 */
package ru.talralin.tvlink;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ApiClient {
    /**
     * Carries the HTTP response code in status, so callers can tell failures apart; the message is
     * meant for display.
     */
    static final class ApiError extends Exception {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }


    static JSONObject post(String serverUrl, String action, JSONObject body) throws Exception {
        URL url = new URL(serverUrl + "api.php?action=" + action);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(6500);
        conn.setReadTimeout(6500);
        // Do not follow redirects; the user must enter the final HTTPS address.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Language", I18n.language());
        conn.setRequestProperty("User-Agent", "TVLinks-Android/1.17.0");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        // Content-Length is the UTF-8 byte count, which differs from the character count for
        // non-ASCII text.
        conn.setFixedLengthStreamingMode(out.length);
        try {
            try (OutputStream os = conn.getOutputStream()) { os.write(out); }
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                throw new ApiError(code, I18n.t("Сайт перенаправляет запрос. Укажите его окончательный HTTPS-адрес."));
            }
            // Error responses are read from the error stream so the server's JSON error can still
            // be shown.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) throw new ApiError(code, I18n.t("Сервер не вернул ответ."));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The library response is allowed to be larger than other responses.
            int limit = action.equals("screen/library") ? 3 * 1024 * 1024 : 256 * 1024;
            try (InputStream stream = in) {
                while ((n = stream.read(buf)) != -1) {
                    // The check runs before writing: with the 262144-byte limit, a read taking the
                    // total to 262145 fails.
                    if (bos.size() + n > limit) throw new ApiError(code, I18n.t("Ответ сервера слишком большой."));
                    bos.write(buf, 0, n);
                }
            }
            JSONObject json;
            try { json = new JSONObject(bos.toString("UTF-8")); }
            catch (Exception e) { throw new ApiError(code, I18n.t("Сервер TVLinks не найден. Проверьте адрес и загрузку файлов сайта.")); }
            // Error statuses with valid JSON use its "error" field, otherwise a fallback with the
            // code appended.
            if (code < 200 || code >= 300) throw new ApiError(code, json.optString("error", I18n.t("Ошибка сервера: ") + code));
            return json;
        } finally {
            conn.disconnect();
        }
    }
}
