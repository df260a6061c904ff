/*
 * Shows the user's contacts in an expandable list grouped by key, searchable by name, with a
 * letter index bar for jumping to a group. Each start, search edit, clear or retry runs the query
 * on a new background thread, and the reply comes back through a Handler tagged with a sequence
 * number so that only the newest query's result is shown. A failed query falls back to the last
 * unfiltered list saved as JSON in preferences. A mass-message mode lets the user tick contacts
 * and departments and open SendMessageActivity with their ids. Calling forwardModel before the
 * view is created opens the screen already in that mode.
 */
package com.belnemex.officialapp.schoolonline.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.PersonalContact;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingPersonalContactParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.AlphabeticalIndexBar;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.framework.activity.PersonalInformationActivity;
import com.belnemex.officialapp.schoolonline.activity.SendMessageActivity;
import com.belnemex.officialapp.schoolonline.adapter.PersonContactsAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactsFragment extends Fragment{
    /** DATA CACHE **/
    private static final String KEY_CONNTACTS_CACHE = "conntactsCache";

    private View mMainView;
    private TextView mTitleView;
    private EditText mSearchView;
    private AlphabeticalIndexBar mAlphabeticalIndexBar;
    private ImageView mMassMessage;
    private TextView mLetterView;
    private ExpandableListView mContactsListView;
    private ImageView mBack;
    private NetWorksStateView mNetStateView;
    private ImageView mClearSerachImage;
    private ImageView mConfrimImage;

    /**
     * Holds the grouped data and, in mass-message mode, the set of ticked contacts that
     * confrimMassMessage reads back.
     */
    private PersonContactsAdapter mPersonContactsAdapter;

    /**
     * Built in the constructor with the no-argument Handler constructor, so replies are handled on
     * the looper of the thread that created the fragment.
     */
    private CustomerHandler mHandler;
    /**
     * Sent in Message.what; CustomerHandler compares against these to pick the success or fallback
     * path.
     */
    private final int EVENT_CONSTACTS_OK = 1;
    private final int EVENT_CONSTACTS_ERROR = 2;

    /**
     * Group key to contacts. Insertion order is kept, so groups appear in the order their first
     * contact arrived from the server.
     */
    private LinkedHashMap<String,List<PersonalContact>> mContactMap;

    private String mTitle;
    /**
     * Set only by forwardModel. initView reads it once, so it must be set before the view is first
     * created.
     */
    private boolean mForward = false;

    /**
     * Taken from the "content" argument and passed unchanged to SendMessageActivity as the message
     * text.
     */
    private String mforwardText;

    /**
     * Raised on every query start; a reply whose arg1 differs from the current value is ignored.
     */
    private int mQuerySeq;
    /**
     * Search text of the latest query. An empty or null value marks an unfiltered query whose
     * result may be cached.
     */
    private String mQueryName;

    public ContactsFragment(){
        mHandler = new CustomerHandler(this);
        mContactMap = new LinkedHashMap<String,List<PersonalContact>>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null){
            mforwardText = arguments.getString("content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again if the view is recreated, so initView and
        // initListener run once per fragment instance.
        if(mMainView == null){
            mMainView = inflater.inflate(R.layout.xxt_fragment_contacts, null);
            initView();
            initListener();
        }
        return mMainView;
    }

    @Override
    public void onStart(){
        super.onStart();
        // onCreateView has already run by this point, so mSearchView exists. Each return to the
        // screen re-queries with whatever text is in the box.
        startQueryContacts(mSearchView.getText().toString());
    }

    /**
     * Must be called before onCreateView. It makes the title show the given text and starts in
     * mass-message mode, where back closes the activity.
     */
    public void forwardModel(String title){
        mTitle = title;
        mForward = true;
    }

    private void initView(){
        mSearchView = (EditText)mMainView.findViewById(R.id.search_view);
        mAlphabeticalIndexBar = (AlphabeticalIndexBar)mMainView.findViewById(R.id.alphabetical_index);
        mMassMessage = (ImageView)mMainView.findViewById(R.id.mass_message);
        mLetterView = (TextView)mMainView.findViewById(R.id.letter_view);
        mContactsListView = (ExpandableListView)mMainView.findViewById(R.id.contacts_listview);
        mBack = (ImageView)mMainView.findViewById(R.id.back_image);
        mNetStateView = (NetWorksStateView)mMainView.findViewById(R.id.net_state_view);
        // Registers the list as the content this state view swaps with its request, failure and
        // empty states.
        mNetStateView.findContentView(R.id.contacts_listview);
        mClearSerachImage = (ImageView)mMainView.findViewById(R.id.clear_search_image);
        mConfrimImage = (ImageView)mMainView.findViewById(R.id.confirm_image);
        mTitleView = (TextView)mMainView.findViewById(R.id.title_text);

        mPersonContactsAdapter = new PersonContactsAdapter(getActivity());
        mContactsListView.setAdapter(mPersonContactsAdapter);

        if (mForward){
            mTitleView.setText(mTitle);
            massMessage();
        }
    }

    private void initListener(){
        ClickListener clickListener = new ClickListener();
        mBack.setOnClickListener(clickListener);
        mAlphabeticalIndexBar.setOnTouchLetterChangeListenner(new IndexBarTouchEvent());
        mConfrimImage.setOnClickListener(clickListener);
        mSearchView.addTextChangedListener(new CustomerTextWatcher());
        mMassMessage.setOnClickListener(clickListener);
        mNetStateView.setOnRetryListener(new RetryListener());
        mClearSerachImage.setOnClickListener(clickListener);
        mContactsListView.setOnGroupClickListener(new GroupClickListener());
        mContactsListView.setOnChildClickListener(new ChildClickListener());
    }

    private void initData(){
        Activity activity = getActivity();
        if (activity != null){
            // Being offline only adds a toast; the cached list is still shown if present.
            if(!NetworkUtils.isConnectivityActive(activity)){
                ToastUtils.showToast(activity, R.string.network_is_disconnected);
            }
            String datajson = PreferenceUtils.getString(activity, "DataCache", KEY_CONNTACTS_CACHE, null);
            if(!StringUtils.isNullOrEmpty(datajson)){
                // The cache always holds an unfiltered list, so during a search this fallback
                // shows every contact rather than the matches.
                hanlderContacts(GsonUtils.parseJson(datajson, PersonalContact.PersonalContactList.class));
            }else{
                mNetStateView.showFailedStatus();
            }
        }
    }
    
    // 启动一个拉去联系人的线程
    private void startQueryContacts(String contactName){
        // Every call starts a new, uncancelled thread; only the result of the latest request is
        // applied.
        QueryContacts query = new QueryContacts(contactName);
        query.mSeq = ++mQuerySeq;
        mQueryName = contactName;
        Thread thread = new Thread(query);
        thread.start();
        mNetStateView.showRequestStatus();
    }

    /**
     * 处理联系人结果
     */
    private void hanlderContacts(PersonalContact.PersonalContactList personalContactList){
        // Cleared first so groups from an earlier query never mix with this one.
        mContactMap.clear();
        Activity activity = getActivity();
        if (activity != null){
            // Only the response to an unfiltered query is cached, even when it is empty, and again
            // when it came from the cache itself.
            if (StringUtils.isNullOrEmpty(mQueryName)){
                PreferenceUtils.putString(activity, "DataCache", KEY_CONNTACTS_CACHE, GsonUtils.objectToJson(personalContactList));
            }
            // A zero count shows the empty state and leaves the adapter with its previous data.
            if (personalContactList.count != 0){
                List<PersonalContact> contactList = personalContactList.data;
                for (PersonalContact contact : contactList){
                    sortData(contact);
                }

                mPersonContactsAdapter.refreshData(mContactMap);
                // Every group is expanded because GroupClickListener consumes group clicks, so the
                // user cannot expand them.
                for (int i = 0;i < mPersonContactsAdapter.getGroupCount(); i++){
                    mContactsListView.expandGroup(i);
                }

                mNetStateView.showSuccessfulStatus();
            }else{
                mNetStateView.showNothingStatus();
            }
        }
    }

    // 对收到的联系人进行排序
    private void sortData(PersonalContact contact){
        String Key;
        // Entries with flag 1 are sent as departments in confrimMassMessage and as organizations
        // on a single tap. They all share the group key "1"; other entries are grouped by
        // nameFirst.
        if (contact.flag == 1) {
            Key = "1";
        }else{
            Key = contact.nameFirst;
        }

        // Entries whose key is null or empty are dropped and never reach the adapter. Example:
        // A(nameFirst "Z"), a flag-1 entry, then B("Z") gives "Z"→[A, B] followed by "1"→[entry].
        if (!StringUtils.isNullOrEmpty(Key)){
            List<PersonalContact> list = mContactMap.get(Key);
            if (list == null){
                list = new ArrayList<PersonalContact>();
                list.add(contact);
                mContactMap.put(Key, list);
            }else{
                list.add(contact);
            }
        }
    }

    // 群发消息
    private void massMessage(){
        mPersonContactsAdapter.setMassMessage(true);
        mConfrimImage.setVisibility(View.VISIBLE);
        mMassMessage.setVisibility(View.GONE);
    }

    // 确定群发消息点击
    private void confrimMassMessage(){
        HashMap<String, PersonalContact> gourpContactMap = mPersonContactsAdapter.getGroupData();
        // An empty selection only shows a toast and stays in mass-message mode.
        if (gourpContactMap.size() != 0){
            List<String> contactIdList = new ArrayList<String>();
            List<String> deptIdList = new ArrayList<String>();
            Iterator<String> iterator = gourpContactMap.keySet().iterator();
            while (iterator.hasNext()){
                String key = iterator.next();
                PersonalContact contact = gourpContactMap.get(key);
                // Ticked items are split by flag, so people and departments reach
                // SendMessageActivity as two separate id strings.
                if (contact.flag != 1){
                    contactIdList.add(contact.id);
                }else{
                    deptIdList.add(contact.id);
                }
            }

            String contactIds = StringUtils.stringListToString(contactIdList);
            String deptIds = StringUtils.stringListToString(deptIdList);

            Intent intent = new Intent(getActivity(), SendMessageActivity.class);
            // The screen title reads "forward" when opened through forwardModel and "mass message"
            // otherwise.
            intent.putExtra(SendMessageActivity.KEY_NAME, getString(mForward ? R.string.forward_message : R.string.mass_message));
            intent.putExtra(SendMessageActivity.KEY_ID, contactIds);
            intent.putExtra(SendMessageActivity.KEY_DEPTID, deptIds);
            intent.putExtra("content", mforwardText);
            intent.putExtra(SendMessageActivity.KEY_CONTACTTYPE, ContactType.Group.ordinal());
            getActivity().startActivity(intent);
        }else{
            ToastUtils.showToast(getActivity(), R.string.at_least_one_contact);
        }
    }

    // 关闭群发消息
    private void closeMass(){
        // In forward mode the screen exists only to choose recipients, so leaving selection closes
        // the activity instead of returning to normal browsing.
        if (mForward){
            getActivity().finish();
        }else{
            mPersonContactsAdapter.setMassMessage(false);
            mConfrimImage.setVisibility(View.GONE);
            mMassMessage.setVisibility(View.VISIBLE);
        }
    }
    
    // 查询联系人的线程
    private class QueryContacts implements Runnable{
        private QueryingPersonalContactParams mParams;
        /**
         * Assigned by startQueryContacts before the thread starts, then copied into the reply's
         * arg1 so the handler can spot stale replies.
         */
        private int mSeq;
        public QueryContacts(String contactName){
            mParams = new QueryingPersonalContactParams();
            mParams.setContactName(contactName);
        }

        @Override
        public void run() {
            // If the fragment is already detached, no request is made and no message is sent.
            Activity activity = getActivity();
            if (activity != null) {
                ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(activity);
                PersonalContact.PersonalContactData result = client.queryPersonalContact(mParams);
                Message msg;
                // A null result and a non-OK result code both take the error path, which makes the
                // handler fall back to the cache.
                if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                    msg = mHandler.obtainMessage(EVENT_CONSTACTS_OK, result.mData);
                } else {
                    msg = mHandler.obtainMessage(EVENT_CONSTACTS_ERROR);
                }
                msg.arg1 = mSeq;
                msg.sendToTarget();
            }
        }
    }
    
    // 组点击监听
    private class GroupClickListener implements ExpandableListView.OnGroupClickListener{
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Returning true consumes the click, so groups stay expanded as hanlderContacts left
            // them.
            return true;
        }
    }
    
    // 子item 点击监听
    private class ChildClickListener implements ExpandableListView.OnChildClickListener{
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Activity activity = getActivity();
            if (activity != null){
                PersonalContact contact = mPersonContactsAdapter.getChild(groupPosition, childPosition);
                // In mass-message mode a tap only toggles the contact's tick and never navigates.
                if (mPersonContactsAdapter.getMassMessage()){
                    mPersonContactsAdapter.checkedItem(contact);
                }else{
                    // Flag-1 entries open a message screen addressed to them directly. Other
                    // entries open the person's profile with the ids that
                    // PersonalInformationActivity needs.
                    if (contact.flag == 1){
                        Intent intent = new Intent(activity, SendMessageActivity.class);
                        intent.putExtra(SendMessageActivity.KEY_NAME, contact.name);
                        intent.putExtra(SendMessageActivity.KEY_ID, contact.id);
                        intent.putExtra(SendMessageActivity.KEY_CONTACTTYPE, (contact.flag == 1) ? ContactType.Organization.ordinal() : ContactType.People.ordinal());
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(activity, PersonalInformationActivity.class);
                        intent.putExtra(PersonalInformationActivity.KEY_PERSONAL_ID, contact.userId);
                        intent.putExtra(PersonalInformationActivity.KEY_IS_MY_INFO, false);
                        intent.putExtra(PersonalInformationActivity.KEY_CONTACT_ID, contact.id);
                        intent.putExtra(PersonalInformationActivity.KEY_OWN_ID, contact.ownId);
                        startActivity(intent);
                    }
                }
            }
            // Always consumed, so the list does no default handling of child clicks.
            return true;
        }
    }
    
    private static class CustomerHandler extends Handler {
        /**
         * A weak reference, so a reply still queued after the fragment is gone does not keep it in
         * memory.
         */
        private WeakReference<ContactsFragment> mFragment;

        public CustomerHandler(ContactsFragment fragment){
            mFragment = new WeakReference<ContactsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactsFragment f = mFragment.get();
            // Example: typing "a" starts query 1 and "ab" starts query 2. If query 1's reply
            // arrives later, its arg1 of 1 no longer equals mQuerySeq of 2, so it is dropped.
            if (f != null && msg.arg1 == f.mQuerySeq) {
                if (msg.what == f.EVENT_CONSTACTS_ERROR){
                    f.initData();
                }else if (msg.what == f.EVENT_CONSTACTS_OK) {
                    PersonalContact.PersonalContactList contactList = (PersonalContact.PersonalContactList)msg.obj;
                    f.hanlderContacts(contactList);
                }
            }
        }
    }
    
    // 搜索输入监听
    private class CustomerTextWatcher implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs for every edit, including setText(""), so each keystroke starts its own
            // request.
            startQueryContacts(s.toString());
            if (!StringUtils.isNullOrEmpty(s.toString())){
                mClearSerachImage.setVisibility(View.VISIBLE);
            }else{
                mClearSerachImage.setVisibility(View.GONE);
            }
        }
    }

    // 右边字母索引栏 事件监听
    private class IndexBarTouchEvent implements AlphabeticalIndexBar.OnTouchLetterChangeListenner{
        @Override
        public void onTouchLetterChange(boolean isTouch, int position,
                String alpha) {
            mLetterView.setText(alpha);
            // The large letter overlay stays up while the finger is on the bar and is hidden 100
            // ms after release.
            if (isTouch){
                mLetterView.setVisibility(View.VISIBLE);
            }else{
                mLetterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLetterView.setVisibility(View.GONE);
                    }
                }, 100);
            }

            // A result of -1 means no group matches the letter, and the list is left where it is.
            int groupPosition = mPersonContactsAdapter.getPositionByLetter(alpha);
            if (groupPosition != -1){
                mContactsListView.setSelectedGroup(groupPosition);
            }
        }
    }

    private class ClickListener implements View.OnClickListener{
        @Override
        public void onClick(View arg) {
            switch(arg.getId()){
                case R.id.back_image:
                    // Back first leaves mass-message mode, which closes the activity in forward
                    // mode. Only outside that mode does it close the screen directly.
                    if (mPersonContactsAdapter.getMassMessage()){
                        closeMass();
                    }else{
                        getActivity().finish();
                    }
                    break;
                case R.id.confirm_image:
                    confrimMassMessage();
                    break;
                case R.id.clear_search_image:
                    // setText fires the TextWatcher, which also starts a query and hides this
                    // icon. The explicit call that follows raises the sequence again, so only its
                    // reply is used.
                    mSearchView.setText("");
                    startQueryContacts("");
                    mClearSerachImage.setVisibility(View.GONE);
                    break;
                case R.id.mass_message:
                    massMessage();
                    break;
            }
        }
    }

    private class RetryListener implements NetWorksStateView.OnRetryListener {
        @Override
        public void onClick() {
            // Retries with the text currently in the search box, so a failed search is repeated
            // with the same filter.
            startQueryContacts(mSearchView.getText().toString());
        }
    }
}
