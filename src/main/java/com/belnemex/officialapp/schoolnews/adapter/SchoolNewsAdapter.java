/*
 * Feeds an expandable list with news grouped under time labels. Each group header shows its label,
 * and each child shows one item's title, with an image variant when the item has a thumbnail.
 * refreshData turns the insertion-ordered map into mDataList, a list of label/items pairs, so
 * groups are looked up by position in map order. A thumbnail is read from a cache file named from
 * the item id. When the file is missing, a new thread downloads it through a synchronized method.
 * The handler, bound to the thread that created the adapter, then calls notifyDataSetChanged, so
 * the rebind finds the cached file.
 */
package com.belnemex.officialapp.schoolnews.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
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

public class SchoolNewsAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Its insertion order sets the group order. getGroupCount reads its size, so it must have as
     * many entries as mDataList, which refreshData ensures.
     */
    private LinkedHashMap<String, List<NewsDetail>> mNewsMap;
    /***** 处理图片的handler *****************/
    private static class CustomerHandler extends Handler {
        /**
         * The weak reference lets the adapter be collected while messages are still queued; once
         * it is cleared, a message does nothing.
         */
        private WeakReference<SchoolNewsAdapter> mAdatperRef;

        public CustomerHandler(SchoolNewsAdapter adapter) {
            mAdatperRef = new WeakReference<SchoolNewsAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            SchoolNewsAdapter adapter = mAdatperRef.get();
            if (adapter != null) {
                // Only EVENT_DOWNLOAD_OK triggers a redraw; any other what value is ignored.
                if (msg.what == adapter.EVENT_DOWNLOAD_OK) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final int EVENT_DOWNLOAD_OK = 1;
    /**
     * Holds one entry per map key, in map order, rebuilt by refreshData; every position-based
     * lookup goes through it.
     */
    private List<NewsList> mDataList;
    private CustomerHandler mHandler;

    /**
     * An entry is added in synchronizedDownLoad after each successful download.
     */
    private HashMap<String, String> thumbnailById;// stuNo--thumnbnailPath

    private class GourpViewHolder {
        public TextView mTimeTextView;
    }

    private class ChildViewHolder {
        public TextView mTitleView;
        public TextView mImageTitleView;
        public ImageView mNewsImageView;
        public RelativeLayout mChildViewLayout;
    }

    /**
     * Pairs a group label with its items, so one group position gives both.
     */
    private class NewsList {
        public String time;
        public List<NewsDetail> mNewsDetailList;
    }

    public SchoolNewsAdapter(Context context) {
        mContext = context;
        mNewsMap = new LinkedHashMap<String, List<NewsDetail>>();
        mDataList = new ArrayList<NewsList>();
        mHandler = new CustomerHandler(this);
        thumbnailById = new HashMap<String, String>();
    }

    public void refreshData(LinkedHashMap<String, List<NewsDetail>> dataMap) {
        mNewsMap = dataMap;
        // Clearing first drops the previous groups. Each key becomes one group with its value list
        // as children, so a map A→[n1, n2], B→[n3] gives two groups with 2 and 1 children.
        mDataList.clear();
        NewsList bean;
        Iterator<String> key = mNewsMap.keySet().iterator();
        while (key.hasNext()) {
            bean = new NewsList();
            bean.time = key.next();
            bean.mNewsDetailList = mNewsMap.get(bean.time);
            mDataList.add(bean);
        }
        notifyDataSetChanged();
    }

    @Override
    public NewsDetail getChild(int gourpPosition, int childPosition) {
        // Positions are not checked; they must lie within getGroupCount and getChildrenCount.
        return mDataList.get(gourpPosition).mNewsDetailList.get(childPosition);
    }

    @Override
    public long getChildId(int gourpPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int gourpPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = initChildView();
        }
        ChildViewHolder viewHodler = (ChildViewHolder) convertView.getTag();
        fillChildData(viewHodler, gourpPosition, childPosition);
        return convertView;
    }

    @Override
    public int getChildrenCount(int gourpPosition) {
        return mDataList.get(gourpPosition).mNewsDetailList.size();
    }

    @Override
    public Object getGroup(int gourpPosition) {
        // Returns the group's item list, not its time label.
        return mDataList.get(gourpPosition).mNewsDetailList;
    }

    @Override
    public int getGroupCount() {
        // Counts the map rather than mDataList; the two agree after refreshData.
        return mNewsMap.size();
    }

    @Override
    public long getGroupId(int gourpPosition) {

        return gourpPosition;
    }

    @Override
    public View getGroupView(int gourpPosition, boolean childPosition, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = initGourpView();
        }
        GourpViewHolder viewHodler = (GourpViewHolder) convertView.getTag();
        fillGourpData(viewHodler, gourpPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when data is replaced, so they are reported as
        // unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int gourpPosition, int childPosition) {
        return true;
    }

    private View initGourpView() {
        GourpViewHolder viewHolder = new GourpViewHolder();
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_news_gourpview, null);
        viewHolder.mTimeTextView = (TextView) view.findViewById(R.id.time_view);
        view.setTag(viewHolder);
        return view;
    }

    private void fillGourpData(GourpViewHolder viewHolder, int gourpPosition) {
        viewHolder.mTimeTextView.setText(mDataList.get(gourpPosition).time);
    }

    private View initChildView() {
        ChildViewHolder viewHolder = new ChildViewHolder();
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_news_childview, null);
        viewHolder.mImageTitleView = (TextView) view.findViewById(R.id.image_title_text);

        viewHolder.mTitleView = (TextView) view.findViewById(R.id.title_text);
        viewHolder.mNewsImageView = (ImageView) view.findViewById(R.id.news_image);
        viewHolder.mChildViewLayout = (RelativeLayout) view.findViewById(R.id.childview_layout);
        view.setTag(viewHolder);
        return view;
    }

    private void fillChildData(ChildViewHolder viewHolder, int groupPosition, int childPosition) {
        NewsDetail newsDatail = getChild(groupPosition, childPosition);
        viewHolder.mTitleView.setText(newsDatail.title);

        // 根据消息是否包含图片，选择相应的布局
        if (StringUtils.isNullOrEmpty(newsDatail.thumbnail)) {
            // All three visibilities are set in both branches, because a recycled row may have
            // shown the other kind of item.
            viewHolder.mImageTitleView.setVisibility(View.GONE);
            viewHolder.mNewsImageView.setVisibility(View.GONE);
            viewHolder.mTitleView.setVisibility(View.VISIBLE);

        } else {
            viewHolder.mImageTitleView.setVisibility(View.VISIBLE);
            viewHolder.mTitleView.setVisibility(View.GONE);
            viewHolder.mNewsImageView.setVisibility(View.VISIBLE);
            viewHolder.mImageTitleView.setText(newsDatail.title);

            initHeadImage(viewHolder, groupPosition, childPosition);
        }

        // 对不同布局，选择性的加载不同背景；
        if (getChildrenCount(groupPosition) == 1) {
            // With one child the row gets press1. With three children, child 0 gets press2, child
            // 1 gets press3 and child 2 gets press4.
            viewHolder.mChildViewLayout.setBackgroundResource(R.drawable.selector_news_press1);
        } else if (childPosition == 0) {
            viewHolder.mChildViewLayout.setBackgroundResource(R.drawable.selector_news_press2);
        } else if (childPosition == getChildrenCount(groupPosition) - 1) {
            viewHolder.mChildViewLayout.setBackgroundResource(R.drawable.selector_news_press4);
        } else {
            viewHolder.mChildViewLayout.setBackgroundResource(R.drawable.selector_news_press3);
        }

        viewHolder.mTitleView.setText(newsDatail.title);
    }

    private void initHeadImage(ChildViewHolder viewHolder, int groupPosition, int childPosition) {
        NewsDetail newsDatail = getChild(groupPosition, childPosition);

        // The path is the cache directory, the literal prefix "nesw" and the item id.
        // synchronizedDownLoad writes to the same path, so both must build it the same way.
        File image = new File(FilePathManager.getHeadImageCacheDirectory() + "/" + "nesw" + newsDatail.id);
        if (image.exists()) {
            Bitmap bitmap = ImageLoader.loadBitmapImage(image.getPath(), 1, true);
            viewHolder.mNewsImageView.setImageBitmap(bitmap);
        } else {
            // The image is cleared so a recycled row does not show another item's picture until
            // the download lands.
            viewHolder.mNewsImageView.setImageDrawable(null);
            if (!StringUtils.isNullOrEmpty(newsDatail.thumbnail)) {
                downloadHeadImage(newsDatail.thumbnail, newsDatail.id);
            }
        }
    }

    private void downloadHeadImage(String urlString, String stuId) {
        // Every bind of an uncached item starts a new thread. These threads wait in turn on the
        // adapter lock in synchronizedDownLoad.
        Thread mTread = new Thread(new DownLoadHeadImageRunnable(urlString, stuId));
        mTread.start();
    }

    private class DownLoadHeadImageRunnable implements Runnable {

        private String mUrlString;
        private String mStuId;

        public DownLoadHeadImageRunnable(String urlString, String stuId) {
            this.mUrlString = urlString;
            this.mStuId = stuId;
        }

        @Override
        public void run() {
            synchronizedDownLoad(mUrlString, mStuId);
        }
    }

    /**
     * Synchronized on the adapter, so one download runs at a time. A non-null path counts as
     * success and posts EVENT_DOWNLOAD_OK; the rebind then loads the file in initHeadImage. A null
     * path sends nothing, and the next bind of the row tries again.
     */
    private synchronized void synchronizedDownLoad(String urlString, String StuNo) {

        File targetFile = new File(FilePathManager.getHeadImageCacheDirectory() + "/" + "nesw" + StuNo);// 图片缓存路径
        String imagePath = NetworkImageLoader.downloadImage(urlString, targetFile, true);

        if (imagePath != null) {
            Message msg = mHandler.obtainMessage(EVENT_DOWNLOAD_OK);
            msg.sendToTarget();
            thumbnailById.put(StuNo, imagePath);
        }
    }

}
