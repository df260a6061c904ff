/*
 * Shows a login form and checks that the account and password are filled in on the main thread. It
 * then runs the blocking login request on a new worker thread and hands the outcome back through a
 * handler bound to the main looper. A success message carries the login detail plus a bundle with
 * the typed credentials, which are saved before the application is marked logged in and the
 * activity finishes with RESULT_OK. A failure or null result shows a toast and returns the state
 * view to its normal content.
 */
package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.common.widget.NetWorksStateView;

import java.lang.ref.WeakReference;

public class LoginActivity extends Activity {
    /**
     * Instance constants rather than static ones, so the static handler reads them through the
     * activity it references; the two values must stay distinct for dispatch to work.
     */
    private final int EVENT_LOGIN_OK = 0x0001;
    private final int EVENT_LOGIN_ERROR = 0x0002;

    /**
     * Bundle keys that carry the credentials from the worker thread through the message to
     * handleSuccessfulEvent.
     */
    private final String KEY_ACCOUNT = "account";
    private final String KEY_PASSWORD = "password";

    private NetWorksStateView mNetState;
    private EditText mPassword;
    private EditText mUsername;
    private Button mConfirmBtn;
    /**
     * Built while the activity is constructed on the main thread, so it binds to the main looper
     * and its messages run on the UI thread even when sent from LoginRunnable.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        setContentView(R.layout.activity_login);
        mNetState = (NetWorksStateView) findViewById(R.id.net_state_view);
        mNetState.findContentView(R.id.login_layout);
        mUsername = (EditText) findViewById(R.id.user_name);
        mPassword = (EditText) findViewById(R.id.user_password);
        mConfirmBtn = (Button) findViewById(R.id.btn_confirm);

        // Prefills the username from key "account" in the "login" preferences; a null or empty
        // value leaves the field blank.
        String userAccount = PreferenceUtils.getString(this, "login",
                "account", null);
        if (!StringUtils.isNullOrEmpty(userAccount)) {
            mUsername.setText(userAccount);
        }
    }

    private void initListener() {
        mConfirmBtn.setOnClickListener(new ClickListener());
        mNetState.setOnRetryListener(new RetryListener());
    }

    private void startLoginThread() {
        // Connectivity is checked first; when offline only a toast is shown and neither field is
        // read.
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        } else {
            String account = mUsername.getText().toString();
            String password = mPassword.getText().toString();
            // Only valid input starts the worker and switches the state view to its request
            // status, while the keyboard is hidden in both cases.
            if (isLegalData(account, password)) {
                Thread thread = new Thread(new LoginRunnable(account, password));
                thread.start();
                mNetState.showRequestStatus();
            }
            SoftKeyboardUtils.hideSystemKeyBoard(this, mConfirmBtn);
        }

    }

    /**
     * The account is checked before the password, so with both empty only the username message
     * appears; the result is true only when both are non-empty.
     */
    private boolean isLegalData(String account, String password) {
        boolean isLegal = false;
        if (StringUtils.isNullOrEmpty(account)) {
            Toast.makeText(this, getResources().getString(R.string.username_null),
                    Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isNullOrEmpty(password)) {
            Toast.makeText(this, getResources().getString(R.string.password_null),
                    Toast.LENGTH_SHORT).show();
        } else {
            isLegal = true;
        }
        return isLegal;
    }

    /**
     * Runs on the worker thread and blocks on the login call. Each call sends exactly one message:
     * OK with mData and the credentials bundle, otherwise ERROR with the whole result, which is
     * null when login returned null.
     */
    private void LoginInfomation(String account, String password) {
        Message msg;
        ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(this);
        LoginResultDetail.LoginData loginResult = client.login(account, password);
        if (loginResult != null && loginResult.mResultCode == RequestResult.RESULT_OK) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_ACCOUNT, account);
            bundle.putString(KEY_PASSWORD, password);
            // If mData is null this OK message reaches the handler with a null obj and is shown as
            // a generic failure.
            msg = mHandler.obtainMessage(EVENT_LOGIN_OK, loginResult.mData);
            msg.setData(bundle);
        } else {
            msg = mHandler.obtainMessage(EVENT_LOGIN_ERROR, loginResult);
        }
        msg.sendToTarget();
    }

    /**
     * affairsId is the first department id, or the empty string when the list is empty; the full
     * detail is stored as JSON alongside the credentials.
     */
    private void handleSuccessfulEvent(Bundle bundle, LoginResultDetail loginResultDetail) {
        String affairsId = "";
        if (loginResultDetail.depts.size() > 0) {
            affairsId = loginResultDetail.depts.get(0);
        }
        String loginInfo = GsonUtils.objectToJson(loginResultDetail);
        UserInfomationManager.saveUserInfomation(this, bundle.getString(KEY_ACCOUNT),
                bundle.getString(KEY_PASSWORD), affairsId, loginInfo);
        // The login flag is set before the binding thread starts with the same detail, and the
        // activity then closes with RESULT_OK for its caller.
        CustomApplication application = (CustomApplication) getApplication();
        application.changeLoginStatus(true);
        application.startBindingThread(loginResultDetail);
        SoftKeyboardUtils.hideSystemKeyBoard(this, mUsername);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Password-error, login-failed and any other code all show the same password-error text; only
     * RESULT_NOT_EXIST has its own message. Every case clears the login flag and restores the
     * normal view.
     */
    private void handleErrorEvent(int reasonCode) {
        if (reasonCode == RequestResult.RESULT_PASSWORD_ERROR) {
            Toast.makeText(this, R.string.login_password_error, Toast.LENGTH_SHORT)
                    .show();
        } else if (reasonCode == RequestResult.RESULT_NOT_EXIST) {
            Toast.makeText(this, R.string.login_user_null, Toast.LENGTH_SHORT)
                    .show();
        } else if (reasonCode == RequestResult.RESULT_LOGIN_FAILED) {
            Toast.makeText(this, R.string.login_password_error, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(this, R.string.login_password_error, Toast.LENGTH_SHORT)
                    .show();
        }
        ((CustomApplication) getApplication()).changeLoginStatus(false);
        mNetState.showSuccessfulStatus();
    }

    private static class CustomerHandler extends Handler {
        private WeakReference<LoginActivity> mActivityRef;

        public CustomerHandler(LoginActivity activity) {
            mActivityRef = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected the message is dropped.
            LoginActivity activity = mActivityRef.get();
            if (activity != null) {
                // obj is tested before what, so a null result under either event shows the generic
                // failure toast; for example a null return from login() lands here instead of in
                // handleErrorEvent.
                if (msg.obj == null) {
                    Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    activity.mNetState.showSuccessfulStatus();
                } else if (msg.what == activity.EVENT_LOGIN_OK) {
                    LoginResultDetail loginResultDetail = (LoginResultDetail) msg.obj;
                    activity.handleSuccessfulEvent(msg.getData(), loginResultDetail);
                } else if (msg.what == activity.EVENT_LOGIN_ERROR) {
                    LoginResultDetail.LoginData loginResult = (LoginResultDetail.LoginData) msg.obj;
                    activity.handleErrorEvent(loginResult.mResultCode);
                }
            }
        }
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Only the confirm button is registered with this listener.
            switch (view.getId()) {
                case R.id.btn_confirm:
                    startLoginThread();
                    break;
            }
        }
    }

    private class LoginRunnable implements Runnable {
        private String mAccount;
        private String mPassword;

        public LoginRunnable(String account, String password) {
            mAccount = account;
            mPassword = password;
        }

        @Override
        public void run() {
            LoginInfomation(mAccount, mPassword);
        }
    }

    /**
     * Retry only restores the normal content; it does not resend the login request.
     */
    private class RetryListener implements NetWorksStateView.OnRetryListener {
        @Override
        public void onClick() {
            mNetState.showSuccessfulStatus();
        }
    }
}
