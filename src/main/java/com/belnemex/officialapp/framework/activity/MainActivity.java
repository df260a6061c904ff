package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.advertisement.activity.AdvertisementContainer;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.dialog.SelectHeadImageDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.AdviertisementDetail;
import com.belnemex.officialapp.common.http.data.ApplicationDetail;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.data.UnreadCount;
import com.belnemex.officialapp.common.http.data.UploadInformation;
import com.belnemex.officialapp.common.http.data.UserDetail;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.UpdatingPersonalInfoParams;
import com.belnemex.officialapp.common.utils.ApplicationUtils;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.FileUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.IntentChecker;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.SdCardUtils;
import com.belnemex.officialapp.common.utils.ShortCutUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.common.widget.CustomViewPager;
import com.belnemex.officialapp.common.widget.SliderHodler;
import com.belnemex.officialapp.courseResult.activity.CheckedResultsActivity;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.framework.dialog.UpdateDialog;
import com.belnemex.officialapp.framework.updater.ApplicationDownloader;
import com.belnemex.officialapp.lostThing.activity.LostThingActivity;
import com.belnemex.officialapp.photoselector.crop.CropImage;
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.belnemex.officialapp.photoselector.ui.PhotoSelectorActivity;
import com.belnemex.officialapp.pushService.data.MessageCount;
import com.belnemex.officialapp.pushService.utils.PushMessageMannager;
import com.belnemex.officialapp.schoolbbs.activity.SchoolBBSActivity;
import com.belnemex.officialapp.schooldiscovery.activity.SchoolDiscoveryActivity;
import com.belnemex.officialapp.schoolnews.activity.SchoolNewsActivity;
import com.belnemex.officialapp.schoolonline.activity.SchoolOnlineActivity;
import com.belnemex.officialapp.timetable.activities.TimetableActivty;
import com.belnemex.officialapp.timetable.database.TimetableProviderMannager;
import com.belnemex.officialapp.timetable.receiver.AlramBroadcastReceiver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Codes carried under KEY_INTENT_START_ACTIVITY by home-screen shortcuts; handlerShortCut maps
     * each one to a start method, and 0, the default when the extra is absent, means no shortcut.
     * They travel in a separate channel from the REQUEST_ codes, even though the values overlap.
     */
    public static final int CODE_COURSE_RESULT = 2;
    public static final int CODE_SCHOOL_NEWS = 1;
    public static final int CODE_SHCOOL_ADDRESS_BOOK = 4;
    public static final int CODE_SHCOOL_BBS = 6;
    public static final int CODE_SHCOOL_DISCOVERY = 5;
    public static final int CODE_TIMETABLE = 3;
    /**
     * Extra key written by ConfirmListener on shortcut intents and read back by handlerShortCut.
     */
    public static final String KEY_INTENT_START_ACTIVITY = "intentStartActivity";
    public static final String KEY_LOGININFO = "loginInfo";
    /**
     * Extra key under which startSignatureModificationActivity passes the nickname currently
     * shown.
     */
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_SIGNATRUE = "signature";

    private LinearLayout mHomePageView;
    private CustomViewPager mViewPager;// 广告处的viewPager
    private CircleImageView mPersonalHeadView;// 个人信息里面的头像处
    private CircleImageView mHeadview;// 主页面上的头像处
    private TextView mNickNameView;// 昵称展示处
    private TextView mSignatrueView;// 签名展示处
    private TextView mPersonalInfoView;// 个人信息展示
    private TextView mAppFeedbackView;// 应用反馈展示
    private TextView mAboutAppView;// 关于应用展示
    private TextView mMessageRemindView;// 新信息提醒展示
    private RelativeLayout mAppUpdateView;// 应用更新展示
    private ImageView mUpdateRemind;// 应用更新提醒
    private ImageView mFeedbackRemind;// 新反馈提醒
    private TextView mAppExitView;// 退出登录
    private TextView mVersionView;// 版本信息展示
    private LinearLayout mNickLayout;// 昵称，点击进入签名修改界面
    private Button mLoginButton;// 登陆按钮
    private SliderHodler mSliderHodler;

    /**
     * Dialogs are built once in initView, reused for every show, and dismissed in onDestroy so
     * none outlives the window.
     */
    private UpdateDialog mUpdateDialog;
    private SelectHeadImageDialog mHeadImageDialog;
    private DeleteDialog mChooseDialog;
    private ClickListener mListener;
    private ProgressBar mUpdateProgress;
    /**
     * Set by handleAppUpdateEvent just before the update dialog is shown, and read by
     * DowloadListner when the user confirms.
     */
    private ApplicationDetail mApplicationDetail;// 版本升级信息
    private LoginReceiver mReceiver;

    /**
     * Request codes for startActivityForResult. The first five and REQUEST_SIGNATUREMODIFIY are
     * passed to the login screen so onActivityResult knows which feature to retry, while
     * REQUEST_PHOTO, REQUEST_CAMERA and REQUEST_CROP tag the head-image steps.
     */
    private final int REQUEST_PERSONALINFO = 1;
    private final int REQUEST_FEEDBACK = 2;
    private final int REQUEST_QUERY_SCORE = 3;
    private final int REQUEST_TIMETABLE = 4;
    private final int REQUEST_ADDRESSBOOK = 5;
    private final int REQUEST_PHOTO = 7;
    private final int REQUEST_CAMERA = 8;
    private final int REQUEST_CROP = 9;
    private final int REQUEST_SIGNATUREMODIFIY = 11;
    /**
     * Message.what values for CustomHandler; each worker posts one OK or ERROR code, and
     * CustomHandler reads them through the activity instance because they are instance fields.
     */
    private final int EVENT_UPDATE_OK = 1;
    private final int EVENT_UPDATE_ERROR = 2;
    private final int EVENT_HEAD_OK = 5;
    private final int EVENT_HEAD_ERROR = 6;
    private final int EVENT_NEW_MSG_OK = 7;
    private final int EVENT_NEW_MSG_ERROR = 8;
    private final int EVENT_QUERY_INFO_OK = 9;
    private final int EVENT_QUERY_INFO_ERROR = 10;
    // 广告查询成功
    private final int EVENT_DOWNLOAD_AD = 14;


    /**
     * Output path handed to the camera by takePhoto and read back when REQUEST_CAMERA returns; it
     * is saved in onSaveInstanceState because the activity can be recreated while the camera is in
     * front.
     */
    private String mTempPhotoPath;
    /**
     * Output path chosen by cropPhoto for the cropped image, uploaded when REQUEST_CROP returns,
     * and saved and restored together with the photo path.
     */
    private String mTempHeadPath;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It is 0 until the
     * first press, so the first press only ever shows the toast.
     */
    private long mFirstClickTime;
    /**
     * Created along with the activity on the main thread, so it binds to the main looper and
     * handleMessage runs there; the workers only call obtainMessage and sendToTarget on it.
     */
    private CustomHandler mHandler = new CustomHandler(this);
    private RelativeLayout mSchoolNewsLayout;
    private LinearLayout mQueryScoreLayout;
    private RelativeLayout mSchoolAddressLayout;// 学校通迅录
    private TextView mNewMessageNumberView;// 显示新消息数量
    private RelativeLayout mHeadLayout;
    private RelativeLayout mSchoolDiscoveryLayout;
    private RelativeLayout mSchoolBBSLayout;
    private List<AdviertisementDetail> mAdList; // 广告数据列表
    private CustomViewPager.CustomerViewPagerAdapter mPagerAdapter; // PagerAdapter对象
    /**
     * Set from getImageType in handleAdvertisement before the ad pages are built; initAdView reads
     * it to pick imageUrl1, imageUrl2 or imageUrl3.
     */
    private int mImageSizeType = 1;// 下载的图片大小类型

    private View mModuleView01;
    private View mModuleView02;
    private CustomViewPager mModuleViewPager;
    private LinearLayout mTimetableAppLayout;
    /**
     * Read by handleAppUpdateEvent to decide whether an up-to-date result is reported with a
     * toast.
     */
    private boolean mIsManual = false;// 是否点击检测更新
    private ImageView mNewsTip;// 学校新闻上的小图标
    private ImageView mArticleTip;// 校园发现上的小图标
    private ImageView mTopicTip;// 校园社区上的小图标
    private LinearLayout mFindThings; // 失物招领
    private ImageView mNewTipImage; // 新消息提示(带有提醒功能)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The temp image paths are restored first, because a camera or crop result can be
        // delivered to this new instance right after creation.
        if (savedInstanceState != null) {
            mTempPhotoPath = savedInstanceState.getString("tempPhotoPath");
            mTempHeadPath = savedInstanceState.getString("tempHeadPath");
        }
        // The order matters: initView creates the views, the dialogs and mListener that
        // initListener wires up, and startUpdateThread reads mUpdateProgress, so all of these must
        // run after initView.
        initView();
        initListener();
        registerReceiver();
        startUpdateThread(false);
        // A shortcut launch is handled only at creation, so the requested feature opens on top of
        // this screen.
        handlerShortCut();
        startQueryAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unread counts and the feedback tip are refreshed only for a logged-in user, while the
        // login state itself is redrawn on every start and the slide menu is shut with
        // closeMenuImmediately.
        if (isLogined()) {
            queryNewMessageNumber();
            feedbackTip();
        }
        initLoginStatus();
        mSliderHodler.closeMenuImmediately();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempPhotoPath", mTempPhotoPath);
        outState.putString("tempHeadPath", mTempHeadPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled login, camera shot or crop, is
        // ignored.
        if (resultCode == RESULT_OK) {
            // For the login-first requests the same start method runs again and checks isLogined
            // again, so a login that did not take effect opens the login screen once more.
            if (requestCode == REQUEST_PERSONALINFO) {
                startPersonalInformationActivity();
            } else if (requestCode == REQUEST_FEEDBACK) {
                startFeedbackActivity();
            } else if (requestCode == REQUEST_QUERY_SCORE) {
                startCheckedResultsActivity();
            } else if (requestCode == REQUEST_TIMETABLE) {
                startTimeTableActivity();
            } else if (requestCode == REQUEST_ADDRESSBOOK) {
                startSchoolOnlineActvity();
            } else if (requestCode == REQUEST_SIGNATUREMODIFIY) {
                startSignatureModificationActivity();
            } else if (requestCode == REQUEST_CAMERA) {
                // 拍照返回
                Uri uri = Uri.fromFile(new File(mTempPhotoPath));
                // The camera wrote the full picture to mTempPhotoPath, so the Intent data is not
                // used; that file goes to the cropper, and the cropper's output becomes the
                // upload.
                cropPhoto(uri);
            } else if (requestCode == REQUEST_PHOTO) {
                // 相册返回
                List<PhotoModel> photoList = (List<PhotoModel>) data
                        .getSerializableExtra("photos");
                // Only the first selected photo is uploaded, since the selector was asked for a
                // single picture; an empty list does nothing.
                if (photoList != null && photoList.size() > 0) {
                    startUpload(photoList.get(0).getOriginalPath());
                }
            } else if (requestCode == REQUEST_CROP) {
                // 剪切返回
                startUpload(mTempHeadPath);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Back is consumed and needs two presses within two seconds to finish. With
        // mFirstClickTime at 10000, a press at 11500 (gap 1500) finishes, while a press at 12500
        // (gap 2500) shows the toast again and restarts the window.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long second = System.currentTimeMillis();
            if (second - mFirstClickTime > 2 * 1000) {
                mFirstClickTime = second;
                Toast.makeText(this, R.string.tip_exist_application, Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
            res = true;
        } else {
            // Every other key keeps its default handling.
            return super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reused dialogs are dismissed so none is left attached to the destroyed window, and
        // then the receiver registered in onCreate is dropped.
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
        }
        if (mHeadImageDialog != null) {
            mHeadImageDialog.dismiss();
        }
        if (mChooseDialog != null) {
            mChooseDialog.dismiss();
        }
        unregisterReceiver();
    }

    private void initView() {
        // Views from the main layout are looked up here; the module tiles live in separately
        // inflated layouts and are looked up in initModuleView.
        setContentView(R.layout.activity_main);
        mHeadLayout = (RelativeLayout) findViewById(R.id.head_layout);
        mHeadview = (CircleImageView) findViewById(R.id.head_image);// 主页面上的头像处
        mSliderHodler = (SliderHodler) findViewById(R.id.sliderholder_view);// SliderHolder控件
        mHomePageView = (LinearLayout) findViewById(R.id.homepage_view);
        mNickLayout = (LinearLayout) findViewById(R.id.nickename_layout);
        mViewPager = (CustomViewPager) findViewById(R.id.avertisement_area);
        mPersonalHeadView = (CircleImageView) findViewById(R.id.personal_head_image);
        mNickNameView = (TextView) findViewById(R.id.nickename_text);
        mSignatrueView = (TextView) findViewById(R.id.signature_text);
        mPersonalInfoView = (TextView) findViewById(R.id.personal_information_view);
        mAppFeedbackView = (TextView) findViewById(R.id.app_feedback_view);
        mAboutAppView = (TextView) findViewById(R.id.about_app_view);
        mMessageRemindView = (TextView) findViewById(R.id.message_remind_view);
        mAppUpdateView = (RelativeLayout) findViewById(R.id.app_update_view);
        mUpdateRemind = (ImageView) findViewById(R.id.update_remind);
        mFeedbackRemind = (ImageView) findViewById(R.id.new_feedback_tip);
        mAppExitView = (TextView) findViewById(R.id.exit_view);
        mVersionView = (TextView) findViewById(R.id.version_info_text);
        mMessageRemindView = (TextView) findViewById(R.id.message_remind_view);
        mLoginButton = (Button) findViewById(R.id.login_btn);
        mUpdateProgress = (ProgressBar) findViewById(R.id.update_progress);
        // initModuleView must run before mNewTipImage is hidden below, because that is where
        // mNewTipImage is found.
        initModuleView();

        mUpdateDialog = new UpdateDialog(this);
        mHeadImageDialog = new SelectHeadImageDialog(this);
        mChooseDialog = new DeleteDialog(this);
        // The version name shown in the menu comes from the installed package.
        mVersionView.setText(getString(R.string.cureent_version,
                ApplicationUtils.getVersionName(this, getPackageName())));
        // All tip icons start hidden, and feedbackTip and handleAppUpdateEvent turn them on later;
        // the exit entry appears only when initLoginStatus finds a login.
        mUpdateRemind.setVisibility(View.GONE);
        mFeedbackRemind.setVisibility(View.GONE);
        mNewTipImage.setVisibility(View.GONE);
        mAppExitView.setVisibility(View.GONE);
        mAdList = new ArrayList<AdviertisementDetail>();
        // mListener has to exist before fillViewPager runs, because fillViewPager sets it on the
        // placeholder ad page.
        mListener = new ClickListener();
        fillViewPager();
    }

    /**
     * 初始化界面2
     */
    private void initModuleView() {
        // Both module pages are inflated with no parent and become pages of mModuleViewPager in
        // fillViewPager, so their tiles are found on the inflated views, while the pager itself
        // and mNewTipImage come from the activity layout.
        mModuleView01 = LayoutInflater.from(MainActivity.this).inflate(
                R.layout.view_module_01, null);
        mModuleViewPager = (CustomViewPager) findViewById(R.id.app_viewpager);
        mSchoolNewsLayout = (RelativeLayout) mModuleView01.findViewById(R.id.school_news_layout);
        mSchoolDiscoveryLayout = (RelativeLayout) mModuleView01.findViewById(R.id.school_discovry_layout);
        mQueryScoreLayout = (LinearLayout) mModuleView01.findViewById(R.id.query_score_layout);
        mSchoolBBSLayout = (RelativeLayout) mModuleView01.findViewById(R.id.school_bbs_layout);
        mNewTipImage = (ImageView) findViewById(R.id.new_message_tip);
        mTimetableAppLayout = (LinearLayout) mModuleView01.findViewById(R.id.timetable_app_layout);
        mSchoolAddressLayout = (RelativeLayout) mModuleView01.findViewById(R.id.school_address_layout);
        mNewMessageNumberView = (TextView) mModuleView01.findViewById(R.id.notice_number_text);
        mNewsTip = (ImageView) mModuleView01.findViewById(R.id.new_news_tip);
        mArticleTip = (ImageView) mModuleView01.findViewById(R.id.new_discovery_tip);
        mTopicTip = (ImageView) mModuleView01.findViewById(R.id.new_topic_tip);

        mModuleView02 = LayoutInflater.from(MainActivity.this).inflate(
                R.layout.view_module_02, null);
        mFindThings = (LinearLayout) mModuleView02.findViewById(R.id.find_and_lost);
    }

    /**
     * The ad pager starts with one local placeholder image so it is never empty;
     * handleAdvertisement replaces its pages once the server list arrives.
     */
    private void fillViewPager() {
        // 填充viewpager
        View view = LayoutInflater.from(this).inflate(R.layout.view_advertisement, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.ad_image);
        imageView.setImageResource(R.drawable.ic_advertisement01);
        view.setOnClickListener(mListener);
        List<View> viewList = new ArrayList<View>();
        viewList.add(view);
        mPagerAdapter = new CustomViewPager.CustomerViewPagerAdapter(viewList);
        mViewPager.setAdapter(mPagerAdapter);

        // The module pager holds the two tile pages in order and is registered with the slider
        // through addIgnoredView.
        List<View> moduleList = new ArrayList<View>();
        moduleList.add(mModuleView01);
        moduleList.add(mModuleView02);
        mModuleViewPager.setAdapter(new CustomViewPager.CustomerViewPagerAdapter(moduleList));
        mSliderHodler.addIgnoredView(mModuleViewPager);
    }

    /**
     * Every tap goes through the single mListener, which switches on the view id, so a newly wired
     * view also needs a case in ClickListener. Long presses are wired only on the four tiles that
     * can become shortcuts.
     */
    private void initListener() {
        LongClickListener longClickListener = new LongClickListener();
        mHeadLayout.setOnClickListener(mListener);
        mSchoolNewsLayout.setOnClickListener(mListener);
        mQueryScoreLayout.setOnClickListener(mListener);
        mTimetableAppLayout.setOnClickListener(mListener);
        mSchoolAddressLayout.setOnClickListener(mListener);
        mSchoolBBSLayout.setOnClickListener(mListener);
        mPersonalInfoView.setOnClickListener(mListener);
        mPersonalHeadView.setOnClickListener(mListener);
        mAppFeedbackView.setOnClickListener(mListener);
        mAboutAppView.setOnClickListener(mListener);
        mAppUpdateView.setOnClickListener(mListener);
        mAppExitView.setOnClickListener(mListener);
        mHomePageView.setOnClickListener(mListener);
        mLoginButton.setOnClickListener(mListener);
        mSchoolDiscoveryLayout.setOnClickListener(mListener);
        mMessageRemindView.setOnClickListener(mListener);
        mFindThings.setOnClickListener(mListener);

        mTimetableAppLayout.setOnLongClickListener(longClickListener);
        mSchoolNewsLayout.setOnLongClickListener(longClickListener);
        mQueryScoreLayout.setOnLongClickListener(longClickListener);
        mSchoolAddressLayout.setOnLongClickListener(longClickListener);

        // The dialog callbacks lead to takePhoto, selectPhoto and the app download.
        mHeadImageDialog.setOnTakePictureClickListener(new TakePictureListener());
        mHeadImageDialog.setOnLocalPitureClickListener(new LocalPictureListener());
        mUpdateDialog.setOnConfirmClikListener(new DowloadListner());
    }

    private void registerReceiver() {
        // The receiver is created once; it redraws the login view on the login broadcast and the
        // feedback tip on "feedbackTips".
        if (mReceiver == null) {
            mReceiver = new LoginReceiver();
        }
        IntentFilter filter = new IntentFilter("com.belnemex.officailapp.login");
        filter.addAction("feedbackTips");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Nulling mReceiver makes a second call do nothing instead of unregistering twice.
     */
    private void unregisterReceiver() {
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * 处理快捷方式事件
     */
    private void handlerShortCut() {
        // Reads the start code that ConfirmListener puts under KEY_INTENT_START_ACTIVITY; the
        // default 0 and any unknown code start nothing. Each start method still applies its own
        // slider and login checks, so a code for a login-only feature can open the login screen
        // first.
        Intent intent = getIntent();
        if (intent != null) {
            int code = intent.getIntExtra(KEY_INTENT_START_ACTIVITY, 0);
            if (code != 0) {
                if (code == CODE_SCHOOL_NEWS) {
                    startSchoolNewsActivity();
                } else if (code == CODE_COURSE_RESULT) {
                    startCheckedResultsActivity();
                } else if (code == CODE_TIMETABLE) {
                    startTimeTableActivity();
                } else if (code == CODE_SHCOOL_ADDRESS_BOOK) {
                    startSchoolOnlineActvity();
                } else if (code == CODE_SHCOOL_DISCOVERY) {
                    startDiscoveryActivity();
                } else if (code == CODE_SHCOOL_BBS) {
                    startSchoolBBSActivity();
                }
            }
        }
    }

    /**
     * The feedback count is stored as MessageCount JSON in the "pushService" preferences. Both
     * tips are hidden first and shown when the count is above 0, and mNewTipImage is also shown
     * while an update is pending, so with a count of 0 and mUpdateRemind visible it stays on.
     */
    private void feedbackTip() {
        MessageCount messageCount = null;
        String messageCountStr = PreferenceUtils.getString(this, "pushService", "feedback",
                null);
        mFeedbackRemind.setVisibility(View.GONE);
        mNewTipImage.setVisibility(View.GONE);
        if (messageCountStr != null) {
            messageCount = GsonUtils
                    .parseJson(messageCountStr, MessageCount.class);
        }

        if (messageCount != null && messageCount.count > 0) {
            mFeedbackRemind.setVisibility(View.VISIBLE);
            mNewTipImage.setVisibility(View.VISIBLE);
        }

        if (mUpdateRemind.getVisibility() == View.VISIBLE) {
            mNewTipImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开启版本升级的线程
     */
    private void startUpdateThread(boolean isManual) {
        // mIsManual is set before the busy check, so pressing update while an automatic check runs
        // makes that check report an up-to-date result with a toast.
        mIsManual = isManual;
        // The visible progress bar serves as the busy flag: a second call during a running check
        // starts no thread, and handleAppUpdateEvent hides the bar again when the result arrives.
        if (mUpdateProgress.getVisibility() != View.VISIBLE) {
            Thread thread = new Thread(new UpdateRunnable());
            thread.start();

            mUpdateProgress.setVisibility(View.VISIBLE);
            // The update tip stays hidden during the check and is shown again only if a newer
            // version is found.
            mUpdateRemind.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 版本升级事件
     * 
     * @param result
     * @param appDetail
     */
    private void handleAppUpdateEvent(boolean result, ApplicationDetail appDetail) {
        // The progress bar is hidden first, which ends the busy state for every outcome, including
        // a failed request, which shows nothing even for a manual check.
        mUpdateProgress.setVisibility(View.INVISIBLE);
        int currentVersionCode;
        if (result && appDetail != null) {
            currentVersionCode = ApplicationUtils.getVersionCode(this, getPackageName());
            // A server version code equal to or below the installed one means no update: with 12
            // installed, a server 12 only toasts when the check was manual, while 13 shows the
            // dialog.
            if (currentVersionCode >= appDetail.versionCode) {
                if (mIsManual) {
                    Toast.makeText(this, R.string.app_is_newest, Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            }
            // The detail is stored for DowloadListner before the dialog can be confirmed.
            mApplicationDetail = appDetail;
            mUpdateDialog.setVersionInfo(appDetail.versionName);
            mUpdateDialog.setFunctionInfo(appDetail.description);
            mUpdateDialog.show();
            mUpdateRemind.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 上传头像事件
     * 
     * @param result
     * @param uploadResult
     */
    private void handleUploadingHeadEvent(boolean result, UploadInformation.UploadInformationData uploadResult) {
        // On success the uploaded local file is moved to the path that FilePathManager gives for
        // the returned logo as a HEAD image, and the original is removed if it is still there. The
        // stored login JSON then gets the new logo so later initLoginStatus calls use it, and both
        // head views load from the new path. uploadResult is null on failure and is read only in
        // the success branch.
        if (result) {
            String newPath = FilePathManager.getLocalImgPath(
                    uploadResult.mData.logo, ImageDownloader.ImageType.HEAD);
            File oldFile = new File(uploadResult.mData.localPath);
            File newFile = new File(newPath);

            FileUtils.renameFile(oldFile, newFile, true);
            if (oldFile.exists()) {
                oldFile.delete();
            }
            LoginResultDetail detail = loadLocalInfomation();
            if (detail != null) {
                detail.logoPath = uploadResult.mData.logo;
                PreferenceUtils.putString(this, "login", "loginInformation",
                        GsonUtils.objectToJson(detail));
            }
            updateHead(newPath);
        } else {
            Toast.makeText(this, R.string.upload_head_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 开启新闻界面
     */
    private void startSchoolNewsActivity() {
        // While the slide menu is open, a tap only toggles the menu and opens nothing.
        // startDiscoveryActivity, startCheckedResultsActivity, startTimeTableActivity and
        // startSchoolOnlineActvity do the same, while startSchoolBBSActivity does not check the
        // menu.
        if (mSliderHodler.mIsOpen) {
            mSliderHodler.toggle();
        } else {
            Intent intent = new Intent(this, SchoolNewsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 开启反馈界面
     */
    private void startFeedbackActivity() {
        // Without a login the login screen opens with REQUEST_FEEDBACK, and onActivityResult calls
        // this method again after a successful login.
        if (!isLogined()) {
            startLoginActivity(REQUEST_FEEDBACK);
        } else {
            Intent intent = new Intent(this, FeedBackActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 开启个人信息界面
     */
    private void startPersonalInformationActivity() {
        // Both a login and a stored login detail are needed, because the screen is opened with the
        // stored userId. For the user's own page, empty contact and owner ids are passed with
        // KEY_IS_MY_INFO set to true.
        LoginResultDetail detail = loadLocalInfomation();
        if (isLogined() && detail != null) {
            Intent intent = new Intent(this, PersonalInformationActivity.class);
            intent.putExtra(PersonalInformationActivity.KEY_PERSONAL_ID, detail.userId);
            intent.putExtra(PersonalInformationActivity.KEY_IS_MY_INFO, true);
            intent.putExtra(PersonalInformationActivity.KEY_CONTACT_ID, "");
            intent.putExtra(PersonalInformationActivity.KEY_OWN_ID, "");
            startActivity(intent);
        } else {
            startLoginActivity(REQUEST_PERSONALINFO);
        }
    }

    /**
     * 开启通讯录界面
     */
    private void startSchoolOnlineActvity() {
        // The checks run in order: an open menu is handled first, then a missing login leads to
        // the login screen with REQUEST_ADDRESSBOOK, and only then does the address book open.
        if (mSliderHodler.mIsOpen) {
            mSliderHodler.toggle();
        } else if (!isLogined()) {
            startLoginActivity(REQUEST_ADDRESSBOOK);
        } else {
            Intent intent = new Intent(this, SchoolOnlineActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 开启签名修改界面
     */
    private void startSignatureModificationActivity() {
        // The nickname and signature currently shown in the menu are passed as starting values.
        if (!isLogined()) {
            startLoginActivity(REQUEST_SIGNATUREMODIFIY);
        } else {
            Intent intent = new Intent(this, SignatureModificationActivity.class);
            intent.putExtra(KEY_NICKNAME, mNickNameView.getText().toString());
            intent.putExtra("Signature", mSignatrueView.getText().toString());
            startActivity(intent);
        }
    }

    /**
     * 开启成绩查询界面
     */
    private void startCheckedResultsActivity() {
        if (mSliderHodler.mIsOpen) {
            mSliderHodler.toggle();
        } else if (!isLogined()) {
            startLoginActivity(REQUEST_QUERY_SCORE);
        } else {
            // A logged-in teacher, as judged by isTeacher, gets a toast instead of the results
            // screen.
            if (isTeacher()) {
                Toast.makeText(this, R.string.teacher_no_authorization, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Intent intent = new Intent(this, CheckedResultsActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * 判断是否登陆
     */
    private boolean isLogined() {
        // Login state is held by CustomApplication, not by this activity, so every check reads it
        // fresh.
        CustomApplication application = (CustomApplication) this.getApplication();
        return application.isLogined();
    }

    /**
     * 开启登陆界面
     */
    private void startLoginActivity(int resultCode) {
        // The argument is used as the request code, which onActivityResult matches to retry the
        // feature after login.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, resultCode);
    }

    /**
     * 开启登陆界面
     */
    private void startLoginActivity() {
        // Started without asking for a result, so a login begun from the menu button or from an ad
        // shows up only through onStart and the login broadcast.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * 开启关于应用界面
     */
    private void startAboutAppActivity() {
        Intent intent = new Intent(this, AboutAppActivity.class);
        startActivity(intent);
    }

    /**
     * 启动校园发现的界面
     */
    private void startDiscoveryActivity() {
        if (mSliderHodler.mIsOpen) {
            mSliderHodler.toggle();
        } else {
            Intent intent = new Intent(this, SchoolDiscoveryActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 启动课表
     */
    private void startTimeTableActivity() {
        if (mSliderHodler.mIsOpen) {
            mSliderHodler.toggle();
        } else if (!isLogined()) {
            startLoginActivity(REQUEST_TIMETABLE);
        } else {
            Intent intent = new Intent(this, TimetableActivty.class);
            startActivity(intent);
        }
    }

    /**
     * 初始化登陆状态
     */
    private void initLoginStatus() {
        // Redraws the menu from the current login. When logged in, it shows the exit entry, makes
        // the nickname row open signature editing, and fills the name, signature and head from the
        // stored login JSON. When logged out, it shows the login button and removes the nickname
        // click but leaves the head images as they are; handleLoginOutEvent resets those.
        if (isLogined()) {
            mLoginButton.setVisibility(View.GONE);
            mAppExitView.setVisibility(View.VISIBLE);
            mNickLayout.setOnClickListener(mListener);
            LoginResultDetail loginDetail = loadLocalInfomation();
            if (loginDetail != null) {
                mNickNameView.setText((StringUtils.getLegalString(loginDetail.nickName)));
                mSignatrueView.setText(StringUtils.getLegalString((loginDetail.description)));
                // The downloader is sized to the measured personal head view. A bitmap returned
                // right away goes to both head views, and HeadDownloadListener does the same when
                // its onSuccess is called.
                ImageDownloader download = new ImageDownloader(this, ImageDownloader.ImageType.HEAD,
                        DensityUtils.getMeasurWidth(mPersonalHeadView),
                        DensityUtils.getMeasurHeigt(mPersonalHeadView));
                download.setOnDownloadListener(new HeadDownloadListener());
                Bitmap bitmap = download.downloadImage(loginDetail.logoPath);
                if (bitmap != null) {
                    mHeadview.setImageBitmap(bitmap);
                    mPersonalHeadView.setImageBitmap(bitmap);
                }
            }
        } else {
            mLoginButton.setVisibility(View.VISIBLE);
            mAppExitView.setVisibility(View.GONE);
            mNickLayout.setOnClickListener(null);
        }
    }

    private boolean isTeacher() {
        LoginResultDetail loginDetail = loadLocalInfomation();
        // Returns false when no login detail is stored; only a user type of exactly "t" counts as
        // a teacher.
        return loginDetail != null && StringUtils.getLegalString(loginDetail.userType).equals("t");
    }

    /**
     * 加载本地登陆信息
     */
    private LoginResultDetail loadLocalInfomation() {
        // Login data is kept as one JSON string under "login"/"loginInformation", and callers
        // treat a null result as no stored login.
        String loginInfo = PreferenceUtils.getString(this, "login",
                "loginInformation", null);
        LoginResultDetail detail = GsonUtils.parseJson(
                loginInfo, LoginResultDetail.class);
        return detail;
    }

    /**
     * 更新头像
     * 
     * @param headPath
     */
    private void updateHead(String headPath) {
        // An empty path resets only the personal head view, and a path whose file is missing
        // changes neither view. An existing file is decoded once per view, at that view's measured
        // size.
        if (StringUtils.isNullOrEmpty(headPath)) {
            mPersonalHeadView.setImageResource(R.drawable.ic_no_login_head);
        } else {
            File file = new File(headPath);
            if (file.exists()) {
                mPersonalHeadView.setImageBitmap(ImageLoader.loadBitmapImage(
                        headPath, DensityUtils.getMeasurWidth(mPersonalHeadView),
                        DensityUtils.getMeasurHeigt(mPersonalHeadView), false));
                mHeadview.setImageBitmap(ImageLoader.loadBitmapImage(
                        headPath, DensityUtils.getMeasurWidth(mHeadview),
                        DensityUtils.getMeasurHeigt(mHeadview), false));
            }
        }
    }

    /**
     * 退出登录
     */
    private void startLoginOut() {
        // The server logout runs on its own thread and nothing waits for it; local state is
        // cleared at once by handleLoginOutEvent.
        Thread thread = new Thread(new LoginOutRunnable());
        thread.start();

        handleLoginOutEvent();
    }

    /**
     * 登出事件
     */
    private void handleLoginOutEvent() {
        // Resets the menu to its logged-out look. It then deletes the stored user data, the stored
        // opening day and every timetable course, cancels the timetable alarm and clears the push
        // notifications.
        mLoginButton.setVisibility(View.VISIBLE);
        mNickNameView.setText("");
        mSignatrueView.setText("");
        mNewTipImage.setVisibility(View.GONE);
        mAppExitView.setVisibility(View.GONE);
        mNewMessageNumberView.setVisibility(View.GONE);
        mSliderHodler.closeMenu();
        mPersonalHeadView.setImageResource(R.drawable.ic_no_login_head);
        mHeadview.setImageResource(R.drawable.ic_head_non_login);
        mNickLayout.setOnClickListener(null);
        UserInfomationManager.deleteUserInfomation(this);
        UserInfomationManager.deleteOpeningDay(this);
        TimetableProviderMannager.getInstance(this).deleteAllCourse();
        cancelAlram();
        PushMessageMannager.cancelAllNotification(this);
    }
    
    private void cancelAlram(){
        // AlarmManager.cancel removes alarms whose PendingIntent equals this one, which Android
        // decides by request code and Intent.filterEquals, so only broadcasts to
        // AlramBroadcastReceiver with code 0 and no action or data match.
        Intent intent = new Intent(this, AlramBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(MainActivity.this, 0, intent,
                0);
        AlarmManager am;
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * 查询个人信息事件
     * 
     * @param result
     * @param detail
     */
    private void handlePersonalDetailEvent(boolean result, UserDetail detail) {
        // On success the nickname, description and logo path from the server overwrite those in
        // the stored login JSON; on either outcome the menu is redrawn from what is stored.
        if (result && detail != null) {
            LoginResultDetail loginDetail = loadLocalInfomation();
            if (loginDetail != null) {
                loginDetail.nickName = detail.nickName;
                loginDetail.description = detail.description;
                loginDetail.logoPath = detail.logoPath;
                PreferenceUtils.putString(this, "login", "loginInformation",
                        GsonUtils.objectToJson(loginDetail));
            }
            initLoginStatus();
        } else {
            initLoginStatus();
        }
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // Without an SD card a toast is shown and nothing starts.
        if (!SdCardUtils.exist()) {
            Toast.makeText(this, R.string.tip_no_sdcard, Toast.LENGTH_SHORT).show();
        } else {
            // Each shot gets a fresh random .jpg path in the temp directory, given to the camera
            // as EXTRA_OUTPUT so the full picture is written there and not returned in the Intent.
            // If no app handles ACTION_IMAGE_CAPTURE, nothing starts and no message is shown.
            mTempPhotoPath = FileUtils.generateRandomFile(
                    FilePathManager.getTempDirectory(), ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (IntentChecker.isAvailable(this, intent)) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(mTempPhotoPath)));
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }
    }

    /**
     * 选择图片
     */
    private void selectPhoto() {
        if (!SdCardUtils.exist()) {
            Toast.makeText(this, R.string.tip_no_sdcard, Toast.LENGTH_SHORT).show();
        } else {
            // The selector is asked for a single cropped image, HEAD_MAX_SIZE on each side, and
            // its result comes back as a "photos" list under REQUEST_PHOTO.
            Intent intent = new Intent(this, PhotoSelectorActivity.class);
            intent.putExtra("single", true);
            intent.putExtra("crop", true);
            intent.putExtra("outputX", Constants.HEAD_MAX_SIZE);
            intent.putExtra("outputY", Constants.HEAD_MAX_SIZE);
            startActivityForResult(intent, REQUEST_PHOTO);
        }
    }

    /**
     * 剪切图片
     * 
     * @param uri
     */
    private void cropPhoto(Uri uri) {
        // Each crop writes to a new random temp .jpg, kept in mTempHeadPath for REQUEST_CROP. The
        // extras ask for a 1:1 JPEG, HEAD_MAX_SIZE on each side, written to that file, and
        // return-data false means no bitmap travels in the result Intent.
        mTempHeadPath = FileUtils.generateRandomFile(
                FilePathManager.getTempDirectory(), ".jpg");
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("crop", "true");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        intent.putExtra("output", Uri.fromFile(new File(mTempHeadPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        intent.putExtra("outputX", Constants.HEAD_MAX_SIZE);
        intent.putExtra("outputY", Constants.HEAD_MAX_SIZE);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * 开始上传头像
     * 
     * @param imagePath
     */
    private void startUpload(String imagePath) {
        // The upload and the profile update run on a worker thread, and the outcome arrives as
        // EVENT_HEAD_OK or EVENT_HEAD_ERROR.
        Thread thread = new Thread(new UploadRunnable(imagePath));
        thread.start();
    }

    /**
     * 查询未读消息数目
     */
    private void queryNewMessageNumber() {
        // Called from onStart for logged-in users; the counts arrive as EVENT_NEW_MSG_OK or
        // EVENT_NEW_MSG_ERROR.
        Thread thread = new Thread(new GetUnReadMessageRunnable());
        thread.start();
    }

    /**
     * 处理未读消息数目事件
     * 
     * @param number
     */
    private void handlerNesMessageNumber(UnreadCount number) {
        // A null count, which is posted on error, leaves every indicator as it was. The contact
        // count is shown as a number badge, so a count of 3 shows "3" and a count of 0 hides the
        // badge, while the bulletin, topic and article counts only toggle their tip icons.
        if (number != null) {
            if (number.contact == 0) {
                mNewMessageNumberView.setVisibility(View.GONE);
            } else {
                mNewMessageNumberView.setVisibility(View.VISIBLE);
                mNewMessageNumberView.setText(String.valueOf(number.contact));
            }
            mNewsTip.setVisibility(number.bulletin > 0 ? View.VISIBLE : View.GONE);
            mTopicTip.setVisibility(number.topic > 0 ? View.VISIBLE : View.GONE);
            mArticleTip.setVisibility(number.article > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 开启校园社区
     */
    private void startSchoolBBSActivity() {
        // Unlike most tiles, this one starts without checking the slide menu or the login.
        Intent intent = new Intent(this, SchoolBBSActivity.class);
        startActivity(intent);
    }

    /**
     * 开启新消息提醒界面
     */
    private void startMessageRemindActivity() {
        // Opened from the menu entry with no login check.
        Intent intent = new Intent(this, MessageRemindActivity.class);
        startActivity(intent);
    }

    /**
     * 开启失物招领
     */
    private void startFindThingsActivity() {
        // Here an open menu is shut with closeMenu instead of toggle.
        if (mSliderHodler.mIsOpen) {
            mSliderHodler.closeMenu();
        } else {
            Intent intent = new Intent(this, LostThingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 查询广告
     */
    private void startQueryAd() {
        // Only a successful result with data is posted; on failure the placeholder ad page stays.
        Thread thread = new Thread(new QueryAdRunnable());
        thread.start();
    }

    /**
     * 处理广告
     */
    private void handleAdvertisement(AdviertisementDetail.AdviertisementList adList) {
        // An empty or missing list keeps the current pages.
        if (adList.data == null || adList.data.size() == 0) {
            return;
        } else {
            mAdList = adList.data;
            // The size type must be set before the loop, because initAdView reads mImageSizeType
            // for each page.
            mImageSizeType = getImageType();
            List<View> viewList = new ArrayList<View>();
            for (int i = 0; i < adList.data.size(); i++) {
                View view = LayoutInflater.from(this).inflate(R.layout.view_advertisement,
                        null);
                viewList.add(initAdView(view, mAdList.get(i)));
            }

            // One new page per ad, in server order, replaces the placeholder.
            mViewPager.notifyDataSetChanged(viewList);
            mSliderHodler.addIgnoredView(mViewPager);
            // Touches on the ad pager are passed to the slider only while the first page shows,
            // and false is returned so the pager still handles every touch itself.
            mViewPager.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mViewPager.getCurrentPageIndex() == 0) {
                        mSliderHodler.onTouchEvent(event);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The ad name is made visible whenever no bitmap comes back at once, and DownloadListener
     * hides it when its onSuccess delivers an image.
     */
    private View initAdView(View view, AdviertisementDetail adviertisementDetail) {
        ImageView imageView = (ImageView) view.findViewById(R.id.ad_image);
        TextView textView = (TextView) view.findViewById(R.id.ad_name);
        textView.setText(adviertisementDetail.name);
        ImageDownloader downloadImage = new ImageDownloader(this, ImageDownloader.ImageType.ADVERTISEMENT);
        downloadImage.setOnDownloadListener(new DownloadListener(imageView, textView));
        String adImageUrl;
        // mImageSizeType 3, 2 and 1 pick imageUrl3, imageUrl2 and imageUrl1, and any other value
        // falls back to imageUrl3.
        if (mImageSizeType == 3) {
            adImageUrl = adviertisementDetail.imageUrl3;
        } else if (mImageSizeType == 2) {
            adImageUrl = adviertisementDetail.imageUrl2;
        } else if (mImageSizeType == 1) {
            adImageUrl = adviertisementDetail.imageUrl1;
        } else {
            adImageUrl = adviertisementDetail.imageUrl3;
        }
        Bitmap bitmap = downloadImage.downloadImage(adImageUrl);
        if (bitmap == null) {
            imageView.setImageBitmap(null);
            textView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageBitmap(bitmap);
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each page gets its own ViewPageClickListener bound to its ad, in place of the
        // ClickListener used by the placeholder.
        view.setOnClickListener(new ViewPageClickListener(adviertisementDetail));
        return view;
    }

    /**
     * 根据手机屏幕分辨率，加载对应大小的图片
     */
    private int getImageType() {
        // Densities are floats, so they are compared with a 1E-6 tolerance. MDPI gives 2, and HDPI
        // gives 1 on screens up to 480 wide and 3 on wider ones; so an HDPI screen 480 wide uses
        // imageUrl1 and one 540 wide uses imageUrl3. Every other density gives 3.
        int type = 1;
        float density = DensityUtils.getDensity(this);
        if (Math.abs(Constants.DENSITY_MDPI - density) < 1E-6) {
            type = 2;
        } else if (Math.abs(Constants.DENSITY_HDPI - density) < 1E-6) {
            if (DensityUtils.getScreenWidth(this) <= 480) {
                type = 1;
            } else {
                type = 3;
            }
        } else {
            type = 3;
        }
        return type;
    }

    /**
     * Single handler for every tap wired in initListener and for the placeholder ad page,
     * dispatched by view id; ids with no case are ignored.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            // A tap on the home page only closes an open menu and never opens it, while the head
            // row toggles the menu either way.
            case R.id.homepage_view:
                if (mSliderHodler.mIsOpen) {
                    mSliderHodler.toggle();
                }
                break;
            case R.id.head_layout:
                // 点击个人头像，SliderHolder控件打开
                mSliderHodler.toggle();
                break;
            case R.id.personal_head_image:
                // The head picture can be changed only when logged in; otherwise the tap does
                // nothing.
                if (isLogined()) {
                    mHeadImageDialog.show();
                }
                break;
            case R.id.nickename_layout:
                startSignatureModificationActivity();
                break;
            case R.id.login_btn:
                startLoginActivity();
                break;
            case R.id.personal_information_view:
                startPersonalInformationActivity();
                break;
            case R.id.message_remind_view:
                startMessageRemindActivity();
                break;
            case R.id.app_feedback_view:
                startFeedbackActivity();
                break;
            case R.id.about_app_view:
                startAboutAppActivity();
                break;
            case R.id.app_update_view:
                // A manual check, so an up-to-date result is confirmed with a toast.
                startUpdateThread(true);
                break;
            case R.id.exit_view:
                startLoginOut();
                break;
            case R.id.school_news_layout:
                startSchoolNewsActivity();
                break;
            case R.id.query_score_layout:
                startCheckedResultsActivity();
                break;
            case R.id.timetable_app_layout:
                startTimeTableActivity();
                break;
            case R.id.school_address_layout:
                startSchoolOnlineActvity();
                break;
            case R.id.school_discovry_layout:
                startDiscoveryActivity();
                break;
            case R.id.school_bbs_layout:
                startSchoolBBSActivity();
                break;
            case R.id.find_and_lost:
                startFindThingsActivity();
                break;
            case R.id.ad_image:
                startDiscoveryActivity();
                break;
            }
        }

    }

    /**
     * Offers a home-screen shortcut for the four tiles that support one. Returning true for every
     * id marks the long press as handled, so no click follows it.
     */
    private class LongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
            case R.id.timetable_app_layout:
                showTimetableShortCutDialog();
                break;
            case R.id.school_news_layout:
                showSchoolNewsShortCutDialog();
                break;
            case R.id.query_score_layout:
                showCourseResultShortCutDialog();
                break;
            case R.id.school_address_layout:
                showAddressBookShortCutDialog();
                break;
            default:
                break;
            }
            return true;
        }

        /**
         * The single mChooseDialog is reused, so its confirm listener is replaced before each
         * show, and confirming creates the shortcut for the tile that was long-pressed last; the
         * three methods below follow the same pattern.
         */
        private void showTimetableShortCutDialog() {
            if (mChooseDialog != null) {
                mChooseDialog.setOnConfirmClikListener(new ConfirmListener(R.string.timetable_app,
                        R.drawable.ic_timetable_app, CODE_TIMETABLE));
                mChooseDialog.setMessage(getString(R.string.create_shortcut,
                        getString(R.string.timetable_app)));
                mChooseDialog.show();
            }
        }

        private void showSchoolNewsShortCutDialog() {
            if (mChooseDialog != null) {
                mChooseDialog.setOnConfirmClikListener(new ConfirmListener(R.string.school_news,
                        R.drawable.ic_school_news, CODE_SCHOOL_NEWS));
                mChooseDialog.setMessage(getString(R.string.create_shortcut,
                        getString(R.string.school_news)));
                mChooseDialog.show();
            }
        }

        private void showCourseResultShortCutDialog() {
            if (mChooseDialog != null) {
                mChooseDialog.setOnConfirmClikListener(new ConfirmListener(R.string.checked_results,
                        R.drawable.ic_query_score, CODE_COURSE_RESULT));
                mChooseDialog.setMessage(getString(R.string.create_shortcut,
                        getString(R.string.checked_results)));
                mChooseDialog.show();
            }
        }

        private void showAddressBookShortCutDialog() {
            if (mChooseDialog != null) {
                mChooseDialog.setOnConfirmClikListener(new ConfirmListener(R.string.school_address,
                        R.drawable.ic_school_address, CODE_SHCOOL_ADDRESS_BOOK));
                mChooseDialog.setMessage(getString(R.string.create_shortcut,
                        getString(R.string.school_address)));
                mChooseDialog.show();
            }
        }
    }

    /**
     * Creates a launcher shortcut named by mShortNameResId, with mIconResId as its icon.
     */
    private class ConfirmListener implements DeleteDialog.OnConfirmClickListener {

        private int mShortNameResId;
        private int mIconResId;
        private int mIntentCode;

        public ConfirmListener(int shortNameResId, int iconResId, int intentCode) {
            mShortNameResId = shortNameResId;
            mIconResId = iconResId;
            mIntentCode = intentCode;
        }

        @Override
        public void Onclick() {
            // The shortcut intent opens GuideActivity as a main action in a cleared new task and
            // carries mIntentCode under KEY_INTENT_START_ACTIVITY, the key handlerShortCut reads.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(getApplicationContext(), GuideActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(KEY_INTENT_START_ACTIVITY, mIntentCode);
            ShortCutUtils.addShortCut(MainActivity.this, getString(mShortNameResId), mIconResId,
                    intent);
        }

    }

    /**
     * Runs on a worker thread and queries the update info for this package. It posts
     * EVENT_UPDATE_OK with the data, or EVENT_UPDATE_ERROR when the call returned null or a result
     * code other than RESULT_OK.
     */
    private class UpdateRunnable implements Runnable {

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(MainActivity.this);
            ApplicationDetail.ApplicationData result = client.queryApplicationUpdate(getPackageName());
            Message msg;
            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_UPDATE_OK, result.mData);
            } else {
                msg = mHandler.obtainMessage(EVENT_UPDATE_ERROR);
            }
            msg.sendToTarget();
        }

    }

    /**
     * Registered in onCreate and removed in onDestroy, so broadcasts that arrive while the
     * activity exists redraw the login state or the feedback tip, even in the background.
     * onReceive runs on the main thread, so it can touch views directly.
     */
    private class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.belnemex.officailapp.login")) {
                initLoginStatus();
            } else if (action.equals("feedbackTips")) {
                feedbackTip();
            }
        }
    }

    /**
     * Sends the logout to the server; the client call's return value is not read.
     */
    private class LoginOutRunnable implements Runnable {

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(MainActivity.this);
            client.loginOut();
        }

    }

    /**
     * Bridges the head-image dialog's camera choice to takePhoto.
     */
    private class TakePictureListener implements SelectHeadImageDialog.OnTakePictureListener {

        @Override
        public void onClick() {
            takePhoto();
        }

    }

    /**
     * Bridges the head-image dialog's album choice to selectPhoto.
     */
    private class LocalPictureListener implements SelectHeadImageDialog.OnLocalPitureListener {

        @Override
        public void onClick() {
            selectPhoto();
        }

    }

    /**
     * Click handler of one ad page, holding that page's ad.
     */
    private class ViewPageClickListener implements View.OnClickListener {

        private AdviertisementDetail mAdDetail;

        public ViewPageClickListener(AdviertisementDetail adviertisementDetail) {
            mAdDetail = adviertisementDetail;
        }

        @Override
        public void onClick(View view) {
            // An open menu is handled first, and an ad without gotoUrl does nothing. Type 1 opens
            // gotoUrl in AdvertisementContainer along with the ad id and name, type 2 needs a
            // login, and any other type does nothing.
            if (mSliderHodler.mIsOpen) {
                mSliderHodler.toggle();
            } else {
                if (!StringUtils.isNullOrEmpty(mAdDetail.gotoUrl)) {
                    if (mAdDetail.adType == 1) {
                        // 打开网页
                        Intent intent = new Intent(MainActivity.this, AdvertisementContainer.class);
                        intent.putExtra("url", mAdDetail.gotoUrl);
                        intent.putExtra("adId", mAdDetail.id);
                        intent.putExtra("name", mAdDetail.name);
                        intent.putExtra("name", mAdDetail.name);
                        startActivity(intent);
                    } else if (mAdDetail.adType == 2) {
                        // 跳转到其它组件
                        if (!isLogined()) {
                            startLoginActivity();
                        } else {
                            try {
                                // For type 2, gotoUrl is read as a class name, and the class is
                                // started only if it is an Activity subclass; a class that cannot
                                // be found or started is silently ignored.
                                Class<Activity> c = Activity.class;
                                Class<?> clz = Class.forName(mAdDetail.gotoUrl);
                                if (c.isAssignableFrom(clz)) {
                                    Intent intent = new Intent(MainActivity.this, clz);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Confirming the update dialog downloads the version stored in mApplicationDetail.
     */
    private class DowloadListner implements UpdateDialog.OnConfirmClickListener {

        @Override
        public void Onclick() {
            ApplicationDownloader.downloadApp(MainActivity.this, mApplicationDetail);
        }

    }

    /**
     * Puts a head bitmap that finishes downloading later on both head views; a failure keeps the
     * current images.
     */
    private class HeadDownloadListener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            mPersonalHeadView.setImageBitmap(bitmap);
            mHeadview.setImageBitmap(bitmap);
        }

        @Override
        public void onFailed() {
            // do nothing
        }
    }

    /**
     * Per-page listener holding that ad page's image and name views; a successful download sets
     * the image and hides the name, and a failure leaves the page as it is.
     */
    private class DownloadListener implements ImageDownloader.onDownloadListener {

        private ImageView mImageView;
        private TextView mTextView;

        public DownloadListener(ImageView imageView, TextView textView) {
            mImageView = imageView;
            mTextView = textView;
        }

        @Override
        public void onSuccess(Bitmap bitmap) {
            mImageView.setImageBitmap(bitmap);
            mTextView.setVisibility(View.GONE);
        }

        @Override
        public void onFailed() {
        }
    }

    // 查询广告的线程
    private class QueryAdRunnable implements Runnable {

        /**
         * Posts EVENT_DOWNLOAD_AD only when the query succeeds with data, so handleAdvertisement
         * never gets a null list.
         */
        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(MainActivity.this);
            AdviertisementDetail.AdviertisementListData response = client.queryAdviertisement();
            if (response != null && response.mResultCode == RequestResult.RESULT_OK
                    && response.mData != null) {
                Message msg = mHandler.obtainMessage(EVENT_DOWNLOAD_AD, response.mData);
                msg.sendToTarget();
            }
        }

    }

    private class UploadRunnable implements Runnable {

        /**
         * Local image path carried into the worker thread.
         */
        private String mHeadPath;

        public UploadRunnable(String headPath) {
            mHeadPath = headPath;
        }

        @Override
        public void run() {
            // Two steps must both succeed for EVENT_HEAD_OK: the file upload, then a profile
            // update that sets the returned logoPath as the user's logo. localPath is stored on
            // the result so handleUploadingHeadEvent can move the local file, and any failure
            // posts EVENT_HEAD_ERROR with no data.
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(MainActivity.this);
            UploadInformation.UploadInformationData uploadResult = client.uploadHead(mHeadPath);
            Message msg;
            if (uploadResult != null && uploadResult.mResultCode == RequestResult.RESULT_OK && uploadResult.mData != null) {
                uploadResult.mData.localPath = mHeadPath;
                UpdatingPersonalInfoParams infoParams = new UpdatingPersonalInfoParams();
                infoParams.setLogo(uploadResult.mData.logoPath);
                JsonData.StringData result = client.updatePersonalInfo(infoParams);
                if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                    msg = mHandler.obtainMessage(EVENT_HEAD_OK, uploadResult);
                } else {
                    msg = mHandler.obtainMessage(EVENT_HEAD_ERROR);
                }
                msg.sendToTarget();
            } else {
                msg = mHandler.obtainMessage(EVENT_HEAD_ERROR);
                msg.sendToTarget();
            }
        }

    }

    private class GetUnReadMessageRunnable implements Runnable {

        @Override
        public void run() {
            // The last refresh times for topics, discovery and news are read from the
            // "refreshTime" preferences, as "" when never stored, and sent with the unread-count
            // query.
            String topicRefreshTime = PreferenceUtils.getString(MainActivity.this,
                    "refreshTime", "topicRefeshTime", "");
            String articleRefreshTime = PreferenceUtils.getString(MainActivity.this,
                    "refreshTime", "discoveryRefeshTime", "");
            String newsRefreshTime = PreferenceUtils.getString(MainActivity.this,
                    "refreshTime", "newsRefeshTime", "");
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(MainActivity.this);
            UnreadCount.UnreadCountData result = client.getUnreadedCount(topicRefreshTime, articleRefreshTime, newsRefreshTime);
            Message msg;
            // EVENT_NEW_MSG_OK carries the counts, while a null result or a code other than
            // RESULT_OK posts EVENT_NEW_MSG_ERROR.
            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_NEW_MSG_OK, result.mData);
            } else {
                msg = mHandler.obtainMessage(EVENT_NEW_MSG_ERROR);
            }
            msg.sendToTarget();
        }

    }

    /**
     * Static, and holding only a WeakReference, so queued messages do not keep the activity alive;
     * a message that arrives after the activity was collected is dropped.
     */
    private static class CustomHandler extends Handler {

        private WeakReference<MainActivity> mActivityRef;

        public CustomHandler(MainActivity activity) {
            mActivityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivityRef.get();
            if (activity != null) {
                // Each what code casts the payload to the type its worker posted and routes it to
                // the matching handle method; the ERROR codes pass null, which each of those
                // handle methods accepts.
                if (msg.what == activity.EVENT_UPDATE_OK) {
                    activity.handleAppUpdateEvent(true, (ApplicationDetail) msg.obj);
                } else if (msg.what == activity.EVENT_UPDATE_ERROR) {
                    activity.handleAppUpdateEvent(false, null);
                } else if (msg.what == activity.EVENT_QUERY_INFO_OK) {
                    activity.handlePersonalDetailEvent(true, (UserDetail) msg.obj);
                } else if (msg.what == activity.EVENT_QUERY_INFO_ERROR) {
                    activity.handlePersonalDetailEvent(false, null);
                } else if (msg.what == activity.EVENT_HEAD_OK) {
                    activity.handleUploadingHeadEvent(true, (UploadInformation.UploadInformationData) msg.obj);
                } else if (msg.what == activity.EVENT_HEAD_ERROR) {
                    activity.handleUploadingHeadEvent(false, null);
                } else if (msg.what == activity.EVENT_NEW_MSG_ERROR) {
                    activity.handlerNesMessageNumber(null);
                } else if (msg.what == activity.EVENT_NEW_MSG_OK) {
                    activity.handlerNesMessageNumber((UnreadCount) msg.obj);
                } else if (msg.what == activity.EVENT_DOWNLOAD_AD) {
                    // 广告数据返回
                    activity.handleAdvertisement((AdviertisementDetail.AdviertisementList) msg.obj);
                }
            }
        }

    }

}
