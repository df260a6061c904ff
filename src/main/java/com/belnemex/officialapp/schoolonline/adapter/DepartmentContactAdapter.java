/*
 * Backs an expandable list of contacts in which each group is a first-name letter and each child
 * is a DepartmentContact, built from the letter-keyed map given to refreshData. Binding a child
 * resets its row, attaches click handlers for adding, removing and messaging, and shows a cached
 * head image or starts a background download into a per-user cache file. Add, delete and download
 * work runs on plain threads and reports back through CustomerHandler, which shows toasts and
 * calls notifyDataSetChanged so rows rebind with the updated ownId and images. headIamgeByStuId is
 * written both from getChildView and from a Runnable posted to CustomerHandler, so each user's
 * image is fetched once unless its download fails.
 */
package com.belnemex.officialapp.schoolonline.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.DepartmentContact;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.FileUtils;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.NetworkImageLoader;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.schoolonline.activity.SchoolOnlineActivity;
import com.belnemex.officialapp.schoolonline.activity.SendMessageActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DepartmentContactAdapter extends BaseExpandableListAdapter {

    public final static int REQUST_CODE_CONTACTS = 0;

    /**
     * Message what codes that worker threads send to mHandler; EVENT_DOWNLOAD_OK only triggers a
     * refresh, and the other four are routed to handlerAddDelteContact.
     */
    private final int EVENT_ADD_OK = 1;
    private final int EVENT_ADD_ERROR = 2;
    private final int EVENT_DELETE_OK = 3;
    private final int EVENT_DELETE_ERROR = 4;
    private final int EVENT_DOWNLOAD_OK = 5;

    /**
     * One entry per letter, sorted in refreshData; every group position used by the adapter
     * methods is an index into this list, not into mContactMap.
     */
    private List<ContactData> mContactDataList;
    private LinkedHashMap<String, List<DepartmentContact>> mContactMap;
    private Context mContext;
    private CustomerHandler mHandler;
    /* 保存学生ID对应的头像路径*/
    private HashMap<String, String> headIamgeByStuId;

    /* 用于点击事件，具体看 @ClickListener*/
    private ClickListener mClickListener;

    /**
     * CustomerHandler is created here with the no-argument Handler constructor, so it binds to the
     * Looper of the constructing thread; all worker results and notifyDataSetChanged calls run on
     * that thread.
     */
    public DepartmentContactAdapter(Context con) {
        mContext = con;
        mContactMap = new LinkedHashMap<String, List<DepartmentContact>>();
        mContactDataList = new ArrayList<ContactData>();
        mHandler = new CustomerHandler(this);
        headIamgeByStuId = new HashMap<String, String>();
    }

    /**
     * The group list is rebuilt from the map keys and then sorted, so the map's own key order does
     * not decide group order; each ContactData holds the map's own child list, so changes to those
     * lists appear on the next rebind.
     */
    public void refreshData(LinkedHashMap<String, List<DepartmentContact>> contactMap) {
        mContactDataList.clear();
        mContactMap = contactMap;
        for (String fistNameLetter : mContactMap.keySet()) {
            ContactData data = new ContactData();
            data.fistNameLetter = fistNameLetter;
            data.contactList = mContactMap.get(fistNameLetter);
            mContactDataList.add(data);
        }
        // Uses ContactData.compareTo, a case-sensitive String comparison: keys "B", "#", "a", "A"
        // end up ordered "#", "A", "B", "a".
        Collections.sort(mContactDataList);
        this.notifyDataSetChanged();
    }

    @Override
    public DepartmentContact getChild(int groupPosition, int childPosition) {
        return mContactDataList.get(groupPosition).contactList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false: after refreshData the
        // same id can refer to a different contact.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition,final int childPosition,boolean isLastChild,View view,ViewGroup group) {
        // A recycled row already carries a ChildViewHolder in its tag, so views are inflated only
        // when the list has none to reuse.
        if(view == null) {
            view = initChildView();
        }
        ChildViewHolder holder = (ChildViewHolder)view.getTag();
        // fillChilData resets the head image to the placeholder first; initHeadImage then replaces
        // it only when a cached file exists, so a reused row never keeps another contact's
        // picture.
        fillChilData(holder,groupPosition,childPosition);
        DepartmentContact contactInfo = getChild(groupPosition,childPosition);
        initListener(holder,contactInfo);
        initHeadImage(holder,groupPosition,childPosition);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mContactDataList.get(groupPosition).contactList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mContactDataList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mContactDataList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition,boolean isExpanded,View convertView,ViewGroup parent) {
        if(convertView == null) {
            convertView = initGroupView(groupPosition);
        }
        GroupViewHolder holder = (GroupViewHolder)convertView.getTag();
        fillGroupData(holder,groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 根据字母 获取index
     */
    public int getPositionByLetter(String letter) {
        // Matches the letter exactly and case-sensitively, returning the group index of the first
        // match, or -1 when no group has that letter.
        for (ContactData data : mContactDataList) {
            if (data.fistNameLetter.equals(letter)) {
                return mContactDataList.indexOf(data);
            }
        }
        return -1;
    }

    private View initGroupView(int groupPosition) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.xxt_adapter_letter, null);
        GroupViewHolder holder = new GroupViewHolder();
        holder.mLetterView = (TextView)view.findViewById(R.id.letter_view);
        view.setTag(holder);
        return view;
    }

    private View initChildView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.xxt_adapter_address_book,null);
        ChildViewHolder holder = new ChildViewHolder();
        holder.mHeadImage = (CircleImageView)view.findViewById(R.id.head_image);
        holder.mContactsNameView = (TextView)view.findViewById(R.id.name_text);
        holder.mAddImage = (ImageView)view.findViewById(R.id.add_or_delete_contacts);
        holder.mSendMessageImage = (ImageView)view.findViewById(R.id.contacts_send_message_image);
        view.setTag(holder);
        return view;
    }

    private void fillGroupData(GroupViewHolder holder,int groupPosition) {
        ContactData data = mContactDataList.get(groupPosition);
        holder.mLetterView.setText(data.fistNameLetter);
    }

    private void fillChilData(ChildViewHolder holder,int groupPosition,int childPosition) {
        DepartmentContact contact = getChild(groupPosition,childPosition);
        // Reset on every bind because the view may be reused; initHeadImage clears this background
        // once an image is shown or requested.
        holder.mHeadImage.setBackgroundResource(R.drawable.shape_green1_head_bg);
        holder.mHeadImage.setImageResource(R.drawable.ic_no_head);
        holder.mContactsNameView.setText(contact.name);
        //判断是否添加到通讯录个人
        if (StringUtils.isNullOrEmpty(contact.ownId)) {
            holder.mAddImage.setSelected(false);
        }
        else {
            holder.mAddImage.setSelected(true);
        }

    }

    /**
     * 初始化头像
     */
    private void initHeadImage(ChildViewHolder holder, int groupPosition, int childPosition) {
        DepartmentContact dataInfo = getChild(groupPosition,childPosition);
        String stuId = getChild(groupPosition,childPosition).userId;
        /*如果在内存中有保存，就取出头像 */
        String path = headIamgeByStuId.get(stuId);
        if (path != null) {
            File file = new File(path);
            if(file.exists()) {
                Bitmap bp = ImageLoader.loadBitmapImage(
                        path, DensityUtils.getMeasurWidth(holder.mHeadImage),
                        DensityUtils.getMeasurHeigt(holder.mHeadImage), false);
                holder.mHeadImage.setImageBitmap(bp);
                // Colour 0 is fully transparent ARGB, removing the green circle background behind
                // the loaded picture.
                holder.mHeadImage.setBackgroundColor(0);
            }
        }  else {
            if(!StringUtils.isNullOrEmpty(dataInfo.logoPath)) {
                downloadHeadImage(dataInfo.logoPath,dataInfo.userId);
                // The background is cleared when the download starts, so the placeholder image
                // shows without the green circle until the refresh.
                holder.mHeadImage.setBackgroundColor(0);

                /* 保存到内存中 */
                headIamgeByStuId.put(stuId, getHeadPath(stuId));
            }
        }
    }

    /*根据stuId动态获取每个头像的路劲 */
    private String getHeadPath(String stuId) {

        // For stuId "1024" this gives "<cache dir>/1024"; synchronizedDownLoad writes to "<cache
        // dir>/1024.tmp" first.
        return FilePathManager.getHeadImageCacheDirectory() + "/" + stuId;
    }

    /**
     * 开启下载头像线程
     */
    private void downloadHeadImage(String url,String stuId) {
        // Each call starts its own thread, and this method has no limit on how many run at once.
        Thread downLoadThread = new Thread(new DownLoadHeadImageRunnable(url,stuId));
        downLoadThread.start();
    }
    private class DownLoadHeadImageRunnable implements Runnable{
        private String mUrlString;
        private String mStuId;
        public DownLoadHeadImageRunnable(String urlString, String stuId){
            mUrlString = urlString;
            mStuId = stuId;
        }

        @Override
        public void run(){
            synchronizedDownLoad(mUrlString,mStuId);
        }
    }

    /**
     * @param urlString 网络图片路径
     * @param StuNo 学生号，用于命名储存在本地的图片，以便加载
     */
    private void synchronizedDownLoad(String urlString,String StuNo) {
        // Downloads go to "<id>.tmp" and are renamed to the final name only on success, so the
        // exists() check in initHeadImage never sees a partial file. If the final file already
        // exists, nothing is downloaded and only a refresh is posted.
        File targetFile = new File(
                FilePathManager.getHeadImageCacheDirectory() + "/"+StuNo+".tmp"
        );
        File renameFile = new File(getHeadPath(StuNo));
        /* 如果原有图片 就没必要从新下载 */
        if(!renameFile.exists()) {
            // Removes any leftover temporary file from an earlier attempt before writing a new
            // one.
            targetFile.delete();
            String resultFile = NetworkImageLoader.downloadImage(urlString, targetFile, true);
            // A null return from downloadImage is treated as failure.
            if (resultFile != null) {
                FileUtils.renameFile(targetFile, renameFile, true);
                renameFile.getPath();
                Message msg = mHandler.obtainMessage(EVENT_DOWNLOAD_OK);
                msg.sendToTarget();
            } else { //如果下载失败 就把原地址置空，以便第二次刷新之后重新下载
                final String stuNo = StuNo;
                // The map write is posted to the handler's thread, the thread that reads the map
                // in initHeadImage; a null value makes get return null, so the next bind starts
                // the download again.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        headIamgeByStuId.put(stuNo, null);
                    }
                });
            }
        } else {
            // The image is already on disk, so only a rebind is requested to display it.
            mHandler.obtainMessage(EVENT_DOWNLOAD_OK).sendToTarget();
        }
    }

    /**
     * 添加或删除联系人
     */
    private void AddOrDeleteContact(View v,DepartmentContact info) {
        if(v.isSelected()) {
            startQueryDeleteContact(info);
        } else {
            startQueryAddContact(info);
        }
    }

    private void initListener(ChildViewHolder holder,DepartmentContact info) {
        // A new listener is made on every bind so that a recycled row acts on the contact it
        // currently shows, not the one it was first built for.
        mClickListener = new ClickListener(info);
        holder.mAddImage.setOnClickListener(mClickListener);
        holder.mSendMessageImage.setOnClickListener(mClickListener);
    }

    private void startQueryAddContact(DepartmentContact info) {
        Thread thread = new Thread(new QueryAddContactRunnable(info));
        thread.start();
    }

    private void startQueryDeleteContact(DepartmentContact info) {
        Thread thread = new Thread(new QueryDeleteContactRunnable(info));
        thread.start();
    }

    private class QueryAddContactRunnable implements Runnable {
        private String mId;
        private DepartmentContact mDepartmentInfo;
        private ContactType mContactType = ContactType.People;
        public QueryAddContactRunnable(DepartmentContact info) {
            // Adding sends the contact's id with ContactType.People; deleting uses ownId, the
            // personal-entry id that a successful add returns.
            mId = info.id;
            mDepartmentInfo = info;
        }
        @Override
        public void run() {
            ZteSynHttpClient httpclient= HttpClientFactory.buildSynHttpClient(mContext);
            JsonData.StringData reuslt = httpclient.addContact(mContactType, mId);
            Message msg = null;
            if (reuslt != null && reuslt.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_ADD_OK);
                // ownId is set on this worker thread before the message is sent, so the rebind
                // triggered by EVENT_ADD_OK shows the add icon as selected.
                mDepartmentInfo.ownId = reuslt.mData;
            } else {
                msg = mHandler.obtainMessage(EVENT_ADD_ERROR);
            }
            msg.sendToTarget();
        }
    }

    private class QueryDeleteContactRunnable implements Runnable {
        private String mOwnId;
        private DepartmentContact mDepartmentInfo;
        public QueryDeleteContactRunnable(DepartmentContact info) {
            // ownId is read when the click happens, so the request deletes the entry that existed
            // at that moment.
            mOwnId= info.ownId;
            mDepartmentInfo = info;
        }
        @Override
        public void run() {
            ZteSynHttpClient httpclient= HttpClientFactory.buildSynHttpClient(mContext);
            JsonData.StringData reuslt = httpclient.deleteContact(mOwnId);
            Message msg = null;
            if (reuslt != null && reuslt.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_DELETE_OK);
                // Clearing ownId makes the next rebind show the icon unselected, and a later click
                // then adds the contact again.
                mDepartmentInfo.ownId = null;
            } else {
                msg = mHandler.obtainMessage(EVENT_DELETE_ERROR);
            }
            msg.sendToTarget();
        }
    }

    /**
     * 处理添加和删除的函数
     */
    private void handlerAddDelteContact(int event) {
        // Only the two success events refresh the list, because only they change ownId; codes
        // other than the four listed are ignored.
        if (event == EVENT_ADD_ERROR) {
            ToastUtils.showToast(mContext, R.string.add_failed);
            return;
        } else if (event == EVENT_ADD_OK) {
            ToastUtils.showToast(mContext, R.string.add_success);
            notifyDataSetChanged();
            return;
        } else if (event == EVENT_DELETE_ERROR) {
            ToastUtils.showToast(mContext, R.string.delete_failed);
            return;
        } else if (event == EVENT_DELETE_OK) {
            ToastUtils.showToast(mContext, R.string.delete_success);
            notifyDataSetChanged();
            return;
        }
    }

    private class ContactData implements Comparable<ContactData> {
        public String fistNameLetter;
        public List<DepartmentContact> contactList;

        @Override
        public int compareTo(ContactData another) {
            return this.fistNameLetter.compareTo(another.fistNameLetter);
        }
    }

    private class ClickListener implements View.OnClickListener{
        private DepartmentContact mDepartmentContact;
        public ClickListener(DepartmentContact info) {
            mDepartmentContact = info;
        }
        @Override
        public void onClick(View v) {
            // If closeSlider returns true the click is consumed and neither action runs; the cast
            // requires mContext to be a SchoolOnlineActivity.
            SchoolOnlineActivity activity = (SchoolOnlineActivity)mContext;
            if (activity == null || !activity.closeSlider()) {
                switch (v.getId()) {
                    case R.id.add_or_delete_contacts: {
                        AddOrDeleteContact(v,mDepartmentContact);
                        break;
                    }
                    case R.id.contacts_send_message_image: {
                        Intent it = new Intent(mContext, SendMessageActivity.class);
                        it.putExtra(SendMessageActivity.KEY_NAME, mDepartmentContact.name);
                        it.putExtra(SendMessageActivity.KEY_ID, mDepartmentContact.id);
                        // The contact type is passed as its enum ordinal, so the receiving
                        // activity must map the int back through ContactType's declaration order.
                        it.putExtra(SendMessageActivity.KEY_CONTACTTYPE, ContactType.People.ordinal());
                        mContext.startActivity(it);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Holds the adapter weakly so queued messages do not keep it reachable; once it is collected,
     * late messages from worker threads are dropped.
     */
    private static class CustomerHandler extends Handler {
        private WeakReference<DepartmentContactAdapter> mAdapter;

        public CustomerHandler(DepartmentContactAdapter adapter) {
            mAdapter = new WeakReference<DepartmentContactAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            DepartmentContactAdapter adapter = mAdapter.get();
            if (adapter == null) return;

            // EVENT_DOWNLOAD_OK needs only a rebind, because initHeadImage finds the renamed file
            // by its path.
            if (msg.what == adapter.EVENT_DOWNLOAD_OK) {
                adapter.notifyDataSetChanged();
            } else
            {
                adapter.handlerAddDelteContact(msg.what);
            }

        }
    }

    private class GroupViewHolder {
        private TextView mLetterView;
    }

    /**
     * Row views found once in initChildView and kept in the view tag, so rebinding a recycled row
     * skips the findViewById lookups.
     */
    private class ChildViewHolder {
        public CircleImageView mHeadImage;
        public TextView mContactsNameView;
        public ImageView mAddImage;
        public ImageView mSendMessageImage;
    }
}
