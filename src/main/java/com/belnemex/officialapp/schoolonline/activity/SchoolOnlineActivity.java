/*
 * Hosts three fragments (messages, contacts, address book) in one container, switched from entries
 * in a side menu that closes after each tap. onCreate builds all three once and picks the first
 * from a value stored in the push preferences. Two worker threads call the server. One sends a
 * contact log once per creation. The other fetches the unread count on each resume and posts it to
 * a weakly held handler, which sets the badge on the main thread. Back closes an open menu before
 * it leaves the screen.
 */
package com.belnemex.officialapp.schoolonline.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.UIUtils;
import com.belnemex.officialapp.common.widget.SliderHodler;
import com.belnemex.officialapp.pushService.utils.PushMessageMannager;
import com.belnemex.officialapp.schoolonline.fragment.AddressBookFragment;
import com.belnemex.officialapp.schoolonline.fragment.ContactsFragment;
import com.belnemex.officialapp.schoolonline.fragment.MyMessageFragment;

import java.lang.ref.WeakReference;

/**
 * 校园通讯：消息、联系人、通讯录，由侧滑菜单切换
 */
public class SchoolOnlineActivity extends Activity {

    /**
     * Message code for the unread count; the handler compares msg.what with this per-instance
     * value, read through the activity it holds.
     */
    private final int EVENT_UNREAD_COUNT_OK = 1;

    private SliderHodler mSliderHodler;
    private RelativeLayout mMessageLayout;
    private TextView mMessageView;
    private TextView mNoticeNumberView;
    private TextView mContactsView;
    private TextView mAddressBookView;

    private MyMessageFragment mMessageFragment;
    private ContactsFragment mContactsFragment;
    private AddressBookFragment mAddressBookFragment;
    private Fragment mCurrentFragment;

    /**
     * Created during field initialisation, so the handler is bound to the looper of the thread
     * that builds the activity, which is the main thread.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schoolonline);
        mSliderHodler = (SliderHodler) findViewById(R.id.sliderholder_view);
        mMessageLayout = (RelativeLayout) findViewById(R.id.message_layout);
        mMessageView = (TextView) findViewById(R.id.message_view);
        mNoticeNumberView = (TextView) findViewById(R.id.notice_number_text);
        mContactsView = (TextView) findViewById(R.id.contacts_view);
        mAddressBookView = (TextView) findViewById(R.id.address_book_view);
        // One listener serves all three menu entries and tells them apart by view id.
        ClickListener listener = new ClickListener();
        mMessageLayout.setOnClickListener(listener);
        mContactsView.setOnClickListener(listener);
        mAddressBookView.setOnClickListener(listener);

        // showFragment compares fragments with these three references by identity, so they must
        // stay the same objects for the activity's lifetime.
        mMessageFragment = new MyMessageFragment();
        mContactsFragment = new ContactsFragment();
        mAddressBookFragment = new AddressBookFragment();
        // Pushed school messages still counted (their notification was not cleared yet) open the
        // messages; otherwise the address book comes first.
        if (PreferenceUtils.getString(this, PreferenceUtils.NAME_PUSH,
                PreferenceUtils.KEY_COMMUNICATION, null) != null) {
            showFragment(mMessageFragment);
        } else {
            showFragment(mAddressBookFragment);
        }
        // Started once per creation, unlike the count request in onResume.
        new Thread(new ContactLogRunnable()).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading a message elsewhere changes the count, so it is asked for on every return.
        new Thread(new UnreadCountRunnable()).start();
    }

    @Override
    public void onBackPressed() {
        if (!closeSlider()) {
            super.onBackPressed();
        }
    }

    /**
     * Closes the side menu if it is open.
     *
     * @return true when the menu was open, so the caller drops the tap that closed it
     */
    public boolean closeSlider() {
        // The open state is read straight from the slider's field.
        if (mSliderHodler.mIsOpen) {
            mSliderHodler.closeMenu();
            return true;
        }
        return false;
    }

    public void sliderToggle() {
        mSliderHodler.toggle();
    }

    /**
     * Detaching keeps the fragment and its inflated view; attaching it again starts it, so it
     * reloads its list.
     */
    private void showFragment(Fragment fragment) {
        // Opening messages clears their pending notification, whether the switch comes from
        // onCreate or from a menu tap.
        if (fragment == mMessageFragment) {
            PushMessageMannager.cancelNotification(this, PushMessageMannager.ACTION_SCHOOL_MESSAGE);
        }
        // All three selection flags are set on each call, so only the entry of the fragment shown
        // stays selected.
        mMessageView.setSelected(fragment == mMessageFragment);
        mContactsView.setSelected(fragment == mContactsFragment);
        mAddressBookView.setSelected(fragment == mAddressBookFragment);
        // Picking the fragment already shown only refreshes the selection and skips the
        // transaction. On the first call mCurrentFragment is still null, and that null is passed
        // as the fragment to leave.
        if (fragment != mCurrentFragment) {
            UIUtils.switchFragment(getFragmentManager(), R.id.online_layout, fragment, mCurrentFragment);
            mCurrentFragment = fragment;
        }
    }

    private void showUnreadCount(int count) {
        // A count of 0 hides the badge instead of showing "0".
        if (count > 0) {
            mNoticeNumberView.setText(String.valueOf(count));
            mNoticeNumberView.setVisibility(View.VISIBLE);
        } else {
            mNoticeNumberView.setVisibility(View.GONE);
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.message_layout:
                    showFragment(mMessageFragment);
                    break;
                case R.id.contacts_view:
                    showFragment(mContactsFragment);
                    break;
                case R.id.address_book_view:
                    showFragment(mAddressBookFragment);
                    break;
                default:
                    break;
            }
            // Every tap closes the menu, including a tap on the entry already shown.
            mSliderHodler.closeMenu();
        }
    }

    private class UnreadCountRunnable implements Runnable {

        @Override
        public void run() {
            // The request blocks this worker thread until it returns, which keeps the main thread
            // free.
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(SchoolOnlineActivity.this);
            JsonData.StringData result = client.getUnreadMessageCount();
            // The count arrives as a string. A failed query leaves the badge as it was.
            if (result != null && result.mResultCode == RequestResult.RESULT_OK && result.mData != null
                    && result.mData.matches("\\d{1,9}")) {
                // The pattern admits 1 to 9 digits, so parseInt cannot overflow: "999999999" fits
                // in an int, while a ten-digit string never reaches this line. The count travels
                // in arg1.
                mHandler.obtainMessage(EVENT_UNREAD_COUNT_OK, Integer.parseInt(result.mData), 0)
                        .sendToTarget();
            }
        }
    }

    private class ContactLogRunnable implements Runnable {

        @Override
        public void run() {
            // Usage log only; the reply is not needed.
            HttpClientFactory.buildSynHttpClient(SchoolOnlineActivity.this).updateContactLog();
        }
    }

    /**
     * Holds the activity weakly, so a count arriving after the screen closed is dropped.
     */
    private static class CustomerHandler extends Handler {
        private WeakReference<SchoolOnlineActivity> mActivity;

        public CustomerHandler(SchoolOnlineActivity activity) {
            mActivity = new WeakReference<SchoolOnlineActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SchoolOnlineActivity activity = mActivity.get();
            // A collected activity yields null and the message is dropped; other codes are
            // ignored.
            if (activity != null && msg.what == activity.EVENT_UNREAD_COUNT_OK) {
                activity.showUnreadCount(msg.arg1);
            }
        }
    }
}
