/*
 * Shows the user's own courses as a paged list. Page 1 is loaded when the view is first built and
 * again when the add-course screen returns RESULT_OK; the next page is loaded when scrolling stops
 * on the last row while fewer rows are shown than the server's total. Each query runs on a new
 * thread through the synchronous HTTP client and posts an event to CustomHandler, which applies it
 * on the handler's thread. The handlers share mCurrentPage, mTotalCount and mCourseList. The
 * footer view also marks that an append is in progress.
 */
package com.belnemex.officialapp.timetable.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.http.data.Course.CourseList;
import com.belnemex.officialapp.common.http.data.Course.CourseListData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.timetable.activities.CourseDetailsActivty;
import com.belnemex.officialapp.timetable.activities.CustomCourseActivity;
import com.belnemex.officialapp.timetable.adapter.CustomCourseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CustomCourseFragment extends Fragment {

    /**
     * Message `what` codes that tell the handler whether a reply belongs to a full reload or to an
     * append, and whether it succeeded.
     */
    private final int EVENT_COURSE_OK = 1;
    private final int EVENT_COURSE_ERROR = 2;
    private final int EVENT_APPEND_OK = 3;
    private final int EVENT_APPEND_ERROR = 4;
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult. It is
     * compared with the request code, never with a message code, so sharing the value 1 with
     * EVENT_COURSE_OK is harmless.
     */
    private final int REQUEST_ADD_COURSE = 1;

    private View mMainView;
    private ListView mListView;
    private LinearLayout addCoureseLayout;
    private NetWorksStateView mNetStateView;

    private View mFooterView;
    private CustomCourseAdapter mAdapter;
    private CustomHandler mHandler = new CustomHandler(this);
    /**
     * Index of the last visible row, written by onScroll; it stays -1 until the first scroll
     * event.
     */
    private int mLastPostion = -1;

    /**
     * Last page applied to the list. A full reload sets it to 1 and each non-empty append adds 1,
     * so the next append asks for mCurrentPage + 1.
     */
    private int mCurrentPage = 1;
    /**
     * Total count reported by the last successful full reload; loadMoreData stops once the adapter
     * holds this many rows.
     */
    private int mTotalCount = 0;
    private List<Course> mCourseList = new ArrayList<Course>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new CustomCourseAdapter(getActivity(), new ArrayList<Course>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so a later call returns the same view without starting
        // another query.
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.fragment_customer_course, container, false);
            // The footer is inflated without a parent because the ListView attaches it itself.
            mFooterView = inflater.inflate(R.layout.layout_load_more, null);
            initView();
            initLinstener();
            startQueryThread(false);
        }
        return mMainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ADD_COURSE) {
            startQueryThread(false);
        }
    }

    private void initView() {
        mListView = (ListView) mMainView.findViewById(R.id.course_list);
        mNetStateView = (NetWorksStateView)mMainView.findViewById(R.id.net_state_view);
        mNetStateView.findContentView(R.id.course_list);
        // a footer has to be present when the adapter is set so it can be added later
        mListView.addFooterView(mFooterView);
        mListView.setAdapter(mAdapter);
        mListView.removeFooterView(mFooterView);
        addCoureseLayout = (LinearLayout) mMainView.findViewById(R.id.adding_course);
    }

    private void initLinstener() {
        mListView.setOnItemClickListener(new ItemClickListener());
        mListView.setOnScrollListener(new ScrollListener());
        addCoureseLayout.setOnClickListener(new ClickListener());
    }

    /**
     * A full reload also switches the state view to its loading display; an append shows progress
     * only through the footer, which the caller has already added.
     */
    private void startQueryThread(boolean isAppended) {
        Thread thread = new Thread(new QueryRunnable(isAppended));
        thread.start();
        if (!isAppended) {
            mNetStateView.showRequestStatus();
        }
    }

    private void loadMoreData() {
        // No footer means no append is running. For example, with a server total of 25 and 20 rows
        // shown, the footer is added and the next page is requested; at 25 rows nothing happens.
        int count = mListView.getFooterViewsCount();
        if (count == 0 && mAdapter.getCount() < mTotalCount) {
            mListView.addFooterView(mFooterView);
            startQueryThread(true);
        }
    }

    /**
     * Runs on the worker thread. If the fragment is no longer attached (no activity), no message
     * is sent.
     */
    private void queryCustomCourse(boolean isAppended) {
        Activity activity = getActivity();
        if (activity != null) {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(activity);
            // The page number is computed from mCurrentPage here, but mCurrentPage itself changes
            // only on the handler's thread after a successful append.
            CourseListData result = client.queryCustomerCourse(isAppended ? mCurrentPage + 1 : 1, Constants.ROW_NUM);
            Message msg = null;
            // A null result and a non-OK result code both become the error event; on success,
            // result.mData travels as msg.obj.
            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(isAppended ? EVENT_APPEND_OK : EVENT_COURSE_OK, result.mData);
            } else {
                msg = mHandler.obtainMessage(isAppended ? EVENT_APPEND_ERROR : EVENT_COURSE_ERROR);
            }
            msg.sendToTarget();
        }
    }

    private void refresh() {
        mAdapter.setData(mCourseList);
    }

    private void showAddCourseUI() {
        Intent intent = new Intent(getActivity(), CustomCourseActivity.class);
        startActivityForResult(intent, REQUEST_ADD_COURSE);
    }

    /**
     * A successful reload replaces the whole list and resets paging. A count of 0 selects the
     * empty display. A failure shows the failed display and a toast, the toast only while an
     * activity is attached.
     */
    private void handleQueryingCourseEvent(boolean successful, CourseList courses) {
        if (successful) {
        	if (courses.count == 0) {
		        mNetStateView.showNothingStatus();
		    } else {
		        mNetStateView.showSuccessfulStatus();
		    }
            mCurrentPage = 1;
            mTotalCount = courses.count;
            // A null data list becomes an empty list, so a later addAll in handleAppendingEvent
            // has a list to add to.
            mCourseList = courses.data != null ? courses.data : new ArrayList<Course>();
            refresh();
        } else {
            mNetStateView.showFailedStatus();
            Activity activity = getActivity();
            if (activity != null) {
                ToastUtils.showToast(activity, R.string.customer_course_null);
            }
        }
    }

    /**
     * Only a non-empty page advances mCurrentPage. The footer is removed in every case, which lets
     * loadMoreData start another append.
     */
    private void handleAppendingEvent(boolean successful, CourseList courses) {
        if (successful) {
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

    /**
     * Opens the details screen with the course's scheduleId and name, and isCustom set to true.
     */
    private class ItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Course course = (Course) mAdapter.getItem(position);
            if (course != null) {
                Intent intent = new Intent(getActivity(), CourseDetailsActivty.class);
                intent.putExtra("scheduleId", course.scheduleId);
                intent.putExtra("isCustom", true);
                intent.putExtra("courseName", course.courseName);
                startActivity(intent);
            }
        }

    }

    private class ClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.adding_course:
                    showAddCourseUI();
                    break;
            }
        }

    }

    /**
     * Example: with 20 rows, first = 12 and visibleCount = 8 give mLastPostion = 19 = getCount() -
     * 1, so loadMoreData runs once scrolling goes idle.
     */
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

    /**
     * Carries the reload/append flag onto the worker thread.
     */
    private class QueryRunnable implements Runnable {

        private boolean mIsAppended = false;

        public QueryRunnable(boolean isAppended) {
            mIsAppended = isAppended;
        }

        @Override
        public void run() {
            queryCustomCourse(mIsAppended);
        }

    }

    /**
     * Holds the fragment only through a WeakReference, so a queued message does not keep it
     * reachable. Messages that arrive after it is collected are dropped.
     */
    private static class CustomHandler extends Handler {

        private WeakReference<CustomCourseFragment> mFragementRef;

        public CustomHandler(CustomCourseFragment fragment) {
            mFragementRef = new WeakReference<CustomCourseFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomCourseFragment fragment = mFragementRef.get();
            if (fragment != null) {
                if (msg.what == fragment.EVENT_COURSE_OK) {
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
