/*
 * Binds news items to list rows that show a thumbnail, title, subtitle, short date, read count and
 * comment count. getView inflates a row once through initView, then filldata reads the item by
 * position, fills each text field and calls loadImage. loadImage asks an ImageDownloader for the
 * thumbnail on every bind. A returned bitmap is shown cropped on white; otherwise a default image
 * is shown on grey. The download listener's success callback calls notifyDataSetChanged, so
 * visible rows are bound again and ask for the image once more. setNewsData swaps the backing list
 * and refreshes.
 */
package com.belnemex.officialapp.schoolnews.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.NewsDetail;
import com.belnemex.officialapp.common.utils.DateUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.framework.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * 校园发现的适配器
 *
 */
public class NewsListVeiwAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Replaced by setNewsData. getCount calls size() on it directly, so it must not be null.
     */
    private List<NewsDetail> mNewsList;

    public NewsListVeiwAdapter(Context context) {
        this.mContext = context;
        mNewsList = new ArrayList<NewsDetail>();
    }

    public void setNewsData(List<NewsDetail> list) {
        this.mNewsList = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only new rows are inflated; a recycled row already carries the ViewHolder that initView
        // stored in its tag.
        if (convertView == null) {
            convertView = initView();
        }
        ViewHolder vh = (ViewHolder) convertView.getTag();
        filldata(vh, position);
        return convertView;
    }

    private View initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.xyfx_adapter_discovery, null);
        ViewHolder vh = new ViewHolder();
        vh.mNewsImage = (ImageView) view.findViewById(R.id.adapter_news_img);
        vh.mNewsTitle = (TextView) view.findViewById(R.id.adapter_news_title);
        vh.mNewsReadCount = (TextView) view.findViewById(R.id.adapter_read_count);
        vh.mNewsDetail = (TextView) view.findViewById(R.id.adapter_news_detail);
        vh.mNewsTime = (TextView) view.findViewById(R.id.adapter_news_time);
        vh.mNewsCommentCount = (TextView) view.findViewById(R.id.adapter_comment_count);

        // getView reads this tag back on every reuse, so it must be set before the view is
        // returned.
        view.setTag(vh);
        return view;
    }

    private void filldata(ViewHolder vh, int position) {
        NewsDetail data = getItem(position);
        vh.mNewsTitle.setText(StringUtils.getLegalString(data.title));
        // Reformats updateTime from the full date-time pattern to month-day, so a value in
        // yyyy-MM-dd hh:mm:ss form is reduced to its MM-dd part.
        String timeTrans = DateUtils.getDateTrans("yyyy-MM-dd hh:mm:ss", "MM-dd",
                StringUtils.getLegalString(data.updateTime));
        vh.mNewsTime.setText(timeTrans);
        // Counts are formatted through string resources that take the number as their argument.
        vh.mNewsReadCount.setText(mContext.getString(R.string.read_count, data.hits));
        vh.mNewsCommentCount.setText(mContext.getString(R.string.comment_count, data.commentCount));
        vh.mNewsDetail.setText(StringUtils.getLegalString(data.subTitle));
        loadImage(vh, position);
    }

    private void loadImage(ViewHolder vh, int position) {
        // The requested image size comes from dimension resources, already converted to pixels for
        // the current screen density.
        int imageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.adapter_image_width);
        int ImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.adapter_image_height);

        // A new downloader and listener are built on each bind. The bitmap returned now is used
        // directly, and a later success is handled through the listener.
        ImageDownloader download = new ImageDownloader(mContext, ImageDownloader.ImageType.NEWS, imageWidth, ImageHeight);

        download.setOnDownloadListener(new DownloadLisetener());
        Bitmap image = download.downloadImage(getItem(position).thumbnail);
        // Each branch sets the scale type, image and background together, because a recycled row
        // may still hold the other branch's settings.
        if (null != image) {
            vh.mNewsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            vh.mNewsImage.setImageBitmap(image);
            vh.mNewsImage.setBackgroundColor(Color.WHITE);
        } else {
            vh.mNewsImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vh.mNewsImage.setImageResource(R.drawable.ic_default_ad);
            vh.mNewsImage.setBackgroundColor(Color.parseColor("#f0f0f0"));
        }
    }

    private class DownloadLisetener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            // Redrawing rebinds visible rows, so loadImage runs again and asks the downloader for
            // the thumbnail once more.
            NewsListVeiwAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onFailed() {

        }
    }

    @Override
    public int getCount() {
        return mNewsList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public NewsDetail getItem(int position) {
        // Returns null for a null or empty list or an out-of-range position. filldata dereferences
        // the result, so it relies on positions below getCount.
        if (null != mNewsList && mNewsList.size() > 0 && mNewsList.size() > position) {
            return mNewsList.get(position);
        } else {
            return null;
        }

    }

    private class ViewHolder {
        public ImageView mNewsImage;
        public TextView mNewsTitle;
        public TextView mNewsReadCount;
        public TextView mNewsDetail;
        public TextView mNewsTime;
        public TextView mNewsCommentCount;
    }

}
