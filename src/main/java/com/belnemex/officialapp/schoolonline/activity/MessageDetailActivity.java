/*
 * Shows one message from intent extras (sender name, time, and content with emoticons turned into
 * spans) and offers follow-up actions. onCreate reads every extra first, then runs initView,
 * initListener and fillData in that order, because fillData sets text and visibility on the views
 * that initView finds. Reply opens SendMessageActivity addressed to the sender as a person, and
 * forward opens ForwardActivity in Forward mode. For source 1, a check link opens the related
 * topic in TopicDetailActivity.
 */
package com.belnemex.officialapp.schoolonline.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.utils.SmileUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.schoolbbs.activity.TopicDetailActivity;

/**
 * 消息详情
 */
public class MessageDetailActivity extends Activity {

    public static final String KEY_MESSAGE_NAME = "name";

    public static final String KEY_MESSAGE_TIME = "time";

    public static final String KEY_MESSAGE_CONTENT = "content";

    public static final String KEY_MESSAGE_SENDER_ID = "senderId";

    public static final String KEY_MESSAGE_SHOW_REPLY = "showReply";

    public static final String KEY_MESSAGE_SOURCE = "source";

    public static final String KEY_MESSAGE_DATA_ID = "dataId";

    private TextView mNameView;

    private TextView mTimeView;

    private TextView mContentView;

    private ImageView mbackImage;

    private ImageView mReplyImage;

    private ImageView mForwordImage;
    
    private TextView mCheckView;

    private String mName;

    private String mTime;

    private String mContent;

    private String mSenderId;

    private boolean mShowReply;
    
    /**
     * Only the value 1 has meaning in this class: it makes the check link visible.
     */
    private int mSource;
    
    /**
     * Topic id handed to TopicDetailActivity when the check link is tapped.
     */
    private String mDataId;

    private ClickListener mListener;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() must be non-null; absent keys give null strings, false for showReply and 0
        // for source.
        Bundle bundle = getIntent().getExtras();
        mName = bundle.getString(KEY_MESSAGE_NAME);
        mTime = bundle.getString(KEY_MESSAGE_TIME);
        mContent = bundle.getString(KEY_MESSAGE_CONTENT);
        mSenderId = bundle.getString(KEY_MESSAGE_SENDER_ID);
        mShowReply = bundle.getBoolean(KEY_MESSAGE_SHOW_REPLY);
        mSource = bundle.getInt(KEY_MESSAGE_SOURCE);
        mDataId = bundle.getString(KEY_MESSAGE_DATA_ID);
        initView();
        initListener();
        fillData();

    }

    private void initView() {
        setContentView(R.layout.xxt_activity_message_detail);
        mNameView = (TextView) findViewById(R.id.message_name_text);
        mTimeView = (TextView) findViewById(R.id.message_time_text);
        mContentView = (TextView) findViewById(R.id.message_detail_text);
        mbackImage = (ImageView) findViewById(R.id.back_image);
        mReplyImage = (ImageView) findViewById(R.id.reply_image);
        mForwordImage = (ImageView) findViewById(R.id.forward_image);
        mCheckView = (TextView) findViewById(R.id.check_message);
        // For any other source the check link keeps whatever visibility the layout gives it.
        if (mSource == 1) {
            mCheckView.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        mListener = new ClickListener();
        mbackImage.setOnClickListener(mListener);
        mReplyImage.setOnClickListener(mListener);
        mForwordImage.setOnClickListener(mListener);
        mCheckView.setOnClickListener(mListener);
    }

    private void fillData() {
        // Reply and forward are always shown or hidden together, driven by the showReply extra.
        if (mShowReply) {
            mReplyImage.setVisibility(View.VISIBLE);
            mForwordImage.setVisibility(View.VISIBLE);
        } else {
            mReplyImage.setVisibility(View.GONE);
            mForwordImage.setVisibility(View.GONE);
        }
        mNameView.setText(mName);
        mTimeView.setText(mTime);
        // mContent itself is overwritten with the indented text, so forwardIntent later passes on
        // this formatted version rather than the raw extra.
        mContent = getString(R.string.first_line_indent, mContent);
        Spannable span = SmileUtils.getSmiledText(this,
                StringUtils.getLegalString(mContent));
        mContentView.setText(span, TextView.BufferType.SPANNABLE);
    }

    /**
     * intent to reply messageActivity
     */
    private void replayIntent() {
        Intent intent = new Intent(this, SendMessageActivity.class);
        intent.putExtra(SendMessageActivity.KEY_NAME, mName);
        // Replies go to the sender id as a single person, whatever way the original message was
        // sent.
        intent.putExtra(SendMessageActivity.KEY_ID, mSenderId);
        intent.putExtra(SendMessageActivity.KEY_CONTACTTYPE,
                ContactType.People.ordinal());
        startActivity(intent);
    }

    /**
     * intent to forwardActivity
     */
    private void forwardIntent() {
        Intent intent = new Intent(this, ForwardActivity.class);
        intent.putExtra("content", mContent);
        // The Forward ordinal makes ForwardActivity set its title to the forward-message string
        // and route confirmation to SendMessageActivity instead of sharing directly.
        intent.putExtra(ForwardActivity.KEY_SEND_TYPE,
                ForwardActivity.SendMessageType.Forward.ordinal());
        startActivity(intent);
    }
    
    private void CheckIntent() {
        Intent intent = new Intent(this, TopicDetailActivity.class);
        intent.putExtra("topicId", mDataId);
        startActivity(intent);
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_image:
                    finish();
                    break;
                case R.id.reply_image:
                    replayIntent();
                    break;
                case R.id.forward_image:
                    forwardIntent();
                    break;
                case R.id.check_message:
                    CheckIntent();
                    break;
                default:
                    break;
            }
        }

    }
}
