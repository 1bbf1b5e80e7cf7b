/*
 * Keeps decoded bitmaps in one lazily created, process-wide instance whose LRU cache is bounded by
 * total bitmap bytes rather than by entry count. Each entry holds its bitmap through a soft
 * reference, so the garbage collector may clear it. Lookups notice a cleared reference and drop
 * that entry. Resource bitmaps share the same cache as bitmaps stored under arbitrary string keys,
 * using a key built from a prefix and the resource id. Every access to the cache goes through
 * synchronized methods.
 */
package org.telnotia.player.gui.cover;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.player.Compat;

import java.lang.ref.SoftReference;

import org.telnotia.player.DMApplication;

public class BitmapCache {

    /**
     * Prefix that gives resource keys their own namespace; resource id 42 is stored under
     * "res:42".
     */
    private static final String RES_STRING = "res:";
    private static BitmapCache instance;

    /*
     * A cache containing recently used bitmaps, keyed by name and bounded
     * by the total byte size of the bitmaps it holds.
     */
    private final LruCache<String, CachedBitmap> cache;

    /**
     * The byte size is measured once, when the entry is built, so the size the LRU counts stays
     * fixed even after the soft reference is cleared.
     */
    private static class CachedBitmap {
        final SoftReference<Bitmap> bitmapRef;
        final int byteSize;

        CachedBitmap(Bitmap bmp) {
            bitmapRef = new SoftReference<Bitmap>(bmp);
            // Example: 400 row bytes times a height of 100 gives 40000 bytes charged against the
            // cache limit.
            byteSize = (bmp == null ? 0 : bmp.getRowBytes() * bmp.getHeight());
        }

        public Bitmap getBitmap() {
            return bitmapRef != null ? bitmapRef.get() : null;
        }

        public int getByteSize() {
            return byteSize;
        }
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private BitmapCache() {
		ActivityManager am = (ActivityManager) DMApplication.getAppContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = Compat.supportsLargeMemoryClass()
				? am.getLargeMemoryClass()
				: am.getMemoryClass();

		// Example: a memory class of 64 gives 1024*1024*64/8 = 8388608 bytes.
		int cacheSize = 1024 * 1024 * memoryClass / 8;
		Log.i("BitmapCache", "LRUCache size set to " + cacheSize);

		// LRU cache sized to an eighth of the app's memory class
		cache = new LruCache<String, CachedBitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, BitmapCache.CachedBitmap bitmap) {
				return bitmap.getByteSize();
			}
			@Override
            protected void entryRemoved(boolean evicted, String key, 
                    CachedBitmap oldValue, CachedBitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
		};
	}

    /**
     * Get a bitmap resource from the cache or load it.
     *
     * @param res       the resources (e.g. context.getResources())
     * @param resourceId the resource id (e.g. R.drawable.icon)
     * @return a bitmap from the cache or the resource
     */
    public static Bitmap loadResourceBitmap(Resources res, int resourceId) {
        // On a miss the resource is decoded and stored. If decoding returns null, putBitmap
        // ignores it, so each later call decodes again.
        BitmapCache bitmapCache = BitmapCache.getInstance();
        Bitmap data = bitmapCache.getCachedResource(resourceId);

        if (data == null) {
            data = BitmapFactory.decodeResource(res, resourceId);
            bitmapCache.putResourceBitmap(resourceId, data);
        }
        return data;
    }

    /**
     * @return BitmapCache instance
     */
    public synchronized static BitmapCache getInstance() {
        // Synchronized, so concurrent first calls still create just one instance.
        if (instance == null) {
			instance = new BitmapCache();
		}
        return instance;
    }

    private Bitmap getCachedResource(int resourceId) {
        return getCachedBitmap(RES_STRING + resourceId);
    }

    private void putResourceBitmap(int resourceId, Bitmap data) {
        putBitmap(RES_STRING + resourceId, data);
    }

    public synchronized Bitmap getCachedBitmap(String key) {
        CachedBitmap ref = cache.get(key);
        if (ref == null) return null;
        
        Bitmap bmp = ref.getBitmap();
        // A cleared soft reference leaves a dead entry, so it is removed and the caller sees a
        // miss.
        if (bmp == null)
            cache.remove(key);
        
        return bmp;
    }

    public synchronized void putBitmap(String key, Bitmap bmp) {
        // A live bitmap already under the key is kept. A put only stores when the key is absent or
        // its bitmap was cleared, in which case getCachedBitmap has just removed the entry.
        if (key != null && bmp != null && getCachedBitmap(key) == null) {
            cache.put(key, new CachedBitmap(bmp));
        }
    }

    public synchronized void clearCache() {
        cache.evictAll();
    }
}
