package com.belnemex.officialapp.pushService.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.pushService.data.PushMessage;
import com.belnemex.officialapp.pushService.utils.PushMessageMannager;

/**
 * 推送消息接收器
 *
 */
// 注意：不要在BroadcastReceiver中开线程去处理收到的广播内容，这是不符合安卓的设计规范的。应该调用方法startService来与Service进行交互。
//一旦BroadcastReceiver的执行时间太长，运行BroadcastReceiver的程序进程将被置为后台，很有可能会被kill掉。
public class PushMessageReceiver extends BroadcastReceiver{

	/**
	 * Nothing is counted while logged out, so the counters only reflect messages received during a
	 * session.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// 判断是否登录
		if (!isLogined(context)) {
            return;
        }
		// 获取接收的数据
		Bundle bundle = intent.getExtras();
		// The payload is JSON in the push data extra. A null parse result drops the message.
		PushMessage pushMessage = GsonUtils.parseJson(bundle.getString("com.avos.avoscloud.Data"), PushMessage.class);
		if(pushMessage == null){
			return;
		}
		// 判断是否来自本账号的推送消息, 是则直接返回
		String loginParamsStr = PreferenceUtils.getString(context, "login", 
				"loginInformation", null);
		LoginResultDetail loginPramams = GsonUtils.parseJson(loginParamsStr, LoginResultDetail.class);
		if(loginPramams != null && loginPramams.userId != null){
			// Pushes sent by this same account are neither counted nor shown.
			if(loginPramams.userId.equals(pushMessage.userId)){
				return;
			}
		}
		String action = intent.getAction();
		// 是否在状态栏提醒
		boolean messageRemind = PreferenceUtils.getBoolean(context, "pushService",
				"messageRemind", true);
		// The action selects which counter and notification to update. Any other action is
		// ignored.
		if(action.equals(PushMessageMannager.ACTION_SCHOOL_MESSAGE)){
			PushMessageMannager.handleSchoolMessage(context, pushMessage, messageRemind);
		}
		else if(action.equals(PushMessageMannager.ACTION_FEEDBACK)){
			PushMessageMannager.handleFeedbackMessage(context, pushMessage, messageRemind);
		}
	}
	
	private boolean isLogined(Context context) {
        CustomApplication customApplication = (CustomApplication) context.getApplicationContext();
        return customApplication.isLogined();
    }

}
