package com.belnemex.officialapp.schoolbbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.data.Topic;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.XListView;
import com.belnemex.officialapp.schoolbbs.adapter.TopicAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 收藏话题列表
 * 
 */
public class CollectTopicActivity extends Activity {

	private XListView mTopicListView;
	private ImageView mBack;

	private NetWorksStateView mNetWorks;

	// 返回成功的标记
	private final int EVENT_TOPIC_OK = 1;
	// 返回失败的标记
	private final int EVENT_TOPIC_ERROR = 2;

	// 加载更多成功的标记
	private final int EVENT_MORE_TOPIC_OK = 3;
	// 加载更多失败的标记
	private final int EVENT_MORE_TOPIC_ERROR = 4;

	private TopicAdapter mAdapter;

	// 话题详情REQUEST_CODE
	private final int REQUEST_TOPIC_DETAIL = 1;
	// 当前选中的话题位置
	private int mSelectTopic;

	private CustomerHandler mHandler = new CustomerHandler(this);

	private String mQueryTime; // 查询时间

	/**
	 * mPage is the last page loaded. A first-page result resets it to 1, and each non-empty
	 * load-more advances it.
	 */
	private int mPage = 1; // 第几页
	private int mTotalCount = 0; // 总数

	private List<Topic> mMyTopicList = new ArrayList<Topic>();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen returns the possibly changed topic, which replaces the entry at the
		// position tapped.
		if (resultCode == RESULT_OK && requestCode == REQUEST_TOPIC_DETAIL) {
			Topic topic = (Topic) data.getSerializableExtra("topicdata");
			this.mMyTopicList.set(mSelectTopic, topic);
			mAdapter.refreshData(mMyTopicList, false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initListener();
		startQueryMyTopic();
	}

	@Override
	public void finish() {
		ToastUtils.cancelToast();
		// The caller gets RESULT_OK only if the adapter recorded a change.
		if (mAdapter.getOperated()) {
			setResult(RESULT_OK);
		}
		super.finish();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		setContentView(R.layout.xysb_activity_collect_topic);
		mTopicListView = (XListView) this.findViewById(R.id.topic_listview);
		mBack = (ImageView) this.findViewById(R.id.back_image);
		mNetWorks = (NetWorksStateView) this.findViewById(R.id.net_state_view);
		mNetWorks.findContentView(R.id.topic_listview);

		mAdapter = new TopicAdapter(this);
		mTopicListView.setAdapter(mAdapter);

	}

	/**
	 * 初始化事件
	 */
	private void initListener() {
		ClickListener clickListener = new ClickListener();
		mBack.setOnClickListener(clickListener);
		mTopicListView.setOnItemClickListener(new ItemClickListener());
		mTopicListView.setXListViewListener(new LoadDataListener());
		mNetWorks.setOnRetryListener(new ReTryLisener());
	}

	// 查询失败时读取缓存数据
	private void initData() {
		// This is the fallback after a failed first-page query. It shows the last cached first
		// page, or the failed view when nothing is cached.
		if (!NetworkUtils.isConnectivityActive(this)) {
			ToastUtils.showToast(this, R.string.network_is_disconnected);
		}
		String datajson = PreferenceUtils.getString(this, "DataCache", 
				"collectTopicCache", null);
		if (StringUtils.isNullOrEmpty(datajson)) {
			mNetWorks.showFailedStatus();
		} else {
			hanlderTopicData(GsonUtils.parseJson(datajson,
					Topic.TopicList.class));
		}
	}

	/**
	 * 查询我的话题列表
	 */
	private void startQueryMyTopic() {
		Thread thread = new Thread(new QueryMyTopicRunnable(false));
		thread.start();
		mNetWorks.showRequestStatus();
	}

	private void loadMoreTopic() {
		Thread thread = new Thread(new QueryMyTopicRunnable(true));
		thread.start();
	}

	private void refreshTopicList() {
		Thread thread = new Thread(new QueryMyTopicRunnable(false));
		thread.start();
	}

	private void hanlderTopicData(Topic.TopicList topiclistData) {
		// This handles first-page data, fresh or cached. It resets paging and replaces the whole
		// list.
		mPage = 1;
		// 更新刷新时间
		mTopicListView.setRefreshTime(mQueryTime);
		// 停止刷新动作
		mTopicListView.stopRefresh();

		if (topiclistData == null || topiclistData.data == null) {
			mNetWorks.showFailedStatus();
		} else {
			// Only first-page results pass through here, so the cache always holds page 1.
			PreferenceUtils.putString(this, "DataCache", 
					"collectTopicCache", GsonUtils.objectToJson(topiclistData));
			if (topiclistData.count == 0) {
				mNetWorks.showNothingStatus();
			} else {
				mTotalCount = topiclistData.count;// 列表总数
				mMyTopicList = topiclistData.data;
				mAdapter.refreshData(mMyTopicList, false);
				mNetWorks.showSuccessfulStatus();
				// Load-more stays enabled while fewer items are shown than the server total. For
				// example, 20 of 45 enables it and 45 of 45 disables it.
				if (mMyTopicList.size() >= mTotalCount) {
					mTopicListView.setPullLoadEnable(false);// 禁止加载更多
				} else {
					mTopicListView.setPullLoadEnable(true);// 启动加载更多
				}
			}
		}
	}

	/**
	 * 查询话题列表失败时的处理
	 */
	private void handlerTopicDataFailed() {
		// 停止刷新动作
		mTopicListView.stopRefresh();
		initData();
	}

	private void handlerMoreTopicData(Topic.TopicList topiclistData) {
		// 停止加载更多动作
		mTopicListView.stopLoadMore();
		if (topiclistData == null || topiclistData.data == null) {
			mNetWorks.showFailedStatus();
		} else {
			if (topiclistData.count == 0) {
				mNetWorks.showNothingStatus();
			} else if (topiclistData.data.isEmpty()) {
				mTopicListView.setPullLoadEnable(false);// 禁止加载更多
			} else {
				// The page only advances on a successful non-empty page, so a failed load-more
				// retries the same page.
				mPage++;
				mMyTopicList.addAll(topiclistData.data);
				mAdapter.refreshData(mMyTopicList, false);
				mTotalCount = topiclistData.count;// 列表总数
				mTopicListView.setPullLoadEnable(mMyTopicList.size() < mTotalCount);
			}
		}
	}

	private static class CustomerHandler extends Handler {
		private WeakReference<CollectTopicActivity> mActivity;

		public CustomerHandler(CollectTopicActivity activity) {
			mActivity = new WeakReference<CollectTopicActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CollectTopicActivity activity = mActivity.get();
			// The activity is held weakly, so results arriving after it is gone are dropped.
			if (activity != null) {
				if (msg.what == activity.EVENT_TOPIC_OK) {
					Topic.TopicList listData = (Topic.TopicList) msg.obj;
					activity.hanlderTopicData(listData);
				} else if (msg.what == activity.EVENT_MORE_TOPIC_OK) {
					Topic.TopicList listData = (Topic.TopicList) msg.obj;
					activity.handlerMoreTopicData(listData);
				} else if (msg.what == activity.EVENT_MORE_TOPIC_ERROR) {
					activity.mTopicListView.stopLoadMore();
				} else if (msg.what == activity.EVENT_TOPIC_ERROR) {
					activity.handlerTopicDataFailed();
				}
			}
		}
	}

	/**
	 * 列表点击监听
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions include list headers. Subtracting them gives the adapter index, which is
			// also stored for onActivityResult.
			int headerCount = mTopicListView.getHeaderViewsCount();
			if (position < headerCount) {
				return;
			}
			Topic topicdata = mAdapter.getItem(position - headerCount);
			if (topicdata != null) {
				Intent newtopicinent = new Intent(CollectTopicActivity.this,
						TopicDetailActivity.class);
				newtopicinent.putExtra("topicId", topicdata.id);
				startActivityForResult(newtopicinent, REQUEST_TOPIC_DETAIL);
				mSelectTopic = position - headerCount;
			}
		}
	}

	// 加载、刷新数据
	private class LoadDataListener implements XListView.IXListViewListener {

		@Override
		public void onRefresh() {
			refreshTopicList();
		}

		@Override
		public void onLoadMore() {
			loadMoreTopic();
		}
	}

	private class QueryMyTopicRunnable implements Runnable {
		private boolean mIsMore;
		private int mQueryPage;

		public QueryMyTopicRunnable(boolean isMore) {
			mIsMore = isMore;
			if (isMore) {
				// The page to fetch is fixed from mPage when the runnable is created, not when it
				// runs.
				mQueryPage = mPage + 1;
			} else {
				mQueryPage = 1;
			}
		}

		@Override
		public void run() {
			ZteSynHttpClient httpExecutor = HttpClientFactory
					.buildSynHttpClient(CollectTopicActivity.this);
			Topic.TopicListData topicListData = httpExecutor.queryCollectedTopic(
					mQueryPage, Constants.ROW_NUM);
			Message msg = null;
			// A result code of 1 means success. Any other code, or no response, is posted as the
			// error event matching the request type.
			if (topicListData != null && topicListData.mResultCode == RequestResult.RESULT_OK) {
				if (!mIsMore) {
					mQueryTime = topicListData.mRequestTime;
				}
				msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_TOPIC_OK
						: EVENT_TOPIC_OK, topicListData.mData);
			} else {
				msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_TOPIC_ERROR
						: EVENT_TOPIC_ERROR);
			}
			msg.sendToTarget();
		}
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back_image:
				finish();
				break;
			}
		}
	}

	private class ReTryLisener implements NetWorksStateView.OnRetryListener {
		@Override
		public void onClick() {
			startQueryMyTopic();
		}
	}
}
