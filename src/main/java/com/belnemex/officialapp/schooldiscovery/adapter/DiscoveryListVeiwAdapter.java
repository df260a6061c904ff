/*
 * Feeds the news list inside a category page. Each row shows a title, subtitle, short date with
 * author, read and comment counts, and a thumbnail. setNewsData replaces the list and redraws.
 * getView inflates or reuses a row and fills it through filldata, which calls loadImage. A
 * thumbnail that is not ready gets a placeholder, and when an ImageDownloader later reports
 * success the whole list is redrawn, so the rows ask for their images again.
 */
package com.belnemex.officialapp.schooldiscovery.adapter;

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
import com.belnemex.officialapp.common.http.data.DiscoveryDetail;
import com.belnemex.officialapp.common.utils.DateUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.framework.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryListVeiwAdapter extends BaseAdapter {

    /**
     * Given to each ImageDownloader; a failure leaves the placeholder in place, and a success
     * triggers notifyDataSetChanged.
     */
    private class DownloadLisetener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            notifyDataSetChanged();
        }

        @Override
        public void onFailed() {
        }

    }

    private class ViewHolder {
        public ImageView mNewsImage;
        public TextView mNewsTitle;
        public TextView mDiscoveryDetail;
        public TextView mNewsReadCount;
        public TextView mNewsTime;
        public TextView mNewsCommentCount;
    }

    private Context mContext = null;
    private List<DiscoveryDetail> mNewsList;

    public DiscoveryListVeiwAdapter(Context context) {
        this.mContext = context;
        mNewsList = new ArrayList<>();
    }

    public void setNewsData(List<DiscoveryDetail> newsList) {
        mNewsList = newsList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // Only rows built by initView are recycled here, so every convertView carries a
            // ViewHolder tag and the cast below holds.
            view = initView();
        }

        holder = (ViewHolder) view.getTag();
        filldata(holder, position);
        return view;
    }

    private View initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.xyfx_adapter_discovery, null);
        ViewHolder holder = new ViewHolder();
        holder.mNewsImage = (ImageView) view.findViewById(R.id.adapter_news_img);
        holder.mNewsTitle = (TextView) view.findViewById(R.id.adapter_news_title);
        holder.mNewsReadCount = (TextView) view.findViewById(R.id.adapter_read_count);
        holder.mDiscoveryDetail = (TextView) view.findViewById(R.id.adapter_news_detail);
        holder.mNewsTime = (TextView) view.findViewById(R.id.adapter_news_time);
        holder.mNewsCommentCount = (TextView) view.findViewById(R.id.adapter_comment_count);
        view.setTag(holder);
        return view;
    }

    private void filldata(ViewHolder holder, int position) {
        DiscoveryDetail newsDetail = getItem(position);
        holder.mNewsTitle.setText(StringUtils.getLegalString(newsDetail.title));

        // 设置时间 空格 作者
        String time = DateUtils.getDateTrans("yyyy-MM-dd hh:mm:ss", "MM-dd", StringUtils.getLegalString(newsDetail.updateTime));
        String author = StringUtils.getLegalString(newsDetail.author);
        holder.mNewsTime.setText(time + " " + author);
        // The counts are passed as format arguments into string resources that hold placeholders.
        holder.mNewsReadCount.setText(mContext.getString(R.string.read_count, newsDetail.hits));
        holder.mNewsCommentCount.setText(mContext.getString(R.string.comment_count, newsDetail.commentCount));
        holder.mDiscoveryDetail.setText(StringUtils.getLegalString(newsDetail.subTitle));
        loadImage(holder, position);
    }

    private void loadImage(ViewHolder holder, int position) {
        // Pixel sizes from dimension resources tell the downloader what size of image to produce.
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.adapter_image_width);
        int height = mContext.getResources().getDimensionPixelSize(R.dimen.adapter_image_height);
        // A fresh downloader and listener are built each time a row is bound.
        ImageDownloader downloader = new ImageDownloader(mContext, ImageDownloader.ImageType.NEWS, width, height);
        downloader.setOnDownloadListener(new DownloadLisetener());

        // A null bitmap means the image is not available yet, and the row then shows the default
        // picture.
        Bitmap bitmap = downloader.downloadImage(getItem(position).thumbnail);

        if (bitmap != null) {
            // Real thumbnails are cropped to fill on white, while the placeholder is centered
            // inside a light grey background. Both branches set all three properties, so a
            // recycled row never keeps the other case's look.
            holder.mNewsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.mNewsImage.setImageBitmap(bitmap);
            holder.mNewsImage.setBackgroundColor(Color.WHITE);
        } else {
            holder.mNewsImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.mNewsImage.setImageResource(R.drawable.ic_default_ad);
            holder.mNewsImage.setBackgroundColor(Color.parseColor("#f0f0f0"));
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public DiscoveryDetail getItem(int position) {
        // Returns null instead of throwing when the list is null or the position is past its end.
        return mNewsList != null && mNewsList.size() > 0 && mNewsList.size() > position ? mNewsList
                .get(position) : null;
    }

    @Override
    public int getCount() {
        return mNewsList.size();
    }

}
