/*
 * Collects a custom course's name, room, teacher, lecture span and week text from a form and two
 * choice dialogs, then submits it on a background thread. Confirm runs isLegalData, which both
 * validates the input and decides whether this submission repeats the last failed one, keeping the
 * same unique id if nothing changed. AddingRunnable copies the fields into request params when it
 * is built on the UI thread. On success the returned course is inserted into the local timetable
 * provider and the handler closes the activity with RESULT_OK. On failure the handler shows a
 * toast and marks the next submission as a retry.
 */
package com.belnemex.officialapp.timetable.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.AddingCustomCourseParams;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;
import com.belnemex.officialapp.timetable.dialog.LectureChoiceDialog;
import com.belnemex.officialapp.timetable.dialog.SelectWeekDialog;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class CustomCourseActivity extends Activity {

    private EditText mCourseNameView;
    private EditText mCourseRoomView;
    private EditText mCourseTeacher;
    private TextView mLectureNum;
    private TextView mWeekNumView;
    private ImageView mBackIamge;

    private Button mConfimBtn;
    private SelectWeekDialog mSelectWeekDialog;
    private LectureChoiceDialog mLectureChoiceDialog;
    private WeekNumConfirmListener mWeekNumConfirmListener;
    private LectrueNumConfirmListener mConfirmListener;
    private NetWorksStateView mNetStateView;



    private String mCourseName;
    private String mTeracherName;
    private String mCourseRoom;
    private String mWeekNumber;
    /**
     * Set only by the lecture dialog listener; 0 means nothing was chosen yet, and isLegalData
     * rejects a 0 in any of the three.
     */
    private int mDayofweek;
    private int mBeginPeriod;
    private int mEndPeriod;

    /**
     * Message codes sent from the worker thread and compared in CustomHandler.handleMessage.
     */
    private final int EVENT_SYN_ADD_COURSE_OK = 1;
    private final int EVENT_SYN_ADD_COURSE_ERROR = 2;

    /**
     * Unique id sent with each request; it is kept across a retry of unchanged data and replaced
     * with a fresh random UUID otherwise.
     */
    private String mUuid;
    /**
     * Set true only by the error branch of the handler, and cleared on success or when isLegalData
     * finds the data changed or no id exists.
     */
    private boolean mIsRetry = false;
    /**
     * The mF fields hold the values of the last validated submission, so the next validation can
     * tell whether a retry sends identical data.
     */
    private String mFCourseName;
    private String mFTeracherName;
    private String mFCourseRoom;
    private String mFWeekNumber;
    private int mFDayofweek;
    private int mFEndPeriod;
    private int mFBeginPeriod;

    private ClickListener mOnClickLinstener;
    /**
     * Created during field initialisation on the main thread, so the no-argument Handler binds to
     * the main looper and handleMessage runs there even though messages come from the worker
     * thread.
     */
    private CustomHandler mHandler = new CustomHandler(this);

    /**
     * Static with a WeakReference so queued messages do not keep the activity alive; if the
     * activity has been collected the message is dropped.
     */
    private static class CustomHandler extends Handler {

        private WeakReference<CustomCourseActivity> mActivityRef;

        public CustomHandler(CustomCourseActivity activity) {
            mActivityRef = new WeakReference<CustomCourseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomCourseActivity theActivity = mActivityRef.get();
            if (theActivity != null) {
                if (msg.what == theActivity.EVENT_SYN_ADD_COURSE_OK) {
                    theActivity.finishAddingProcess();
                } else if (msg.what == theActivity.EVENT_SYN_ADD_COURSE_ERROR) {
                    // Ends the request status with the same call as the success path, then the
                    // next confirm is flagged as a retry of this attempt.
                    theActivity.mNetStateView.showSuccessfulStatus();
                    ToastUtils.showToast(theActivity, R.string.error_add_course);
                    theActivity.mIsRetry = true;
                }
            }
        }
    }

    ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initLinstener();
    }

    @Override
    public void finish() {
        // Cancels any toast shown through ToastUtils before closing, on both the back button and
        // the success path.
        ToastUtils.cancelToast();
        super.finish();
    }

    private void initView() {
        setContentView(R.layout.activity_customer_course);
        mBackIamge = (ImageView) findViewById(R.id.back_image);
        mCourseNameView = (EditText) findViewById(R.id.course_name);
        mCourseRoomView = (EditText) findViewById(R.id.couse_classroom);
        mCourseTeacher = (EditText) findViewById(R.id.couse_teacher_name);
        mLectureNum = (TextView) findViewById(R.id.couse_lecture_num);
        mWeekNumView = (TextView) findViewById(R.id.couse_week_num);
        mConfimBtn = (Button) findViewById(R.id.confirm_button);
        mNetStateView = (NetWorksStateView) findViewById(R.id.net_state_view);
        mNetStateView.findContentView(R.id.content_layout);

        mLectureChoiceDialog = new LectureChoiceDialog(this);
        mSelectWeekDialog = new SelectWeekDialog(this);

    }

    private void initLinstener() {
        mOnClickLinstener = new ClickListener();
        mConfirmListener = new LectrueNumConfirmListener();
        mWeekNumConfirmListener = new WeekNumConfirmListener();
        mLectureNum.setOnClickListener(mOnClickLinstener);
        mWeekNumView.setOnClickListener(mOnClickLinstener);
        mBackIamge.setOnClickListener(mOnClickLinstener);
        mConfimBtn.setOnClickListener(mOnClickLinstener);
        mLectureChoiceDialog.setOnConfirmClikListener(mConfirmListener);
        mSelectWeekDialog.setOnConfirmClikListener(mWeekNumConfirmListener);

    }

    /**
     * Reached only from the handler on EVENT_SYN_ADD_COURSE_OK, after the course is already stored
     * locally.
     */
    private void finishAddingProcess() {
        mNetStateView.showSuccessfulStatus();
        setResult(RESULT_OK);
        SoftKeyboardUtils.hideSystemKeyBoard(this, mCourseNameView);
        mIsRetry = false;
        finish();
    }

    private void showLectureDialog() {
        mLectureChoiceDialog.show();
    }

    private void showSelectWeekNumDialog() {
        mSelectWeekDialog.show();
    }

    private void startAddingThread() {

        // On invalid input isLegalData has already shown a toast, and no request status or thread
        // is started.
        if (isLegalData()) {
            mNetStateView.showRequestStatus();
            // AddingRunnable is constructed here on the UI thread, so it copies the field values
            // before the thread runs and later edits do not change this request.
            Thread thread = new Thread(new AddingRunnable());
            thread.start();
        }

    }

    /**
     * Runs on the worker thread and blocks on the synchronous client. A null result or any non-OK
     * code becomes an error message. Otherwise the course is inserted into the provider on this
     * thread before the OK message is posted, so the activity finishes only after the local
     * insert.
     */
    private void addCustomCourse(AddingCustomCourseParams params) {
        ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(this);
        Message msg = null;
        Course.CourseData returnData = client.addCustomerCourse(params);
        if (returnData == null || returnData.mResultCode != RequestResult.RESULT_OK) {
            msg = mHandler.obtainMessage(EVENT_SYN_ADD_COURSE_ERROR);
        } else {
            Course course = returnData.mData;
            TimetableProviderMannager.getInstance(this).insertCourse(course);
            msg = mHandler.obtainMessage(EVENT_SYN_ADD_COURSE_OK);
        }
        msg.sendToTarget();

    }

    /**
     * Reads the three text fields into member fields and checks them in order. Only the first
     * failing check shows its toast and returns false.
     */
    private boolean isLegalData() {
        boolean isLegal = false;
        mCourseName = mCourseNameView.getText().toString();
        mTeracherName = mCourseTeacher.getText().toString();
        mCourseRoom = mCourseRoomView.getText().toString();
        if (mCourseName.isEmpty()) {
            ToastUtils.showToast(this, R.string.course_name_null);
        } else if (mCourseRoom.isEmpty()) {
            ToastUtils.showToast(this, R.string.course_room_null);
        } else if (mTeracherName.isEmpty()) {
            ToastUtils.showToast(this, R.string.course_teacher_null);
        } else if (mDayofweek == 0 || mEndPeriod == 0 || mBeginPeriod == 0) {
            ToastUtils.showToast(this, R.string.lectrue_num_null);
        } else if (mWeekNumber == null || mWeekNumber.isEmpty()) {
            ToastUtils.showToast(this, R.string.week_num_null);
        } else {

            // A new id is made when none exists or the previous attempt did not fail. Example:
            // first submit gets a new id; it fails, so mIsRetry is true; an unchanged second
            // submit keeps the id and sends retry true.
            if (StringUtils.isNullOrEmpty(mUuid) || !mIsRetry) {
                mIsRetry = false;
                mUuid = UUID.randomUUID().toString();
            }
            if (mIsRetry) {
                // If any field differs from the failed attempt, for example the room was edited,
                // the retry flag is cleared and a new id is generated.
                if (!mCourseName.equals(mFCourseName)
                        || !mTeracherName.equals(mFTeracherName)
                        || !mCourseRoom.equals(mFCourseRoom)
                        || mDayofweek != mFDayofweek
                        || mEndPeriod != mFEndPeriod
                        || mBeginPeriod != mFBeginPeriod
                        || !mWeekNumber.equals(mFWeekNumber)) {
                    mIsRetry = false;
                    mUuid = UUID.randomUUID().toString();
                }
            }
            // Recorded on every successful validation, so the next comparison is always against
            // the most recent submission.
            mFCourseName = mCourseName;
            mFTeracherName = mTeracherName;
            mFCourseRoom = mCourseRoom;
            mFDayofweek = mDayofweek;
            mFEndPeriod = mEndPeriod;
            mFBeginPeriod = mBeginPeriod;
            mFWeekNumber = mWeekNumber;
            isLegal = true;
        }
        return isLegal;
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_image:
                    SoftKeyboardUtils.hideSystemKeyBoard(CustomCourseActivity.this, mCourseNameView);
                    finish();
                    break;
                case R.id.couse_lecture_num:
                    showLectureDialog();
                    break;
                case R.id.couse_week_num:
                    showSelectWeekNumDialog();
                    break;
                case R.id.confirm_button:
                    startAddingThread();
                    break;

                default:
                    break;
            }
        }
    }

    private class LectrueNumConfirmListener implements LectureChoiceDialog.OnConfirmClickListener {

        @Override
        public void Onclick(String dayofWeek, int dayofWeekNumber, int beginLecture, int endLecture) {
            // Builds the label, e.g. day text D with periods 3 to 4 gives "D 3 - 4" plus the
            // lecture unit string; with 3 to 3 it gives "D 3" plus the unit.
            StringBuilder lectureContent = new StringBuilder();
            lectureContent.append(dayofWeek);
            // 拼接课程字符串
            lectureContent.append(" " + beginLecture);
            if (endLecture != beginLecture) {
                lectureContent.append(" - " + endLecture);
            }
            lectureContent.append(getString(R.string.unit_lecture));

            mLectureNum.setText(lectureContent);
            // Stores the numeric day from the dialog, not the displayed text, for validation and
            // the request.
            mDayofweek = dayofWeekNumber;
            mBeginPeriod = beginLecture;
            mEndPeriod = endLecture;

        }
    }

    private class WeekNumConfirmListener implements SelectWeekDialog.OnConfirmClickListener {

        @Override
        public void Onclick(String week) {
            mWeekNumView.setText(week
                    + getString(R.string.unit_week));
            // Keeps the raw week string without the unit suffix that the label shows.
            mWeekNumber = week;
        }

    }

    private class AddingRunnable implements Runnable {

        private AddingCustomCourseParams mParams = new AddingCustomCourseParams();

        private AddingRunnable() {
            mParams.setCourseName(mCourseName);
            mParams.setClassroom(mCourseRoom);
            mParams.setTeacher(mTeracherName);
            mParams.setWeek(mWeekNumber);
            mParams.setDayOfWeek(mDayofweek);
            mParams.setBeginPeriod(mBeginPeriod);
            mParams.setEndPeriod(mEndPeriod);
            // The retry flag and the id are sent together, matching the decision made in
            // isLegalData.
            mParams.setRetry(mIsRetry);
            mParams.setUniqueId(mUuid);
        }

        @Override
        public void run() {
            // Runs off the main thread; the result reaches the UI only through mHandler.
            addCustomCourse(mParams);

        }
    }

}
