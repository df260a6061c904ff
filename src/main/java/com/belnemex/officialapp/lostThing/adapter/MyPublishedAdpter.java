/*
 * Lists the current user's own lost-and-found posts. Each row shows a coloured lost or found
 * prefix before the text, the contact fields, the poster's head image, a thumbnail grid and a
 * delete icon. Binding follows a reuse, inflate, listen and fill path, with the post stored on
 * child view tags and the ViewHolder under a keyed row tag. A delete goes from the icon to a
 * shared confirmation dialog, then to a background thread making a synchronous HTTP call, then to
 * a Handler message. The handler either removes the post and refreshes the list or shows a failure
 * toast.
 */
package com.belnemex.officialapp.lostThing.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ImagePath;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.LostFound;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.common.widget.CustomGridView;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.schoolbbs.activity.ImageShowActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyPublishedAdpter extends BaseAdapter {
    
    /**
     * Message codes sent by RemoveLostFoundRunnable and matched in CustomerHandler.handleMessage.
     */
    private final int EVENT_DELETE_OK = 1;
    private final int EVENT_DELETE_ERROR = 2;
    private final int MAX_THUMBNAIL_COUNT = 9;
    
    /**
     * Values of lostType that choose the prefix in fillData; any other value leaves the prefix
     * empty.
     */
    private final int CODE_LOST = 0;
    private final int CODE_FOUND = 1;

    private Context mContext;
    private List<LostFound> mLostFindList;
    /**
     * One dialog is shared by all rows, and each delete tap replaces its confirm listener, so a
     * confirmation acts on the post tapped last.
     */
    private DeleteDialog mDeleteDialog;
    /**
     * The handler is created in the constructor, so its messages are handled on the thread that
     * built the adapter, not on the worker thread.
     */
    private CustomerHandler mHandler;

    public MyPublishedAdpter(Context context) {
        this.mContext = context;
        this.mLostFindList = new ArrayList<LostFound>();
        mDeleteDialog = new DeleteDialog(mContext);
        mHandler = new CustomerHandler(this);
    }

    public void refreshData(List<LostFound> newDataList) {
        // The adapter keeps the caller's list object, so a successful delete removes the post from
        // that same list.
        this.mLostFindList = newDataList;
        notifyDataSetChanged();
    }

    public int getCount() {
        return mLostFindList.size();
    }

    public LostFound getItem(int position) {
        if (mLostFindList != null && mLostFindList.size() > 0 && mLostFindList.size() > position) {
            return this.mLostFindList.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View contentView, ViewGroup parent) {
        View view = null;
        if (contentView == null) {
            view = initView();
        } else {
            view = contentView;
        }
        // initView stored the holder under the find_lost_viewholdr key; the children's plain tags
        // carry the post.
        ViewHolder holder = (ViewHolder) view.getTag(R.id.find_lost_viewholdr);
        initListener(holder, position);
        fillData(holder, position);
        return view;
    }

    private void initListener(ViewHolder holder, int position) {
        LostFound lostFindData = getItem(position);

        holder.mDeleteImage.setOnClickListener(new ClickListener());
        holder.mDeleteImage.setTag(lostFindData);

        holder.mImageGrid.setOnItemClickListener(new ItemClick());
        holder.mImageGrid.setTag(lostFindData);
        
        // The listener answers false for every value it receives.
        holder.mImageGrid.setOnTouchInvalidPositionListener(new TouchInvalidPositionListener());

    }

    private View initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.swzl_adapter_my_published, null);

        ViewHolder holder = new ViewHolder();
        holder.mHeadView = (CircleImageView) view.findViewById(R.id.head_view);
        holder.mContextView = (TextView) view.findViewById(R.id.content_view);
        holder.mTimeView = (TextView) view.findViewById(R.id.time_view);
        holder.mTypeView = (TextView) view.findViewById(R.id.type_view);
        holder.mContactNameView = (TextView) view.findViewById(R.id.contact_name_view);
        holder.mContactNumberView = (TextView) view.findViewById(R.id.contact_number_view);
        holder.mImageGrid = (CustomGridView) view.findViewById(R.id.image_listview);
        holder.mDeleteImage = (ImageView) view.findViewById(R.id.delete_image);

        view.setTag(R.id.find_lost_viewholdr, holder);
        return view;
    }

    private void fillData(ViewHolder holder, int position) {
        // 获取数据
        LostFound lostFindData = getItem(position);
        SpannableStringBuilder contentView = new SpannableStringBuilder();
        String contentHead ="";
        
        // Example: lostType 1 gives "【", the find_things text and "】" in nick_name_color, followed
        // by the plain content. A lostType of 2 leaves the head empty, and the span then covers
        // zero characters.
        if(lostFindData.lostType == CODE_LOST){
            contentHead = "【" + mContext.getString(R.string.lost_things) + "】";
        }else if(lostFindData.lostType == CODE_FOUND){
            contentHead = "【" + mContext.getString(R.string.find_things) + "】";
        }
        
        SpannableString spanContext = new SpannableString(contentHead);
        spanContext.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.nick_name_color)), 0, contentHead.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.append(spanContext);

        // The content is appended after the span, and the span ends at the head's length, so the
        // content keeps the default colour.
        contentView.append(StringUtils.getLegalString(lostFindData.content));
        
        holder.mContextView.setText(contentView);
        holder.mTimeView.setText(StringUtils.getLegalString(lostFindData.insertTime));
        holder.mTypeView.setText(StringUtils.getLegalString(lostFindData.categoryName));
        holder.mContactNameView.setText(StringUtils.getLegalString(lostFindData.contactName));
        holder.mContactNumberView.setText(StringUtils.getLegalString(lostFindData.contactPhone));

        ImageDownloader downloader = new ImageDownloader(mContext, ImageDownloader.ImageType.HEAD, DensityUtils.getMeasurWidth(holder.mHeadView),
                DensityUtils.getMeasurHeigt(holder.mHeadView));
        downloader.setOnDownloadListener(new DownloadLisetener());
        // 获取图片数据
        Bitmap bitmap = downloader.downloadImage(lostFindData.logoPath);
        if (bitmap != null) {
            holder.mHeadView.setImageBitmap(bitmap);
        } else {
            holder.mHeadView.setImageResource(R.drawable.ic_default_head);
        }

        initTopicImage(holder, position);
    }

    private void initTopicImage(ViewHolder holder, int position) {
        LostFound lostFindData = getItem(position);
        // 添加图片部分
        if (lostFindData.images != null) {
            // A null or empty image list hides the grid. Otherwise a new ImageAdatper is built,
            // capped at nine, and given the cap before refreshData notifies the grid.
            if (lostFindData.images.size() > 0) {
                holder.mImageGrid.setVisibility(View.VISIBLE);
                ImageAdatper imageAdatper = new ImageAdatper(mContext);
                holder.mImageGrid.setAdapter(imageAdatper);
                imageAdatper.setMaxImageCount(MAX_THUMBNAIL_COUNT);
                imageAdatper.refreshData(lostFindData.images);
            } else {
                holder.mImageGrid.setVisibility(View.GONE);
            }
        } else {
            holder.mImageGrid.setVisibility(View.GONE);
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            case R.id.delete_image:
                // The listener is bound to the post taken from the tapped icon's tag, so the
                // dialog deletes that row's post.
                mDeleteDialog.setOnConfirmClikListener(new DeleteConfrimListener((LostFound) v.getTag()));
                mDeleteDialog.show();
                break;

            default:
                break;
            }
        }
    }

    private class DownloadLisetener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            // Redraws every row so the next getView picks up the finished head download.
            notifyDataSetChanged();
        }

        @Override
        public void onFailed() {

        }
    }

    private class ItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every image of the post is sent with its count as JSON, together with the tapped
            // cell index. The cell index matches the list index because the grid shows images in
            // order from the first.
            LostFound lostFound = (LostFound) parent.getTag();
            ImagePath.ImagePathList imagePathJsonData = new ImagePath.ImagePathList();
            imagePathJsonData.data = lostFound.images;
            imagePathJsonData.count = lostFound.images.size();
            String imageListJson = GsonUtils.objectToJson(imagePathJsonData);
            Intent intent = new Intent(mContext, ImageShowActivity.class);
            intent.putExtra("imageList", imageListJson);
            intent.putExtra("imagePosition", position);
            mContext.startActivity(intent);
        }
    }

    private class DeleteConfrimListener implements DeleteDialog.OnConfirmClickListener {

        private LostFound mLostFound;

        public DeleteConfrimListener(LostFound lostFound) {
            mLostFound = lostFound;
        }

        @Override
        public void Onclick() {
            // Each confirmation starts its own thread because the HTTP client used is synchronous
            // and would otherwise block the thread that shows the dialog.
            Thread removeThread = new Thread(new RemoveLostFoundRunnable(mLostFound));
            removeThread.start();
        }
    }

    private class RemoveLostFoundRunnable implements Runnable {

        private LostFound mLostFound;

        public RemoveLostFoundRunnable(LostFound lostFound) {
            mLostFound = lostFound;
        }

        @Override
        public void run() {
            ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(mContext);
            // The server deletes by post id. A null reply or any result code other than RESULT_OK
            // counts as a failure.
            JsonData.StringData jsonData = httpClient.removeLostFound(mLostFound.id);
            Message msg;
            if(jsonData == null || jsonData.mResultCode != RequestResult.RESULT_OK){
                msg = mHandler.obtainMessage(EVENT_DELETE_ERROR);
            }else{
                // The success message carries the post object so the handler knows which entry to
                // remove.
                msg = mHandler.obtainMessage(EVENT_DELETE_OK,mLostFound);
            }
            msg.sendToTarget();
        }

    }
    
    
    /**
     * The handler holds the adapter only through a weak reference, so a pending message does not
     * keep the adapter alive. If the adapter is already gone when the message arrives, the message
     * is ignored.
     */
    private static class CustomerHandler extends Handler {
        private WeakReference<MyPublishedAdpter> madapter;

        public CustomerHandler(MyPublishedAdpter adapter) {
            madapter = new WeakReference<MyPublishedAdpter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            MyPublishedAdpter adapter = madapter.get();
            if (adapter != null) {
                if (msg.what == adapter.EVENT_DELETE_OK) {
                    // Removes the first element equal to the deleted post from the list that
                    // refreshData stored, then redraws.
                    adapter.mLostFindList.remove((LostFound) msg.obj);
                    adapter.notifyDataSetChanged();
                } else if (msg.what == adapter.EVENT_DELETE_ERROR) {
                    ToastUtils.showToast(adapter.mContext, R.string.remove_failed);
                }
            }
        }
    }
    private class TouchInvalidPositionListener implements CustomGridView.OnTouchInvalidPositionListener{

        @Override
        public boolean onTouchInvalidPosition(int motionEvent) {
            // Returns false for every value.
            return false;
        }
        
    }
    

    /**
     * Caches a row's child views so a recycled row is refilled without repeating the lookups.
     */
    private class ViewHolder {
        public CircleImageView mHeadView;
        public TextView mContextView;
        public TextView mTimeView;
        public TextView mTypeView;
        public TextView mContactNameView;
        public TextView mContactNumberView;
        public CustomGridView mImageGrid;
        public ImageView mDeleteImage;
    }
}
