/*
 * Shows comments as expandable groups, with each comment's replies as child rows. Each group shows
 * the commenter's name, text, time and avatar, and tapping the avatar opens OthersHomepageActivity
 * for that user. Avatars are cached as files named by userId, and a map from userId to expected
 * path tracks which ones are known or still downloading. A download runs on its own thread into a
 * ".tmp" file, renames it to the final path, and then asks the handler to rebind. On failure it
 * clears the map entry so a later bind tries again.
 */
package com.belnemex.officialapp.timetable.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.CourseComment;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.FileUtils;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.NetworkImageLoader;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.timetable.activities.OthersHomepageActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  老师评论展示适配器
 */
public class TeacherEvalutionAdapter extends BaseExpandableListAdapter {
   // ---------------------------------------变量
   private List<CourseComment> mCommentList;

   private Context mContext;

   /**
    * Sent by synchronizedDownLoad after a successful download; the handler rebinds on receipt.
    */
   private final int EVENT_DOWNLOAD_OK = 1;
   
   /**
    * A path whose file exists means the avatar is ready; a path whose file is missing means a
    * download is running; a missing or null entry means none was started or the last one failed.
    */
   private HashMap<String, String> headIamgeByStuId ;

   /**
    * Bound to the Looper of the constructing thread, so map updates posted from download threads
    * and rebinds run there.
    */
   private CustomHandler mHandler;

   // ---------------------------------------构造函数
   public TeacherEvalutionAdapter(Context context) {
      mContext = context;
      // Starts empty so the count methods work before refreshData is called; refreshData with null
      // would make getGroupCount throw.
      mCommentList = new ArrayList<CourseComment>();
      headIamgeByStuId= new HashMap<String, String>();
      mHandler = new CustomHandler(this);
   }

   //刷新
   public void refreshData(List<CourseComment> commentList){
    mCommentList = commentList;
    notifyDataSetChanged();
   }

   @Override
   public Object getChild(int groupPosition, int childPosition) {
      // Returns null when the group or the child position is out of range, or the reply list is
      // null or empty.
      CourseComment commentData = getGroup(groupPosition);
      //如果评论的集合不为空
      return commentData != null
               && commentData.replyList != null && commentData.replyList.size() > 0
               && commentData.replyList.size() > childPosition ? commentData.replyList
               .get(childPosition) : null;
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      // For example, group 2 child 5 gives 2005; ids stay distinct only while each group has fewer
      // than 1000 replies.
      return groupPosition * 1000 + childPosition;
   }

