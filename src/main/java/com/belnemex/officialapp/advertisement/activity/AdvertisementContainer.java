/*
 * Shows a promotional web page in a WebView and gives the page's scripts a bridge named
 * "AdvertisementInterface" for WeChat sharing, toasts, title changes, saved login data, QQ group
 * links and a project id. WebViewClient callbacks choose which of four areas is visible: loading,
 * error, network settings or the page itself. A 10-second Timer posts a timeout message that
 * switches to the error area. After a share, a worker thread posts the share details to the
 * server, and a handler message then reloads the page on the main thread. A "shareSuccess"
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, starts the same server
 * post when its callback id matches this ad.
 */
package com.belnemex.officialapp.advertisement.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.AddingShareParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.IntentChecker;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 活动弹出窗口
 */
public class AdvertisementContainer extends Activity {

	public static final String KEY_URL = "url";

	public static final String KEY_NAME = "name";

	public static final String KEY_Id = "adId";

	/**
	 * Extra key read from the "shareSuccess" broadcast, not from the launching intent; its value
	 * is compared with "advertisement" plus mAdId, the same string used as the WeChat transaction.
	 */
	public static final String KEY_CALL_BACK_DATA = "dataId";

	private ImageView mBackImage;

	private WebView mWebView;

	private String mUrl;

	/**
	 * Written by WebViewClient callbacks on the main thread and read by getLoginData on the bridge
	 * thread, hence volatile.
	 */
	private volatile String mPageUrl;

	private TextView mTitleView;

	private String mActivityTitle;

	private String mAdId;

	private ShareReceiver mReceiver;

	// 增加分享接口参数
	private String mTitle;

	/**
	 * mTitle, mContent, mGotoUrl and mShareType hold the latest share made through the bridge;
	 * AddShareRunnable reads them on its own thread.
	 */
	private String mContent;

	private String mGotoUrl;

	/**
	 * Stays null until the page calls getProjectId.
	 */
	private String mDataId;

	private LinearLayout mNetworkArea;

	private TextView mErrorArea;

	private LinearLayout mLoadingArea;

	private Button mNetworkSettingBtn;

	private Timer mTimer;

	private final long TIME_OUT = DateUtils.SECOND_IN_MILLIS * 10; // 10s超时

	private final int EVENT_ADD_SHARE = 0;

	private final int EVENT_TIME_OUT = 1;

	/**
	 * 0 before any share, 1 after a chat share, 2 after a timeline share.
	 */
	private int mShareType = 0;

	/**
	 * Created during construction on the main thread, so its messages are handled there and may
	 * touch views.
	 */
	private AdvertisementContainer.CustomerHandler mHandler = new CustomerHandler(this);

	/**
	 * Methods called by page scripts; WebView runs them off the main thread, so view changes must
	 * be posted to the UI thread.
	 */
	public class JsObject {
		@JavascriptInterface
		public void shareWx(String title, String content, String url) {
			IWXAPI api = WXAPIFactory
					.createWXAPI(AdvertisementContainer.this,
							"YOUR_WECHAT_APP_ID"); // 第二个参数为微信用的APPID,非开发者账号上用的id
			// 判断是否有微信客户端
			if (!api.isWXAppInstalled()) {
				ToastUtils.showToast(AdvertisementContainer.this,
						R.string.weixin_not_installed);
			} else if (!api.isWXAppSupportAPI()) {
				// 判断微信客户端版本是否支持API
				ToastUtils.showToast(AdvertisementContainer.this,
						R.string.weixin_verson_too_low);
			} else {
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// transaction用于唯一表示一个请求
				req.transaction = "advertisement" + mAdId;
				req.scene = SendMessageToWX.Req.WXSceneSession; // 分享给好朋友
				fillWenxinContent(req, title, content, url);
				api.sendReq(req);

				// 增加分享接口
				mTitle = title;
				mContent = content;
				mShareType = 1;
				mGotoUrl = url;
				// Sends the share details right after the request is handed to WeChat;
				// ShareReceiver calls startAddShare again on a matching success broadcast, reusing
				// the fields set just above.
				startAddShare();

			}
		}

