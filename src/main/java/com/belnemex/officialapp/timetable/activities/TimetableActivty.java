/*
 * Shows one week of a course timetable, keeps it in a local course store and syncs that store with
 * a server. Database reads and network calls run on short-lived background threads. Each thread
 * posts its result as a Message to CustomHandler, which routes it by event code to the matching
 * handle method on the thread that created the activity. mSelectedWeek is the week on screen and
 * mCurrentWeek is the week computed from the saved opening day. Changing either one means updating
 * the week picker, the view's start date and the label, and then querying again.
 */
package com.belnemex.officialapp.timetable.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.DateUtils;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;
import com.belnemex.officialapp.timetable.dialog.LapCoursePicker;
import com.belnemex.officialapp.timetable.dialog.WeekPicker;
import com.belnemex.officialapp.timetable.widget.TimetableView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 课表
 *
 */
public class TimetableActivty extends Activity{
	
	/**
	 * The handler routes by order and parity: codes up to EVENT_SYN_ERROR are sync results, codes
	 * up to EVENT_DELETE_ERROR are delete results, and an odd code means success. Renumbering
	 * these breaks that routing.
	 */
	private final int EVENT_SYN_OK = 1;
	private final int EVENT_SYN_ERROR = 2;
	private final int EVENT_DELETE_OK = 3;
	private final int EVENT_DELETE_ERROR = 4;
	private final int EVENT_QUERY_OK = 5;
	private final int EVENT_IMAGE_GONE = 6;
	
	/**
	 * Request code checked in onActivityResult; a matching RESULT_OK closes this screen too.
	 */
	private final int RESULT_PESONAL_HOMEPAGE = 1;
	/**
	 * How long the "no lesson" image stays visible before the timer hides it.
	 */
	private final int IMAGE_SHOW_DELAY_MILLIS = 5*1000;
	
	private RelativeLayout mLayout;
	private NetWorksStateView mNetStateView;
	private ClickListener mClickListener;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity.
	 */
	private CustomHandler mHandler = new CustomHandler(this);
	private ImageView mBackImage, mRefreshImage, mNoLessonImage;
	private TextView mWeekDisplay;
	private TimetableView mTimetableView;
	private WeekPicker mWeekPicker;
	private LapCoursePicker mLapCoursePicker;
	private DeleteDialog mDeleteDialog;
	private TimetableProviderMannager mManager;
	/**
	 * Courses of the selected week; replaced only when an EVENT_QUERY_OK for that week arrives.
	 */
	private List<Course> mCourseList = new ArrayList<Course>();
	
	/**
	 * mSelectedWeek is kept within 1..25 by calculateCurrentWeek; mCurrentWeek is not clamped and
	 * may lie outside that range.
	 */
	private int mSelectedWeek = 1;
	private int mCurrentWeek = 1;
	/**
	 * Fallback opening day, used until a stored or synced date is parsed successfully.
	 */
	private Date mOpeningDay = DateUtils.getBeginDayOfWeek();
	private Timer mTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reads the opening day saved by an earlier sync; if none is saved, both week fields stay
		// at 1.
		String openniDateStr = PreferenceUtils.getString(this, "login", "openingDay", null);
		calculateCurrentWeek(openniDateStr);
		
