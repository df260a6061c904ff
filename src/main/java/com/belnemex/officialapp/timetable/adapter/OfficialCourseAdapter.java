/*
 * Lists courses in rows that show the course's details and one button, labelled "add" or "delete"
 * by whether the local timetable store holds a row with the course's scheduleId. Adding inserts
 * the local row at once and flips the button, then a background thread calls the server. A failure
 * reply makes the handler remove that row and rebind. Deleting asks for confirmation and shows a
 * progress dialog, then a background thread calls the server and removes the local row only on
 * success. Worker threads report through a handler created on the thread that built the adapter,
 * which runs the dialog, toast and rebind work there.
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

/**
 * 课程表适配器
 */

public class OfficialCourseAdapter extends BaseAdapter {
    // ----------------------常量区--------------------
    private final int EVENT_ADD_COURSE_OK = 1;
    /**
     * Message codes handled by CustomHandler; the add-error message carries the failed Course in
     * obj so the local insert can be undone.
     */
    private final int EVENT_ADD_COURSE_ERROR = 2;
    private final int EVENT_DELETE_COURSE_OK = 3;
    private final int EVENT_DELETE_COURSE_ERROR = 4;
    // ----------------------变量区--------------------
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private List<Course> mData;
    /**
     * Non-null only while a delete request runs; showProgressDialog and cancelProgressDialog keep
     * it at one dialog at a time.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Bound to the Looper of the thread that runs the constructor, so handleMessage runs there
     * even when messages come from worker threads.
     */
    private CustomHandler mHandler;

    /**
     * The list is kept as given; getCount calls size() on it directly, so it must not be null.
     */
    public OfficialCourseAdapter(Context context, List<Course> data) {
       mContext = context;
       mData = data;
       this.mLayoutInflater  = LayoutInflater.from(mContext);
       mHandler = new CustomHandler(this);
    }

    @Override
    public int getCount() {
       // Unlike getItem, this has no null check.
       return mData.size();
    }

