/*
 * Shows one course as two tabs, a details fragment and a comment fragment, both given the
 * activity's intent extras, and lets the user delete the course. On start a worker thread looks
 * the schedule id up in the local timetable database, and the delete button appears only if the
 * course is found. Confirming the delete dialog starts another worker thread that asks the server
 * to remove the course. On success it also removes the local row. It then posts a result to
 * CustomHandler, which closes the screen or shows an error toast on the main thread.
 */
package com.belnemex.officialapp.timetable.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;
import com.belnemex.officialapp.timetable.fragment.CourseDetailsFragment;
import com.belnemex.officialapp.timetable.fragment.CousreCommentFragment;

import java.lang.ref.WeakReference;

public class CourseDetailsActivty extends Activity{
	private ImageView mBack,mDelete;
	private TextView mCouserDetails, mCourseName, mTeacherEvaluation;
	private View mCouserDetailsHighLightView,mTeacherEvaluationHighLightView;
	
	private ClickListener mListener;
	private DeleteDialog mDeleteDialog;
	
	private CourseDetailsFragment mCourseDetailsFragment;
	private CousreCommentFragment mTeacherEvalutionFragment;
	
	private String mScheduleId;
	/**
	 * Read from the isCustom extra; chooses which server delete call deleteCourse makes.
	 */
	private boolean mIsCustom;
	public static final String KEY_SCHEDULE_ID = "scheduleId";
	public static final String KEY_COURSE_NAME = "courseName";
	public static final String KEY_IS_CUSTOM = "isCustom";
	
	private final int EVENT_DELETE_COURSE_OK = 1;
	private final int EVENT_DELETE_COURSE_ERROR = 2;
	
	private CustomHandler mHandler = new CustomHandler(this);
	/**
	 * Holds the activity weakly so a delete reply arriving after it is gone is dropped; it is
	 * created on the main thread, so replies run there.
	 */
	private static class CustomHandler extends Handler {
		private WeakReference<CourseDetailsActivty> activityRef;
		
		public CustomHandler(CourseDetailsActivty activty){
			activityRef = new WeakReference<CourseDetailsActivty>(activty);
		}
		
        @Override
        public void handleMessage(Message msg) {
        	CourseDetailsActivty activity = activityRef.get();
        	if(activity != null) {
	        	// Success closes the screen since the course no longer exists; failure keeps it
	        	// open with a toast.
	        	if(msg.what == activity.EVENT_DELETE_COURSE_OK) {
	        		activity.finish();
	        	} else if(msg.what == activity.EVENT_DELETE_COURSE_ERROR) {
	        		ToastUtils.showToast(activity, R.string.error_deleting_course);
	        	}
        	}
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mScheduleId = getIntent().getExtras().getString(KEY_SCHEDULE_ID);
		mIsCustom = getIntent().getExtras().getBoolean(KEY_IS_CUSTOM);
		
		initView();
		initListener();
		
		queryMyTimeTable();
	}
	
	/**
	 * On ACTION_DOWN the comment fragment, while attached, sees the press first; if it consumes
	 * it, false is returned and the activity's own views never get that press.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if ( mTeacherEvalutionFragment.isAdded() && mTeacherEvalutionFragment.dispatchTouchEvent(ev))
            {
                return false;
            }
            else
                return super.dispatchTouchEvent(ev);
        }
        // Other actions take the usual path: the window's views first, then onTouchEvent if none
        // consumed the event.
        if ( getWindow().superDispatchTouchEvent(ev))
            return true;
        return onTouchEvent(ev);
    }
	
	/**
	 * Cancels any toast from this screen, such as the delete error, whether closing via back, the
	 * back image or a successful delete.
	 */
	@Override
	public void finish() {
		ToastUtils.cancelToast();
		super.finish();
	}
	
	private void initView(){
		setContentView(R.layout.activity_course_details);
		mBack = (ImageView) findViewById(R.id.back_image);
		mDelete = (ImageView) findViewById(R.id.delete_image);
		mCouserDetails = (TextView) findViewById(R.id.course_detail_textview);
		mCourseName = (TextView) findViewById(R.id.course_name);
		mCourseName.setText(getIntent().getExtras().getString(KEY_COURSE_NAME));
		mTeacherEvaluation = (TextView) findViewById(R.id.teacher_evaluation_textview);
		mCouserDetailsHighLightView = findViewById(R.id.highlight_course_detail);
		mTeacherEvaluationHighLightView = findViewById(R.id.highlight_teacher_evaluation);
		// Stays hidden until the background lookup in queryMyTimeTable finds the course locally.
		mDelete.setVisibility(View.GONE);
		// Each fragment is built once, and the same instance is reused on every tab switch.
		mCourseDetailsFragment = new CourseDetailsFragment();
		mCourseDetailsFragment.setArguments(getIntent().getExtras());
		mTeacherEvalutionFragment = new CousreCommentFragment();
		mTeacherEvalutionFragment.setArguments(getIntent().getExtras());
		// Starts on the details tab with the same selection states that selectCouseDetailsFragment
		// sets.
		mCouserDetails.setSelected(true);
		mCouserDetailsHighLightView.setSelected(true);
		mTeacherEvaluation.setSelected(false);
		mTeacherEvaluationHighLightView.setSelected(false);
		replaceFragment(mCourseDetailsFragment);	
		mDeleteDialog = new DeleteDialog(this);
		
	}
		
