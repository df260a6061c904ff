/*
 * Lets the user pick contacts and departments as recipients. It then either opens
 * SendMessageActivity for a group message or, when sharing, posts the share request itself.
 * Contacts come from a synchronous HTTP client run on a fresh thread for each query: on start, on
 * each search edit, on retry and on clear. Results travel back through CustomerHandler, which
 * discards any contact reply whose sequence number is not the latest mQuerySeq. Replies are
 * grouped by initial into mContactMap and handed to the adapter with every group expanded, while
 * the confirm button reads the adapter's selection, splits it into person and department ids and
 * branches on mSendType.
 */
package com.belnemex.officialapp.schoolonline.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.PersonalContact;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingPersonalContactParams;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.AlphabeticalIndexBar;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.framework.activity.PersonalInformationActivity;
import com.belnemex.officialapp.schoolbbs.dialog.ShareSuccessPicker;
import com.belnemex.officialapp.schoolonline.adapter.PersonContactsAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 选择群发对象界面
 */
public class ForwardActivity extends Activity {

    /**
     * Intent extra holding the ordinal of SendMessageType; onCreate indexes values() with it, so
     * 0, which is also the Bundle default when the extra is absent, means Mass.
     */
    public final static String KEY_SEND_TYPE = "sendType";
    /**
     * Intent extra with the topic id that SendMessageRunnable passes to sendShareTopic in Share
     * mode.
     */
    public final static String KEY_SHARE_TOPIC_ID = "shareTopicId";
    private EditText mSearchView;
    private AlphabeticalIndexBar mAlphabeticalIndexBar;
    private ImageView mBack;
    private ImageView mClearSerachImage;// 清空搜索内容
    private ImageView mConfrimImage;// 确定按钮
    private ExpandableListView mContactsListView;
    private PersonContactsAdapter mPersonContactsAdapter;
    private TextView mLetterView;
    private ShareSuccessPicker mPicker;
    private SendMessageType mSendType;
    private NetWorksStateView mNetStateView;
    /**
     * Text from the "content" extra, passed on as the message body both in the SendMessageActivity
     * intent and in the share request.
     */
    private String mforwardText;
    private String mShareTopicId;
    private TextView mTitleView;

    // handler message types
    private final int EVENT_CONSTACTS_OK = 1;
    private final int EVENT_CONSTACTS_ERROR = 2;
    /**
     * Send-result events carry no sequence number, so the handler acts on every one of them.
     */
    private final int EVENT_SEND_MESSAGE_OK = 3;
    private final int EVENT_SEND_MESSAGE_ERROR = 4;

    /**
     * Created while the activity is constructed on the main thread, so the Handler binds to the
     * main Looper and all handleMessage work runs there.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);
    // number of the latest contacts query, only its reply is shown
    private int mQuerySeq;
    /**
     * Rebuilt on each successful reply; a LinkedHashMap keeps groups in the order their first
     * contact arrives, e.g. initials B, A, B give group B with two contacts, then group A.
     */
    private LinkedHashMap<String, List<PersonalContact>> mContactMap = new LinkedHashMap<String, List<PersonalContact>>();

    public static enum SendMessageType {
        Mass, Forward, Share
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the list is reloaded and filtered by whatever
        // text is still in the search box.
        startQueryContacts(mSearchView.getText().toString());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() must be non-null here; a missing "content" leaves mforwardText null.
        mforwardText = getIntent().getExtras().getString("content");
        // An ordinal outside 0..2 throws ArrayIndexOutOfBoundsException at this point.
        mSendType = SendMessageType.values()[getIntent().getExtras().getInt(KEY_SEND_TYPE)];
        mShareTopicId = getIntent().getExtras().getString(KEY_SHARE_TOPIC_ID);
        initView();
        initListener();

    }

    @Override
    public void finish() {
        // Dismisses any toast still showing so it does not outlive this screen.
        ToastUtils.cancelToast();
        super.finish();
    }

