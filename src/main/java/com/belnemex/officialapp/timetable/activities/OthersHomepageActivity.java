/*
 * Shows another user's profile, identified by a user id read from the launching intent's extras.
 * onCreate starts a worker thread that queries the user detail synchronously. The result comes
 * back through a weak-referenced handler to the main thread, which fills the text views and head
 * image or switches the state view to failed. The state view's retry listener restarts the same
 * query.
 */
package com.belnemex.officialapp.timetable.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.data.UserDetail;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.framework.ImageDownloader;

import java.lang.ref.WeakReference;

public class OthersHomepageActivity extends Activity {

    private ImageView mBackView;
    /**
     * Extra key for the user id; getExtras() returns null when the intent has no extras, so
     * callers must put the id under this key.
     */
    public static final String KEY_USER_ID = "userid";

    private CircleImageView mHeadImage;
    private TextView mNickname;
    private TextView mSignature;

    private TextView mSex;
    private TextView mName;
    private TextView mSchool;
    private TextView mDepartment;
    private TextView mAdmissionYear;
    private TextView mTelephone;
    private TextView mEmail;
    private TextView mQQ;
    private TextView mWechat;

    private String mUserId;
    private UserDetail mUserDetail;
    private NetWorksStateView mNetStateView;
    private LinearLayout mPhoneLayout;

    /**
     * Only these two codes are used; the handler forwards codes up to 2 and handleQueryClassmate
     * acts on 1 and 2.
     */
    private final int EVENT_OTHER_HOMEPAGE_ERROR = 1;
    private final int EVENT_OTHER_HOMEPAGE_OK = 2;
    private ClickListener mListener;
    private CustomHandler mHandler = new CustomHandler(this);

    /**
     * Static with a WeakReference so a pending reply does not keep a closed activity alive; it is
     * created on the main thread, so handling happens there.
     */
    private static class CustomHandler extends Handler {

        private WeakReference<OthersHomepageActivity> mActivityRef;