	private void initListener(){
		mListener = new ClickListener();
		mCouserDetails.setOnClickListener(mListener);
		mTeacherEvaluation.setOnClickListener(mListener);
		mBack.setOnClickListener(mListener);
		mDelete.setOnClickListener(mListener);
		mDeleteDialog.setOnConfirmClikListener(new DeleteClickListener());
	}
	private void replaceFragment(Fragment mFragment){
		// A fragment already added is skipped, so tapping the active tab commits no new
		// transaction.
		if(mFragment != null && !mFragment.isAdded()){
	    	FragmentManager framementManager = getFragmentManager();
	        FragmentTransaction fragmentTransaction = framementManager.beginTransaction();
	        fragmentTransaction.replace(R.id.fragment_container, mFragment);
	        fragmentTransaction.commit();
	    }
	}
	
	private void selectCouseDetailsFragment() {
		mCouserDetails.setSelected(true);
		mCouserDetailsHighLightView.setSelected(true);
		mTeacherEvaluation.setSelected(false);
		mTeacherEvaluationHighLightView.setSelected(false);
		replaceFragment(mCourseDetailsFragment);
	}
	
	private void selectTeacherEvalutionFragment() {
		mCouserDetails.setSelected(false);
		mCouserDetailsHighLightView.setSelected(false);
		mTeacherEvaluation.setSelected(true);
		mTeacherEvaluationHighLightView.setSelected(true);
		replaceFragment(mTeacherEvalutionFragment);
	}
	
	/**
	 * The database lookup runs off the main thread, and its result reaches the delete button
	 * through runOnUiThread.
	 */
	private void queryMyTimeTable() {
		Thread thread = new Thread(new queryMyTimeTableRunnable());
		thread.start();
	}
	
	/**
	 * Runs on a worker thread and blocks on the HTTP call.
	 */
	private void deleteCourse(){
		JsonData.StringData stringData;
		ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(this);
		if(!mIsCustom) {
			stringData = httpClient.deleteTimetableCourse(mScheduleId);
		} else {
			stringData = httpClient.deleteCustomerCourse(mScheduleId);
		}
		
		Message msg;
		// The local timetable row is deleted only after the server confirms. A null reply or any
		// other result code leaves local data as it was and reports the error.
		if(stringData != null && stringData.mResultCode == RequestResult.RESULT_OK) {
			TimetableProviderMannager.getInstance(this)
			.deleteCourseByScheduleIds(mScheduleId);
			msg = mHandler.obtainMessage(EVENT_DELETE_COURSE_OK);
		} else {
			msg = mHandler.obtainMessage(EVENT_DELETE_COURSE_ERROR);
		}
		msg.sendToTarget();
	}
	
	private class ClickListener implements View.OnClickListener{ 

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_image:finish();break;
			case R.id.delete_image:mDeleteDialog.show();break;
			case R.id.course_detail_textview:selectCouseDetailsFragment();break;
			case R.id.teacher_evaluation_textview:selectTeacherEvalutionFragment();break;
			default:break;
			}
		}
	}
	
	/**
	 * Each confirm starts a new worker thread running deleteCourse.
	 */
	private class DeleteClickListener implements DeleteDialog.OnConfirmClickListener{

		@Override
		public void Onclick() {
			Thread thread = new Thread(new DeletingCourseRunnable());
			thread.start();
		}
		
	} 

	private class queryMyTimeTableRunnable implements Runnable{
		@Override
		public void run() {
			// Runs on the worker thread; course is final so that the UI runnable can read it.
			final Course course = TimetableProviderMannager.getInstance(CourseDetailsActivty.this)
					.queryCourseByScheduleId(mScheduleId);
			
			//如果课程表中找到该课程，则显示删除键，否则隐藏
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(course != null){
		    			mDelete.setVisibility(View.VISIBLE);
					}else{
						mDelete.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	private class DeletingCourseRunnable implements Runnable{

		@Override
		public void run() {
			deleteCourse();
		}
		
	}
}
