/*
 * Finds a cover bitmap for a media item or a file path, and has helpers to size, compress and save
 * bitmaps. Every lookup asks the BitmapCache singleton first. On a miss it decodes a ".cover" file
 * under coverDir at half width and height. For a type-1 item with no such file, it takes album art
 * from MediaStoreScanner and writes that file on a background thread. For a type-0 item with no
 * file, it hands the item to CoverCacheCleaner.enqueueThumbnail instead. getCover caches bitmaps
 * under the item's location and getBitmap under the file path, so a later getCachedBitmap call
 * with that same key finds them.
 */
package org.telnotia.player.gui.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.telnotia.player.DMApplication;
import org.telnotia.player.util.CoverCacheCleaner;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.MediaStoreScanner;
import org.telnotia.player.media.MediaWrapper;

public class CoverLoader {
    /**
     * Built once when the class loads, from the external storage root; coverDir and each ".cover"
     * path are derived from it.
     */
    public final static String appDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/org.telnotia.player";
    public final static String coverDir = appDir + "/covers";
    private static Context appContext = DMApplication.getAppContext();

    private static final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>(0);
    private static final HashMap<String, Drawable> drawableCache  = new HashMap<>();
    private static int defaultSampleSize = 1;
    private static int maxBitmapBytes = 1024 * 1024;

    /**
     * Returns the largest power of two that leaves the halved source still larger than the request
     * in both dimensions, or 1 when options is null. Example: a 1000x800 source with a 200x200
     * request halves to 500x400; 500>200 and 400>200 give 2, then 250>200 but 200>200 fails, so 2
     * is returned and the decode is 500x400.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        int inSampleSize = 1;
        if (options != null) {
            // 源图片的高度和宽度
            final int height = options.outHeight;
            final int width = options.outWidth;
            // A source that already fits in either dimension is never subsampled.
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                // 取2的幂，使缩小后的宽和高仍不小于目标的宽和高
                while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    // 压缩到指定大小，单位为DP
    public static Bitmap scaleToSize(Bitmap bitmap, int width, int height) {
        // Stays null on any exception, so callers must handle a null result as well as the early
        // null for a missing or recycled bitmap.
        Bitmap result = null;
        if(bitmap == null || bitmap.isRecycled())
            return null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            int quality = 60;
            // Quality steps 60, 50 and so on down to 0, so there are at most six re-encodes; a
            // bitmap still over 60 KB at quality 0 is kept as it is.
            while ( baos.size() /1024 > 60 && quality > 0) {    //循环判断如果压缩后图片是否大于60kb,大于继续压缩
                baos.reset();//重置baos即清空baos
                quality -= 10;//每次都减少10
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中
            }
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // This first pass only reads the JPEG's dimensions into opts, which
            // calculateInSampleSize needs; no pixels are allocated.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(isBm, null, opts);
            // The requested size is in dp, so it is converted to pixels for the current display
            // before it is compared with the pixel bounds.
            opts.inSampleSize = calculateInSampleSize(opts, AppUtils.dpToPx(appContext, width),
                    AppUtils.dpToPx(appContext, height));

            opts.inJustDecodeBounds = false;
            // A fresh stream over the same bytes is needed because the bounds pass has already
            // read isBm to its end.
            ByteArrayInputStream isBm2 = new ByteArrayInputStream(baos.toByteArray());
            result = BitmapFactory.decodeStream(isBm2, null, opts);

            baos.flush();
            isBm2.close();
            baos.close();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 只尝试从缓存中读取
     */
    public static Bitmap getCachedBitmap(String url) {
        return BitmapCache.getInstance().getCachedBitmap(url);
    }

    public static Bitmap getCachedBitmap(MediaWrapper mediaWrapper){
        return BitmapCache.getInstance().getCachedBitmap(mediaWrapper.getLocation());
    }

