package com.belnemex.officialapp.common.utils;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkImageLoader {

    /**
     * download image from network
     * 
     * @param urlPath url path to download
     * @param file target file to save
     * @param needCover whether to overwrite an existing file
     * 
     * @return image path or <code>null</code> if loading image error;
     */
    public static synchronized String downloadImage(String urlPath, File file, boolean needCover) {
        if (file.exists() && !needCover) {
            return file.getAbsolutePath();
        }
        String imagePath = null;
        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                imagePath = FileUtils.writeStreamToFile(is, file, needCover);
            }
        } catch (Exception ex) {
            Log.e("NetworkImageLoader", ex.getMessage() + "");
        }
        return imagePath;
    }
}
