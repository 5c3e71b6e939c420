/*
 * Sends JSON and multipart HTTP requests to the backend and turns each reply into an ApiResponse.
 * Relative paths are joined to the base URL, and auth headers are added only when the target
 * matches the base origin and path. Redirects come back as errors, and bodies are parsed leniently
 * so that non-JSON replies still yield a failure object. get, post, postMultipart and
 * downloadBytes take the shared read lock. A password or PIN change instead takes the write lock,
 * so it runs alone and can refresh the stored session from its reply before other requests
 * continue.
 */
package app.api;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.session.SessionManager;
import org.json.JSONObject;

/**
 * Each client owns one SessionManager built from the application context; it supplies the token
 * read by applyAuthHeaders and receives the data returned by password and PIN changes.
 */
public final class ApiClient {
    // The "app.api.base" system property points the app at another backend, such as the local stub.
    private static final String BASE_API_URL = System.getProperty("app.api.base", "https://payments.example/api/");
    /**
     * Both timeouts are in milliseconds; READ_TIMEOUT also replaces any caller read timeout of
     * zero or less, so 0 or -1 becomes 15 seconds.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes, the ceiling downloadBytes applies whatever maxBytes the
     * caller passes.
     */
    private static final int MAX_ATTACHMENT_BYTES = 15 * 1024 * 1024;
    /**
     * Fair read/write lock that is static, so it is shared by every client instance: ordinary
     * requests share the read side and run concurrently, while password and PIN changes hold the
     * write side, waiting for in-flight reads and blocking new ones until the session is restored.
     */
    public static final ReentrantReadWriteLock requestLock = new ReentrantReadWriteLock(true);
    public final SessionManager session;
    public final Context context;

    /**
     * Both the stored context and the new SessionManager use the application context, so the
     * client keeps no reference to the caller's activity or service.
     */
    public ApiClient(Context context) {
        this.context = context.getApplicationContext();
        this.session = new SessionManager(context.getApplicationContext());
    }