    /**
     * 保存图片，按需回收图片
     */
    public static boolean saveBitmap(String filePath, Bitmap bmp, String fileName,
                                     int imgQuality, boolean needRecycle) {
        // Turns false only when the write throws; arguments that fail the checks below return
        // false before anything touches disk.
        boolean result = true;
        if (bmp == null || TextUtils.isEmpty(filePath)
                || TextUtils.isEmpty(fileName) || imgQuality < 0
                || imgQuality > 100)
            return false;

        File file = new File(filePath);
        if (!fileExists(filePath)) {
            // The mkdirs result is not checked; if the folder still cannot be made, createNewFile
            // throws and the method returns false.
            file.mkdirs();// 创建文件夹
        }

        // Adding a separator lets callers pass a directory with or without a trailing slash.
        if (!filePath.endsWith(File.separator))
            filePath = filePath + File.separator;

        file = new File(filePath + fileName);
        Log.d("BitmapUtil", "saveBmpToSd: 图片存储路径:" + filePath + fileName);
        // An existing file is never overwritten; the method then returns true and the bitmap is
        // not recycled even when needRecycle is set.
        if (!file.exists()) {
            OutputStream outStream = null;
            try {
                file.createNewFile();
                outStream = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, imgQuality,
                        outStream);
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            } catch (Error ex) {
                result = false;
                ex.printStackTrace();
            } finally {
                // 如果需要回收
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Recycling happens here after any write attempt, so the caller must not use bmp
                // again once needRecycle is true.
                if (needRecycle && !bmp.isRecycled()) {
                    bmp.recycle();
                    Log.e("BitmaptoCard", "saveBmpToSd, recyle");
                }
            }
        }
        return result;
    }

    /**
     * 按大小缩放图片(不会回收oldBitmap)
     */
    public static Bitmap resizeBitmap(Bitmap oldBitmap, int width, int height) {
        Matrix matrix = new Matrix();
        // 这里可以得到缩放比例
        matrix.postScale(width * 1.0f / oldBitmap.getWidth(), height * 1.0f
                / oldBitmap.getHeight());
        return Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(),
                oldBitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes at half width and height (sample size 2). It returns null when the file is missing
     * or cannot be decoded, and only a decoded bitmap is cached, under coverPath.
     */
    public static Bitmap decodeAndCache(String coverPath){
        BitmapCache cache = BitmapCache.getInstance();

        File file = new File(coverPath);
        Bitmap bitmap = null;
        if(file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = defaultSampleSize * 2;
            bitmap = BitmapFactory.decodeFile(coverPath, options);
        }
        if(bitmap != null) {
            cache.putBitmap(coverPath, bitmap);
        }
        return bitmap;
    }

    /**
     * Returns null when no cover file exists. On API 14 and above the item is then passed to
     * CoverCacheCleaner.enqueueThumbnail, so this call gets no bitmap.
     */
    public static Bitmap loadCover(MediaWrapper mw) {
        BitmapCache cache = BitmapCache.getInstance();

        // Cover files are named after the item's file name, so two items with the same file name
        // share one cover file.
        String coverPath = coverDir + "/" + mw.getFileName() + ".cover";
        Bitmap bitmap = null;
        if(new File(coverPath).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = defaultSampleSize * 2;
            bitmap = BitmapFactory.decodeFile(coverPath, options);
        }
        else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                CoverCacheCleaner.enqueueThumbnail(mw);
        }
        if(bitmap != null) {
            // Cached under the media location rather than the cover path, matching the key that
            // getCachedBitmap(MediaWrapper) reads.
            cache.putBitmap(mw.getLocation(), bitmap);
        }
        return bitmap;
    }

    public static Bitmap getBitmap(String coverPath){
        Bitmap bitmap = null;
        // A null or empty path returns null without a cache lookup.
        if(TextUtils.isEmpty(coverPath))
            return bitmap;

        bitmap = getCachedBitmap(coverPath);
        if(bitmap == null){
            bitmap = decodeAndCache(coverPath);
        }
        return bitmap;
    }

    /**
     * Only types 0 and 1 are handled; any other type, or a null item, returns null.
     */
    public static Bitmap getCover(MediaWrapper mw){
        Bitmap bitmap = null;
        if(mw != null){
            if(mw.getType() == 0){
                // For type 0 the cache check is made here, while fetchCover does its own check for
                // type 1.
                bitmap = getCachedBitmap(mw);
                if(bitmap == null){
                    bitmap = loadCover(mw);
                }
            }
            else if(mw.getType() == 1){
                bitmap = fetchCover(mw);
            }
        }

        return bitmap;
    }
    
    /**
     * Order of sources is the cache, then the cover file on disk, then album art from
     * MediaStoreScanner; each hit is cached under the item's location.
     */
    private static Bitmap fetchCover(final MediaWrapper mw){
        BitmapCache cache = BitmapCache.getInstance();
        Bitmap bitmap = cache.getCachedBitmap(mw.getLocation());
        if(bitmap == null){
            String coverPath = coverDir + "/" + mw.getFileName() + ".cover";
            if(new File(coverPath).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = defaultSampleSize * 2;
                bitmap = BitmapFactory.decodeFile(coverPath, options);
                cache.putBitmap(mw.getLocation(), bitmap);
            }
            else{
                // Reached only when no cover file exists; a bitmap found here is also saved as
                // that file, so the next miss can decode from disk.
                bitmap = MediaStoreScanner.getAlbumArt(appContext, mw.getLocation());
                if(bitmap != null) {
                    cache.putBitmap(mw.getLocation(), bitmap);
                    // The cover file is written on a background thread so that disk IO stays off
                    // the caller's thread; needRecycle is false because the same bitmap is still in
                    // the cache.
                    final Bitmap copy = bitmap;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveBitmap(coverDir, copy, mw.getFileName()
                                    + ".cover", 60, false);
                        }
                    }).start();
                }
            }
        }

        return bitmap;
    }

    // 判断文件是否存在
    public static boolean fileExists(String filePath){
        File file = new File(filePath);
        return file.exists();
    }
}
