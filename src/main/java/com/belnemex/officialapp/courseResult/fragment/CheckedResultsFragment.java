/*
 * Shows the course results of one semester, fetched off the main thread, with a per-semester cache
 * as fallback. `queryCourseResultData` records the current semester and starts a worker thread
 * that runs a synchronous HTTP query. The worker then posts a message tagged with the semester
 * code to a handler. The handler drops replies for any other semester. On success it renders the
 * list and stores its JSON in preferences. On failure it loads that stored JSON instead.
 * `onCreateView` must have run before a query starts, because the query uses the state view at
 * once.
 */
package com.belnemex.officialapp.courseResult.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.CourseResult;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.courseResult.activity.CheckedResultsActivity;
import com.belnemex.officialapp.courseResult.adapter.ResultAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class CheckedResultsFragment extends Fragment {
	/**
	 * Message `what` codes shared by the worker thread and `CustomerHandler`.
	 */
	private final int EVENT_RESULTS_OK = 1;
	private final int EVENT_RESULTS_ERROR = 2;
	private ListView mResultListView;
	private ResultAdapter mAdapter;
	private NetWorksStateView mNetState;
	private View mMainView;
	private ImageView mNoScore;
	/**
	 * The semester last requested. It filters replies and forms the cache key suffix.
	 */
	private String mCurrentSemerter;
	private List<CourseResult> mCourseResultList;
	/**
	 * The handler is created with the fragment, so it uses the creating thread's looper. It holds
	 * the fragment weakly, so a pending reply does not keep the fragment alive.
	 */
	private CustomerHandler mHandler = new CustomerHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated only once and reused on later calls, so the adapter and loaded rows
		// survive view re-creation.
		if (mMainView == null) {
			mMainView = inflater
					.inflate(R.layout.fragment_checked_result, null);
			initView();
			initListener();
		}
		return mMainView;
	}

	private void initView() {
		mResultListView = (ListView) mMainView
				.findViewById(R.id.checked_results_list);
		mNetState = (NetWorksStateView) mMainView
				.findViewById(R.id.net_state_view);
		mNetState.findContentView(R.id.checked_results_list);
		mNoScore = (ImageView) mMainView.findViewById(R.id.no_score);
		mAdapter = new ResultAdapter(getActivity());
		mResultListView.setAdapter(mAdapter);
	}

	private void initListener() {
		mNetState.setOnRetryListener(new retryQuery());
		mNoScore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The host activity must be a `CheckedResultsActivity`, or this cast throws a
				// `ClassCastException`.
				CheckedResultsActivity activity = (CheckedResultsActivity) getActivity();
				activity.getLastTermResults();
				noScoreVisibleGone(getActivity());
			}
		});
	}

	/**
	 * 加载缓存的成绩数据(当网络操作失败则调用)
	 */
	private void initData() {
		Activity activity = getActivity();
		if (activity != null) {
			// The toast only informs the user; the cache is read whether or not the device is
			// online.
			if (!NetworkUtils.isConnectivityActive(activity)) {
				ToastUtils.showToast(activity, R.string.network_is_disconnected);
			}
			// For example, semester code "S1" reads key "scoreCacheS1" from the "DataCache"
			// preferences, which is the key `handlerCourseResultData` writes.
			String datajson = PreferenceUtils.getString(activity, "DataCache",
					"scoreCache" + mCurrentSemerter, null);

			// With no cached JSON there is nothing to show, so the failed status (with retry) is
			// displayed.
			if (StringUtils.isNullOrEmpty(datajson)) {
				mNetState.showFailedStatus();
			} else {
				CourseResult.CourseResultList dataList = GsonUtils.parseJson(
						datajson, CourseResult.CourseResultList.class);
				handlerCourseResultData(dataList);
			}
		}
	}

	/**
	 * 点击重试
	 * 
	 */
	private class retryQuery implements NetWorksStateView.OnRetryListener {

		@Override
		public void onClick() {
			// Retry does nothing until a semester has been queried at least once.
			if (mCurrentSemerter != null) {
				queryCourseResultData(mCurrentSemerter);
			}
		}
	}

	public void queryCourseResultData(String semesterCode) {
		// This is set before the thread starts, so any still-running reply for an earlier semester
		// no longer matches and is dropped.
		mCurrentSemerter = semesterCode;
		Thread t = new Thread(new CourseResultDataRunnable(semesterCode));
		t.start();
		mNetState.showRequestStatus();
	}

	/**
	 * Runs on the worker thread. If the fragment is detached, no message is sent and the status
	 * view stays in its request state.
	 */
	private void stratQueryCourseResult(String semesterCode) {
		Activity activity = getActivity();
		if (activity != null) {
			ZteSynHttpClient client = HttpClientFactory
					.buildSynHttpClient(activity);
			CourseResult.CourseResultListData courseResultListData = client
					.queryCourseResult(semesterCode);
			Message msg;
			// A null response or any code other than `RESULT_OK` becomes an error message, which
			// leads to the cache fallback.
			if (courseResultListData != null
					&& courseResultListData.mResultCode == RequestResult.RESULT_OK) {
				msg = mHandler.obtainMessage(EVENT_RESULTS_OK,
						courseResultListData.mData);
			} else {
				msg = mHandler.obtainMessage(EVENT_RESULTS_ERROR);
			}
			// The reply carries its own semester code so the handler can compare it with
			// `mCurrentSemerter`.
			msg.getData().putString("semesterCode", semesterCode);
			msg.sendToTarget();
		}
	}

	private void noScoreVisibleGone(Context Context) {
		// 无成绩提示图片渐变消失
		Animation animViewGone = AnimationUtils.loadAnimation(Context,
				R.anim.anim_view_gone);
		// The fade runs only when the image is showing, so an already hidden image does not replay
		// it.
		if (mNoScore.getVisibility() != View.GONE) {
			mNoScore.startAnimation(animViewGone);
			mNoScore.setVisibility(View.GONE);
		}
	}

	private void handlerCourseResultData(CourseResult.CourseResultList dataList) {
		Activity activity = getActivity();
		if (activity != null) {
			mNetState.showSuccessfulStatus();
			// 成绩为空时，图片渐显
			Animation animViewVisible = AnimationUtils.loadAnimation(activity,
					R.anim.anim_view_visible);
			// The empty check uses the `count` field, not the size of `data`.
			if (dataList.count == 0) {
				mNoScore.startAnimation(animViewVisible);
				mNoScore.setVisibility(View.VISIBLE);
			} else {
				noScoreVisibleGone(activity);
			}
			mCourseResultList = dataList.data;
			mAdapter.refreshData(mCourseResultList);
			// Every rendered result is cached under the current semester, including empty ones and
			// data just loaded from the cache.
			PreferenceUtils.putString(activity, "DataCache", "scoreCache"
					+ mCurrentSemerter, GsonUtils.objectToJson(dataList));
		}
	}

	private class CourseResultDataRunnable implements Runnable {
		private String mSemesterCode;

		public CourseResultDataRunnable(String semesterCode) {
			mSemesterCode = semesterCode;
		}

		@Override
		public void run() {
			if (mSemesterCode != null) {
				stratQueryCourseResult(mSemesterCode);
			}
		}
	}

	private static class CustomerHandler extends Handler {
		private WeakReference<CheckedResultsFragment> mFrReference;

		public CustomerHandler(CheckedResultsFragment fr) {
			mFrReference = new WeakReference<CheckedResultsFragment>(fr);
		}

		@Override
		public void handleMessage(Message msg) {
			CheckedResultsFragment fr = mFrReference.get();
			// A reply for a semester other than the one last queried is dropped.
			if (fr != null
					&& msg.getData().getString("semesterCode")
							.equals(fr.mCurrentSemerter)) {
				if (msg.what == fr.EVENT_RESULTS_ERROR) {
					fr.initData();
				} else if (msg.what == fr.EVENT_RESULTS_OK) {
					// On success `obj` holds the response's `mData` list, not the whole response.
					CourseResult.CourseResultList dataList = (CourseResult.CourseResultList) msg.obj;
					if (dataList != null) {
						fr.handlerCourseResultData(dataList);
					}
				}
			}
		};
	}

}
