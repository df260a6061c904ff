package com.belnemex.officialapp.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ImageLoader {

    private static ConcurrentHashMap<String, SoftReference<Bitmap>> mImageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    /**
     * load bitmap from file
     * 
     * @param fromMemory whether read from memory, if not exist, read from file
     * @param filePath file path
     * @param scale the target size = original size / scale
     * 
     * @return the target bitmap or <code>null</code> if error
     */
    public static Bitmap loadBitmapImage(String filePath, int scale, boolean fromMemory) {
        Bitmap bitmap;
        if (fromMemory) {
            bitmap = loadBitmapFromMemory(filePath);
            if (bitmap != null) {
                return bitmap;
            }
        }
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = false;

        op.inDither = false;

        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        op.inSampleSize = scale;
        bitmap = BitmapFactory.decodeFile(filePath, op);
        mImageCache.put(filePath, new SoftReference<Bitmap>(bitmap));
        return bitmap;
    }

    /**
     * load bitmap from file without caching it in memory
     * 
     * @param filePath file path
     * @param scale the target size = original size / scale
     * 
     * @return the target bitmap or <code>null</code> if error
     */
    public static Bitmap loadBitmapWithOutCache(String filePath, int scale) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = false;

        op.inDither = false;

        op.inPreferredConfig = Bitmap.Config.RGB_565;
        op.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, op);
        return bitmap;
    }

    /**
     * load bitmap from file
     * 
     * @param filePath file path
     * @param width max width
     * @param height max height
     * @param fromMemory whether read from memory, if not exist, read from file
     * 
     * @return the target bitmap or null if read error
     */
    public static Bitmap loadBitmapImage(String filePath, int width, int height, boolean fromMemory) {
        Bitmap bitmap;
        // memory cache
        if (fromMemory) {
            bitmap = loadBitmapFromMemory(filePath);
            if (bitmap != null) {
                return bitmap;
            }
        }

        // local cache
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(filePath, options);
        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inJustDecodeBounds = false;
        options1.inDither = false;
        options1.inPreferredConfig = Bitmap.Config.RGB_565;
        options1.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height);
        bitmap = BitmapFactory.decodeFile(filePath, options1);
        // save cache in memory
        mImageCache.put(filePath, new SoftReference<Bitmap>(bitmap));
        return bitmap;
    }

    /**
     * to find the sample size that suits the target size
     * 
     * @return sample size for target, at least 1
     */
    private static int computeSampleSize(int actualWidth, int actualHeight, int sizeWidth, int sizeHeight) {
        int widthSample = (int) Math.round((actualWidth * 1.0) / sizeWidth);
        int heightSample = (int) Math.round((actualHeight * 1.0) / sizeHeight);
        int sampleSize = 1;
        if ((widthSample > 1) || (heightSample > 1)) {
            if (widthSample > heightSample) {
                sampleSize = widthSample;
            } else {
                sampleSize = heightSample;
            }
        }
        return sampleSize;
    }

    /**
     * Load bitmap from memory cache
     * 
     * @param key cache key
     * @return bitmap
     */
    private static Bitmap loadBitmapFromMemory(String key) {
        //read from memory
        SoftReference<Bitmap> bitmapReference = mImageCache.get(key);
        if (bitmapReference != null) {
            Bitmap imageData = bitmapReference.get();
            if (imageData != null) {
                return imageData;
            }
        }
        //no cache in memory
        return null;
    }

    /**
     * remove image from memory
     * 
     * @param path
     */
    public static void removeBitmapFromMemory(String path) {
        if (!StringUtils.isNullOrEmpty(path)) {
            mImageCache.remove(path);
        }
    }

    /**
     * Convert bitmap to byte array
     * 
     * @param needRecycle recycle bitmap or not
     * @return converted byte array
     */
    public static byte[] bitmapToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.WEBP, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Load bitmap from file, no cache in memory
     * 
     * @param path file path
     * @param width max width
     * @param height max height
     * @return the loaded bitmap or <code>null</code> if error
     */
    public static Bitmap loadBitmapWithoutCache(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1; // only the bounds are read here
        BitmapFactory.decodeFile(path, options);
        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inJustDecodeBounds = false;
        options1.inDither = false;//not dithered is quicker
        options1.inPreferredConfig = Bitmap.Config.RGB_565;
        options1.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height);
        Bitmap bm = BitmapFactory.decodeFile(path, options1);
        return bm;
    }

    /**
     * Generate small size image for target file
     * 
     * @param path the source image path
     * @param width max width
     * @param height max height
     * @param format the output format
     * @return the path of target file or <code>null</code> if error
     */
    public static String generateSmallImage(String path, int width, int height, Bitmap.CompressFormat format) {

        String smallImagePath = FileUtils.generateRandomFile(FilePathManager.getSmallImageCacheDirecttory(),
                "." + format.name());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(path, options);
        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inJustDecodeBounds = false;
        options1.inDither = false;//not dithered is quicker
        options1.inPreferredConfig = Bitmap.Config.RGB_565;
        options1.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height);
        Bitmap bm = BitmapFactory.decodeFile(path, options1);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(smallImagePath);
            bm.compress(format, 50, fos);
            fos.flush();
        } catch (Exception e) {
            smallImagePath = null;
        } finally {
            CloseableObjectUtils.close(fos);
        }
        if (bm != null) {
            bm.recycle();
        }
        return smallImagePath;
    }
}
