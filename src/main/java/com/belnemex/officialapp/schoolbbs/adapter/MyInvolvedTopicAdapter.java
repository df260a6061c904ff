/*
 * Shows the topics a user has taken part in as an expandable list. Each group row is one
 * InvolvedTopic, showing the user's own comment and, when present, a quoted topic with an optional
 * thumbnail. Each child row is one CommentReply from that entry's CommentList. Rows are inflated
 * once, given a view holder as their tag, and refilled on every bind. Group clicks open a topic
 * detail, a user homepage or the host activity's comment action, while clickable spans in child
 * text open homepages or pass the reply to the registered OnChildClickListener. Image downloads
 * that succeed later call notifyDataSetChanged so rows are bound again.
 */
package com.belnemex.officialapp.schoolbbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.InvolvedTopic;
import com.belnemex.officialapp.common.http.data.Topic;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.SmileUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.framework.ImageDownloader.ImageType;
import com.belnemex.officialapp.framework.ImageDownloader.onDownloadListener;
import com.belnemex.officialapp.schoolbbs.activity.SchoolBBSActivity;
import com.belnemex.officialapp.schoolbbs.activity.TopicDetailActivity;
import com.belnemex.officialapp.timetable.activities.OthersHomepageActivity;

import java.util.ArrayList;
import java.util.List;

public class MyInvolvedTopicAdapter extends BaseExpandableListAdapter {

	/**
	 * Receives taps on a reply's content text and must be set through setOnChildClickListener
	 * before children are shown, since ContentClickSpan calls it directly.
	 */
	private OnChildClickListener mChildClickListener;

	public interface OnChildClickListener {
		void onClick(InvolvedTopic topic, CommentReply reply);
	}

	private Context mContext;
	/**
	 * Starts as an empty list so both group and child counts are zero before the first
	 * refreshData.
	 */
	private List<InvolvedTopic> mMyTopicList;

	public MyInvolvedTopicAdapter(Context context) {
		mContext = context;
		mMyTopicList = new ArrayList<InvolvedTopic>();
	}

	/**
	 * Keeps the given list itself rather than a copy, so changes the caller makes to it appear on
	 * the next bind. notifyDataSetChanged makes the list query counts and views again.
	 */
	public void refreshData(List<InvolvedTopic> myTopicList) {
		mMyTopicList = myTopicList;
		notifyDataSetChanged();
	}

	public void setOnChildClickListener(OnChildClickListener childClickListener) {
		mChildClickListener = childClickListener;
	}

	@Override
	public CommentReply getChild(int groupPosition, int childPosition) {
		return mMyTopicList.get(groupPosition).CommentList.get(childPosition);
	}

	/**
	 * Ids are only positions, which matches hasStableIds returning false.
	 */
	@Override
	public long getChildId(int GroupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Recycled rows already carry the ChildViewHolder tag set in initChildView, so only new
		// rows are inflated.
		if (convertView == null) {
			convertView = initChildView();
		}

		ChildViewHolder viewHodler = (ChildViewHolder) convertView.getTag();
		fillChildData(viewHodler, groupPosition, childPosition);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each InvolvedTopic needs a non-null CommentList here; an empty one gives a group without
		// children.
		return mMyTopicList.get(groupPosition).CommentList.size();
	}

