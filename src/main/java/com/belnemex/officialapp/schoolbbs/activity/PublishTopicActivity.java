/*
 * Lets the user compose a post of up to 140 characters with emoji, an anonymity switch and up to
 * nine pictures taken with the camera or chosen in a picker. On send, every picture not yet marked
 * Success is set to Upload, and one worker thread shrinks and uploads the pictures one at a time.
 * Each result comes back to the main thread as a message through a handler that holds the screen
 * weakly; the handler updates the picture's state and stores its server path in a SparseArray
 * keyed by list position. Only when every picture has succeeded does a second worker submit the
 * text, the anonymity flag, the ordered server paths and a unique id. A failed submit keeps that
 * id for a retry, and a success closes the screen after two seconds with RESULT_OK.
 */
package com.belnemex.officialapp.schoolbbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.dialog.SelectHeadImageDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ImagePath;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.AddingTopicParams;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.FileUtils;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.IntentChecker;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.SdCardUtils;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.belnemex.officialapp.photoselector.model.PhotoModel.UploadImageState;
import com.belnemex.officialapp.photoselector.ui.PhotoPreviewActivity;
import com.belnemex.officialapp.photoselector.ui.PhotoSelectorActivity;
import com.belnemex.officialapp.schoolbbs.adapter.UploadImageAdatper;
import com.belnemex.officialapp.schoolbbs.dialog.SmilePicker;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PublishTopicActivity extends Activity {
    // 网络请求事件
    private final int EVENT_ADD_TOPIC_OK = 1;
    /**
     * Message codes run 1 to 4 so that handleMessage can tell them apart; it reads them through
     * the activity it holds.
     */
    private final int EVENT_ADD_TOPIC_ERROR = EVENT_ADD_TOPIC_OK + 1;
    private final int EVENT_UPLOAD_IMAGE_OK = EVENT_ADD_TOPIC_ERROR + 1;
    private final int EVENT_UPLOAD_IMAGE_ERROR = EVENT_UPLOAD_IMAGE_OK + 1;

    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell the camera,
     * the picker and the preview apart.
     */
    private final int REQUEST_PHOTO = 1;
    private final int REQUEST_CAMERA = 2;
    private final int REQUEST_PREVIEW = 3;

    /**
     * Delay in milliseconds between a successful post and closing the screen, so the success toast
     * can be seen.
     */
    private final int DEALY_FINISH = 2000;
    /**
     * Caps the grid and also the picker, which is only offered the free slots: with 7 pictures it
     * may return at most 2.
     */
    private final int MAX_IMAGE_NUMBER = 9;
    /**
     * Shared by the emoji picker limit and the counter, which shows what is left: 100 characters
     * typed shows 40.
     */
    private final int MAX_TEXT_LENGTH = 140;

    private GridView mImageGrid;
    private EditText mTopicEdit;
    private ImageView mBack;
    private ImageView mConfrim;
    private ImageView mExpression;
    private TextView mWorldLimted;
    private TextView mAnonymousView;
    private DeleteDialog mChoiceDialog;

    private boolean mAnonymous;
    /**
     * True while pictures or the post are in flight; it blocks the send button and grid taps, and
     * is cleared on every failure path and on empty content.
     */
    private boolean mIsUploading;

    private List<PhotoModel> mPhotoList;
    private UploadImageAdatper mAdatper;
    private SelectHeadImageDialog mHeadImageDialog;
    private SmilePicker mPicker;

    private CustomerHandler mHandler;
    /**
     * Server paths of uploaded pictures, keyed by their index in mPhotoList; they must be remapped
     * whenever the list is reordered or shrunk.
     */
    private SparseArray<String> mUploadImagePaths;

    private String mTempPhotoPath;
    /**
     * Id sent with the post; it is kept on a retry of the same content so the server can see it as
     * a resubmission.
     */
    private String mUuid;
    
    /**
     * Text of the last submission, compared on retry to decide whether the old id may be reused.
     */
    private String mFailedContent;
    
    /**
     * Set after a failed submit; reset whenever the pictures change or a post succeeds, which
     * forces a new id.
     */
    private boolean mIsRetry = false;

    /**
     * The handler must exist before any worker thread posts to it. The camera is told to write its
     * picture to this fixed temp path, and handlerTakePhoto moves each picture to its own file.
     */
    public PublishTopicActivity() {
        mHandler = new CustomerHandler(this);
        mTempPhotoPath = FilePathManager.getTempDirectory() + "/tempPhoto.jpg";
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, so a cancelled capture, pick or preview
        // leaves the list and the upload state as they were.
        if (resultCode != RESULT_OK) {
            // 操作失败或用户取消操作
            return;
        }
        // 调用系统摄像头
        if (requestCode == REQUEST_CAMERA) {
            handlerTakePhoto();
        } else if (requestCode == REQUEST_PHOTO) {
            // 选择结束返回
            List<PhotoModel> resultData = (List<PhotoModel>)data.getExtras().getSerializable("photos");
            // New picks are appended after the existing pictures; an empty result changes nothing,
            // not even the retry flag.
            if (resultData.size() > 0) {
                mPhotoList.addAll(resultData);
                mAdatper.refreshData(mPhotoList);
                mIsRetry = false;
            }
        } else if (requestCode == REQUEST_PREVIEW) {
            List<PhotoModel> resultData = (List<PhotoModel>)data.getExtras().getSerializable("photos");
            // The preview may drop or reorder pictures, so the saved server paths are moved to the
            // new indexes. Example: [A,B,C] with A and C uploaded (keys 0 and 2) coming back as
            // [C,A] gives {0: C's path, 1: A's path}, and B is dropped.
            if (!isSame(mPhotoList, resultData)) {
                SparseArray<String> paths = new SparseArray<String>();
                for (int i = 0; i < resultData.size(); i++) {
                    // Matches pictures with indexOf, so it relies on PhotoModel equality; pictures
                    // absent from the old list get no path and are uploaded on the next send.
                    int oldIndex = mPhotoList.indexOf(resultData.get(i));
                    if (oldIndex >= 0 && mUploadImagePaths.get(oldIndex) != null) {
                        paths.put(i, mUploadImagePaths.get(oldIndex));
                    }
                }
                // The map is built from the old list before mPhotoList is replaced, because the
                // old indexes are needed for the lookup.
                mUploadImagePaths = paths;
                mPhotoList = resultData;
                mAdatper.refreshData(mPhotoList);
                mIsRetry = false;
            }
        }
    }

    /**
     * 比较图片是否相同
     * @param photoModelList 列表一
     * @param comparedList 列表二
     * @return true相同
     */
    private boolean isSame(List<PhotoModel> photoModelList, List<PhotoModel> comparedList) {
        // Order is ignored: the lists count as the same when their sizes match and every element
        // of the second is contained in the first, so [A,B] and [B,A] are the same.
        if (photoModelList == null || comparedList == null || photoModelList.size() != comparedList.size()) {
            return false;
        }

        for (PhotoModel photoModel : comparedList) {
            if (!photoModelList.contains(photoModel)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not leave straight away; it opens the discard confirmation, and only its
        // confirm button calls finish.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            mChoiceDialog.show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void finish() {
        // Every exit goes through here, including the delayed close after success, so toasts are
        // cancelled and the keyboard is hidden each time.
        ToastUtils.cancelToast();
        SoftKeyboardUtils.hideSystemKeyBoard(this, mTopicEdit);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    private void initView() {
        setContentView(R.layout.xysb_activity_publish_topic);

        mImageGrid = (GridView) findViewById(R.id.Image_list);
        mAdatper = new UploadImageAdatper(this);
        mImageGrid.setAdapter(mAdatper);
        mAdatper.setMaxImageCount(MAX_IMAGE_NUMBER);
        mBack = (ImageView) findViewById(R.id.back_image);
        mConfrim = (ImageView) findViewById(R.id.confirm_image);
        mAnonymousView = (TextView) findViewById(R.id.anonymous_view);
        mExpression = (ImageView) findViewById(R.id.emoji_image);
        mTopicEdit = (EditText) findViewById(R.id.publish_edit_view);
        mWorldLimted = (TextView) findViewById(R.id.publish_word_limted);

        mPhotoList = new ArrayList<PhotoModel>();
        mUploadImagePaths = new SparseArray<String>();

        mHeadImageDialog = new SelectHeadImageDialog(this);
        // The emoji picker writes into the same edit box and enforces the same 140-character limit
        // as the counter.
        mPicker = new SmilePicker(this, mTopicEdit);
        mPicker.setMaxLenth(MAX_TEXT_LENGTH);
        mChoiceDialog = new DeleteDialog(this);
        mChoiceDialog.setMessage(R.string.give_up_edit);
    }

    private void initListener() {
        ClickListener l = new ClickListener();
        mBack.setOnClickListener(l);
        mConfrim.setOnClickListener(l);
        mAnonymousView.setOnClickListener(l);
        mExpression.setOnClickListener(l);
        mChoiceDialog.setOnConfirmClikListener(new ChoiceListener());
        mTopicEdit.addTextChangedListener(new TextWatcher());
        mHeadImageDialog.setOnTakePictureClickListener(new TakePictureListener());
        mHeadImageDialog.setOnLocalPitureClickListener(new LocalPictureListener());
        mImageGrid.setOnItemClickListener(new ItemClickListener());
    }

    private void handlerTakePhoto() {
        PhotoModel photoModel = new PhotoModel();
        // Each capture is moved from the fixed temp file to a new random name so that the next
        // capture cannot overwrite it.
        String photoPath = FilePathManager.getTempDirectory() + "/" + UUID.randomUUID().toString() + ".jpg";
        FileUtils.renameFile(new File(mTempPhotoPath), new File(photoPath), true);
        photoModel.setOriginalPath(photoPath);
        mPhotoList.add(photoModel);
        mAdatper.refreshData(mPhotoList);
        mIsRetry = false;
    }

    // 匿名开关
    private void swichAnonymous() {
        if (!mAnonymous) {
            mAnonymousView.setSelected(true);
            mAnonymous = true;
        } else {
            mAnonymousView.setSelected(false);
            mAnonymous = false;
        }
    }

    private void takePhoto() {
        if (!SdCardUtils.exist()) {
            Toast.makeText(this, R.string.tip_no_sdcard, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no app can handle the capture intent, nothing happens and no message is shown.
            if (IntentChecker.isAvailable(this, intent)) {
                // "output" is the MediaStore extra-output key, so the camera writes the full
                // picture to the temp file instead of returning a thumbnail.
                intent.putExtra("output",
                        Uri.fromFile(new File(mTempPhotoPath)));
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }
    }

    /***
     * 添加朋友圈
     ***/
    private void addTopic() {
        SoftKeyboardUtils.hideSystemKeyBoard(this, mTopicEdit);
        // When offline, only a toast is shown and mIsUploading stays false, so the user can tap
        // send again.
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        } else {
            mIsUploading = true;
            // 文件加入等待上传队列
            for (PhotoModel photoModel : mPhotoList) {
                // Failed and waiting pictures are queued again, while finished ones keep Success,
                // so a resend uploads only what is still missing.
                if (photoModel.getUploadState() != UploadImageState.Success) {
                    photoModel.setUploadState(UploadImageState.Upload);
                }
            }
            mAdatper.refreshData(mPhotoList);
            // With no pictures the loop finds nothing unfinished, so the text is submitted
            // straight away.
            if (uploadAllImageSuccess()) {
                addTopicContent();
            } else {
                // 上传图片
                uploadImage();
            }
        }
    }

    /**
     * 查看图片是否都已经上传成功
     **/
    private boolean uploadAllImageSuccess() {
        for (PhotoModel photoModel : mPhotoList) {
            if (photoModel.getUploadState() != UploadImageState.Success) {
                return false;
            }
        }
        return true;
    }

    /***
     * 查看图片是否都上传完毕，对上传结果进行处理
     ***/
    private boolean uploadImageFailed() {
        // True only when the batch has finished with at least one failure. Examples: [Success,
        // Failed] gives true, [Success, Upload] gives false because a result is still pending, and
        // all Success gives false.
        for (PhotoModel photoModel : mPhotoList) {
            if (photoModel.getUploadState() == UploadImageState.Wait
                    || photoModel.getUploadState() == UploadImageState.Upload) {
                return false;
            }
        }
        if (!uploadAllImageSuccess()) {
            return true;
        }
        return false;
    }

    private void uploadImage() {
        ToastUtils.showToast(this, R.string.uploading_image);
        Thread thread = new Thread(new UploadTopicImageRunnable());
        thread.start();
    }

    private void addTopicContent() {
        String topicContent = mTopicEdit.getText().toString();
        // 朋友圈内容
        if (StringUtils.isNullOrEmpty(topicContent)
                && mAdatper.getCount() - 1 <= 0) {
            ToastUtils.showToast(this, R.string.content_null);
            mIsUploading = false;
        } else {
            // 生成唯一的标识
            if (StringUtils.isNullOrEmpty(mUuid) || !mIsRetry) {
                mIsRetry = false;
                mUuid = UUID.randomUUID().toString();
            }
            // A retry with edited text counts as a new post: if "hi" failed and the user now sends
            // "hello", a new id is made.
            if (mIsRetry && !topicContent.equals(mFailedContent)) {
                mIsRetry = false;
                mUuid = UUID.randomUUID().toString();
            }
            // 添加新朋友圈
            Thread thread = new Thread(new AddTopicRunable(topicContent));
            thread.start();
            // Recorded when the request starts, so a later failure is compared against the text
            // that was actually sent.
            mFailedContent = topicContent;
        }
    }

    /**
     *添加朋友圈请求失败后的处理
     */
    private void handlelAddTopicFailed(Object data) {
        // Failure clears the in-flight flag and marks the next submit as a retry; data is the
        // boxed server result code, or null when there was no response, which shows the generic
        // failure toast.
        mIsUploading = false;
        mIsRetry = true;
            if (data != null
                    && (int) data == RequestResult.RESULT_ILLEGAL_KEYWORD) {
            ToastUtils.showToast(PublishTopicActivity.this,
                    R.string.illegal_keywords);
        } else {
            ToastUtils.showToast(PublishTopicActivity.this,
                    R.string.add_topic_failed);
        }
    }

    /**
     * Runs on the main thread for each picture result; potision is the index the worker sent in
     * arg1.
     */
    private void handleUploadResult(boolean successful, ImagePath uploadImage,
            int potision) {
        if (successful) {
            // 图片上传成功
            mPhotoList.get(potision).setUploadState(UploadImageState.Success);
            mAdatper.refreshData(mPhotoList);
            // 将文件放入图片状态文件夹
            String oldPath = uploadImage.localPath;
            String newPath = FilePathManager.getLocalImgPath(uploadImage.imageUrl, ImageDownloader.ImageType.TOPIC_IMAGE);
            // The shrunken upload copy is moved to the local path derived from the returned image
            // URL, for the topic image type.
            FileUtils.renameFile(new File(oldPath), new File(newPath), true);
            mUploadImagePaths.put(potision, uploadImage.imagePath);
            mAdatper.refreshData(mPhotoList);
            // 此次修改图片全部上传成功后，才上传朋友圈
            if (uploadAllImageSuccess()) {
                ToastUtils.showToast(PublishTopicActivity.this,
                        R.string.uploading_success);
                addTopicContent();
            } else if (uploadImageFailed()) {
                ToastUtils.showToast(PublishTopicActivity.this,
                        R.string.image_upload_failed);
                mIsUploading = false;
            }
        } else {
            // 图片上传失败
            if (uploadImage.localPath != null) {
                FileUtils.deleteFile(new File(uploadImage.localPath));
            }
            mPhotoList.get(potision).setUploadState(UploadImageState.Failed);
            mAdatper.refreshData(mPhotoList);
            if (uploadImageFailed()) {
                ToastUtils.showToast(PublishTopicActivity.this,
                        R.string.image_upload_failed);
                mIsUploading = false;
            }
        }
    }

    /**
     * 上传朋友圈
     */
    private class AddTopicRunable implements Runnable {
        private String mContent;

        public AddTopicRunable(String content) {
            super();
            mContent = content;
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory
                    .buildSynHttpClient(PublishTopicActivity.this);

            ArrayList<String> uploadImages = new ArrayList<String>();
            int size = mUploadImagePaths.size();
            // Walks keys 0 to size-1 and adds each non-null path, so the list follows picture
            // order.
            for (int i = 0; i < size; i++) {
                String path = mUploadImagePaths.get(i, null);
                if (path != null) {
                    uploadImages.add(path);
                }
            }

            AddingTopicParams params = new AddingTopicParams();
            params.setContent(mContent);
            params.setAnonym(mAnonymous);
            params.setSortRule(uploadImages);
            // 记录是否为重试提交
            params.setRetry(mIsRetry);
            params.setUniqueId(mUuid);
            JsonData.StringData response = client.addTopic(params);
            Message msg;
            if (response == null) {
                msg = mHandler.obtainMessage(EVENT_ADD_TOPIC_ERROR);
            } else if (response.mResultCode != RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_ADD_TOPIC_ERROR,
                        response.mResultCode);
            } else {
                msg = mHandler.obtainMessage(EVENT_ADD_TOPIC_OK);
            }
            msg.sendToTarget();
        }
    }

    /***
     * 上传Runable
     ***/
    private class UploadTopicImageRunnable implements Runnable {
        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory
                    .buildSynHttpClient(PublishTopicActivity.this);
            // Uploads one picture at a time and sends one message per attempt, with the picture
            // index in arg1; pictures already marked Success are skipped.
            for (int i = 0; i < mPhotoList.size(); i++) {
                if (mPhotoList.get(i).getUploadState() != UploadImageState.Success) {
                    // Shrinks the picture to at most Constants.IMAGE_MAX_SIZE on each side as
                    // JPEG; a null path sends an empty ImagePath, so the failure handler has no
                    // file to delete.
                    String smallImagePath = ImageLoader.generateSmallImage(
                            mPhotoList.get(i).getOriginalPath(), Constants.IMAGE_MAX_SIZE, Constants.IMAGE_MAX_SIZE,
                            Bitmap.CompressFormat.JPEG);
                    if (smallImagePath == null) {
                        Message msg = mHandler.obtainMessage(
                                EVENT_UPLOAD_IMAGE_ERROR, i, 0,
                                new ImagePath());
                        msg.sendToTarget();
                    } else {
                        ImagePath.ImagePathData response = client.uploadTopicImage(smallImagePath);
                        Message msg;
                        if (response == null || response.mResultCode != RequestResult.RESULT_OK) {
                            ImagePath imagePath = new ImagePath();
                            // Keeps the shrunken file's path on failure so the handler can delete
                            // it.
                            imagePath.localPath = smallImagePath;
                            msg = mHandler.obtainMessage(EVENT_UPLOAD_IMAGE_ERROR, i, 0, imagePath);
                        } else {
                            // The local path goes with the server data so the success handler can
                            // move the file.
                            response.mData.localPath = smallImagePath;
                            msg = mHandler.obtainMessage(EVENT_UPLOAD_IMAGE_OK, i, 0, response.mData);
                        }
                        msg.sendToTarget();
                    }
                }
            }
        }
    }

    //
    // 点击事件监听器
    //
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.back_image:// 返回按钮
                mChoiceDialog.show();
                break;
            case R.id.confirm_image:// 发送朋友圈按钮
                // Send is ignored while a batch or post is in flight, which stops a second worker
                // from starting.
                if (!mIsUploading) {
                    addTopic();
                }
                break;
            case R.id.emoji_image:// 表情
                // Shows the emoji picker at the bottom of the screen and hides the keyboard so
                // they do not overlap.
                mPicker.showAtLocation(mTopicEdit, Gravity.BOTTOM, 0, 0);
                SoftKeyboardUtils.hideSystemKeyBoard(PublishTopicActivity.this,
                        mTopicEdit);
                break;
            case R.id.anonymous_view:// 匿名开关
                swichAnonymous();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Static, holding the screen only weakly, so queued messages do not keep a closed screen
     * alive; messages that arrive after it has been collected are dropped.
     */
    private static class CustomerHandler extends Handler {
        private WeakReference<PublishTopicActivity> mActivity;

        public CustomerHandler(PublishTopicActivity activity) {
            mActivity = new WeakReference<PublishTopicActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PublishTopicActivity activity = mActivity.get();
            if (activity != null) {
                // 添加朋友圈正常返回
                if (msg.what == activity.EVENT_ADD_TOPIC_OK) {
                    activity.hanlderAddTopic();
                    ToastUtils.showToast(activity,
                            R.string.add_topic_success);
                } else if (msg.what == activity.EVENT_UPLOAD_IMAGE_OK) {
                    activity.handleUploadResult(true, (ImagePath) msg.obj,
                            msg.arg1);
                } else if (msg.what == activity.EVENT_ADD_TOPIC_ERROR) {
                    activity.handlelAddTopicFailed(msg.obj);
                } else if (msg.what == activity.EVENT_UPLOAD_IMAGE_ERROR) {
                    activity.handleUploadResult(false, (ImagePath) msg.obj,
                            msg.arg1);
                }

            }
        }
    }

    /**
     * 撤销按钮处理
     */
    private class ChoiceListener implements DeleteDialog.OnConfirmClickListener {
        @Override
        public void Onclick() {
            finish();
        }
    }

    /**
     * 添加朋友圈成功
     */
    public void hanlderAddTopic() {
        // The task runs on the Timer's own thread after DEALY_FINISH ms; it cancels the timer so
        // the thread ends, then sets RESULT_OK and closes.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                setResult(RESULT_OK);
                PublishTopicActivity.this.finish();
            }
        };
        timer.schedule(task, DEALY_FINISH);
        mIsRetry = false;
    }

    /**
     * 文本框变化监听根据输入实时更改剩余字符
     */
    private class TextWatcher implements android.text.TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Shows the characters left from the current length, recomputed after every edit,
            // including emoji inserted by the picker.
            mWorldLimted.setText(String.valueOf(MAX_TEXT_LENGTH
                    - editable.length()));
        }
    }

    // ImageGrid点击监听器（点击添加图片）
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Grid taps are ignored during upload so the list and the index-keyed paths cannot
            // change while results arrive.
            if (!mIsUploading) {
                // 判断点是否是添加按钮
                if (position == mAdatper.getCount() - 1
                        && mPhotoList.size() < MAX_IMAGE_NUMBER) {
                    // 显示alertDiailog选择拍照还是从相册中选取
                    mHeadImageDialog.show();
                } else {
                    ArrayList<PhotoModel> photoModels = new ArrayList<PhotoModel>();
                    photoModels.addAll(mPhotoList);
                    Intent intent = new Intent(PublishTopicActivity.this,
                            PhotoPreviewActivity.class);
                    // The preview gets the live list as "photos", a copy as "selectedPhotos" and
                    // the tapped position; its edited list comes back under REQUEST_PREVIEW.
                    intent.putExtra("photos", (Serializable) mPhotoList);
                    intent.putExtra("selectedPhotos", photoModels);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, REQUEST_PREVIEW);
                }
            }
        }
    }

    // 拍照按钮监听器
    private class TakePictureListener implements
            SelectHeadImageDialog.OnTakePictureListener {
        @Override
        public void onClick() {
            takePhoto();
        }
    }

    // 本地相片按钮监听器
    private class LocalPictureListener implements
            SelectHeadImageDialog.OnLocalPitureListener {
        @Override
        public void onClick() {
            Intent intent = new Intent(PublishTopicActivity.this,
                    PhotoSelectorActivity.class);
            // The picker is limited to the free slots; with 8 pictures the count is 1 and single
            // mode is turned on.
            int selectSize = MAX_IMAGE_NUMBER - mPhotoList.size();
            intent.putExtra("maxCount", selectSize);
            intent.putExtra("single", selectSize == 1 ? true : false);
            startActivityForResult(intent, REQUEST_PHOTO);
        }
    }
}
