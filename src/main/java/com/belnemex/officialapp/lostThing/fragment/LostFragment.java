/*
 * Lists lost-and-found records queried with type 0, page by page, with pull-to-refresh, load-more
 * and a cache for offline use. Each request builds a QueryLostThingsRunable that runs on its own
 * thread, calls the synchronous HTTP client and posts a message to CustomerHandler, which updates
 * the list on the handler's thread. First-page success resets mPage to 1, replaces the rows and
 * saves the result under lostCache; first-page failure replays that cache or shows the failed
 * state. Load-more appends rows and disables itself once the server's total is reached.
 */
package com.belnemex.officialapp.lostThing.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.LostFound;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingLostListParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.XListView;
import com.belnemex.officialapp.lostThing.adapter.LostFindAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LostFragment extends Fragment {
	private View mMainView;
	/**
	 * Highest page loaded: 1 after a first-page result, plus 1 for each successful load-more;
	 * load-more asks for mPage + 1.
	 */
	private int mPage;
	/**
	 * Count reported by the latest first-page result, which limits load-more.
	 */
	private int mTotalCount;
	/**
	 * Request time of the latest successful first-page query, passed to the list as its refresh
	 * time.
	 */
	private String mQueryTime;
	private XListView mLostListView;
	private LostFindAdapter mAdapter;
	private List<LostFound> mLostList;
	private NetWorksStateView mNetStateView;
	
	/**
	 * Codes carried in Message.what between the worker runnable and CustomerHandler.
	 */
	private final int EVENT_LOST_OK = 1;
	private final int EVENT_LOST_ERROR = 2;
	private final int EVENT_MORE_LOST_OK = 3;
	private final int EVENT_MORE_LOST_ERROR = 4;
	/**
	 * The type parameter attached to every query from this fragment.
	 */
	private final int LOST_CODE  = 0;
	/**
	 * Built at field initialisation, so it handles messages on the looper of the thread that
	 * creates the fragment.
	 */
	private CustomerHandler mHandler = new CustomerHandler(this);
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and the first query fired only once; re-creation returns the same
		// view and keeps its rows.
		if(mMainView == null){
			mMainView = inflater.inflate(R.layout.swzl_fragment_find_lost,null);
			initView();
			initListener();
			startQueryLostThings();
		}
		return mMainView;
	}
	
	private void initView() {
		mLostListView = (XListView) mMainView.findViewById(R.id.find_lost_listview);
		mNetStateView = (NetWorksStateView) mMainView.findViewById(R.id.net_state_view);
		mNetStateView.findContentView(R.id.find_lost_listview);
		mLostList = new ArrayList<LostFound>();
		mAdapter = new LostFindAdapter(getActivity());
		mLostListView.setAdapter(mAdapter);
	}
	
	private void initListener() {
		mNetStateView.setOnRetryListener(new RetryListener());
		mLostListView.setXListViewListener(new LoadDataListener());
	}
	
	/**
	 * Fallback after a first-page failure: it toasts when there is no connectivity, then shows the
	 * cached result, or the failed state when nothing is cached.
	 */
	private void initData(){
		Activity activity = getActivity();
		if(activity != null){
			if(!NetworkUtils.isConnectivityActive(activity)){
				ToastUtils.showToast(activity, R.string.network_is_disconnected);
			}
			String datajson = PreferenceUtils.getString(activity, "DataCache", "lostCache", null);
			if(StringUtils.isNullOrEmpty(datajson)){
				mNetStateView.showFailedStatus();
			}else{
				LostFound.LostFoundList data = GsonUtils.parseJson(datajson, LostFound.LostFoundList.class);
				// The cached result goes through the normal success path, which re-saves it and
				// sets mPage to 1.
				handlerLostThingsData(data);
			}
		}
		
	}
	
	public void startQueryLostThings() {
		Thread mThread = new Thread(new QueryLostThingsRunable(false));
		mThread.start();
		// This is the only loading entry point that shows the request state; pull-to-refresh
		// leaves the state view alone.
		mNetStateView.showRequestStatus();
	}
	
	public void refreshLostThings() {
		Thread mThread = new Thread(new QueryLostThingsRunable(false));
		mThread.start();
	}
	
	private void LoadMoreLostThings() {
		Thread mThread = new Thread(new QueryLostThingsRunable(true));
		// The runnable reads mPage when constructed here; with mPage 3 it requests page 4.
		mThread.start();
	}
	
	private void handlerLostThingsData(LostFound.LostFoundList data) {
		mPage = 1;
		mLostListView.stopRefresh();
		// Uses mQueryTime as it stands, so a cached replay shows the time of the last successful
		// online query.
		mLostListView.setRefreshTime(mQueryTime);
		Activity activity = getActivity();
		if(activity != null){
			// Every first-page result, even an empty one, overwrites the cache that initData later
			// reads.
			PreferenceUtils.putString(activity, "DataCache", "lostCache", GsonUtils.objectToJson(data));
			// An empty result shows the nothing state without touching mTotalCount or the adapter.
			if(data.count == 0){
				mNetStateView.showNothingStatus();
			}else{
				mTotalCount = data.count;
				// A non-zero count without records keeps current rows; the failed state is shown
				// only when there are none.
				if(data.data == null){
					if(mAdapter.getCount() == 0){
						mNetStateView.showFailedStatus();
					}
				}else{
					mLostList = data.data;
					mAdapter.refreshData(mLostList);
					// For example, 20 rows of 20 total disables load-more, while 20 of 45 keeps
					// it.
					mLostListView.setPullLoadEnable(mLostList.size() < mTotalCount);
					mNetStateView.showSuccessfulStatus();
				}
			}
		}
	}
	
	private void failedLostThingsData() {
		mLostListView.stopRefresh();
		initData();
	}
	
	private void hanlderLoadMore(LostFound.LostFoundList data) {
		mLostListView.stopLoadMore();
		// The page counter advances even when the page came back without records.
		mPage++;
		if(data.data == null){
			if(mAdapter.getCount() == 0){
				mNetStateView.showFailedStatus();
			}
		}else{
			// Adds the new rows to the list from the last first-page load and hands it to the
			// adapter again.
			mLostList.addAll(data.data);
			mAdapter.refreshData(mLostList);
			mLostListView.setPullLoadEnable(mLostList.size() < mTotalCount);
			mNetStateView.showSuccessfulStatus();
		}
	}

	private static class CustomerHandler extends Handler {
		private WeakReference<LostFragment> mFragment;
		
		public CustomerHandler(LostFragment fragment) {
			mFragment = new WeakReference<LostFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets the fragment be collected while a query runs; messages for a
			// collected or detached fragment are ignored.
			LostFragment fragment = mFragment.get();
			if(fragment == null || fragment.getActivity() == null){
				return;
			}else if(msg.what == fragment.EVENT_LOST_OK){
				fragment.handlerLostThingsData((LostFound.LostFoundList) msg.obj);
			}else if(msg.what == fragment.EVENT_MORE_LOST_OK){
				fragment.hanlderLoadMore((LostFound.LostFoundList) msg.obj);
			}else if(msg.what == fragment.EVENT_MORE_LOST_ERROR){
				// A load-more failure only ends the load-more state; the page counter and rows are
				// unchanged.
				fragment.mLostListView.stopLoadMore();
			}else if(msg.what == fragment.EVENT_LOST_ERROR){
				fragment.failedLostThingsData();
			}
		}
		
	}
	
	private class QueryLostThingsRunable implements Runnable {
		private QueryingLostListParams mParams;
		private boolean mIsMore;
		private int mQueryPage;
		
		public QueryLostThingsRunable(boolean isMore) {
			mIsMore =  isMore;
			// Page 1 for a first-page query, otherwise the page after mPage.
			mQueryPage = isMore?(mPage + 1):1;
			
			mParams = new QueryingLostListParams();
			mParams.setPage(mQueryPage);
			mParams.setRow(Constants.ROW_NUM);
			mParams.setType(LOST_CODE);
		}

		@Override
		public void run() {
			// This runs off the main thread; without an activity no request is sent and no message
			// is posted.
			Activity  activity = getActivity();
			if(activity != null){
				ZteSynHttpClient mClient = HttpClientFactory.buildSynHttpClient(activity);
				LostFound.LostFoundListData mResult = mClient.queryLostFoundList(mParams);
				Message msg;
				// A null result, a non-OK code and missing data are all treated as failure, and
				// the error code posted follows mIsMore.
				if(mResult == null || mResult.mResultCode != RequestResult.RESULT_OK || mResult.mData == null){
					msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_LOST_ERROR : EVENT_LOST_ERROR);
				}else{
					msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_LOST_OK : EVENT_LOST_OK,mResult.mData);
					// The refresh time changes only for first-page queries.
					if(!mIsMore){
						mQueryTime = mResult.mRequestTime;
					}
				}
				msg.sendToTarget();
			}
		}
		
	}
	
	private class RetryListener implements NetWorksStateView.OnRetryListener {

		@Override
		public void onClick() {
			// A retry reloads page 1 and shows the loading state.
			startQueryLostThings();
		}
		
	}
	
	private class LoadDataListener implements XListView.IXListViewListener {

		@Override
		public void onRefresh() {
			refreshLostThings();
		}

		@Override
		public void onLoadMore() {
			LoadMoreLostThings();
		}
		
	}
	
}
