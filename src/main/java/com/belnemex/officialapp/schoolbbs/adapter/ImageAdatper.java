/*
 * Supplies topic thumbnails to an AdapterView, showing at most mMaxImageCount images from the
 * list. Each row binds one ImageView to the thumbnail URL through ImageDownloader and shows a
 * default drawable while that returns null. A successful download calls notifyDataSetChanged, so
 * rows rebind and pick up the image.
 */
package com.belnemex.officialapp.schoolbbs.adapter;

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
import com.belnemex.officialapp.framework.ImageDownloader.ImageType;
import com.belnemex.officialapp.framework.ImageDownloader.onDownloadListener;

import java.util.ArrayList;
import java.util.List;

public class ImageAdatper extends BaseAdapter {

    private List<ImagePath> mImagePathList;
    private Context mContext;
    /**
     * Starts at 0, so getCount returns 0 until setMaxImageCount is called.
     */
    private int mMaxImageCount;

    public ImageAdatper(Context context) {
        mContext = context;
        mImagePathList = new ArrayList<ImagePath>();
    }

    public void setMaxImageCount(int maxImageCount) {
        mMaxImageCount = maxImageCount;
    }

    public void refreshData(List<ImagePath> imagePathList) {

        mImagePathList = imagePathList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // The count is the smaller of the list size and the cap. For example, 5 paths with a cap
        // of 3 gives 3, and 2 paths with a cap of 3 gives 2.
        return mImagePathList.size() < mMaxImageCount ? mImagePathList.size() : mMaxImageCount;
    }

    @Override
    public ImagePath getItem(int position) {

        return mImagePathList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = initView();
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        fillData(viewHolder, position);

        return convertView;
    }

    private View initView() {

        // Inflated with a null root, so layout params from the item XML root are not applied.
        View view = LayoutInflater.from(mContext).inflate(R.layout.xysb_adapter_topic_image, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mTopicImage = (ImageView) view.findViewById(R.id.topic_image);
        view.setTag(viewHolder);

        return view;
    }

    private void fillData(ViewHolder viewHolder, int position) {

        // The square request size comes from the topic_thumbnail_size dimension, in pixels.
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.topic_thumbnail_size);
        ImageDownloader download = new ImageDownloader(mContext, ImageType.TOPIC_THUMB,
                size, size);

        download.setOnDownloadListener(new DownloadLisetener());

        // A null result shows the default image. A later onSuccess triggers notifyDataSetChanged,
        // which runs fillData again for this row.
        Bitmap bitmap = download.downloadImage(getItem(position).thumbnailUrl);
        if (bitmap != null) {

            viewHolder.mTopicImage.setImageBitmap(bitmap);
        } else {

            viewHolder.mTopicImage.setImageResource(R.drawable.ic_topic_img_default);
        }
    }

    private class ViewHolder {

        public ImageView mTopicImage;
    }

    private class DownloadLisetener implements onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {

            // Rebinds all rows so each one asks the downloader again and can show its bitmap.
            notifyDataSetChanged();
        }

        @Override
        public void onFailed() {
        }
    }
}
