/*
 * Backs an expandable contact list in which each group is a DepartmentInfomation and its childList
 * supplies the child rows. refreshData reorders the entries so that non-parent ones come before
 * parents, and records where the parent block begins; fillGroupData uses that position to show a
 * divider. Each row binds a ClickListener that either opens SendMessageActivity for the entry or
 * toggles the entry in the user's contacts. A toggle runs an HTTP request on a new thread and
 * updates the entry's ownId on success. It then posts a result code through CustomerHandler, so
 * the toast and the list refresh happen on the handler's thread.
 */
package com.belnemex.officialapp.schoolonline.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.schoolonline.activity.SchoolOnlineActivity;
import com.belnemex.officialapp.schoolonline.activity.SendMessageActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AddressBookAdapter extends BaseExpandableListAdapter {
    private List<DepartmentInfomation> mContactList;
    /**
     * Count of non-parent entries after refreshData, which is also the group index of the first
     * parent entry.
     */
    private int mHasChildListCount;
    private Context mContext;
    private ClickListener mClickListener;

    /**
     * Message codes posted by the request runnables and dispatched in handlerAddDelteContact; add
     * and delete each have one success code and one error code.
     */
    private final int EVENT_ADD_OK = 1;
    private final int EVENT_ADD_ERROR = 2;

    private final int EVENT_DELETE_OK = 3;
    private final int EVENT_DELETE_ERROR = 4;

    /**
     * Created in the constructor, so it delivers to the Looper of the thread that builds the
     * adapter; both request runnables report their results through it.
     */
    private CustomerHandler mHandler;

    private static class CustomerHandler extends Handler {
        /**
         * Held weakly so pending messages don't keep the adapter reachable; a message that arrives
         * after the adapter is collected is dropped.
         */
        private WeakReference<AddressBookAdapter> mAdapter;

        public CustomerHandler(AddressBookAdapter adapter) {
            mAdapter = new WeakReference<AddressBookAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            AddressBookAdapter adapter = mAdapter.get();
            if(adapter != null) {
                adapter.handlerAddDelteContact(msg.what);
            }
        }
    }

    private class ViewHolder {
        public ImageView mHeadImage;
        public TextView mContactsNameView;
        public ImageView mAddImage;
        public ImageView mSendMessageImage;
        public LinearLayout mDividerLayout;
    }

    /**
     * One listener is bound to one entry and serves both the add/delete image and the send-message
     * image, which are told apart by view id.
     */
    private class ClickListener implements View.OnClickListener {
        private DepartmentInfomation mDepartmentInfomation;

        public ClickListener(DepartmentInfomation departmentInfo) {
            this.mDepartmentInfomation = departmentInfo;
        }

        @Override
        public void onClick(View v) {
            // mContext must be a SchoolOnlineActivity or this cast throws. If closeSlider returns
            // true, the click only closes the slider and nothing else happens.
            SchoolOnlineActivity activity = (SchoolOnlineActivity) mContext;
            if(activity != null) {
                if(activity.closeSlider()) {
                    return;
                }
            }
            switch (v.getId()) {
                case R.id.add_or_delete_contacts :

                    AddOrDeleteContact(v, mDepartmentInfomation);
                    break;
                case R.id.contacts_send_message_image:
                    Intent intent = new Intent(mContext, SendMessageActivity.class);
                    intent.putExtra(SendMessageActivity.KEY_NAME, mDepartmentInfomation.name);
                    intent.putExtra(SendMessageActivity.KEY_ID, mDepartmentInfomation.id);
                    // The recipient is always sent as an Organization contact type, passed by its
                    // ordinal.
                    intent.putExtra(SendMessageActivity.KEY_CONTACTTYPE, ContactType.Organization.ordinal());
                    mContext.startActivity(intent);
                     break;
                default:
                     break;
            }
        }
    }

    public AddressBookAdapter(Context context) {
        mContext = context;
        mContactList = new ArrayList<>();
        mHandler = new CustomerHandler(this);
    }

    /**
     * Replaces all groups with contactList, split by isParent, and keeps the relative order inside
     * each part. Example: entries A(parent), B, C(parent), D give the order B, D, A, C and
     * mHasChildListCount 2.
     */
    public void refreshData(List<DepartmentInfomation> contactList) {
        mContactList.clear();
        List<DepartmentInfomation> hasChildList = new ArrayList<>();
        List<DepartmentInfomation> noChildList = new ArrayList<>();
        for (DepartmentInfomation departmentInfo : contactList) {
            if (departmentInfo.isParent) {
                hasChildList.add(departmentInfo);
            } else {
                noChildList.add(departmentInfo);
            }
        }
        // Entries without children come first, followed by the parent entries
        mHasChildListCount = noChildList.size();
        mContactList.addAll(noChildList);
        mContactList.addAll(hasChildList);
        notifyDataSetChanged();
    }

    @Override
    public DepartmentInfomation getChild(int groupPosition, int childPosition) {
        // A group without a childList reports one child (see getChildrenCount), and for that child
        // this returns null.
        return mContactList.get(groupPosition).childList == null ? null
                : mContactList.get(groupPosition).childList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        // convertView is not reused here; every child gets a freshly inflated view. Groups with no
        // childList get the childview layout, and the others get the row built by initView.
        DepartmentInfomation departmentInfo = (DepartmentInfomation) getGroup(groupPosition);

        View view;
        if(departmentInfo.childList == null) {
           view = LayoutInflater.from(mContext).inflate(R.layout.xxt_adapter_address_childview, null);
        }else {
            view = initView();
        }

        // initView tags its row with a ViewHolder, so the initView branch receives data and
        // listeners here.
        ViewHolder holder = (ViewHolder) view.getTag();
        if(holder != null) {
            DepartmentInfomation departmentContact = getChild(groupPosition, childPosition);
            fillChildData(holder, groupPosition, childPosition);
            initListener(holder, departmentContact);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null childList still counts as one child, so such a group expands to a single row.
        return mContactList.get(groupPosition).childList == null ? 1 : mContactList.get(
                groupPosition).childList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mContactList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mContactList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        View view = null;
        // A recycled group view already carries the ViewHolder tag that initView set.
        if (convertView == null) {
            view = initView();
        }else {
            view = convertView;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        DepartmentInfomation departmentContact = mContactList.get(groupPosition);
        fillGroupData(holder, groupPosition);
        // A new ClickListener is bound on every bind, so a recycled row acts on the entry it now
        // shows.
        initListener(holder, departmentContact);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public int getHasChildCount() {
        return mHasChildListCount;
    }

    /**
     * Inflates the shared row layout and caches its subviews in a ViewHolder, which is stored as
     * the view's tag for later binds.
     */
    private View initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.xxt_adapter_address_book, null);
        final ViewHolder holder = new ViewHolder();
        holder.mHeadImage = (ImageView)view.findViewById(R.id.head_image);
        holder.mContactsNameView = (TextView) view.findViewById(R.id.name_text);
        holder.mAddImage = (ImageView) view.findViewById(R.id.add_or_delete_contacts);
        holder.mSendMessageImage = (ImageView) view.findViewById(R.id.contacts_send_message_image);
        holder.mDividerLayout = (LinearLayout) view.findViewById(R.id.divider_view);
        view.setTag(holder);
        return view;
    }

    private void fillGroupData(ViewHolder holder, int groupPosition) {
        DepartmentInfomation departmentContact = mContactList.get(groupPosition);
        if (departmentContact.isParent) {
            holder.mHeadImage.setBackgroundResource(R.drawable.shape_blue_head_bg);
        } else {
            holder.mHeadImage.setBackgroundResource(R.drawable.shape_orange_head_bg);
        }
        holder.mContactsNameView.setText(departmentContact.name);
        // The divider appears only on the first parent entry. When there are no parents, no
        // position equals the count, so no divider is shown.
        if(groupPosition == mHasChildListCount) {
            holder.mDividerLayout.setVisibility(View.VISIBLE);
        }else {
            holder.mDividerLayout.setVisibility(View.GONE);
        }
        // The selected state marks an entry that has an ownId, that is, one already added as a
        // contact; AddOrDeleteContact reads this state back to choose the request.
        if(StringUtils.isNullOrEmpty(departmentContact.ownId)) {
            holder.mAddImage.setSelected(false);
        }else {
            holder.mAddImage.setSelected(true);
        }

        if(!StringUtils.isNullOrEmpty(departmentContact.permission)) {
            // Send and add/delete controls appear only when permission is "1". An empty or null
            // permission hides them.
            holder.mSendMessageImage.setVisibility(departmentContact.permission.equals("1") ? View.VISIBLE : View.GONE);
            holder.mAddImage.setVisibility(departmentContact.permission.equals("1") ? View.VISIBLE : View.GONE);
        }else {
            holder.mSendMessageImage.setVisibility(View.GONE);
            holder.mAddImage.setVisibility(View.GONE);
        }
    }


    private void fillChildData(ViewHolder holder, int groupPosition, int childPosition) {
        DepartmentInfomation departmentContact = getChild(groupPosition, childPosition);
        holder.mContactsNameView.setText(departmentContact.name);
        // Child rows clear the head background and bitmap, so a child row shows no coloured head
        // shape.
        holder.mHeadImage.setBackgroundColor(Color.TRANSPARENT);
        holder.mHeadImage.setImageBitmap(null);
        if(StringUtils.isNullOrEmpty(departmentContact.ownId)) {
            holder.mAddImage.setSelected(false);
        }else {
            holder.mAddImage.setSelected(true);
        }

        // Unlike group rows, an empty or null permission leaves the two controls' visibility as
        // the layout inflated it.
        if(!StringUtils.isNullOrEmpty(departmentContact.permission)) {
            holder.mSendMessageImage.setVisibility(departmentContact.permission.equals("1") ? View.VISIBLE : View.GONE);
            holder.mAddImage.setVisibility(departmentContact.permission.equals("1") ? View.VISIBLE : View.GONE);
        }
    }

    private void initListener(ViewHolder holder, DepartmentInfomation departmentInfo) {
        // The field holds only the most recently created listener; each bound row keeps its own
        // instance.
        mClickListener = new ClickListener(departmentInfo);
        holder.mAddImage.setOnClickListener(mClickListener);
        holder.mSendMessageImage.setOnClickListener(mClickListener);

    }

    private void startQueryAddContact(DepartmentInfomation departmentInfo){
        Thread thread = new Thread(new QueryAddContactRunnable(departmentInfo));
        thread.start();
    }

    private void startQueryDeleteContact(DepartmentInfomation departmentInfo){
        Thread thread = new Thread(new QueryDeleteContactRunnable(departmentInfo));
        thread.start();
    }


    /**
     * A selected view means the entry already has an ownId, so the click removes it; otherwise the
     * click adds it. Each click starts its own thread.
     */
    private void AddOrDeleteContact(View view, DepartmentInfomation departmentInfo) {
        if(view.isSelected()) {
            startQueryDeleteContact(departmentInfo);
        }else {
            startQueryAddContact(departmentInfo);
        }
    }

    private class QueryAddContactRunnable implements Runnable {

        private String mId;
        private ContactType mContactType = ContactType.Organization;
        private DepartmentInfomation mDepartmentInfo;

        public QueryAddContactRunnable(DepartmentInfomation departmentInfo) {
            mId = departmentInfo.id;
            mDepartmentInfo = departmentInfo;
        }

        @Override
        public void run() {
            // Runs on a worker thread, so the blocking client call stays off the UI thread. A null
            // result or any code other than RESULT_OK counts as a failure and leaves ownId
            // unchanged.
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
            JsonData.StringData reuslt = client.addContact(mContactType, mId);
            Message msg = null;
            if(reuslt == null || reuslt.mResultCode != RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_ADD_ERROR);
            }else {
                msg = mHandler.obtainMessage(EVENT_ADD_OK);
                // The returned data becomes the entry's ownId. On the next bind the add image is
                // then selected, so the next click deletes the entry.
                mDepartmentInfo.ownId = reuslt.mData;
            }
            // The entry is updated before the message is sent, so notifyDataSetChanged in the
            // handler sees the new ownId.
            msg.sendToTarget();
        }
    }

    /**
     * Runs on the handler's thread. Only successful results refresh the list; failures just show a
     * toast, and any other code is ignored.
     */
    private void handlerAddDelteContact(int what) {
        if(what == EVENT_ADD_ERROR) {
            ToastUtils.showToast(mContext, R.string.add_failed);
        }else if(what == EVENT_ADD_OK){
            ToastUtils.showToast(mContext, R.string.add_success);
            notifyDataSetChanged();
        }else if(what == EVENT_DELETE_ERROR) {
            ToastUtils.showToast(mContext, R.string.delete_failed);
        }else if(what == EVENT_DELETE_OK) {
            ToastUtils.showToast(mContext, R.string.delete_success);
            notifyDataSetChanged();
        }
    }

    private class QueryDeleteContactRunnable implements Runnable {

        private String mOwnId;
        private DepartmentInfomation mDepartmentInfo;

        public QueryDeleteContactRunnable(DepartmentInfomation departmentInfo) {
            // ownId is captured at construction, so the delete request uses that value even if the
            // entry changes while the thread runs.
            mOwnId = departmentInfo.ownId;
            mDepartmentInfo = departmentInfo;
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
            JsonData.StringData reuslt = client.deleteContact(mOwnId);
            Message msg = null;
            if(reuslt == null || reuslt.mResultCode != RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_DELETE_ERROR);
            }else {
                msg = mHandler.obtainMessage(EVENT_DELETE_OK);
                // Clearing ownId makes the entry unselected again, so the next click adds it back.
                mDepartmentInfo.ownId = null;
            }
            msg.sendToTarget();
        }
    }
}
