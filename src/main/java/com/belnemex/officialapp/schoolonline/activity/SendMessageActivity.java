package com.belnemex.officialapp.schoolonline.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.SendingMessageParams;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * 发送消息
 */
public class SendMessageActivity extends Activity {

    public static final String KEY_NAME = "name";

    /**
     * A contact id (People), a department id (Organization) or joined contact ids (Group).
     */
    public static final String KEY_ID = "id";

    /**
     * Joined department ids, read only for Group.
     */
    public static final String KEY_DEPTID = "deptId";

    /**
     * ContactType ordinal; a missing extra reads as People.
     */
    public static final String KEY_CONTACTTYPE = "contactType";

    private final int EVENT_SEND_OK = 1;
    private final int EVENT_SEND_ERROR = 2;
    private final int EVENT_ILLEGAL_KEYWORDS = 3;

    private TextView mTitleView;
    private EditText mMessageView;
    private Button mSendButton;
    private ImageView mBackImage;

    private String mId;
    private String mDeptId;
    private ContactType mContactType;

    /**
     * Id of the current submission. A failed send marks the next one as a retry, which keeps the
     * id while the text is unchanged.
     */
    private String mUuid;
    private boolean mIsRetry = false;
    private String mSentContent;

    private CustomerHandler mHandler = new CustomerHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KEY_NAME may arrive as a CharSequence (ForwardActivity passes a view's text).
        CharSequence name = getIntent().getCharSequenceExtra(KEY_NAME);
        mId = getIntent().getStringExtra(KEY_ID);
        mDeptId = getIntent().getStringExtra(KEY_DEPTID);
        mContactType = ContactType.values()[getIntent().getIntExtra(KEY_CONTACTTYPE,
                ContactType.People.ordinal())];
        setContentView(R.layout.xxt_activity_reply);
        mTitleView = (TextView) findViewById(R.id.send_message_text);
        mMessageView = (EditText) findViewById(R.id.message_edittext);
        mSendButton = (Button) findViewById(R.id.message_btn);
        mBackImage = (ImageView) findViewById(R.id.back_image);
        mTitleView.setText(name == null ? "" : name);
        // A forwarded message arrives as "content" and is offered for editing.
        String content = getIntent().getStringExtra("content");
        if (!StringUtils.isNullOrEmpty(content)) {
            mMessageView.setText(content);
            mMessageView.setSelection(content.length());
        }
        ClickListener listener = new ClickListener();
        mSendButton.setOnClickListener(listener);
        mBackImage.setOnClickListener(listener);
    }

    @Override
    public void finish() {
        SoftKeyboardUtils.hideSystemKeyBoard(this, mMessageView);
        ToastUtils.cancelToast();
        super.finish();
    }

    /**
     * Refuses an empty text and one with emoji; otherwise picks the submission id and starts
     * sending.
     */
    private void sendMessage() {
        String content = mMessageView.getText().toString();
        if (content.trim().isEmpty()) {
            ToastUtils.showToast(this, R.string.send_message_null);
        } else if (StringUtils.isIncludeExpression(content)) {
            ToastUtils.showToast(this, R.string.message_include_expression);
        } else {
            if (StringUtils.isNullOrEmpty(mUuid) || !mIsRetry || !content.equals(mSentContent)) {
                mIsRetry = false;
                mUuid = UUID.randomUUID().toString();
            }
            mSentContent = content;
            mSendButton.setEnabled(false);
            new Thread(new SendMessageRunnable(content)).start();
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.message_btn:
                    sendMessage();
                    break;
                case R.id.back_image:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    private class SendMessageRunnable implements Runnable {

        /**
         * Built on the main thread, so the request holds the values of the moment of the tap.
         */
        private SendingMessageParams mParams = new SendingMessageParams();

        public SendMessageRunnable(String content) {
            // People and Group go by contact ids, Organization and Group by department ids.
            if (mContactType == ContactType.Organization) {
                mParams.setDepartmentId(mId);
            } else {
                mParams.setContactIdList(mId);
                if (mContactType == ContactType.Group) {
                    mParams.setDepartmentId(mDeptId);
                }
            }
            mParams.setContent(content);
            mParams.setUniqueId(mUuid);
            mParams.setRetry(mIsRetry);
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(SendMessageActivity.this);
            JsonData.StringData result = client.sendMessage(mParams);
            int event = EVENT_SEND_ERROR;
            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                event = EVENT_SEND_OK;
            } else if (result != null && result.mResultCode == RequestResult.RESULT_ILLEGAL_KEYWORD) {
                event = EVENT_ILLEGAL_KEYWORDS;
            }
            mHandler.obtainMessage(event).sendToTarget();
        }
    }

    /**
     * Holds the activity weakly, so a reply arriving after the screen closed is dropped.
     */
    private static class CustomerHandler extends Handler {
        private WeakReference<SendMessageActivity> mActivity;

        public CustomerHandler(SendMessageActivity activity) {
            mActivity = new WeakReference<SendMessageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SendMessageActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            activity.mSendButton.setEnabled(true);
            if (msg.what == activity.EVENT_SEND_OK) {
                activity.finish();
            } else if (msg.what == activity.EVENT_ILLEGAL_KEYWORDS) {
                ToastUtils.showToast(activity, R.string.illegal_keywords);
            } else {
                // The next send of the same text repeats this submission's id.
                ToastUtils.showToast(activity, R.string.send_message_failed);
                activity.mIsRetry = true;
            }
        }
    }
}
