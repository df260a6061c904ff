/*
 * Edits the user's nickname and signature, starting from the values passed in the launching
 * intent's extras. Saving validates on the main thread, then a worker thread sends both values to
 * the server and posts the outcome to a main-looper handler. On success the stored login JSON is
 * updated and the screen closes two seconds later, while the back key and the back image close it
 * at once. Each close returns RESULT_OK with the fields' current text under the same keys used for
 * the extras.
 */
package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.UpdatingPersonalInfoParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.utils.UserInfomationManager;

import java.lang.ref.WeakReference;

public class SignatureModificationActivity extends Activity {
    /**
     * Instance constants that the static handler reads through its activity reference.
     */
    private final int EVENT_SYN_MODIFY_OK = 0x0001;
    private final int EVENT_SYN_MODIFY_ERROR = 0x0002;

    /**
     * Delay in milliseconds between showing the success toast and closing the screen.
     */
    private final int DEALY_FINISH = 2000;

    /**
     * Used both to read the incoming extras and to return the edited values.
     */
    public final static String KEY_NICKNAME_MODIFY = "nickname";
    public final static String KEY_SIGNATURE_MODIFY = "Signature";

    private ImageView mBackImage;
    private ImageView mSaveImage;
    private EditText mNickNameEdit;
    private EditText mSignatureEdit;
    private TextView mWordNum;

    /**
     * Set on the main thread just before the worker starts and read by modifySignature on that
     * worker, so the request sends the validated values rather than later edits.
     */
    private String mNickname;
    private String mSignature;

    private CustomHandler mHandler = new CustomHandler(this);
    private Listener mOnCilckLinstener;
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Requires the launching intent to carry extras.
        mNickname = bundle.getString(KEY_NICKNAME_MODIFY);
        mSignature = bundle.getString(KEY_SIGNATURE_MODIFY);
        initView();
        initLinstener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Catches the back key so leaving always goes through finishActivity and returns a result.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        setContentView(R.layout.activity_signature_modification);
        mBackImage = (ImageView) findViewById(R.id.back_image);
        mSaveImage = (ImageView) findViewById(R.id.confirm_image);
        mNickNameEdit = (EditText) findViewById(R.id.user_nickname);
        mSignatureEdit = (EditText) findViewById(R.id.user_signature);
        mWordNum = (TextView) findViewById(R.id.signature_length);