        public CustomHandler(OthersHomepageActivity activity) {
            mActivityRef = new WeakReference<OthersHomepageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OthersHomepageActivity activity = mActivityRef.get();
            if (activity != null && msg.what <= 2) {
                activity.handleQueryClassmate(msg);
            }
        }
    }

    ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getIntent().getExtras().getString(KEY_USER_ID);
        initView();
        initListener();
        startQueryClassmate();

    }

    private void initView() {
        setContentView(R.layout.activity_others_home_page);
        mHeadImage = (CircleImageView) findViewById(R.id.head_iamge);
        mNickname = (TextView) findViewById(R.id.tv_nickname);
        mSignature = (TextView) findViewById(R.id.tv_signatrue);
        mSex = (TextView) findViewById(R.id.tv_sex);
        mName = (TextView) findViewById(R.id.tv_name);
        mSchool = (TextView) findViewById(R.id.tv_shcool);

        mDepartment = (TextView) findViewById(R.id.tv_departments);

        mAdmissionYear = (TextView) findViewById(R.id.tv_grade);
        mTelephone = (TextView) findViewById(R.id.tv_telephone);
        mEmail = (TextView) findViewById(R.id.tv_email);
        mQQ = (TextView) findViewById(R.id.tv_qqumber);
        mWechat = (TextView) findViewById(R.id.tv_wechat);
        mBackView = (ImageView) findViewById(R.id.back_image);

        mNetStateView = (NetWorksStateView) findViewById(R.id.net_state_view);
        mNetStateView.findContentView(R.id.scrollviw_layout);
        mPhoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
    }

    private void initListener() {
        mListener = new ClickListener();
        mBackView.setOnClickListener(mListener);
        mNetStateView.setOnRetryListener(new RetryListener());
    }

    /**
     * The thread starts before showRequestStatus, but the reply is queued on the main looper, so
     * it cannot be handled until this call returns.
     */
    private void startQueryClassmate() {
        Thread thread = new Thread(new ClassmateRunnable());
        thread.start();
        mNetStateView.showRequestStatus();
    }

    private void queryClassmateDetail() {
        ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(this);
        // Blocks the worker thread until the server answers.
        UserDetail.UserDetailData returnData = client.queryUserDetail(mUserId, "");

        Message msg = null;
        // A missing detail counts as an error, so fillData never runs with a null mUserDetail.
        if (returnData == null || returnData.mResultCode != RequestResult.RESULT_OK || returnData.mData == null) {
            msg = mHandler.obtainMessage(EVENT_OTHER_HOMEPAGE_ERROR);
        } else {
            // The detail travels as msg.obj and is cast back in handleQueryClassmate.
            msg = mHandler.obtainMessage(EVENT_OTHER_HOMEPAGE_OK, returnData.mData);
        }
        msg.sendToTarget();
    }

    private void fillData() {
        mNickname.setText(stringNulltoEmtpy(mUserDetail.nickName));
        mSignature.setText(stringNulltoEmtpy(mUserDetail.description));
        // Sex code "1" maps to array index 1 and "2" to index 0; a null, empty or other value
        // leaves the field blank.
        String[] sexArray = getResources().getStringArray(R.array.sex_choice);
        if (StringUtils.isNullOrEmpty(mUserDetail.sex)) {
            mSex.setText("");
        } else if (mUserDetail.sex.equals("1")) {
            mSex.setText(sexArray[1]);
        } else if (mUserDetail.sex.equals("2")) {
            mSex.setText(sexArray[0]);
        } else {
            mSex.setText("");
        }

        mName.setText(stringNulltoEmtpy(mUserDetail.name));
        mSchool.setText(stringNulltoEmtpy(mUserDetail.schoolName));

        mDepartment.setText(stringNulltoEmtpy(mUserDetail.facultiesName));
        mAdmissionYear.setText(stringNulltoEmtpy(mUserDetail.enterYear));
        mTelephone.setText(stringNulltoEmtpy(mUserDetail.phone));
        mEmail.setText(stringNulltoEmtpy(mUserDetail.email));
        mQQ.setText(stringNulltoEmtpy(mUserDetail.qq));
        mWechat.setText(stringNulltoEmtpy(mUserDetail.weixin));

        // The phone row is shown only when the permission value, passed through getLegalString,
        // equals "1"; any other value hides it.
        mPhoneLayout.setVisibility(StringUtils.getLegalString(
                mUserDetail.viewPhonePermissions).equals("1") ? View.VISIBLE
                : View.GONE);

        fillHeadImage();

    }

    /**
     * The downloader is sized to the view's measured width and height. A non-null return is set at
     * once, and the listener also sets the image on success or the default head on failure.
     */
    private void fillHeadImage() {
        ImageDownloader downLoadHead = new ImageDownloader(this,
                ImageDownloader.ImageType.HEAD,
                DensityUtils.getMeasurWidth(mHeadImage),
                DensityUtils.getMeasurHeigt(mHeadImage));
        downLoadHead.setOnDownloadListener(new DownLoadListener());
        Bitmap headPic = downLoadHead.downloadImage(mUserDetail.logoPath);
        if (headPic != null) {
            mHeadImage.setImageBitmap(headPic);
        }
    }

    private String stringNulltoEmtpy(String source) {
        if (source == null) {
            return "";
        }
        return source;
    }

    /**
     * Runs on the main thread, so views are touched only here, never on the worker thread.
     */
    private void handleQueryClassmate(Message msg) {
        if (msg.what == EVENT_OTHER_HOMEPAGE_OK) {
            mUserDetail = (UserDetail) msg.obj;
            fillData();
            mNetStateView.showSuccessfulStatus();

        } else if (msg.what == EVENT_OTHER_HOMEPAGE_ERROR) {
            mNetStateView.showFailedStatus();
        }
    }


    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_image:
                    finish();
                    break;

                default:
                    break;
            }
        }
    }

    private class DownLoadListener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            mHeadImage.setImageBitmap(bitmap);
        }

        @Override
        public void onFailed() {
            mHeadImage.setImageResource(R.drawable.ic_default_head);
        }
    }

    private class ClassmateRunnable implements Runnable {

        @Override
        public void run() {
            queryClassmateDetail();
        }
    }

    private class RetryListener implements NetWorksStateView.OnRetryListener {

        /**
         * Reruns the whole query and shows the request status again, reusing the same mUserId.
         */
        @Override
        public void onClick() {
            startQueryClassmate();
        }

    }

}
