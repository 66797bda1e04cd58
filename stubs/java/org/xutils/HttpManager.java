// Replacement of xUtils 3 written for this project: POST requests run off the main thread.
package org.xutils;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs POST requests on daemon worker threads and hands the outcome to a CommonCallback<String> on
 * the main thread. Unlike xUtils, whose post returns a Cancelable, post here returns nothing, so a
 * request cannot be cancelled and onCancelled is never called.
 */
public final class HttpManager {

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "xutils-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    HttpManager() {
    }

    /** Sends the request on a worker thread; the callback runs on the main thread. */
    public void post(final RequestParams params, final Callback.CommonCallback<String> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                Throwable error = null;
                try {
                    result = request(params);
                } catch (Throwable ex) {
                    error = ex;
                }
                deliver(result, error, callback);
            }
        });
    }

    /** Hands the outcome of a worker to the callback on the main thread, as xUtils does. */
    static <T> void deliver(final T result, final Throwable error, final Callback.CommonCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    try {
                        callback.onSuccess(result);
                    } catch (Throwable ex) {
                        callback.onError(ex, true);
                    }
                } else {
                    callback.onError(error, false);
                }
                callback.onFinished();
            }
        });
    }

    private static String request(RequestParams params) throws IOException {
        StringBuilder url = new StringBuilder(params.getUri());
        for (String[] query : params.getQueryStringParams()) {
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(encode(query[0])).append('=').append(encode(query[1]));
        }
        byte[] body;
        String contentType;
        if (params.getBodyContent() != null) {
            body = params.getBodyContent().getBytes("UTF-8");
            contentType = "application/json;charset=utf-8";
        } else if (hasFile(params)) {
            String boundary = UUID.randomUUID().toString().replace("-", "");
            body = multipart(params, boundary);
            contentType = "multipart/form-data; boundary=" + boundary;
        } else {
            StringBuilder form = new StringBuilder();
            for (Object[] param : params.getBodyParams()) {
                form.append(form.length() > 0 ? "&" : "").append(encode((String) param[0])).append('=').append(encode((String) param[1]));
            }
            body = form.toString().getBytes("UTF-8");
            contentType = "application/x-www-form-urlencoded;charset=utf-8";
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            conn.setConnectTimeout(params.getConnectTimeout());
            conn.setReadTimeout(15 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            if (code < 200 || code >= 300) {
                // A status outside 2xx reaches onError as a plain IOException with the code and
                // body in its message, not as the HttpException with getCode() that xUtils passes.
                throw new IOException("HTTP " + code + ": " + text);
            }
            return text;
        } finally {
            conn.disconnect();
        }
    }

    private static boolean hasFile(RequestParams params) {
        for (Object[] param : params.getBodyParams()) {
            if (param[1] instanceof File) {
                return true;
            }
        }
        return false;
    }

    private static byte[] multipart(RequestParams params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object[] param : params.getBodyParams()) {
            out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            if (param[1] instanceof File) {
                File file = (File) param[1];
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("Content-Disposition: form-data; name=\"" + param[0] + "\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
                out.write(readAll(new FileInputStream(file)));
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + param[0] + "\"\r\n\r\n"
                        + (param[1] == null ? "" : param[1])).getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /** Reads the stream to its end and closes it. */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
