/*
 * Shows the user's own published lost-and-found entries in a pull-to-refresh, page-by-page list.
 * Each query runnable builds its page parameters when it is created, calls the synchronous HTTP
 * client on a worker thread, and posts a message to a handler. The handler sends the result to the
 * refresh, load-more or failure path on the main thread. mPage, mTotalCount, mFindList and
 * mQueryTime are shared across these steps. Successful first-page results are cached in
 * preferences and shown again when a later refresh fails.
 */
package com.belnemex.officialapp.lostThing.fragment;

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
import com.belnemex.officialapp.lostThing.activity.EditFindLostActvity;
import com.belnemex.officialapp.lostThing.adapter.MyPublishedAdpter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyPublishedFragment extends Fragment {
	
	private View mMainView;
	private NetWorksStateView mNetStateView;
	private XListView mFindListView;
	private List<LostFound> mFindList;
	private MyPublishedAdpter mAdapter;
    private String mQueryTime;
    
    /**
     * Last page loaded; a load-more asks for mPage + 1, and a full refresh resets it to 1.
     */
    private int mPage;
    /**
     * Total entry count from the last first-page response; pull-to-load stays enabled only while
     * fewer entries than this are loaded.
     */
    private int mTotalCount;
    private final int EVENT_FIND_OK = 1;
    private final int EVENT_FIND_ERROR = 2;
    private final int EVENT_MORE_FIND_OK = 3;
    private final int EVENT_MORE_FIND_ERROR = 4;
    /**
     * Created with the fragment, so the handler binds to the looper of the thread that constructs
     * the fragment.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);

    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept, so setup and the first query run once per fragment instance
		// and later calls return the same view.
		if(mMainView == null){
			mMainView = inflater.inflate(R.layout.swzl_fragment_find_lost, null);
			initView();
			initListener();
			startQueryFindThings();
		}
		return mMainView;
	}
	
	private void initView(){
		mFindListView = (XListView)mMainView.findViewById(R.id.find_lost_listview);
		mNetStateView = (NetWorksStateView)mMainView.findViewById(R.id.net_state_view);
		mNetStateView.findContentView(R.id.find_lost_listview);
		
		mFindList = new ArrayList<LostFound>();
		mAdapter = new MyPublishedAdpter(getActivity());
		mFindListView.setAdapter(mAdapter);
	}
	
    /**
     * Reloads page 1 without switching the state view to its request status; pull-to-refresh uses
     * this path.
     */
    public void refreshFindThings(){
    	Thread thread = new Thread(new QueryFindThingsRunable(false));
    	thread.start();
    }
	
	
	private void initListener(){
		mNetStateView.setOnRetryListener(new RetryListener());
		mFindListView.setOnItemClickListener(new ItemClick());
		mFindListView.setXListViewListener(new LoadDataListener());
	}
	
	/**
	 * Fallback after a failed first-page query: warns if offline, then redisplays the cached last
	 * successful result, or shows the failed status when no cache exists.
	 */
	private void initData(){
        Activity activity = getActivity();
        if (activity != null) {
            
            boolean isNetWorkConn = NetworkUtils.isConnectivityActive(activity);
            if (!isNetWorkConn) {
                ToastUtils.showToast(activity, R.string.network_is_disconnected);
            }
            
            String datajson = PreferenceUtils.getString(activity, "DataCache", "findCache", null);
            if (StringUtils.isNullOrEmpty(datajson)) {
                mNetStateView.showFailedStatus();
            } else {

                // The cast relies on the cache holding a LostFoundList, as written by
                // handlerFindThingsData.
                Object o = GsonUtils.parseJson(datajson, LostFound.LostFoundList.class);
                handlerFindThingsData((LostFound.LostFoundList) o);
            }
        }
    }
	
    private void startQueryFindThings() {
    	Thread thread = new Thread(new QueryFindThingsRunable(false));
    	thread.start();
    	// The request status can be set after starting the thread because the result arrives as a
    	// handler message, which cannot be handled until this main-thread call returns.
    	mNetStateView.showRequestStatus();
    }
    
    private void LoadMoreFindThings(){
    	Thread thread = new Thread(new QueryFindThingsRunable(true));
    	thread.start();
    }
    
    private void handlerFindThingsData(LostFound.LostFoundList data){
    	mPage = 1;
        mFindListView.stopRefresh();
        mFindListView.setRefreshTime(mQueryTime);
        Activity activity = getActivity();
        if(activity != null){
        	 PreferenceUtils.putString(activity, "DataCache", "findCache",
				     GsonUtils.objectToJson(data));
        	 // A zero count shows the empty status and leaves the adapter rows and mTotalCount as
        	 // they were.
        	 if(data.count == 0){
        		 mNetStateView.showNothingStatus();
        	 }else{//有数据
        		 mTotalCount = data.count;
        		 // A nonzero count with no rows keeps any rows already shown; the failed status
        		 // appears only when the adapter is empty.
        		 if(data.data == null){
        			 if(mAdapter.getCount() == 0){
        				 mNetStateView.showFailedStatus();
        			 }
        		 }else {
        			 // The list object from the response becomes the one that later load-more
        			 // pages are appended to.
        			 mFindList = data.data;
        			 mAdapter.refreshData(mFindList);
        			 // Example: with mTotalCount 25, 10 loaded rows keep pull-to-load enabled;
        			 // once 25 are loaded it is disabled.
        			 mFindListView.setPullLoadEnable(mFindList.size() >= mTotalCount ? false : true);
        			 mNetStateView.showSuccessfulStatus();
        		 }
        	 }
        }
    }
    
    private void failedFindThingsData(){
    	mFindListView.stopRefresh();
    	initData();
    }
    
    private void hanlderLoadMore(LostFound.LostFoundList data){
    	// mPage advances on every successful load-more response, whether or not it carried rows.
    	mPage ++;
    	mFindListView.stopLoadMore();
    	if(data.data == null){
			 if(mAdapter.getCount() == 0){
				 mNetStateView.showFailedStatus();
			 }
		 }else {
			 // New rows are appended, and completeness is judged against the total from the last
			 // refresh.
			 mFindList.addAll(data.data);
			 mAdapter.refreshData(mFindList);
			 mFindListView.setPullLoadEnable(mFindList.size() >= mTotalCount ? false : true);
		 }
    }
    
   private void startEditActivity(LostFound lostFound){
	   Activity activity = getActivity();
	   if(activity != null){
		   // The entry travels to the edit screen as a JSON string extra.
		   String dataJson = GsonUtils.objectToJson(lostFound);
		   Intent intent = new Intent(activity, EditFindLostActvity.class);
		   intent.putExtra("foundlostData", dataJson);
		   activity.startActivity(intent);
	   }
   }
	
	private class LoadDataListener implements XListView.IXListViewListener{
		@Override
		public void onRefresh() {
			refreshFindThings();
		}
		
		@Override
		public void onLoadMore() {
			LoadMoreFindThings();
		}
		
	}
	
	
	private class RetryListener implements NetWorksStateView.OnRetryListener{
		@Override
		public void onClick() {
			startQueryFindThings();
		}
	}
	
	private class ItemClick implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  Activity activity = getActivity();
	             if (activity != null) {
	                 // List positions include header views, so the header count is subtracted to
	                 // get the adapter index, and clicks on headers are ignored.
	                 int headerCount = mFindListView.getHeaderViewsCount();
	                 if (position >= headerCount) {
	                	 LostFound lostFound = mAdapter.getItem(position - headerCount);
	                	 if (lostFound != null) {
	                         startEditActivity(lostFound);
	                     }
	                 }
	             }
			
		}
		
	}

    private class QueryFindThingsRunable implements Runnable {
        private boolean mIsMore;
        private int mQueryPage;
        private QueryingLostListParams mParams;

        public QueryFindThingsRunable(boolean isMore) {
            mIsMore = isMore;
            // The page is fixed when the runnable is constructed on the calling thread; for
            // example, with mPage 2 a load-more requests page 3, and a refresh always requests
            // page 1.
            mQueryPage = mIsMore ? (mPage + 1) : 1;
            
            mParams = new QueryingLostListParams();
            mParams.setPage(mQueryPage);
            mParams.setRow(Constants.ROW_NUM);
        }

        @Override
        public void run() {
            Activity activity = getActivity();
            // If the fragment is no longer attached when the thread runs, no request is made and
            // no message is sent.
            if (activity != null) {
                ZteSynHttpClient client = HttpClientFactory
                        .buildSynHttpClient(activity);
                
                LostFound.LostFoundListData result = client.queryPrivateLostFound(mParams);
                Message msg;
                // A null result, a non-OK result code or null data all become the error event for
                // the matching mode.
                if (result != null && (result.mResultCode == RequestResult.RESULT_OK && result.mData != null)) {
                    msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_FIND_OK
                            : EVENT_FIND_OK, result.mData);
                    
                    if(!mIsMore){
                        // Only full refreshes record the request time, which handlerFindThingsData
                        // later shows as the refresh time.
                        mQueryTime = result.mRequestTime;
                    }
                } else {
                    msg = mHandler.obtainMessage(mIsMore ? EVENT_MORE_FIND_ERROR
                            : EVENT_FIND_ERROR);
                }
                msg.sendToTarget();
            }
        }
    }
    
    /**
     * Static, holding the fragment weakly, so queued messages do not keep a discarded fragment
     * alive.
     */
    private static class CustomerHandler extends Handler  {

        private WeakReference<MyPublishedFragment> mFragment;
        
        public CustomerHandler(MyPublishedFragment fragment){
            mFragment = new WeakReference<MyPublishedFragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
            MyPublishedFragment fragment = mFragment.get();
            // Messages that arrive after the fragment is collected or detached are dropped.
            if(fragment != null && fragment.getActivity() != null){
                if(msg.what == fragment.EVENT_FIND_OK){
                    fragment.handlerFindThingsData((LostFound.LostFoundList) msg.obj);
                }else if(msg.what == fragment.EVENT_MORE_FIND_OK){
                    fragment.hanlderLoadMore((LostFound.LostFoundList) msg.obj);
                }else if(msg.what == fragment.EVENT_MORE_FIND_ERROR){
                    // A failed load-more only stops the footer; mPage is unchanged, so the next
                    // attempt asks for the same page.
                    fragment.mFindListView.stopLoadMore();
                }else if(msg.what == fragment.EVENT_FIND_ERROR){
                    // A failed refresh stops the header and falls back to the cached data.
                    fragment.failedFindThingsData();
                }
            }
        }
        
    }
}