        // Remaining-character counter based on a limit of 50: a 12-character signature shows 38,
        // and a null one shows 50.
        mWordNum.setText(mSignature == null ? String.valueOf(50) : String.valueOf(50
                - mSignature.length()));
        mNickNameEdit.setText(mNickname);
        mSignatureEdit.setText(mSignature);
    }

    private void initLinstener() {
        mOnCilckLinstener = new Listener();
        mBackImage.setOnClickListener(mOnCilckLinstener);
        mSaveImage.setOnClickListener(mOnCilckLinstener);

        mSignatureEdit.addTextChangedListener(new CustomTextWatcher());
    }

    private void startModificationThread() {
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        } else {
            mNickname = mNickNameEdit.getText().toString();
            mSignature = mSignatureEdit.getText().toString();
            // The expression check covers both fields and runs before the nickname length check;
            // the signature has no length check here.
            if (StringUtils.isIncludeExpression(mSignature)
                    || StringUtils.isIncludeExpression(mNickname)) {
                ToastUtils.showToast(this, R.string.include_expression);
            } else if (isLegal()) {
                Thread thread = new Thread(new SignatureRunable());
                thread.start();
            }
        }

    }

    private boolean isLegal() {
        boolean isLegal = false;
        // Nickname length is measured in encoded bytes with the platform default charset, not in
        // characters: "Tom" is 3 bytes and rejected, while "Alice" is 5 and accepted.
        if (mNickname.getBytes().length > 20 || mNickname.getBytes().length < 4) {
            Toast.makeText(this, R.string.unlegal_nickname, Toast.LENGTH_SHORT).show();
        } else {
            isLegal = true;
        }
        return isLegal;

    }

    /**
     * Runs on the worker thread and sends exactly one message: ERROR with no obj for a null
     * result, ERROR with the boxed result code for a non-OK result, otherwise OK.
     */
    private void modifySignature() {
        Message msg;
        ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(this);
        UpdatingPersonalInfoParams params = new UpdatingPersonalInfoParams();
        params.setNickName(mNickname);
        params.setSignature(mSignature);
        JsonData.StringData result = client.updatePersonalInfo(params);
        if (result == null) {
            msg = mHandler.obtainMessage(EVENT_SYN_MODIFY_ERROR);
        } else {
            if (result.mResultCode != RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_SYN_MODIFY_ERROR, result.mResultCode);
            } else {
                msg = mHandler.obtainMessage(EVENT_SYN_MODIFY_OK);
            }
        }
        msg.sendToTarget();
    }

    /**
     * The toast is kept in mToast so finishActivity can cancel it. The new values are merged into
     * the saved login JSON, and if that JSON is missing or cannot be parsed, the stored info is
     * left as it is.
     */
    private void handleModificationSuccess() {
        mToast = Toast.makeText(this, R.string.update_nickname_successfully,
                Toast.LENGTH_SHORT);
        mToast.show();
        String loginInfo = PreferenceUtils.getString(this, "login", "loginInformation", null);
        LoginResultDetail loginDetail = GsonUtils.parseJson(loginInfo, LoginResultDetail.class);
        if (loginDetail != null) {
            loginDetail.nickName = mNickname;
            loginDetail.description = mSignature;
            loginInfo = GsonUtils.objectToJson(loginDetail);
            UserInfomationManager.saveLoginInfo(this, loginInfo);
        }
        // Posted on the same handler, so the close runs on the main thread after DEALY_FINISH
        // milliseconds.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActivity();
            }
        }, DEALY_FINISH);
    }

    /**
     * A null resultCode means the request returned null; otherwise it is the Integer boxed in
     * modifySignature, and only RESULT_ILLEGAL_KEYWORD gets its own message.
     */
    private void hanlderModifyFailed(Object resultCode) {
        if (resultCode == null) {
            ToastUtils.showToast(this, R.string.error_update_nickname);
        } else if (((Integer) resultCode).intValue() == RequestResult.RESULT_ILLEGAL_KEYWORD) {
            ToastUtils.showToast(this, R.string.illegal_keywords);
        } else {
            ToastUtils.showToast(this, R.string.error_update_nickname);
        }
    }

    /**
     * Returns whatever the fields currently show, whether or not it was saved.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra(KEY_NICKNAME_MODIFY, mNickNameEdit.getText().toString());
        intent.putExtra(KEY_SIGNATURE_MODIFY, mSignatureEdit.getText().toString());
        setResult(RESULT_OK, intent);
        if (mToast != null) {
            mToast.cancel();
        }
        SoftKeyboardUtils.hideSystemKeyBoard(this, mNickNameEdit);
        finish();
    }

    private class Listener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_image:
                    finishActivity();
                    break;
                case R.id.confirm_image:
                    startModificationThread();
                    break;
            }
        }

    }

    private class CustomTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Recomputed from the full text length after each edit; for example, 50 characters
            // shows 0.
            mWordNum.setText(String.valueOf(50 - s.length()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    }

    private class SignatureRunable implements Runnable {
        @Override
        public void run() {
            modifySignature();
        }
    }

    private static class CustomHandler extends Handler {
        private WeakReference<SignatureModificationActivity> mActivityRef;
        public CustomHandler(SignatureModificationActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SignatureModificationActivity activity = mActivityRef.get();
            if (activity != null) {
                // Two separate checks; since what holds one value, a message matches at most one
                // of them.
                if (msg.what == activity.EVENT_SYN_MODIFY_OK) {
                    activity.handleModificationSuccess();
                }
                if (msg.what == activity.EVENT_SYN_MODIFY_ERROR) {
                    activity.hanlderModifyFailed(msg.obj);
                }
            }
        }
    }
}
