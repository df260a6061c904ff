/*
 * Shows a paged list of one schedule's classmates and opens a classmate's home page when a row is
 * tapped. Each query runs on a new worker thread through queryClassmate, which posts an event code
 * to CustomHandler, so results are applied on the main thread. A first query replaces the list,
 * and stopping a scroll on the last row fetches and appends the next page. While an append is in
 * flight, the footer view is attached and acts as a busy flag.
 */
package com.belnemex.officialapp.timetable.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Classmate;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.timetable.adapter.ClassmateListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ClassmateListActivity extends Activity{
	public static String KEY_SCHEDULE_ID = "scheduleId"; 
	
	private String mScheduleId;
	private int mCurrentPage;
	private int mTotalCount;
	private View mFooterView;
	private ImageView mBack;
	private ListView mClassmateListView;
	private ClassmateListAdapter mAdapter;
	private NetWorksStateView mNetStateView;
	private int mLastPostion;
	
	private List<Classmate> mClassmateList;
	
	/**
	 * The handler relies on this numbering: codes 1 and 2 belong to the first query, 3 and 4 to
	 * appends, and odd codes mean success.
	 */
	private final int EVENT_ClASSMATE_OK = 1;
	private final int EVENT_ClASSMATE_ERROR = 2;
	private final int EVENT_APPEND_OK = 3;
	private final int EVENT_APPEND_ERROR = 4;
	
	private CustomHandler mHandler = new CustomHandler(this);
	/**
	 * Holds the activity only weakly, so a reply that arrives after the activity is gone is
	 * dropped. It is created with the activity on the main thread, so replies are handled there.
	 */
	private static class CustomHandler extends Handler {
		private WeakReference<ClassmateListActivity> mActivtyRef;
		
		public CustomHandler(ClassmateListActivity activty){
			mActivtyRef = new WeakReference<ClassmateListActivity>(activty);
		}
		
		@Override
        public void handleMessage(Message msg) {
		    ClassmateListActivity activty = mActivtyRef.get();
        	if(activty != null){
                // For example, 4 is above 2 and 4 % 2 is 0, so it is a failed append. Error
                // messages carry no obj, and neither handler reads data on failure.
                if(msg.what <= activty.EVENT_ClASSMATE_ERROR){
                	activty.handleQueryingClassmate(msg.what % 2 == 1, 
                			(Classmate.ClassmateList) msg.obj);
                } else {
                	activty.handleAppendingClassmate(msg.what % 2 == 1, 
                			(Classmate.ClassmateList) msg.obj);
                }
        	}
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		mScheduleId = getIntent().getExtras().getString(KEY_SCHEDULE_ID);
		initView();
		initListener();
		
	    startQueryingClassmate(false);
	}
	
	private void initView(){
		setContentView(R.layout.activity_classmate_list);
		
		mFooterView = LayoutInflater.from(this).inflate(
				R.layout.layout_load_more_comment, null);
		mBack = (ImageView) findViewById(R.id.back_image);
		mClassmateListView = (ListView)findViewById(R.id.lv_classmate);
		mNetStateView = (NetWorksStateView)findViewById(R.id.net_state_view);
		mNetStateView.findContentView(R.id.lv_classmate);
		// The footer is present when the adapter is set and removed right after, because before
		// KitKat a ListView accepts footers later only if one was present at setAdapter.
		mClassmateListView.addFooterView(mFooterView);
		
		mAdapter = new ClassmateListAdapter(this, new ArrayList<Classmate>());
		mClassmateListView.setAdapter(mAdapter);
		
		mClassmateListView.removeFooterView(mFooterView);
		
	}
		
	private void initListener(){
		mBack.setOnClickListener(new ClickListener());
		mNetStateView.setOnRetryListener(new RetryListener());
		
		mClassmateListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Classmate classmate = (Classmate) mAdapter.getItem(position);
				if(classmate != null) {
		            Intent intent = new Intent();
		            intent.setClass(ClassmateListActivity.this,
		            		OthersHomepageActivity.class);
		            intent.putExtra("userid", classmate.userId);
		            startActivity(intent);
				}
			}
			
		});
		
		mClassmateListView.setOnScrollListener(new ScrollListener());
	}
	
	private void refreshClassmateList(){
		mAdapter.setData(mClassmateList);
	}
	
	private void loadMoreData() {
		// An attached footer means an append is already running, so a second scroll-end starts
		// nothing.
		int count = mClassmateListView.getFooterViewsCount();
		if(count == 0) {
			
			// For example, 20 rows shown of 25 fetches the next page, while 25 of 25 does nothing.
			if(mAdapter.getCount() < mTotalCount) {
				mClassmateListView.addFooterView(mFooterView);
				startQueryingClassmate(true);
			}
		}
	}
	
	/**
	 * On failure the previous list stays and only the failed status, with its retry, is shown.
	 */
	private void handleQueryingClassmate(boolean ok, Classmate.ClassmateList data) {
		if(ok) {
			if(data.count == 0) {
				mNetStateView.showNothingStatus();
			} else {
				mNetStateView.showSuccessfulStatus();
			}
			mCurrentPage = 1;
			mTotalCount = data.count;
			// A missing data array becomes an empty list so that later appends can add to it.
			mClassmateList = (data.data != null) ? data.data : new ArrayList<Classmate>();;
			
			refreshClassmateList();
		} else {
			mNetStateView.showFailedStatus();
		}
	}
	
	/**
	 * The page counter advances only when a reply holds rows, so an empty or failed page is asked
	 * for again next time.
	 */
	private void handleAppendingClassmate(boolean ok, Classmate.ClassmateList data) {
		if(ok && data.data != null && data.data.size() > 0) {
			mCurrentPage++; 
			mClassmateList.addAll(data.data);
			refreshClassmateList();
		}
		
		// Removed in every case; this clears the busy flag so the next scroll-end can load again.
		mClassmateListView.removeFooterView(mFooterView);
	}
	
	/**
	 * Runs on the worker thread and blocks on the HTTP call; an append asks for mCurrentPage + 1,
	 * e.g. page 3 after two pages are loaded.
	 */
	private void queryClassmate(boolean append) {
		ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(this);
		Classmate.ClassmateListData data = httpClient.queryClassmateList(
				mScheduleId, 
				(append ? mCurrentPage + 1 : 1), 
				Constants.ROW_NUM);
		Message msg;

		// A null reply or any code other than RESULT_OK becomes the error event, sent without
		// data.
		if(data != null && data.mResultCode == RequestResult.RESULT_OK) {
			msg = mHandler.obtainMessage((append ? EVENT_APPEND_OK : EVENT_ClASSMATE_OK) , 
					data.mData);
		} else {
			msg = mHandler.obtainMessage((append ? EVENT_APPEND_ERROR : EVENT_ClASSMATE_ERROR)  );
		}
		
		msg.sendToTarget();
	}
	
	private void startQueryingClassmate(boolean append) {
		Thread thread = new Thread(new ClassmateListRunnable(append));
		thread.start();
		
		// Only the first query switches the view to the request status; appends show progress
		// through the footer.
		if(!append) {
			mNetStateView.showRequestStatus();
		}
	}
	
	private class ClickListener implements View.OnClickListener{ 

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.back_image){
				finish();
		    }
	  }
	}
	
	private class ClassmateListRunnable implements Runnable{
		private boolean mIsAppend;
		
		public ClassmateListRunnable(boolean append) {
			mIsAppend = append;
		}
		
		@Override
		public void run() {
			queryClassmate(mIsAppend);
		}
	}
	
	private class RetryListener implements NetWorksStateView.OnRetryListener {

		@Override
		public void onClick() {
			startQueryingClassmate(false);
		}
		
	}
	
	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index of the last visible row, e.g. first 15 with 6 visible gives 20.
			mLastPostion = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == SCROLL_STATE_IDLE) {
				// For example, an adapter holding 21 classmates loads more when row 20 is visible
				// as scrolling stops.
				if(mLastPostion == mAdapter.getCount() - 1) {
					loadMoreData();
				}
			}
		}
	}
}
