// Replacement of xUtils 3 written for this project: loads images from a URL or a file, with a disk cache.
package org.xutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from a URL or a local path on the shared worker pool, keeping bitmaps in a 16 MB
 * memory cache and downloads in a disk cache named by the URL's MD5. Of ImageOptions only the
 * memory-cache flag is read, so the sizing, cropping and loading and failure images that xUtils
 * applies are ignored here.
 */
public final class ImageManager {

    private final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The last URL bound to each view, so a late image never lands in a recycled row. */
    private final Map<ImageView, String> boundUrls = new WeakHashMap<ImageView, String>();

    ImageManager() {
    }

    public void bind(final ImageView view, final String url, ImageOptions options) {
        boundUrls.put(view, url);
        loadDrawable(url, options, new Callback.CommonCallback<Drawable>() {
            @Override
            public void onSuccess(Drawable result) {
                if (url.equals(boundUrls.get(view))) {
                    view.setImageDrawable(result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Returns nothing, unlike xUtils, where loadDrawable gives a Cancelable, so a load started
     * here cannot be stopped.
     */
    public void loadDrawable(final String url, final ImageOptions options, final Callback.CommonCallback<Drawable> callback) {
        Bitmap cached = options.isUseMemCache() ? memCache.get(url) : null;
        if (cached != null) {
            callback.onSuccess(new BitmapDrawable(x.app().getResources(), cached));
            callback.onFinished();
            return;
        }
        HttpManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = null;
                Throwable error = null;
                try {
                    Bitmap bitmap = decode(url);
                    if (options.isUseMemCache()) {
                        memCache.put(url, bitmap);
                    }
                    drawable = new BitmapDrawable(x.app().getResources(), bitmap);
                } catch (Throwable ex) {
                    error = ex;
                }
                HttpManager.deliver(drawable, error, callback);
            }
        });
    }

    /** Deletes the downloaded images kept on disk. */
    public void clearCacheFiles() {
        File[] files = cacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static Bitmap decode(String url) throws IOException {
        byte[] bytes;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            File file = new File(cacheDir(), md5(url));
            if (file.exists()) {
                bytes = HttpManager.readAll(new FileInputStream(file));
            } else {
                bytes = download(url);
                file.getParentFile().mkdirs();
                File tmp = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                tmp.renameTo(file);
            }
        } else {
            bytes = HttpManager.readAll(new FileInputStream(url.startsWith("file://") ? Uri.parse(url).getPath() : url));
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("cannot decode image: " + url);
        }
        return bitmap;
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            return HttpManager.readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static File cacheDir() {
        return new File(x.app().getCacheDir(), "xUtils_img_cache");
    }

    private static String md5(String text) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
