/*
 * Shows a paged list of forum topics, sorted by newest, most praised or most replied, and
 * optionally filtered by sex and department. Each query runs a QueryTopicRunnable on a new thread
 * with a synchronous HTTP client, and the result is posted as a Message to CustomerHandler, which
 * calls the fragment's handler methods. A full query (page 1) takes a new mQueryId, and only the
 * newest full query's success is applied, so a slow earlier reply cannot overwrite the list. A
 * successful full result is cached in preferences under its sort key and is read back when a full
 * query fails. Load-more appends the next page and advances mPage only on success.
 */
package com.belnemex.officialapp.schoolbbs.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.data.Topic;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingTopicParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.XListView;
import com.belnemex.officialapp.schoolbbs.activity.TopicDetailActivity;
import com.belnemex.officialapp.schoolbbs.adapter.TopicAdapter;
import com.belnemex.officialapp.schoolbbs.dialog.SexFilterPicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 主题帖页面
 */
public class TopicFragment extends Fragment {

    private View mMainView;
    private TextView mNewTopic;//最新主题帖 tab
    private TextView mPraiseTopic;// 最赞主题帖 tab
    private TextView mHotTopic;//最热回复主题帖 tab
    private XListView mTopicListView;//XListView
    private ImageView mBack;//返回按钮
    private ImageView mFilter;//帖子选项筛选按钮
    private TopicAdapter mAdapter;//主页帖子的listview adapter
    private SexFilterPicker mPicker;//性别筛选弹窗
    private NetWorksStateView mNetWorks;//网络状态提示控件
    /**
     * These are Message.what codes for the handler; REQUEST_TOPIC_DETAIL shares the value 1 with
     * EVENT_TOPIC_OK, but it is only used as an activity request code, so the two never meet.
     */
    private final int EVENT_TOPIC_OK = 1;//查询帖子信息成功
    private final int EVENT_TOPIC_ERROR = 2;//查询帖子信息失败
    private final int EVENT_MORE_TOPIC_OK = 3;//查询更多帖子信息成功
    private final int EVENT_MORE_TOPIC_ERROR = 4;//查询更多帖子信息失败
    private final int REQUEST_TOPIC_DETAIL = 1;//跳转到帖子的详情页的请求码
    private final String PARAM_NEW_SORT = "new";//最新主题帖 请求参数
    private final String PARAM_PRAISE_SORT = "praise";// 最赞主题帖 请求参数
    private final String PARAM_HOT_SORT = "comment";//最热回复主题帖 请求参数
    private final String CODE_SEX_MAN = "1";//筛选男帖 请求代码
    private final String CODE_SEX_WOMAN = "2";//筛选女帖 请求代码
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs the
     * fragment, and handleMessage runs there.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);
    private String mSort = PARAM_NEW_SORT;//帖子的排序规则，默认为最新帖
    /**
     * An empty string means no sex filter; FilterAll resets it to this.
     */
    private String mSex = "";//帖子的排序的筛选性别
    private String mDepartment = "";//帖子的筛选，只看院系
    /**
     * Number of pages loaded so far: reset to 1 on every full-list success and incremented only
     * after a load-more succeeds.
     */
    private int mPage = 1;//帖子列表的当前页数
    /**
     * The server's total count, compared with mTopicList.size() to decide whether load-more stays
     * enabled.
     */
    private int mTotalCount = 0;//帖子列表的当前的总数目
    private List<Topic> mTopicList = new ArrayList<>();//帖子列表的当前数据集合
    /**
     * Index into mTopicList (adapter position minus header views), written when a detail page is
     * opened and read back in onActivityResult.
     */
    private int mSelectTopic;//当前点击的帖子
    /**
     * Written on the worker thread just before it sends its message, then used by hanlderTopicData
     * as the refresh-header timestamp.
     */
    private String mQueryTime;//本次查询帖子信息的时间
    /**
     * Incremented in the QueryTopicRunnable constructor, which runs on the caller's thread, not in
     * run().
     */
    private int mQueryId;//最近一次完整查询的序号

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and kept once, so a later onCreateView returns the same view and
        // starts no new query.
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.xysb_fragment_topic, null);
            initView();
            initListener();
            // Runs after initListener so the state view and list listeners exist before any result
            // arrives.
            startQueryTopic();
        }
        return mMainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the detail request replaces the entry at mSelectTopic with the
        // returned "topicdata", so the list shows edits from the detail page without a new query.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TOPIC_DETAIL:
                    Topic mTopic = (Topic) data.getSerializableExtra("topicdata");
                    mTopicList.set(mSelectTopic, mTopic);

                    mAdapter.refreshData(mTopicList, false);
                    break;
            }
        }
    }

    /**
     * 初始化UI
     */
    private void initView() {
        mNewTopic = (TextView) mMainView.findViewById(R.id.new_topic);
        mPraiseTopic = (TextView) mMainView.findViewById(R.id.praise_topic);
        mHotTopic = (TextView) mMainView.findViewById(R.id.hot_topic);
        mTopicListView = (XListView) mMainView.findViewById(R.id.topic_listview);
        mBack = (ImageView) mMainView.findViewById(R.id.back_image);
        mFilter = (ImageView) mMainView.findViewById(R.id.filter_image);
        mNetWorks = (NetWorksStateView) mMainView.findViewById(R.id.net_state_view);
        mNetWorks.findContentView(R.id.topic_listview);
        mAdapter = new TopicAdapter(getActivity());
        mTopicListView.setAdapter(mAdapter);
        mPicker = new SexFilterPicker(getActivity());
        // Preselects the newest tab to match the default mSort.
        mNewTopic.setSelected(true);
    }


    /**
     * 初始化监听
     */
    private void initListener() {
        ClickListener clickListener = new ClickListener();
        mNewTopic.setOnClickListener(clickListener);
        mPraiseTopic.setOnClickListener(clickListener);
        mHotTopic.setOnClickListener(clickListener);
        mBack.setOnClickListener(clickListener);
        mFilter.setOnClickListener(clickListener);
        mTopicListView.setOnItemClickListener(new ItemClickListener());
        mPicker.setOnFilterListner(new FilterListener());
        mNetWorks.setOnRetryListener(new ReTryLisener());
        mAdapter.setOnDepartmentClickListener(new DepartmentClickListener());
        mTopicListView.setXListViewListener(new LoadDataListener());
    }

    /**
     * 初始化数据，从缓存读取
     */
    private void initData() {
        // Fallback after a failed full query: warns when offline, then loads the cached JSON for
        // the current sort only; the key is "topicCache" plus mSort, e.g. "topicCachepraise", so
        // sex and department filters are not part of it.
        Activity activity = getActivity();
        if (activity != null) {
            if (!NetworkUtils.isConnectivityActive(activity)) {
                ToastUtils.showToast(activity, R.string.network_is_disconnected);
            }
            String data = PreferenceUtils.getString(activity, "DataCache", "topicCache" + mSort, null);
            // With no cache, the failed status is shown, whose retry starts a new full query.
            if (StringUtils.isNullOrEmpty(data)) {
                mNetWorks.showFailedStatus();
            } else {

                hanlderTopicData(GsonUtils.parseJson(data, Topic.TopicList.class));
            }
        }
    }


    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_image://首页的返回按钮（关闭当前页面）
                    getActivity().finish();
                    break;
                case R.id.filter_image://筛选弹窗
                    // The picker's right edge is placed x pixels left of the button's right edge
                    // and raised by x; e.g. button 48, picker 200, x 8 gives xOffSize -160.
                    int x = (int) getResources().getDimension(R.dimen.padding_or_margin_02);
                    int xOffSize = mFilter.getWidth() - mPicker.getWidth() - x;
                    mPicker.showAsDropDown(mFilter, xOffSize, -x);
                    break;
                case R.id.new_topic://最新帖
                    selectNewTopic();
                    break;
                case R.id.praise_topic://最赞帖
                    selectPraiseTopic();

                    break;
                case R.id.hot_topic://最热回复帖
                    selectHotopic();
                    break;
            }
        }
    }

    /**
     * 最新帖的处理
     */
    private void selectNewTopic() {
        mNewTopic.setSelected(true);
        mPraiseTopic.setSelected(false);
        mHotTopic.setSelected(false);
        mSort = PARAM_NEW_SORT;
        startQueryTopic();
    }

    /**
     * 最赞帖的处理
     */
    private void selectPraiseTopic() {
        mNewTopic.setSelected(false);
        mPraiseTopic.setSelected(true);
        mHotTopic.setSelected(false);
        mSort = PARAM_PRAISE_SORT;
        startQueryTopic();
    }

    /**
     * 最热回复帖的处理
     */
    private void selectHotopic() {
        mNewTopic.setSelected(false);
        mPraiseTopic.setSelected(false);
        mHotTopic.setSelected(true);
        mSort = PARAM_HOT_SORT;
        startQueryTopic();
    }

    /**
     * 1. 启动异步线程进行查询帖子信息的操作
     * * 2. 设置网络状态提示view的显示状态：正在请求帖子信息-状态
     */
    public void startQueryTopic() {
        // The status change happens on the UI thread before the worker's message can be handled,
        // because the handler runs only after this callback returns.
        Thread mThread = new Thread(new QueryTopicRunnable(false));
        mThread.start();
        mNetWorks.showRequestStatus();
    }

    /**
     * 加载更多 帖子信息
     */
    private void loadMoreTopic() {
        // Load-more leaves the state view alone; the list's own footer shows progress.
        Thread mThread = new Thread(new QueryTopicRunnable(true));
        mThread.start();
    }

    /**
     * 刷新 帖子列表信息
     */
    private void refreshTopicList() {
        // Same full query as startQueryTopic but without the request status, since the
        // pull-to-refresh header already shows progress.
        Thread mThread = new Thread(new QueryTopicRunnable(false));
        mThread.start();
    }

    /**
     * 向服务器查询 帖子信息的线程
     */
    private class QueryTopicRunnable implements Runnable {
        /**
         * Filter and sort are copied at construction, so changes made while the request is in
         * flight do not affect it.
         */
        private QueryingTopicParams mParam;//查询参数
        private boolean mIsMore;//加载更多标示
        private int mId;//完整查询的序号

        public QueryTopicRunnable(boolean isMore) {
            mIsMore = isMore;//标示

            mParam = new QueryingTopicParams();
            mParam.setFacultiesId(mDepartment);//帖子院系id
            mParam.setSex(mSex);//帖子性别id
            mParam.setSortRule(mSort);//帖子排序规则（最赞 最热 最新）
            // Asks for page mPage + 1 but does not change mPage; mId stays 0 for load-more, and
            // that id is never checked.
            if (isMore) {
                mParam.setPage(mPage + 1);
                mParam.setRows(Constants.ROW_NUM);
            } else {
                // E.g. two quick tab clicks give ids 4 and 5; if request 4 answers last, its
                // success is dropped because mQueryId is 5.
                mId = ++mQueryId;
                mParam.setPage(1);
                mParam.setRows(Constants.ROW_NUM);
            }
        }

        @Override
        public void run() {
            // If the fragment is detached, no message is sent at all, so the list keeps its
            // refresh or loading state.
            Activity activity = getActivity();
            if (activity != null) {
                //初始化同步的http客户端
                ZteSynHttpClient mSynHttpClient = HttpClientFactory.buildSynHttpClient(getActivity());
                //发起同步请求
                Topic.TopicListData result = mSynHttpClient.queryAllTopic(mParam);
                Message msg;
                // result.mData is posted as msg.obj even if null; the handler methods show the
                // failed status for null.
                if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                    msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_TOPIC_OK : EVENT_TOPIC_OK, result.mData);
                    // Only full queries store the request time, so the refresh header shows the
                    // time of the last full success; it is stored even when that success is later
                    // dropped as stale.
                    if (!mIsMore) {//下拉刷新成功后，保存请求成功的时间到SharePerferences
                        PreferenceUtils.putString(activity, "refreshTime", "topicRefeshTime", result.mRequestTime);
                        mQueryTime = result.mRequestTime;
                    }
                } else {
                    msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_TOPIC_ERROR : EVENT_TOPIC_ERROR);
                }
                // arg1 carries the query id that CustomerHandler compares with mQueryId.
                msg.arg1 = mId;
                msg.sendToTarget();

            }

        }


    }

    /**
     * 帖子信息的 处理
     */

    private static class CustomerHandler extends Handler {
        private WeakReference<TopicFragment> mFragment;

        public CustomerHandler(TopicFragment fragment) {
            mFragment = new WeakReference<TopicFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity;
            TopicFragment fragment = mFragment.get();
            // The weak reference keeps the handler from holding the fragment; messages are ignored
            // once the fragment is gone or detached.
            if (fragment != null && (activity = fragment.getActivity()) != null) {
                if (msg.what == fragment.EVENT_TOPIC_OK) {// 查询帖子信息成功
                    // Only success is checked against the latest id; an older full query's failure
                    // still stops refresh and loads the cache.
                    if (msg.arg1 == fragment.mQueryId) {
                        fragment.hanlderTopicData((Topic.TopicList) msg.obj);
                    }

                } else if (msg.what == fragment.EVENT_MORE_TOPIC_OK) {//查询更多帖子信息成功

                    // Load-more results are applied without an id check.
                    fragment.handlerMoreTopicData((Topic.TopicList) msg.obj);

                } else if (msg.what == fragment.EVENT_MORE_TOPIC_ERROR) {//查询更多帖子信息失败

                    fragment.mTopicListView.stopLoadMore();

                } else if (msg.what == fragment.EVENT_TOPIC_ERROR) {//查询帖子信息失败

                    fragment.handlerTopicDataFailed();

                }
            }
        }
    }

    /**
     * 查询帖子信息成功，处理回调数据
     */

    private void hanlderTopicData(Topic.TopicList topic) {
        Activity activity = getActivity();
        if (activity != null) {
            // Runs for both a fresh result and a cached one from initData; either way the page
            // count restarts at 1 and the refresh header stops.
            mPage = 1;
            mTopicListView.setRefreshTime(mQueryTime);
            mTopicListView.stopRefresh();
            if (topic != null && topic.data != null) {
                // Stores the result under the current sort key; from initData this writes the same
                // cached data back.
                PreferenceUtils.putString(activity, "DataCache", "topicCache" + mSort, GsonUtils.objectToJson(topic));

                // With a zero count only the empty status is shown; mTopicList and the adapter
                // keep their earlier contents.
                if (topic.count == 0) {//数据总量显示为0 的时候
                    mNetWorks.showNothingStatus();

                } else {//筛选到数据的时候
                    mTotalCount = topic.count;
                    mTopicList = topic.data;
                    mAdapter.refreshData(mTopicList, false);
                    mNetWorks.showSuccessfulStatus();
                    // E.g. 20 rows of 45 keeps load-more on; after two more pages of 20 and 5 the
                    // size reaches 45 and it is turned off.
                    if (mTopicList.size() >= mTotalCount) {
                        mTopicListView.setPullLoadEnable(false);
                    } else {
                        mTopicListView.setPullLoadEnable(true);
                    }
                    // The flag is forced to true first so that the following false call is always
                    // a change of value.
                    if (!mTopicListView.isStackFromBottom()) {
                        mTopicListView.setStackFromBottom(true);
                    }
                    mTopicListView.setStackFromBottom(false);
                }
            } else {
                mNetWorks.showFailedStatus();

            }
        }
    }

    /**
     * 查询帖子信息失败，处理失败的情况
     */
    private void handlerTopicDataFailed() {
        // Stops the pull header, then falls back to the cached list or the failed status.
        mTopicListView.stopRefresh();
        initData();
    }

    /**
     * 查询列表更多的 帖子信息，处理回调数据
     * 规则只有接口回调成功之后才才添加到相应的列表中
     */

    private void handlerMoreTopicData(Topic.TopicList topic) {
        // The footer stops on every result; a zero count here shows the empty status even though
        // earlier pages are still listed.
        mTopicListView.stopLoadMore();
        if (topic != null && topic.data != null) {
            if (topic.count == 0) {
                mNetWorks.showNothingStatus();
            } else {
                mPage++;
                // Appends to the list last set by hanlderTopicData, which is the server's own data
                // list.
                mTopicList.addAll(topic.data);
                mAdapter.refreshData(mTopicList, false);
                if (mTopicList.size() >= mTotalCount) {
                    mTopicListView.setPullLoadEnable(false);
                } else {
                    mTopicListView.setPullLoadEnable(true);
                }
            }
        } else {
            mNetWorks.showFailedStatus();
        }
    }

    /**
     * 重新加载帖子信息
     */
    private class ReTryLisener implements NetWorksStateView.OnRetryListener {

        @Override
        public void onClick() {
            // Retry always restarts from page 1 with the current sort and filters.
            startQueryTopic();
        }
    }

    /**
     * 帖子筛选弹窗的事件
     */
    private class FilterListener implements SexFilterPicker.onFilterListener {

        @Override
        public void FilterWoman() {
            // Sets only the sex; any department filter is kept until FilterAll.
            mSex = CODE_SEX_WOMAN;
            startQueryTopic();
        }

        @Override
        public void FilterMan() {
            mSex = CODE_SEX_MAN;
            startQueryTopic();
        }

        @Override
        public void FilterAll() {
            // Clears both filters; the sort order is kept.
            mSex = "";
            mDepartment = "";
            startQueryTopic();
        }
    }

    /**
     * 帖子列表 点击特定帖子的处理
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity activity = getActivity();
            if (activity != null) {
                // Positions count XListView header views; e.g. one header and position 3 give
                // adapter index 2, and header taps are ignored.
                int headerCount = mTopicListView.getHeaderViewsCount();
                if (position >= headerCount) {
                    Topic topic = mAdapter.getItem(position - headerCount);
                    if (topic != null) {
                        Intent intent = new Intent(activity, TopicDetailActivity.class);
                        intent.putExtra("topicId", topic.id);
                        startActivityForResult(intent, REQUEST_TOPIC_DETAIL);
                        // Saved so onActivityResult knows which entry the detail page returns.
                        mSelectTopic = position - headerCount;
                    }

                }

            }

        }
    }

    /**
     * 点击帖子院系，只看该院系的帖子
     */
    private class DepartmentClickListener implements TopicAdapter.OnDepartmentClickListener {

        @Override
        public void onClick(Topic topic) {
            // Uses the tapped topic's department, keeping the current sex filter and sort.
            mDepartment = topic.facultiesId;
            startQueryTopic();
        }
    }

    /**
     * 列表加载数据的监听事件
     */
    private class LoadDataListener implements XListView.IXListViewListener {

        @Override
        public void onRefresh() {
            // Pull-to-refresh reloads page 1 without the request status view.
            refreshTopicList();
        }

        @Override
        public void onLoadMore() {
            // Requests the page after mPage; the list only grows if that request succeeds.
            loadMoreTopic();
        }
    }

}