   @Override
   public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View childView, ViewGroup childViewGroup) {
      ChildViewHolder childViewHolder;
      if (childView == null) {
         childViewHolder = new ChildViewHolder();
         childView = LayoutInflater.from(mContext).inflate(
             R.layout.adapter_comment_childview, null);
         childViewHolder.mChildTextView = (TextView) childView
                  .findViewById(R.id.child_Text);
         childViewHolder.mChildDivider = childView
            .findViewById(R.id.child_divider);
         childViewHolder.mDividerLayout = (LinearLayout) childView
            .findViewById(R.id.layou_divider);
         childView.setTag(childViewHolder);
      } else {
         childViewHolder = (ChildViewHolder) childView.getTag();
      }
      //判断是否是最后一个，最后一个不显示分割线
      if (childPosition == getChildrenCount(groupPosition) - 1) {
         // The last reply hides the thin divider and shows the separate divider layout that closes
         // the group.
         childViewHolder.mChildDivider.setVisibility(View.GONE);
         childViewHolder.mDividerLayout.setVisibility(View.VISIBLE);
      } else {
         childViewHolder.mChildDivider.setVisibility(View.VISIBLE);
         childViewHolder.mDividerLayout.setVisibility(View.GONE);
      }
      // The cast result is used directly, so the positions here must be in range.
      CourseComment.CourseCommentReply reply = (CourseComment.CourseCommentReply) getChild(
                groupPosition,
                childPosition);
      reply.nickName = reply.nickName == null ? ""
             : reply.nickName;
      // Empty names keep the span offsets valid; for example a 3-char nickName and a 5-char
      // replyStuName colour chars 0-3 and 7-12, skipping the 4 chars of " 回复 ".
      reply.replyStuName = reply.replyStuName == null ? ""
             : reply.replyStuName;
      //评论内容
      SpannableStringBuilder replyString = new SpannableStringBuilder(
             new StringBuilder(reply.nickName)
                      .append(" 回复 ").append(reply.replyStuName)
                      .append("：").append(reply.content)
                      .toString());
       //评论人姓名的颜色
      ForegroundColorSpan replySpan = new ForegroundColorSpan(mContext
                .getResources().getColor(R.color.nick_name_color));
      //回复人名字的颜色
      ForegroundColorSpan replySpan1 = new ForegroundColorSpan(
            mContext.getResources().getColor(
                         R.color.nick_name_color));
      //设置评论人名字的颜色
      replyString.setSpan(replySpan, 0, reply.nickName.length(),
               Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      //跳过" 回复 "四个字符，设置被回复人名字的颜色
      replyString.setSpan(replySpan1, reply.nickName.length() + 4,
                reply.replyStuName.length()
                         + reply.nickName.length() + 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      //设置文本
      childViewHolder.mChildTextView.setText(replyString);
      // The null-to-empty replacements above are written into the reply objects themselves, not
      // only into this row's text.
      return childView;
   }

   @Override
   public int getChildrenCount(int groupPosition) {
      //拿到当前选定的评论
      CourseComment comment = mCommentList.get(groupPosition);

      // Replaces a null reply list inside the comment itself, so later reads see an empty list.
      if (comment.replyList == null) {
         comment.replyList = new ArrayList<CourseComment.CourseCommentReply>();
      }
      return comment.replyList.size();
   }

   @Override
   public CourseComment getGroup(int groupPosition) {
      // Returns null for a null list or an out-of-range position instead of throwing.
      return mCommentList != null && mCommentList.size() > 0
               && mCommentList.size() > groupPosition ? mCommentList
               .get(groupPosition) : null;
   }

   @Override
   public int getGroupCount() {
      // Has no null check, so the list must not be null.
      return mCommentList.size();
   }

   @Override
   public long getGroupId(int groupPosition) {
      return groupPosition;
   }

   @Override
   public View getGroupView(int groupPosition, boolean isExpanded, View view,
            ViewGroup viewGroup) {
      if (view == null) {
         // A group row is inflated only when no recycled view is offered.
         view = initView(groupPosition);
      }
      ViewHolder viewHolder = (ViewHolder) view.getTag();
      // Text, listener and avatar are all rebound on each call, because recycled rows may have
      // shown another comment.
      fillData(viewHolder, mCommentList.get(groupPosition));
      initListener(viewHolder, groupPosition);
      initHeadImage(viewHolder, groupPosition);
      return view;
   }

   @Override
   public boolean hasStableIds() {
      // Ids are positional, so they are not reported as stable across data changes.
      return false;
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
   }

   // 初始化控件
   private View initView(int groupPosition) {
      ViewHolder viewHolder = new ViewHolder();
      View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_comment_groupview,
          null);
      viewHolder.mNameTextView = (TextView) view.findViewById(R.id.tv_name);
      viewHolder.mCommentTextViewt = (TextView) view.findViewById(R.id.tv_comment);
      viewHolder.mTimeTextView = (TextView) view.findViewById(R.id.tv_time);
      viewHolder.mHeadImageView = (CircleImageView) view
                .findViewById(R.id.head_iamge);
      viewHolder.mGourpBottomDividing = view.findViewById(R.id.bottom_dividing);
      view.setTag(viewHolder);
      return view;
   }

   //取出当前集合里面的实体，给控件赋值
   private void fillData(ViewHolder viewHolder, CourseComment commentData) {
      //名字
      viewHolder.mNameTextView.setText(commentData.nickName);
      //评论内容
      viewHolder.mCommentTextViewt.setText(commentData.content);
      //评论时间
      viewHolder.mTimeTextView.setText(commentData.insertTime);
      // With replies, the group's bottom divider is hidden and the last child row shows the
      // divider layout instead.
      if (commentData.replyList != null && commentData.replyList.size() != 0) {
         //如果评论有人回复，分隔线就消失
         viewHolder.mGourpBottomDividing.setVisibility(View.GONE);
      } else {
         //没有人回复把，分隔线显示
         viewHolder.mGourpBottomDividing.setVisibility(View.VISIBLE);
      }
   }

   // 初始化监听事件
   private void initListener(ViewHolder viewHolder, int groupPosition) {
      // A new listener for each bind holds the comment now at this position.
      viewHolder.mHeadImageView.setOnClickListener(new ClickListener(
               getGroup(groupPosition)));
   }

   //适配器里面的点击事件
   private class ClickListener implements View.OnClickListener{
    private CourseComment mNewsComment;
    public ClickListener(CourseComment newsComment) {
       mNewsComment = newsComment;
    }
      @Override
      public void onClick(View v) {
          // Only the avatar view's id is handled; any other view that gets this listener is
          // ignored.
          switch (v.getId()) {
          case R.id.head_iamge:
            
            Intent intent = new Intent(mContext, OthersHomepageActivity.class);
            // The target activity receives the commenter's userId under the "userid" key.
            intent.putExtra("userid", mNewsComment.userId);
            mContext.startActivity(intent);
            break;
         default:
            break;
         }
      }
   }
   // 显示头像
   private void initHeadImage(ViewHolder viewHolder, int position) {
      CourseComment commentData = mCommentList.get(position);
      //拿到当前的userId,这也是头像名字
      String key = mCommentList.get(position).userId;
      //缓存中对应的头像路径
      String headImagePath = headIamgeByStuId.get(key);
      // A known path whose file exists is decoded to the view's measured size. A known path with
      // no file yet, meaning a download is still running, shows the default image. An
      // unknown user gets the default image and a download if it has a logo.
      if (headImagePath != null  ) {
         // 如果有图像不显示默认图像
         if (new File(headImagePath).exists()) {
             // Decodes on the calling thread while binding, sized to the avatar view's measured
             // width and height.
             Bitmap bitmap = ImageLoader.loadBitmapImage(headImagePath,
                      DensityUtils.getMeasurWidth(viewHolder.mHeadImageView),
                     DensityUtils.getMeasurHeigt(viewHolder.mHeadImageView), false);
             viewHolder.mHeadImageView.setImageBitmap(bitmap);
           } else {
             viewHolder.mHeadImageView.setImageResource(R.drawable.ic_default_head);
           }
      } else {
           //显示默认头像
          viewHolder.mHeadImageView.setImageResource(R.drawable.ic_default_head);
          //如果评论的logo不为空
          if (!StringUtils.isNullOrEmpty(commentData.logoPath)) {
            // The path is recorded right after the download starts, so later binds see a path with
            // no file yet and do not start a second download.
            downloadHeadImage(commentData.logoPath, key);
            //再次放入
            headIamgeByStuId.put(key, getHeadPath(key));
          }
       }
     }
 
   //获取缓存头像文件存放路径，由id确定该文件名称
   private String getHeadPath(String id) {
      // The file is named by id with no extension, so only a finished rename puts a file at this
      // path.
      return FilePathManager.getHeadImageCacheDirectory() + "/" + id;
   }

   /**
    * 下载头像
    * @param urlString
    * @param stuId
   */
   private void downloadHeadImage(String urlString, String stuId) {
      //开始线程去下载头像图片
      Thread thread = new Thread(new DownLoadHeadImageRunnable(urlString, stuId));
      // Each missing avatar gets its own thread; synchronizedDownLoad then runs them one at a
      // time.
      thread.start();
   }
   /**
    * 同步下载
    * 
    * @param urlString
    * @param StuNo
    */
   private synchronized void synchronizedDownLoad(String urlString, String StuNo) {
      // Downloading to a ".tmp" name means the exists() check in initHeadImage never sees a partly
      // written file.
      File targetFile = new File(FilePathManager
               .getHeadImageCacheDirectory() + "/" + StuNo + ".tmp");
      //下载图片
      String imagePath = NetworkImageLoader.downloadImage(urlString, targetFile, true);
      // A null path from the download means failure.
      if (imagePath != null) {
         File newFile = new File(getHeadPath(StuNo));
         FileUtils.renameFile(targetFile, newFile, true);
         imagePath = newFile.getPath();
         // Triggers a rebind on the handler thread, so initHeadImage now finds the renamed file
         // and decodes it.
         Message msg = mHandler.obtainMessage(EVENT_DOWNLOAD_OK);
         msg.sendToTarget();
      }else {
             final String stuNo = StuNo;
             // The map is changed through the handler instead of from this worker thread; the null
             // entry makes the next bind start a fresh download.
             mHandler.post(new Runnable() {
                @Override
                public void run() {
                   headIamgeByStuId.put(stuNo, null);
                }
             });
      }
      
      
   }


   // ------------------------------------------------内部类------->
   //下载头像线程
   private class DownLoadHeadImageRunnable implements Runnable {
      private String mUrlString;
      private String mStuId;

      public DownLoadHeadImageRunnable(String urlString, String stuId) {
         mUrlString = urlString;
         mStuId = stuId;
      }

      @Override
      public void run() {
         // The method is synchronized on the adapter, so downloads from several threads run one
         // after another.
         synchronizedDownLoad(mUrlString, mStuId);
      }
   }


   // Group组群组内容
   private class ViewHolder {
      public CircleImageView mHeadImageView;
      public TextView mNameTextView, mCommentTextViewt, mTimeTextView;
      public  View mGourpBottomDividing;
   }
   // Child内容
   private class ChildViewHolder {
      public TextView mChildTextView;
      public View mChildDivider;
      public LinearLayout mDividerLayout;

   }
   
   private static class CustomHandler extends Handler {

      private WeakReference<TeacherEvalutionAdapter> mAdatperRef;


      public CustomHandler(TeacherEvalutionAdapter adapter) {
         mAdatperRef = new WeakReference<TeacherEvalutionAdapter>(adapter);
      }


      @Override
      public void handleMessage(Message msg) {
         // If the adapter has been collected, the message is dropped.
         TeacherEvalutionAdapter adapter = mAdatperRef.get();
         if (adapter != null) {
            if (msg.what == adapter.EVENT_DOWNLOAD_OK) {
               //下载头像之后刷新界面
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   
}
