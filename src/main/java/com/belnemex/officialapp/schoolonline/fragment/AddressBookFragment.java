/*
 * Shows a school address book as two switchable expandable lists: one for departments and one for
 * a department's contacts grouped by first-name letter. Button, list and text listeners start
 * background threads that make blocking HTTP queries and post their results to CustomerHandler,
 * which calls the matching handler method on the main thread. Department taps either fetch child
 * departments into the tapped group or load that department's contacts, and typing runs a delayed
 * name search across all departments. Contact lists load in pages through mPage, mRow and the
 * counters, and scrolling to the bottom fetches the next page. The views must be set up in
 * onCreateView before any query starts.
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
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.DepartmentContact;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingDepartmentContactParam;
import com.belnemex.officialapp.common.http.params.QueryingDepartmentParams;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.widget.AlphabeticalIndexBar;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.framework.activity.PersonalInformationActivity;
import com.belnemex.officialapp.schoolonline.activity.SchoolOnlineActivity;
import com.belnemex.officialapp.schoolonline.adapter.AddressBookAdapter;
import com.belnemex.officialapp.schoolonline.adapter.DepartmentContactAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddressBookFragment extends Fragment {

    /**
     * Message codes for CustomerHandler: odd values are successes and carry a result object, even
     * values are failures. EVENT_SRACH_DELAY is also odd, so it is handled on the success branch
     * with the search text as its object.
     */
    private final int EVENT_ADDRESS_OK = 1;
    private final int EVENT_ADDRESS_ERROR = 2;
    private final int EVENT_CHILD_DATA_OK = 3;
    private final int EVENT_CHILD_DATA_ERROR = 4;
    private final int EVENT_CONTACT_OK = 5;
    private final int EVENT_CONTACT_ERROR = 6;
    private final int EVENT_MORE_CONTACT_OK = 7;
    private final int EVENT_MORE_CONTACT_ERROR = 8;
    private final int EVENT_SRACH_DELAY = 9;
    private final int REQUEST_CODE_INFO = 1;

    /**
     * Intent extra key that onActivityResult reads to update the owner id of the contact that was
     * opened.
     */
    public static String KEY_OWN_ID = "ownId";

    /**
     * Department group last tapped in the department list; a child-department result is attached
     * to the matching entry in mDepartmentList.
     */
    private DepartmentInfomation mSelectGroupInfo;

    /**
     * True while the contact pane is visible; the back button uses it to return to the department
     * list instead of finishing the activity.
     */
    private boolean mShowContactView;

    private View mMainView;
    private EditText mSearchView;
    private ExpandableListView mDepartmentListView;
    private ExpandableListView mContactsListView;
    private RelativeLayout mContactsLayout;
    private ImageView mClearSerachImage;

    private ImageView mList;

    private ImageView mBack;
    private NetWorksStateView mNetStateView;
    private View mFootView;

    private AlphabeticalIndexBar mAlphabeticalIndexBar;

    private TextView mLetterView;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment,
     * which is where background results are delivered.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);

    private AddressBookAdapter mDepartmentAdapter;

    private DepartmentContactAdapter mDepartmentContactsAdapter;

    private List<DepartmentInfomation> mDepartmentList;

    /**
     * Maps each first-name letter to its contacts, in the order each letter first appears; it is
     * rebuilt for a new list and extended for each further page.
     */
    private LinkedHashMap<String, List<DepartmentContact>> mContactMap = new LinkedHashMap<>();

    /**
     * Department of the contact list being shown; loadMoreContactsData reuses it to fetch the next
     * page.
     */
    private String mSelectorDeptId;
    /**
     * Group and child position of the contact opened for details, used to apply the returned owner
     * id.
     */
    private int mSelectContactGourp;
    private int mSelectContactChild;

    private Timer mTimer;

    /**
     * Last page loaded. A page-one result resets it to 1 and each further page adds one, so the
     * next request asks for mPage + 1.
     */
    private int mPage = 1;
    /**
     * Page size. Tapping a child department sets it to -1 so contacts load in one unpaged request,
     * and editing the search text restores the default.
     */
    private int mRow = Constants.ROW_NUM;
    /**
     * mContactCount counts contacts received so far and mContactTotleCount is the server's total;
     * paging stops once the first reaches the second.
     */
    private int mContactCount = 0;
    private int mContactTotleCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so recreating the fragment's view reuses it and
        // does not repeat the first department query.
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.xxt_fragment_address_book, null);
            mFootView = inflater.inflate(R.layout.view_load_more_data, null);
            initView();
            initListener();
            startQueryDepartmentData("", false);
        }
        return mMainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The contact is found again by the positions stored when its details were opened, and the
        // returned owner id is written into it in place.
        if (requestCode == REQUEST_CODE_INFO && resultCode == Activity.RESULT_OK) {
            if (mSelectGroupInfo != null) {
                String ownId = data.getStringExtra(KEY_OWN_ID);
                mDepartmentContactsAdapter.getChild(mSelectContactGourp, mSelectContactChild).ownId = ownId;
                mDepartmentContactsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs the department query on a new thread. A top-level query (isQueryChildData false) shows
     * the loading state, while a child query keeps the current department list on screen.
     */
    public void startQueryDepartmentData(String deptId, boolean isQueryChildData) {
        Thread thread = new Thread(new DepartmentDataRunnabel(deptId, isQueryChildData));
        thread.start();
        showContactsView(false);
        if (!isQueryChildData) {
            mNetStateView.showRequestStatus();
        }
    }

    /**
     * Switches between the contact pane and the department list; both branches end in the success
     * state so any loading or empty view is cleared.
     */
    public void showContactsView(boolean isShow) {
        if (isShow) {
            mContactsLayout.setVisibility(View.VISIBLE);
            mDepartmentListView.setVisibility(View.GONE);
            mShowContactView = true;
            mNetStateView.showSuccessfulStatus();
        } else {
            mContactsLayout.setVisibility(View.GONE);
            mDepartmentListView.setVisibility(View.VISIBLE);
            mShowContactView = false;
            mNetStateView.showSuccessfulStatus();
        }
    }

    private void startQueryContactsData(String departmentId, String name) {
        mSelectorDeptId = departmentId;
        Thread thread = new Thread(new QueryContactDataRunnable(departmentId, name,false));
        thread.start();
        mNetStateView.showRequestStatus();
    }

    /**
     * The footer also acts as a busy flag: no request starts while it is attached, and it is
     * removed on success in handlerMoreData or on failure in CustomerHandler. The next page uses
     * the current search text and department.
     */
    private void loadMoreContactsData() {
        if(mContactCount < mContactTotleCount && mContactsListView.getFooterViewsCount() == 0) {
            mContactsListView.addFooterView(mFootView);
            Thread thread = new Thread(new QueryContactDataRunnable(mSelectorDeptId, mSearchView.getText().toString(), true));
            thread.start();
        }
    }

    private void initView() {
        mSearchView = (EditText) mMainView.findViewById(R.id.search_view);
        mDepartmentListView = (ExpandableListView) mMainView.findViewById(R.id.address_book_listview);
        mContactsListView = (ExpandableListView) mMainView.findViewById(R.id.contacts_listview);
        mBack = (ImageView) mMainView.findViewById(R.id.back_image);
        mList = (ImageView) mMainView.findViewById(R.id.list_image);
        mNetStateView = (NetWorksStateView) mMainView.findViewById(R.id.net_state_view);
        mNetStateView.findContentView(R.id.content_layout);
        mAlphabeticalIndexBar = (AlphabeticalIndexBar) mMainView.findViewById(R.id.alphabetical_index);
        mLetterView = (TextView) mMainView.findViewById(R.id.letter_view);
        mContactsLayout = (RelativeLayout) mMainView.findViewById(R.id.contact_layout);
        mClearSerachImage = (ImageView) mMainView.findViewById(R.id.clear_search_image);
        mDepartmentAdapter = new AddressBookAdapter(getActivity());
        mDepartmentContactsAdapter = new DepartmentContactAdapter(getActivity());
        // On older platform versions a footer can only be added before setAdapter wraps the
        // adapter. Adding and then removing it here lets loadMoreContactsData attach it later.
        mContactsListView.addFooterView(mFootView);
        mDepartmentListView.setAdapter(mDepartmentAdapter);
        mContactsListView.setAdapter(mDepartmentContactsAdapter);
        mContactsListView.removeFooterView(mFootView);
    }

    private void initListener() {
        ClickListener clickListener = new ClickListener();
        mBack.setOnClickListener(clickListener);
        mList.setOnClickListener(clickListener);
        mDepartmentListView.setOnGroupClickListener(new GroupClickListener());
        mAlphabeticalIndexBar.setOnTouchLetterChangeListenner(new IndexBarTouchEvent());
        mDepartmentListView.setOnChildClickListener(new ChildClickListener());
        mSearchView.addTextChangedListener(new CustomerTextWatcher());
        mNetStateView.setOnRetryListener(new RetryListener());
        mClearSerachImage.setOnClickListener(clickListener);
        mContactsListView.setOnScrollListener(new ScrollListener());
        mContactsListView.setOnGroupClickListener(new GroupClickListener());
        mContactsListView.setOnChildClickListener(new ChildClickListener());
    }

    /**
     * For a child query, the returned departments replace the childList of the entry equal to
     * mSelectGroupInfo; if no entry matches, nothing changes. For a top-level query, an empty
     * result shows the empty state, and otherwise the whole list is replaced and every group is
     * collapsed.
     */
    private void handlerDepartmentData(DepartmentInfomation.DepartmentList dataList, boolean isQueryChildData) {
        if (isQueryChildData) {
            for (DepartmentInfomation selectorInfo : mDepartmentList) {
                if (selectorInfo.equals(mSelectGroupInfo)) {
                    selectorInfo.childList = new ArrayList<>();
                    selectorInfo.childList.addAll(dataList.data);
                    mDepartmentAdapter.refreshData(mDepartmentList);
                    return;
                }
            }
        } else {
            if (dataList.count == 0) {
                mNetStateView.showNothingStatus();
            } else {
                mDepartmentList = dataList.data;
                mDepartmentAdapter.refreshData(mDepartmentList);
                mNetStateView.showSuccessfulStatus();
                for (int i = 0; i < mDepartmentAdapter.getGroupCount(); i++) {
                    mDepartmentListView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Handles a fresh contact result. It resets paging and clears the letter map, collapses the
     * department groups and shows the contact pane. It then shows the empty state, or records the
     * counts, groups the contacts and jumps to the first letter.
     */
    private void hanlderContactata(DepartmentContact.DepartmentContactList contactDataList) {
        mPage = 1;
        mContactMap.clear();
        for (int i = 0; i < mDepartmentAdapter.getHasChildCount(); i++) {
            mDepartmentListView.collapseGroup(i);
        }
        showContactsView(true);
        if (contactDataList.count == 0) {
            mNetStateView.showNothingStatus();
        } else {
            mContactTotleCount = contactDataList.count;
            mContactCount = contactDataList.data.size();
            refreshData(contactDataList.data);
            mContactsListView.setSelectedGroup(0);
        }
    }

    /**
     * Adds one more page. The page number and count go up by one page, and the footer is removed
     * so the next load can start.
     */
    private void handlerMoreData(DepartmentContact.DepartmentContactList contactDataList) {
        mPage++;
        mContactCount += contactDataList.data.size();
        refreshData(contactDataList.data);
        mContactsListView.removeFooterView(mFootView);
    }

    /**
     * Groups contacts by their nameFirst key. For example, A1 ("A"), B1 ("B") and A2 ("A") give
     * {"A": [A1, A2], "B": [B1]}. Contacts with a null or empty key are left out, and every group
     * is expanded afterwards so each contact takes one visible row.
     */
    private void refreshData(List<DepartmentContact> mContactList) {
        for (DepartmentContact departmentContact : mContactList) {
            String fristNameKey = departmentContact.nameFirst;
            if (!StringUtils.isNullOrEmpty(fristNameKey)) {
                List<DepartmentContact> contactList = mContactMap.get(fristNameKey);
                if (contactList == null) {
                    contactList = new ArrayList<>();
                    contactList.add(departmentContact);
                    mContactMap.put(fristNameKey, contactList);
                    continue;
                }
                contactList.add(departmentContact);
            }
        }

        mDepartmentContactsAdapter.refreshData(mContactMap);
        for (int i = 0; i < mDepartmentContactsAdapter.getGroupCount(); i++) {
            mContactsListView.expandGroup(i);
        }
    }

    /**
     * Counts the contacts in mContactMap. It can be lower than mContactCount when some contacts
     * had no first-name key.
     */
    private int getShownContactCount() {
        int count = 0;
        for (List<DepartmentContact> contactList : mContactMap.values()) {
            count += contactList.size();
        }
        return count;
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Waits 1000 ms and then posts the search text to the handler, so the query starts on the main
     * thread. Each keystroke cancels the previous timer first, so only the last text within a
     * one-second pause is searched.
     */
    private void startTimer(final String srachText) {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage(EVENT_SRACH_DELAY, srachText);
                msg.sendToTarget();
            }
        }, 1000);
    }

    private static class CustomerHandler extends Handler {

        /**
         * Held weakly so that pending messages do not keep a destroyed fragment alive; messages
         * that arrive after the fragment or its activity is gone are dropped.
         */
        private WeakReference<AddressBookFragment> mFragment;

        public CustomerHandler(AddressBookFragment fragment) {
            mFragment = new WeakReference<AddressBookFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AddressBookFragment fragment = mFragment.get();
            if (fragment != null) {
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    // A failure code, or a success code whose result object is null, goes to the
                    // else branch, which detaches the paging footer and shows the failed state.
                    if (msg.what % 2 != 0 && msg.obj != null) {
                        if (msg.what == fragment.EVENT_ADDRESS_OK) {
                            DepartmentInfomation.DepartmentList departmentList = (DepartmentInfomation.DepartmentList) msg.obj;
                            fragment.handlerDepartmentData(departmentList, false);
                        } else if (msg.what == fragment.EVENT_CONTACT_OK) {
                            DepartmentContact.DepartmentContactList contactDataList = (DepartmentContact.DepartmentContactList) msg.obj;
                            fragment.hanlderContactata(contactDataList);
                        } else if (msg.what == fragment.EVENT_CHILD_DATA_OK) {
                            DepartmentInfomation.DepartmentList departmentList = (DepartmentInfomation.DepartmentList) msg.obj;
                            fragment.handlerDepartmentData(departmentList, true);
                        } else if (msg.what == fragment.EVENT_MORE_CONTACT_OK) {
                            DepartmentContact.DepartmentContactList contactDataList = (DepartmentContact.DepartmentContactList) msg.obj;
                            fragment.handlerMoreData(contactDataList);
                        } else if (msg.what == fragment.EVENT_SRACH_DELAY) {
                            fragment.startQueryContactsData("", (String) msg.obj);
                        }
                    } else {
                        fragment.mContactsListView.removeFooterView(fragment.mFootView);
                        fragment.mNetStateView.showFailedStatus();
                    }
                }
            }
        }
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_image:
                    // Back first leaves the contact pane; only from the department list does it
                    // finish the activity.
                    if (mShowContactView) {
                        showContactsView(false);
                    } else {
                        getActivity().finish();
                    }
                    break;
                case R.id.list_image:
                    SchoolOnlineActivity schoolOnlineActivity = (SchoolOnlineActivity) getActivity();
                    schoolOnlineActivity.sliderToggle();
                    break;
                // Clearing the search hides the clear icon and reloads the top-level departments.
                case R.id.clear_search_image:
                    mSearchView.setText("");
                    startQueryDepartmentData("", false);
                    mClearSerachImage.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by both lists. It always returns true, so the list's default expand and collapse
     * never runs: contact letter groups stay expanded, and department groups open only as coded
     * below.
     */
    private class GroupClickListener implements ExpandableListView.OnGroupClickListener {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
            SchoolOnlineActivity schoolOnlineActivity = (SchoolOnlineActivity) getActivity();
            // While the slider is open, a tap for which closeSlider returns true is used up
            // closing it.
            if (schoolOnlineActivity != null && schoolOnlineActivity.closeSlider()) {
                return true;
            }
            if (parent.getId() == R.id.address_book_listview) {
                mSelectGroupInfo = (DepartmentInfomation) mDepartmentAdapter.getGroup(groupPosition);
                // Only permissionExpand "1" allows opening a department; any other value shows the
                // no-permission message.
                if(!mSelectGroupInfo.permissionExpand.equals("1")) {
                    Toast.makeText(schoolOnlineActivity, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
                } else {
                    // Opening a group collapses all others first, so at most one department is
                    // expanded at a time.
                    if (!parent.isGroupExpanded(groupPosition)) {
                        for(int i = 0; i <mDepartmentAdapter.getGroupCount(); i++) {
                            parent.collapseGroup(i);
                        }
                        parent.expandGroup(groupPosition, true);
                    } else {
                        parent.collapseGroup(groupPosition);
                    }
                    parent.setSelectedGroup(groupPosition);
                    // A leaf department loads its contacts. A parent department fetches its
                    // children only the first time, because later taps find childList already
                    // filled.
                    if (!mSelectGroupInfo.isParent) {
                        startQueryContactsData(mSelectGroupInfo.id, "");
                    } else if (mSelectGroupInfo.childList == null) {
                        startQueryDepartmentData(mSelectGroupInfo.id, true);
                    }
                }
            }
            return true;
        }
    }

    private class ChildClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
            SchoolOnlineActivity activity = (SchoolOnlineActivity) getActivity();
            if (activity == null || !activity.closeSlider()) {
                // Tapping a child department shows the letter index and switches to unpaged
                // loading before the contacts are queried.
                if (parent.getId() == R.id.address_book_listview) {
                    mAlphabeticalIndexBar.setVisibility(View.VISIBLE);
                    mRow = -1;
                    DepartmentInfomation childDepartment = mDepartmentAdapter.getChild(groupPosition, childPosition);
                    if (childDepartment.permissionExpand.equals("1")) {
                        startQueryContactsData(childDepartment.id, "");
                    } else {
                        Toast.makeText(activity, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
                    }
                } else if (parent.getId() == R.id.contacts_listview) {
                    DepartmentContact departmentContact = mDepartmentContactsAdapter.getChild(groupPosition, childPosition);
                    // These positions are saved so that onActivityResult can find this contact
                    // again when the details screen returns.
                    mSelectContactGourp = groupPosition;
                    mSelectContactChild = childPosition;
                    Intent intent = new Intent(activity, PersonalInformationActivity.class);
                    intent.putExtra(PersonalInformationActivity.KEY_PERSONAL_ID, departmentContact.userId);
                    intent.putExtra(PersonalInformationActivity.KEY_IS_MY_INFO, false);
                    intent.putExtra(PersonalInformationActivity.KEY_CONTACT_ID, departmentContact.id);
                    intent.putExtra(PersonalInformationActivity.KEY_OWN_ID, departmentContact.ownId);
                    startActivityForResult(intent, REQUEST_CODE_INFO);
                }
            }
            return true;
        }
    }

    private class IndexBarTouchEvent implements AlphabeticalIndexBar.OnTouchLetterChangeListenner {
        @Override
        public void onTouchLetterChange(boolean isTouch, int position, String letterStr) {
            SchoolOnlineActivity schoolOnlineActivity = (SchoolOnlineActivity) getActivity();
            if (schoolOnlineActivity != null && schoolOnlineActivity.closeSlider()) {
                return;
            }
            // The letter overlay is shown only while the index bar is touched. The list jumps to
            // that letter's group unless getPositionByLetter returns -1.
            mLetterView.setText(letterStr);
            if (isTouch) {
                mLetterView.setVisibility(View.VISIBLE);
            } else {
                mLetterView.setVisibility(View.GONE);
            }
            int letterPosition = mDepartmentContactsAdapter.getPositionByLetter(letterStr);
            if (letterPosition != -1) {
                mContactsListView.setSelectedGroup(letterPosition);
            }
        }
    }

    /**
     * Fetches departments for the given department id (empty for the top level) and turns the
     * result into a child or top-level success or failure message. Nothing is posted if the
     * fragment is detached before the thread runs.
     */
    private class DepartmentDataRunnabel implements Runnable {

        private QueryingDepartmentParams mParams = new QueryingDepartmentParams();
        private boolean mIsQueryChildData;

        public DepartmentDataRunnabel(String deptId, boolean isQueryChildData) {
            mParams.setDepId(deptId);
            mIsQueryChildData = isQueryChildData;
        }

        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(activity);
                DepartmentInfomation.DepartmentListData reuslt = client.queryLoginDepartmentList(mParams);
                Message msg;
                if (reuslt != null && reuslt.mResultCode == RequestResult.RESULT_OK) {
                    msg = mHandler.obtainMessage(mIsQueryChildData ? EVENT_CHILD_DATA_OK : EVENT_ADDRESS_OK, reuslt.mData);
                } else {
                    msg = mHandler.obtainMessage(mIsQueryChildData ? EVENT_CHILD_DATA_ERROR : EVENT_ADDRESS_ERROR);
                }
                msg.sendToTarget();
            }
        }
    }

    private class QueryContactDataRunnable implements Runnable {

        private QueryingDepartmentContactParam mParams = new QueryingDepartmentContactParam();
        private boolean mMoreData;

        /**
         * Runs on the calling thread, so mRow and mPage are read when the request is built, not
         * when the thread runs. An empty department id or name leaves that filter unset. With
         * paging on, a first load asks for page 1 and a further load asks for mPage + 1; for
         * example, after pages 1 and 2 it asks for page 3.
         */
        public QueryContactDataRunnable(String departmentId, String name, boolean isMoreData) {
            mMoreData = isMoreData;
            if (!StringUtils.isNullOrEmpty(departmentId)) {
                mParams.setDeptId(departmentId);
            }
            if (!StringUtils.isNullOrEmpty(name)) {
                mParams.setName(name);
            }
            // a non-positive row count queries all contacts without paging
            if(mRow > 0) {
                mParams.setPage(mMoreData ? mPage + 1 : 1);
                mParams.setRow(mRow);
            }
        }

        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(activity);
                DepartmentContact.DepartmentContactData result = client.queryDepartmentContact(mParams);
                Message msg;
                if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                    // The success code depends on whether this is a further page, which decides if
                    // the handler replaces the list or appends to it.
                    msg = mHandler.obtainMessage(mMoreData ? EVENT_MORE_CONTACT_OK : EVENT_CONTACT_OK, result.mData);
                } else {
                    msg = mHandler.obtainMessage(mMoreData ? EVENT_MORE_CONTACT_ERROR : EVENT_CONTACT_ERROR);
                }
                msg.sendToTarget();
            }
        }
    }

    private class CustomerTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        /**
         * Any edit hides the letter index and turns paging back on. Non-empty text restarts the
         * one-second search delay, and empty text cancels a pending search and returns to the
         * top-level department list.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            mAlphabeticalIndexBar.setVisibility(View.GONE);
            mRow = Constants.ROW_NUM;
            if (!editable.toString().isEmpty()) {
                mClearSerachImage.setVisibility(View.VISIBLE);
                stopTimer();
                startTimer(editable.toString());
            } else {
                stopTimer();
                mClearSerachImage.setVisibility(View.GONE);
                startQueryDepartmentData("", false);
            }
        }
    }

    private class RetryListener implements NetWorksStateView.OnRetryListener {
        @Override
        public void onClick() {
            // A retry always reloads the top-level department list.
            startQueryDepartmentData("", false);
        }
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        /**
         * mVisibleLastIndex is the row position just past the last visible row, recorded on each
         * scroll.
         */
        private int mVisibleLastIndex;
        private int mVisibleItemCount;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mVisibleItemCount = visibleItemCount;
            mVisibleLastIndex = firstVisibleItem + mVisibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // With every letter group expanded, each group header adds one row. For example,
                // with 3 groups and 17 contacts, 20 rows fill the list; when the visible end
                // reaches 20, 20 - 3 equals the 17 shown contacts, so the bottom has been reached
                // and the next page is requested.
                if (getShownContactCount() == (mVisibleLastIndex - mDepartmentContactsAdapter.getGroupCount())) {
                    loadMoreContactsData();
                }
            }
        }
    }
}
