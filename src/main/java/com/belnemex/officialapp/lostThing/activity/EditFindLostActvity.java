/*
 * Edits an existing lost-and-found posting: it loads the posting passed as JSON in the intent,
 * lets the user change the text, category, publish type, contact fields and up to nine images,
 * then uploads any new images and sends a modify request. Photos come from the camera, the photo
 * selector or the preview screen and are kept in mPhotoList, with server-side paths held in
 * mUploadImagePaths keyed by the same list positions. Confirm marks pending images, runs
 * UploadThingsImageRunnable on a worker thread, and each per-image result is posted to
 * CustomerHandler and handled on the main thread in handleUploadResult. Once every image reports
 * success, addFindLost starts AddFindLostRunable, whose result either closes the screen after a
 * delay or leaves it in a retry state. mUploading blocks repeat submits and grid taps during a
 * round, while mUuid, mIsRetry and mFailedContent decide whether a resend reuses the previous
 * request id.
 */
package com.belnemex.officialapp.lostThing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.dialog.DeleteDialog.OnConfirmClickListener;
import com.belnemex.officialapp.common.dialog.SelectHeadImageDialog;
import com.belnemex.officialapp.common.dialog.SelectHeadImageDialog.OnLocalPitureListener;
import com.belnemex.officialapp.common.dialog.SelectHeadImageDialog.OnTakePictureListener;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ImagePath;
import com.belnemex.officialapp.common.http.data.ImagePath.ImagePathData;
import com.belnemex.officialapp.common.http.data.JsonData.StringData;
import com.belnemex.officialapp.common.http.data.LostFound;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.ModifyingLostParams;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.FileUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.IntentChecker;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.SdCardUtils;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.framework.ImageDownloader.ImageType;
import com.belnemex.officialapp.lostThing.dialog.PublishTypePicker;
import com.belnemex.officialapp.lostThing.dialog.ThingsTypePicker;
import com.belnemex.officialapp.lostThing.dialog.ThingsTypePicker.OnItemSelectListener;
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.belnemex.officialapp.photoselector.model.PhotoModel.UploadImageState;
import com.belnemex.officialapp.photoselector.ui.PhotoPreviewActivity;
import com.belnemex.officialapp.photoselector.ui.PhotoSelectorActivity;
import com.belnemex.officialapp.schoolbbs.adapter.UploadImageAdatper;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class EditFindLostActvity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the camera, photo selector and preview
     * results apart.
     */
    private final int REQUEST_PHOTO = 1;
    private final int REQUEST_CAMERA = 2;
    private final int REQUEST_PREVIEW = 3;
    public static final String KEY_FOUND_LOST_DATA = "foundlostData";
    
    /**
     * Message what codes posted by the two worker runnables and dispatched in
     * CustomerHandler.handleMessage.
     */
    private final int EVENT_ADD_THINGS_OK = 1;
    private final int EVENT_ADD_THINGS_ERROR = 2;
    private final int EVENT_UPLOAD_IMAGE_OK = 3;
    private final int EVENT_UPLOAD_IMAGE_ERROR = 4;
    /**
     * Milliseconds between a successful save and finish(); the success toast stays up until
     * finish() cancels it.
     */
    private final int DEALY_FINISH = 2000;
    /**
     * Cap shared by the adapter, the selector's maxCount and onItemClick; at nine photos the last
     * grid cell opens the preview instead of the add dialog.
     */
    private final int MAX_IMAGE_NUMBER = 9;
    /**
     * Only used for the remaining-character counter: 150 typed characters show -10, and nothing
     * here truncates the input.
     */
    private final int MAX_TEXT_LENGTH = 140;
    /**
     * Category code used until initData replaces it with the posting's own code.
     */
    private final String UNKOWN_CODE = "01";

    private List<PhotoModel> mPhotoList;
    private UploadImageAdatper mAdatper;
    private ImageView mBack;
    private ImageView mConfrim;
    private DeleteDialog mChoiceDialog;
    private GridView mImageGrid;
    private EditText mThingsEdit;
    private SelectHeadImageDialog mHeadImageDialog;
    /**
     * Temp file that the current camera capture is written to.
     */
    private String mTempPhotoPath = new StringBuilder(String.valueOf(FilePathManager.getTempDirectory()))
            .append("/tempPhoto.jpg").toString();
    /**
     * Server paths keyed by position in mPhotoList; a key exists only for an image uploaded
     * successfully, so it must be remapped whenever the list changes order.
     */
    private SparseArray<String> mUploadImagePaths;
    /**
     * Created during construction on the main thread, so messages from the worker threads are
     * handled on the UI thread.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);
    private TextView mWorldLimted;
    private RelativeLayout mThingsTypeLayout;
    private TextView mThingsTypeView;
    private RelativeLayout mPublishTypeLayout;
    private TextView mPublishTypeView;
    private ThingsTypePicker mThingsPicker;
    private PublishTypePicker mPulishPicker;
    private LostFound mLostFound;
    private EditText mContactNameView;
    private EditText mContactNumberView;
    private String mUuid;
    /**
     * True from confirm until a round ends with empty content, an image failure or a publish
     * failure; after success it stays true until the activity closes.
     */
    private boolean mUploading;
    /**
     * Index into R.array.publish_type_list, sent as the posting type and returned to the caller as
     * publishType.
     */
    private int mPublishType;
    private String mThingTypeCode = UNKOWN_CODE;
    /**
     * Set after a failed publish; cleared whenever the images change or a publish succeeds, which
     * forces a fresh request id.
     */
    private boolean mIsRetry = false;
    /**
     * Content of the last send, compared against the current text when retrying.
     */
    private String mFailedContent;

    /**
     * Results other than RESULT_OK are ignored, so a cancelled camera capture or selection leaves
     * the list and the temp file untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                handlerTakePhoto();
            } else if (requestCode == REQUEST_PHOTO) {
                // The selector returns only the newly picked photos, which are appended after the
                // existing ones.
                List<PhotoModel> resultData = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                if (resultData.size() > 0) {
                    // Changing the images clears the retry state, so the next send gets a new
                    // request id.
                    mIsRetry = false;
                    mPhotoList.addAll(resultData);
                    mAdatper.refreshData(mPhotoList);
                }
            } else if (requestCode == REQUEST_PREVIEW) {
                List<PhotoModel> resultData = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                // When the preview returns the same set, the current order and stored server paths
                // are kept as they are.
                if (!isSame(mPhotoList, resultData)) {
                    // Each surviving photo carries its server path to its new index, found with
                    // indexOf; old [A,B,C] with paths {0:a,1:b,2:c} and returned [A,C] become
                    // {0:a,1:c}.
                    SparseArray<String> uploadImagePaths = new SparseArray<String>();
                    for (int i = 0; i < resultData.size(); i++) {
                        int oldPos = mPhotoList.indexOf(resultData.get(i));
                        if (oldPos >= 0 && mUploadImagePaths.get(oldPos) != null) {
                            uploadImagePaths.put(i, mUploadImagePaths.get(oldPos));
                        }
                    }
                    mUploadImagePaths = uploadImagePaths;
                    mPhotoList = resultData;
                    mAdatper.refreshData(mPhotoList);
                    mIsRetry = false;
                }
            }
        }
    }

    /**
     * Compares the lists as sets: same size and every compared element contained in the first
     * list; order is ignored and null on either side gives false. Duplicates are not counted, so
     * [A,B] against compared [A,A] returns true, while [A,A] against [A,B] returns false.
     */
    private boolean isSame(List<PhotoModel> photoModelList,
            List<PhotoModel> comparedList) {
        boolean same = false;
        if (photoModelList != null && comparedList != null) {
            if (photoModelList.size() == comparedList.size()) {
                same = true;
                for (PhotoModel comparedPhotoModel : comparedList) {
                    if (!photoModelList.contains(comparedPhotoModel)) {
                        same = false;
                        break;
                    }
                }
            }
        }
        return same;
    }

    /**
     * Every exit path, including the give-up dialog and the post-success timer, goes through here,
     * so a pending toast is cancelled and the keyboard hidden.
     */
    @Override
    public void finish() {
        ToastUtils.cancelToast();
        SoftKeyboardUtils.hideSystemKeyBoard(this, mThingsEdit);
        super.finish();
    }

    /**
     * Order matters: initView creates the views, lists and dialogs that initData fills and
     * initListener wires up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initListener();
    }

    /**
     * Back does not leave directly; it opens the give-up dialog, whose confirm calls finish().
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean hanlde = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            hanlde = true;
            mChoiceDialog.show();
        } else {
            hanlde = super.onKeyDown(keyCode, event);
        }
        return hanlde;
    }

    private void initView() {
        // The adapter is given its maximum before any data so its add cell reflects the nine-image
        // cap.
        setContentView(R.layout.swzl_activity_publish);
        mImageGrid = (GridView) findViewById(R.id.Image_list);
        mAdatper = new UploadImageAdatper(this);
        mImageGrid.setAdapter(mAdatper);
        mAdatper.setMaxImageCount(MAX_IMAGE_NUMBER);
        
        mBack = (ImageView) findViewById(R.id.back_image);
        mConfrim = (ImageView) findViewById(R.id.confirm_image);
        mThingsEdit = (EditText) findViewById(R.id.publish_edit_view);
        mWorldLimted = (TextView) findViewById(R.id.publish_word_limted);
        mThingsTypeLayout = (RelativeLayout) findViewById(R.id.thisgs_type_layout);
        mThingsTypeView = (TextView) findViewById(R.id.tv_type);
        mContactNameView = (EditText) findViewById(R.id.tv_contact_people);
        mContactNumberView = (EditText) findViewById(R.id.tv_contact_number);
        mPublishTypeLayout = (RelativeLayout) findViewById(R.id.publish_type_layout);
        mPublishTypeView = (TextView) findViewById(R.id.tv_publish_type);

        // Both collections are created here, before initData adds the existing images to them.
        mPhotoList = new ArrayList<PhotoModel>();
        mUploadImagePaths = new SparseArray<String>();
        mHeadImageDialog = new SelectHeadImageDialog(this);
        mChoiceDialog = new DeleteDialog(this);
        mChoiceDialog.setMessage(R.string.give_up_edit);
        mThingsPicker = new ThingsTypePicker(this);
        mPulishPicker = new PublishTypePicker(this);
    }

    private void initData() {
        // Requires the KEY_FOUND_LOST_DATA extra holding the posting as JSON.
        String lostFoundData = getIntent().getExtras().getString(KEY_FOUND_LOST_DATA);
        mLostFound = GsonUtils.parseJson(lostFoundData, LostFound.class);
        String[] publishType = getResources().getStringArray(R.array.publish_type_list);
        // A lostType outside the publish_type_list array throws, and the screen then falls back to
        // type 0 with the find_things label.
        try {
            mPublishType = mLostFound.lostType;
            mPublishTypeView.setText(publishType[mPublishType]);
        } catch (Exception e) {
            mPublishType = 0;
            mPublishTypeView.setText(getString(R.string.find_things));
        }
        mThingsEdit.setText(mLostFound.content);
        mThingsTypeView.setText(mLostFound.categoryName);
        mContactNameView.setText(StringUtils.getLegalString(mLostFound.contactName));
        mContactNumberView.setText(StringUtils.getLegalString(mLostFound.contactPhone));
        // Existing images are marked Success with their server path at the same index, so an
        // unchanged posting is re-sent with the same paths and nothing is uploaded; the local file
        // path is derived from each image URL.
        for (int i = 0; i < mLostFound.images.size(); i++) {
            String imagePath = FilePathManager.getLocalImgPath(mLostFound.images.get(i).imageUrl,
                    ImageType.TOPIC_IMAGE);
            PhotoModel photoModel = new PhotoModel();
            photoModel.setOriginalPath(imagePath);
            photoModel.setUploadState(UploadImageState.Success);
            mPhotoList.add(photoModel);
            mUploadImagePaths.put(i, mLostFound.images.get(i).imagePath);
        }
        mAdatper.refreshData(mPhotoList);
        // Keeps the posting's category unless the user picks a new one in the picker.
        mThingTypeCode = mLostFound.categoryCode;
    }

    private void initListener() {
        ClickListener listener = new ClickListener();
        mBack.setOnClickListener(listener);
        mConfrim.setOnClickListener(listener);
        mThingsTypeLayout.setOnClickListener(listener);
        mPublishTypeLayout.setOnClickListener(listener);
        mThingsEdit.addTextChangedListener(new TextWatcher());
        mHeadImageDialog.setOnTakePictureClickListener(new TakePictureListener());
        mHeadImageDialog.setOnLocalPitureClickListener(new LocalPictureListener());
        mImageGrid.setOnItemClickListener(new ItemClickListener());
        mChoiceDialog.setOnConfirmClikListener(new ChoiceListener());
        mThingsPicker.setOnItemSelectListener(new ThingsItemSelectorListener());
        mPulishPicker.setOnItemSelectListener(new PublishItemSelectorListener());
    }

    /**
     * With no SD card a toast is shown; with no app able to handle the capture intent nothing
     * happens.
     */
    private void takePhoto() {
        if (!SdCardUtils.exist()) {
            Toast.makeText(this, R.string.tip_no_sdcard, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (IntentChecker.isAvailable(this, intent)) {
                // The camera writes to the fixed temp file that handlerTakePhoto then moves to its
                // own file and adds to the list.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTempPhotoPath)));
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }
    }

    /**
     * Moving the capture to a UUID-named file frees the fixed temp path, so the next capture does
     * not overwrite an earlier photo.
     */
    private void handlerTakePhoto() {
        mIsRetry = false;
        PhotoModel photoModel = new PhotoModel();
        String photoPath = FilePathManager.getTempDirectory() + "/"
                + UUID.randomUUID().toString() + ".jpg";
        FileUtils.renameFile(new File(mTempPhotoPath), new File(photoPath), true);
        photoModel.setOriginalPath(photoPath);
        mPhotoList.add(photoModel);
        mAdatper.refreshData(mPhotoList);
    }

    /**
     * Without a network only a toast is shown and mUploading stays false, so confirm can be
     * pressed again.
     */
    private void addThings() {
        SoftKeyboardUtils.hideSystemKeyBoard(this, mThingsEdit);
        if (NetworkUtils.isConnectivityActive(this)) {
            mUploading = true;
            // Every image not yet uploaded, whether new or failed before, is set to Upload, so
            // uploadImageFailed treats the round as running until each one reports back.
            for (PhotoModel photoModel : mPhotoList) {
                if (photoModel.getUploadState() != UploadImageState.Success) {
                    photoModel.setUploadState(UploadImageState.Upload);
                }
            }
            mAdatper.refreshData(mPhotoList);
            // With no images, or with every image already uploaded, the upload step is skipped and
            // the posting is sent directly.
            if (uploadAllImageSuccess()) {
                addFindLost();
            } else {
                uploadImage();
            }
        } else {
            ToastUtils.showToast(this, R.string.no_connect_net);
        }
    }

    /**
     * msg.obj is null when the response was null and otherwise the boxed server result code;
     * setting mIsRetry lets the next confirm reuse mUuid if the content is unchanged.
     */
    private void hanlderPublishFailed(Object resultCode) {
        mUploading = false;
        mIsRetry = true;
        if (resultCode == null) {
            ToastUtils.showToast(this, R.string.add_topic_failed);
        } else if ((Integer) resultCode == RequestResult.RESULT_ILLEGAL_KEYWORD){
            ToastUtils.showToast(this, R.string.illegal_keywords);
        } else {
            ToastUtils.showToast(this, R.string.add_topic_failed);
        }
    }

    /**
     * Returns true for an empty list, which is what lets a posting without images go straight to
     * publishing.
     */
    private boolean uploadAllImageSuccess() {
        boolean allSuccess = true;
        for (PhotoModel photoModel : mPhotoList) {
            if (photoModel.getUploadState() != UploadImageState.Success) {
                allSuccess = false;
                break;
            }
        }
        return allSuccess;
    }

    /**
     * True only when no image is still Wait or Upload and at least one is not Success, meaning the
     * round has finished with failures. States [Success, Failed, Upload] give false; once the
     * third reports Success, [Success, Failed, Success] give true.
     */
    private boolean uploadImageFailed() {
        boolean failed = false;
        for (PhotoModel photoModel : mPhotoList) {
            if (photoModel.getUploadState() == UploadImageState.Wait
                    || photoModel.getUploadState() == UploadImageState.Upload) {
                return false;
            }
        }
        if (!uploadAllImageSuccess()) {
            failed = true;
        }
        return failed;
    }

    /**
     * Runs the uploads off the UI thread; each result comes back as one message through mHandler.
     */
    private void uploadImage() {
        ToastUtils.showToast(this, R.string.uploading_image);
        Thread thread = new Thread(new UploadThingsImageRunnable());
        thread.start();
    }
    
    private void addFindLost() {
        String thingsContent = mThingsEdit.getText().toString();
        // The adapter's last cell is treated as the add cell, as in onItemClick, so count minus
        // one is taken as the photo count; empty text with no photos ends the round with a toast.
        if (StringUtils.isNullOrEmpty(thingsContent) && mAdatper.getCount() - 1 <= 0) {
            ToastUtils.showToast(this, R.string.content_null);
            mUploading = false;
        } else {
            // a retry keeps the previous request id only while the content is unchanged
            if (StringUtils.isNullOrEmpty(mUuid) || !mIsRetry) {
                mIsRetry = false;
                mUuid = UUID.randomUUID().toString();
            }
            // Example: a first send with id X fails for content abc; resending abc keeps X with
            // retry true, while editing to abcd makes a new id Y and sends retry false.
            if (mIsRetry && !thingsContent.equals(mFailedContent)) {
                mIsRetry = false;
                mUuid = UUID.randomUUID().toString();
            }
            Thread thread = new Thread(new AddFindLostRunable(thingsContent));
            thread.start();
            // Stored on every send, but only compared when the next send is a retry.
            mFailedContent = thingsContent;
        }
    }
    
    /**
     * Holds the activity through a weak reference, so queued messages do not keep a closed
     * activity alive; messages arriving after it is collected are dropped.
     */
    private static class CustomerHandler extends Handler {

        private WeakReference<EditFindLostActvity> mActivity;

        public CustomerHandler(EditFindLostActvity activity) {
            mActivity = new WeakReference<EditFindLostActvity>(activity);
        }

        /**
         * For upload events arg1 is the photo's list position and obj the ImagePath; for a failed
         * publish obj is the result code or null.
         */
        public void handleMessage(Message msg) {
            EditFindLostActvity activity = mActivity.get();
            if (activity != null) {
                if (msg.what == activity.EVENT_ADD_THINGS_OK) {
                    activity.hanlderAddThings();
                    ToastUtils.showToast(activity, R.string.add_topic_success);
                } else if (msg.what == activity.EVENT_UPLOAD_IMAGE_OK) {
                    activity.handleUploadResult(true, (ImagePath) msg.obj, msg.arg1);
                } else if (msg.what == activity.EVENT_ADD_THINGS_ERROR) {
                    activity.hanlderPublishFailed(msg.obj);
                } else if (msg.what == activity.EVENT_UPLOAD_IMAGE_ERROR) {
                    activity.handleUploadResult(false, (ImagePath) msg.obj, msg.arg1);
                }
            }
        }
    }

    /**
     * The timer fires once after DEALY_FINISH, cancels itself, returns publishType with RESULT_OK
     * and closes; mUploading stays true, so confirm cannot send again meanwhile.
     */
    private void hanlderAddThings() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                timer.cancel();
                Intent intent = new Intent();
                intent.putExtra("publishType", mPublishType);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }, DEALY_FINISH);
        mIsRetry = false;
    }

    /**
     * Handles one image's result at a time; the round continues until uploadAllImageSuccess starts
     * the publish or uploadImageFailed ends it, and otherwise it waits for more messages.
     */
    private void handleUploadResult(boolean successful, ImagePath uploadImage, int potision) {
        if (successful) {
            mPhotoList.get(potision).setUploadState(UploadImageState.Success);
            mAdatper.refreshData(mPhotoList);
            
            // The compressed copy is moved to the cache path for the returned URL, the same path
            // initData builds for existing images.
            String oldPath = uploadImage.localPath;
            String newPath = FilePathManager.getLocalImgPath(uploadImage.imageUrl,
                    ImageType.TOPIC_IMAGE);
            FileUtils.renameFile(new File(oldPath), new File(newPath), true);
            
            // Records the server path at this image's position so AddFindLostRunable includes it.
            mUploadImagePaths.put(potision, uploadImage.imagePath);
            mAdatper.refreshData(mPhotoList);
            if (uploadAllImageSuccess()) {
                ToastUtils.showToast(this, R.string.uploading_success);
                addFindLost();
            } else if (uploadImageFailed()) {
                ToastUtils.showToast(this, R.string.image_upload_failed);
                mUploading = false;
            }
        } else {
            // localPath is null when compression failed, since the worker then posts an empty
            // ImagePath; otherwise the compressed copy is deleted.
            if (uploadImage.localPath != null) {
                FileUtils.deleteFile(new File(uploadImage.localPath));
            }
            mPhotoList.get(potision).setUploadState(UploadImageState.Failed);
            mAdatper.refreshData(mPhotoList);
            if (uploadImageFailed()) {
                ToastUtils.showToast(this, R.string.image_upload_failed);
                mUploading = false;
            }
        }
    }

    /**
     * Works through the list in order, skipping images already marked Success, and posts one
     * message per remaining image with its index in arg1, so handleUploadResult sees every image
     * that was set to Upload.
     */
    private class UploadThingsImageRunnable implements Runnable {
        @Override
        public void run() {

            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(EditFindLostActvity.this);
            for (int i = 0; i < mPhotoList.size(); i++) {
                if (mPhotoList.get(i).getUploadState() != UploadImageState.Success) {
                    // Each upload sends a JPEG copy scaled to Constants.IMAGE_MAX_SIZE on both
                    // sides rather than the original file.
                    String smallImagePath = ImageLoader.generateSmallImage(mPhotoList.get(i)
                            .getOriginalPath(), Constants.IMAGE_MAX_SIZE, Constants.IMAGE_MAX_SIZE, CompressFormat.JPEG);
                    Message msg;
                    // If the small copy cannot be made, the image is reported failed without any
                    // upload attempt.
                    if (smallImagePath == null) {
                        msg = mHandler.obtainMessage(EVENT_UPLOAD_IMAGE_ERROR, i, 0, new ImagePath());
                        msg.sendToTarget();
                        continue;
                    }
                    
                    ImagePathData response = client.uploadTopicImage(smallImagePath);
                    if (response != null && response.mResultCode == RequestResult.RESULT_OK) {
                        ImagePath imagePath = response.mData;
                        // The compressed file path is attached so the main thread can rename it on
                        // success or delete it on failure.
                        imagePath.localPath = smallImagePath;
                        msg = mHandler.obtainMessage(EVENT_UPLOAD_IMAGE_OK, i, 0, response.mData);
                    } else {
                        ImagePath imagePath = new ImagePath();
                        imagePath.localPath = smallImagePath;
                        msg = mHandler.obtainMessage(EVENT_UPLOAD_IMAGE_ERROR, i, 0, imagePath);
                    }
                    msg.sendToTarget();
                }
            }
        }
    }

    /**
     * Sends the edited posting with the content captured when addFindLost started, reading the
     * contact fields and shared state at the time it runs.
     */
    private class AddFindLostRunable implements Runnable {

        private String mContent;

        public AddFindLostRunable(String content) {
            mContent = content;
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(EditFindLostActvity.this);
            Message msg;
            ArrayList<String> uploadImages = new ArrayList<String>();
            // Collects stored server paths in photo order, reading keys 0 to size()-1 and skipping
            // any without an entry.
            int size = mUploadImagePaths.size();
            for (int pos = 0; pos < size; pos++) {
                String path = mUploadImagePaths.get(pos, null);
                if (path != null) {
                    uploadImages.add(path);
                }
            }
            ModifyingLostParams params = new ModifyingLostParams();
            params.setContent(mContent);
            params.setContactName(mContactNameView.getText().toString());
            params.setContactWay(mContactNumberView.getText().toString());
            params.setCategoryCode(mThingTypeCode);
            params.setType(mPublishType);
            params.setCategoryCode(mThingTypeCode);
            // The posting id from the loaded data ties this request to the existing entry.
            params.setId(mLostFound.id);
            params.setImages(uploadImages);
            // Sends the retry flag and request id that addFindLost chose for this send.
            params.setRetry(mIsRetry);
            params.setUniqueId(mUuid);

            StringData response = client.modifyData(params);
            // A null response sends no obj, which hanlderPublishFailed turns into the generic
            // failure toast; a non-OK code is boxed into obj so an illegal-keyword result gets its
            // own message.
            if (response == null) {
                msg = mHandler.obtainMessage(EVENT_ADD_THINGS_ERROR);
            } else if (response.mResultCode != RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_ADD_THINGS_ERROR, response.mResultCode);
            } else {
                msg = mHandler.obtainMessage(EVENT_ADD_THINGS_OK);
            }
            msg.sendToTarget();
        }
    }

    /**
     * The class shares its name with android.text.TextWatcher, hence the fully qualified
     * interface.
     */
    private class TextWatcher implements android.text.TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows characters left out of MAX_TEXT_LENGTH: 100 characters typed show 40.
            mWorldLimted.setText(String.valueOf(MAX_TEXT_LENGTH - s.length()));
        }
    }

    private class ClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.confirm_image:
                // Confirm is ignored while a round is running, so two uploads or publishes never
                // overlap from repeated taps.
                if (!mUploading) {
                    addThings();
                }
                break;
            case R.id.back_image:
                mChoiceDialog.show();
                break;
            case R.id.thisgs_type_layout:
                mThingsPicker.showAtLocation(mThingsTypeLayout, Gravity.CENTER, 0, 0);
                break;
            case R.id.publish_type_layout:
                mPulishPicker.showAtLocation(mThingsTypeLayout, Gravity.CENTER, 0, 0);
                break;
            default:
                break;
            }
        }
    }

    private class TakePictureListener implements OnTakePictureListener {
        @Override
        public void onClick() {
            takePhoto();
        }
    }

    /**
     * Opens the selector limited to the free slots: with six photos maxCount is 3, and single mode
     * is used when exactly one slot is left.
     */
    private class LocalPictureListener implements OnLocalPitureListener {
        @Override
        public void onClick() {
            Intent intent = new Intent(EditFindLostActvity.this, PhotoSelectorActivity.class);
            int selectSize = MAX_IMAGE_NUMBER - mPhotoList.size();
            intent.putExtra("maxCount", selectSize);
            intent.putExtra("single", selectSize == 1);
            startActivityForResult(intent, REQUEST_PHOTO);
        }
    }

    private class ItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View convertView, int potision, long id) {
            // Grid taps do nothing while uploading, since changing the list mid-round would shift
            // the positions that results refer to.
            if (!mUploading) {
                // The last cell opens the add dialog only below the cap; any other cell, including
                // the last one at nine photos, opens the preview at that position.
                if (potision == mAdatper.getCount() - 1 && mPhotoList.size() < MAX_IMAGE_NUMBER) {
                    mHeadImageDialog.show();
                } else {
                    ArrayList<PhotoModel> photoModels = new ArrayList<PhotoModel>();
                    photoModels.addAll(mPhotoList);
                    Intent intent = new Intent(EditFindLostActvity.this,
                            PhotoPreviewActivity.class);
                    // The preview gets the live list as photos and a copy as selectedPhotos; its
                    // result is handled under REQUEST_PREVIEW.
                    intent.putExtra("photos", (Serializable) mPhotoList);
                    intent.putExtra("selectedPhotos", photoModels);
                    intent.putExtra("position", potision);
                    startActivityForResult(intent, REQUEST_PREVIEW);
                }
            }
        }
    }
    
    private class ChoiceListener implements OnConfirmClickListener {
        @Override
        public void Onclick() {
            finish();
        }
    }
    
    private class ThingsItemSelectorListener implements OnItemSelectListener {

        @Override
        public void onSelect(int position, String data) {
            mThingsTypeView.setText(data);
            // Builds the category code from the one-based position, numberToDigit(position + 1,
            // 2), so the first entry passes 1.
            mThingTypeCode = StringUtils.numberToDigit(position + 1, 2);
        }
    }
    
    private class PublishItemSelectorListener implements com.belnemex.officialapp.lostThing.dialog.PublishTypePicker.OnItemSelectListener {

        @Override
        public void onSelect(int position, String data) {
            mPublishTypeView.setText(data);
            // The position is used directly as the publish type, the same index initData reads
            // from publish_type_list.
            mPublishType = position;
        }
    }
    
}
