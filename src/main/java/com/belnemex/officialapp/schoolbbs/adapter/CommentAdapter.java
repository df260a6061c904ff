/*
 * Feeds an expandable list in which each group row is a top-level comment and each child row is
 * one reply under it. Group rows show the avatar, the name, the content run through SmileUtils and
 * the time. Each child row is a single spannable line reading "author, reply connector, target,
 * colon, content", with a clickable span on each name and on the content. Tapping a non-anonymous
 * name or avatar opens that user's homepage. Tapping a group row or reply content goes to
 * listeners set by the caller. Long-pressing a comment or reply the logged-in user wrote opens one
 * shared delete dialog, and its confirm passes the id to the delete listener.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.CommentReply.Comment;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.SmileUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.framework.ImageDownloader.ImageType;
import com.belnemex.officialapp.framework.ImageDownloader.onDownloadListener;
import com.belnemex.officialapp.timetable.activities.OthersHomepageActivity;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseExpandableListAdapter {

    /**
     * Flag values for the model's isAnonym and replyIsAnonym fields, where 1 marks an anonymous
     * author.
     */
    private final int CODE_NOT_ANONYMOUS = 0;
    private final int CODE_ANONYMOUS = 1;
    private Context mContext;
    private List<Comment> mCommentList;
    /**
     * One dialog serves every row. Each long-press replaces its confirm listener before showing
     * it, so confirming always acts on the most recently long-pressed item.
     */
    private DeleteDialog mDeleteDialog;
    private OnGourpClickListener mGourpClickListener;
    private OnChildClickListener mChildClickListener;
    private OnDeleteCommentListener mDeleteCommentListener;

    public CommentAdapter(Context context) {

        mContext = context;
        mCommentList = new ArrayList<Comment>();
        mDeleteDialog = new DeleteDialog(mContext);
        mDeleteDialog.setMessage(mContext.getString(R.string.delete_comment_confrim));
    }

    /**
     * Keeps the given list reference rather than a copy. A null list makes getGroupCount report 0
     * groups.
     */
    public void refreshData(List<Comment> list) {

        mCommentList = list;
        notifyDataSetChanged();
    }

    public void setOnGourpClickListener(OnGourpClickListener gourpClickListener) {
        mGourpClickListener = gourpClickListener;
    }

    public void setOnChildClickListener(OnChildClickListener childClickListener) {

        mChildClickListener = childClickListener;

    }

    public void setOnDeleteCommentListener(OnDeleteCommentListener deleteCommentListener) {
        mDeleteCommentListener = deleteCommentListener;
    }

    @Override
    public CommentReply getChild(int groupPosition, int childPosition) {
        // Each Comment's replyList is read directly here and in getChildrenCount, so it must not
        // be null.
        return mCommentList.get(groupPosition).replyList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // Recycled views already carry a ChildViewHolder in their tag, so only new rows are
        // inflated.
        if (convertView == null) {

            convertView = getChildView(parent, groupPosition, childPosition);
        }

        ChildViewHolder viewHolder = (ChildViewHolder) convertView.getTag();

        // Picks the background by position: a lone reply gets press1, the first of several gets
        // press2, the last gets press3, and middle ones get press4. For example, with 3 replies,
        // positions 0, 1 and 2 get press2, press4 and press3.
        if (getChildrenCount(groupPosition) == 1) {
            viewHolder.mChildTextView.setBackgroundResource(R.drawable.selector_comment_child_press1);
        }
        else if (childPosition == 0) {
            viewHolder.mChildTextView.setBackgroundResource(R.drawable.selector_comment_child_press2);
        }
        else if (childPosition == getChildrenCount(groupPosition) - 1) {
            viewHolder.mChildTextView.setBackgroundResource(R.drawable.selector_comment_child_press3);
        }
        else {
            viewHolder.mChildTextView.setBackgroundResource(R.drawable.selector_comment_child_press4);
        }

        // Only the last reply hides its thin divider and shows the divider layout that closes the
        // group. In fillGroupData, the group's own bottom divider is hidden whenever replies
        // exist.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            viewHolder.mChildDivider.setVisibility(View.GONE);
            viewHolder.mDividerLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mChildDivider.setVisibility(View.VISIBLE);
            viewHolder.mDividerLayout.setVisibility(View.GONE);
        }

        CommentReply data = getChild(groupPosition, childPosition);

        // ChildLongClickListener reads this tag to find the reply's author and id.
        viewHolder.mChildTextView.setTag(data);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Overwrites nickName on the model object itself, so the anonymous label stays in the
        // adapter's data.
        if (data.isAnonym == CODE_ANONYMOUS) data.nickName = mContext.getString(R.string.anonymous);

        SpannableString tag1 = new SpannableString(StringUtils.getLegalString(data.nickName));
        // Passing false makes this span act on the author's user id and anonymity flag.
        ClickableSpan sp1 = new CustomerClickSpan(data, false);
        tag1.setSpan(sp1, 0, tag1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (data.replyIsAnonym == CODE_ANONYMOUS) data.replyUserName = mContext.getString(R.string.anonymous);

        SpannableString tag2 = new SpannableString(StringUtils.getLegalString(data.replyUserName));
        // Passing true makes this span act on the replied-to user's id and anonymity flag.
        ClickableSpan sp2 = new CustomerClickSpan(data, true);
        tag2.setSpan(sp2, 0, tag2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString tag3 = new SpannableString(StringUtils.getLegalString(data.content));
        ClickableSpan sp3 = new ContentClickSpan(data);
        tag3.setSpan(sp3, 0, tag3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Assembles author, connector string, target, colon and content in order. Each part keeps
        // the span range set on it above.
        builder.append(tag1);
        builder.append(mContext.getString(R.string.sb_reply_sb));
        builder.append(tag2);
        builder.append(mContext.getString(R.string.colon_with_space));
        builder.append(tag3);

        Spannable span = SmileUtils.getSmiledText(mContext, builder);
        viewHolder.mChildTextView.setText(span, BufferType.SPANNABLE);
        // LinkMovementMethod is what routes touches on the text to the ClickableSpan onClick
        // methods. Without it, taps on names and content would not reach the spans.
        viewHolder.mChildTextView.setMovementMethod(LinkMovementMethod.getInstance());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        Comment comment = mCommentList.get(groupPosition);
        return comment.replyList.size();
    }

    @Override
    public Comment getGroup(int groupPosition) {
        return mCommentList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Guards against a null list passed to refreshData.
        return mCommentList == null ? 0 : mCommentList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = getGroupView(parent, groupPosition);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        fillGroupData(viewHolder, groupPosition);
        initHeadImage(viewHolder, groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets ExpandableListView treat reply rows as clickable and selectable.
        return true;
    }

    /**
     * Listeners are attached once, at inflation. Per-row data reaches them through view tags set
     * in fillGroupData, so a recycled row acts on the comment it currently shows.
     */
    private View getGroupView(ViewGroup parent, int groupPosition) {

        ViewHolder viewHolder = new ViewHolder();
        View convertView = LayoutInflater.from(mContext).inflate(
                R.layout.adapter_comment_groupview, parent, false);

        viewHolder.mGourpLayout = (RelativeLayout) convertView
                .findViewById(R.id.group_layout);
        viewHolder.mNameTextView = (TextView) convertView
                .findViewById(R.id.tv_name);
        viewHolder.mCommentTextViewt = (TextView) convertView
                .findViewById(R.id.tv_comment);
        viewHolder.mTimeTextView = (TextView) convertView.findViewById(R.id.tv_time);
        viewHolder.mHeadImageView = (CircleImageView) convertView
                .findViewById(R.id.head_iamge);
        viewHolder.mGroupBottomDivider = convertView
                .findViewById(R.id.bottom_dividing);
        convertView.setTag(viewHolder);

        initListener(viewHolder);
        return convertView;
    }

    private void initListener(ViewHolder viewHolder) {

        viewHolder.mHeadImageView.setOnClickListener(new ClickListener());
        viewHolder.mGourpLayout
                .setOnLongClickListener(new GroupLongClickListener());

        viewHolder.mGourpLayout.setOnClickListener(new GroupClickListener());

    }

    private void fillGroupData(ViewHolder viewHolder, int groupPosition) {

        Comment commentData = getGroup(groupPosition);
        // GroupClickListener and GroupLongClickListener read the comment back from this keyed tag.
        viewHolder.mGourpLayout.setTag(R.id.expandlistview_group_data,
                commentData);
        viewHolder.mGourpLayout.setTag(R.id.expandlistview_group_position,
                groupPosition);
        // ClickListener reads this tag to get the comment's author and anonymity flag.
        viewHolder.mHeadImageView.setTag(commentData);

        // Like the child path, this replaces the model's nickName with the anonymous label.
        if (commentData.isAnonym == CODE_ANONYMOUS)
            commentData.nickName = mContext.getString(R.string.anonymous);
        viewHolder.mNameTextView.setText(StringUtils.getLegalString(commentData.nickName));
        Spannable span = SmileUtils.getSmiledText(mContext, StringUtils.getLegalString(commentData.content));
        viewHolder.mCommentTextViewt.setText(span, BufferType.SPANNABLE);
        viewHolder.mTimeTextView.setText(StringUtils.getLegalString(commentData.insertTime));

        // The bottom divider shows only when a comment has no replies; otherwise the last reply's
        // divider layout ends the group.
        if (commentData.replyList.size() != 0)
            viewHolder.mGroupBottomDivider.setVisibility(View.GONE);
        else
            viewHolder.mGroupBottomDivider.setVisibility(View.VISIBLE);

    }

    /**
     * Anonymous comments always show the default head and skip downloading.
     */
    private void initHeadImage(ViewHolder viewHolder, int position) {

        Comment commentData = mCommentList.get(position);
        if (commentData.isAnonym == CODE_ANONYMOUS) {
            viewHolder.mHeadImageView.setImageResource(R.drawable.ic_default_head);
        } else {
            // The downloader is sized to the avatar view's measured width and height, taken
            // through DensityUtils.
            ImageDownloader downLoadHead = new ImageDownloader(mContext,
                    ImageType.HEAD,
                    DensityUtils.getMeasurWidth(viewHolder.mHeadImageView),
                    DensityUtils.getMeasurHeigt(viewHolder.mHeadImageView));
            downLoadHead.setOnDownloadListener(new DownloadLisetener());

            // When this returns null, the default head is shown. When DownloadLisetener later gets
            // onSuccess, it calls notifyDataSetChanged, so this method runs again for the row.
            Bitmap bitmap = downLoadHead.downloadImage(commentData.logoPath);

            if (bitmap != null) {
                viewHolder.mHeadImageView.setImageBitmap(bitmap);
            } else {
                viewHolder.mHeadImageView
                        .setImageResource(R.drawable.ic_default_head);
            }
        }

    }

    private void startOhterHomepage(String userId) {

        Intent intent = new Intent(mContext, OthersHomepageActivity.class);
        // Passes the user id to OthersHomepageActivity under the "userid" extra.
        intent.putExtra("userid", userId);
        mContext.startActivity(intent);

    }

    private View getChildView(ViewGroup parent, int groupPosition, int childPosition) {

        ChildViewHolder viewHolder = new ChildViewHolder();

        View convertView = LayoutInflater.from(mContext).inflate(
                R.layout.adapter_comment_childview, parent, false);

        viewHolder.mChildTextView = (TextView) convertView
                .findViewById(R.id.child_Text);
        viewHolder.mChildDivider = convertView.findViewById(R.id.child_divider);
        viewHolder.mDividerLayout = (LinearLayout) convertView
                .findViewById(R.id.layou_divider);
        convertView.setTag(viewHolder);
        // Only a long-click listener is set on the reply text. Short taps are handled by the spans
        // inside it.
        viewHolder.mChildTextView
                .setOnLongClickListener(new ChildLongClickListener());

        return convertView;
    }

    public interface OnGourpClickListener {

        void onClick(CommentReply.Comment comment, View v);
    }

    public interface OnChildClickListener {

        void onClick(CommentReply reply, View v);
    }

    public interface OnDeleteCommentListener {

        void onDelete(String commentId);
    }

    private class ViewHolder {

        public CircleImageView mHeadImageView;
        public RelativeLayout mGourpLayout;
        public TextView mNameTextView;
        public TextView mCommentTextViewt;
        public TextView mTimeTextView;
        public View mGroupBottomDivider;

    }

    private class ChildViewHolder {

        public TextView mChildTextView;
        public View mChildDivider;
        public LinearLayout mDividerLayout;
    }

    private class ClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            // Only the avatar id is handled, and a comment flagged anonymous (isAnonym 1) opens
            // nothing.
            switch (v.getId()) {

                case R.id.head_iamge:

                    CommentReply.Comment commentData = (CommentReply.Comment) v
                            .getTag();
                    if (commentData.isAnonym != 1) {
                        startOhterHomepage(commentData.userId);
                    }

                    break;

                default:
                    break;
            }
        }

    }

    private class DownloadLisetener implements onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {

            // Rebinds every row rather than the one image. Rebinding makes initHeadImage ask the
            // downloader again and show the bitmap.
            notifyDataSetChanged();

        }

        @Override
        public void onFailed() {
        }

    }

    private class ChildLongClickListener implements OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            CommentReply reply = (CommentReply) v.getTag();
            // Login details are stored as JSON in the "login" preferences under "loginInformation"
            // and are parsed again on every long press.
            String loginInfo = PreferenceUtils.getString(mContext, "login", "loginInformation", null);
            LoginResultDetail loginResultDetail = GsonUtils.parseJson(loginInfo, LoginResultDetail.class);

            // The dialog opens only for replies the logged-in user wrote. Returning true consumes
            // the press either way.
            if (reply.userId.equals(loginResultDetail.userId)) {
                mDeleteDialog.setOnConfirmClikListener(new DeleteConfrimListener(reply.id));
                mDeleteDialog.show();
            }

            return true;
        }
    }

    private class GroupLongClickListener implements OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {

            CommentReply.Comment data = (CommentReply.Comment) v.getTag(R.id.expandlistview_group_data);
            String loginInfo = PreferenceUtils.getString(mContext, "login", "loginInformation", null);
            LoginResultDetail loginResultDetail = GsonUtils.parseJson(loginInfo, LoginResultDetail.class);

            // getLegalString wraps the comment's userId before the comparison with the logged-in
            // user's id.
            if (StringUtils.getLegalString(data.userId).equals(loginResultDetail.userId)) {
                mDeleteDialog.setOnConfirmClikListener(new DeleteConfrimListener(data.id));
                mDeleteDialog.show();
            }

            return true;
        }
    }

    /**
     * Captures the id at long-press time. Confirming forwards it to the delete listener only if
     * one is set.
     */
    private class DeleteConfrimListener implements DeleteDialog.OnConfirmClickListener {

        private String mCommentId;

        public DeleteConfrimListener(String commentId) {

            mCommentId = commentId;
        }

        @Override
        public void Onclick() {
            if (mDeleteCommentListener != null) mDeleteCommentListener.onDelete(mCommentId);
        }
    }

    private class GroupClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            if (mGourpClickListener != null) {
                mGourpClickListener.onClick((Comment) v.getTag(R.id.expandlistview_group_data), v);
            }
        }
    }

    private class ContentClickSpan extends ClickableSpan {

        private CommentReply mCommentReply;

        public ContentClickSpan(CommentReply commentReply) {

            mCommentReply = commentReply;
        }

        @Override
        public void onClick(View widget) {

            // Passes the tapped reply and the text widget to the caller's child click listener.
            mChildClickListener.onClick(mCommentReply, widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            // Draws the content in grey without an underline, so it reads as plain text while
            // staying tappable.
            ds.setColor(Color.parseColor("#666666"));
            ds.setUnderlineText(false);
        }

    }

    private class CustomerClickSpan extends ClickableSpan {

        private CommentReply mCommentReply;
        private boolean mIsReply;

        public CustomerClickSpan(CommentReply commentReply, boolean isReply) {

            mCommentReply = commentReply;
            mIsReply = isReply;
        }

        @Override
        public void onClick(View widget) {

            // When mIsReply is true, the span uses the replied-to user's fields; otherwise it uses
            // the author's. A flag of 0 means not anonymous, so anonymous names do nothing when
            // tapped.
            if (mIsReply) {

                if (mCommentReply.replyIsAnonym == 0)
                    startOhterHomepage(mCommentReply.replyUserId);
            } else {

                if (mCommentReply.isAnonym == 0)
                    startOhterHomepage(mCommentReply.userId);

            }

        }

        @Override
        public void updateDrawState(TextPaint ds) {

            // Names use the nick_name_color resource with no underline, unlike the grey content
            // span.
            ds.setColor(mContext.getResources().getColor(R.color.nick_name_color));
            ds.setUnderlineText(false);

        }

    }
}
