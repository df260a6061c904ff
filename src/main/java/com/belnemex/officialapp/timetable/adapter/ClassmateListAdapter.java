/*
 * Binds a list of classmates to rows that show the name, a sex mark, the enrolment year with the
 * major, an optional mood line and a round head image. Head images load lazily. The first bind of
 * a userId shows a default picture, records the future cache path in a map and starts a background
 * download. The download writes a temporary file, renames it to the cached path and messages the
 * main-thread handler. The handler redraws the list, so the next bind finds the file and decodes
 * it. The map is only read and written on the main thread, including the reset after a failed
 * download, which is posted through the same handler.
 */
package com.belnemex.officialapp.timetable.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.Classmate;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.FileUtils;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.NetworkImageLoader;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ClassmateListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Classmate> mClassmateList;
    // 保存同学 userId 与其头像缓存路径的对应关系。
    private HashMap<String, String> mHeadImageSet;

    /**
     * Created in the constructor, so it is bound to the Looper of the thread that builds the
     * adapter. Download threads send to it to get their results back onto that thread.
     */
    private CustomHandler mHandler;

    /**
     * Message code sent by the download thread and compared in CustomHandler. It is an instance
     * field, so the handler reads it through the adapter.
     */
    private final int EVENT_DOWNLOAD_OK = 1;

    public ClassmateListAdapter(Context context, List<Classmate> data) {
        mContext = context;
        mClassmateList = data;

        mHeadImageSet = new HashMap<String, String>();
        mHandler = new CustomHandler(this);
    }

    @Override
    public int getCount() {
        // The list given to the constructor or to setData must not be null when the list view asks
        // for the count.
        return mClassmateList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null rather than throwing for a null or empty list or for a position at or past
        // the end.
        return mClassmateList != null && mClassmateList.size() > 0
                && mClassmateList.size() > position ? mClassmateList
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the ViewHolder from initView in their tag. fillData and initHeadImage
        // must therefore set every view state on each branch, or values from the previous row stay
        // visible.
        if (convertView == null) {
            convertView = initView();
        }

        ViewHolder mHolder = (ViewHolder) convertView.getTag();
        fillData(mHolder, mClassmateList.get(position));
        initHeadImage(mHolder, position);
        return convertView;
    }

    public void setData(List<Classmate> data) {
        // Replaces the list reference without copying it and redraws. The head-image map is kept,
        // so userIds already seen are not downloaded again.
        mClassmateList = data;
        notifyDataSetChanged();
    }

    private View initView() {
        ViewHolder mHolder = new ViewHolder();
        View convertView = LayoutInflater.from(mContext).inflate(
                R.layout.adapter_classmate_list, null);

        mHolder.mNameTextView = (TextView) convertView.findViewById(R.id.tv_name);
        mHolder.mDepartmentTextViewt = (TextView) convertView
                .findViewById(R.id.tv_departments);
        mHolder.mMoodTextView = (TextView) convertView
                .findViewById(R.id.tv_mood);
        mHolder.mHeadImageView = (CircleImageView) convertView.findViewById(R.id.classmate_head);
        mHolder.mSexMark = (ImageView) convertView.findViewById(R.id.sex_mark);
        convertView.setTag(mHolder);
        return convertView;
    }

    private void fillData(ViewHolder mHolder, Classmate classmate) {
        mHolder.mNameTextView.setText(StringUtils.getLegalString(classmate.name));
        // A null or empty sex value hides the mark. Otherwise "1" leaves it unselected and any
        // other value selects it, so the drawable state picks the icon.
        if (StringUtils.isNullOrEmpty(classmate.sex)) {
            mHolder.mSexMark.setVisibility(View.GONE);
        } else {
            mHolder.mSexMark.setVisibility(View.VISIBLE);
            mHolder.mSexMark.setSelected(!classmate.sex.equals("1"));
        }
        // Built as enterYear, then the gread_level string, then majorsName, with getLegalString
        // applied to the two data fields.
        mHolder.mDepartmentTextViewt.setText(StringUtils
                .getLegalString(classmate.enterYear)
                + mContext.getString(R.string.gread_level)
                + StringUtils.getLegalString(classmate.majorsName));

        // Hiding the view on empty input stops a recycled row from showing the previous
        // classmate's mood.
        if (classmate.description == null || classmate.description.isEmpty()) {
            mHolder.mMoodTextView.setVisibility(View.GONE);
        } else {
            mHolder.mMoodTextView.setText(StringUtils.getLegalString(classmate.description));
            mHolder.mMoodTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses one of three cases from the map lookup. A recorded path whose file exists is decoded
     * at the view's measured size. A recorded path with no file yet, because the download is still
     * running, shows the default image. No entry shows the default image and, if logoPath is set,
     * starts a download and records the path at once, so later binds of the same userId do not
     * start a second thread.
     */
    private void initHeadImage(ViewHolder mHolder, int position) {
        Classmate classmate = mClassmateList.get(position);
        String mapKey = classmate.userId;
        String targetFileString = mHeadImageSet.get(mapKey);
        if (targetFileString != null) {
            File file = new File(targetFileString);
            if (file.exists()) {
                Bitmap bitmap = ImageLoader.loadBitmapImage(targetFileString,
                        DensityUtils.getMeasurWidth(mHolder.mHeadImageView),
                        DensityUtils.getMeasurHeigt(mHolder.mHeadImageView),
                        true);
                mHolder.mHeadImageView.setImageBitmap(bitmap);
            } else {
                mHolder.mHeadImageView.setImageResource(R.drawable.ic_default_head);
            }
        } else {
            mHolder.mHeadImageView.setImageResource(R.drawable.ic_default_head);
            // With no logoPath nothing is recorded, so every bind of this row checks again.
            if (StringUtils.isNullOrEmpty(classmate.logoPath)) {
                return;
            }
            startHeadThread(classmate.logoPath, classmate.userId);
            // This path has no .tmp suffix and is the name the download renames to, so file.exists
            // stays false until the rename is done.
            targetFileString = FilePathManager.getHeadImageCacheDirectory() + "/" + mapKey;
            mHeadImageSet.put(mapKey, targetFileString);
        }
    }

    /**
     * Each new userId with a logoPath gets its own plain thread.
     */
    private void startHeadThread(String url, String mapKey) {
        Thread mThread = new Thread(new DownLoadHeadImageRunnable(url, mapKey));
        mThread.start();
    }

    private class DownLoadHeadImageRunnable implements Runnable {
        private String mUrlString;
        private String mStuId;

        public DownLoadHeadImageRunnable(String url, String id) {
            mUrlString = url;
            mStuId = id;
        }

        @Override
        public void run() {
            downLoadHeadIcon(mUrlString, mStuId);
        }
    }

    /**
     * Runs on a background thread. Downloading under a .tmp name keeps the cached path absent
     * until the image is complete, so a bind never decodes a partial file.
     */
    private void downLoadHeadIcon(String url, String id) {
        File targetFile = new File(FilePathManager.getHeadImageCacheDirectory()
                + "/" + id + ".tmp");
        String bitmapPath = NetworkImageLoader.downloadImage(url, targetFile,
                true);
        if (bitmapPath != null) {
            // A non-null return only marks success. The returned path is not used, and the final
            // name is rebuilt from id.
            bitmapPath = FilePathManager.getHeadImageCacheDirectory() + "/" + id;
            File realFile = new File(bitmapPath);
            FileUtils.renameFile(targetFile, realFile, true);
            // The message carries no data. The handler only makes the list rebind its visible
            // rows.
            Message msg = mHandler.obtainMessage(EVENT_DOWNLOAD_OK);
            msg.sendToTarget();
        } else {
            // A null value makes the next bind treat this userId as unknown and start the download
            // again. It is stored on the main thread, after the bind that started the download.
            final String failedId = id;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHeadImageSet.put(failedId, null);
                }
            });
        }
    }

    private class ViewHolder {
        public TextView mNameTextView;
        public TextView mDepartmentTextViewt;
        public TextView mMoodTextView;
        public CircleImageView mHeadImageView;
        public ImageView mSexMark;
    }

    /**
     * Holds the adapter through a weak reference, so queued messages do not keep it reachable. If
     * the adapter has been collected, the message is dropped.
     */
    private static class CustomHandler extends Handler {
        private WeakReference<ClassmateListAdapter> mAdatperRef;

        public CustomHandler(ClassmateListAdapter adapter) {
            mAdatperRef = new WeakReference<ClassmateListAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            ClassmateListAdapter mAdatper = mAdatperRef.get();
            if (mAdatper == null) {
                return;
            }
            if (msg.what == mAdatper.EVENT_DOWNLOAD_OK) {
                mAdatper.notifyDataSetChanged();
            }
        }
    }
}
