/*
 * Shows a paged list of lost-and-found records queried with type 1, with pull-to-refresh,
 * load-more and a cached fallback. Each query runs a QueryFindThingsRunable on a new thread; it
 * calls the synchronous HTTP client and posts the outcome to CustomerHandler, which applies it on
 * the thread that owns the handler. A successful first-page load sets mPage to 1, replaces the
 * rows and saves the JSON under findCache; a failed one replays that cache or shows the failed
 * state. Load-more appends the next page and turns pull-loading off once the rows reach the server
 * total.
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

public class FoundFragment extends Fragment {
	private View mMainView;
	/**
	 * The last page shown: a first-page load sets it to 1 and each successful load-more adds 1;
	 * the next load-more requests mPage + 1.
	 */
	private int mPage;
	/**
	 * The server total from the latest first-page result; pull-loading stays enabled while fewer
	 * rows than this are held.
	 */
	private int mTotalCount;
	/**
	 * Written by the worker after a successful first-page query and shown as the list's refresh
	 * time.
	 */
	private String mQueryTime;
	private XListView mFindListView;
	private LostFindAdapter mAdapter;
	private List<LostFound> mFindList;
	private NetWorksStateView mNetStateView;
	
	/**
	 * Message codes that the query runnable posts and CustomerHandler dispatches.
	 */
	private final int EVENT_FIND_OK = 1;
	private final int EVENT_FIND_ERROR = 2;
	private final int EVENT_MORE_FIND_OK = 3;
	private final int EVENT_MORE_FIND_ERROR = 4;
	/**
	 * The type value sent with every query from this fragment.
	 */
	private final int Found_Code  = 1;
	/**
	 * A no-argument Handler created during field initialisation, so it delivers on the looper of
	 * the thread that constructs the fragment.
	 */
	private CustomerHandler mHandler = new CustomerHandler(this);
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built and the first query started only once; later calls return the same
		// view with its rows intact.
		if(mMainView == null){
			mMainView = inflater.inflate(R.layout.swzl_fragment_find_lost,null);
			initView();
			initListener();
			startQueryFindThings();
		}
		return mMainView;
	}
	
	private void initView() {
		mFindListView = (XListView) mMainView.findViewById(R.id.find_lost_listview);
		mNetStateView = (NetWorksStateView) mMainView.findViewById(R.id.net_state_view);
		mNetStateView.findContentView(R.id.find_lost_listview);
		mFindList = new ArrayList<LostFound>();
		mAdapter = new LostFindAdapter(getActivity());
		mFindListView.setAdapter(mAdapter);
	}
	
	/**
	 * Runs after a failed first-page query: it warns when offline, then shows the cached page, or
	 * the failed state when nothing is cached.
	 */
	private void initData(){
		Activity activity = getActivity();
		if(activity != null){
			if(!NetworkUtils.isConnectivityActive(activity)){
				ToastUtils.showToast(activity, R.string.network_is_disconnected);
			}
			String datajson = PreferenceUtils.getString(activity, "DataCache", "findCache", null);
			if(StringUtils.isNullOrEmpty(datajson)){
				mNetStateView.showFailedStatus();
			}else{
				LostFound.LostFoundList data = GsonUtils.parseJson(datajson, LostFound.LostFoundList.class);
				// Replaying the cache through handlerFindThingsData writes the same JSON back and
				// resets mPage to 1.
				handlerFindThingsData(data);
			}
		}
		
	}
	
	private void initListener() {
		mNetStateView.setOnRetryListener(new RetryListener());
		mFindListView.setXListViewListener(new LoadDataListener());
	}
	
	public void startQueryFindThings() {
		Thread mThread = new Thread(new QueryFindThingsRunable(false));
		mThread.start();
		// Unlike refreshFindThings, this path also switches the state view to its loading state.
		mNetStateView.showRequestStatus();
	}
	
	public void refreshFindThings() {
		Thread mThread = new Thread(new QueryFindThingsRunable(false));
		mThread.start();
	}
	private void LoadMoreFindThings() {
		// The page number is fixed when the runnable is built, from mPage at that moment; with
		// mPage 2 this requests page 3.
		Thread mThread = new Thread(new QueryFindThingsRunable(true));
		mThread.start();
	}
	
	private void handlerFindThingsData(LostFound.LostFoundList data) {
		mPage = 1;
		mFindListView.stopRefresh();
		// Shows the time of the latest successful first-page query; for a cached replay that is
		// whatever mQueryTime already holds.
		mFindListView.setRefreshTime(mQueryTime);
		Activity activity = getActivity();
		if(activity != null){
			// Every first-page result, including an empty one, is saved so initData can replay it
			// after a later failure.
			PreferenceUtils.putString(activity, "DataCache", "findCache", GsonUtils.objectToJson(data));
			// A zero count shows the empty state and leaves mTotalCount and the adapter unchanged.
			if(data.count == 0){
				mNetStateView.showNothingStatus();
			}else{
				mTotalCount = data.count;
				// A non-zero count with no records keeps the existing rows; the failed state
				// appears only when the adapter is empty.
				if(data.data == null){
					if(mAdapter.getCount() == 0){
						mNetStateView.showFailedStatus();
					}
				}else{
					mFindList = data.data;
					mAdapter.refreshData(mFindList);
					// For example, with 10 of 25 rows load-more stays enabled; at 25 of 25 it is
					// disabled.
					mFindListView.setPullLoadEnable(mFindList.size() < mTotalCount);
					mNetStateView.showSuccessfulStatus();
				}
			}
		}
	}
	
	private void failedFindThingsData() {
		mFindListView.stopRefresh();
		initData();
	}
	
	private void hanlderLoadMore(LostFound.LostFoundList data) {
		// mPage advances even when the page carried no records.
		mPage++;
		mFindListView.stopLoadMore();
		if(data.data == null){
			if(mAdapter.getCount() == 0){
				mNetStateView.showFailedStatus();
			}
		}else{
			// Appends to the list that the last first-page load assigned, then hands that same
			// list to the adapter.
			mFindList.addAll(data.data);
			mAdapter.refreshData(mFindList);
			mFindListView.setPullLoadEnable(mFindList.size() < mTotalCount);
		}
	}
	
	private static class CustomerHandler extends Handler {
		private WeakReference<FoundFragment> mFragment;
		
		public CustomerHandler(FoundFragment fragment) {
			mFragment = new WeakReference<FoundFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// Through the weak reference the fragment can be collected while a request is in
			// flight; messages that arrive after that, or once it is detached, are dropped.
			FoundFragment fragment = mFragment.get();
			if(fragment == null || fragment.getActivity() == null){
				return;
			}else if(msg.what == fragment.EVENT_FIND_OK){
				fragment.handlerFindThingsData((LostFound.LostFoundList) msg.obj);
			}else if(msg.what == fragment.EVENT_MORE_FIND_OK){
				fragment.hanlderLoadMore((LostFound.LostFoundList) msg.obj);
			}else if(msg.what == fragment.EVENT_MORE_FIND_ERROR){
				// A failed load-more only ends the load-more state; mPage and the rows stay as
				// they were.
				fragment.mFindListView.stopLoadMore();
			}else if(msg.what == fragment.EVENT_FIND_ERROR){
				fragment.failedFindThingsData();
			}
		}
		
	}
	
	private class QueryFindThingsRunable implements Runnable {
		private QueryingLostListParams mParams;
		private boolean mIsMore;
		private int mQueryPage;
		
		public QueryFindThingsRunable(boolean isMore) {
			mIsMore =  isMore;
			// A first-page query always asks for page 1; a load-more asks for the page after
			// mPage.
			mQueryPage = isMore?(mPage + 1):1;
			
			mParams = new QueryingLostListParams();
			mParams.setPage(mQueryPage);
			mParams.setRow(Constants.ROW_NUM);
			mParams.setType(Found_Code);
		}

		@Override
		public void run() {
			// This runs on the worker thread; if the fragment has no activity, no request is made
			// and nothing is posted.
			Activity  activity = getActivity();
			if(activity != null){
				ZteSynHttpClient mClient = HttpClientFactory.buildSynHttpClient(activity);
				LostFound.LostFoundListData mResult = mClient.queryLostFoundList(mParams);
				Message msg;
				// A null result, a non-OK code and missing data all count as failure; mIsMore
				// decides which error code is posted.
				if(mResult == null || mResult.mResultCode != RequestResult.RESULT_OK || mResult.mData == null){
					msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_FIND_ERROR : EVENT_FIND_ERROR);
				}else{
					msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_FIND_OK : EVENT_FIND_OK,mResult.mData);
					if(!mIsMore){
						// Only first-page queries update the refresh time.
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
			// A retry starts again from page 1 and shows the loading state.
			startQueryFindThings();
		}
		
	}
	
	private class LoadDataListener implements XListView.IXListViewListener {

		@Override
		public void onRefresh() {
			refreshFindThings();
		}

		@Override
		public void onLoadMore() {
			LoadMoreFindThings();
		}
		
	}
}
