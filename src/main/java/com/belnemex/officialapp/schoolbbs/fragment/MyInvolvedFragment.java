/*
 * Shows the user's involved topics in an always-expanded, paged list, loading each page over HTTP
 * on a new thread. QueryTopicRunnable calls the server and posts a result message to
 * CustomerHandler, which applies it to the list and holds the fragment only weakly, so results for
 * a gone fragment are dropped. A first-page result replaces the list, caches it as JSON in
 * preferences and resets the page counter; a load-more result appends to the list and advances the
 * counter. When a first-page query fails, the cached JSON is shown instead if it exists. The
 * filter popup opens topic or collection screens, and an OK result from either triggers a refresh.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.InvolvedTopic;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.XExpandListView;
import com.belnemex.officialapp.schoolbbs.activity.CollectTopicActivity;
import com.belnemex.officialapp.schoolbbs.activity.MyTopicActivty;
import com.belnemex.officialapp.schoolbbs.activity.SchoolBBSActivity;
import com.belnemex.officialapp.schoolbbs.adapter.MyInvolvedTopicAdapter;
import com.belnemex.officialapp.schoolbbs.dialog.MyTopicFilterPicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyInvolvedFragment extends Fragment {
	
	/**
	 * Message codes sent from the query thread to CustomerHandler. First-page and load-more
	 * results get separate codes because they update the list differently.
	 */
	private final int EVENT_MY_TOPIC_OK = 1;
	private final int EVENT_MY_TOPIC_ERROR = 2;
	
	private final int EVENT_MY_MORE_TOPIC_OK = 3;
	private final int EVENT_MY_MORE_TOPIC_ERROR = 4;

	private final int REQUEST_QUERY_MY_TOPIC = 1;
	private final int REQUEST_QUERY_MY_COLLECT = 2;
	
	private ImageView mBack;
	private ImageView mFilter;
	
	private View mMainView;
	/**
	 * Server-reported total, compared with the loaded size to decide whether pull-to-load-more
	 * stays enabled.
	 */
	private int mTotalCount;
	
	private XExpandListView mInvolvedTopicView;
	private NetWorksStateView mNetWorks;
	
	private List<InvolvedTopic> mMyTopicList = new ArrayList<>();
	private MyInvolvedTopicAdapter mAdapter;
	
	/**
	 * Last page loaded. A load-more query asks for mPage + 1, and only a successful load-more
	 * advances it.
	 */
	private int mPage = 1;
	
	/**
	 * Server time of the last first-page query. It is written on the query thread and then shown
	 * as the refresh time when the result is handled.
	 */
	private String mQueryTime;
	
	private MyTopicFilterPicker mPicker;
	
	/**
	 * Created with the fragment, so it handles messages on the Looper of the thread that
	 * constructed the fragment.
	 */
	private CustomerHandler mHandler = new CustomerHandler(this);
	
	private static class CustomerHandler extends Handler {
		private WeakReference<MyInvolvedFragment> mFragment;
		
		public CustomerHandler(MyInvolvedFragment fragment) {
			mFragment = new WeakReference<>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			MyInvolvedFragment fragment = mFragment.get();
			
			// A message can arrive after the fragment is collected or detached; it is ignored then
			// rather than touching views.
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			
			if (msg.what == fragment.EVENT_MY_TOPIC_OK) {
				fragment.hanlderTopicData((InvolvedTopic.AboutMeTopicList) msg.obj);
			} else if (msg.what == fragment.EVENT_MY_MORE_TOPIC_OK) {
				fragment.hanlderMoreTopicData((InvolvedTopic.AboutMeTopicList) msg.obj);
				// After a load-more result the pull-refresh header is stopped too.
				fragment.mInvolvedTopicView.stopRefresh();
			} else if (msg.what == fragment.EVENT_MY_MORE_TOPIC_ERROR) {
				fragment.mInvolvedTopicView.stopLoadMore();
			}  else if (msg.what == fragment.EVENT_MY_TOPIC_ERROR) {
				fragment.handlerTopicDataFailed();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is built and queried only once. Later calls return the same view, so returning
		// to this fragment does not re-query.
		if (mMainView == null) {
			
			mMainView = inflater.inflate(R.layout.xysb_fragment_involved_topic, null);
			
			initView();
			initListener();
			startQueryMyInvolvedTopic();
		}

		return mMainView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so an OK result from either the topic or the collection
		// screen refreshes the list.
		if (resultCode == Activity.RESULT_OK) {
			refreshMyInvolvedTopic();
		}
	}

	private void initView() {
		mBack = (ImageView) mMainView.findViewById(R.id.back_image);
		mFilter = (ImageView) mMainView.findViewById(R.id.filter_image);
		
		mInvolvedTopicView = (XExpandListView) mMainView.findViewById(R.id.my_topic_listview);
		
		mNetWorks = (NetWorksStateView) mMainView.findViewById(R.id.net_state_view);
		mNetWorks.findContentView(R.id.my_topic_listview);

		mAdapter = new MyInvolvedTopicAdapter(getActivity());
		mInvolvedTopicView.setAdapter(mAdapter);
		
		mPicker = new MyTopicFilterPicker(getActivity());
	}

	private void initListener() {
		ClickListener listener = new ClickListener();
		
		mBack.setOnClickListener(listener);
		mFilter.setOnClickListener(listener);
		mAdapter.setOnChildClickListener(new ChildClickListener());
		mInvolvedTopicView.setOnGroupClickListener(new GroupClickListener());
		mNetWorks.setOnRetryListener(new RetryListener());
		mPicker.setOnFilterListner(new TopicFilter());
		mInvolvedTopicView.setXListViewListener(new LoadDataListener());
	}
	
	private void initData() {
		Activity activity = this.getActivity();
		
		if (activity == null) {
			return;
		}
		
		// With no network the user gets a toast, but the cached data is still shown below.
		if (!NetworkUtils.isConnectivityActive(activity)) {
			ToastUtils.showToast(activity, R.string.network_is_disconnected);
		}
		// Reads the JSON that hanlderTopicData stored after the last successful first-page load;
		// if nothing was stored, the failed status is shown.
		String datajson = PreferenceUtils
				.getString(activity, "DataCache",
						"involvedCache", null);
		if (StringUtils.isNullOrEmpty(datajson)) {
			mNetWorks.showFailedStatus();
		} else {
			InvolvedTopic.AboutMeTopicList topiclist = GsonUtils.parseJson(datajson,
					InvolvedTopic.AboutMeTopicList.class);
			hanlderTopicData(topiclist);
		}
	}
	
	private class GroupClickListener implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// Returning true consumes group clicks, so groups cannot collapse and stay as expanded
			// by the data handlers.
			return true;
		}
	}
	
	private class RetryListener implements NetWorksStateView.OnRetryListener {
		@Override
		public void onClick() {
			startQueryMyInvolvedTopic();
		}
	}

	private class TopicFilter implements MyTopicFilterPicker.onFilterListener {

		@Override
		public void filterMyTopic() {
			Activity activity = getActivity();
			
			if (activity == null) {
				return;
			}
			
			Intent intent = new Intent(activity, MyTopicActivty.class);
			startActivityForResult(intent, REQUEST_QUERY_MY_TOPIC);
		}

		@Override
		public void filterCollectTopic() {
			Activity activity = getActivity();
			
			if (activity == null) {
				return;
			}
			
			Intent intent = new Intent(activity, CollectTopicActivity.class);
			startActivityForResult(intent, REQUEST_QUERY_MY_COLLECT);
		}
	}
	
	private class ChildClickListener implements MyInvolvedTopicAdapter.OnChildClickListener {
		
		@Override
		public void onClick(InvolvedTopic aBoutMeTopic, CommentReply commentReply) {
			// Assumes the host is SchoolBBSActivity; any other host would fail this cast.
			SchoolBBSActivity activity = (SchoolBBSActivity)getActivity();
			if (activity != null) {
				activity.CommentTopic(aBoutMeTopic, commentReply);
			}
		}
	}
	
	private void hanlderTopicData(InvolvedTopic.AboutMeTopicList topicListData) {
		mInvolvedTopicView.stopRefresh();
		mInvolvedTopicView.setRefreshTime(mQueryTime);
		
		// A first-page result restarts paging, so the next load-more asks for page 2.
		mPage = 1 ;
		SchoolBBSActivity activity = (SchoolBBSActivity) getActivity();
		if(activity != null){
			activity.startQueryUndreCount();
		
			// A null result or null data counts as a failure here, yet it is not replaced by the
			// cached copy.
			if ((topicListData == null) || (topicListData.data == null)) {
				mNetWorks.showFailedStatus();
			} else {
				PreferenceUtils.putString(activity, "DataCache",
						"involvedCache",
						GsonUtils.objectToJson(topicListData));

				// Example: a count of 45 with 20 rows returned keeps load-more enabled. A count of
				// 0 shows the empty status and leaves the old list as it was.
				if (topicListData.count == 0) {
					mNetWorks.showNothingStatus();
				} else {
					mTotalCount = topicListData.count;

					// The list object from the result becomes the list that later load-more pages
					// are appended to.
					mMyTopicList = topicListData.data;
					mAdapter.refreshData(mMyTopicList);

					for (int i = 0; i < mAdapter.getGroupCount(); i++) {
						mInvolvedTopicView.expandGroup(i);
					}

					if (mMyTopicList.size() >= mTotalCount) {
						mInvolvedTopicView.setPullLoadEnable(false);
					} else {
						
						mInvolvedTopicView.setPullLoadEnable(true);
					}

					mNetWorks.showSuccessfulStatus();
				}
			}
		}
	}

	private void handlerTopicDataFailed() {
		mInvolvedTopicView.stopRefresh();
		initData();

	}
	
	public void hanlderMoreTopicData(InvolvedTopic.AboutMeTopicList topicListData) {
		mInvolvedTopicView.stopLoadMore();;
		
		// A null page leaves mPage unchanged, so the next load-more asks for the same page again.
		if (topicListData == null || topicListData.data == null) {
			return;
		}
		
		mTotalCount = topicListData.count;
		mMyTopicList.addAll(topicListData.data);
		mAdapter.refreshData(mMyTopicList);
		
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mInvolvedTopicView.expandGroup(i);
		}

		mPage++;
		if (mMyTopicList.size() >= mTotalCount) {
			mInvolvedTopicView.setPullLoadEnable(false);
		} else {
			
			mInvolvedTopicView.setPullLoadEnable(true);
		}
		
		
	}
	
	private class QueryTopicRunnable implements Runnable {
		private boolean mIsMore;
		private int mQueryPage;
		
		public QueryTopicRunnable(boolean isMore) {
			mIsMore = isMore;
			if (mIsMore) {
				// The page number is fixed when the runnable is built on the UI thread, not when
				// it runs.
				mQueryPage = mPage + 1;
			} else {
				mQueryPage = 1;
			}
		}
		
		@Override
		public void run() {
			Activity activity = getActivity();
			if (activity == null) 
				return;

			
			// Runs on its own thread, so this blocking call stays off the UI thread.
			ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(getActivity());
			InvolvedTopic.AboutMeTopicListData response = httpClient.queryAboutMeTopic(mQueryPage, Constants.ROW_NUM);
			Message msg;
			// A null response and a non-OK result code are both reported as errors for the kind of
			// query that was made.
			if (response == null || response.mResultCode != RequestResult.RESULT_OK) {
	            msg = mHandler.obtainMessage(mIsMore ? EVENT_MY_MORE_TOPIC_ERROR : EVENT_MY_TOPIC_ERROR);
	        } else {
	            msg = mHandler.obtainMessage(mIsMore ? EVENT_MY_MORE_TOPIC_OK : EVENT_MY_TOPIC_OK, response.mData);
	            if (!mIsMore) {
	            	mQueryTime = response.mRequestTime;
	            }
	        }
	        msg.sendToTarget();
		}
	}
	
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_image:
				getActivity().finish();
				break;
				
			case R.id.filter_image:
				int off = (int) (getResources().getDimension(R.dimen.padding_or_margin_02));
				// Shifts the popup left so its right edge sits off pixels inside the icon's right
				// edge. Example: a 48 px icon, a 300 px popup and off of 10 give offx = -262; -off
				// also raises it by 10.
				int offx = mFilter.getWidth() - mPicker.getWidth() - off;
				mPicker.showAsDropDown(mFilter, offx, -off);
				break;
			}

		}
	}
	
	public void startQueryMyInvolvedTopic() {
		Thread thread = new Thread(new QueryTopicRunnable(false));
		thread.start();
		// A full request status is shown only for this explicit query. A pull refresh relies on
		// the list's own header instead.
		mNetWorks.showRequestStatus();
	}
	
	public void refreshMyInvolvedTopic() {
		Thread thread = new Thread(new QueryTopicRunnable(false));
		thread.start();
	}
	
	private class LoadDataListener implements XExpandListView.IXListViewListener {
		
		@Override
		public void onRefresh() {
			
			refreshMyInvolvedTopic();
		}
		
		@Override
		public void onLoadMore() {
			loadMoreInvolvedTopic();
		}
	}
	
	private void loadMoreInvolvedTopic() {
		// Several pulls before a result arrives can start several threads that all request the
		// same next page.
		Thread thread = new Thread(new QueryTopicRunnable(true));
		thread.start();
	}
}
