/*
 * Builds one Volley ImageLoader on the shared request queue, keeping its bitmaps in an in-memory
 * LRU cache keyed by the string the loader passes. RequestManager.init must run before init here,
 * because the constructor takes that queue. getInstance returns null until init has run.
 */
package vn.fentavio.okara.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * One Volley ImageLoader over the request queue, with its bitmaps kept in memory.
 */
public class ImageCacheManager {
    private static ImageCacheManager mInstance;
    private final ImageLoader mImageLoader;

    private ImageCacheManager(Context context) {
        // The limit is 4 MB counted in bitmap bytes through sizeOf, not a count of entries. A
        // 500x500 ARGB_8888 bitmap takes 1,000,000 bytes, so about four of them fit before the
        // least recently used one is evicted.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), new ImageLoader.ImageCache() {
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

    public static void init(Context context) {
        mInstance = new ImageCacheManager(context);
    }

    public static ImageCacheManager getInstance() {
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
