/*
 * Shows the details of one timetable course, identified by the schedule id and custom flag passed
 * in the fragment arguments. queryData starts four background threads: course detail (local
 * provider first, then HTTP), classmates (non-custom courses only), the stored alarm, and whether
 * the course is in the user's own local timetable. Each worker sends a Message or posts a Runnable
 * to CustomHandler, which routes results by event code to the handle methods that update the
 * views. A classmate result starts a further avatar-download thread that fills mHeadList, then
 * fillheadImage. Returning from the alarm screen with RESULT_OK re-reads the alarm, and the
 * network retry button re-runs every query.
 */
package com.belnemex.officialapp.timetable.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Classmate;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.NetworkImageLoader;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.timetable.activities.AlramSettingActivity;
import com.belnemex.officialapp.timetable.activities.ClassmateListActivity;
import com.belnemex.officialapp.timetable.activities.OthersHomepageActivity;
import com.belnemex.officialapp.timetable.data.Alram;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CourseDetailsFragment extends Fragment {
	/** 获取课程详情成功 **/
	private final int EVENT_COURSE_DETAIL_OK = 1;

	/** 获取课程详情失败 **/
	private final int EVENT_COURSE_DETAIL_ERROR = 2;

	/** 获取同班同学列表成功 **/
	private final int EVENT_ClASSMATE_LIST_OK = 3;

	/** 获取同班同学列表失败 **/
	private final int EVENT_ClASSMATE_LIST_ERROR = 4;

	/** 查询到闹钟提醒 **/
	private final int EVENT_ALRAM_OK = 5;

	/** 没有闹钟提醒 **/
	private final int EVENT_ALRAM_ERROR = 6;

	/** 头像下载完成 **/
	private final int EVENT_DOWNLOAD_OK = 7;

	/** 修改提醒的请求码 **/
	private final int RESULT_ALRAM = 1;

	/**
	 * Inflated only once and kept across view recreation, so onCreateView runs initView, the
	 * listeners and queryData just the first time.
	 */
	private View mMainView;
	/** 课程id **/
	private String mScheduleId;
	/** 课程是否是自定义的课程 **/
	private boolean mIsCustom;
	/** 课程详情 */
	private Course mCourseDetail;
	/**
	 * Alarm read from the local provider for this schedule; null means no reminder, which
	 * fillAlramData shows as the "off" text.
	 */
	private Alram mAlram;
	/** 同班同学列表 **/
	private List<Classmate> mClassmateList;
	/** 同班同学区域 **/
	private LinearLayout mClassmateArea;
	private TextView mName;
	private TextView mRoom;
	private TextView mTeacher;
	private TextView mLectureNumber;
	private TextView mWeekNumber;
	private TextView mTime;
	private TextView mAlramView;
	/**
	 * Row holding the alarm; queryMyTimeTable shows it only when the course exists in the user's
	 * local timetable and hides it otherwise.
	 */
	private LinearLayout mAlramShowView;
	/** 更多同班同学布局 **/
	private LinearLayout mMoreClassmateLayout;
	/** 闹铃布局 **/
	private LinearLayout mAlarmLayout;
	/** 网络状态显示控件 **/
	private NetWorksStateView mNetStateView;
	/** 更多同班同学人数 **/
	private TextView mMoreClassmateNumber;
	/** 点击监听器 **/
	private clickListener mListener;
	/** 第一个头像 **/
	private CircleImageView mClassmateHead1;
	/** 第二个头像 **/
	private CircleImageView mClassmateHead2;
	/** 第三个头像 **/
	private CircleImageView mClassmateHead3;
	/** 第四个头像 **/
	private CircleImageView mClassmateHead4;

	/**
	 * The event codes must stay in their current order, because handleMessage dispatches by
	 * ranges: 1–2 detail, 3–4 classmates, 5–6 alarm, 7 download.
	 */
	private CustomHandler mHandler = new CustomHandler(this);
	/**key为用户userId，value为头像存储路径**/
	private HashMap<String, String> mHeadList = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments carrying "scheduleId"; a missing "isCustom" reads as false, so the
		// course is treated as a normal one.
		mScheduleId = getArguments().getString("scheduleId");
		mIsCustom = getArguments().getBoolean("isCustom");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On later calls the saved view is returned as is, without querying again.
		if (mMainView == null) {
			mMainView = inflater.inflate(R.layout.fragment_course_details,
					container, false);
			initView();
			initLinstener();
			queryData();
		}
		return mMainView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_ALRAM:// 修改闹钟提醒
			// Only a confirmed change re-reads the alarm; a cancelled edit leaves the shown
			// reminder untouched.
			if (resultCode == Activity.RESULT_OK)
				queryAlram();
			break;
		}
	}

	private void initView() {
		mName = (TextView) mMainView.findViewById(R.id.tv_course_name);
		mRoom = (TextView) mMainView.findViewById(R.id.tv_course_room);
		mTeacher = (TextView) mMainView.findViewById(R.id.tv_course_teacher);
		mLectureNumber = (TextView) mMainView
				.findViewById(R.id.tv_lecture_number);
		mWeekNumber = (TextView) mMainView.findViewById(R.id.tv_week_number);
		mTime = (TextView) mMainView.findViewById(R.id.tv_time);
		mAlramView = (TextView) mMainView.findViewById(R.id.tv_alarm);
		mAlramShowView = (LinearLayout) mMainView.findViewById(R.id.alram_view);
		mMoreClassmateLayout = (LinearLayout) mMainView
				.findViewById(R.id.classmate_layout);
		mAlarmLayout = (LinearLayout) mMainView.findViewById(R.id.alram_layout);
		mNetStateView = (NetWorksStateView) mMainView
				.findViewById(R.id.net_state_view);
		mNetStateView.findContentView(R.id.course_detail_scrollview);
		mClassmateArea = (LinearLayout) mMainView
				.findViewById(R.id.classmate_area);
		mMoreClassmateNumber = (TextView) mMainView
				.findViewById(R.id.more_classmate_number);
		mClassmateHead1 = (CircleImageView) mMainView
				.findViewById(R.id.icon_classmate1);
		mClassmateHead2 = (CircleImageView) mMainView
				.findViewById(R.id.icon_classmate2);
		mClassmateHead3 = (CircleImageView) mMainView
				.findViewById(R.id.icon_classmate3);
		mClassmateHead4 = (CircleImageView) mMainView
				.findViewById(R.id.icon_classmate4);
		// 判断是否是自定义课表，是的话隐藏同班同学区域
		mClassmateArea.setVisibility(mIsCustom ? View.GONE : View.VISIBLE);
		// The "+N" counter stays hidden until addClassmateHead learns there are more than four
		// classmates.
		mMoreClassmateNumber.setVisibility(View.GONE);
	}

	private void initLinstener() {
		mListener = new clickListener();
		mMoreClassmateLayout.setOnClickListener(mListener);
		mNetStateView.setOnRetryListener(new RetryListener());
		mAlarmLayout.setOnClickListener(mListener);
		mClassmateHead1.setOnClickListener(mListener);
		mClassmateHead2.setOnClickListener(mListener);
		mClassmateHead3.setOnClickListener(mListener);
		mClassmateHead4.setOnClickListener(mListener);
	}

	/**
	 * 点击监听器
	 *
	 */
	private class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.classmate_layout:// 更多同班同学
				showMoreClassMateUI();
				break;
			case R.id.icon_classmate1:// 第一个头像
				// A head view is visible only when the list has an entry at that index (see
				// addClassmateHead), so each visible head maps to index 0–3.
				showClassmateDetail(mClassmateList.get(0));
				break;
			case R.id.icon_classmate2:// 第二个头像
				showClassmateDetail(mClassmateList.get(1));
				break;
			case R.id.icon_classmate3:// 第三个头像
				showClassmateDetail(mClassmateList.get(2));
				break;
			case R.id.icon_classmate4:// 第四个头像
				showClassmateDetail(mClassmateList.get(3));
				break;
			case R.id.alram_layout:// 闹铃提醒
				showAlarmSettingUI();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 启动加载数据
	 */
	private void queryData() {
		// Detail first, because startQueryingDetail also switches the state view to its requesting
		// state.
		startQueryingDetail();
		startQueryingClassmate();
		queryAlram();
		queryMyTimeTable();
	}

	private void fillData() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		String[] weeks = activity.getResources().getStringArray(
				R.array.week_name_list_monday);
		// Runs only from the EVENT_COURSE_DETAIL_OK branch, after mCourseDetail has been set from
		// the message.
		mName.setText(mCourseDetail.courseName);
		mRoom.setText(mCourseDetail.room);
		mTeacher.setText(mCourseDetail.teacherName);
		// weekday is a 1-based string index into the weeks array. Example: weekday "3",
		// beginPeriod 3, endPeriod 4 gives weeks[2] + " 3-4" + the unit_lecture text.
		if (mCourseDetail.weekday != null)
			mLectureNumber.setText(weeks[Integer.parseInt(mCourseDetail.weekday)-1] + " "
					+ mCourseDetail.beginPeriod + "-" + mCourseDetail.endPeriod
					+ activity.getString(R.string.unit_lecture));
		String weekText;
		// A non-empty weekOther takes precedence over week; either one is followed by the
		// unit_week text.
		if (mCourseDetail.weekOther != null && !mCourseDetail.weekOther.isEmpty())
			weekText = mCourseDetail.weekOther + activity.getString(R.string.unit_week);
		else
			weekText = mCourseDetail.week + activity.getString(R.string.unit_week);
		mWeekNumber.setText(weekText);
		// The "unknown time" text is used only when both times are null.
		if (mCourseDetail.beginTime == null && mCourseDetail.endTime == null)
			mTime.setText(activity.getString(R.string.unkown_time));
		else
			mTime.setText(mCourseDetail.beginTime + "~" + mCourseDetail.endTime);
	}

	/**
	 * 添加同班同学头像
	 */
	private void addClassmateHead(int count) {
		// Visibility follows the list, which holds at most the four entries requested, while count
		// is the total reported by the server.
		mClassmateHead1.setVisibility(mClassmateList.size() > 0 ? View.VISIBLE : View.GONE);
		mClassmateHead2.setVisibility(mClassmateList.size() > 1 ? View.VISIBLE : View.GONE);
		mClassmateHead3.setVisibility(mClassmateList.size() > 2 ? View.VISIBLE : View.GONE);
		mClassmateHead4.setVisibility(mClassmateList.size() > 3 ? View.VISIBLE : View.GONE);
		// Example: count 10 shows "+6"; count 1005 means more than 1000 hidden classmates, so the
		// ellipsis text replaces the number.
		if (count > 4) {
			mMoreClassmateNumber.setVisibility(View.VISIBLE);
			mMoreClassmateNumber.setText("+" + (count-4));
			if(count > 1004)// 人数过多时显示省略号
				mMoreClassmateNumber.setText(getString(R.string.ellipsis));
		}
		// Avatars are fetched only after the heads have been laid out, so fillheadImage can
		// measure each view.
		downloadHeadImage();
	}

	/**
	 * 显示同班同学详情
	 */
	private void showClassmateDetail(Classmate classmate) {
		Intent intent = new Intent(getActivity(), OthersHomepageActivity.class);
		intent.putExtra("userid", classmate.userId);
		startActivity(intent);
	}

	private void fillAlramData() {

		Activity activity = getActivity();
		if (activity == null)
			return;

		if(mAlram != null){
			try{
				// The stored alarmDate has the form "yyyy-MM-dd HH:mm" and only its hour and
				// minute part is shown. If parsing fails, the exception is caught and the previous
				// text stays.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
				Date date =sdf.parse(mAlram.alramDate);
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.CHINA);
				mAlramView.setText(sdf2.format(date));
				mAlramView.setSelected(true);
			}catch(Exception e){}
		}else{
			mAlramView.setText(activity.getString(R.string.alarm_off));
			mAlramView.setSelected(false);
		}
	}

	/**
	 * 文本提示
	 *
	 * @param strResId
	 */
	private void toastText(int strResId) {
		Activity activity = getActivity();
		if (activity != null) {
			ToastUtils.showToast(activity, strResId);
		}
	}

	/**
	 * 显示修改提醒界面
	 */
	private void showAlarmSettingUI(){
		Intent intent = new Intent(getActivity(), AlramSettingActivity.class);
		intent.putExtra(AlramSettingActivity.KEY_SCHEDULE_ID, mScheduleId);
		// Passes the schedule id and the course begin time taken from the loaded detail; the
		// result comes back to onActivityResult under RESULT_ALRAM.
		intent.putExtra(AlramSettingActivity.KEY_BEIGIN_TIME, mCourseDetail.beginTime);
		startActivityForResult(intent, RESULT_ALRAM);
	}

	/**
	 * 显示更多同班同学界面
	 */
	private void showMoreClassMateUI() {
		Intent intent = new Intent(getActivity(), ClassmateListActivity.class);
		intent.putExtra(ClassmateListActivity.KEY_SCHEDULE_ID, mScheduleId);
		startActivity(intent);
	}

	/**
	 * 查询自己课程表
	 */
	private void queryMyTimeTable(){
		// Runs the provider lookup off the calling thread; the view change is posted back through
		// mHandler.
		Thread th = new Thread(new queryMyTimeTableRunnable());
		th.start();
	}

	/**
	 * 查询自己课程表
	 */
	private class queryMyTimeTableRunnable implements Runnable{

		@Override
		public void run() {
			Activity activity = getActivity();
			if (activity != null) {
				Course course = TimetableProviderMannager.getInstance(
						activity).queryCourseByScheduleId(mScheduleId);

				// Computed on the worker thread, but applied in a Runnable posted to mHandler so
				// the view is touched on the handler's thread.
				final int visibility = course != null ? View.VISIBLE : View.GONE;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAlramShowView.setVisibility(visibility);
					}
				});
			}
		}

	}

	/**
	 * 查询课程详情
	 */
	private void queryCourseDetail() {
		Activity activity = getActivity();
		if (activity != null) {
			// A course found in the local provider is used directly; the network is called only
			// when it is absent.
			Course courseDetail = TimetableProviderMannager.getInstance(
					activity).queryCourseByScheduleId(mScheduleId);

			if (courseDetail != null){
				Message msg = mHandler.obtainMessage(EVENT_COURSE_DETAIL_OK, courseDetail);
				msg.sendToTarget();
			}else{
				ZteSynHttpClient synHttpClient = HttpClientFactory
						.buildSynHttpClient(activity);
				Course.CourseData data;
				// Custom courses and normal courses are fetched through different client calls
				// with the same schedule id.
				if (mIsCustom)
					data = synHttpClient.queryCustomScheduleById(mScheduleId);
				else
					data = synHttpClient.queryCourseDetail(mScheduleId);
				Message msg;
				// Success needs a non-null response, RESULT_OK and non-null data; anything else
				// sends the error event without an object.
				if (data != null && data.mResultCode == RequestResult.RESULT_OK
						&& data.mData != null)
					msg = mHandler.obtainMessage(EVENT_COURSE_DETAIL_OK, data.mData);
					else
						msg = mHandler.obtainMessage(EVENT_COURSE_DETAIL_ERROR);
				msg.sendToTarget();
			}
		}
	}

	/**
	 * 查询同班同学列表
	 */
	private void queryClassmate() {
		Activity activity = getActivity();
		if (activity != null) {
			// 只有不是自定义的课程的时候才会同步同班同学
			if (!mIsCustom) {
				ZteSynHttpClient synHttpClient = HttpClientFactory
						.buildSynHttpClient(activity);
				// Called with 1 and 4, which matches the four head views this screen can show.
				Classmate.ClassmateListData listData = synHttpClient.queryClassmateList(
						mScheduleId, 1, 4);
				Message msg;

				// The OK message may still carry null data; handleClassmateEvent checks for that
				// before using it.
				if (listData != null
						&& listData.mResultCode == RequestResult.RESULT_OK)
					msg = mHandler.obtainMessage(EVENT_ClASSMATE_LIST_OK, listData.mData);
				else
					msg = mHandler.obtainMessage(EVENT_ClASSMATE_LIST_ERROR);
				msg.sendToTarget();
			}
		}
	}

	/**
	 * 开始查询课程详情
	 */
	private void startQueryingDetail() {
		new Thread(new CourseDetailRunnable()).start();
		// Set right after the thread starts; the result reaches the handler later and switches the
		// state view to success or failure.
		mNetStateView.showRequestStatus();
	}

	/**
	 * 开始查询同班同学列表
	 */
	private void startQueryingClassmate() {
		new Thread(new ClassmateListRunnable()).start();
	}

    /**
     * 异步查询闹钟提醒
     */
    private void queryAlram(){
    	new Thread(new QueryAlramRunnable()).start();
    }

	/**
	 * 把头像放到对应的view上
	 */
	private void putImageInView(int index, CircleImageView view) {
		// An index past the list leaves the view unchanged, as does a classmate with no downloaded
		// path.
		if (index < mClassmateList.size()) {
			String path = mHeadList.get(mClassmateList.get(index).userId);
			if (path != null && !path.isEmpty()) {
				// Decoded to the view's measured width and height.
				Bitmap headImage = ImageLoader.loadBitmapImage(
						path,
						DensityUtils.getMeasurWidth(view),
						DensityUtils.getMeasurHeigt(view),
						true);
				view.setImageBitmap(headImage);
			}
		}
	}

	/**
	 * 填充头像
	 */
	private void fillheadImage() {
		putImageInView(0, mClassmateHead1);
		putImageInView(1, mClassmateHead2);
		putImageInView(2, mClassmateHead3);
		putImageInView(3, mClassmateHead4);
	}

	/**
	 * 开始下载头像
	 */
	private void downloadHeadImage() {
		Thread th = new Thread(new DownLoadHeadImageRunnable());
		th.start();
	}

	/**
	 * 同步下载
	 */
	private void synchronizedDownLoad() {
		// Downloads run one after another; each file is named by userId inside the head-image
		// cache directory, and a null path leaves no entry.
		for (Classmate classmate : mClassmateList) {
			//获取用户id和头像地址
			String userId = classmate.userId;
			String url = classmate.logoPath;
			if (url != null && ! url.isEmpty()) {
				//构建本地文件路径
				File target = new File(FilePathManager.getHeadImageCacheDirectory()+"/" + userId);
				String path = NetworkImageLoader.downloadImage(url, target, true);
				if (path != null)
					mHeadList.put(userId, path);
			}
		}
		// Sent once after the whole loop, even if no download succeeded, so fillheadImage always
		// runs.
		Message msg = mHandler.obtainMessage(EVENT_DOWNLOAD_OK);
		msg.sendToTarget();
	}

	/**
	 * 处理获取课程详情的消息
	 */
	private void handleCourseDetail(Message msg) {
		switch (msg.what) {
		case EVENT_COURSE_DETAIL_OK:// 获取课程详情成功
			mCourseDetail = (Course) msg.obj;
			// The state view switches to success before the fields are filled.
			mNetStateView.showSuccessfulStatus();
			fillData();
			break;
		case EVENT_COURSE_DETAIL_ERROR:// 获取课程详情失败
			toastText(R.string.error_course_detail);
			mNetStateView.showFailedStatus();
			break;
		}
	}

	/**
	 * 处理获取同班同学消息
	 */
	private void handleClassmateEvent(Message msg) {
		switch (msg.what) {
		case EVENT_ClASSMATE_LIST_OK:// 获取同班同学成功
			if (msg.obj != null) {
				Classmate.ClassmateList detail = (Classmate.ClassmateList) msg.obj;
				if (detail.data != null) {
					// The list is replaced only when the data is present; otherwise the previous
					// list and heads stay as they were.
					mClassmateList = detail.data;
					addClassmateHead(detail.count);
				}
			}
			break;
		case EVENT_ClASSMATE_LIST_ERROR:// 获取同班同学失败
			toastText(R.string.error_classmate_list);
			break;
		default:
			break;
		}
	}

	/**
	 *  处理闹钟提醒查询结果
	 */
	private void handleAlram(Message msg){
		switch (msg.what) {
		case EVENT_ALRAM_OK:// 有闹钟提醒
			// The message object carries the Alram found by QueryAlramRunnable.
			mAlram = (Alram) msg.obj;
			fillAlramData();
			break;
		case EVENT_ALRAM_ERROR:// 没有闹钟提醒
			// Clearing the field makes fillAlramData show the "off" text and deselect the view.
			mAlram = null;
			fillAlramData();
			break;
		 default:
		     break;
		}
	}

	/**
	 * 获取课程详情
	 *
	 */
	private class CourseDetailRunnable implements Runnable {

		@Override
		public void run() {
			// 查询课程详情
			queryCourseDetail();
		}

	}

	/**
	 * 获取同班同学列表
	 */
	private class ClassmateListRunnable implements Runnable {

		@Override
		public void run() {
			// 查询同班同学列表
			queryClassmate();
		}

	}

	private class DownLoadHeadImageRunnable implements Runnable {

		@Override
		public void run() {
			synchronizedDownLoad();
		}

	}

	/**
	 * 静态内部的handler用弱引用来持有当前页面
	 *
	 */
	private static class CustomHandler extends Handler {

		/**
		 * Held weakly so that pending messages do not keep the fragment alive.
		 */
		private WeakReference<CourseDetailsFragment> mFragmentRef;

		public CustomHandler(CourseDetailsFragment fragment) {
			this.mFragmentRef = new WeakReference<CourseDetailsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the fragment has already been collected, the message is dropped.
			CourseDetailsFragment fragment = mFragmentRef.get();
			if (fragment != null) {
				// 获取课程详情的消息
				if (msg.what <= fragment.EVENT_COURSE_DETAIL_ERROR)
					fragment.handleCourseDetail(msg);
				// 处理获取同班同学列表的消息
				else if (msg.what <= fragment.EVENT_ClASSMATE_LIST_ERROR)
					fragment.handleClassmateEvent(msg);
				// 查询闹钟
				else if (msg.what <= fragment.EVENT_ALRAM_ERROR)
					fragment.handleAlram(msg);
				// 下载完成
				else if (msg.what == fragment.EVENT_DOWNLOAD_OK)
					fragment.fillheadImage();
			}
		}
	}

	/** 重试监听器 **/
	private class RetryListener implements NetWorksStateView.OnRetryListener {

		@Override
		public void onClick() {
			// Re-runs all four queries, not only the failed detail request.
			queryData();
		}

	}

	/**
     * 异步查询闹钟提醒
     *
     */
    private class QueryAlramRunnable implements Runnable{

		@Override
		public void run() {
			Activity activity = getActivity();
			if (activity != null){
				// A missing alarm becomes EVENT_ALRAM_ERROR with no object, and handleAlram turns
				// that into mAlram = null.
				Alram alram = TimetableProviderMannager.getInstance(activity).queryAlramByScheduleId(mScheduleId);
				Message msg;
				if(alram == null){
					msg = mHandler.obtainMessage(EVENT_ALRAM_ERROR);
				}else{
					msg = mHandler.obtainMessage(EVENT_ALRAM_OK,alram);
				}
				msg.sendToTarget();
			}

		}

    }

}