		// The order matters: initView needs the computed weeks, initListener needs the views, and
		// firstUpdateCourse needs mManager, which initView sets.
		initView();
        initListener();
        firstUpdateCourse();
        queryTimeTableLog();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Skips the local query while the state view is not in its success state, for example
		// while a sync or delete is showing request status.
		if (mNetStateView.isSuccuessState()) {
			startQueryingCourse();			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_PESONAL_HOMEPAGE && resultCode == RESULT_OK) {
			finish();
		}
	}
	
    @Override
    public void finish() {
    	// Cancels any pending toast so it does not outlive this screen.
    	ToastUtils.cancelToast();
    	super.finish();
    }
	
	private void initView() {
		setContentView(R.layout.activity_timetable);
		mLayout = (RelativeLayout) findViewById( R.id.timetable_layout);
		mBackImage = (ImageView) findViewById(R.id.back_image);
		mRefreshImage = (ImageView) findViewById(R.id.update_timetable);
		mWeekDisplay = (TextView) findViewById(R.id.current_week);
        mTimetableView = (TimetableView) findViewById(R.id.timetable_view);
        mNetStateView = (NetWorksStateView) findViewById(R.id.net_state_view);
        // Registers the timetable view as the content that the network state view manages.
        mNetStateView.findContentView(R.id.timetable_view);
        mNoLessonImage = (ImageView) findViewById(R.id.no_lesson_image);
        
        
        mWeekPicker = new WeekPicker(this);
        mLapCoursePicker = new LapCoursePicker(this);
        mDeleteDialog = new DeleteDialog(this);
        mDeleteDialog.setMessage(getString(R.string.refresh_course));
        
        // The picker, the view's week start and the label must all reflect the weeks computed
        // before this method runs.
        mWeekPicker.setCurrentWeek(mCurrentWeek);
        setTimetableWeek();
        selectedWeekTextChanged();
        
        mManager = TimetableProviderMannager.getInstance(this);
	}
	
	private void initListener() {
		mClickListener = new ClickListener();
		mBackImage.setOnClickListener(mClickListener);
		mRefreshImage.setOnClickListener(mClickListener);
		mWeekDisplay.setOnClickListener(mClickListener);
		mNoLessonImage.setOnClickListener(mClickListener);
		
		mTimetableView.setOnTableCellClickListener(new TableCellClickListener());
		mTimetableView.setOnCourseClickListener(new CourseClickListener());
		mTimetableView.setOnCourseDeleteListener(new CourseDeleteListener());
		
		mDeleteDialog.setOnConfirmClikListener(new ConfirmListener());
		mWeekPicker.setOnWeekSelectListener(new WeekPickerListener());
	}
	
	private void startQueryingCourse() {
		Thread thread = new Thread(new CourseListRunnable());
		thread.start();
	}
	
	private void calculateCurrentWeek(String openingDate) {
		try { 
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			if (openingDate != null) { 
				mOpeningDay = format.parse(openingDate);
				Date currentDate = new Date();
				// Whole weeks since the start of the opening day's week, plus one, using integer
				// division. For example, 20 days after that start gives 20/7 = 2, so week 3. Three
				// days before it gives -3/7 = 0 after truncation toward zero, which is still week
				// 1.
				mCurrentWeek = (int)((currentDate.getTime() - DateUtils.getBeginDayOfWeek(mOpeningDay).getTime())/(1000*60*60*24)/7) + 1;
				// Clamps only the displayed week to 1..25, so a term that has not started yet or
				// has already ended still opens on a valid week.
				if (mCurrentWeek <= 0) {
					mSelectedWeek = 1;
				} else if (mCurrentWeek > 25) {
					mSelectedWeek = 25;
				} else {
					mSelectedWeek = mCurrentWeek;					
				}
			}
		} catch (ParseException e) { 
			// On a parse failure, mOpeningDay and both week fields keep their previous values.
			Log.e("TimetableActivty", e.getMessage() + "");
		}
	}
	
	private void setTimetableWeek() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(DateUtils.getBeginDayOfWeek(mOpeningDay));
    	// Moves to the start of the selected week. For example, week 3 lands 14 days after the
    	// opening week's start.
    	calendar.add(Calendar.DATE, (mSelectedWeek - 1) * 7);
    	mTimetableView.setBeginDateOfWeek(calendar.getTime());
	}
	
	private void updateTimetable() {
		// Without connectivity, only a toast is shown and no thread is started.
		if (!NetworkUtils.isConnectivityActive(this)) {
			ToastUtils.showToast(this, R.string.network_is_disconnected);
			return;
		}
		
		// Shows the request status before starting the thread; handleSyncronizingEvent restores
		// the success status when the result arrives.
		mNetStateView.showRequestStatus();
		Thread thread = new Thread(new SyncronizingRunnable());
		thread.start();
	}
	
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Reuses an existing Timer or creates one, then schedules a single task. That task runs on the
	 * timer's thread, so it only posts EVENT_IMAGE_GONE to the handler and does not touch the view
	 * directly.
	 */
	private void startTimer(final Animation animViewGone) {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage(EVENT_IMAGE_GONE, animViewGone);
				msg.sendToTarget();
			}
		}, IMAGE_SHOW_DELAY_MILLIS);
	}
	
	private void noLessonImageGone(Animation animViewGone) {
		// Skips the animation if the image is already gone, so a late timer message does not
		// replay it.
		if (mNoLessonImage.getVisibility() != View.GONE) {
			mNoLessonImage.startAnimation(animViewGone);
			mNoLessonImage.setVisibility(View.GONE);
		}
	}
	
	private void hanlderSelectedTimetable() {
		Animation animViewVisible = AnimationUtils.loadAnimation(this, R.anim.anim_view_visible);
		Animation animViewGone = AnimationUtils.loadAnimation(this, R.anim.anim_view_gone);
		mTimetableView.setData(mCourseList);
		// An empty week shows the "no lesson" image. Cancelling the old timer first means the
		// image hides one full delay after the most recent empty result, not after an earlier one.
		if (mCourseList.size() == 0) { 
			mNoLessonImage.startAnimation(animViewVisible);
			mNoLessonImage.setVisibility(View.VISIBLE);
			stopTimer();
			startTimer(animViewGone);
		} else {
			noLessonImageGone(animViewGone);
		}
	}
	
	/**
	 * The no-lesson image passes -1 for both day and lecture index. Table cells pass their real
	 * position.
	 */
	private void intentAddingCourse(int dayOfWeek, int lectureIndex) {
		Intent intent = new Intent(TimetableActivty.this, AddingCourseActivity.class);
		intent.putExtra("dayOfWeek", dayOfWeek);
		intent.putExtra("index", lectureIndex);
		intent.putExtra("week", mSelectedWeek);
		startActivity(intent);
	}
	
    private void selectedWeekTextChanged() {
        // The label is marked selected only while the user is viewing a week other than the
        // current one.
        if (mSelectedWeek != mCurrentWeek) {
    		mWeekDisplay.setText(getString(R.string.not_current_weeks, mSelectedWeek));
    		mWeekDisplay.setSelected(true);
        } else {
    		mWeekDisplay.setText(getString(R.string.index_weeks, mSelectedWeek));
    		mWeekDisplay.setSelected(false);
        }
    }
    
    private void firstUpdateCourse() {
    	// Runs a full server sync only when the local store has no courses at all. This query runs
    	// on the calling thread.
    	List<Course> courseList = mManager.getAllCourse();
    	if (courseList.size() == 0) {
    		updateTimetable();
    	}
    }
    
    private void startDeletingProcess(Course course) {
		if (!NetworkUtils.isConnectivityActive(this)) {
			ToastUtils.showToast(this, R.string.network_is_disconnected);
			return;
		}
		
		mNetStateView.showRequestStatus();
		Thread thread = new Thread(new DeletingCourseRunnable(course));
		thread.start();
    }
	
	/**
	 * Runs on a background thread. A course with no stuId is removed through the timetable
	 * endpoint, and one with a stuId through the customer endpoint. The local row is deleted only
	 * after the server reports success; the matching alarms are removed later, on the handler's
	 * thread.
	 */
	private void deleteCourse(Course course) {
		ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(this);
		JsonData.StringData result;
		if (course.stuId == null) {
			result = client.deleteTimetableCourse(course.scheduleId);
			
		} else {
			result = client.deleteCustomerCourse(course.scheduleId);
		}

		Message msg;
		if (result == null || result.mResultCode != RequestResult.RESULT_OK) {
			msg = mHandler.obtainMessage(EVENT_DELETE_ERROR);
		}
		else {
			mManager.deleteCourseByScheduleIds(course.scheduleId);
			msg = mHandler.obtainMessage(EVENT_DELETE_OK, course);			
		}
		msg.sendToTarget();
	}
	
	/**
	 * openingDate comes from the opening-day request in syncronizeTimtable. When it is present,
	 * the date is stored and the weeks are recomputed. Then the picker, the view's dates and the
	 * label are refreshed, and the course list is queried again for the possibly changed selected
	 * week. The success status is restored in every case.
	 */
	private void handleSyncronizingEvent(boolean successful, String openingDate) {
		if (successful) {
			if (openingDate != null) {
				PreferenceUtils.putString(this, "login", "openingDay", openingDate);
				calculateCurrentWeek(openingDate);
				mWeekPicker.setCurrentWeek(mCurrentWeek);
				setTimetableWeek();
				selectedWeekTextChanged();
				startQueryingCourse();
			}
			mTimetableView.setData(mCourseList);
		} else {
			ToastUtils.showToast(this, R.string.error_update_course);
		}
		mNetStateView.showSuccessfulStatus();
	}

	
	/**
	 * On success the course is removed from the view, and the alarms for its scheduleId are
	 * removed from the store.
	 */
	private void handleDeletingEvent(boolean successful, Course course) {
		if (successful) {
			mTimetableView.deleteCourse(course);
			mManager.deleteAlramByScheduleIds(course.scheduleId);
		} else {
			ToastUtils.showToast(this, R.string.error_deleting_course);
		}
		mNetStateView.showSuccessfulStatus();
	}
	
	private void queryLocalCourse() {
		// Records the week being queried and sends it as arg1, so the handler can drop a result if
		// the user has picked another week in the meantime.
		int week = mSelectedWeek;
		List<Course> courseList = mManager.getCourseListByWeek(String.valueOf(week));
		// Replaces a null result with an empty list, so the handler shows the "no lesson" image
		// instead of failing.
		if (courseList == null) {
			courseList = new ArrayList<Course>();
		}
		
		Message msg = mHandler.obtainMessage(EVENT_QUERY_OK, week, 0, courseList);
		msg.sendToTarget();
	}
	
	/**
	 * Runs three requests in order: the opening day, a course refresh, and the course list. The
	 * first failure posts EVENT_SYN_ERROR and returns before the local store is touched. After all
	 * three succeed, every local course is replaced with the server list, the selected week is
	 * reloaded, and the opening date is passed on with EVENT_SYN_OK.
	 */
	private void syncronizeTimtable() {
		ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(this);
		JsonData.StringData result = client.queryOpeningDay();
		if (result == null || result.mResultCode != RequestResult.RESULT_OK) {
			Message msg = mHandler.obtainMessage(EVENT_SYN_ERROR);
			msg.sendToTarget();
			return;
		}
		
		JsonData.StringData refreshResult = client.refreshCourse();
		if (refreshResult == null || refreshResult.mResultCode != RequestResult.RESULT_OK) {
			Message msg = mHandler.obtainMessage(EVENT_SYN_ERROR);
			msg.sendToTarget();
			return;
		}
		
		Course.CourseListData courseResult = client.queryTimetableCourse();

		if (courseResult == null || courseResult.mResultCode != RequestResult.RESULT_OK) {
			Message msg = mHandler.obtainMessage(EVENT_SYN_ERROR);
			msg.sendToTarget();
			return;
		}
		
		TimetableProviderMannager dao = TimetableProviderMannager.getInstance(this);
		dao.deleteAllCourse();
		for(Course course: courseResult.mData.data) {
			dao.insertCourse(course);
		}
		queryLocalCourse();
		
		Message msg = mHandler.obtainMessage(EVENT_SYN_OK, result.mData);
		msg.sendToTarget();
	}
	
	private void queryTimeTableLog() {
		// Runs the course-log request in the background; its result is not used.
		Thread thread = new Thread(new QueryTimetableLogRunnable());
		thread.start();
	}
	
	private void showWeekPicker() {
        // Places the picker just below the week label by offsetting it by the status bar height
        // plus the label height.
        mWeekPicker.showAtLocation(mWeekDisplay, Gravity.TOP, 0, DensityUtils.getStateBarHeight(mWeekDisplay) + mWeekDisplay.getHeight() );
	}
	
	private void showDeleteDialog(Course course) {
		// Creates a new dialog for each delete so that its confirm listener is bound to this
		// course. The mDeleteDialog field stays the refresh dialog.
		DeleteDialog mDeleteDialog = new DeleteDialog(this);
		mDeleteDialog.setOnConfirmClikListener(new DeleteClickListener(course));
		mDeleteDialog.show();
	}
	
    /** 点击事件 */
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back_image:
				TimetableActivty.this.finish();
				break;
			case R.id.current_week:
				showWeekPicker();
				break;	
			// Asks for confirmation first; ConfirmListener starts the sync only after the user
			// confirms.
			case R.id.update_timetable:
				if (mDeleteDialog != null) {
					mDeleteDialog.show();
				}
				break;
			case R.id.no_lesson_image:
				intentAddingCourse(-1, -1);
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a finished
	 * activity alive. For example, what = 3 is at most EVENT_DELETE_ERROR and odd, so it becomes a
	 * successful delete.
	 */
	private static class CustomHandler extends Handler {
		private WeakReference<TimetableActivty> mActivityRef;
		
		public CustomHandler(TimetableActivty activity) {
			mActivityRef = new WeakReference<TimetableActivty>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			TimetableActivty activity = mActivityRef.get();
			if (activity == null) return;
			
			if(msg.what <= activity.EVENT_SYN_ERROR) {             
				 activity.handleSyncronizingEvent(msg.what%2 == 1, (String)msg.obj);
			} else if (msg.what <= activity.EVENT_DELETE_ERROR) {
				 activity.handleDeletingEvent(msg.what%2 == 1, (Course)msg.obj);
			} else if (msg.what == activity.EVENT_QUERY_OK) {
				// Applies a query result only if it is for the week currently selected.
				if (msg.arg1 == activity.mSelectedWeek) {
					activity.mCourseList = (List<Course>) msg.obj;
					activity.hanlderSelectedTimetable();
				}
			} else if (msg.what == activity.EVENT_IMAGE_GONE) {
				activity.noLessonImageGone((Animation)msg.obj);
			}
		}
	}
	
	private class CourseListRunnable implements Runnable {
		public CourseListRunnable() {}
		
		@Override
		public void run() {				
			queryLocalCourse();
		}
	}
	
	private class QueryTimetableLogRunnable implements Runnable {
		public QueryTimetableLogRunnable() {}
		
		@Override
		public void run() {				
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(TimetableActivty.this);
			client.updateCourseLog();
		}
	}
	
	private class SyncronizingRunnable implements Runnable {
		public SyncronizingRunnable() {}
		
		@Override
		public void run() {				
			syncronizeTimtable();
		}
	}
	
	private class DeletingCourseRunnable implements Runnable {
		private Course mCourse;
		public DeletingCourseRunnable(Course course) {
			mCourse = course;
		}
		
		@Override
		public void run() {				
			deleteCourse(mCourse);
		}
	}
	
	private class TableCellClickListener implements TimetableView.OnTableCellClickListener {
		@Override
		public void onClick(int dayOfWeek, int lectureIndex) {
			intentAddingCourse(dayOfWeek, lectureIndex);
		}
	}
	
	private class CourseClickListener implements TimetableView.OnCourseClickListener {
		@Override
		public void onClick(Course course) {
			// Looks up every course in the selected week with the same weekday and period range.
			// This query runs on the UI thread.
			List<Course> courseList = mManager.getCourseBySelection(String.valueOf(mSelectedWeek),  course.weekday, course.beginPeriod, course.endPeriod);
			if (courseList.size() < 1) {
				return;
			}
			if (courseList.size() > 1) {
				//显示多个课程选择界面
				mLapCoursePicker.showAtLocation(mLayout, Gravity.CENTER, 0, 0);
				mLapCoursePicker.refreshdata(courseList);
			} else {
				//直接跳转到详细界面
				Intent intent = new Intent(TimetableActivty.this, CourseDetailsActivty.class);
				intent.putExtra("scheduleId", course.scheduleId);
				// The course counts as custom when its stuId is non-null, which is the same test
				// deleteCourse uses to pick the endpoint.
				intent.putExtra("isCustom", (course.stuId == null ? false: true));
				intent.putExtra("courseName", course.courseName);
				startActivity(intent);
			}
			
		}
	}
	
	private class CourseDeleteListener implements TimetableView.OnCourseDeleteListener {
		@Override
		public void onDelete(Course course) {
			showDeleteDialog(course);
		}
	}
	
	private class WeekPickerListener implements WeekPicker.OnWeeKSelectListener {
		@Override
		public void onSelect(int position) {
			// The picker position is zero-based, so position 0 is week 1. The label and the view's
			// dates change before the new query starts.
			mSelectedWeek = position + 1;
	        selectedWeekTextChanged();
	        setTimetableWeek();
	        startQueryingCourse();
			
		}
	}
	
	private class ConfirmListener implements DeleteDialog.OnConfirmClickListener {
		@Override
		public void Onclick() {
			updateTimetable();
		}
	}
	
	private class DeleteClickListener implements DeleteDialog.OnConfirmClickListener {
		Course mCourse;
		public DeleteClickListener(Course course) {
			mCourse = course;
		}
		
		@Override
		public void Onclick() {
			startDeletingProcess(mCourse);
		}
	}

}
