/*
 * Lists make-up course results grouped by term in an expandable list whose groups all stay open. A
 * worker thread fetches the data synchronously on the first `onCreateView` and on each retry. It
 * posts the whole response to a handler on the fragment's creating thread. The handler shows the
 * failed status, or fills the adapter and expands every group. An empty result replaces the list
 * with a "no make-up" layout. Replies carry no tag, and nothing is cached.
 */
package com.belnemex.officialapp.courseResult.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.CourseResult;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.courseResult.adapter.MakeUpAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class MakeUpFragment extends Fragment {
	private final int EVENT_RESULTS_OK = 1;
	private final int EVENT_RESULTS_ERROR = 2;
	private View mMainView;
	private LinearLayout mNoMakeUpLayout;
	private NetWorksStateView mNetState;
	private ExpandableListView mCourseResultList;
	private MakeUpAdapter mAdapter;
	private List<CourseResult.ReturningCourseResultInTerm> mResultList;
	private CustomerHandler mHandler = new CustomerHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fetch runs only when the view is first inflated. Later calls reuse the view and do
		// not fetch again.
		if (mMainView == null) {
			mMainView = inflater.inflate(R.layout.frament_make_up, null);
			initView();
			initListener();
			queryMakeUpData();
		}
		return mMainView;
	}

	private void initView() {
		mCourseResultList = (ExpandableListView) mMainView
				.findViewById(R.id.make_up_course_list);
		mNoMakeUpLayout = (LinearLayout) mMainView
				.findViewById(R.id.no_make_up_layout);
		mNetState = (NetWorksStateView) mMainView
				.findViewById(R.id.net_state_view);
		mNetState.findContentView(R.id.make_up_course_list);
		mAdapter = new MakeUpAdapter(getActivity());
		mCourseResultList.setAdapter(mAdapter);
	}

	private void initListener() {
		mCourseResultList.setOnGroupClickListener(new GroupViewClick());
		mNetState.setOnRetryListener(new retryQuery());
	}

	private void queryMakeUpData() {
		Thread t = new Thread(new MakeUpDataRunnable());
		t.start();
		// These visibilities are reset because an earlier empty result hid the state view and
		// showed the no-make-up layout.
		mNoMakeUpLayout.setVisibility(View.GONE);
		mNetState.setVisibility(View.VISIBLE);
		mNetState.showRequestStatus();
	}

	private void stratQueryMakeUp() {
		Activity activity = getActivity();
		if (activity != null) {
			ZteSynHttpClient client = HttpClientFactory
					.buildSynHttpClient(activity);
			CourseResult.ReturningCourseResultListData returningCourseResultListData = client
					.queryReturningCourse();
			Message msg;
			if (returningCourseResultListData != null
					&& returningCourseResultListData.mResultCode == RequestResult.RESULT_OK) {
				// The whole response is passed, unlike the results fragment; the handler unwraps
				// `mData`.
				msg = mHandler.obtainMessage(EVENT_RESULTS_OK,
						returningCourseResultListData);
			} else {
				msg = mHandler.obtainMessage(EVENT_RESULTS_ERROR);
			}
			msg.sendToTarget();
		}
	}

	/**
	 * 点击重试
	 * 
	 */
	private class retryQuery implements NetWorksStateView.OnRetryListener {

		@Override
		public void onClick() {
			queryMakeUpData();
		}
	}

	private void handlerMakeUpData(List<CourseResult.ReturningCourseResultInTerm> dataList) {
		// Groups are expanded after `refreshData`, so `getGroupCount` reflects the new data. For
		// example, three terms give groups 0, 1 and 2, all expanded.
		if (dataList.size() != 0) {
			mResultList = dataList;
			mAdapter.refreshData(mResultList);
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				mCourseResultList.expandGroup(i);
			}
			mNetState.showSuccessfulStatus();
		} else {
			// On an empty list the whole state view is hidden rather than set to a status.
			mNetState.setVisibility(View.GONE);
			mNoMakeUpLayout.setVisibility(View.VISIBLE);
		}
	}

	// 拦截分组点击，使分组保持展开
	private class GroupViewClick implements ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {

			// Returning true consumes the click, so the list's default toggle never collapses the
			// groups expanded in `handlerMakeUpData`.
			return true;
		}

	}

	private class MakeUpDataRunnable implements Runnable {

		@Override
		public void run() {
			stratQueryMakeUp();
		}
	}

	private static class CustomerHandler extends Handler {
		private WeakReference<MakeUpFragment> mFrReference;

		public CustomerHandler(MakeUpFragment fr) {
			mFrReference = new WeakReference<MakeUpFragment>(fr);
		}

		@Override
		public void handleMessage(Message msg) {
			MakeUpFragment fr = mFrReference.get();
			// No request tag is checked, so replies from overlapping retries are all applied in
			// arrival order.
			if (fr != null) {
				if (msg.what == fr.EVENT_RESULTS_ERROR) {
					// There is no cache fallback here; the failed status is the only result of an
					// error.
					fr.mNetState.showFailedStatus();
				} else if (msg.what == fr.EVENT_RESULTS_OK) {
					CourseResult.ReturningCourseResultListData resultListData = (CourseResult.ReturningCourseResultListData) msg.obj;
					if (resultListData != null) {
						fr.handlerMakeUpData(resultListData.mData);
					}
				}
			}
		};
	}
}
