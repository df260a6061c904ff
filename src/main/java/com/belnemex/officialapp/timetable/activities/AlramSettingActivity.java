/*
 * Edits the reminder of one timetable schedule with three wheels (weekday, hour, minute) and an
 * on/off switch. onCreate loads the stored reminder: its date fills the wheels and the switch
 * starts on. Without a stored reminder, the wheels start some minutes before the class's begin
 * time on its weekday, and the switch starts off. Saving either inserts a reminder at the next
 * matching moment or deletes the schedule's reminders, then asks the broadcast receiver to plan
 * the next alarm. Stored dates are written and parsed with mFormat's pattern.
 */
package com.belnemex.officialapp.timetable.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.timetable.data.Alram;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;
import com.belnemex.officialapp.timetable.receiver.AlramBroadcastReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 上课提醒设置：选择提醒的星期和时间，打开或关闭提醒。保存后返回 RESULT_OK。
 */
public class AlramSettingActivity extends Activity {

	public static final String KEY_SCHEDULE_ID = "scheduleId";
	public static final String KEY_BEIGIN_TIME = "beginTime";

	/** 新提醒默认在上课前多少分钟 **/
	private static final int REMIND_MINUTES_BEFORE = 10;

	private ImageView mSwitchImage;
	private View mWheelLayout;
	private NumberPicker mWeekWheel, mHourWheel, mMinuteWheel;

	private String mScheduleId;
	private boolean mAlramOn;
	private TimetableProviderMannager mManager;
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScheduleId = getIntent().getStringExtra(KEY_SCHEDULE_ID);
		mManager = TimetableProviderMannager.getInstance(this);
		initView();

