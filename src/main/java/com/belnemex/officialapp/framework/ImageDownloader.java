/*
 * Loads an image for a server URL, either from its local copy or by downloading it on a background
 * thread. downloadImage maps the URL and ImageType to a local path. If that file exists, it
 * decodes and returns the bitmap at once. Otherwise it returns null, and the result later reaches
 * the onDownloadListener through the instance's Handler. Concurrent requests for one path share a
 * single download: a stored per-path flag and the static sWaiting map, both handled under the
 * sWaiting lock, let later callers wait for the first download's outcome.
 */
package com.belnemex.officialapp.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.FileUtils;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.NetworkImageLoader;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageDownloader {

    /**
     * Passed to FilePathManager.getLocalImgPath to choose the local path an image is stored under.
     */
    public static enum ImageType {
	HEAD, NEWS, TOPIC_THUMB, TOPIC_IMAGE,ADVERTISEMENT
    }

    /**
     * Receives the outcome of an asynchronous download on the Handler's thread; onFailed is also
     * called synchronously for a null or empty URL. Neither method is called when downloadImage
     * finds the file already on disk.
     */
    public static interface onDownloadListener {
	public void onSuccess(Bitmap obj);

	public void onFailed();
    }

    private final int EVENT_DOWNLOAD_OK = 0;

    private final int EVENT_DOWNLOAD_ERROR = 1;

    private ImageType mImageType;

    private Context mContext;

    private onDownloadListener mCompletedListener;

    /**
     * Target decode size. If either this or mImageHeight is 0, as with the two-argument
     * constructor, the screen width and height are used instead.
     */
    private int mImageWidth;

    private int mImageHeight;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates the ImageDownloader; listener callbacks run on that thread, and that thread
     * must have a Looper.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);

    /**
     * Downloaders that asked for a path while it was already being downloaded, keyed by local path.
     * Each one gets that download's result.
     */
    private static final Map<String, List<ImageDownloader>> sWaiting = new HashMap<String, List<ImageDownloader>>();

    private static class CustomerHandler extends Handler {

	/**
	 * A weak reference, so a pending message does not keep the downloader reachable; if it has
	 * been collected, the message is dropped.
	 */
	private WeakReference<ImageDownloader> mDownload;

	public CustomerHandler(ImageDownloader download) {
	    mDownload = new WeakReference<ImageDownloader>(download);
	}

	@Override
	public void handleMessage(Message msg) {

	    ImageDownloader download = mDownload.get();

	    if (download != null) {
		if (msg.what == download.EVENT_DOWNLOAD_OK) {
		    // This is the renamed final file, not the .tmp file.
		    String imagePath = (String) msg.obj;
		    download.downLoadSuccess(imagePath);
		} else if (msg.what == download.EVENT_DOWNLOAD_ERROR) {
		    if (download.mCompletedListener != null) {
			download.mCompletedListener.onFailed();
		    }
		}
	    }

	}

    }

    public ImageDownloader(Context context, ImageType imageType) {
	mImageType = imageType;
	mContext = context;
    }

    public ImageDownloader(Context context, ImageType imageType,
	    int imageWidth, int imageHeight) {
	this(context, imageType);
	mImageWidth = imageWidth;
	mImageHeight = imageHeight;
    }

    public void setOnDownloadListener(onDownloadListener completedListener) {
	mCompletedListener = completedListener;
    }

    /**
     * Returns the decoded bitmap only when the local file already exists. In every other case it
     * returns null and reports through the listener: immediately for a null or empty URL, later
     * for a download. Example: with a width of 0, a cached image is decoded at screen width and
     * height.
     */
    public Bitmap downloadImage(String serverUrl) {
	Bitmap bitmap = null;
	if (StringUtils.isNullOrEmpty(serverUrl)) {
	    if (mCompletedListener != null) {
		mCompletedListener.onFailed();
	    }
	} else {
	    String path = FilePathManager.getLocalImgPath(serverUrl, mImageType);
	    if (new File(path).exists()) {
		if (mImageHeight == 0 || mImageWidth == 0) {
		    bitmap = ImageLoader.loadBitmapImage(path,
			    DensityUtils.getScreenWidth(mContext),
			    DensityUtils.getScreenHeight(mContext), true);

		} else {
		    bitmap = ImageLoader.loadBitmapImage(path, mImageWidth,
			    mImageHeight, true);
		}
	    } else {

		// a stored flag marks a download of this file already in progress; this call then waits
		// for that download's result
		synchronized (sWaiting) {
		    // Checking the flag and joining the waiting list under one lock pairs with the
		    // runnable's locked block that calls removeDownloadData and takes the list, so a
		    // waiter added here is either in the list the runnable removes or arrives after it.
		    boolean isDownloading = PreferenceUtils.getBoolean(mContext,
			    "download", path, false);
		    if (!isDownloading) {
			startDownloadThread(serverUrl, path);
		    } else {
			// Example: two downloaders ask for one uncached URL. The first sets the flag and
			// starts the thread. The second is added here under the path and later gets its own
			// EVENT_DOWNLOAD_OK or EVENT_DOWNLOAD_ERROR when the first download ends.
			List<ImageDownloader> waiting = sWaiting.get(path);
			if (waiting == null) {
			    waiting = new ArrayList<ImageDownloader>();
			    sWaiting.put(path, waiting);
			}
			waiting.add(this);
		    }
		}
	    }
	}
	return bitmap;

    }

    private void startDownloadThread(String urlString, final String localPath) {
	// The flag is set before the thread starts, so a request that arrives meanwhile already sees a
	// download in progress.
	PreferenceUtils.putBoolean(mContext, "download",
		localPath, true);
	Thread thread = new Thread(new DownLoadHeadImageRunnable(urlString,
		localPath));
	thread.start();

    }

    private class DownLoadHeadImageRunnable implements Runnable {

	private String mUrlString;

	private String mLocalPath;

	public DownLoadHeadImageRunnable(String urlString, String localPath) {
	    mUrlString = urlString;
	    mLocalPath = localPath;
	}

	@Override
	public void run() {
	    // Downloading into a separate .tmp file means the exists() check in downloadImage sees the
	    // final path only after the rename.
	    File downloadFile = new File(mLocalPath + ".tmp");
            String imagePath = NetworkImageLoader.downloadImage(mUrlString,
                    downloadFile, true);
	    // A null or empty path from NetworkImageLoader counts as a failure.
	    if (!StringUtils.isNullOrEmpty(imagePath)) {
		File downloadedFile = new File(mLocalPath);
		FileUtils.renameFile(downloadFile, downloadedFile, true);
		imagePath = downloadedFile.getPath();
		Message msg = mHandler.obtainMessage(EVENT_DOWNLOAD_OK, imagePath);
		msg.sendToTarget();
	    } else {
		Message msg = mHandler.obtainMessage(EVENT_DOWNLOAD_ERROR,
			imagePath);
		msg.sendToTarget();
	    }
	    // Waiters are notified after the lock is released, each through its own handler, with the
	    // same path or failure the starting downloader got.
	    List<ImageDownloader> waiting;
	    synchronized (sWaiting) {
		PreferenceUtils.removeDownloadData(mContext, mLocalPath);
		waiting = sWaiting.remove(mLocalPath);
	    }
	    if (waiting != null) {
		for (ImageDownloader downloader : waiting) {
		    downloader.mHandler.obtainMessage(StringUtils.isNullOrEmpty(imagePath)
			    ? EVENT_DOWNLOAD_ERROR : EVENT_DOWNLOAD_OK, imagePath).sendToTarget();
		}
	    }
	}
    }

    /**
     * Decodes the finished file at the requested size, or at screen size if either dimension is 0,
     * and passes the bitmap to the listener if one is set.
     */
    private void downLoadSuccess(String imagePath) {
	Bitmap bitmap = null;
	if (mImageHeight == 0 || mImageWidth == 0) {
	    bitmap = ImageLoader.loadBitmapImage(imagePath,
		    DensityUtils.getScreenWidth(mContext),
		    DensityUtils.getScreenHeight(mContext), false);

	} else {
	    bitmap = ImageLoader.loadBitmapImage(imagePath, mImageWidth,
		    mImageHeight, false);
	}
	if (mCompletedListener != null) {
	    mCompletedListener.onSuccess(bitmap);
	}
    }

}
