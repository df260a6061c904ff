package com.belnemex.officialapp.pushService.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.framework.activity.FeedBackActivity;
import com.belnemex.officialapp.pushService.data.MessageCount;
import com.belnemex.officialapp.pushService.data.PushMessage;
import com.belnemex.officialapp.schoolonline.activity.SchoolOnlineActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送消息管理类（处理接收消息，生成状态栏通知等）
 * 
 */
public class PushMessageMannager {
	
	/**
	 * These codes serve both as notification ids and as PendingIntent request codes, one per
	 * message kind. Each kind therefore keeps a single notification that is replaced rather than
	 * stacked.
	 */
	private static final int CODE_FEEDBACK = 100;
	private static final int CODE_COMMUNICATION = 101;
	
	public static final String ACTION_SCHOOL_MESSAGE = "com.belnemex.officialApp.schoolMessage";
	public static final String ACTION_FEEDBACK = "com.belnemex.officialApp.feedback";
	public static final String ACTION_FEEDBACK_TIPS = "feedbackTips";
	
	/**
	 * 处理校园通讯消息
	 * @param context
	 * @param message
	 * @param alertOpen: 是否需要在状态栏显示提醒
	 */
	public static void handleSchoolMessage(Context context, PushMessage message, boolean alertOpen) {
		// A message without a sender id cannot be tied to a contact, so it is dropped without
		// counting.
		if (StringUtils.isNullOrEmpty(message.userId))
			return;

		boolean existed = false; // 联系人消息是否存在

		// 获取联系人的消息数列表
		String msString = PreferenceUtils.getString(context, "pushService",
				"communication", null);
		List<MessageCount> messageList = null; // 包含每个联系人消息数的列表
		if (msString != null) {
			// The stored value is a JSON array of per-contact counts. It is removed by
			// cancelNotification and cancelAllNotification.
			messageList = GsonUtils.parseJson(msString, new TypeToken<ArrayList<MessageCount>>() {
			});
		} else {
			messageList = new ArrayList<MessageCount>();
		}

		// 增加联系人的消息数
		int totalCount = 0; // 总消息数
		// One pass both bumps the matching contact and sums every count, so totalCount already
		// includes the new message when the contact exists.
		for (MessageCount ms : messageList) {
			if (message.userId.equals(ms.userId)) {
				ms.count = ms.count + 1;
				existed = true;
			}
			totalCount += ms.count;
		}

		// A new contact starts at 1. For example, stored [A:2] plus a message from B gives [A:2,
		// B:1] and a total of 3. The list is saved even when alerts are off, so counts still
		// accumulate.
		if (!existed) {
			messageList.add(new MessageCount(message.userId, 1));
			totalCount += 1;
		}

		// 生成状态栏通知
		if (alertOpen) {
			// 通知标题
			String title = "";
			// 通知内容
			String content = "";
			// With one contact, the title is the sender's name, with the count once it exceeds 1,
			// and the content is the latest alert. With several contacts, the title is the app
			// name and the content gives the contact and message totals.
			if (messageList.size() == 1) {
				if(totalCount == 1){
					title = message.userName;
				}
				else{
					title = context.getString(R.string.num_sb_msg, message.userName, totalCount);
				}
				content = message.alert;
			} else {
				title = context.getString(R.string.app_name);
				content = context.getString(R.string.num_contacts_msg, messageList.size(), totalCount);
			}

			// 点击通知时跳转到校园通讯页面
			Intent intent = new Intent(context.getApplicationContext(), SchoolOnlineActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, CODE_COMMUNICATION, 
					intent, PendingIntent.FLAG_CANCEL_CURRENT );
			
			// 构造通知
			Notification notification = buildNotification(context, pendingIntent, title, content, 
					message.userName+": "+message.alert);
			
			NotificationManager notificationManager = 
					(NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			notificationManager.notify(CODE_COMMUNICATION, notification);
		}

		// 保存
		PreferenceUtils.putString(context, "pushService",
				"communication", GsonUtils.objectToJson(messageList));
	}

	/**
	 * 处理意见反馈消息
	 * @param context
	 * @param message
	 * @param alertOpen
	 */
	public static void handleFeedbackMessage(Context context, PushMessage message, boolean alertOpen) {
		// 获取消息
		MessageCount messageCount = null;
		// Feedback keeps one counter rather than a per-contact list. Its userId is the sender of
		// the first message counted.
		String msString = PreferenceUtils.getString(context, "pushService",
				"feedback", null);
		if (msString != null) {
			messageCount = GsonUtils.parseJson(msString, MessageCount.class);
		} 
		// 增加消息数
		if(messageCount != null){
			messageCount.count = messageCount.count + 1;
		}
		else{
			messageCount = new MessageCount(message.userId, 1);
		}

		// 生成状态栏通知
		if (alertOpen) {
			// 通知标题
			String title = "";
			// 通知内容
			String content = "";
			// From the second unread message on, the title switches to the string that carries the
			// running count.
			if (messageCount.count == 1) {
				title = context.getString(R.string.customer_service);
				content = message.alert;
			} else {
				title = context.getString(R.string.customer_service_more, messageCount.count);
				content = message.alert;
			}
			// 点击通知时跳转到意见反馈页面
			Intent intent = new Intent(context.getApplicationContext(), FeedBackActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, CODE_FEEDBACK, 
					intent, PendingIntent.FLAG_CANCEL_CURRENT );
			
			// 构造通知
			Notification notification = buildNotification(context, pendingIntent, title, content, 
					context.getString(R.string.customer_service)+": "+message.alert);
			
			NotificationManager notificationManager = 
					(NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			notificationManager.notify(CODE_FEEDBACK, notification);
		}

		// 保存
		PreferenceUtils.putString(context, "pushService",
				"feedback", GsonUtils.objectToJson(messageCount));

		// 发送反馈提醒广播
		Intent intent = new Intent(ACTION_FEEDBACK_TIPS);
		// This is sent after saving, so a receiver that reads the stored counter sees the new
		// value.
		context.sendBroadcast(intent);
	}

	/**
	 * 清除通知
	 * @param context
	 */
	public static void cancelNotification(Context context, String messageAction){
		// 移除Notification
		NotificationManager manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		
		// 清除消息数
		if(messageAction.equals(ACTION_SCHOOL_MESSAGE)){
			// Removing both the notification and the stored count makes the next message start
			// again at 1.
			manager.cancel(CODE_COMMUNICATION);
			PreferenceUtils.remove(context, "pushService",
					"communication");
		}
		else if(messageAction.equals(ACTION_FEEDBACK)){
			manager.cancel(CODE_FEEDBACK);
			PreferenceUtils.remove(context, "pushService",
					"feedback");
		}
	}
	
	/**
	 * 清除通知
	 * @param context
	 */
	public static void cancelAllNotification(Context context){
		// 移除Notification
		NotificationManager manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		manager.cancel(CODE_COMMUNICATION);
		manager.cancel(CODE_FEEDBACK);
		
		// 清除消息数
		PreferenceUtils.remove(context, "pushService",
				"communication");
		PreferenceUtils.remove(context, "pushService",
				"feedback");
	}


	// 构造状态栏通知
	@SuppressLint("NewApi")
	private static Notification buildNotification(Context context, PendingIntent contentIntent,
			String title, String contentText, String tickerText){
		Notification notification;
		
		// Both branches configure the builder the same way. Only the final call differs: build()
		// on API 16 and up, getNotification() below.
		if(Build.VERSION.SDK_INT >= 16){
			// 构造Notification
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentTitle(title);
			builder.setContentText(contentText);
			builder.setTicker(tickerText);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(R.drawable.ic_app_icon);
			builder.setWhen(System.currentTimeMillis());
			// Auto-cancel removes the notification on tap. The stored count stays until
			// cancelNotification or cancelAllNotification runs.
			builder.setAutoCancel(true);
			// 读取是否声音和震动提醒，设置声音等提醒
			boolean mVoice = PreferenceUtils.getBoolean(context, "pushService", "voice", true);
			boolean mVibrate = PreferenceUtils.getBoolean(context, "pushService", "vibrate", true);
			// Sound and vibration default to on. With both off, no defaults are set and the
			// notification is silent.
			if(mVoice){
				if(mVibrate){
					builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				}
				else{
					builder.setDefaults(Notification.DEFAULT_SOUND);
				}
			}
			else if(mVibrate){
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			// 返回Notification
			notification = builder.build();
		}
		else{
			// 构造Notification
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentTitle(title);
			builder.setContentText(contentText);
			builder.setTicker(tickerText);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(R.drawable.ic_app_icon);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			// 读取是否声音和震动提醒，设置声音等提醒
			boolean mVoice = PreferenceUtils.getBoolean(context, "pushService", "voice", true);
			boolean mVibrate = PreferenceUtils.getBoolean(context, "pushService", "vibrate", true);
			if(mVoice){
				if(mVibrate){
					builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				}
				else{
					builder.setDefaults(Notification.DEFAULT_SOUND);
				}
			}
			else if(mVibrate){
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			// 返回Notification
			notification = builder.getNotification();
		}
		return notification;
	}

}
