/*
 * Shows one person's profile in two modes, chosen by an intent flag: the signed-in user's own
 * profile, and another person's profile. The own profile is editable: contact fields, nickname and
 * signature through a second screen, and the head image through camera or gallery, then crop, then
 * upload. Another person's profile is read-only and offers message, SMS, call, and add or remove
 * as a contact. Each server request made through the synchronous client runs on a new thread and
 * posts an event code to CustomerHandler, which calls the matching handler method on the main
 * thread. Worker threads and the UI share mOwnId and the snapshot fields. A failed profile load
 * falls back to a cached copy of the user's own profile kept in preferences.
 */
package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.dialog.SelectHeadImageDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.data.UploadInformation;
import com.belnemex.officialapp.common.http.data.UserDetail;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.UpdatingPersonalInfoParams;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.FileUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.IntentChecker;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PhoneUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.SdCardUtils;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.photoselector.crop.CropImage;
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.belnemex.officialapp.photoselector.ui.PhotoSelectorActivity;
import com.belnemex.officialapp.schoolonline.activity.SendMessageActivity;
import com.belnemex.officialapp.schoolonline.fragment.AddressBookFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class PersonalInformationActivity extends Activity {

    /**
     * Intent extra key for the id that onCreate reads into mUserId; it is passed to
     * queryUserDetail when viewing another person.
     */
    public static String KEY_PERSONAL_ID = "personalId";

    /**
     * Intent extra key for the own-profile flag. Bundle.getBoolean returns false when the key is
     * absent, so a missing flag gives the read-only view of another person.
     */
    public static String KEY_IS_MY_INFO = "isMyInfo";

    /**
     * Intent extra key for the contact id. It is used to query the person, find or add the contact
     * entry, and address messages.
     */
    public static String KEY_CONTACT_ID = "contactId";

    public static String KEY_OWN_ID = "ownId";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int REQUEST_SIGNATURE = 1;

    private final int REQUEST_PHOTO = 2;

    private final int REQUEST_CAMERA = 3;

    private final int REQUEST_CROP = 4;

    /**
     * Event codes that worker threads post to mHandler. handleMessage sends any code above 7 to
     * handlerAddDelteContact, so the add/delete codes sit at 8 to 11. Any new code must stay at 7
     * or below, or be matched before that branch.
     */
    private final int EVENT_SYN_MODIFY_OK = 1;

    private final int EVENT_SYN_MODIFY_ERROR = 2;

    private final int EVENT_QUERY_INFO_OK = 3;

    private final int EVENT_QUERY_INFO_ERROR = 4;

    private final int EVENT_HEAD_OK = 5;

    private final int EVENT_HEAD_ERROR = 6;

    private final int EVENT_ADD_OK = 8;

    private final int EVENT_ADD_ERROR = 9;

    private final int EVENT_DELETE_OK = 10;

    private final int EVENT_DELETE_ERROR = 11;

    /**
     * Delay in milliseconds (2000) between the success toast after an update and closing the
     * screen.
     */
    private final int DEALY_FINISH = 2000;

    /**
     * Created during construction of the activity on the main thread, so it binds to the main
     * looper. Messages posted from worker threads are therefore handled on the UI thread.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);

    private boolean mMyInformation;

    private String mUserId;

    private String mContactId;

    /**
     * Id of this person's entry in the user's contacts. It is set by the owner-id query or by a
     * successful add, and cleared by a successful delete. Non-empty means "already a contact" and
     * drives the selected state of the add/delete button.
     */
    private String mOwnId;

    private EditText mEmail;

    private EditText mQQ;

    private EditText mWechat;

    private EditText mTelephone;
    
    private ImageView mSendMessageImage;
    
    private ImageView mSendTextingImage;
    
    private ImageView mMakeCallImage;

    private CircleImageView mHeadImage;

    private SelectHeadImageDialog mHeadImageDialog;

    private Listener mListener;

    private ImageView mbackImage;

    private ImageView mConfirmImage;

    private ImageView mModifySignatureView;
    
    private ImageView mAddDeleteImage;

    private LinearLayout mMainInfoLayout;

    /**
     * Output file of the crop step. It is saved in onSaveInstanceState because the activity may be
     * recreated while the crop screen is open.
     */
    private String mTempHeadPath;

    /**
     * Output file the camera writes to. It is saved across recreation for the same reason as the
     * crop path.
     */
    private String mTempPhotoPath;

    private NetWorksStateView mNetStateView;

    private RelativeLayout mStudentNoLaytout;

    private TextView mStudentNum;

    private RelativeLayout mSexLaytout;

    private TextView mSex;

    private TextView mSchool;

    private RelativeLayout mDepartmentLaytout;

    private TextView mDepartment;

    private RelativeLayout mEnterYearLaytout;

    private TextView mEnterYear;

    private RelativeLayout mTelephoneLaytout;

    private TextView mUserName;

    private TextView mNickName;

    private TextView mSignature;

    /**
     * Last profile shown. It stays null until a query or the cache fill succeeds, and the message,
     * call and SMS actions read it.
     */
    private UserDetail mUserDetail;

    /**
     * Snapshot of the edited fields, taken on the main thread in startUpdate and read by the
     * worker thread in updateInfomation.
     */
    private String mEmailAdd;

    private String mTelePhoneNumber;

    private String mWeChatText;

    private String mQQNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Temp paths are restored first, so that a camera or crop result delivered after
        // recreation still finds its file.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mTempPhotoPath = savedInstanceState.getString("tempPhotoPath");
            mTempHeadPath = savedInstanceState.getString("tempHeadPath");
        }
        // Requires the launching intent to carry extras. getExtras() returns null otherwise, and
        // this call would throw.
        mUserId = getIntent().getExtras().getString(KEY_PERSONAL_ID);
        mMyInformation = getIntent().getExtras().getBoolean(KEY_IS_MY_INFO);
        mContactId = getIntent().getExtras().getString(KEY_CONTACT_ID);
        initView();
        initListner();
        // Mode visibility is set before the query starts, so the right buttons show while the
        // request status is displayed.
        fillData();
        stratQueryInfomation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempPhotoPath", mTempPhotoPath);
        outState.putString("tempHeadPath", mTempHeadPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. A cancelled camera, picker, crop or signature
        // screen changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SIGNATURE) {
                // The signature screen returns the keys "nickname" and "Signature", the same keys
                // sent to it in startSignatureModificationActvity.
                mNickName.setText(data.getStringExtra("nickname"));
                mSignature.setText(data.getStringExtra("Signature"));
            }
            if (requestCode == REQUEST_CAMERA) {
                // The camera wrote to mTempPhotoPath, given to it as EXTRA_OUTPUT, so the returned
                // intent is not read. The photo goes through cropping before upload.
                Uri uri = Uri.fromFile(new File(mTempPhotoPath));
                cropPhoto(uri);
            } else if (requestCode == REQUEST_PHOTO) {
                // The picker was asked for a single cropped image, so its first photo is uploaded
                // directly with no extra crop step.
                @SuppressWarnings("unchecked")
                List<PhotoModel> photos = (List<PhotoModel>) data
                        .getSerializableExtra("photos");
                if (photos != null && photos.size() > 0) {
                    startUpload(photos.get(0).getOriginalPath());
                }
            } else if (requestCode == REQUEST_CROP) {
                // The crop screen wrote its output to mTempHeadPath, which cropPhoto chose before
                // launching it.
                startUpload(mTempHeadPath);

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishActivity();
            return true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    /**
     * Binds all views and creates the head-image dialog. The network state view is given the
     * content view it toggles between the request, failed and success states.
     */
    private void initView() {
        setContentView(R.layout.activity_personal_information);
        mStudentNum = (TextView) findViewById(R.id.tv_student_num);
        mUserName = (TextView) findViewById(R.id.tv_name);
        mSex = (TextView) findViewById(R.id.tv_sex);
        mSchool = (TextView) findViewById(R.id.tv_shcool);
        mDepartment = (TextView) findViewById(R.id.tv_departments);
        mEnterYear = (TextView) findViewById(R.id.tv_grade);
        mTelephone = (EditText) findViewById(R.id.tv_telephone);
        mEmail = (EditText) findViewById(R.id.tv_email);
        mQQ = (EditText) findViewById(R.id.QQnumber);
        mWechat = (EditText) findViewById(R.id.Wechat);
        mbackImage = (ImageView) findViewById(R.id.back_image);
        mConfirmImage = (ImageView) findViewById(R.id.confirm_image);
        mModifySignatureView = (ImageView) findViewById(R.id.modify_signature_image);
        mSendMessageImage = (ImageView) findViewById(R.id.send_message_image);
        mSendTextingImage = (ImageView) findViewById(R.id.send_texting_image);
        mMakeCallImage = (ImageView) findViewById(R.id.make_call_image);
        mHeadImage = (CircleImageView) findViewById(R.id.head_icon);
        mAddDeleteImage = (ImageView)findViewById(R.id.add_or_delete_contacts);
        mMainInfoLayout = (LinearLayout) findViewById(R.id.main_info_layout);
        mHeadImageDialog = new SelectHeadImageDialog(this);
        mStudentNoLaytout = (RelativeLayout) findViewById(R.id.student_num_layout);
        mSexLaytout = (RelativeLayout) findViewById(R.id.sex_layout);
        mDepartmentLaytout = (RelativeLayout) findViewById(R.id.departments_layout);
        mEnterYearLaytout = (RelativeLayout) findViewById(R.id.grade_layout);
        mTelephoneLaytout = (RelativeLayout) findViewById(R.id.telephone_layout);
        mNickName = (TextView) findViewById(R.id.personal_nickname);
        mSignature = (TextView) findViewById(R.id.personal_signature);
        mNetStateView = (NetWorksStateView) findViewById(R.id.net_state_view);
        mNetStateView.findContentView(R.id.info_view);
    }

    /**
     * One shared click listener dispatches on view id. The info layout gets it only in own mode,
     * and onClick checks the mode again.
     */
    private void initListner() {
        mListener = new Listener();
        mbackImage.setOnClickListener(mListener);
        mConfirmImage.setOnClickListener(mListener);
        mSendMessageImage.setOnClickListener(mListener);
        mSendTextingImage.setOnClickListener(mListener);
        mMakeCallImage.setOnClickListener(mListener);
        mHeadImage.setOnClickListener(mListener);
        mAddDeleteImage.setOnClickListener(mListener);
        // In another person's view the info layout has no listener, so tapping it never opens the
        // signature editor.
        if (mMyInformation) {
            mMainInfoLayout.setOnClickListener(mListener);
        }
        mNetStateView.setOnRetryListener(new RetryListener());
        mHeadImageDialog.setOnTakePictureClickListener(new TakePictureListener());
        mHeadImageDialog.setOnLocalPitureClickListener(new LocalPictureListener());
    }

    /**
     * Own mode shows confirm and signature edit and enables the four edit fields. The other mode
     * shows message, SMS, call and add/delete, and leaves the fields read-only.
     */
    private void fillData() {
        if (mMyInformation) {
            mModifySignatureView.setVisibility(View.VISIBLE);
            mConfirmImage.setVisibility(View.VISIBLE);
            mSendMessageImage.setVisibility(View.GONE);
            mSendTextingImage.setVisibility(View.GONE);
            mMakeCallImage.setVisibility(View.GONE);
            mAddDeleteImage.setVisibility(View.GONE);
        } else {
            mSendMessageImage.setVisibility(View.VISIBLE);
            mSendTextingImage.setVisibility(View.VISIBLE);
            mMakeCallImage.setVisibility(View.VISIBLE);
            mModifySignatureView.setVisibility(View.GONE);
            mConfirmImage.setVisibility(View.GONE);
            mAddDeleteImage.setVisibility(View.VISIBLE);
        }
        mTelephone.setEnabled(mMyInformation);
        mEmail.setEnabled(mMyInformation);
        mQQ.setEnabled(mMyInformation);
        mWechat.setEnabled(mMyInformation);
    }

    /**
     * Fallback after a failed query. Another person's view shows the failed state with retry. Own
     * mode fills the screen from the cached JSON that handlerPersonalInfomation wrote, or shows
     * failed if nothing was cached.
     */
    private void initData() {
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        }
        if (!mMyInformation) {
            mNetStateView.showFailedStatus();
        } else {
            String personalInformation = PreferenceUtils.getString(this, "DataCache",
                    "personalInformation", null);
            if (personalInformation == null) {
                mNetStateView.showFailedStatus();
            } else {
                UserDetail userDetail = GsonUtils.parseJson(personalInformation, UserDetail.class);
                handlerPersonalInfomation(userDetail);
            }
        }
    }

    /**
     * Fills the screen from a profile. Rows whose source field is empty are hidden, and in own
     * mode the profile is cached as JSON for initData's fallback.
     */
    private void handlerPersonalInfomation(UserDetail userDetail) {
        mUserDetail = userDetail;
        if (mMyInformation) {
            PreferenceUtils.putString(this, "DataCache", "personalInformation",
                    GsonUtils.objectToJson(userDetail));
        }
        // Selected means "already a contact". Clicking a selected button deletes the entry, and
        // clicking an unselected one adds it. mOwnId was set by the worker before it posted the
        // success message.
        mAddDeleteImage.setSelected(!StringUtils.isNullOrEmpty(mOwnId));
        String[] sexs = getResources().getStringArray(R.array.sex_choice);
        if (StringUtils.isNullOrEmpty(userDetail.stuNo)) {
            mStudentNoLaytout.setVisibility(View.GONE);
        } else {
            mStudentNum.setText(userDetail.stuNo);
        }
        if (StringUtils.isNullOrEmpty(userDetail.userType)) {
            mUserName.setText(StringUtils.getLegalString(userDetail.name));
        } else {
            // A userType of "t" shows teacherName. Any other non-empty type, or an empty one,
            // shows name.
            if (userDetail.userType.equals("t")) {
                mUserName.setText(StringUtils.getLegalString(userDetail.teacherName));
            } else {
                mUserName.setText(StringUtils.getLegalString(userDetail.name));
            }
        }
        if (StringUtils.isNullOrEmpty(userDetail.sex)) {
            mSexLaytout.setVisibility(View.GONE);
        } else {
            // The value "1" picks the second sex_choice entry, and any other non-empty value picks
            // the first. For example, "2" shows sexs[0].
            mSex.setText(userDetail.sex.equals("1") ? sexs[1] : sexs[0]);
        }
        mSchool.setText(StringUtils.getLegalString(userDetail.schoolName));
        if (StringUtils.isNullOrEmpty(userDetail.majorsName)) {
            mDepartmentLaytout.setVisibility(View.GONE);
        } else {
            mDepartment.setText(userDetail.majorsName);
        }
        if (StringUtils.isNullOrEmpty(userDetail.enterYear)) {
            mEnterYearLaytout.setVisibility(View.GONE);
        } else {
            mEnterYear.setText(userDetail.enterYear);
        }
        // 本人信息或对方允许查看时显示电话号码
        if (StringUtils.getLegalString(userDetail.viewPhonePermissions).equals("1")
                || mMyInformation) {
            mTelephone.setText(StringUtils.getLegalString(userDetail.phone));
        } else {
            mTelephoneLaytout.setVisibility(View.GONE);
        }
        // These three are set as received, without getLegalString.
        mEmail.setText(userDetail.email);
        mQQ.setText(userDetail.qq);
        mWechat.setText(userDetail.weixin);
        mNickName.setText(StringUtils.getLegalString(userDetail.nickName));
        mSignature.setText(StringUtils.getLegalString(userDetail.description));
        mNetStateView.showSuccessfulStatus();
        // The image is decoded to the measured size of the head view. A non-null return is shown
        // at once, and CompletedListener handles the downloader's success and failure callbacks.
        ImageDownloader downloader = new ImageDownloader(this, ImageDownloader.ImageType.HEAD,
                DensityUtils.getMeasurWidth(mHeadImage),
                DensityUtils.getMeasurHeigt(mHeadImage));
        downloader.setOnDownloadListener(new CompletedListener());
        Bitmap bitmap = downloader.downloadImage(mUserDetail.logoPath);
        if (null != bitmap) {
            mHeadImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Checks run in this order: network, phone format, email format, then the expression check on
     * all four values joined. The first failure shows a toast and stops. An empty phone or email
     * passes, so a field can be cleared.
     */
    private void startUpdate() {
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        } else {
            // The values are copied into fields before the thread starts, so the worker sends
            // exactly what was validated.
            mTelePhoneNumber = mTelephone.getText().toString();
            mEmailAdd = mEmail.getText().toString();
            mQQNumber = mQQ.getText().toString();
            mWeChatText = mWechat.getText().toString();
            if (!StringUtils.isNullOrEmpty(mTelePhoneNumber)
                    && !StringUtils.isMobileNumber(mTelePhoneNumber)) {
                ToastUtils.showToast(this, R.string.enter_right_phone_number);
            } else if (!StringUtils.isNullOrEmpty(mEmailAdd) && !StringUtils.isEmail(mEmailAdd)) {
                ToastUtils.showToast(this, R.string.enter_right_email_number);
            } else if (StringUtils.isIncludeExpression(mTelePhoneNumber + mEmailAdd + mQQNumber
                    + mWeChatText)) {
                ToastUtils.showToast(this, R.string.include_expression);
            } else {

                Thread thread = new Thread(new UpdateRunable());
                thread.start();
            }
        }
    }

    /**
     * Runs on the worker thread. A null result posts an error with no object, which shows the
     * generic message. A non-OK code is boxed into msg.obj, so handleUpdateFailed can detect an
     * illegal keyword.
     */
    private void updateInfomation() {
        ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(this);
        UpdatingPersonalInfoParams params = new UpdatingPersonalInfoParams();
        params.setPhone(mTelePhoneNumber);
        params.setEmail(mEmailAdd);
        params.setQQAccount(mQQNumber);
        params.setWeChatAccount(mWeChatText);
        JsonData.StringData result = client.updatePersonalInfo(params);
        Message msg;
        if (result == null) {
            msg = mHandler.obtainMessage(EVENT_SYN_MODIFY_ERROR);

        } else if (result.mResultCode != RequestResult.RESULT_OK) {
            msg = mHandler.obtainMessage(EVENT_SYN_MODIFY_ERROR, result.mResultCode);

        } else {
            msg = mHandler.obtainMessage(EVENT_SYN_MODIFY_OK, result);
        }
        msg.sendToTarget();
    }

    /**
     * Copies the field text into mUserDetail, so later call and SMS actions use the new phone
     * number. The screen closes DEALY_FINISH ms after the toast.
     */
    private void handleUpdateSuccess() {
        mUserDetail.phone = mTelephone.getText().toString();
        mUserDetail.email = mEmail.getText().toString();
        mUserDetail.qq = mQQ.getText().toString();
        mUserDetail.weixin = mWechat.getText().toString();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActivity();
            }
        }, DEALY_FINISH);
        ToastUtils.showToast(this, R.string.update_info_successfully);

    }

    /**
     * reslutCode is null when the client returned nothing; otherwise it is the Integer boxed in
     * updateInfomation.
     */
    private void handleUpdateFailed(Object reslutCode) {
        if (reslutCode == null) {
            ToastUtils.showToast(this, R.string.error_update_personal_info);
        } else if (((Integer) reslutCode).intValue() == RequestResult.RESULT_ILLEGAL_KEYWORD) {
            ToastUtils.showToast(this, R.string.illegal_keywords);
        } else {
            ToastUtils.showToast(this, R.string.error_update_personal_info);
        }
    }

    /**
     * Used by back, the back image and the delayed close after an update. The result always
     * reports RESULT_OK with the current nickname, signature and contact id, so the caller can
     * refresh. The keyboard is hidden and any pending toast cancelled before finishing.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra("nickname", mNickName.getText());
        intent.putExtra("signature", mSignature.getText());
        intent.putExtra(AddressBookFragment.KEY_OWN_ID, mOwnId);
        setResult(RESULT_OK, intent);
        SoftKeyboardUtils.hideSystemKeyBoard(this, mEmail);
        ToastUtils.cancelToast();
        finish();
    }

    /**
     * Sends the current nickname and signature under the keys that onActivityResult reads back.
     */
    private void startSignatureModificationActvity() {
        Intent intent = new Intent(this, SignatureModificationActivity.class);
        intent.putExtra("nickname", mNickName.getText().toString());
        intent.putExtra("Signature", mSignature.getText().toString());
        startActivityForResult(intent, REQUEST_SIGNATURE);
    }

    /**
     * Also called by the retry listener. The request state is shown after the thread starts. The
     * thread's result arrives through the handler, which replaces this state with success or a
     * fallback.
     */
    private void stratQueryInfomation() {
        Thread thread = new Thread(new QueryInfomationRunnable());
        thread.start();
        mNetStateView.showRequestStatus();
    }

    /**
     * Does nothing unless the path is non-empty and the file exists. The bitmap is decoded scaled
     * to the view's measured size.
     */
    private void updateHead(String path) {
        if (!StringUtils.isNullOrEmpty(path) && new File(path).exists()) {
            mHeadImage.setImageBitmap(ImageLoader.loadBitmapImage(path,
                    DensityUtils.getMeasurWidth(mHeadImage), DensityUtils
                            .getMeasurHeigt(mHeadImage), false));
            mHeadImage.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * Needs external storage and an app that handles the capture intent. If no app handles it,
     * nothing happens. The output path is created before launch and kept across recreation.
     */
    private void takePhoto() {
        if (!SdCardUtils.exist()) {
            Toast.makeText(this, R.string.tip_no_sdcard, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (IntentChecker.isAvailable(this, intent)) {
                mTempPhotoPath = FileUtils.generateRandomFile(FilePathManager.getTempDirectory(),
                        ".jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTempPhotoPath)));
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }
    }

    /**
     * The picker is asked for one image, cropped to a HEAD_MAX_SIZE square, so its result can be
     * uploaded directly.
     */
    private void selectPhoto() {
        if (!SdCardUtils.exist()) {
            Toast.makeText(this, R.string.tip_no_sdcard, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, PhotoSelectorActivity.class);
            intent.putExtra("single", true);
            intent.putExtra("crop", true);
            intent.putExtra("outputX", Constants.HEAD_MAX_SIZE);
            intent.putExtra("outputY", Constants.HEAD_MAX_SIZE);
            startActivityForResult(intent, REQUEST_PHOTO);
        }
    }

    /**
     * Each crop gets a new temp output file. return-data is false, so the result is read from that
     * file. The crop is 1:1 at HEAD_MAX_SIZE per side, saved as JPEG.
     */
    private void cropPhoto(Uri uri) {

        mTempHeadPath = FileUtils.generateRandomFile(FilePathManager.getTempDirectory(),
                ".jpg");
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("crop", "true");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTempHeadPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        intent.putExtra("outputX", Constants.HEAD_MAX_SIZE);
        intent.putExtra("outputY", Constants.HEAD_MAX_SIZE);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Each call starts a new upload thread; the outcome arrives as EVENT_HEAD_OK or
     * EVENT_HEAD_ERROR.
     */
    private void startUpload(String imagePath) {
        Thread thread = new Thread(new UploadRunnable(imagePath));
        thread.start();
    }

    private void startQueryAddContact() {
        Thread thread = new Thread(new QueryAddContactRunnable());
        thread.start();
    }

    private void startQueryDeleteContact() {
        Thread thread = new Thread(new QueryDeleteContactRunnable());
        thread.start();
    }

    /**
     * Refreshes the button from mOwnId, which the worker updated before posting, then shows the
     * toast for the event code.
     */
    private void handlerAddDelteContact(int what) {
        mAddDeleteImage.setSelected(!StringUtils.isNullOrEmpty(mOwnId));
        if (what == EVENT_ADD_ERROR) {
            ToastUtils.showToast(this, R.string.add_failed);
        } else if (what == EVENT_ADD_OK) {
            ToastUtils.showToast(this, R.string.add_success);
        } else if (what == EVENT_DELETE_ERROR) {
            ToastUtils.showToast(this, R.string.delete_failed);
        } else if (what == EVENT_DELETE_OK) {
            ToastUtils.showToast(this, R.string.delete_success);
        }
    }

    /**
     * On success the uploaded local file is renamed to the path the image cache uses for the
     * server's logo, so later downloads find it locally. The file is deleted if it still exists.
     * The stored login info gets the new logo before the head view is updated.
     */
    private void handleUploadingHeadEvent(boolean successful,
            UploadInformation.UploadInformationData result) {
        if (successful) {
            String newPath = FilePathManager.getLocalImgPath(result.mData.logo,
                    ImageDownloader.ImageType.HEAD);
            File oldFile = new File(result.mData.localPath);
            File newFile = new File(newPath);
            FileUtils.renameFile(oldFile, newFile, true);
            if (oldFile.exists()) {
                oldFile.delete();
            }
            LoginResultDetail detail = loadLocalInfomation();
            detail.logoPath = result.mData.logo;
            PreferenceUtils.putString(this, "login",
                    "loginInformation", GsonUtils.objectToJson(detail));
            updateHead(newPath);
        } else {
            Toast.makeText(this, R.string.upload_head_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the login info stored under "login"/"loginInformation". The caller expects that entry
     * to exist.
     */
    private LoginResultDetail loadLocalInfomation() {
        String loginInformation = PreferenceUtils.getString(this, "login",
                "loginInformation", null);
        LoginResultDetail detail = GsonUtils
                .parseJson(loginInformation, LoginResultDetail.class);
        return detail;
    }

    /**
     * Runs after the dialer is launched. It reports to the server on a background thread and
     * ignores the result.
     */
    private void queryCallPhoneLog(){
        new Thread(new QueryCallPhoneLogRunnable()).start();
    }
    
    /**
     * Same as the call log, for SMS: the report runs on a new thread and posts no event.
     */
    private void querySmsLog(){
        new Thread(new QuerySmsLogRunnable()).start();
    }
    
    /**
     * Holds the activity only weakly, so queued messages do not keep it alive. Messages that
     * arrive after it is collected are dropped.
     */
    private static class CustomerHandler extends Handler {

        private WeakReference<PersonalInformationActivity> mActivityRef;

        public CustomerHandler(PersonalInformationActivity activity) {
            mActivityRef = new WeakReference<PersonalInformationActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PersonalInformationActivity activity = mActivityRef.get();
            if (activity != null) {
                // A separate if, not part of the chain. The error code matches none of the
                // branches below, so only the fallback runs.
                if (msg.what == activity.EVENT_QUERY_INFO_ERROR) {
                    activity.initData();
                }
                if (msg.what == activity.EVENT_QUERY_INFO_OK) {
                    activity.handlerPersonalInfomation((UserDetail) msg.obj);
                } else if (msg.what == activity.EVENT_SYN_MODIFY_OK) {
                    activity.handleUpdateSuccess();
                } else if (msg.what == activity.EVENT_SYN_MODIFY_ERROR) {
                    activity.handleUpdateFailed(msg.obj);
                } else if (msg.what == activity.EVENT_HEAD_OK) {
                    activity.handleUploadingHeadEvent(true,
                            (UploadInformation.UploadInformationData) msg.obj);
                } else if (msg.what == activity.EVENT_HEAD_ERROR) {
                    activity.handleUploadingHeadEvent(false, null);
                } else if (msg.what > 7) {
                    activity.handlerAddDelteContact(msg.what);
                }
            }
        }
    }

    /**
     * In own mode only the profile is fetched. For another person, the profile and the contact id
     * are both fetched, and a failed contact-id query reports the whole load as an error even when
     * the profile succeeded.
     */
    private class QueryInfomationRunnable implements Runnable {

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(
                    PersonalInformationActivity.this);
            UserDetail.UserDetailData result;
            if (mMyInformation) {
                result = client.queryPersonalInfo();
            } else {
                result = client.queryUserDetail(StringUtils.getLegalString(mUserId), mContactId);
                JsonData.StringData onwIdResult = client.QueryOnwId(ContactType.People, mContactId);
                if (onwIdResult == null || onwIdResult.mResultCode != RequestResult.RESULT_OK) {
                    Message msg = mHandler.obtainMessage(EVENT_QUERY_INFO_ERROR);
                    msg.sendToTarget();
                    return;
                } else {
                    // mOwnId is set before the message is sent, so handlerPersonalInfomation sees
                    // it when it sets the button state.
                    mOwnId = onwIdResult.mData;
                }
            }
            Message msg;
            // A null result, a non-OK code, or missing data all count as failure and lead to
            // initData's fallback.
            if (result == null || result.mResultCode != RequestResult.RESULT_OK || result.mData == null) {
                msg = mHandler.obtainMessage(EVENT_QUERY_INFO_ERROR);
            } else {
                msg = mHandler.obtainMessage(EVENT_QUERY_INFO_OK, result.mData);
            }
            msg.sendToTarget();
        }
    }

    /**
     * Two steps: upload the file, then update the profile with the returned logo path. Failure at
     * either step posts EVENT_HEAD_ERROR.
     */
    private class UploadRunnable implements Runnable {

        private String mHeadPath;

        public UploadRunnable(String headPath) {
            mHeadPath = headPath;
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(
                    PersonalInformationActivity.this);
            UploadInformation.UploadInformationData uploadResult = client.uploadHead(mHeadPath);
            if (uploadResult == null || uploadResult.mResultCode != RequestResult.RESULT_OK
                    || uploadResult.mData == null) {
                Message msg = mHandler.obtainMessage(EVENT_HEAD_ERROR);
                msg.sendToTarget();
            } else {
                // The local path rides along in the result, so handleUploadingHeadEvent can rename
                // the file it came from.
                uploadResult.mData.localPath = mHeadPath;
                UpdatingPersonalInfoParams infoParams = new UpdatingPersonalInfoParams();
                infoParams.setLogo(uploadResult.mData.logoPath);
                JsonData.StringData result = client.updatePersonalInfo(infoParams);
                Message msg;
                if (result == null || result.mResultCode != RequestResult.RESULT_OK) {
                    msg = mHandler.obtainMessage(EVENT_HEAD_ERROR);
                } else {
                    msg = mHandler.obtainMessage(EVENT_HEAD_OK, uploadResult);
                }
                msg.sendToTarget();
            }
        }
    }

    private class UpdateRunable implements Runnable {

        @Override
        public void run() {
            updateInfomation();
        }
    }

    /**
     * Receives ImageDownloader's callbacks for the head image. A failed download shows the default
     * head.
     */
    private class CompletedListener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            mHeadImage.setImageBitmap(bitmap);
        }
        
        

        @Override
        public void onFailed() {
            mHeadImage.setImageResource(R.drawable.ic_default_head);
            
        }
    }

    private class Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatches clicks on the shared listener by view id.
            switch (v.getId()) {
                case R.id.back_image:
                    finishActivity();
                    break;
                case R.id.confirm_image:
                    startUpdate();
                    break;
                case R.id.add_or_delete_contacts:
                    // The selected state is the one set from mOwnId: selected deletes the existing
                    // entry, unselected adds one.
                    if(v.isSelected()){
                        startQueryDeleteContact();
                    }else{
                        startQueryAddContact();
                    }
                    break;
                case R.id.main_info_layout:
                    if (mMyInformation) {
                        startSignatureModificationActvity();
                    }
                    break;
                case R.id.head_icon:
                    if (mMyInformation) {
                        mHeadImageDialog.show();
                    }
                    break;
                case R.id.send_message_image:
                    Intent intentMessage = new Intent(PersonalInformationActivity.this, SendMessageActivity.class);
                    // Reads mUserDetail, which is set once a profile has been shown. The contact
                    // type is sent as its enum ordinal.
                    intentMessage.putExtra(SendMessageActivity.KEY_NAME,mUserDetail.name);
                    intentMessage.putExtra(SendMessageActivity.KEY_ID,mContactId);
                    intentMessage.putExtra(SendMessageActivity.KEY_CONTACTTYPE,ContactType.People.ordinal());
                    startActivity(intentMessage);
                    break;
                case R.id.make_call_image:
                    // An empty phone shows a toast instead of dialing. On success the call is also
                    // logged to the server.
                    if (StringUtils.isNullOrEmpty(mUserDetail.phone)) {
                        Toast.makeText(PersonalInformationActivity.this, R.string.phone_empty,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        PhoneUtils.makeCall(PersonalInformationActivity.this, mUserDetail.phone);
                        queryCallPhoneLog();
                    }
                    break;
                case R.id.send_texting_image:
                    if (StringUtils.isNullOrEmpty(mUserDetail.phone)) {
                        Toast.makeText(PersonalInformationActivity.this, R.string.phone_empty,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        PhoneUtils.sendSMS(PersonalInformationActivity.this, "", mUserDetail.phone);
                        querySmsLog();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the dialog's camera option.
     */
    private class TakePictureListener implements SelectHeadImageDialog.OnTakePictureListener {

        @Override
        public void onClick() {
            takePhoto();
        }
    }

    /**
     * Handles the dialog's gallery option.
     */
    private class LocalPictureListener implements SelectHeadImageDialog.OnLocalPitureListener {

        @Override
        public void onClick() {
            selectPhoto();
        }
    }

    /**
     * The network state view's retry reruns the full profile query.
     */
    private class RetryListener implements NetWorksStateView.OnRetryListener {

        @Override
        public void onClick() {
            stratQueryInfomation();
        }
    }

    /**
     * On success the returned id becomes mOwnId, before the message is posted, so the button turns
     * selected.
     */
    private class QueryAddContactRunnable implements Runnable {

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(
                    PersonalInformationActivity.this);
            JsonData.StringData reuslt = client.addContact(ContactType.People, mContactId);
            Message msg;
            if (reuslt != null && reuslt.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_ADD_OK);
                mOwnId = reuslt.mData;
            } else {
                msg = mHandler.obtainMessage(EVENT_ADD_ERROR);
            }
            msg.sendToTarget();
        }
    }

    /**
     * Deletes by mOwnId and clears it on success, so the button returns to unselected.
     */
    private class QueryDeleteContactRunnable implements Runnable {

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(
                    PersonalInformationActivity.this);
            JsonData.StringData reuslt = client.deleteContact(mOwnId);
            Message msg;
            if (reuslt != null && reuslt.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_DELETE_OK);
                mOwnId = null;
            } else {
                msg = mHandler.obtainMessage(EVENT_DELETE_ERROR);
            }
            msg.sendToTarget();
        }
    }

    /**
     * Fire-and-forget: it posts no event, and the outcome does not reach the UI.
     */
    private class QueryCallPhoneLogRunnable implements Runnable{

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(
                    PersonalInformationActivity.this);
            client.updateCallPhoneLog();
        }
        
    }
    
    /**
     * Fire-and-forget, like the call-log runnable.
     */
    private class QuerySmsLogRunnable implements Runnable{

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(
                    PersonalInformationActivity.this);
            client.updateSmsLog();
        }
        
    }
}
