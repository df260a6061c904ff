/*
 * Resolves the app's cache and temp folders under the external storage root and maps downloaded
 * image URLs to local files inside them. Each directory getter builds one fixed subfolder, creates
 * it with mkdirs when it is absent and returns its absolute path, so callers can write into it at
 * once. getLocalImgPath picks one of those getters by ImageType and appends the URL's path, so the
 * server's folder layout is mirrored on disk.
 */
package com.belnemex.officialapp.common.utils;

import android.net.Uri;
import android.os.Environment;

import com.belnemex.officialapp.framework.ImageDownloader;

import java.io.File;

public class FilePathManager {
    /**
     * 获取图片缓存目录
     */
    public static String getImgCacheDirectory() {
        // Each directory getter repeats this pattern with a different subfolder, and the check
        // runs on every call, so a deleted folder is created again.
        File sdrr = Environment.getExternalStorageDirectory();
        File filePath = new File(sdrr, "ZTEOfficialApp/cache/img");
        if (!filePath.exists())
            filePath.mkdirs();

        return filePath.getAbsolutePath();
    }

    /**
     * 获取头像缓存目录
     */
    public static String getHeadImageCacheDirectory() {
        File sdrr = Environment.getExternalStorageDirectory();
        File filePath = new File(sdrr, "ZTEOfficialApp/cache/head");
        if (!filePath.exists())
            filePath.mkdirs();

        return filePath.getAbsolutePath();
    }

    public static String getNewsImageCacheDirectory() {
        File sdrr = Environment.getExternalStorageDirectory();
        File filePath = new File(sdrr, "ZTEOfficialApp/cache/news");
        if (!filePath.exists())
            filePath.mkdirs();

        return filePath.getAbsolutePath();
    }


    /**
     * 获取广告图片缓存目录
     */
    public static String getAdImageCacheDirectory() {
        File sdrr = Environment.getExternalStorageDirectory();
        File filePath = new File(sdrr, "ZTEOfficialApp/cache/Ad");
        if (!filePath.exists())
            filePath.mkdirs();
        return filePath.getAbsolutePath();
    }

    /**
     * 获取缩略图缓存目录
     */
    public static String getThumbnailCacheDirectory() {
        File sdrr = Environment.getExternalStorageDirectory();
        File filePath = new File(sdrr, "ZTEOfficialApp/cache/thumbnail");
        if (!filePath.exists())
            filePath.mkdirs();

        return filePath.getAbsolutePath();
    }


    /**
     * 获取BBS缓存目录
     */
    public static String getBBSImageCacheDirectory() {
        File sdrr = Environment.getExternalStorageDirectory();
        File filePath = new File(sdrr, "ZTEOfficialApp/cache/bbs");
        if (!filePath.exists())
            filePath.mkdirs();

        return filePath.getAbsolutePath();
    }

    /**
     * 获取临时文件存放目录
     */
    public static String getTempDirectory() {
        File sdrr = Environment.getExternalStorageDirectory();
        File filePath = new File(sdrr, "ZTEOfficialApp/temp");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        return filePath.getAbsolutePath();
    }

    /**
     * 获取应用程序缓存目录
     */
    public static String getAppCacheDirectory() {
        File sdrr = Environment.getExternalStorageDirectory();
        File filePath = new File(sdrr, "ZTEOfficialApp/cache/application");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        return filePath.getAbsolutePath();
    }

    /**
     * 缩略图本地存放路径 若没有则创建
     *
     */
    public static String getSmallImageCacheDirecttory() {
        // This folder is separate from the thumbnail folder above, since the two getters point at
        // different subfolders.
        File sdrr = Environment.getExternalStorageDirectory();
        File filePath = new File(sdrr, "ZTEOfficialApp/cache/smallImages");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        return filePath.getAbsolutePath();
    }

    /**
     * 生成本地文件路径
     */
    public static String getLocalImgPath(String serverUrl, ImageDownloader.ImageType type) {
        Uri uri = Uri.parse(serverUrl);
        // Only the URL path is kept, so the host and query are dropped and the same path from two
        // hosts maps to one file; the fixed suffix is added to every name.
        String tmp = uri.getPath() + ".zicp";

        String baseDirectory = "";

        // HEAD, NEWS, TOPIC_THUMB, TOPIC_IMAGE and ADVERTISEMENT each get their own folder, and
        // any other type falls back to the general image folder.
        switch (type) {
            case HEAD:
                baseDirectory = getHeadImageCacheDirectory();
                break;
            case NEWS:
                baseDirectory = getNewsImageCacheDirectory();
                break;
            case TOPIC_THUMB:
                baseDirectory = getThumbnailCacheDirectory();
                break;
            case TOPIC_IMAGE:
                baseDirectory = getBBSImageCacheDirectory();
                break;
            case ADVERTISEMENT:
                baseDirectory = getAdImageCacheDirectory();
                break;
            default:
                baseDirectory = getImgCacheDirectory();
                break;
        }

        String filePath = "";
        if (!tmp.startsWith("/") && !tmp.startsWith("\\")) {
            filePath += "/";
        }
        filePath = baseDirectory + filePath + tmp;
        File file = new File(filePath);
        // The URL path may hold subfolders, so the file's own parent is created here and not just
        // the base directory.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file.getAbsolutePath();
    }
}
