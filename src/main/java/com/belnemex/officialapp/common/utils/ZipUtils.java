package com.belnemex.officialapp.common.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tool for decompressing zip file
 * 
 */
public class ZipUtils {
    private static final String TAG = ZipUtils.class.getName();

    /**
     * open compressd file
     * 
     * @param filePath zip file path
     * @return compressfile or <code>null</code> if error
     */
    public static ZipFile open(String filePath) {
        ZipFile zipfile = null;
        try {
            File file = new File(filePath);
            zipfile = new ZipFile(file);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return zipfile;
    }

    /**
     * get input stream
     * 
     * @param zipFile zip archive
     * @param uri file path in zip archive
     * @return input stream
     */
    public static InputStream getInputStream(ZipFile zipFile, String uri) {
        InputStream istream = null;
        try {
            if (!TextUtils.isEmpty(uri)) {
                ZipEntry entry = zipFile.getEntry(uri);
                if (entry != null && !entry.isDirectory()) {
                    istream = zipFile.getInputStream(entry);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return istream;
    }

    /**
     * close zip archive
     * 
     * @param zipFile zip archive
     */
    public static void close(ZipFile zipFile) {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * is there the entry in zip archive
     * 
     * @param zipfile zip archive
     * @param entryName path of entry
     * @return exist or not
     */
    public static boolean hasEntry(ZipFile zipfile, String entryName) {
        ZipEntry zipEntry = zipfile.getEntry(entryName);
        return (zipEntry != null);
    }

    /**
     * Parse the file to string value
     * 
     * @param zipfile the zip file
     * @param uri the file path in zip file
     */
    public static String getTextFileContent(ZipFile zipfile, String uri) {
        StringBuilder value = new StringBuilder();
        BufferedReader reader = null;
        try {
            ZipEntry entry = zipfile.getEntry(uri);
            reader = new BufferedReader(new InputStreamReader(zipfile.getInputStream(entry)));
            String line = reader.readLine();
            while (line != null) {
                value.append(line);
                value.append("\n");
                line = reader.readLine();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }
        }
        return value.toString().length() > 0 ? value.toString() : null;
    }

    /**
     * Unpackage the zip file to target directory
     * 
     * @param zipFile compressed file
     * @param entryName entry path of compressed file
     * @param unPackDir the folder to save <br/>
     *            NOTE: after unpackaging, the real target file is {unpackDir} + {entryName}
     * @param needCover whether need to cover the local file
     * @return uncompressed file path
     */
    public static String unpackEntry(ZipFile zipFile, String entryName, String unPackDir, boolean needCover) {
        if (entryName == null || entryName.length() == 0) {
            return null;
        }
        String filePath = null;
        //as if decompressing, only create directory need read entry from archive
        //otherwise, read from already saved file
        File unpackingFile = new File(unPackDir, entryName);
        if (!isInsideDirectory(new File(unPackDir, "."), unpackingFile)) {
            return null;
        }
        if (unpackingFile.exists()) {
            filePath = unpackingFile.getAbsolutePath();
        } else {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            if (entry.isDirectory()) {
                unpackingFile.mkdirs();
                filePath = unpackingFile.getAbsolutePath();
            } else {
                InputStream is = null;
                try {
                    is = zipFile.getInputStream(entry);
                    filePath = FileUtils.writeStreamToFile(is, unpackingFile, needCover);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);

                } finally {
                    CloseableObjectUtils.close(is);
                }
            }
        }
        return filePath;
    }

    private static boolean isInsideDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

}
