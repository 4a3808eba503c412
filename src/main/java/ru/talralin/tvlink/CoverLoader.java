/*
 * Fetches cover images over HTTPS on a two-thread pool and shows them in ImageViews, keeping
 * decoded bitmaps in an 8 MB LRU cache. load checks the cache first, then joins a download already
 * running for the same address, and otherwise starts one. read follows redirects, caps the body
 * size and downsamples the image. The result is posted back to the main looper, cached and handed
 * to each waiting view still tagged with that address. The pending map is touched both in load and
 * in those posted callbacks, so load is meant to run on the main thread, and close ends all of
 * this for good.
 */
package ru.talralin.tvlink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CoverLoader implements AutoCloseable {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    // Cache capacity is measured in kilobytes.
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8192) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // An ARGB_8888 bitmap of 720x1080 is 3,110,400 bytes and is weighed as 3037, so two
            // fit in the 8192 budget; the floor of 1 keeps tiny bitmaps from costing nothing.
            return Math.max(1, value.getByteCount() / 1024);
        }
    };
    /**
     * Maps an address to the views waiting for its download; weak references let a discarded view
     * be collected while the fetch runs.
     */
    private final Map<String, List<WeakReference<ImageView>>> pending = new HashMap<>();
    private volatile boolean closed;

    public void load(String source, ImageView view) {
        // The tag records the address this view wants now, so a recycled view that was given
        // another address ignores the late result for the old one.
        view.setTag(source);
        view.setImageDrawable(null);
        if (closed || source == null || source.isEmpty()) return;
        Bitmap cached = cache.get(source);
        if (cached != null) { view.setImageBitmap(cached); return; }
        List<WeakReference<ImageView>> waiters = pending.get(source);
        // A download for this address is already running, so the view waits for it instead of
        // starting a second request.
        if (waiters != null) { waiters.add(new WeakReference<>(view)); return; }
        waiters = new ArrayList<>(); waiters.add(new WeakReference<>(view));
        pending.put(source, waiters);
        worker.submit(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = read(source);
            } catch (Exception ignored) { }
            if (closed) return;
            Bitmap result = bitmap;
            main.post(() -> {
                if (closed) return;
                // The entry is removed even on failure, so the next load of this address starts a
                // fresh download; views waiting on a failed download stay blank.
                List<WeakReference<ImageView>> waitingViews = pending.remove(source);
                if (result == null) return;
                cache.put(source, result);
                if (waitingViews == null) return;
                for (WeakReference<ImageView> ref : waitingViews) {
                    ImageView candidate = ref.get();
                    if (candidate != null && source.equals(candidate.getTag())) candidate.setImageBitmap(result);
                }
            });
        });
    }

    private Bitmap read(String source) throws IOException {
        String current = source;
        // Four requests at most: a fourth redirect ends the loop and yields null. Each new address
        // is checked again below, so a redirect to plain HTTP, to a URI without a host or to one
        // with user info is refused.
        for (int redirect = 0; redirect < 4; redirect++) {
            if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            URI uri;
            try { uri = new URI(current); }
            catch (Exception ignored) { return null; }
            if (current.length() > 4096 || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) return null;
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            try {
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Accept", "image/*");
                // Requests an uncompressed body so that the 2 MB cap below counts the image bytes
                // rather than a compressed form.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setUseCaches(false);
                int status = conn.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = conn.getHeaderField("Location");
                    if (location == null) return null;
                    current = new URL(new URL(current), location).toString(); continue;
                }
                if (status != HttpURLConnection.HTTP_OK) return null;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = conn.getInputStream()) {
                    byte[] buffer = new byte[8192]; int got;
                    while ((got = input.read(buffer)) >= 0) {
                        if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // Checked before writing, so the buffer never grows past 2 MB; returning
                        // here still runs the finally block that disconnects.
                        if (bytes.size() + got > 2 * 1024 * 1024) return null;
                        bytes.write(buffer, 0, got);
                    }
                }
                byte[] data = bytes.toByteArray();
                // A bounds-only pass reads the dimensions without allocating pixels, rejecting
                // data that is not an image or has a side over 8000.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8000 || bounds.outHeight > 8000) return null;
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                // Doubles the sample size until both sides fit 720x1080. Example: for 3000x2000 it
                // goes 1, 2, 4, 8, since 750 is still above 720 at 4; at 8 the image decodes at
                // 375x250.
                while (bounds.outWidth / options.inSampleSize > 720 || bounds.outHeight / options.inSampleSize > 1080)
                    options.inSampleSize *= 2;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } finally { conn.disconnect(); }
        }
        return null;
    }

    @Override public void close() {
        // closed is set first so running tasks stop before posting; shutdownNow interrupts
        // workers, which read turns into InterruptedIOException, and removing callbacks drops
        // results that were already posted.
        closed = true; worker.shutdownNow(); main.removeCallbacksAndMessages(null); pending.clear(); cache.evictAll();
    }
}