		@JavascriptInterface
		public void sharePyq(String title, String content, String url) {
			IWXAPI api = WXAPIFactory
					.createWXAPI(AdvertisementContainer.this,
							"YOUR_WECHAT_APP_ID"); // 第二个参数为微信用的APPID,非开发者账号上用的id
			// 判断是否有微信客户端
			if (!api.isWXAppInstalled()) {
				ToastUtils.showToast(AdvertisementContainer.this,
						R.string.weixin_not_installed);
			} else if (!api.isWXAppSupportAPI()) {
				// 判断微信客户端版本是否支持API
				ToastUtils.showToast(AdvertisementContainer.this,
						R.string.weixin_verson_too_low);
			} else if (api.getWXAppSupportAPI() < Constants.WEI_XIN_TIMELINE_VERSION) {
				// 微信版本不支持分享到朋友圈
				ToastUtils.showToast(AdvertisementContainer.this,
						R.string.weixin_timeline_supported);
			} else {
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// transaction用于唯一表示一个请求
				req.transaction = "advertisement" + mAdId;
				req.scene = SendMessageToWX.Req.WXSceneTimeline; // 分享到朋友圈
				fillWenxinContent(req, title, content, url);
				api.sendReq(req);

				// 增加分享接口
				mShareType = 2;
				mTitle = title;
				mContent = content;
				mGotoUrl = url;
				startAddShare();
			}
		}

		@JavascriptInterface
		public void showToast(String content) {
			ToastUtils.showToast(AdvertisementContainer.this, content);
		}

