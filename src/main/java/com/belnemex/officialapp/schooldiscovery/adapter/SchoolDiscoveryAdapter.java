/*
 * Groups news items under time headings in an expandable list. refreshData takes an ordered map
 * from heading to items and flattens it into mDataList, one NewsList per key, which the group and
 * child methods index into. Child rows show a colored type tag before the title and, when an item
 * has a thumbnail, an image read from a per-item cache file. A missing file starts a background
 * download, which on success posts EVENT_DOWNLOAD_OK to CustomerHandler so the list is redrawn and
 * the newly written file is picked up.
 */
package com.belnemex.officialapp.schooldiscovery.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.NewsDetail;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.NetworkImageLoader;
import com.belnemex.officialapp.common.utils.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 新闻资讯 适配器
 */
public class SchoolDiscoveryAdapter extends BaseExpandableListAdapter {

    /**
     * One group: its heading text and the items shown under it.
     */
    private class NewsList {
        public String time;
        public List<NewsDetail> mNewsDetailList;//key 为 时间
    }

    private class GourpViewHolder {
        public TextView mTimeTextView;
    }

    private class ChildViewHolder {
        public RelativeLayout mChildViewLayout;
        public TextView mImageTitleView;
        public TextView mTitleView;
        public ImageView mNewsImageView;
    }

    /**
     * The weak reference lets the adapter be collected while a download message is still queued; a
     * cleared reference drops the message.
     */
    private static class CustomerHandler extends Handler {

        private WeakReference<SchoolDiscoveryAdapter> mAdatperRef;

        public CustomerHandler(SchoolDiscoveryAdapter adatper) {
            mAdatperRef = new WeakReference<>(adatper);
        }

        @Override
        public void handleMessage(Message msg) {
            SchoolDiscoveryAdapter mSchoolDiscoveryAdapter = mAdatperRef.get();
            if (mSchoolDiscoveryAdapter != null) {
                if (msg.what == mSchoolDiscoveryAdapter.EVENT_DOWNLOAD_OK) {
                    mSchoolDiscoveryAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    private CustomerHandler mHandler;
    private final int EVENT_DOWNLOAD_OK = 1;
    /**
     * Filled by synchronizedDownLoad with item id mapped to the downloaded file path.
     */
    private HashMap<String, String> thumbnailById;

    private List<NewsList> mDataList;
    private LinkedHashMap<String, List<NewsDetail>> mNewsMap;
    private Context mContext;

    public SchoolDiscoveryAdapter(Context context) {
        this.mContext = context;
        mNewsMap = new LinkedHashMap<>();
        mDataList = new ArrayList<>();
        // Created in the constructor, so redraw messages are handled on the Looper of the thread
        // that builds the adapter.
        mHandler = new CustomerHandler(this);
        thumbnailById = new HashMap<>();
    }

    public void refreshData(LinkedHashMap<String, List<NewsDetail>> newsMap) {
        this.mNewsMap = newsMap;
        mDataList.clear();
        // Iterating a LinkedHashMap keeps insertion order, so group i is the i-th key the caller
        // put in; mDataList is cleared first so that old groups do not remain.
        for (Iterator<String> it = mNewsMap.keySet().iterator(); it.hasNext(); ) {
            NewsList mNewsList = new NewsList();
            String key = it.next();
            mNewsList.time = key;
            // The item list is taken from the map as it is, not copied.
            mNewsList.mNewsDetailList = mNewsMap.get(key);
            mDataList.add(mNewsList);
        }

        notifyDataSetChanged();
    }

    @Override
    public NewsDetail getChild(int groupPosition, int childPosition) {
        return mDataList.get(groupPosition).mNewsDetailList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = initChildView();
        }

        ChildViewHolder holder = (ChildViewHolder) view.getTag();
        fillChildData(holder, groupPosition, childPosition);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mDataList.get(groupPosition).mNewsDetailList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDataList.get(groupPosition).mNewsDetailList;
    }

    @Override
    public int getGroupCount() {
        // Counts the map, which equals mDataList's size right after refreshData because each key
        // produced one entry.
        return mNewsMap.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = initGourpView();
        }

        GourpViewHolder hodler = (GourpViewHolder) view.getTag();
        fillGourpData(hodler, groupPosition);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Group and child ids are plain positions, so they do not follow items across refreshes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View initGourpView() {
        GourpViewHolder holder = new GourpViewHolder();
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_news_gourpview, null);
        holder.mTimeTextView = (TextView) view.findViewById(R.id.time_view);
        view.setTag(holder);
        return view;
    }

    private void fillGourpData(GourpViewHolder holder, int position) {
        holder.mTimeTextView.setText(mDataList.get(position).time);
    }

    private View initChildView() {
        ChildViewHolder holder = new ChildViewHolder();
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_news_childview, null);
        holder.mImageTitleView = (TextView) view.findViewById(R.id.image_title_text);
        holder.mTitleView = (TextView) view.findViewById(R.id.title_text);
        holder.mNewsImageView = (ImageView) view.findViewById(R.id.news_image);
        holder.mChildViewLayout = (RelativeLayout) view.findViewById(R.id.childview_layout);
        view.setTag(holder);
        return view;
    }