		Alram alram = mManager.queryAlramByScheduleId(mScheduleId);
		Calendar time = alram != null ? storedTime(alram) : defaultTime();
		// the week wheel counts Monday as 1 and Sunday as 7
		mWeekWheel.setValue((time.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
		mHourWheel.setValue(time.get(Calendar.HOUR_OF_DAY));
		mMinuteWheel.setValue(time.get(Calendar.MINUTE));
		// The switch starts on only when a reminder is stored for the schedule.
		setAlramOn(alram != null);
	}

	@Override
	public void finish() {
		// Back leaves without saving; setResult is never called on this path, so the caller gets
		// the default RESULT_CANCELED.
		ToastUtils.cancelToast();
		super.finish();
	}

	private void initView() {
		setContentView(R.layout.activity_alram_setting);
		mSwitchImage = (ImageView) findViewById(R.id.alram_siwch_image);
		mWheelLayout = findViewById(R.id.wheel_layout);
		mWeekWheel = (NumberPicker) findViewById(R.id.week_wheel);
		mWeekWheel.setMinValue(1);
		mWeekWheel.setMaxValue(7);
		// Displayed names replace values 1 to 7 in order, so the array needs seven names starting
		// with Monday to match the conversions in onCreate and nextAlramDate.
		mWeekWheel.setDisplayedValues(getResources().getStringArray(R.array.week_name_list_monday));
		mHourWheel = (NumberPicker) findViewById(R.id.hour_wheel);
		mHourWheel.setMinValue(0);
		mHourWheel.setMaxValue(23);
		mMinuteWheel = (NumberPicker) findViewById(R.id.minute_wheel);
		mMinuteWheel.setMinValue(0);
		mMinuteWheel.setMaxValue(59);

		ClickListener listener = new ClickListener();
		findViewById(R.id.back_image).setOnClickListener(listener);
		findViewById(R.id.save_image).setOnClickListener(listener);
		mSwitchImage.setOnClickListener(listener);
	}

	private void setAlramOn(boolean on) {
		mAlramOn = on;
		mSwitchImage.setSelected(on);
		// GONE only hides the wheels; their values are kept and used again if the switch is turned
		// back on.
		mWheelLayout.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	private Calendar storedTime(Alram alram) {
		Calendar time = Calendar.getInstance();
		try {
			// If parsing fails, the current time is returned unchanged.
			time.setTime(mFormat.parse(alram.alramDate));
		} catch (ParseException e) {
			Log.e("AlramSettingActivity", e.getMessage() + "");
		}
		return time;
	}

	/**
	 * A little before the class begins, on its weekday. Without a known begin time the current
	 * time is used.
	 */
	private Calendar defaultTime() {
		Calendar time = Calendar.getInstance();
		String beginTime = getIntent().getStringExtra(KEY_BEIGIN_TIME);
		if (beginTime == null) {
			return time;
		}
		try {
			Calendar begin = Calendar.getInstance();
			begin.setTime(new SimpleDateFormat("HH:mm", Locale.CHINA).parse(beginTime));
			// Only the hour and minute are taken from the parse. The parsed date is ignored, so
			// time keeps today's date.
			time.set(Calendar.HOUR_OF_DAY, begin.get(Calendar.HOUR_OF_DAY));
			time.set(Calendar.MINUTE, begin.get(Calendar.MINUTE));
			Course course = mManager.queryCourseByScheduleId(mScheduleId);
			if (course != null && course.weekday != null) {
				// Maps a weekday of 1 to 7 (Monday to Sunday) to Calendar numbering: 1%7+1 = 2 is
				// Calendar's Monday, and 7%7+1 = 1 is Calendar's Sunday.
				time.set(Calendar.DAY_OF_WEEK, Integer.parseInt(course.weekday) % 7 + 1);
			}
			// The subtraction comes after the weekday is set, so it can roll back a day: a class
			// at 00:05 on Tuesday gives a reminder at 23:55 on Monday.
			time.add(Calendar.MINUTE, -REMIND_MINUTES_BEFORE);
		} catch (ParseException e) {
			Log.e("AlramSettingActivity", e.getMessage() + "");
		}
		return time;
	}

	/**
	 * 下一次提醒的时间：从现在起最近的那个选中的星期几和时刻
	 */
	private String nextAlramDate() {
		Calendar now = Calendar.getInstance();
		Calendar time = (Calendar) now.clone();
		// Converts the wheel's 1 to 7 (Monday to Sunday) back to Calendar numbering, the inverse
		// of the conversion in onCreate.
		time.set(Calendar.DAY_OF_WEEK, mWeekWheel.getValue() % 7 + 1);
		time.set(Calendar.HOUR_OF_DAY, mHourWheel.getValue());
		time.set(Calendar.MINUTE, mMinuteWheel.getValue());
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		// Setting DAY_OF_WEEK stays inside the current week and may land in the past, so 7 days
		// are added until the time lies after now. Example: on Wednesday at 10:00, picking Monday
		// 08:00 first gives this week's Monday, and one pass moves it to next Monday. A time equal
		// to now also moves a week, because seconds were zeroed.
		while (!time.after(now)) {
			time.add(Calendar.DATE, 7);
		}
		return mFormat.format(time.getTime());
	}

	private void saveAlram() {
		// Without a schedule id there is nothing to attach the reminder to, so the screen stays
		// open.
		if (mScheduleId == null) {
			ToastUtils.showToast(this, R.string.alram_setting_failed);
			return;
		}
		if (mAlramOn) {
			Alram alram = new Alram();
			alram.courseScheduleId = mScheduleId;
			alram.alramDate = nextAlramDate();
			mManager.insertAlram(alram);
		} else {
			// Turning the switch off removes the schedule's stored reminders.
			mManager.deleteAlramByScheduleIds(mScheduleId);
		}
		// Runs after either change, so the receiver plans from the updated reminders.
		AlramBroadcastReceiver.scheduleNextAlram(this);
		ToastUtils.showToast(this, R.string.alram_setting_success);
		setResult(RESULT_OK);
		// super.finish skips this class's finish override, which would cancel toasts, so the
		// success toast stays visible after the screen closes.
		super.finish();
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_image:
				finish();
				break;
			case R.id.alram_siwch_image:
				setAlramOn(!mAlramOn);
				break;
			case R.id.save_image:
				saveAlram();
				break;
			default:
				break;
			}
		}
	}
}
