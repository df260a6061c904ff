/*
 * Binds a list of image paths to grid cells, showing each entry's thumbnail at a fixed square size
 * and capping how many cells appear. Callers set the cap with setMaxImageCount and then hand over
 * the list with refreshData, and getCount reports the smaller of list size and cap, so extra paths
 * are never shown. Each bound cell asks an ImageDownloader for the thumbnail and shows a default
 * image when none comes back. A successful download refreshes the whole grid so the cell is bound
 * again.
 */
package com.belnemex.officialapp.lostThing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.ImagePath;
import com.belnemex.officialapp.framework.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class ImageAdatper extends BaseAdapter {

    private Context mContext;
    private List<ImagePath> mImagePathList;
    /**
     * Upper bound used by getCount; it stays 0 until setMaxImageCount is called, and while it is 0
     * the grid shows no cells.
     */
    private int mMaxImageCount;

    public ImageAdatper(Context context) {
        this.mContext = context;
        this.mImagePathList = new ArrayList<ImagePath>();
    }
    
    public void setMaxImageCount(int count) {
        this.mMaxImageCount = count;
    }

    public void refreshData(List<ImagePath> newDataList) {
        // The adapter keeps the caller's list object itself rather than a copy.
        this.mImagePathList = newDataList;
        notifyDataSetChanged();
    }

    public int getCount() {
        // Example: 12 paths with a cap of 9 give 9 cells; 4 paths with the same cap give 4.
        return mImagePathList.size() < mMaxImageCount ? mImagePathList.size() : mMaxImageCount;
    }

    public ImagePath getItem(int position) {
        return this.mImagePathList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View contentView, ViewGroup parent) {
        View view = null;
        if (contentView == null) {
            view = initView();
        } else {
            view = contentView;
        }
        // initView attached the holder as the view's plain tag, so a recycled view brings its
        // holder with it.
        ViewHolder holder = (ViewHolder) view.getTag();
        fillData(holder, position);
        return view;
    }

    private View initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.swzl_adapter_things_image, null);

        ViewHolder holder = new ViewHolder();
        holder.mTopicImage = (ImageView) view.findViewById(R.id.topic_image);

        view.setTag(holder);
        return view;

    }

    private void fillData(ViewHolder holder, int position) {
        // Width and height both come from the same dimension, so thumbnails are requested as
        // squares.
        int imageSize = mContext.getResources().getDimensionPixelSize(R.dimen.things_image_size);
        ImageDownloader downloader = new ImageDownloader(mContext, ImageDownloader.ImageType.TOPIC_THUMB, imageSize, imageSize);
        downloader.setOnDownloadListener(new DownloadLisetener());
        // 获取图片数据
        ImagePath imagePath = getItem(position);
        Bitmap imageBitmap = downloader.downloadImage(imagePath.thumbnailUrl);
        if (imageBitmap != null) {
            holder.mTopicImage.setImageBitmap(imageBitmap);
        } else {
            holder.mTopicImage.setImageResource(R.drawable.ic_topic_img_default);
        }
    }

    private class DownloadLisetener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            // Rebinding every cell makes the cell whose download finished go through getView and
            // ask for its bitmap again.
            notifyDataSetChanged();
        }

        @Override
        public void onFailed() {

        }

    }

    private class ViewHolder {
        public ImageView mTopicImage;
    }
}