	@Override
	public InvolvedTopic getGroup(int groupPosition) {
		return mMyTopicList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mMyTopicList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = initGroupView();
		}
		GroupViewHolder viewHolder = (GroupViewHolder) convertView.getTag();
		// Listeners are rebuilt on every bind because a recycled row may now show a different
		// group, and each listener carries the position it was built with.
		initListener(viewHolder, groupPosition);
		fillGroupData(viewHolder, groupPosition);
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
	 * Inflates without a parent and stores the holder as the view's tag, so getChildView can
	 * refill recycled rows without looking the views up again.
	 */
	private View initChildView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.xysb_adapter_involved_comment, null);
		ChildViewHolder childViewHolder = new ChildViewHolder();
		childViewHolder.mChildTextView = (TextView) view
				.findViewById(R.id.child_Text);
		childViewHolder.mDivderView = view.findViewById(R.id.divder_view);
		childViewHolder.mCommentLayout = (LinearLayout) view
				.findViewById(R.id.comment_layout);
		view.setTag(childViewHolder);
		return view;
	}

	private void fillChildData(ChildViewHolder viewHodler, int groupPosition,
			int childPosition) {
		// The last child closes the group's card. With three replies, position 2 equals 3 - 1 and
		// gets the bottom shape, extra bottom padding and the divider; earlier children get the
		// middle shape and no divider.
		if (childPosition == getChildrenCount(groupPosition) - 1) {
			viewHodler.mCommentLayout
					.setBackgroundResource(R.drawable.shape_my_topic4);
			viewHodler.mCommentLayout.setPadding(0, 0, 0, mContext
					.getResources().getDimensionPixelOffset(
							R.dimen.topic_head_margin));
			viewHodler.mDivderView.setVisibility(View.VISIBLE);
		} else {
			viewHodler.mCommentLayout
					.setBackgroundResource(R.drawable.shape_my_topic3);
			viewHodler.mDivderView.setVisibility(View.GONE);
		}
		CommentReply reply = getChild(groupPosition, childPosition);
		SpannableStringBuilder builder = new SpannableStringBuilder();

		// For an anonymous reply the label is written into the CommentReply itself, so the object
		// keeps it for later binds and for any other code reading it.
		if (reply.isAnonym == 1) {
			reply.nickName = mContext.getString(R.string.anonymous);
		}
		SpannableString replyNickName = new SpannableString(
				StringUtils.getLegalString(reply.nickName));
		// Tapping the author's name opens that author's homepage unless the reply is anonymous;
		// the false flag makes the span use userId.
		ClickableSpan clickableSpan1 = new CustomerClickSpan(reply, false);
		replyNickName.setSpan(clickableSpan1, 0, replyNickName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(replyNickName);
		// The "replied to" part appears only when a target name exists. The result reads as Bob,
		// then the reply word, then Ann, followed by the colon and the content.
		if (!StringUtils.isNullOrEmpty(reply.replyUserName)) {
			if (reply.replyIsAnonym == 1) {
				reply.replyUserName = mContext.getString(R.string.anonymous);
			}
			SpannableString replyedNickName = new SpannableString(
					StringUtils.getLegalString(reply.replyUserName));
			ClickableSpan clickableSpan2 = new CustomerClickSpan(reply, true);
			replyedNickName.setSpan(clickableSpan2, 0,
					replyedNickName.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(mContext.getString(R.string.sb_reply_sb));
			builder.append(replyedNickName);
		}
		SpannableString content = new SpannableString(
				StringUtils.getLegalString(reply.content));
		// The content span gets both the group entry and the reply, so the listener knows which
		// topic the reply belongs to.
		ClickableSpan clickableSpan3 = new ContentClickSpan(
				getGroup(groupPosition), reply);
		content.setSpan(clickableSpan3, 0, content.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.append(mContext.getString(R.string.colon_with_space));
		builder.append(content);
		// Emoticon replacement runs on the whole built text after all spans are in place.
		Spannable span = SmileUtils.getSmiledText(mContext, builder);
		viewHodler.mChildTextView.setText(span, BufferType.SPANNABLE);
		// LinkMovementMethod lets the ClickableSpans receive taps; without it the spans would only
		// be drawn.
		viewHodler.mChildTextView.setMovementMethod(LinkMovementMethod
				.getInstance());
	}

	private View initGroupView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.xysb_adapter_my_topic, null);
		GroupViewHolder viewHolder = new GroupViewHolder();
		viewHolder.mNameView = (TextView) view.findViewById(R.id.name_view);
		viewHolder.mHeadView = (CircleImageView) view
				.findViewById(R.id.head_view);
		viewHolder.mTimeView = (TextView) view.findViewById(R.id.time_view);
		viewHolder.mDepartmentView = (TextView) view
				.findViewById(R.id.department_view);
		viewHolder.mSexImage = (ImageView) view.findViewById(R.id.sex_image);
		viewHolder.mInvolvedImage = (ImageView) view
				.findViewById(R.id.involved_topic_iamge);
		viewHolder.mIvolvedContent = (TextView) view
				.findViewById(R.id.involved_content);
		viewHolder.mInvolvedLayout = (LinearLayout) view
				.findViewById(R.id.involved_topic_layout);
		viewHolder.mGourpLayout = (LinearLayout) view
				.findViewById(R.id.group_layout);
		viewHolder.mCommentImage = (ImageView) view
				.findViewById(R.id.reply_image);
		viewHolder.mDeleteImage = (ImageView) view
				.findViewById(R.id.delete_image);
		viewHolder.mMyComment = (TextView) view
				.findViewById(R.id.my_conmment_view);
		viewHolder.mDivderView = view.findViewById(R.id.divder_view);
		view.setTag(viewHolder);
		return view;
	}

	/**
	 * One listener instance serves three views, and GroupClickListener tells them apart by view
	 * id.
	 */
	private void initListener(GroupViewHolder viewHolder, int groupPosition) {
		GroupClickListener listener = new GroupClickListener(groupPosition);
		viewHolder.mInvolvedLayout.setOnClickListener(listener);
		viewHolder.mCommentImage.setOnClickListener(listener);
		viewHolder.mHeadView.setOnClickListener(listener);
	}

	private void fillGroupData(GroupViewHolder viewHolder, int groupPosition) {
		InvolvedTopic myTopic = getGroup(groupPosition);
		Topic topic = myTopic.topic;
			// The delete icon is hidden for every group in this list.
			viewHolder.mDeleteImage.setVisibility(View.GONE);
			Spannable span = SmileUtils.getSmiledText(mContext,
					StringUtils.getLegalString(myTopic.content));
			viewHolder.mMyComment.setText(span, BufferType.SPANNABLE);

			viewHolder.mNameView
					.setText(myTopic.isAnonym == 1 ? mContext
							.getString(R.string.anonymous) : StringUtils
							.getLegalString(myTopic.nickName));
			viewHolder.mTimeView.setText(StringUtils
					.getLegalString(myTopic.insertTime));
			// The faculty name is wrapped in brackets with spaces, for example "[ Physics ]".
			viewHolder.mDepartmentView.setText("[ "
					+ StringUtils.getLegalString(myTopic.facultiesName) + " ]");

			// Only groups carrying a topic show the quoted topic.
			if (topic == null) {
				viewHolder.mIvolvedContent.setText("");
			} else {
			// Either the anonymous label or the legal nickname is written back into the Topic, and
			// its length bounds the color span below.
			topic.nickName = topic.isAnonym == 1 ? mContext
					.getString(R.string.anonymous) : StringUtils
					.getLegalString(topic.nickName);
			String InvolvedContent = topic.nickName + " : "
					+ StringUtils.getLegalString(topic.content);

			span = SmileUtils.getSmiledText(mContext,
					StringUtils.getLegalString(InvolvedContent));
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
					mContext.getResources().getColor(R.color.nick_name_color));
			// Colors the nickname plus the three characters of " : ". For the nickname "Ann", the
			// first six characters are colored.
			span.setSpan(foregroundColorSpan, 0, topic.nickName.length() + 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.mIvolvedContent.setText(span, BufferType.SPANNABLE);
			}
			// A group with no replies uses the shape that closes the card on its own and shows its
			// own divider. Otherwise its children complete the card.
			if (getChildrenCount(groupPosition) == 0) {
				viewHolder.mGourpLayout
						.setBackgroundResource(R.drawable.shape_my_topic1);
				viewHolder.mDivderView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mGourpLayout
						.setBackgroundResource(R.drawable.shape_my_topic2);
				viewHolder.mDivderView.setVisibility(View.GONE);
			}
			// A sex value of "1" shows the male icon, any other non-empty value shows the female
			// icon, and a null or empty value clears the image.
			if (StringUtils.isNullOrEmpty(myTopic.sex)) {
				viewHolder.mSexImage.setImageBitmap(null);
			} else if (myTopic.sex.equals("1")) {
				viewHolder.mSexImage.setImageResource(R.drawable.ic_sex_man);
			} else {
				viewHolder.mSexImage.setImageResource(R.drawable.ic_sex_woman);
			}

			// The thumbnail shows only when there is a topic with a non-empty thumbnail path. Its
			// download size comes from dimension resources.
			if (topic == null || StringUtils.isNullOrEmpty(topic.thumbnail)) {
				viewHolder.mInvolvedImage.setVisibility(View.GONE);
			} else {
				int imageWidth = (int) mContext.getResources().getDimension(
						R.dimen.my_involved_image_width);
				int imageHeight = (int) mContext.getResources().getDimension(
						R.dimen.my_involved_topic_height);
				ImageDownloader download = new ImageDownloader(mContext,
						ImageType.TOPIC_THUMB, imageWidth, imageHeight);
				download.setOnDownloadListener(new BBSImageDownloadLisetener());
				// When the result is null a placeholder is shown. If the download later reports
				// success, its listener rebinds the whole adapter and this call runs again.
				Bitmap bitmap = download.downloadImage(topic.thumbnail);
				if (bitmap != null) {
					viewHolder.mInvolvedImage.setImageBitmap(bitmap);
				} else {
					viewHolder.mInvolvedImage
							.setImageResource(R.drawable.ic_image_bg);
				}
				viewHolder.mInvolvedImage.setVisibility(View.VISIBLE);
			}
			initHeadImage(viewHolder, groupPosition);
	}

	private void initHeadImage(GroupViewHolder viewHolder, int position) {
		InvolvedTopic myTopic = getGroup(position);
		// Anonymous authors always get the default head and no download is started.
		if (myTopic.isAnonym == 1) {
			viewHolder.mHeadView.setImageResource(R.drawable.ic_default_head);
		} else {
			// The download size is taken from the head view's measured width and height.
			ImageDownloader download = new ImageDownloader(mContext,
					ImageType.HEAD, DensityUtils
							.getMeasurWidth(viewHolder.mHeadView),
					DensityUtils.getMeasurHeigt(viewHolder.mHeadView));
			download.setOnDownloadListener(new HeadImageDownloadLisetener());
			Bitmap bitmap = download.downloadImage(myTopic.logoPath);
			if (bitmap != null) {
				viewHolder.mHeadView.setImageBitmap(bitmap);
			} else {
				viewHolder.mHeadView
						.setImageResource(R.drawable.ic_default_head);
			}
		}
	}

	private class ChildViewHolder {
		public LinearLayout mCommentLayout;
		public View mDivderView;
		public TextView mChildTextView;
	}

	private class GroupViewHolder {
		public View mDivderView;
		public LinearLayout mGourpLayout;
		public TextView mDepartmentView;
		public CircleImageView mHeadView;
		public TextView mNameView;
		public TextView mTimeView;
		public TextView mIvolvedContent;
		public ImageView mInvolvedImage;
		public ImageView mSexImage;
		public LinearLayout mInvolvedLayout;
		public ImageView mCommentImage;
		public ImageView mDeleteImage;
		public TextView mMyComment;
	}

	/**
	 * Holds the group position captured when the row was bound.
	 */
	private class GroupClickListener implements View.OnClickListener {

		private int mGroupPosition;

		public GroupClickListener(int groupPosition) {
			mGroupPosition = groupPosition;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_view:
				startOthersHomepageActivity(mGroupPosition);
				break;
			case R.id.involved_topic_layout:
				startTopicDetailAcitvity(mGroupPosition);
				break;
			// The reply button needs mContext to be a SchoolBBSActivity; any other Context makes
			// this cast throw ClassCastException.
			case R.id.reply_image:
				((SchoolBBSActivity) mContext).CommentTopic(getGroup(mGroupPosition));
				break;
			default:
				break;
			}
		}

	}

	private void startTopicDetailAcitvity(int groupPosition) {
		Intent intent = new Intent(mContext, TopicDetailActivity.class);
		// The topic id is passed under the "topicId" key.
		intent.putExtra("topicId", getGroup(groupPosition).topicId);
		mContext.startActivity(intent);
	}

	private void startOthersHomepageActivity(int groupPosition) {
		InvolvedTopic involvedTopic = getGroup(groupPosition);
		// Anonymous group authors have no homepage to open, so tapping their head does nothing.
		if (involvedTopic.isAnonym != 1) {
			Intent intent = new Intent(mContext, OthersHomepageActivity.class);
			intent.putExtra("userid", involvedTopic.userId);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Span over a reply's text that reports the tap, with its topic and reply, to
	 * mChildClickListener.
	 */
	private class ContentClickSpan extends ClickableSpan {
		private CommentReply mCommentReply;
		private InvolvedTopic mInvolvedTopic;

		public ContentClickSpan(InvolvedTopic involvedTopic,
				CommentReply commentReply) {
			mCommentReply = commentReply;
			mInvolvedTopic = involvedTopic;
		}

		@Override
		public void onClick(View widget) {
			mChildClickListener.onClick(mInvolvedTopic, mCommentReply);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Content text is drawn in a fixed color without an underline, unlike the nickname
			// spans, which use the nick_name_color resource.
			ds.setColor(Color.parseColor("#666666"));
			ds.setUnderlineText(false);
		}

	}

	/**
	 * Span over a nickname. mIsReply chooses between the reply's author and the user being replied
	 * to.
	 */
	private class CustomerClickSpan extends ClickableSpan {

		private CommentReply mCommentReply;
		private boolean mIsReply;

		public CustomerClickSpan(CommentReply commentReply, boolean isReply) {
			mCommentReply = commentReply;
			mIsReply = isReply;
		}

		@Override
		public void onClick(View widget) {
			if (mIsReply) {
				// Only a replyIsAnonym of exactly 0 opens the homepage; any other value leaves the
				// tap without effect.
				if (mCommentReply.replyIsAnonym == 0) {
					startOhterHomepage(mCommentReply.replyUserId);
				}
			} else {
				if (mCommentReply.isAnonym == 0) {
					startOhterHomepage(mCommentReply.userId);
				}
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(mContext.getResources()
					.getColor(R.color.nick_name_color));
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Passes the user id under the "userid" key, the same key startOthersHomepageActivity uses.
	 */
	private void startOhterHomepage(String userId) {
		Intent intent = new Intent(mContext, OthersHomepageActivity.class);
		intent.putExtra("userid", userId);
		mContext.startActivity(intent);
	}

	/**
	 * Both download listeners rebind the whole list on success and do nothing on failure, so the
	 * placeholder image stays.
	 */
	private class BBSImageDownloadLisetener implements onDownloadListener {

		@Override
		public void onSuccess(Bitmap bitmap) {
			MyInvolvedTopicAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onFailed() {

		}
	}

	private class HeadImageDownloadLisetener implements onDownloadListener {

		@Override
		public void onSuccess(Bitmap bitmap) {
			MyInvolvedTopicAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onFailed() {

		}
	}
}
