/*
 * Lists courses with teacher, classroom, day and period range, and week span, and gives each row a
 * delete button. A click opens a confirm dialog. Confirming shows a progress dialog and starts a
 * thread that calls the server delete, removes the course from the local timetable store on
 * success and messages the main-thread handler. The handler closes the progress dialog and then
 * either drops the course from the adapter's list and redraws, or shows an error toast. The list
 * itself only changes on the main thread.
 */
package com.belnemex.officialapp.timetable.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.DialogBuilder;
import com.belnemex.officialapp.common.utils.NumeralConverter;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;

import java.lang.ref.WeakReference;
import java.util.List;

public class CustomCourseAdapter extends BaseAdapter {

    private Context mContext;
    private List<Course> mData;
    private LayoutInflater mLayoutInflater;

    /**
     * Holds at most one dialog. showProgressDialog creates it, and cancelProgressDialog clears it
     * when a delete result arrives.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Built in the constructor, so it runs on the Looper of the thread that creates the adapter.
     */
    private CustomHandler mHandler;

    /**
     * Result codes sent from the delete thread. They are not static, so the handler reads them
     * through the adapter instance.
     */
    private final int EVENT_DELETE_COURSE_OK = 1;
    private final int EVENT_DELETE_COURSE_ERROR = 2;

    public CustomCourseAdapter(Context context, List<Course> data) {
        mContext = context;
        mData = data;
        mLayoutInflater = LayoutInflater.from(mContext);

        mHandler = new CustomHandler(this);
    }

    @Override
    public int getCount() {
        // The list given to the constructor or to setData must not be null here.
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData != null && mData.size() > 0 && mData.size() > position ? mData
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = initView();
        }