    /**
     * Absolute http or https URLs pass through untouched and may point anywhere; anything else is
     * appended to the base with one leading slash dropped, so "/user/info.php" becomes the base
     * followed by "user/info.php".
     */
    public static String resolveUrl(String pathOrUrl) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) return pathOrUrl;
        String path = pathOrUrl.startsWith("/") ? pathOrUrl.substring(1) : pathOrUrl;
        return BASE_API_URL + path;
    }

    /**
     * Runs under the read lock so it cannot overlap a password or PIN change; a GET sends no body
     * because the payload passed on is null.
     */
    public ApiResponse get(String pathOrUrl) throws IOException {
        requestLock.readLock().lock();
        try {
            return request("GET", pathOrUrl, null, READ_TIMEOUT);
        } finally {
            requestLock.readLock().unlock();
        }
    }

    /**
     * Only these two exact relative paths take the exclusive branch; the same endpoints written
     * with a leading slash or as a full URL take the shared read lock like any other POST.
     */
    public ApiResponse post(String pathOrUrl, JSONObject payload, int readTimeout) throws IOException {
        if ("user/change_password.php".equals(pathOrUrl) || "user/change_pin.php".equals(pathOrUrl)) {
            requestLock.writeLock().lock();
            try {
                ApiResponse response = request("POST", pathOrUrl, payload, readTimeout);
                // On success the reply's data object goes to restoreSession while the write lock
                // is still held, so no other request starts until the session has been updated; a
                // failed change leaves the session alone.
                if (response.success) {
                    boolean updated = session.restoreSession(response.data);
                    // The response is rebuilt with the same values before the flag is set, so the
                    // object returned here is a new one rather than the one request() produced.
                    response = new ApiResponse(response.success, response.code, response.message,
                        response.data, response.httpStatus, response.body, response.contentType);
                    response.sessionUpdated = updated;
                }
                return response;
            } finally {
                requestLock.writeLock().unlock();
            }
        }
        requestLock.readLock().lock();
        try {
            return request("POST", pathOrUrl, payload, readTimeout);
        } finally {
            requestLock.readLock().unlock();
        }
    }

    /**
     * fetch and getAuthenticated are plain aliases of get; whether auth headers are sent depends
     * only on the URL check in applyAuthHeaders.
     */
    public ApiResponse fetch(String pathOrUrl) throws IOException {
        return get(pathOrUrl);
    }

    public ApiResponse getAuthenticated(String pathOrUrl) throws IOException {
        return get(pathOrUrl);
    }

    /**
     * Same as post, including the exclusive path for password and PIN changes.
     */
    public ApiResponse postJson(String pathOrUrl, JSONObject payload, int readTimeout) throws IOException {
        return post(pathOrUrl, payload, readTimeout);
    }

    public ApiResponse postWithFiles(String pathOrUrl, JSONObject payload,
                                     ArrayList<UploadPart> parts, int readTimeout) throws IOException {
        return postMultipart(pathOrUrl, payload, parts, readTimeout);
    }

    /**
     * Wraps the single file in a one-element list so it goes through the same multipart path as
     * postWithFiles.
     */
    public ApiResponse postWithAttachment(String pathOrUrl, JSONObject payload, String fieldName,
                                          Uri uri, String contentType, String displayName, int readTimeout)
        throws IOException {
        ArrayList<UploadPart> parts = new ArrayList<>();
        parts.add(new UploadPart(fieldName, uri, contentType, displayName));
        return postMultipart(pathOrUrl, payload, parts, readTimeout);
    }

    public ApiResponse postMultipart(String pathOrUrl, JSONObject payload,
                                     ArrayList<UploadPart> parts, int readTimeout) throws IOException {
        // Built from the current time in milliseconds; the same string opens every part and, with
        // a trailing "--", ends the body.
        String boundary = "FormBoundary" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        // The lock is taken before the try, so the finally block only ever unlocks a lock this
        // call actually holds.
        requestLock.readLock().lock();
        try {
            URL url = new URL(resolveUrl(pathOrUrl));
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed.
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(readTimeout > 0 ? readTimeout : READ_TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Headers must be set before writeMultipartBody opens the output stream, because the
            // connection sends them ahead of the body.
            applyAuthHeaders(connection, url);
            connection.setDoOutput(true);
            writeMultipartBody(connection, boundary, payload, parts);

            // getResponseCode completes the exchange and reads the status line; with redirects
            // off, a 3xx reply arrives here instead of being followed.
            int status = connection.getResponseCode();
            rejectRedirect(status);
            String rawContentType = connection.getContentType();
            // Any word beginning with session, token, key, password, pin, otp or secret, in any
            // case, is replaced by *** up to the next space, comma or semicolon, so "text/html;
            // sessionid=abc" becomes "text/html; ***".
            String responseContentType = rawContentType == null
                ? ""
                : rawContentType.replaceAll("(?i)(session|token|key|password|pin|otp|secret)[^\\s,;]*", "***").trim();
            // The raw text is kept in the response even when it is not JSON, which is what
            // ApiResponse.isChallengePage inspects.
            String raw = readBody(connection, status);
            JSONObject json = parseResponseBody(status, raw);
            boolean success = isSuccess(json, status);
            String code = json.optString("code", "");
            String message = json.optString("message", success ? "Success" : "Request failed");
            JSONObject data = json.optJSONObject("data");
            return new ApiResponse(success, code, message, data, status, raw, responseContentType);
        } catch (Exception exception) {
            // IOExceptions keep their type; other exceptions, such as a runtime JSON error, are
            // wrapped as "Invalid API response" so callers only need to catch IOException.
            if (exception instanceof IOException) throw (IOException) exception;
            throw new IOException("Invalid API response", exception);
        } finally {
            if (connection != null) connection.disconnect();
            requestLock.readLock().unlock();
        }
    }

    /**
     * Performs one request without taking any lock; get and post hold requestLock around it, so
     * callers outside this class must hold it themselves to keep the password and PIN ordering.
     */
    public ApiResponse request(String method, String pathOrUrl, JSONObject payload, int readTimeout)
        throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(resolveUrl(pathOrUrl));
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed.
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(readTimeout > 0 ? readTimeout : READ_TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");

            applyAuthHeaders(connection, url);

            // Only a non-null payload switches the connection to output mode; a GET passes null
            // and sends no body, though the JSON Content-Type header is set either way.
            if (payload != null) {
                connection.setDoOutput(true);
                writeJson(connection, payload);
            }

            int status = connection.getResponseCode();
            rejectRedirect(status);
            String rawContentType = connection.getContentType();
            String responseContentType = rawContentType == null
                ? ""
                : rawContentType.replaceAll("(?i)(session|token|key|password|pin|otp|secret)[^\\s,;]*", "***").trim();
            String raw = readBody(connection, status);
            JSONObject json = parseResponseBody(status, raw);

            boolean success = isSuccess(json, status);
            String code = json.optString("code", "");
            String message = json.optString("message", success ? "Success" : "Request failed");
            JSONObject data = json.optJSONObject("data");

            return new ApiResponse(success, code, message, data, status, raw, responseContentType);
        } catch (Exception exception) {
            if (exception instanceof IOException) throw (IOException) exception;
            throw new IOException("Invalid API response", exception);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Adds the app headers and session token only when the target matches the base URL's protocol,
     * host and effective port, and its path starts with the base path.
     */
    public void applyAuthHeaders(HttpURLConnection connection, URL url) {
        // Custom credentials are only attached to same-origin requests under the
        // canonical /api/ path.
        try {
            URL apiOrigin = new URL(BASE_API_URL);
            URL target = new URL(url.toString());
            int targetPort = target.getPort() >= 0 ? target.getPort() : target.getDefaultPort();
            int originPort = apiOrigin.getPort() >= 0 ? apiOrigin.getPort() : apiOrigin.getDefaultPort();
            // With the default base the path prefix is "/api/", so "/api/user/x.php" qualifies and
            // "/apix/" or "/other/" does not; any mismatch returns before a header is set.
            if (!target.getProtocol().equalsIgnoreCase(apiOrigin.getProtocol())
                || !target.getHost().equalsIgnoreCase(apiOrigin.getHost())
                || targetPort != originPort
                || !target.getPath().startsWith(apiOrigin.getPath())) {
                return;
            }
        } catch (Exception ignored) {
            // A URL that cannot be parsed for this check also gets no credentials.
            return;
        }
        connection.setRequestProperty("X-APP-KEY", "YOUR_APP_KEY");
        connection.setRequestProperty(
            "X-ZPAY-APP-VERSION-CODE",
            String.valueOf(21)
        );
        // The token is sent twice, as a bearer Authorization header and as X-SESSION-TOKEN; an
        // empty stored token sends neither.
        String token = session.getSecure("session_token");
        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-SESSION-TOKEN", token);
        }
    }

    /**
     * An empty body yields an empty object, which makes isSuccess fall through to the HTTP status;
     * a body that is not JSON is replaced by a synthetic failure object.
     */
    public static JSONObject parseResponseBody(int status, String raw) throws IOException {
        try {
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Exception ignored) {
            JSONObject result = new JSONObject();
            try {
                // The code and message follow the status: 404 gives ENDPOINT_NOT_FOUND, 500 and
                // above give BACKEND_NON_JSON, and anything else, such as an HTML page sent with
                // 200, gives INVALID_JSON_RESPONSE.
                String code = status == 404 ? "ENDPOINT_NOT_FOUND" : (status >= 500 ? "BACKEND_NON_JSON" : "INVALID_JSON_RESPONSE");
                String message = status == 404 ? "Endpoint was not found." : (status >= 500 ? "Backend returned an invalid response." : "Response could not be processed.");
                // Setting ok to false makes isSuccess report failure even when the HTTP status was
                // 2xx.
                result.put("ok", false); result.put("success", false); result.put("code", code); result.put("message", message); result.put("data", new JSONObject());
                return result;
            } catch (Exception exception) { throw new IOException("Invalid API response", exception); }
        }
    }

    public static boolean isSuccess(JSONObject json, int status) {
        // Explicit flags win; then the status text, the code, and finally the HTTP status.
        if (json.has("ok")) return json.optBoolean("ok", false);
        if (json.has("success")) return json.optBoolean("success", false);
        Object statusValue = json.opt("status");
        if (statusValue instanceof Boolean) return (Boolean) statusValue;
        // Text status is trimmed and upper-cased in the root locale, so " active " counts as
        // success, while "pending" or "error" count as failure without reaching the HTTP status.
        String statusText = json.optString("status", "").trim().toUpperCase(java.util.Locale.ROOT);
        if (!statusText.isEmpty()) {
            return statusText.equals("SUCCESS") || statusText.equals("OK")
                || statusText.equals("ACTIVE") || statusText.equals("TRUE");
        }
        // A code of 200, as a number or as the string "200", means success; any other code, such
        // as "E42", leaves the decision to the HTTP status, where 204 succeeds and 400 fails.
        Object code = json.opt("code");
        if (code instanceof Number && ((Number) code).intValue() == 200) return true;
        if (json.optString("code", "").trim().equals("200")) return true;
        return status >= 200 && status < 300;
    }

    public static String readBody(HttpURLConnection connection, int status) throws IOException {
        // 2xx and 3xx replies are read from the normal stream and others from the error stream,
        // which can be null when the server sent no body.
        InputStream stream = status >= 200 && status < 400
            ? connection.getInputStream()
            : connection.getErrorStream();
        if (stream == null) return "";
        StringBuilder result = new StringBuilder();
        // Lines are joined without their line breaks; JSON parsing is unaffected, but the stored
        // body text has no newlines.
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) result.append(line);
        }
        return result.toString();
    }

    /**
     * Because redirects are never followed, any 3xx status becomes an exception here, before the
     * body is read or parsed.
     */
    public static void rejectRedirect(int status) throws RedirectException {
        if (status >= 300 && status < 400) {
            throw new RedirectException("Credentialed API redirect rejected");
        }
    }

    /**
     * Closing the writer and stream in try-with-resources finishes the request body before
     * getResponseCode is called.
     */
    public static void writeJson(HttpURLConnection connection, JSONObject payload) throws IOException {
        try (OutputStream stream = connection.getOutputStream();
             BufferedWriter writer = new BufferedWriter(
                 new OutputStreamWriter(stream, StandardCharsets.UTF_8)
             )) {
            writer.write(payload.toString());
            writer.flush();
        }
    }

    public byte[] downloadBytes(int readTimeout, int maxBytes, String pathOrUrl) throws IOException {
        // Checked before the lock is taken, so an invalid argument leaves requestLock untouched.
        if (maxBytes <= 0) throw new IllegalArgumentException("maxBytes must be positive");
        // The effective cap is the smaller of the caller's limit and 15 MiB, so asking for 20 MiB
        // still caps the download at 15,728,640 bytes.
        int limit = Math.min(maxBytes, MAX_ATTACHMENT_BYTES);
        HttpURLConnection connection = null;
        requestLock.readLock().lock();
        try {
            URL url = new URL(resolveUrl(pathOrUrl));
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed.
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(readTimeout > 0 ? readTimeout : READ_TIMEOUT);
            connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp,*/*");
            applyAuthHeaders(connection, url);
            int status = connection.getResponseCode();
            rejectRedirect(status);
            // For a non-2xx status the body is read and discarded, and the caller sees only a
            // generic IOException.
            if (status < 200 || status >= 300) {
                readBody(connection, status);
                throw new IOException("Attachment request failed");
            }
            // Rejects early when the server declares a length over the cap; an unknown length (-1)
            // passes and the cap is then enforced while reading.
            if (connection.getContentLengthLong() > limit) {
                throw new IOException("Attachment response is too large");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Comparing the chunk with the remaining room, rather than adding it to the
                    // size, keeps the check free of overflow; with a limit of 100 and 95 bytes
                    // stored, a 6-byte chunk is rejected.
                    if (read > limit - output.size()) {
                        throw new IOException("Attachment response is too large");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            if (connection != null) connection.disconnect();
            requestLock.readLock().unlock();
        }
    }

    /**
     * Each non-null payload field becomes a text part, then each usable UploadPart becomes a file
     * part streamed from its content URI, and a closing boundary ends the body.
     */
    public void writeMultipartBody(HttpURLConnection connection, String boundary,
                                   JSONObject payload, ArrayList<UploadPart> parts) throws IOException {
        try (OutputStream stream = connection.getOutputStream()) {
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = payload.opt(key);
                // Absent and JSON null values are skipped; other values are written with
                // String.valueOf, so a nested object is sent as its JSON text.
                if (value == null || value == JSONObject.NULL) continue;
                stream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                stream.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
                stream.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                stream.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }

            for (UploadPart item : parts) {
                // Entries that are null, have no URI or have a blank field name are skipped
                // without error.
                if (item == null || item.uri == null || item.name == null || item.name.trim().isEmpty()) continue;
                stream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                // A blank file name becomes "upload.jpg", and every character other than a letter,
                // digit, dot, underscore or hyphen is replaced, so "my photo (1).png" is sent as
                // "my_photo__1_.png".
                String fileName = item.fileName == null || item.fileName.trim().isEmpty()
                    ? "upload.jpg" : item.fileName.trim();
                stream.write((
                    "Content-Disposition: form-data; name=\"" + item.name + "\"; filename=\""
                        + fileName.replaceAll("[^A-Za-z0-9._-]", "_") + "\"\r\n"
                ).getBytes(StandardCharsets.UTF_8));
                // A blank type defaults to application/octet-stream, and CR, LF and quote
                // characters are removed so the value stays on its own header line.
                String type = item.contentType == null || item.contentType.trim().isEmpty()
                    ? "application/octet-stream" : item.contentType.trim();
                stream.write(("Content-Type: " + type.replaceAll("[\\r\\n\"]", "") + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
                // The file is copied in 8 KiB chunks straight to the connection, so it is never
                // held whole in memory; a provider that returns no stream aborts the whole upload.
                try (InputStream input = context.getContentResolver().openInputStream(item.uri)) {
                    if (input == null) throw new IOException("Unable to read selected file");
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) stream.write(buffer, 0, read);
                }
                stream.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            stream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }
    }

}
