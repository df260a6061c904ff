/*
 * Backs an expandable contact list whose groups come from a map of key strings to contact lists,
 * sorted by key, where the key "1" marks a group of organizations shown without a header.
 * refreshData rebuilds the sorted group list, and getGroupView and getChildView bind rows from it.
 * In mass-message mode, child rows swap their action icons for a checkbox. The selection lives in
 * one id-keyed map, which checkedItem and the checkbox listener change and setMassMessage clears.
 * Tapping an action icon opens the message screen, a call or an SMS, then starts a thread to
 * update the call or SMS log.
 */
package com.belnemex.officialapp.schoolonline.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.PersonalContact;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.PhoneUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.schoolonline.activity.SendMessageActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class PersonContactsAdapter extends BaseExpandableListAdapter {

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions that shift whenever refreshData reorders groups, so they are not
		// stable.
		return false;
	}

	// 每个组的标识数据
	private class ContactData implements Comparable<ContactData> {
		/**
		 * Group key; "1" marks the organization group, anything else is shown as a letter header.
		 */
		public String fistNameLetter;
		public List<PersonalContact> contactList;

		@Override
		public int compareTo(ContactData another) {
			// Plain String ordering, so "1" (char 0x31) sorts before "A" (0x41) and the
			// organization group lands at index 0, which checkedItem relies on.
			return fistNameLetter.compareTo(another.fistNameLetter);
		}
	}

	// 当前父结点组名
	private class GroupViewHolder {
		// 字母
		private TextView mLetterView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets the list deliver child click events for every row.
		return true;
	}

	// 显示的内容
	private class ChildViewHolder {
		// 头像
		public CircleImageView mHeadImage;
		// 联系人姓名
		public TextView mContactsNameView;
		// 发信息图标
		public ImageView mSendMessageImage;
		// 发短信图标
		public ImageView mSendTextingImage;
		// 打电话图标
		public ImageView mMakeCallImage;
		// 群发联系人 联系人checkbox
		public CheckBox mGourpContact;
		/**
		 * Holds the message, SMS and call icons; hidden as a whole in mass-message mode.
		 */
		public LinearLayout mFunctionLayout;
	}

	private Context mContext;
	// 数据集合
	private LinkedHashMap<String, List<PersonalContact>> mContactMap;
	// 当前是否为群发模式
	private boolean mMassMessage;
	// 分组数据集合
	private List<ContactData> mContactDataList;
	// 群发联系人集合
	private HashMap<String, PersonalContact> mGourpContactMap;

	public PersonContactsAdapter(Context context) {
		mContext = context;
		mContactMap = new LinkedHashMap<String, List<PersonalContact>>();
		mContactDataList = new ArrayList<PersonContactsAdapter.ContactData>();
		// 选中集合
		mGourpContactMap = new HashMap<String, PersonalContact>();
	}

	/**
	 * 刷新数据
	 */
	public void refreshData(LinkedHashMap<String, List<PersonalContact>> contactMap) {
		// Cleared first so repeated refreshes don't append duplicate groups.
		mContactDataList.clear();
		// The caller's map is kept by reference; groups are rebuilt only when refreshData runs
		// again.
		this.mContactMap = contactMap;
		Iterator<String> iter = mContactMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// 分组数据
			ContactData contactData = new ContactData();
			contactData.fistNameLetter = key;
			contactData.contactList = mContactMap.get(key);
			// The map's insertion order is discarded by the sort that follows; groups end up in
			// key order.
			mContactDataList.add(contactData);
		}
		// 排序
		Collections.sort(mContactDataList);
		notifyDataSetChanged();
	}

	/**
	 * 设置是否为群发信息
	 */
	public void setMassMessage(boolean isMassMessage) {
		// Selection is cleared on every call, even when the mode doesn't change.
		this.mMassMessage = isMassMessage;
		// 清空之前的选中集合
		mGourpContactMap.clear();
		notifyDataSetChanged();
	}

	/**
	 * 返回是否为群发模式
	 */
	public boolean getMassMessage() {
		return mMassMessage;
	}

	public void checkedItem(PersonalContact personalContact) {

		// Toggles the contact: a second call with the same id removes it.
		if (mGourpContactMap.get(personalContact.id) != null) {
			// 取消选中
			mGourpContactMap.remove(personalContact.id);
		} else {
			// 判断要选中的是否为区域或者老师
			if (personalContact.flag == 1) {
				// 选中的是区域，清空之前选中的所有老师
				mGourpContactMap.clear();
			} else {
				// 先获取第一项，判断是区域还是老师
				ContactData contactData = getGroup(0);
				// When a person is chosen, ids in the first group are removed if that group is
				// "1"; e.g. a selection {org A} plus person B becomes {B}. Choosing an
				// organization clears everything first, so this path never mixes the two kinds. It
				// needs at least one group, or getGroup(0) throws.
				if (contactData.fistNameLetter.equals("1")) {
					for (PersonalContact group : contactData.contactList) {
						mGourpContactMap.remove(group.id);
					}
				}
			}
			// 选中
			mGourpContactMap.put(personalContact.id, personalContact);
		}
		notifyDataSetChanged();
	}

	public HashMap<String, PersonalContact> getGroupData() {
		// Returns the live map, so a caller's changes alter the adapter's selection directly.
		return mGourpContactMap;
	}

	@Override
	public PersonalContact getChild(int groupPosition, int childPosition) {
		return mContactDataList.get(groupPosition).contactList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Unique only within a group; two groups share child id 0.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// 获取子结点view
			convertView = initChildView();
		}
		// The tag is the holder set in initChildView, including on recycled views.
		ChildViewHolder childViewHolder = (ChildViewHolder) convertView.getTag();
		// Listeners are bound before data so that setChecked in fillChilData fires this row's own
		// listener. Otherwise a recycled row's old listener would apply the new check state to the
		// previous contact.
		initChildListener(childViewHolder, groupPosition, childPosition);
		fillChilData(childViewHolder, groupPosition, childPosition);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mContactDataList.get(groupPosition).contactList.size();
	}

	@Override
	public ContactData getGroup(int groupPosition) {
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// 获取父结点数据
		ContactData contactData = mContactDataList.get(groupPosition);
		// 当前项为班级群组标志时隐藏
		if ("1".equals(contactData.fistNameLetter)) {
			// The empty layout carries no tag, so the holder below is null and no letter is filled
			// in. Both branches inflate a fresh view on every call rather than reusing
			// convertView.
			View view = LayoutInflater.from(mContext).inflate(R.layout.xxt_adapter_empty_view, null);
			convertView = view;
		} else {
			convertView = initGroupView(groupPosition);
		}
		GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
		// Skips filling for the "1" group's tagless empty view.
		if (holder != null) {
			fillGroupData(holder, groupPosition);
		}
		return convertView;
	}

	public int getPositionByLetter(String letter) {
		for (ContactData data : mContactDataList) {
			if (data.fistNameLetter.equals(letter)) {
				// Returns the first matching group's index; e.g. groups [1, A, C] give 2 for "C"
				// and -1 for "B".
				return mContactDataList.indexOf(data);
			}
		}
		return -1;
	}

	/**
	 * 获取父结点view
	 */
	private View initGroupView(int groupPosition) {
		// Inflated with no parent, so the holder is attached as the view's tag for getGroupView to
		// read back.
		View view = LayoutInflater.from(mContext).inflate(R.layout.xxt_adapter_letter, null);
		GroupViewHolder groupViewHolder = new GroupViewHolder();
		groupViewHolder.mLetterView = (TextView) view.findViewById(R.id.letter_view);
		view.setTag(groupViewHolder);
		return view;
	}

	/**
	 * 获取子结点view
	 */
	private View initChildView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.xxt_adapter_person_contacts, null);
		ChildViewHolder childViewHolder = new ChildViewHolder();
		childViewHolder.mHeadImage = (CircleImageView) view.findViewById(R.id.contacts_head_image);
		childViewHolder.mContactsNameView = (TextView) view.findViewById(R.id.contacts_name_text);
		childViewHolder.mSendMessageImage = (ImageView) view.findViewById(R.id.contacts_send_message_image);
		childViewHolder.mSendTextingImage = (ImageView) view.findViewById(R.id.contacts_send_texting_image);
		childViewHolder.mMakeCallImage = (ImageView) view.findViewById(R.id.contacts_make_call_image);
		childViewHolder.mGourpContact = (CheckBox) view.findViewById(R.id.check_contact);
		childViewHolder.mFunctionLayout = (LinearLayout) view.findViewById(R.id.function_layout);
		view.setTag(childViewHolder);
		return view;
	}

	/**
	 * 填充父结点数据
	 */
	private void fillGroupData(GroupViewHolder groupViewHolder, int groupPosition) {
		ContactData contactData = mContactDataList.get(groupPosition);
		groupViewHolder.mLetterView.setText(contactData.fistNameLetter);
	}

	/**
	 * 填充子结点数据
	 */
	private void fillChilData(ChildViewHolder childViewHolder, int groupPosition, int childPosition) {
		// Fills the name, the icons for the group kind and the mode, then the head image last.
		PersonalContact personalContact = getChild(groupPosition, childPosition);
		// 通讯录姓名
		childViewHolder.mContactsNameView.setText(personalContact.name);
		// 获取父结点数据
		ContactData contactData = mContactDataList.get(groupPosition);
		// 清除头像的内容描述
		childViewHolder.mHeadImage.setContentDescription(null);
		// 判断是否为群组
		if (contactData.fistNameLetter.equals("1")) {
			// 隐藏发短信的图标和打电话的图标
			childViewHolder.mSendTextingImage.setVisibility(View.GONE);
			childViewHolder.mMakeCallImage.setVisibility(View.GONE);
			// Organizations get the group icon; initHeadImage keeps it unless a bitmap is ready.
			childViewHolder.mHeadImage.setImageResource(R.drawable.ic_group);
		} else {
			childViewHolder.mSendTextingImage.setVisibility(View.VISIBLE);
			childViewHolder.mMakeCallImage.setVisibility(View.VISIBLE);
			childViewHolder.mHeadImage.setImageResource(R.drawable.ic_no_head);
		}
		if (mMassMessage) {
			// 隐藏功能按钮
			childViewHolder.mFunctionLayout.setVisibility(View.GONE);
			childViewHolder.mGourpContact.setVisibility(View.VISIBLE);
			String positionKey = personalContact.id;
			PersonalContact data = mGourpContactMap.get(positionKey);
			// The box reflects whether this id is in the selection; this call also fires the row's
			// listener, which writes the same state back.
			childViewHolder.mGourpContact.setChecked(data != null);
		} else {
			childViewHolder.mFunctionLayout.setVisibility(View.VISIBLE);
			childViewHolder.mGourpContact.setVisibility(View.GONE);
		}
		// Runs last so that a ready bitmap replaces the placeholder set above.
		initHeadImage(childViewHolder, groupPosition, childPosition);
	}

	/**
	 * 设置点击监听
	 */
	private void initChildListener(ChildViewHolder childViewHolder, int groupPosition, int childPosition) {
		PersonalContact personalContact = getChild(groupPosition, childPosition);
		// New listeners per bind capture this row's contact, so a recycled view never acts on an
		// earlier contact.
		ClickListener listener = new ClickListener(personalContact);
		CheckChangeListener changeListener = new CheckChangeListener(personalContact);
		childViewHolder.mSendMessageImage.setOnClickListener(listener);
		childViewHolder.mMakeCallImage.setOnClickListener(listener);
		childViewHolder.mSendTextingImage.setOnClickListener(listener);
		childViewHolder.mGourpContact.setOnCheckedChangeListener(changeListener);
	}

	/**
	 * 设置头像
	 */
	private void initHeadImage(ChildViewHolder childViewHolder, int groupPosition, int childPosition) {
		PersonalContact personalContact = getChild(groupPosition, childPosition);
		// The requested size is the head view's measured width and height.
		ImageDownloader download = new ImageDownloader(mContext, ImageDownloader.ImageType.HEAD, DensityUtils.getMeasurWidth(childViewHolder.mHeadImage),
				DensityUtils.getMeasurHeigt(childViewHolder.mHeadImage));
		download.setOnDownloadListener(new DownloadLisetener());
		// Null means no bitmap is ready yet, so the default head (or the group icon for an
		// organization) is shown. A later successful
		// download only calls notifyDataSetChanged, which rebinds every row and calls
		// downloadImage again.
		Bitmap bitmap = download.downloadImage(personalContact.logoPath);
		if (bitmap != null) {
			childViewHolder.mHeadImage.setImageBitmap(bitmap);
		} else if (!"1".equals(mContactDataList.get(groupPosition).fistNameLetter)) {
			childViewHolder.mHeadImage.setImageResource(R.drawable.ic_default_head);
		}
	}

	private class DownloadLisetener implements ImageDownloader.onDownloadListener {

		@Override
		public void onSuccess(Bitmap bitmap) {
			// The bitmap is ignored; rebinding all rows makes each call downloadImage again and
			// pick it up.
			notifyDataSetChanged();
		}

		@Override
		public void onFailed() {
		}

	}

	/**
	 * 按钮的点击事件
	 */
	private class ClickListener implements android.view.View.OnClickListener {
		private PersonalContact mPersonalContact;

		public ClickListener(PersonalContact personalContact) {
			this.mPersonalContact = personalContact;
		}

		@Override
		public void onClick(View view) {
			// One listener serves all three icons and picks the action by the clicked view's id.
			switch (view.getId()) {
			case R.id.contacts_send_message_image:
				// 发送信息
				Intent intent = new Intent(mContext, SendMessageActivity.class);
				intent.putExtra(SendMessageActivity.KEY_NAME, mPersonalContact.name);
				intent.putExtra(SendMessageActivity.KEY_ID, mPersonalContact.id);
				// Flag 1 is sent as the Organization contact type; any other flag is sent as
				// People.
				intent.putExtra(SendMessageActivity.KEY_CONTACTTYPE, mPersonalContact.flag == 1 ? ContactType.Organization.ordinal() : ContactType.People.ordinal());
				mContext.startActivity(intent);
				break;
			case R.id.contacts_make_call_image:
				// 拔打电话
				if (StringUtils.isNullOrEmpty(mPersonalContact.phone)) {
					ToastUtils.showToast(mContext, R.string.phone_empty);
				} else {
					PhoneUtils.makeCall(mContext, mPersonalContact.phone);
					// The log update starts after the dialer is launched, whether or not the call
					// goes through.
					queryCallPhoneLog();
				}
				break;
			case R.id.contacts_send_texting_image:
				// 发送短信
				if (StringUtils.isNullOrEmpty(mPersonalContact.phone)) {
					ToastUtils.showToast(mContext, R.string.phone_empty);
				} else {
					// Opens SMS with empty body text addressed to the contact's phone.
					PhoneUtils.sendSMS(mContext, "", mPersonalContact.phone);
					querySmsLog();
				}
				break;
			default:
				break;
			}
		}
	}

	private void queryCallPhoneLog() {
		// Each tap starts a new thread, and nothing is reported back to the UI.
		Thread thread = new Thread(new QueryCallPhoneLogRunnable());
		thread.start();
	}

	private void querySmsLog() {
		Thread thread = new Thread(new QuerySmsLogRunnable());
		thread.start();
	}

	private class QueryCallPhoneLogRunnable implements Runnable {
		@Override
		public void run() {
			// Runs on the worker thread so the blocking request doesn't hold the UI thread.
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
			client.updateCallPhoneLog();
		}
	}

	private class QuerySmsLogRunnable implements Runnable {
		@Override
		public void run() {
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
			client.updateSmsLog();
		}
	}

	/**
	 * 群发联系人 checkBox 监听
	 */
	private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
		private PersonalContact mPersonalContact;

		public CheckChangeListener(PersonalContact personalContact) {
			this.mPersonalContact = personalContact;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unlike checkedItem, this adds or removes only this id, applies no
			// organization/person rule and doesn't refresh the list.
			if (isChecked) {
				mGourpContactMap.put(mPersonalContact.id, mPersonalContact);
			} else {
				mGourpContactMap.remove(mPersonalContact.id);
			}
		}
	}
}
