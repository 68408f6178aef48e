/*
 * Keeps one Volley RequestQueue and ImageLoader for the whole process, built lazily on the first
 * getInstance call. The queue caches responses on disk under the app's cache directory and is
 * started at once. Loaded bitmaps are kept in an LRU memory cache.
 */
package fr.melnotia.singleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

/**
 * One Volley request queue for the process, with an image loader over a small memory cache.
 */
public class RequestQueueSingleton {

    private static RequestQueueSingleton mInstance = null;
    private final ImageLoader mImageLoader;

    private RequestQueueSingleton(Context context) {
        RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        requestQueue.start();
        mImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the LruCache counts entries and holds at most twenty
            // bitmaps, whatever their size.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized so that two threads cannot build two queues; only the first caller's context is
     * used, and later ones are ignored.
     */
    public static synchronized RequestQueueSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton(context);
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