    @Override
    public Object getItem(int position) {
       // Returns null for a null list or an out-of-range position instead of throwing.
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
          // A row is inflated only when no recycled view is offered; recycled views already carry
          // their ViewHolder as the tag set in initView.
          convertView = initView();
       }
       ViewHolder viewHolder = (ViewHolder) convertView.getTag();
       // Both binding and listener setup rerun on every call, because a recycled row may have
       // shown another course before.
       fillData(viewHolder, mData.get(position));
       initViewListener(viewHolder, mData.get(position));
       return convertView;
    }
    /**
     * 刷新课表数据适配器
     * @param data
    */
    public void setData(List<Course> data) {
       // Stores the new list by reference and rebinds every visible row.
       mData = data;
       notifyDataSetChanged();
    }
    /**
     * 初始化view
     * @return
    */
    private View initView() {
       View convertView = mLayoutInflater.inflate(
                R.layout.adapter_current_course, null);
       ViewHolder viewHolder = new ViewHolder();
       viewHolder.mCourseName = (TextView) convertView
                .findViewById(R.id.course_name);
       viewHolder.mTeacher = (TextView) convertView
                .findViewById(R.id.course_teacher);
       viewHolder.mClassRoom = (TextView) convertView
                .findViewById(R.id.course_classroom);
       viewHolder.mLectureNum = (TextView) convertView
                .findViewById(R.id.lecture_num);
       viewHolder.mWeekNum = (TextView) convertView
                .findViewById(R.id.week_num);
       viewHolder.mStudentNum = (TextView) convertView
                .findViewById(R.id.student_num);
       viewHolder.mDeletingBtn = (Button) convertView
                .findViewById(R.id.delete_btn);
       // The holder is stored as the tag so getView can skip the findViewById lookups on reuse.
       convertView.setTag(viewHolder);
       return convertView;
    }
    /**
     * 填充数据
     * @param viewHolder
     * @param course
    */
    private void fillData(ViewHolder viewHolder, Course course) {
       // 课程名称
       viewHolder.mCourseName.setText(StringUtils
                .getLegalString(course.courseName));
       // 老师名称
       viewHolder.mTeacher.setText(mContext.getString(R.string.colon_teacher,
           StringUtils.getLegalString(course.teacherName)));
       // 教室
       viewHolder.mClassRoom.setText(mContext.getString(
           R.string.colon_classroom, StringUtils.getLegalString(course.room)));
       // 节次
       viewHolder.mLectureNum.setText(mContext.getString(
           R.string.colon_lecture_num, assembleLectureNum(course)));
       // 周次
       viewHolder.mWeekNum.setText(mContext.getString(R.string.colon_week_num,
           assembleWeekNum(course)));
       // 学生数
       viewHolder.mStudentNum.setText(mContext.getString(
           R.string.classmate_num,
           Integer.parseInt(course.studentCount == null ? "0" : course.studentCount)));
       // 添加或删除课表按钮名称
       Course addedCourse = TimetableProviderMannager.getInstance(mContext)
                .queryCourseByScheduleId(course.scheduleId);
       // No local row means the course is not in the timetable: the button reads "add" and is
       // marked selected, and onClick treats selected as "add". The store is queried on each bind.
       if (addedCourse == null) {
          viewHolder.mDeletingBtn.setText(R.string.add);
          viewHolder.mDeletingBtn.setSelected(true);
       } else {
          viewHolder.mDeletingBtn.setText(R.string.delete);
          viewHolder.mDeletingBtn.setSelected(false);
       }
    }
    /**
     * 事件监听
     * @param viewHolder
     * @param course
    */
    private void initViewListener(ViewHolder viewHolder, Course course) {
       // The listener reads the course back from the button's tag rather than from the parameter,
       // so it always acts on the course of the latest binding.
       viewHolder.mDeletingBtn.setTag(course);
       viewHolder.mDeletingBtn.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
             Course course = (Course) v.getTag();
             // Selected means "add", as set in fillData; otherwise the delete confirmation is
             // shown.
             if (v.isSelected()) {
                // 添加课表
                startAddingThread(course);
                // The button flips to "delete" at once, before the server answers. If the server
                // call fails, the local row is removed and the list rebinds to show "add" again.
                v.setSelected(false);
                ((Button) v).setText(R.string.delete);
             }else{
                //删除课表
                showDeleteDialog(course);
             }
          }
       });
    }
    /**
     * 组装周次数字
     * @param course
     * @return
    */
    private String assembleWeekNum(Course course) {
       StringBuilder builder = new StringBuilder();
       // weekOther wins whenever it is non-null; for example weekOther null and week "1-16" gives
       // "1-16" followed by the unit_week text.
       builder.append(course.weekOther == null ? course.week : course.weekOther);
       builder.append(mContext.getString(R.string.unit_week));
       return builder.toString();
    }
    /**
     * 星期与所在节次
     * @param course
     * @return
    */
    private String assembleLectureNum(Course course) {
       // Builds the day text from NumeralConverter, then "begin-end" and the unit_lecture text;
       // for example weekday "3", beginPeriod "1", endPeriod "2" gives the day text for 3, then
       // "1-2", then the unit. A null or non-numeric weekday makes parseInt throw.
       return NumeralConverter.toChineseDayOfWeek(mContext,
                Integer.parseInt(course.weekday))
                + course.beginPeriod
                + "-"
                + course.endPeriod
                + mContext.getString(R.string.unit_lecture);
    }

    /**
     * 添加课程
     * @param course
    */
    private void startAddingThread(Course course) {
       // 插入本地数据库
       TimetableProviderMannager.getInstance(mContext).insertCourse(course);
       // 网络操作在线程里面
       Thread thread = new Thread(new AddingCourseRunnable(course));
       // The local insert above runs first, on the caller's thread, so any rebind before the
       // server replies already finds the row and keeps showing "delete".
       thread.start();
    }
    /**
     * 删除课程
     * @param course
    */
    private void startDeletingThread(Course course) {
       // 弹出Dialog
       showProgressDialog(mContext.getString(R.string.tip_deleting_course));
       // 启动线程
       Thread thread = new Thread(new DeletingCourseRunnable(course));
       // The dialog opened here is closed by the handler on both delete outcomes.
       thread.start();
    }

    /**
     * 添加课程操作
     * @param course
    */
    private void addCourse(Course course) {
       // Runs on the worker thread; the synchronous client blocks that thread until the server
       // replies.
       ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
       JsonData.StringData result = client
                .addTimetableCourse(course.scheduleId);
       Message msg;
       // A null result is treated the same as a non-OK result code.
       if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
          msg = mHandler.obtainMessage(EVENT_ADD_COURSE_OK);
       } else {
          // The course goes with the message so the handler knows which local row to remove.
          msg = mHandler.obtainMessage(EVENT_ADD_COURSE_ERROR, course);
       }
       msg.sendToTarget();
    }
    /**
     * 删除课程操作
     * @param course
    */
    private void deleteCourse(Course course) {
       ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
       JsonData.StringData result = client.deleteTimetableCourse(course.scheduleId);
       Message msg;
       // The local row is removed only after the server confirms, and on the worker thread before
       // the OK message is sent, so the rebind that follows already sees it gone.
       if (result != null && result.mResultCode==RequestResult.RESULT_OK) {
          // 删除本地数据库
          TimetableProviderMannager.getInstance(mContext).deleteCourseByScheduleIds(
             course.scheduleId);
          msg = mHandler.obtainMessage(EVENT_DELETE_COURSE_OK, course);
       } else {
          // On failure the local row stays, so the button keeps showing "delete".
          msg = mHandler.obtainMessage(EVENT_DELETE_COURSE_ERROR);
       }
       msg.sendToTarget();
    }

    /**
     * 进度条弹出框
     * @param msg
    */
    private void showProgressDialog(String msg) {
       // A second call while a dialog is showing leaves the first dialog and its message
       // unchanged.
       if (mProgressDialog == null) {
          mProgressDialog = DialogBuilder.buildProgressDialog(
             mContext, mContext.getString(R.string.app_name),
             msg);
          mProgressDialog.show();
       }
    }
    /**
     * 取消进度条弹出框
    */
    private void cancelProgressDialog() {
       // Nulling the field lets the next delete open a new dialog.
       if (mProgressDialog != null) {
          mProgressDialog.cancel();
          mProgressDialog = null;
       }
    }

    //弹出确定删除课表Dialog
    private void showDeleteDialog(Course course) {
      // A new dialog is built for each tap; the delete only starts when its confirm callback
      // fires.
      DeleteDialog mDeleteDialog = new DeleteDialog(mContext);
      mDeleteDialog.setOnConfirmClikListener(new DeleteClickListener(course));
      mDeleteDialog.show();
    }

    /**
     * 确定删除按钮
    */
    private class DeleteClickListener implements DeleteDialog.OnConfirmClickListener{
       Course mCourse;
       public DeleteClickListener(Course course) {
          mCourse = course;
       }
      @Override
      public void Onclick() {
          // Runs only after the user confirms in the DeleteDialog.
          startDeletingThread(mCourse);
      }
    }

    // --------------------------------------------------------内部类>------------------------------------------------------------
    /**
     * 课程添加线程
    */
    private class AddingCourseRunnable implements Runnable {
       private Course mCourse;

       public AddingCourseRunnable(Course course) {
          mCourse = course;
       }

       @Override
       public void run() {
          addCourse(mCourse);
       }

    }
    /**
     * 课程删除线程
    */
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
     * 适配器Holder
    */
    private class ViewHolder {
       public TextView mCourseName, mTeacher, mClassRoom, mLectureNum,
                mWeekNum, mStudentNum;
       public Button mDeletingBtn;
    }
    /**
     * 弱引用Handler
    */
    private static class CustomHandler extends Handler {

       /**
        * A weak reference, so queued messages do not keep the adapter alive; once it is collected,
        * messages are ignored.
        */
       private WeakReference<OfficialCourseAdapter> mAdapterRef;

       public CustomHandler(OfficialCourseAdapter adapter) {
          mAdapterRef = new WeakReference<OfficialCourseAdapter>(adapter);
       }

       @Override
       public void handleMessage(Message msg) {
          OfficialCourseAdapter adapter = mAdapterRef.get();
          if (adapter != null) {
             // The event codes are instance fields, so they are read through the adapter instance
             // from this static class.
             if (msg.what == adapter.EVENT_ADD_COURSE_OK) {
                //加入课表
             } else if (msg.what == adapter.EVENT_ADD_COURSE_ERROR) {
                //加入课表错误
                Course failed = (Course) msg.obj;
                // Undoes the insert made by startAddingThread; after the rebind, fillData finds no
                // row and the button shows "add" again.
                TimetableProviderMannager.getInstance(adapter.mContext)
                         .deleteCourseByScheduleIds(failed.scheduleId);
                adapter.notifyDataSetChanged();
                ToastUtils.showToast(adapter.mContext, R.string.error_add_course);
             } else if (msg.what == adapter.EVENT_DELETE_COURSE_OK) {
                //删除课表成功
                adapter.cancelProgressDialog();
                // Rebinds so the deleted course's button changes back to "add".
                adapter.notifyDataSetChanged();
             } else if (msg.what == adapter.EVENT_DELETE_COURSE_ERROR) {
                // The dialog closes on failure too; the local row was kept, so no rebind is
                // needed.
                adapter.cancelProgressDialog();
                //删除课表失败
                ToastUtils.showToast(adapter.mContext, R.string.error_deleting_course);
             }
          }

       }

    }
}
