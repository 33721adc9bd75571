package uk.co.zenvovik.premierleague.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes, scales, crops and downloads bitmaps. Bitmaps decoded for display are kept in a small
 * in-memory cache (an eighth of the heap), keyed by path, file modification time and requested
 * size, so a re-downloaded file is decoded again; clearCache empties it. Cached bitmaps are shared between views and must not be recycled by callers.
 */
public class BitmapHelper {

    private static String LOG_TAG = BitmapHelper.class.getName();

    private static BitmapHelper instance;

    private final LruCache<String, Bitmap> mMemoryCache;

    private BitmapHelper() {
        // Sizes are counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapHelper getInstance() {
        if (instance == null) {
            instance = new BitmapHelper();
        }
        return instance;
    }

    public void clearCache() {
        mMemoryCache.evictAll();
    }

    /**
     * Decodes the file at a power-of-two sampling that keeps it at least reqWidth by reqHeight.
     * Returns null if the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        String key = cacheKey(path, reqWidth, reqHeight);
        BitmapHelper helper = getInstance();
        Bitmap bitmap = helper.mMemoryCache.get(key);
        if (bitmap == null) {
            bitmap = decodeSampled(path, reqWidth, reqHeight);
            if (bitmap != null) {
                helper.mMemoryCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Like decodeSampledBitmapFromPath, then scaled to exactly reqWidth by reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromPathWithForcedScaling(String path, int reqWidth, int reqHeight) {
        String key = cacheKey(path, reqWidth, reqHeight) + "|scaled";
        BitmapHelper helper = getInstance();
        Bitmap bitmap = helper.mMemoryCache.get(key);
        if (bitmap == null) {
            Bitmap sampled = decodeSampled(path, reqWidth, reqHeight);
            if (sampled == null) {
                return null;
            }
            bitmap = Bitmap.createScaledBitmap(sampled, reqWidth, reqHeight, true);
            if (bitmap != sampled) {
                sampled.recycle();
            }
            helper.mMemoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Decodes a picture chosen by the user into a new bitmap, not cached, that fits inside
     * maxWidth by maxHeight with its aspect ratio kept. Returns null if the file cannot be decoded.
     */
    public static Bitmap createBitmapFromAbsolutePath(String path, int maxWidth, int maxHeight) {
        Bitmap sampled = decodeSampled(path, maxWidth, maxHeight);
        if (sampled == null) {
            return null;
        }

        float scale = Math.min((float) maxWidth / sampled.getWidth(), (float) maxHeight / sampled.getHeight());
        if (scale >= 1) {
            return sampled;
        }

        int width = Math.max(1, Math.round(sampled.getWidth() * scale));
        int height = Math.max(1, Math.round(sampled.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(sampled, width, height, true);
        if (bitmap != sampled) {
            sampled.recycle();
        }
        return bitmap;
    }

    /**
     * Returns the given rectangle of the bitmap; the rectangle must lie inside it.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /**
     * Downloads and decodes an image. Returns null if the download or the decoding fails.
     */
    public static Bitmap getBitmapFromURL(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "getBitmapFromURL - " + imageUrl + " - " + e.getMessage(), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String cacheKey(String path, int reqWidth, int reqHeight) {
        return path + "|" + new File(path).lastModified() + "|" + reqWidth + "x" + reqHeight;
    }

    private static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size. For a 1440 by
     * 2160 picture and 360 by 540 this is 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
