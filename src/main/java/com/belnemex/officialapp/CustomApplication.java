/*
 * Starts the application's background services when the process starts: the push SDK, a background
 * login, the Weixin API and the image loader. LoginRunnable runs login() on its own thread, and
 * the result is posted to mHandler, which calls handleLoginEvent on the thread that built the
 * application. A good login saves the user data and calls startBindingThread, which replaces the
 * push channel subscriptions and saves the installation. Once that save succeeds, PushCallback
 * starts another thread to report the installation id. The login flag set here, together with the
 * saved credentials, decides isLogined(), and every login outcome ends in a broadcast.
 */
package com.belnemex.officialapp;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.google.gson.reflect.TypeToken;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.framework.activity.MainActivity;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CustomApplication extends Application {
    /**
     * Message "what" codes. CustomHandler reads them through the application instance because they
     * are instance fields.
     */
    private final int EVENT_LOGIN_OK = 1;
    private final int EVENT_LOGIN_ERROR = 2;
    /**
     * Carries login results from the worker thread back to the thread that built the application.
     */
    private CustomHandler mHandler;
    /**
     * Starts true, so until a login is rejected, isLogined() depends only on the saved
     * credentials.
     */
    private boolean mIsLogined = true; // FIXME: Maybe shouldn't set as "true" as default value.

    private IWXAPI mWeixinApi;

    public CustomApplication() {
        super();
        // A Handler built without a Looper binds to the thread running this constructor, so
        // handleMessage runs there and not on the login thread.
        mHandler = new CustomHandler(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AVOSCloud.initialize(this,
                "YOUR_AVOSCLOUD_APP_ID",
                "YOUR_AVOSCLOUD_CLIENT_KEY");
        AVOSCloud.setDebugLogEnabled(false);
        // onCreate does not wait for the login; the result arrives later through mHandler.
        startLoginThread();
        registerWeixin();
        initImageLoader();
        PreferenceUtils.removeAll(this, "download");
    }

    public void changeLoginStatus(boolean isLogined) {
        mIsLogined = isLogined;
    }

    private void startLoginThread() {
        Thread thread = new Thread(new LoginRunnable());
        thread.start();
    }

    private void initImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so the configuration is applied only once.
        if (!imageLoader.isInited()) {
            // RGB_565 stores 2 bytes per pixel instead of 4, which halves bitmap memory, but
            // images lose alpha.
            DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_picture_loading)
                    .showImageOnFail(R.drawable.ic_picture_loadfailed)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .resetViewBeforeLoading(true)
                    .considerExifParams(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // LIFO means the most recent requests load first. The second
            // defaultDisplayImageOptions call replaces the simple defaults with displayOptions.
            ImageLoaderConfiguration imageLoaderconfiguration = new ImageLoaderConfiguration.Builder(this)
                    .memoryCacheExtraOptions(400, 400)
                    .diskCacheExtraOptions(400, 400, null)
                    .threadPoolSize(5)
                    .threadPriority(Thread.NORM_PRIORITY)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024)
                    .memoryCacheSizePercentage(13)
                    .diskCache(new UnlimitedDiscCache(StorageUtils.getCacheDirectory(this, true)))
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(100)
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .imageDownloader(new BaseImageDownloader(this))
                    .imageDecoder(new BaseImageDecoder(false))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .defaultDisplayImageOptions(displayOptions)
                    .build();
            imageLoader.init(imageLoaderconfiguration);
        }
    }

    private void login() {
        // The synchronous client blocks until the server answers, which is why this runs on
        // LoginRunnable's thread.
        ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(this);
        LoginResultDetail.LoginData loginData = httpClient.login();
        Message message = null;

        // A null loginData, meaning no response, also takes the error branch with a null obj;
        // handleLoginEvent tells that case apart from a rejected login.
        if (loginData != null && loginData.mResultCode == RequestResult.RESULT_OK) {
            message = mHandler.obtainMessage(EVENT_LOGIN_OK, loginData);
        } else {
            message = mHandler.obtainMessage(EVENT_LOGIN_ERROR, loginData);
        }
        // Queues the message to mHandler, so handling happens on the handler's thread, not here.
        message.sendToTarget();
    }

    /**
     * Runs on PushServiceRunnable's thread only after the installation was saved, and sends its id
     * through the blocking client.
     */
    private void bindPushService() {
        ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(this);
        AVInstallation installation = AVInstallation.getCurrentInstallation();
        String installationId = installation.getInstallationId();
        httpClient.bindPushService(installationId);
    }

    private static class CustomHandler extends Handler {
        /**
         * A weak reference, so the handler does not keep the application alive. If it has been
         * collected, messages are dropped.
         */
        private WeakReference<CustomApplication> mApplicationRef;

        public CustomHandler(CustomApplication application) {
            mApplicationRef = new WeakReference<CustomApplication>(application);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomApplication application = mApplicationRef.get();
            if (application != null) {
                // Any other "what" value is ignored.
                if (msg.what == application.EVENT_LOGIN_OK) {
                    application.handleLoginEvent(true, (LoginResultDetail.LoginData) msg.obj);
                } else if (msg.what == application.EVENT_LOGIN_ERROR) {
                    application.handleLoginEvent(false, (LoginResultDetail.LoginData) msg.obj);
                }
            }
        }
    }

    // Re-subscribe the push channels derived from the user's departments.
    public void startBindingThread(LoginResultDetail loginResultDetail) {
        final String PUSH_SERVICE = "pushService";
        final String CHANNEL = "channel";
        // JSON list of the channels subscribed by the previous call, stored in the "pushService"
        // preferences.
        String jsonString = PreferenceUtils.getString(this, PUSH_SERVICE, CHANNEL, null);
        List<String> deleteChannel = GsonUtils.parseJson(jsonString, new TypeToken<ArrayList<String>>() {
        });
        // unsubscribe previously saved channels
        if (deleteChannel != null) {
            for (String name : deleteChannel) {
                PushService.unsubscribe(this, name);
            }
        }
        // subscribe new channels
        final List<String> saveChannel = new ArrayList<String>();
        // Needs loginResultDetail and its depts to be non-null; a null list throws at size().
        final List<String> channel = loginResultDetail.depts;
        final int COUNT = channel.size();
        // Notifications from these channels open MainActivity by default.
        PushService.setDefaultPushCallback(this, MainActivity.class);

        for (int i = 0; i < COUNT; i++) {
            final int UNIT_LENGTH = 3;
            String name = channel.get(i);
            // each department code and every parent prefix (3 chars per level)
            while (name.length() >= UNIT_LENGTH) {
                PushService.subscribe(this, name, MainActivity.class);
                saveChannel.add(name);
                name = name.substring(0, name.length() - UNIT_LENGTH);
            }
        }
        // When nothing was subscribed, the stored list is left unchanged, so the next call
        // unsubscribes those names again.
        if (saveChannel.size() > 0) {
            jsonString = GsonUtils.objectToJson(saveChannel);
            PreferenceUtils.putString(this, PUSH_SERVICE, CHANNEL, jsonString);
        }
        AVInstallation installation = AVInstallation.getCurrentInstallation();
        // Saving the installation applies the subscription changes; PushCallback continues the
        // chain.
        installation.saveInBackground(new PushCallback());
    }

    private class PushCallback extends SaveCallback {
        @Override
        public void done(AVException avException) {
            // On success, the id is reported on a new thread because bindPushService blocks.
            if (avException == null) {
                Thread thread = new Thread(new PushServiceRunnable());
                thread.start();
            } else {
                AVInstallation installation = AVInstallation.getCurrentInstallation();
                // On failure, it saves again with this same callback, so it retries with no limit
                // or delay until a save succeeds.
                installation.saveInBackground(this);
            }
        }
    }

    /**
     * 处理登录事件.
     *
     * @param isOk      是否登录成功
     * @param loginData 登录响应的数据
     */
    private void handleLoginEvent(boolean isOk, LoginResultDetail.LoginData loginData) {
        // Login is ok.
        if (isOk) {
            // If a good response has no data, nothing is saved, the flag stays as it was, and the
            // broadcast is still sent.
            if (loginData.mData != null) {
                UserInfomationManager.saveLoginInfo(this,
                        GsonUtils.objectToJson(loginData.mData));
                changeLoginStatus(true);
                // When login successful, binding push channels
                startBindingThread(loginData.mData);
            }
        } else if (loginData != null) { // Login is error.

            // A rejected response clears the stored user information and opening day.
            UserInfomationManager.deleteUserInfomation(this);
            UserInfomationManager.deleteOpeningDay(this);

            // The saved credentials were rejected, so the user must log in manually.
            changeLoginStatus(false);
        } else {
            // No response was received; keep the user logged in as before.
            changeLoginStatus(true);
        }

        // Send a broadcast notify special Activity or other thing.
        Intent intent = new Intent("com.belnemex.officailapp.login");
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * 用户是否登录.
     */
    public boolean isLogined() {
        // It's the flag if user is login or not.
        if (mIsLogined) {
            // Returns true only when the flag is set and both the account and the password saved
            // in the "login" preferences are non-empty.
            String user = PreferenceUtils.getString(this, "login",
                    "account", null); // Saved account.
            String password = PreferenceUtils.getString(this, "login",
                    "password", null); // Saved password.
            if (!StringUtils.isNullOrEmpty(user) && !StringUtils.isNullOrEmpty(password)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void registerWeixin() {
        // Creates the Weixin API with signature checking off, then registers the same app id with
        // it.
        mWeixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        mWeixinApi.registerApp("YOUR_WEIXIN_APP_ID");
    }

    private class LoginRunnable implements Runnable {
        @Override
        public void run() {
            // Keeps the blocking network login off the main thread, where Android throws
            // NetworkOnMainThreadException for network calls.
            login();
        }
    }

    private class PushServiceRunnable implements Runnable {
        @Override
        public void run() {
            bindPushService();
        }
    }
}