    private void fillChildData(ChildViewHolder holder, int groupPosition, int childPosition) {
        NewsDetail mNewsDetail = getChild(groupPosition, childPosition);
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        if (!StringUtils.isNullOrEmpty(mNewsDetail.typeName)) {
            // The type name is wrapped in full-width brackets and colored over its whole length;
            // type "Notice" gives "【Notice】", 8 characters, with the span covering 0 to 8, and the
            // title follows uncolored.
            String typeName = "【" + mNewsDetail.typeName + "】";
            SpannableString sp1 = new SpannableString(typeName);
            sp1.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.nick_name_color)), 0, typeName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(sp1);
        }

        ssb.append(StringUtils.getLegalString(mNewsDetail.title));

        holder.mTitleView.setText(ssb);

        // Items without a thumbnail use the plain title view; with one, the same text goes into
        // the image title view and the image is loaded. Every visibility is set in both branches
        // so recycled rows stay consistent.
        if (StringUtils.isNullOrEmpty(mNewsDetail.thumbnail)) {
            holder.mImageTitleView.setVisibility(View.GONE);
            holder.mNewsImageView.setVisibility(View.GONE);
            holder.mTitleView.setVisibility(View.VISIBLE);
        } else {
            holder.mImageTitleView.setVisibility(View.VISIBLE);
            holder.mTitleView.setVisibility(View.GONE);
            holder.mNewsImageView.setVisibility(View.VISIBLE);
            holder.mImageTitleView.setText(ssb);
            initHeadImage(holder, groupPosition, childPosition);
        }

        // The background depends on position: a lone child gets press1, otherwise the first gets
        // press2, the last press4 and the rest press3. With 3 children, positions 0, 1 and 2 get
        // press2, press3 and press4.
        if (getChildrenCount(groupPosition) == 1) {
            holder.mChildViewLayout.setBackgroundResource(R.drawable.selector_news_press1);
        } else if (childPosition == 0) {
            holder.mChildViewLayout.setBackgroundResource(R.drawable.selector_news_press2);
        } else if (childPosition == getChildrenCount(groupPosition) - 1) {
            holder.mChildViewLayout.setBackgroundResource(R.drawable.selector_news_press4);
        } else {
            holder.mChildViewLayout.setBackgroundResource(R.drawable.selector_news_press3);
        }
    }

    /**
     * 加载缩略图, 无缓存时下载
     */
    private void initHeadImage(ChildViewHolder holder, int groupPosition, int childPosition) {
        NewsDetail mNewsDetail = getChild(groupPosition, childPosition);
        // The cache file is "nesw" followed by the item id inside the head image cache directory.
        // synchronizedDownLoad writes to the same path, which is how a finished download is found
        // on the next redraw.
        File cacheDir = new File(FilePathManager.getHeadImageCacheDirectory() + "/" + "nesw" + mNewsDetail.id);
        if (cacheDir.exists()) {
            // The file is decoded on the calling thread while the row is bound.
            Bitmap bitmap = ImageLoader.loadBitmapImage(cacheDir.getPath(), 1, true);
            holder.mNewsImageView.setImageBitmap(bitmap);
        } else if (!StringUtils.isNullOrEmpty(mNewsDetail.thumbnail)) {
            // Clearing the drawable keeps a recycled row from showing another item's picture while
            // this one downloads.
            holder.mNewsImageView.setImageDrawable(null);
            // Each bind that finds no cached file starts its own download thread.
            downloadHeadImage(mNewsDetail.thumbnail, mNewsDetail.id);
        }
    }

    private void downloadHeadImage(String urlString, String StuNo) {
        DownLoadHeadImageRunnable runnable = new DownLoadHeadImageRunnable(urlString, StuNo);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private class DownLoadHeadImageRunnable implements Runnable {
        private String mUrlString;
        private String mStuId;

        public DownLoadHeadImageRunnable(String urlString, String StuNo) {
            this.mUrlString = urlString;
            this.mStuId = StuNo;
        }

        @Override
        public void run() {
            synchronizedDownLoad(mUrlString, mStuId);
        }
    }

    /**
     * Synchronized on the adapter, so download threads run one at a time even though each has its
     * own Thread.
     */
    private synchronized void synchronizedDownLoad(String urlString, String StuNo) {
        File cacheDir = new File(FilePathManager.getHeadImageCacheDirectory() + "/" + "nesw" + StuNo);
        // A null path means the download failed; then no redraw is posted and nothing is recorded.
        String path = NetworkImageLoader.downloadImage(urlString, cacheDir, true);

        if (path != null) {
            // The message carries no data: the handler only calls notifyDataSetChanged, and
            // initHeadImage then finds the file on disk.
            Message msg = mHandler.obtainMessage(EVENT_DOWNLOAD_OK);
            msg.sendToTarget();
            thumbnailById.put(StuNo, path);
        }
    }

}