		@JavascriptInterface
		public void setTitle(final String title) {
			// Posted to the UI thread because a TextView may only be changed there.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mTitleView.setText(title);
				}
			});
		}

		@JavascriptInterface
		public String getLoginData() {
			String loginData = null;
			if (!isPageOfAdvertisementOrigin()) {
				return loginData;
			}
			String loginInfo = PreferenceUtils.getString(
					AdvertisementContainer.this,
					"login",
					"loginInformation", null);
			String password = PreferenceUtils.getString(
					AdvertisementContainer.this,
					"login",
					"password", null);
			// With no stored login or password the user gets a toast and the page receives null.
			if (StringUtils.isNullOrEmpty(loginInfo)
					|| StringUtils.isNullOrEmpty(password)) {
				ToastUtils.showToast(AdvertisementContainer.this,
						R.string.login_frist);
			} else {
				// Builds the JSON from the stored login record's name and id plus the separately
				// stored password.
				LoginResultDetail detail = GsonUtils
						.parseJson(loginInfo, LoginResultDetail.class);
				WebLoginData data = new WebLoginData();
				data.userName = detail.userName;
				data.password = password;
				data.userId = detail.userId;
				loginData = GsonUtils.objectToJson(data);
			}
			return loginData;

		}

		@JavascriptInterface
		public void joinQQGroup(String key) {
			Intent intent = new Intent();
			intent.setData(Uri
					.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
							+ key));
			// Started only when some installed app can handle the link; otherwise a toast is
			// shown.
			if (!IntentChecker.isAvailable(AdvertisementContainer.this, intent)) {
				ToastUtils.showToast(AdvertisementContainer.this,
						R.string.join_qq_failed);
			} else {
				startActivity(intent);
			}
		}

		@JavascriptInterface
		public void getProjectId(String projectId) {
			mDataId = projectId;
		}

		private void fillWenxinContent(SendMessageToWX.Req req, String title,
				String content, String url) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			// 判断是否为null
			msg.title = StringUtils.getLegalString(title);
			msg.description = StringUtils.getLegalString(content);
			req.message = msg;
		}
	}

	/**
	 * Serialized to JSON by GsonUtils.objectToJson in getLoginData.
	 */
	private class WebLoginData {

		@Expose
		public String password;

		@Expose
		public String userId;

		@Expose
		public String userName;
	}

	private class ShareReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("shareSuccess")) {
				String callBackDataId = intent.getExtras().getString(
						AdvertisementContainer.KEY_CALL_BACK_DATA);
				// Ignores success broadcasts meant for other ads or other requests.
				if (callBackDataId.equals("advertisement"
						+ mAdId)) {
					startAddShare();
				}
			}
		}
	}

	private class AddShareRunnable implements Runnable {

		@Override
		public void run() {
			// Runs on a worker thread, so the synchronous client may block here; once addShare
			// returns, EVENT_ADD_SHARE makes the handler reload the page on the main thread.
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(AdvertisementContainer.this);
			AddingShareParams addingShareParams = new AddingShareParams();

			addingShareParams.setTitle(mTitle);
			addingShareParams.setContent(mContent);
			addingShareParams.setShareType(mShareType);
			addingShareParams.setGotoUrl(mGotoUrl);
			addingShareParams.setDataId(mDataId);

			client.addShare(addingShareParams);
			Message msg = mHandler.obtainMessage(EVENT_ADD_SHARE);
			msg.sendToTarget();
		}

	}

	/**
	 * Static and holding only a weak reference, so pending messages do not keep a destroyed
	 * activity alive; messages that arrive after it is collected are dropped.
	 */
	private static class CustomerHandler extends Handler {

		private WeakReference<AdvertisementContainer> mActivity;

		public CustomerHandler(AdvertisementContainer activity) {
			mActivity = new WeakReference<AdvertisementContainer>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AdvertisementContainer activity = mActivity.get();
			if (activity != null) {
				int what = msg.what;
				// The event codes are instance fields, so they are read through the activity.
				if (what == activity.EVENT_ADD_SHARE) {
					activity.refreshWeb();
				} else if (what == activity.EVENT_TIME_OUT) {
					activity.handleTimeoutEvent();
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras; any of these three keys may be missing and then
		// stays null.
		mUrl = getIntent().getExtras().getString(KEY_URL);
		mAdId = getIntent().getExtras().getString(KEY_Id);
		mActivityTitle = getIntent().getExtras().getString(KEY_NAME);

		// Views must exist before listeners are attached, and the WebViewClient must be set before
		// loadPage so the first load reaches its callbacks.
		initViews();
		initListeners();

		loadPage();

		registerReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The network area is visible only when the last load found no connection, so returning
		// here, for example from system settings, retries the load.
		if (mNetworkArea.getVisibility() == View.VISIBLE) {
			loadPage();
		}
	}

	@Override
	public void finish() {
		ToastUtils.cancelToast();
		// The caller always receives RESULT_OK, whether the user leaves with the back button or
		// the back image.
		setResult(RESULT_OK);

		super.finish();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(16)
	private void initViews() {
		setContentView(R.layout.activity_advertisement_container);
		mBackImage = (ImageView) findViewById(R.id.back_image);
		mTitleView = (TextView) findViewById(R.id.activity_title);

		mWebView = (WebView) findViewById(R.id.content_area);
		// Clears the cache on each creation, so the page is fetched fresh.
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);

		mTitleView.setText(StringUtils.getLegalString(mActivityTitle));
		// Page scripts reach JsObject's methods through this name.
		mWebView.addJavascriptInterface(new JsObject(),
				"AdvertisementInterface");

		// setAllowUniversalAccessFromFileURLs exists only from API 16, hence the guard.
		if (Build.VERSION.SDK_INT >= 16) {
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		mNetworkArea = (LinearLayout) findViewById(R.id.network_error_area);
		mLoadingArea = (LinearLayout) findViewById(R.id.loading_area);
		mErrorArea = (TextView) findViewById(R.id.loading_erro_area);
		mNetworkSettingBtn = (Button) findViewById(R.id.net_setting_btn);
	}

	private void initListeners() {

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			//加载网页开始触发这个函数，开始显示加载动画
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mPageUrl = url;
				showLoadingArea();
				startTimer();
			}

			//加载网页完成之后触发这个函数，将加载动画关掉
			@Override
			public void onPageFinished(WebView view, String url) {
				mPageUrl = url;
				purgeTimer();
				// An error or timeout that came before the page finished keeps the error area in
				// place instead of revealing a broken page.
				if (mErrorArea.getVisibility() != View.VISIBLE) {
					showAdvertisement();
				}
			}

			//加载网页出错之后触发这个函数，将网页加载动画关掉，显示错误页
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				showErrorArea();
			}

			//使用WebView打开链接时触发这个函数
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load clicked links itself rather than handing
				// them to another app.
				return false;
			}
		});

		mBackImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		mNetworkSettingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				if (IntentChecker.isAvailable(AdvertisementContainer.this,
						intent)) {
					startActivity(intent);
				}
			}
		});
		mErrorArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reloading fires onPageStarted, which shows the loading area and restarts the
				// timeout.
				mWebView.reload();
			}
		});

	}

	//展示网络设置页
	private void showNetworkArea() {
		mNetworkArea.setVisibility(View.VISIBLE);
		mLoadingArea.setVisibility(View.GONE);
		mErrorArea.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
	}

	 /**
	  * 加载页面错误的提示页面
	  */
	private void showErrorArea() {
		mNetworkArea.setVisibility(View.GONE);
		mLoadingArea.setVisibility(View.GONE);
		mErrorArea.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
	}

	//页面加载动画
	private void showLoadingArea() {
		mNetworkArea.setVisibility(View.GONE);
		mLoadingArea.setVisibility(View.VISIBLE);
		mErrorArea.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
	}

	//显示活动页
	private void showAdvertisement() {
		mNetworkArea.setVisibility(View.GONE);
		mLoadingArea.setVisibility(View.GONE);
		mErrorArea.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
	}

	//加载url页面，无网络时显示网络设置页
	private void loadPage() {
		// Without a connection the network area stays visible, and onStart retries the load.
		if (NetworkUtils.isConnectivityActive(this)) {
			// Hides and clears the old content; onPageStarted then shows the loading area.
			mWebView.setVisibility(View.GONE);
			mWebView.clearView();
			mWebView.loadUrl(StringUtils.getLegalString(mUrl));
		} else {
			showNetworkArea();
		}
	}

	//当前页面是否与活动页面同源
	private boolean isPageOfAdvertisementOrigin() {
		String pageUrl = mPageUrl;
		if (StringUtils.isNullOrEmpty(pageUrl) || StringUtils.isNullOrEmpty(mUrl)) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		Uri base = Uri.parse(mUrl);
		return sameText(base.getScheme(), page.getScheme())
				&& sameText(base.getEncodedAuthority(), page.getEncodedAuthority());
	}

	private static boolean sameText(String a, String b) {
		// Two nulls count as equal, and comparison ignores case, so "HTTPS" matches "https".
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	//得到可回退的页面数
	private int getCanBackStepCount() {
		int count = 0;
		// Counts back steps until one is not possible. With three pages in history and the third
		// showing, steps -1 and -2 succeed and -3 fails, giving 2.
		for (int i = 1; i <= Integer.MAX_VALUE; i++) {
			if (mWebView.canGoBackOrForward(-1 * i)) {
				count = i;
			} else {
				break;
			}
		}

		return count;
	}

	//处理回退事件
	private void back() {
		// Jumps straight to the oldest page in history and restores the launch title, since the
		// page may have changed it through setTitle.
		if (mWebView.canGoBack()) {
			int step = getCanBackStepCount();
			mWebView.goBackOrForward(-1 * step);
			mTitleView.setText(mActivityTitle);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are consumed here, so the activity closes only when there is no web history
		// left.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	//注册分享广播，用于分享消息
	private void registerReceiver() {
		if (mReceiver == null) {
			mReceiver = new ShareReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("shareSuccess");
		registerReceiver(mReceiver, filter);
	}

	//取消注册分享广播
	private void unregisterReceiver() {
		if (mReceiver != null) {
			// Cleared after unregistering so a second call does nothing.
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private void startAddShare() {
		// Each share gets its own thread, since the HTTP call is synchronous.
		Thread thread = new Thread(new AddShareRunnable());
		thread.start();
	}

	//调用WebView刷新方法刷新网页
	private void refreshWeb() {
		mWebView.reload();
	}

	//开始打开页面，给10秒的加载时间，超过时间则表示打开页面失败
	private void startTimer() {
		// Cancels any earlier timer, so at most one timeout is pending per page load.
		purgeTimer();
		mTimer = new Timer();
		TimerTask timeTask = new TimerTask() {

			@Override
			public void run() {
				// Cancels its own timer, so the repeating schedule fires only once; the view
				// change is sent to the main thread through the handler.
				purgeTimer();
				mHandler.obtainMessage(EVENT_TIME_OUT).sendToTarget();
			}
		};
		mTimer.schedule(timeTask, TIME_OUT, TIME_OUT);
	}

	//取消计时器
	private synchronized void purgeTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}

	//超时操作，展现该页面加载失败提示页
	private void handleTimeoutEvent() {
		// Runs on the main thread through the handler, so changing views here is allowed.
		showErrorArea();
	}
}
