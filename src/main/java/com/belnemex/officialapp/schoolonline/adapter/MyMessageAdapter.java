/*
 * Shows a list of message summaries, either sent or received, and handles opening, marking read
 * and deleting them. refreshData supplies the list and the sent/received mode; getView then
 * inflates or reuses a row, binds its click listeners and fills its name, time, content, unread
 * tip and avatar. Opening a row starts a detail screen and a background thread that marks the
 * message read. Deleting goes through a shared confirm dialog and a worker thread whose result
 * comes back through CustomerHandler, which removes the item and redraws the list.
 */
package com.belnemex.officialapp.schoolonline.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.MessageDetail;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.DateUtils;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.SmileUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.framework.activity.PersonalInformationActivity;
import com.belnemex.officialapp.schoolonline.activity.MessageDetailActivity;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyMessageAdapter extends BaseAdapter {

	/**
	 * Message codes for CustomerHandler; they share the value 0x01 with CODE_DEPARTMENT_MESSAGE
	 * but are compared only against Message.what, never against MessageDetail.flag.
	 */
	private final int EVENT_DELETE_MESSAGE_OK = 0x01;
	private final int EVENT_EVENT_DELETE_MESSAGE_ERROR = 0x02;
	private final int CODE_DEPARTMENT_MESSAGE = 0x01;
	
	
	private Context mContext;
	private List<MessageDetail> mMessageDetailList;
	private DeleteDialog mDeleteDialog;
	/**
	 * True when the list holds messages the user sent. This changes which name, ids and avatar a
	 * row uses, and whether the unread tip and reply option apply.
	 */
	private boolean mSendMessage;
	/**
	 * Created in the constructor with Handler's default constructor, so it is bound to the Looper
	 * of the thread that builds the adapter. Delete results are handled on that thread.
	 */
	private CustomerHandler mHandler;
	
	
	
	public MyMessageAdapter(Context context) {
		mContext = context;
		mMessageDetailList = new ArrayList<MessageDetail>();
		// One dialog is shared by every row; showDeleteDialog replaces its confirm listener before
		// each show.
		mDeleteDialog = new DeleteDialog(mContext);
		mHandler = new CustomerHandler(this);
	}
	

	/**
	 * Keeps the caller's list object itself rather than a copy, so later removals in
	 * CustomerHandler change that same list.
	 */
	public void refreshData(List<MessageDetail> list,boolean send){
		mMessageDetailList = list;
		mSendMessage = send;
		notifyDataSetChanged();
	}
	
	
	
	@Override
	public int getCount() {
		return mMessageDetailList.size();
	}
	

	@Override
	public MessageDetail getItem(int position) {
		return mMessageDetailList.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		// The row position is used as the id, so ids follow row order and are not fixed to a
		// message.
		return position;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder in its tag from initView. Listeners are
		// bound again on every call because the reused row may now show a different message.
		if(convertView == null){
			convertView = initView();
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		initListener(holder,position);
		fillData(holder, position);
		return convertView;
	}
	

	private View initView(){
		ViewHolder holder = new ViewHolder();
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_message, null);
		holder.mNameView = (TextView) convertView.findViewById(R.id.name_text);
		holder.mTimeView = (TextView) convertView.findViewById(R.id.time_view);
		holder.mDeleteImage = (ImageView) convertView.findViewById(R.id.delete_image);
		holder.mContextView = (TextView) convertView.findViewById(R.id.content_view);
		holder.mMessageLayout = (RelativeLayout) convertView.findViewById(R.id.message_layout);
		holder.mHeadView = (CircleImageView) convertView.findViewById(R.id.head_iamge);
		holder.mNewMessageImage = (ImageView) convertView.findViewById(R.id.new_message_tip);
		// getView reads the holder back from this tag instead of calling findViewById again.
		convertView.setTag(holder);
		return convertView;
	}
	

	private void initListener(ViewHolder holder,int position){
		MessageDetail messageDetail = getItem(position);
		ClickListener listener = new ClickListener(messageDetail);
		holder.mDeleteImage.setOnClickListener(listener);
		holder.mHeadView.setOnClickListener(listener);
		holder.mMessageLayout.setOnClickListener(listener);
		holder.mMessageLayout.setOnLongClickListener(new LongClickListener(messageDetail));
	}
	

	private void fillData(ViewHolder holder,int position){
		MessageDetail messageDetail = getItem(position);
		String name ;
		// In the sent list a row is labelled with the receiver, and in the received list with the
		// sender.
		if(mSendMessage){
			name = messageDetail.receiverName;
		}else{
			name = messageDetail.senderName;
		}
		holder.mNameView.setText(StringUtils.getLegalString(name));
		holder.mTimeView.setText(tanstimeString(messageDetail.sendTime));
		String content = StringUtils.getLegalString(messageDetail.content);
		
		// Either way the label is name-based: an empty body uses only the formatted placeholder
		// text, and otherwise the prefix comes before the original content.
		if(messageDetail.source == 1){//bbs
			if(StringUtils.isNullOrEmpty(messageDetail.content)){
				content = mContext.getString(R.string.source_from_bbs_no_content,name);
			}else{
				content = mContext.getString(R.string.source_from_bbs,name)+content;
			}
		}
		
		Spannable span = SmileUtils.getSmiledText(mContext,content);
		holder.mContextView.setText(span, TextView.BufferType.SPANNABLE);
		
		// In the received list, an empty status enables the content text and shows the new-message
		// tip, while any status disables the text and hides the tip. Sent rows always show the
		// text disabled with no tip.
		if(!mSendMessage){
			holder.mContextView.setEnabled(StringUtils.isNullOrEmpty(messageDetail.status));
			holder.mNewMessageImage.setVisibility(!StringUtils.isNullOrEmpty(messageDetail.status) ? View.GONE:View.VISIBLE);
		}else{
			holder.mContextView.setEnabled(false);
			holder.mNewMessageImage.setVisibility(View.GONE);
		}
		
		// Only a department message in the sent list gets the fixed group icon. Every other case
		// loads the avatar from logoPath.
		if(messageDetail.flag == CODE_DEPARTMENT_MESSAGE){
			//系部的
			if(mSendMessage){
				//个人发给系部的
				holder.mHeadView.setImageResource(R.drawable.ic_group);
				holder.mHeadView.setBackgroundResource(R.drawable.shape_head_bg);
			}else{
				//系部发给个人的
				initHeadImage(holder, position);
			}
		}else{
			initHeadImage(holder, position);
		}
	}
	

	/**
	 * Returns an empty string for an empty time or text that does not parse as yyyy-MM-dd
	 * HH:mm:ss. For example, if DateUtils.getDateMinus gives 1, the result is the yesterday label,
	 * a space and the HH:mm:ss part. Values other than 0, 1 or 2 leave the full original string
	 * unchanged.
	 */
	private String tanstimeString(String time){
		if(StringUtils.isNullOrEmpty(time)){
			return "";
		}
		String timeString = time;
		try {
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA);
			Date newsDate = simpleDate.parse(timeString);
			SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm:ss", java.util.Locale.CHINA);
			String timeText = simpleTime.format(newsDate);
			int dateKey = DateUtils.getDateMinus(newsDate);
			if (dateKey == 0) {
				timeString = mContext.getString(R.string.today)+" "+timeText;
			} else if (dateKey == 1) {
				timeString = mContext.getString(R.string.yesterday)+" "+timeText;
			} else if(dateKey == 2) {
				timeString = mContext.getString(R.string.the_day_before_yesterday)+" "+timeText;
			}
		} catch (ParseException e) {
				Log.e("OfficialApp", e.getMessage()+"");
				timeString = "";
		}
		return timeString;
	}
	

	private class ViewHolder{
		public TextView mNameView;
		public TextView mTimeView;
		public ImageView mDeleteImage;
		public TextView mContextView;
		public RelativeLayout mMessageLayout;
		public CircleImageView mHeadView;
		public ImageView mNewMessageImage;
	}
	

	/**
	 * One instance serves the delete icon, avatar and row body of a single row and tells them
	 * apart by view id.
	 */
	private class ClickListener implements View.OnClickListener{
		private MessageDetail mMessageDetail;
		
		public ClickListener(MessageDetail messageDetail){
			mMessageDetail = messageDetail;
		}
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.head_iamge:
				// Clicking the avatar does nothing for a department message in the sent list,
				// which shows the group icon. Otherwise the profile opens with the receiver's ids
				// for sent rows and the sender's ids for received rows.
				if(!(mMessageDetail.flag == CODE_DEPARTMENT_MESSAGE && mSendMessage)){
					Intent intent = new Intent(mContext,PersonalInformationActivity.class);
					intent.putExtra(PersonalInformationActivity.KEY_PERSONAL_ID, mSendMessage?mMessageDetail.receiveUserId:mMessageDetail.senderId);
					intent.putExtra(PersonalInformationActivity.KEY_IS_MY_INFO, false);
					intent.putExtra(PersonalInformationActivity.KEY_CONTACT_ID, mSendMessage?mMessageDetail.receiverId:mMessageDetail.contactId);
					intent.putExtra(PersonalInformationActivity.KEY_OWN_ID, "");
					mContext.startActivity(intent);
				}
				break;
			case R.id.delete_image:
				showDeleteDialog(mMessageDetail);
				break;
			case R.id.message_layout:
				showMessageDetailUI();
				break;
			}
		}
		
		
		/**
		 * The detail screen starts first and the mark-read request runs after it. Sent rows also
		 * go through this step, and showReply is false for them.
		 */
		private void showMessageDetailUI(){
			Intent intent = new Intent(mContext,MessageDetailActivity.class);
			intent.putExtra("name",mSendMessage?mMessageDetail.receiverName:mMessageDetail.senderName);
			intent.putExtra("time",mMessageDetail.sendTime);
			intent.putExtra("content",mMessageDetail.content);
			// The "senderId" extra always takes contactId, whichever list mode is active.
			intent.putExtra("senderId",mMessageDetail.contactId);
			intent.putExtra("showReply",!mSendMessage);
			intent.putExtra("source",mMessageDetail.source);
			intent.putExtra("dataId",mMessageDetail.dataId);
			mContext.startActivity(intent);
			
			startMarkingMsgThread(mMessageDetail.messageId);
		}
	}
	

	
	private void startMarkingMsgThread(String messageId){
		Thread markingReadedThread = new Thread(new MarkingReadedMsgRunnable(messageId));
		markingReadedThread.start();
	}
	
	
	/**
	 * Sends one message id to the server to mark it read on its own thread. The result is not
	 * checked, and the adapter's list and rows are not updated here.
	 */
	private class MarkingReadedMsgRunnable implements Runnable{
		
		private String mMessageId;
		
		public MarkingReadedMsgRunnable(String messageId){
			mMessageId = messageId;
		}

		@Override
		public void run() {
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
			ArrayList<String> dataList = new ArrayList<String>();
			dataList.add(mMessageId);
			client.markReadedMsg(dataList);
			
		}
		
	}
	
	private void showDeleteDialog(MessageDetail messageDetail){
		if(mDeleteDialog != null){
			// The dialog is shared, so the listener must be replaced on every show; otherwise
			// confirming would delete the message from an earlier request.
			mDeleteDialog.setOnConfirmClikListener(new DeleteConfrimListener(messageDetail));
			mDeleteDialog.show();
		}
	}
	
	
	private class DeleteConfrimListener implements DeleteDialog.OnConfirmClickListener{
		private MessageDetail mMessageDetail;
		
		public DeleteConfrimListener(MessageDetail messageDetail){
			mMessageDetail = messageDetail;
		}
		
		@Override
		public void Onclick() {
			startDeleteMessage(mMessageDetail);
		}
		
	}
	
	private void startDeleteMessage(MessageDetail messageDetail){
		Thread deleteMessageThread = new Thread(new DeleteMessageRunnable(messageDetail));
		deleteMessageThread.start();
	}
	
	
	/**
	 * Performs the delete network call off the UI thread. The list is changed only later in
	 * CustomerHandler, on the handler's thread, never on this worker.
	 */
	private class DeleteMessageRunnable implements Runnable{
		private MessageDetail mMessageDetail;
		
		public DeleteMessageRunnable(MessageDetail messageDetail){
			mMessageDetail = messageDetail;
		}

		@Override
		public void run() {
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
			JsonData.StringData reuslt = client.deleteMessage(mMessageDetail.messageId,mSendMessage);
			Message msg = null;
			// A null result or any code other than RESULT_OK is treated as failure. Only success
			// attaches the MessageDetail as msg.obj, which the handler needs in order to remove
			// it.
			if(reuslt != null && reuslt.mResultCode == RequestResult.RESULT_OK){
				msg = mHandler.obtainMessage(EVENT_DELETE_MESSAGE_OK, mMessageDetail);
			}else{
				msg = mHandler.obtainMessage(EVENT_EVENT_DELETE_MESSAGE_ERROR);
			}
			msg.sendToTarget();
			
		}
		
	}
	
	
	private class LongClickListener implements View.OnLongClickListener{
		private MessageDetail mMessageDetail;
		public LongClickListener(MessageDetail messageDetail){
			mMessageDetail = messageDetail;
		}
		
		
		@Override
		public boolean onLongClick(View v) {
			showDeleteDialog(mMessageDetail);
			// Returning true consumes the long press, so the row's click listener does not also
			// open the detail screen.
			return true;
		}
		
	}
	
	
	/**
	 * When a download succeeds, the whole list is redrawn, so getView and initHeadImage run again
	 * and can then pick up the image.
	 */
	private class DownloadLisetener implements ImageDownloader.onDownloadListener{
		@Override
		public void onSuccess(Bitmap bitmap) {
			notifyDataSetChanged();
		}
		@Override
		public void onFailed() {
		}
	}
	
	
	
	private void initHeadImage(ViewHolder viewHolder,int position){
		MessageDetail messageDetail = getItem(position);
		// The downloader is sized to the avatar view's measured width and height.
		ImageDownloader download = new ImageDownloader(mContext,ImageDownloader.ImageType.HEAD,DensityUtils.getMeasurWidth(viewHolder.mHeadView),DensityUtils.getMeasurHeigt(viewHolder.mHeadView));
		download.setOnDownloadListener(new DownloadLisetener());
		// A null bitmap shows the default head for now; the image may be set on a later pass
		// started by DownloadLisetener.
		Bitmap bitmap = download.downloadImage(messageDetail.logoPath);
		if(bitmap != null){
			viewHolder.mHeadView.setImageBitmap(bitmap);
		}else{
			viewHolder.mHeadView.setImageResource(R.drawable.ic_default_head);
		}
		
	}
	

	
	/**
	 * The handler is static and holds the adapter only weakly, so queued delete results do not
	 * keep the adapter alive. A result that arrives after the adapter is collected is dropped.
	 */
	private static class CustomerHandler extends Handler{
		private WeakReference<MyMessageAdapter> mAdapter;
		
		public CustomerHandler(MyMessageAdapter adapter){
			mAdapter = new WeakReference<MyMessageAdapter>(adapter);
		}
		
    	
	    @Override
		public void handleMessage(Message msg) {
	    	MyMessageAdapter thisClass = mAdapter.get();
	    	if(thisClass == null){
	    		return;
	    	}
	    	if(msg.what == thisClass.EVENT_EVENT_DELETE_MESSAGE_ERROR){
	    		ToastUtils.showToast(thisClass.mContext, R.string.delete_message_failed);
	    	}else if(msg.what == thisClass.EVENT_DELETE_MESSAGE_OK ){
	    		//删除成功
	    		MessageDetail messageDetail = (MessageDetail) msg.obj;
	    		for(MessageDetail detail:thisClass.mMessageDetailList){
	    			if(detail.equals(messageDetail)){
	    				break;
	    			}
	    		}
	    		// Removes the first list entry equal to the deleted detail; if no entry matches,
	    		// the list stays unchanged.
	    		thisClass.mMessageDetailList.remove(messageDetail);
	    		thisClass.notifyDataSetChanged();
	    	}
	    }
    }
}