    private void initView() {
        setContentView(R.layout.xxt_activity_forwad);
        mSearchView = (EditText) findViewById(R.id.search_view);
        mAlphabeticalIndexBar = (AlphabeticalIndexBar) findViewById(R.id.alphabetical_index);
        mLetterView = (TextView) findViewById(R.id.letter_view);
        mContactsListView = (ExpandableListView) findViewById(R.id.contacts_listview);
        mBack = (ImageView) findViewById(R.id.back_image);
        mNetStateView = (NetWorksStateView) findViewById(R.id.net_state_view);
        mNetStateView.findContentView(R.id.contacts_listview);
        mClearSerachImage = (ImageView) findViewById(R.id.clear_search_image);
        mConfrimImage = (ImageView) findViewById(R.id.confirm_image);
        mTitleView = (TextView) findViewById(R.id.title_text);
        mPersonContactsAdapter = new PersonContactsAdapter(this);
        // Puts the adapter in selection mode, which ChildClickListener checks to decide between
        // toggling a contact and opening a detail screen.
        mPersonContactsAdapter.setMassMessage(true);
        mContactsListView.setAdapter(mPersonContactsAdapter);
        initSendType();
        mPicker = new ShareSuccessPicker(this);
    }

    private void initListener() {
        ClickListener clickListener = new ClickListener();
        mBack.setOnClickListener(clickListener);
        mAlphabeticalIndexBar.setOnTouchLetterChangeListenner(new IndexBarTouchEvent());
        mConfrimImage.setOnClickListener(clickListener);
        mSearchView.addTextChangedListener(new CustomerTextWatcher());
        mNetStateView.setOnRetryListener(new RetryListener());
        mClearSerachImage.setOnClickListener(clickListener);
        mContactsListView.setOnGroupClickListener(new GroupClickListener());
        mContactsListView.setOnChildClickListener(new ChildClickListener());
    }

