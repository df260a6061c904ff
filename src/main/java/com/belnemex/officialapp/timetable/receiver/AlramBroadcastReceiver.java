/*
 * Handles two kinds of broadcast. A dismiss tap only cancels its notification. The alarm itself
 * walks every stored alarm and posts a notification for each one that is due. It deletes alarms
 * whose course is gone or whose time cannot be parsed, and moves the rest forward by whole weeks
 * before writing them back. scheduleNextAlram then books the single system alarm. Alarm times are
 * kept as "yyyy-MM-dd HH:mm" texts and are parsed and formatted with that one pattern throughout.
 */
package com.belnemex.officialapp.timetable.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.Course;
import com.belnemex.officialapp.timetable.data.Alram;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 上课提醒：闹钟到时提醒每门到时的课程，把它的提醒推后一周，再预约下一个闹钟
 */
public class AlramBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Dismiss intents carry this action and the scheduling intent has none, which is how onReceive
	 * tells them apart.
	 */
	private static final String ACTION_DISMISS = "com.belnemex.officialapp.action.DISMISS_CLASS_REMIND";
	private static final String KEY_NOTIFICATION_ID = "notificationId";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A dismiss tap ends here without rescheduling.
		if (ACTION_DISMISS.equals(intent.getAction())) {
			notificationManager.cancel(intent.getIntExtra(KEY_NOTIFICATION_ID, 0));
			return;
		}

		TimetableProviderMannager manager = TimetableProviderMannager.getInstance(context);
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA);
		Date now = new Date();
		// "yyyy-MM-dd HH:mm" texts sort like the times they stand for
		String nowText = format.format(now);
		for (Alram alram : manager.getAllAlram()) {
			// Alarms later than the current minute are skipped; an alarm at the current minute
			// counts as due.
			if (alram.alramDate == null || alram.alramDate.compareTo(nowText) > 0) {
				continue;
			}
			Course course = manager.queryCourseByScheduleId(alram.courseScheduleId);
			if (course == null) {
				// the course has left the timetable
				manager.deleteAlramByScheduleIds(alram.courseScheduleId);
				continue;
			}
			remind(context, notificationManager, course);
			try {
				// the class comes back every week
				Calendar next = Calendar.getInstance();
				next.setTime(format.parse(alram.alramDate));
				// Adds weeks until the time is strictly after now, so a time equal to now also
				// moves. A time 15 days past moves three times and lands 6 days ahead.
				while (!next.getTime().after(now)) {
					next.add(Calendar.DATE, 7);
				}
				alram.alramDate = format.format(next.getTime());
				// The moved alarm is written back through insertAlram with the same schedule id.
				manager.insertAlram(alram);
			} catch (ParseException e) {
				Log.e("AlramBroadcastReceiver", e.getMessage() + "");
				// An unparseable time cannot be moved, so the alarm for that schedule is deleted.
				manager.deleteAlramByScheduleIds(alram.courseScheduleId);
			}
		}
		// Runs after the loop, so the next alarm is chosen from the updated times.
		scheduleNextAlram(context);
	}

	/**
	 * 预约下一个闹钟；没有闹钟时取消预约。PendingIntent 与 MainActivity 注销时取消的相同。
	 */
	public static void scheduleNextAlram(Context context) {
		// Request code 0, no action and flags 0 yield the same PendingIntent on each call, so a
		// new booking replaces the old one and cancel removes it.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0,
				new Intent(context, AlramBroadcastReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA);
		Alram next = TimetableProviderMannager.getInstance(context).queryAlramByDate(format.format(new Date()));
		if (next == null) {
			alarmManager.cancel(sender);
			return;
		}
		try {
			long time = format.parse(next.alramDate).getTime();
			// setExact fires at the given minute on KitKat and later, where set may be batched.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, sender);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
			}
		} catch (ParseException e) {
			Log.e("AlramBroadcastReceiver", e.getMessage() + "");
		}
	}

	private void remind(Context context, NotificationManager notificationManager, Course course) {
		// The notification id comes from the schedule id, so a second reminder for the same course
		// replaces the first, and the dismiss intent cancels that same id.
		int id = course.scheduleId.hashCode();
		// Ordered from Monday, so course.weekday must be "1" to "7" or the lookup below throws.
		String[] days = context.getResources().getStringArray(R.array.week_name_list_monday);
		String time = course.beginTime == null ? "" : course.beginTime + " ";
		// A null begin time or room drops both the text and its separating space.
		String room = course.room == null ? "" : " " + course.room;

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dialog_alarm_ring);
		views.setTextViewText(R.id.tv_remind_time, time + course.courseName);
		views.setTextViewText(R.id.tv_remind_date, days[Integer.parseInt(course.weekday) - 1] + " "
				+ course.beginPeriod + "-" + course.endPeriod + context.getString(R.string.unit_lecture) + room);
		Intent dismiss = new Intent(context, AlramBroadcastReceiver.class);
		dismiss.setAction(ACTION_DISMISS);
		dismiss.putExtra(KEY_NOTIFICATION_ID, id);
		// Using the notification id as request code with FLAG_UPDATE_CURRENT keeps one dismiss
		// PendingIntent per course, each carrying its own id extra.
		views.setOnClickPendingIntent(R.id.dissmiss_btn,
				PendingIntent.getBroadcast(context, id, dismiss, PendingIntent.FLAG_UPDATE_CURRENT));

		// DEFAULT_ALL asks for the default sound, vibration and lights. Auto-cancel removes the
		// notification when its body is tapped.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_alram)
				.setTicker(context.getString(R.string.class_remind))
				.setContent(views)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.build();
		notificationManager.notify(id, notification);
	}
}
