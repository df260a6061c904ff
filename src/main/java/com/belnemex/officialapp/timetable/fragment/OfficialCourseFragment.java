/*
 * Lists official course schedules, filtered by the course-name text in the search field and
 * optionally by a day-of-week, period and week slot taken from the fragment arguments. Full
 * reloads run on new threads; they are started by view creation, each text edit, clearing the slot
 * label, and retry. Scrolling to the end appends further pages. Each full reload increments
 * mQueryGeneration. The worker copies that number into its reply through mWorkerGeneration, and
 * CustomHandler applies only replies that carry the current generation. Paging state, the filter
 * fields and mCourseList are read by the worker threads and written on the handler's thread.
 */
package com.belnemex.officialapp.timetable.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.http.data.Course.CourseList;
import com.belnemex.officialapp.common.http.data.Course.CourseListData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingCourseListParams;
import com.belnemex.officialapp.common.utils.NumeralConverter;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.NetWorksStateView.OnRetryListener;
import com.belnemex.officialapp.timetable.activities.CourseDetailsActivty;
import com.belnemex.officialapp.timetable.adapter.OfficialCourseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OfficialCourseFragment extends Fragment {

    private final int EVENT_COURSE_OK = 1;
    private final int EVENT_COURSE_ERROR = 2;
    private final int EVENT_APPEND_OK = 3;
    private final int EVENT_APPEND_ERROR = 4;

    private View mMainView;
    private EditText mSearchEditText;
    private TextView mTimeBucket;
    private ListView mListView;
    private NetWorksStateView mNetStateView;
  
    private OfficialCourseAdapter mAdapter;
    private View mFooterView;
    private CustomHandler mHandler = new CustomHandler(this);
    /**
     * Index of the last visible row; it starts at the int default of 0.
     */
    private int mLastPostion;
    
    /**
     * Slot filter. Only positive values are sent with a query, so 0 or -1 means the filter is
     * unset.
     */
    private int mBeginPeriod = 0;
    private int mSearchdayOfWeek = -1;
    private int mWeek = -1;
    private int mCurrentPage = 1;
    private int mTotalCount = 0;
    /**
     * Advanced by every full reload on the UI thread. Replies tagged with an older value are
     * dropped.
     */
    private int mQueryGeneration = 0;
    /**
     * Set by each worker thread in run() before synchronizeCourse. It must be set on any thread
     * that calls synchronizeCourse, because the value is unboxed into msg.arg1.
     */
    private final ThreadLocal<Integer> mWorkerGeneration = new ThreadLocal<Integer>();
    /**
     * Null until the first non-empty full reload. Appends need mTotalCount > 0, which is set in
     * the same branch, so addAll always finds a list.
     */
    private List<Course> mCourseList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.fragment_school_course, container, false);
            mFooterView = inflater.inflate(R.layout.layout_load_more, null);
            getDataFromArguments();
            initView();
            initLinstener();
            startQueryThread(null, false);
        }
        return mMainView;
    }

    private void getDataFromArguments() {
        Bundle bundle = getArguments();
        // getInt is called on the arguments without a null check, so the fragment needs an
        // arguments bundle. Missing keys become -1.
        mSearchdayOfWeek = bundle.getInt("dayOfWeek", -1);
        mBeginPeriod = bundle.getInt("index", -1);
        mWeek = bundle.getInt("week", -1);
    }

    private void initView() {
        mSearchEditText = (EditText) mMainView.findViewById(R.id.search_value);
        mTimeBucket = (TextView) mMainView.findViewById(R.id.time_bucket);
        mListView = (ListView) mMainView.findViewById(R.id.course_list);
        mNetStateView = (NetWorksStateView)mMainView.findViewById(R.id.net_state_view);
        mNetStateView.findContentView(R.id.course_list);
        String dayText = NumeralConverter.toChineseDayOfWeek(getActivity(), mSearchdayOfWeek);
        String periodText = NumeralConverter.toLowcaseChinese(mBeginPeriod);
        // The time label is shown only when both the day text and the period text are non-empty;
        // otherwise it is hidden.
        if (!StringUtils.isNullOrEmpty(dayText) && !StringUtils.isNullOrEmpty(periodText)) {
            String text = getActivity().getString(R.string.course_time, dayText, periodText);
            mTimeBucket.setText(text);
        } else {
            mTimeBucket.setVisibility(View.GONE);
        }
        mAdapter = new OfficialCourseAdapter(getActivity(), new ArrayList<Course>());
        // a footer has to be present when the adapter is set so it can be added later
        mListView.addFooterView(mFooterView);
        mListView.setAdapter(mAdapter);
        mListView.removeFooterView(mFooterView);
    }

    private void initLinstener() {
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Course course = (Course) mAdapter.getItem(position);
                Activity activity = getActivity();
                if (course != null && activity != null) {
                    Intent intent = new Intent(activity, CourseDetailsActivty.class);
                    intent.putExtra("scheduleId", course.scheduleId);
                    intent.putExtra("isCustom", false);
                    intent.putExtra("courseName", course.courseName);
                    startActivity(intent);
                }
            }

        });
        mNetStateView.setOnRetryListener(new RetryListener());
        // Tapping the label clears the whole slot filter, hides the label, and reloads with the
        // current search text.
        mTimeBucket.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mBeginPeriod = 0;
                mSearchdayOfWeek = -1;
                mWeek = -1;
                mTimeBucket.setVisibility(View.GONE);
                startQueryThread(mSearchEditText.getText().toString(), false);
            }
            
        });
        mListView.setOnScrollListener(new ScrollListener());
        // Every edit starts a new full query. Earlier queries are not cancelled; only the reply to
        // the latest one is applied.
        mSearchEditText.addTextChangedListener(new CustomerTextWatcher());
    }

    private void refresh() {
        mAdapter.setData(mCourseList);
    }

    private void handleQueryingCourseEvent(boolean successful, CourseList courses) {
        if (successful) {
            // A count of 0 shows the empty display but leaves the paging state, mCourseList and
            // the adapter's rows unchanged.
            if (courses.count == 0) {
                mNetStateView.showNothingStatus();
            } else {
            	mNetStateView.showSuccessfulStatus();
                mCurrentPage = 1;
                mTotalCount = courses.count;
                mCourseList = courses.data != null ? courses.data : new ArrayList<Course>();
                refresh();
            }
        } else {
            // On failure, both the failed display and the toast appear only while an activity is
            // attached.
            Activity activity = getActivity();
            if (activity != null) {
                mNetStateView.showFailedStatus();
                ToastUtils.showToast(activity, R.string.error_official_course);
            }
        }
    }

    private void handleAppendingEvent(boolean successful, CourseList courses) {
    	// The successful display is set for every append reply, whether the append succeeded or
    	// failed.
    	mNetStateView.showSuccessfulStatus();
        if (successful) {
            // Only a non-empty page advances mCurrentPage. The footer is removed in every case,
            // which lets loadMoreData start another append.
            if (courses.data != null && courses.data.size() > 0) {
                mCurrentPage++;
                mCourseList.addAll(courses.data);
                refresh();
            }
            mListView.removeFooterView(mFooterView);
        } else {
            mListView.removeFooterView(mFooterView);
        }
    }

    private void loadMoreData() {
        int viewCount = mListView.getFooterViewsCount();
        // No footer means no append is running, and more rows remain only while the adapter holds
        // fewer than mTotalCount.
        if (viewCount == 0 && mAdapter.getCount() < mTotalCount) {
            mListView.addFooterView(mFooterView);
            startQueryThread(mSearchEditText.getText().toString(), true);
        }
    }

    private void startQueryThread(String searchValue, boolean isAppended) {
        // Increment before the runnable is built, because the runnable copies mQueryGeneration
        // when it is constructed. Example: a generation-3 query is in flight and the user types;
        // the generation becomes 4, and the reply tagged 3 is ignored. Appends keep the current
        // generation.
        if (!isAppended) {
            mQueryGeneration++;
        }
        Thread thread = new Thread(new SchoolCourseRunnable(searchValue, isAppended));
        thread.start();
        if (!isAppended) {
           mNetStateView.showRequestStatus();
        }
    }

    private void synchronizeCourse(String searchValue, boolean isAppended) {
        Activity activity = getActivity();
        if (activity != null) {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(activity);
            QueryingCourseListParams params = new QueryingCourseListParams();
            // Appends ask for mCurrentPage + 1; full reloads ask for page 1.
            params.setPage(isAppended ? mCurrentPage + 1 : 1);
            params.setRow(Constants.ROW_NUM);
            // A null or empty search value sends no course-name filter.
            if (searchValue != null && searchValue.length() > 0) {
                params.setCourseName(searchValue);
            }
            if (mSearchdayOfWeek > 0) {
                params.setDayOfWeek(mSearchdayOfWeek);
            }
            // Begin and end are set to the same period, so the query covers a single period.
            if (mBeginPeriod > 0) {
                params.setBeginPeriod(mBeginPeriod);
                params.setEndPeriod(mBeginPeriod);
            }
            if (mWeek > 0) {
                params.setWeek(mWeek);
            }

            CourseListData result = client.queryCourseScheduleList(params);
            Message msg = null;
            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(isAppended ? EVENT_APPEND_OK : EVENT_COURSE_OK, result.mData);
            } else {
                msg = mHandler.obtainMessage(isAppended ? EVENT_APPEND_ERROR : EVENT_COURSE_ERROR);
            }
            msg.arg1 = mWorkerGeneration.get();
            msg.sendToTarget();
        }
    }

    private class CustomerTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {
		    startQueryThread(editable.toString(), false);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	
    }
    
    private class SchoolCourseRunnable implements Runnable {

        private String mSearchValue;
        private boolean mIsAppended = false;
        /**
         * The initializer runs during construction on the thread that calls startQueryThread, so
         * it captures the generation at that moment, not when the thread runs.
         */
        private final int mGeneration = mQueryGeneration;

        public SchoolCourseRunnable(String searchValue, boolean isAppended) {
            mSearchValue = searchValue;
            mIsAppended = isAppended;
        }

        @Override
        public void run() {
            mWorkerGeneration.set(mGeneration);
            synchronizeCourse(mSearchValue, mIsAppended);
        }

    }
    
    private class RetryListener implements OnRetryListener {
        
        @Override
        public void onClick() {
        	// Retry reloads with a null search value, so no name filter is sent even if the search
        	// field contains text.
        	startQueryThread(null, false);
        }

    }

    private class ScrollListener implements OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
            mLastPostion = first + visibleCount - 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mLastPostion == mAdapter.getCount() - 1) {
                loadMoreData();
            }
        }

    }

    private static class CustomHandler extends Handler {

        private WeakReference<OfficialCourseFragment> mfragmentRef;

        public CustomHandler(OfficialCourseFragment fragment) {
            mfragmentRef = new WeakReference<OfficialCourseFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            OfficialCourseFragment fragment = mfragmentRef.get();
            if (fragment != null) {
                // A stale full-reload reply is dropped entirely, so it cannot overwrite the
                // results of a newer search.
                if (msg.arg1 != fragment.mQueryGeneration) {
                    // A reply for an earlier search: only the load-more footer is cleared.
                    if (msg.what == fragment.EVENT_APPEND_OK || msg.what == fragment.EVENT_APPEND_ERROR) {
                        fragment.mListView.removeFooterView(fragment.mFooterView);
                    }
                } else if (msg.what == fragment.EVENT_COURSE_OK) {
                    fragment.handleQueryingCourseEvent(true, (CourseList)msg.obj);
                } else if (msg.what == fragment.EVENT_COURSE_ERROR) {
                    fragment.handleQueryingCourseEvent(false, null);
                } else if (msg.what == fragment.EVENT_APPEND_OK) {
                    fragment.handleAppendingEvent(true, (CourseList)msg.obj);
                } else if (msg.what == fragment.EVENT_APPEND_ERROR) {
                    fragment.handleAppendingEvent(false, null);
                }
            }
        }

    }

}