    private void initSendType() {
        if (mSendType == SendMessageType.Forward) {
            mTitleView.setText(getString(R.string.forward_message));
        } else if (mSendType == SendMessageType.Mass) {
            mTitleView.setText(getString(R.string.forward_message));
        } else if (mSendType == SendMessageType.Share) {
            mTitleView.setText(getString(R.string.share));
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_image:
                    finish();
                    break;
                case R.id.confirm_image:
                    confrimMassMessage();
                    break;
                case R.id.clear_search_image:
                    // Setting the text also fires CustomerTextWatcher, which starts its own query;
                    // the sequence check means only the reply to the later of the two queries is
                    // shown.
                    mSearchView.setText("");
                    startQueryContacts("");
                    mClearSerachImage.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

    }

    private class RetryListener implements NetWorksStateView.OnRetryListener {

        @Override
        public void onClick() {
            startQueryContacts(mSearchView.getText().toString());
        }
    }

    private class ChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) {
            PersonalContact personalContact = mPersonContactsAdapter.getChild(
                    groupPosition, childPosition);
            if (mPersonContactsAdapter.getMassMessage()) {
                mPersonContactsAdapter.checkedItem(personalContact);
            } else {
                // if flag == 1,jump to sendMessageActivity directly
                if (personalContact.flag == 1) {
                    Intent intent = new Intent(ForwardActivity.this,
                            SendMessageActivity.class);
                    intent.putExtra(SendMessageActivity.KEY_NAME,
                            personalContact.name);
                    intent.putExtra(SendMessageActivity.KEY_ID,
                            personalContact.id);
                    intent.putExtra(
                            SendMessageActivity.KEY_CONTACTTYPE,
                            personalContact.flag == 1 ? ContactType.Organization
                                    .ordinal() : ContactType.People.ordinal());
                    startActivity(intent);
                } else {
                    // else intent to PersonalInformationActivity
                    Intent intent = new Intent(ForwardActivity.this,
                            PersonalInformationActivity.class);
                    intent.putExtra(
                            PersonalInformationActivity.KEY_PERSONAL_ID,
                            personalContact.userId);
                    intent.putExtra(PersonalInformationActivity.KEY_IS_MY_INFO,
                            false);
                    intent.putExtra(PersonalInformationActivity.KEY_CONTACT_ID,
                            personalContact.id);
                    intent.putExtra(PersonalInformationActivity.KEY_OWN_ID,
                            personalContact.ownId);
                    startActivity(intent);
                }

            }
            // Returning true marks the click as handled, so the list does no default processing
            // for it.
            return true;
        }
    }

    private class GroupClickListener implements ExpandableListView.OnGroupClickListener {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                int groupPosition, long id) {
            // Consuming every group click keeps groups from collapsing, so the all-expanded state
            // set in hanlderContacts stays.
            return true;
        }

    }

    // the custom event of AlphabeticalIndexBar
    private class IndexBarTouchEvent implements
            AlphabeticalIndexBar.OnTouchLetterChangeListenner {

        @Override
        public void onTouchLetterChange(boolean isTouch, int position,
                String letterStr) {
            mLetterView.setText(letterStr);
            if (isTouch) {
                mLetterView.setVisibility(TextView.VISIBLE);
            } else {
                // The overlay letter is hidden 100 ms after the finger lifts rather than at once.
                mLetterView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mLetterView.setVisibility(TextView.GONE);

                    }
                }, 100);

            }
            int letterPosition = mPersonContactsAdapter
                    .getPositionByLetter(letterStr);
            // -1 means the adapter has no group for this letter, and the list is left where it is.
            if (letterPosition != -1) {
                mContactsListView.setSelectedGroup(letterPosition);
            }
        }

    }

    private static class CustomerHandler extends Handler {
        /**
         * Weak reference, so queued messages do not keep a finished activity in memory; once it
         * has been collected, incoming messages are dropped.
         */
        private WeakReference<ForwardActivity> mActivity;

        public CustomerHandler(ForwardActivity activity) {
            mActivity = new WeakReference<ForwardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ForwardActivity activity = mActivity.get();
            if (activity != null) {
                // Contact replies carry their query number in arg1, and one that no longer matches
                // mQuerySeq belongs to a superseded search; e.g. typing "ab" quickly starts
                // queries 5 and 6, and a late reply to 5 is ignored.
                if ((msg.what == activity.EVENT_CONSTACTS_OK || msg.what == activity.EVENT_CONSTACTS_ERROR)
                        && msg.arg1 != activity.mQuerySeq) {
                    return;
                }
                if (msg.what == activity.EVENT_CONSTACTS_OK) {
                    PersonalContact.PersonalContactList list = (PersonalContact.PersonalContactList) msg.obj;
                    activity.hanlderContacts(list);
                } else if (msg.what == activity.EVENT_CONSTACTS_ERROR) {
                    activity.mNetStateView.showFailedStatus();
                } else if (msg.what == activity.EVENT_SEND_MESSAGE_OK) {
                    activity.handlerSendSuccess();
                } else if (msg.what == activity.EVENT_SEND_MESSAGE_ERROR) {
                    ToastUtils.showToast(activity, R.string.share_failed);
                }
            }
        }
    }

    private class QueryContacts implements Runnable {

        private QueryingPersonalContactParams mParams = new QueryingPersonalContactParams();
        /**
         * Taken when the object is constructed, which happens on the main thread in
         * startQueryContacts, so mQuerySeq only changes there and each query gets the next number.
         */
        private final int mSeq = ++mQuerySeq;

        public QueryContacts(String contactName) {
            mParams.setContactName(contactName);
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory
                    .buildSynHttpClient(ForwardActivity.this);
            // Blocking network call; it runs off the main thread because run() is executed by the
            // thread startQueryContacts creates.
            PersonalContact.PersonalContactData result = client.queryPersonalContact(mParams);
            Message msg;
            // A null result and any non-OK result code are both reported as EVENT_CONSTACTS_ERROR,
            // which shows the failed state with a retry.
            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_CONSTACTS_OK, mSeq, 0, result.mData);
            } else {
                msg = mHandler.obtainMessage(EVENT_CONSTACTS_ERROR, mSeq, 0);
            }
            msg.sendToTarget();
        }
    }

    private class SendMessageRunnable implements Runnable {
        private String mSendContent;
        private ContactType mContactType;
        private String mId;
        private String mDeptId;

        public SendMessageRunnable(String content, ContactType contactType,
                String id, String deptId) {
            mSendContent = content;
            mContactType = contactType;
            mId = id;
            mDeptId = deptId;
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory
                    .buildSynHttpClient(ForwardActivity.this);
            // mShareTopicId is read from the activity rather than passed in; the returned mData
            // travels in the OK message, but handleMessage does not use it.
            JsonData.StringData reuslt = client.sendShareTopic(mContactType, mDeptId,
                    mId, mSendContent, mShareTopicId);
            Message msg;
            if (reuslt != null && reuslt.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_SEND_MESSAGE_OK, reuslt.mData);
            } else {
                msg = mHandler.obtainMessage(EVENT_SEND_MESSAGE_ERROR);
            }
            msg.sendToTarget();
        }
    }

    private class CustomerTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit, including deleting down to empty, starts a new query with the full
            // current text.
            startQueryContacts(s.toString());
            if (!StringUtils.isNullOrEmpty(s.toString())) {
                mClearSerachImage.setVisibility(View.VISIBLE);
            } else {
                mClearSerachImage.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Each call starts its own thread, and earlier queries keep running. Only the response to the
     * latest call is shown.
     */
    private void startQueryContacts(String contactName) {
        // The thread is not kept anywhere; its result reaches the UI only through mHandler.
        Thread thread = new Thread(new QueryContacts(contactName));
        thread.start();
        // Shows the loading state at once; the handler later replaces it with the successful,
        // nothing or failed state.
        mNetStateView.showRequestStatus();
    }

    private void hanlderContacts(PersonalContact.PersonalContactList list) {
        // Cleared first so groups from an earlier search never mix with this reply; when count is
        // 0 the map stays empty.
        mContactMap.clear();
        // The branch depends on list.count, not on the size of list.data.
        if (list.count != 0) {
            List<PersonalContact> contactList = list.data;
            for (PersonalContact personalContact : contactList) {
                sortData(personalContact);
            }
            mPersonContactsAdapter.refreshData(mContactMap);

            // Every group is expanded after the refresh, and GroupClickListener keeps them that
            // way.
            for (int i = 0; i < mPersonContactsAdapter.getGroupCount(); i++) {
                mContactsListView.expandGroup(i);
            }
            mNetStateView.showSuccessfulStatus();
        } else {
            mNetStateView.showNothingStatus();
        }
    }

    /**
     * group contacts by the first letter
     * 
     * @param personalContact
     */
    private void sortData(PersonalContact personalContact) {
        String Key;
        // departments are grouped under the key "1"
        if (personalContact.flag == 1) {
            Key = "1";
        } else {
            Key = personalContact.nameFirst;
        }
        // A contact without flag 1 whose nameFirst is null or empty gets no key, so it is left out
        // of the map and not shown.
        if (!StringUtils.isNullOrEmpty(Key)) {
            List<PersonalContact> contacts = mContactMap.get(Key);
            if (contacts == null) {
                contacts = new ArrayList<PersonalContact>();
                contacts.add(personalContact);
                mContactMap.put(Key, contacts);
            } else {
                contacts.add(personalContact);
            }
        }
    }

    /**
     * get selected contacts to forward message and share by type
     */
    private void confrimMassMessage() {
        // Selected contacts as held by the adapter; only the values are used here.
        HashMap<String, PersonalContact> gourpContactMap = mPersonContactsAdapter
                .getGroupData();
        if (gourpContactMap.size() != 0) {
            List<String> contactIdList = new ArrayList<String>();
            List<String> deptIdList = new ArrayList<String>();
            for (String key : gourpContactMap.keySet()) {
                PersonalContact contact = gourpContactMap.get(key);
                // Entries with flag 1 are departments and go to deptIdList; every other entry is
                // treated as a person.
                if (contact.flag != 1) {
                    contactIdList.add(contact.id);
                } else {
                    deptIdList.add(contact.id);
                }
            }
            String contactIds = StringUtils.stringListToString(contactIdList);
            String deptIds = StringUtils.stringListToString(deptIdList);
            // Forward and Mass both hand off to SendMessageActivity with the Group type and the
            // screen title as the name; Share sends from here and reports back through
            // EVENT_SEND_MESSAGE_OK or EVENT_SEND_MESSAGE_ERROR.
            if (mSendType != SendMessageType.Share) {
                Intent intent = new Intent(ForwardActivity.this,
                        SendMessageActivity.class);
                intent.putExtra(SendMessageActivity.KEY_NAME,
                        mTitleView.getText());
                intent.putExtra(SendMessageActivity.KEY_ID, contactIds);
                intent.putExtra(SendMessageActivity.KEY_DEPTID, deptIds);
                intent.putExtra("content", mforwardText);
                intent.putExtra(SendMessageActivity.KEY_CONTACTTYPE,
                        ContactType.Group.ordinal());
                startActivity(intent);
            } else {
                // The thread is not tied to the activity lifecycle; its reply is acted on only if
                // the activity still exists when the handler receives it.
                Thread thread = new Thread(new SendMessageRunnable(mforwardText,
                        ContactType.Group, contactIds, deptIds));
                thread.start();
            }

        } else {
            // Shown when the adapter reports no selected contact, so nothing is sent.
            ToastUtils.showToast(this, R.string.at_least_one_contact);
        }
    }

    /**
     * show the share success dialog
     */
    private void handlerSendSuccess() {
        // Runs only on EVENT_SEND_MESSAGE_OK, that is, after a Share request succeeds.
        mPicker.show();
    }
}