        ViewHolder mHolder = (ViewHolder) convertView.getTag();
        fillData(mHolder, mData.get(position));
        // The listener and its tag are rebound on every bind, because a recycled row's button
        // would otherwise still point at the course it showed before.
        initViewListener(mHolder, mData.get(position));
        return convertView;
    }

    public void setData(List<Course> data) {
        mData = data;
        notifyDataSetChanged();
    }

    private View initView() {
        View convertView = mLayoutInflater.inflate(
                R.layout.adapter_custom_course, null);
        ViewHolder mHolder = new ViewHolder();
        mHolder.mCourseName = (TextView) convertView
                .findViewById(R.id.course_name);
        mHolder.mTeacher = (TextView) convertView
                .findViewById(R.id.course_teacher);
        mHolder.mClassRoom = (TextView) convertView
                .findViewById(R.id.course_classroom);
        mHolder.mLectureNum = (TextView) convertView
                .findViewById(R.id.lecture_num);
        mHolder.mWeekNum = (TextView) convertView.findViewById(R.id.week_num);
        mHolder.mDeletingBtn = (Button) convertView
                .findViewById(R.id.delete_btn);
        convertView.setTag(mHolder);
        return convertView;
    }

    private void fillData(ViewHolder mHolder, Course course) {
        mHolder.mCourseName.setText(StringUtils.getLegalString(course.courseName));
        mHolder.mTeacher.setText(mContext.getString(R.string.colon_teacher,
                        StringUtils.getLegalString(course.teacherName))
        );

        mHolder.mClassRoom.setText(mContext.getString(
                        R.string.colon_classroom, StringUtils.getLegalString(course.room))
        );

        mHolder.mLectureNum.setText(mContext.getString(
                R.string.colon_lecture_num, assembleLectureNum(course)));
        mHolder.mWeekNum.setText(mContext.getString(R.string.colon_week_num,
                assembleWeekNum(course)));
        // Resets the button to unselected on every bind, whatever state a recycled row left on it.
        mHolder.mDeletingBtn.setSelected(false);
    }

    private void initViewListener(ViewHolder mHolder, Course course) {
        // The click handler reads the course from this tag at click time, so the course is the one
        // most recently bound to this button.
        mHolder.mDeletingBtn.setTag(course);

        mHolder.mDeletingBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Course course = (Course) v.getTag();
                showDeleteDialog(course);
            }
        });
    }

    /**
     * A non-null weekOther replaces week, and the chosen value is followed by the unit_week
     * string. For example, week "1-16" with weekOther null gives "1-16" plus that unit.
     */
    private String assembleWeekNum(Course course) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(course.weekOther == null ? course.week : course.weekOther);
        sBuilder.append(mContext.getString(R.string.unit_week));
        return sBuilder.toString();
    }

    /**
     * weekday must be a decimal integer string, because Integer.parseInt throws
     * NumberFormatException otherwise. For weekday "3", beginPeriod 1 and endPeriod 2, the result
     * is the converted name for day 3, then "1-2", then the unit_lecture string.
     */
    private String assembleLectureNum(Course course) {
        return NumeralConverter.toChineseDayOfWeek(mContext,
                Integer.parseInt(course.weekday))
                + course.beginPeriod
                + "-"
                + course.endPeriod
                + mContext.getString(R.string.unit_lecture);
    }

    private class ViewHolder {
        public TextView mCourseName;
        public TextView mTeacher;
        public TextView mClassRoom;
        public TextView mLectureNum;
        public TextView mWeekNum;
        public Button mDeletingBtn;
    }

    /**
     * Runs on the main thread from the confirm dialog. The progress dialog is shown before the
     * thread starts, so it is already up when a result arrives to cancel it.
     */
    private void startDeletingThread(Course course) {
        showProgressDialog(mContext.getString(R.string.tip_deleting_course));
        Thread mThread = new Thread(new DeletingCourseRunnable(course));
        mThread.start();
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

    /**
     * Runs on the background thread. A null stuId sends the timetable delete request, otherwise
     * the custom-course one, and both are keyed by scheduleId. The local store is updated only
     * after a RESULT_OK reply. A null result or any other code is reported as an error.
     */
    private void deleteCourse(Course course) {
        ZteSynHttpClient client = HttpClientFactory
                .buildSynHttpClient(mContext);
        JsonData.StringData result;
        if (course.stuId == null) {
            result = client.deleteTimetableCourse(course.scheduleId);
        } else {
            result = client.deleteCustomerCourse(course.scheduleId);
        }

        Message msg;
        if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
            TimetableProviderMannager.getInstance(mContext)
                    .deleteCourseByScheduleIds(course.scheduleId);
            // The course travels as msg.obj, so the handler removes the same instance that was
            // deleted.
            msg = mHandler.obtainMessage(EVENT_DELETE_COURSE_OK, course);
        } else {
            msg = mHandler.obtainMessage(EVENT_DELETE_COURSE_ERROR);
        }
        msg.sendToTarget();
    }

    private void showProgressDialog(String message) {
        // If a dialog is already showing, a second call neither builds another dialog nor changes
        // the message.
        if (mProgressDialog == null) {
            mProgressDialog = DialogBuilder.buildProgressDialog(mContext,
                    mContext.getString(R.string.app_name), message);
            mProgressDialog.show();
        }
    }

    private void cancelProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Holds the course from the row whose button opened the dialog, and starts its deletion when
     * the user confirms.
     */
    private class DeleteClickListener implements DeleteDialog.OnConfirmClickListener {

        Course mCourse;

        public DeleteClickListener(Course course) {
            mCourse = course;
        }

        @Override
        public void Onclick() {
            startDeletingThread(mCourse);
        }
    }

    private void showDeleteDialog(Course course) {
        DeleteDialog mDeleteDialog = new DeleteDialog(mContext);
        mDeleteDialog.setOnConfirmClikListener(new DeleteClickListener(course));
        mDeleteDialog.show();
    }

    private static class CustomHandler extends Handler {
        private WeakReference<CustomCourseAdapter> mAdapterRef;

        public CustomHandler(CustomCourseAdapter adapter) {
            mAdapterRef = new WeakReference<CustomCourseAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomCourseAdapter mAdatper = mAdapterRef.get();
            if (mAdatper == null) {
                return;
            }
            // The progress dialog is closed for every message, before the outcome is handled.
            mAdatper.cancelProgressDialog();
            if (msg.what == mAdatper.EVENT_DELETE_COURSE_OK) {
                Course course = (Course) msg.obj;
                // List.remove(Object) drops the first element equal to the course. The list passed
                // in from outside is changed in place.
                mAdatper.mData.remove(course);
                mAdatper.notifyDataSetChanged();
            } else if (msg.what == mAdatper.EVENT_DELETE_COURSE_ERROR) {
                ToastUtils.showToast(mAdatper.mContext,
                        R.string.error_deleting_course);
            }
        }
    }

}
