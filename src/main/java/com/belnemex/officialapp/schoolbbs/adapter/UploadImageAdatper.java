/*
 * Feeds a grid of picked photos, plus one trailing "add" cell while the list is shorter than the
 * maximum and adding is switched on. Each cell is inflated once with a holder stored in its tag,
 * then refilled on every bind. Photos whose path exists on disk are decoded locally; any other
 * path goes to ImageDownloader, with a default drawable when that yields nothing. An overlay then
 * shows the photo's upload state. refreshData swaps the list and setAddImage toggles the add cell,
 * and both trigger a redraw; the maximum starts at 0, so callers set it for the add cell to
 * appear.
 */
package com.belnemex.officialapp.schoolbbs.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.framework.ImageDownloader.ImageType;
import com.belnemex.officialapp.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadImageAdatper extends BaseAdapter {

    private Context mContext;
    private List<PhotoModel> mImagePathList;
    /**
     * Defaults to 0, so until setMaxImageCount is called the list size is never below it and no
     * add cell is shown.
     */
    private int mMaxImageCount;
    private boolean mAddImage;

    public UploadImageAdatper(Context context) {
        mContext = context;
        mImagePathList = new ArrayList<PhotoModel>();
        mAddImage = true;
    }

    /**
     * Keeps the caller's list by reference, so the caller's later edits appear on the next redraw;
     * the list must not be null because getCount calls size on it.
     */
    public void refreshData(List<PhotoModel> list) {
        mImagePathList = list;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so a new limit shows only on the next refresh or redraw.
     */
    public void setMaxImageCount(int count) {
        mMaxImageCount = count;
    }

    public void setAddImage(boolean openAdd) {
        mAddImage = openAdd;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Adds one slot for the add cell only when there is room; for example 3 photos with a max
        // of 9 gives 4 cells with the add cell last, while 9 photos gives exactly 9.
        return mImagePathList.size() < mMaxImageCount && mAddImage ? mImagePathList.size() + 1 : mImagePathList.size();
    }

    @Override
    public PhotoModel getItem(int position) {
        // The add cell's position is past the end of the list, so it maps to null.
        if (position < mImagePathList.size()) {
            return mImagePathList.get(position);
        } else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view already carries the holder that initView put in its tag, so it is reused
        // without inflating again.
        if (view == null) {
            view = initView();
        }

        ViewHolder viewHolder = (ViewHolder)view.getTag();
        fillData(viewHolder, position);

        return view;
    }

    private View initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.xysb_adapter_upload_image, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mTopicImage = (ImageView)view.findViewById(R.id.topic_image);
        viewHolder.mStateImage = (ImageView)view.findViewById(R.id.upload_state);
        viewHolder.mProgressBar = (ProgressBar)view.findViewById(R.id.upload_progress);

        view.setTag(viewHolder);
        return view;
    }

    private void fillData(ViewHolder viewHolder, int position) {
        // Repeats getCount's condition and adds the last-position check, so only the extra slot
        // becomes the add cell and a full list shows photos only.
        if (position == (getCount() - 1) && mImagePathList.size() < mMaxImageCount && mAddImage) {
            viewHolder.mTopicImage.setBackgroundResource(R.drawable.shape_add_iamge_bg);
            viewHolder.mTopicImage.setImageResource(R.drawable.ic_add_image);

            viewHolder.mStateImage.setVisibility(View.GONE);
            viewHolder.mProgressBar.setVisibility(View.GONE);
        } else {
            // Clears the add-cell background that a recycled view may still carry.
            viewHolder.mTopicImage.setBackgroundColor(Color.TRANSPARENT);

            // In this branch the position is below the list size, so the model is never null here.
            PhotoModel model = getItem(position);
            int imageSize = (int)mContext.getResources().getDimension(R.dimen.publish_image_size);
            // A path that exists as a local file is decoded directly; otherwise the same string is
            // handed to the downloader.
            File file = new File(model.getOriginalPath());
            if (file.exists()) {//本地图片
                Bitmap img = ImageLoader.loadBitmapImage(model.getOriginalPath(), imageSize, imageSize, false);
                viewHolder.mTopicImage.setImageBitmap(img);
            } else {
                // A new downloader is built on every bind, requesting a square image sized by
                // publish_image_size.
                ImageDownloader downloader = new ImageDownloader(mContext, ImageType.TOPIC_IMAGE, imageSize, imageSize);
                Bitmap img = downloader.downloadImage(model.getOriginalPath());

                // When the downloader returns null, the cell falls back to a default drawable
                // centred inside instead of cropped.
                if (img != null) {
                    viewHolder.mTopicImage.setScaleType(ScaleType.CENTER_CROP);
                    viewHolder.mTopicImage.setImageBitmap(img);
                } else {
                    viewHolder.mTopicImage.setScaleType(ScaleType.CENTER_INSIDE);
                    viewHolder.mTopicImage.setImageResource(R.drawable.ic_default_ad);
                }
            }

            setUploadstate(viewHolder, model);
        }
    }

    /**
     * Success and Failed show their icon, Upload shows the progress bar, and null or any other
     * state hides both; every branch sets both visibilities so a recycled cell never keeps an old
     * overlay.
     */
    private void setUploadstate(ViewHolder viewHolder, PhotoModel photoModel) {
        if (photoModel == null) {
            viewHolder.mStateImage.setVisibility(View.GONE);
            viewHolder.mProgressBar.setVisibility(View.GONE);
        } else if (photoModel.getUploadState() == PhotoModel.UploadImageState.Success) {
            viewHolder.mStateImage.setImageResource(R.drawable.ic_anonymous_selected);

            viewHolder.mStateImage.setVisibility(View.VISIBLE);
            viewHolder.mProgressBar.setVisibility(View.GONE);
        } else if (photoModel.getUploadState() == PhotoModel.UploadImageState.Failed) {
            viewHolder.mStateImage.setImageResource(R.drawable.ic_upload_failed);

            viewHolder.mStateImage.setVisibility(View.VISIBLE);
            viewHolder.mProgressBar.setVisibility(View.GONE);
        } else if (photoModel.getUploadState() == PhotoModel.UploadImageState.Upload) {
            viewHolder.mStateImage.setVisibility(View.GONE);
            viewHolder.mProgressBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mStateImage.setVisibility(View.GONE);
            viewHolder.mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Stored in each cell's tag so that findViewById runs only when the cell is first inflated.
     */
    private class ViewHolder {
        public ImageView mTopicImage;
        public ImageView mStateImage;
        public ProgressBar mProgressBar;
    }
}
