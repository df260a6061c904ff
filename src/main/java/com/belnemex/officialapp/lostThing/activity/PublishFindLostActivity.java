/*
 * Lets the user compose a lost-or-found post with text, a category, a publish type, contact
 * details and up to nine photos, then submits it to the server. Photos come from the camera or the
 * photo selector, and the preview screen may replace the whole list. Each PhotoModel carries its
 * own upload state. On confirm, photos not yet uploaded are compressed and sent on a background
 * thread, and each result is posted to CustomerHandler, which updates the states on the UI thread.
 * Once every photo reports Success, the post itself goes out on another thread; mUuid and mIsRetry
 * survive failed attempts so an unchanged resubmission reuses the same id.
 */
package com.belnemex.officialapp.lostThing.activity;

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
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.AddingLostParams;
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
import com.belnemex.officialapp.lostThing.dialog.PublishTypePicker;
import com.belnemex.officialapp.lostThing.dialog.ThingsTypePicker;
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

public class PublishFindLostActivity extends Activity {

	/**
	 * Request codes that tell the camera, photo selector and preview results apart in
	 * onActivityResult.
	 */
	private final int REQUEST_PHOTO = 1;
	private final int REQUEST_CAMERA = 2;
	private final int REQUEST_PREVIEW = 3;
	private ImageView mBack;
	private ImageView mConfrim;
	private EditText mThingsEdit;
	private TextView mWorldLimted;
	private RelativeLayout mThingsTypeLayout;
	private TextView mThingsTypeView;
	private RelativeLayout mPublishTypeLayout;
	private TextView mPublishTypeView;	
	private GridView mImageGrid;
	private UploadImageAdatper mAdatper;
	private SelectHeadImageDialog mHeadImageDialog;
	/**
	 * Server-side paths of uploaded photos, keyed by the photo's index in mPhotoList; filled as
	 * uploads succeed and read when the post is built.
	 */
	private SparseArray<String> mUploadImagePaths;
	private EditText mContactNameView;
	private EditText mContactNumberview;
	private List<PhotoModel> mPhotoList;
	private DeleteDialog mChoiceDialog;
	private ThingsTypePicker mThingsPicker;
	private PublishTypePicker mPulishPicker;
	/**
	 * Created during field initialisation, so it binds to the looper of the thread constructing
	 * the activity, which for an Activity is the main thread.
	 */
	private CustomerHandler mHandler = new CustomerHandler(this);
	/**
	 * True from confirm until an upload failure, a publish failure or empty content; while set,
	 * confirm and grid clicks are ignored. It stays true after a successful publish until the
	 * delayed finish.
	 */
	private boolean mUploading;
	/**
	 * Index into R.array.publish_type_list; read from the launching intent, changed by the picker,
	 * sent with the post and returned as the result.
	 */
	private int mPublishType;
	private final int EVENT_ADD_THINGS_OK = 1;
	private final int EVENT_ADD_THINGS_ERROR = 2;
	private final int EVENT_UPLOAD_IMAGE_OK = 3;
	private final int EVENT_UPLOAD_IMAGE_ERROR = 4;
	private final int DEALY_FINISH = 2000;
	private final int MAX_IMAGE_NUMBER = 9;
	private final int MAX_TEXT_LENGTH = 140;
	private final String UNKOWN_CODE = "01";
	public static final String KEY_PUBLISH_TYPE = "publishType";
	/**
	 * Set only after a publish failure; cleared when the photo list changes, when a fresh id is
	 * generated, or when publishing succeeds.
	 */
	private boolean mIsRetry = false;
	private String mUuid;
	private String mFailedContent;
	/**
	 * Fixed camera output file; each capture is renamed to a unique name so the next capture
	 * cannot overwrite it.
	 */
	private String mTempPhotoPath = FilePathManager
			.getTempDirectory() + "/tempPhoto.jpg";
	/**
	 * Category code sent when the user never opens the category picker.
	 */
	private String mThingTypeCode = UNKOWN_CODE;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				handlerTakePhoto();
			} else if(requestCode == REQUEST_PHOTO){				
				Bundle bundle = data.getExtras();
				List<PhotoModel>  photoLists =  (List<PhotoModel>) bundle.getSerializable("photos");
				// An empty selection leaves the list and the retry flag as they were.
				if (photoLists.size() > 0) {
					mPhotoList.addAll(photoLists);
					mAdatper.refreshData(mPhotoList);
					mIsRetry = false;
				}				
			} else if (requestCode == REQUEST_PREVIEW) {
				Bundle bundle = data.getExtras();
				List<PhotoModel>  photoLists =  (List<PhotoModel>) bundle.getSerializable("photos");
				// If preview returned a different set, all photos go back to Wait and the stored
				// server paths are dropped, since the indices they are keyed by no longer match,
				// so everything is uploaded again.
				if(!isSame(mPhotoList, photoLists)){
					mPhotoList = photoLists;
					mUploadImagePaths.clear();
					for (PhotoModel photoModel : mPhotoList) {
						photoModel.setUploadState(UploadImageState.Wait);
					}
					mAdatper.refreshData(mPhotoList);
					mIsRetry = false;
				}
			}
		}
	}
		
	/**
	 * Order is ignored: lists count as the same when their sizes match and each element of
	 * comparedList is contained in photoModelList; null on either side counts as different.
	 */
	private boolean isSame(List<PhotoModel> photoModelList,List<PhotoModel> comparedList){		
		if(photoModelList == null || comparedList == null){
			return false;
		}
		if(photoModelList.size() != comparedList.size()){
			return false;
		}
		for (PhotoModel photoModel : comparedList) {
			if(!photoModelList.contains(photoModel)){
				return false;
			}
		}		
		return true;
	}
	
	@Override
	public void finish() {
		ToastUtils.cancelToast();
		SoftKeyboardUtils.hideSystemKeyBoard(PublishFindLostActivity.this, mThingsEdit);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras with KEY_PUBLISH_TYPE.
		mPublishType = getIntent().getExtras().getInt(KEY_PUBLISH_TYPE);
		initView();
		initListener();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the give-up confirmation instead of closing; only the dialog's
		// confirm calls finish.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			mChoiceDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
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
		mContactNumberview = (EditText) findViewById(R.id.tv_contact_number);
		mPublishTypeLayout = (RelativeLayout) findViewById(R.id.publish_type_layout);
		mPublishTypeView = (TextView) findViewById(R.id.tv_publish_type);
		mPhotoList = new ArrayList<PhotoModel>();
		mUploadImagePaths = new SparseArray<String>();
		mHeadImageDialog = new SelectHeadImageDialog(this);
		mChoiceDialog = new DeleteDialog(this);
		mChoiceDialog.setMessage(R.string.give_up_edit);
		mThingsPicker = new ThingsTypePicker(this);
		mPulishPicker = new PublishTypePicker(this);
		String[] publish_type = getResources().getStringArray(
				R.array.publish_type_list);
		// mPublishType must be a valid index into this array.
		mPublishTypeView.setText(publish_type[mPublishType]);
	}

	private void initListener() {
		ClickListener clickListener = new ClickListener();
		mBack.setOnClickListener(clickListener);
		mConfrim.setOnClickListener(clickListener);
		mThingsTypeLayout.setOnClickListener(clickListener);
		mPublishTypeLayout.setOnClickListener(clickListener);	
		mThingsEdit.addTextChangedListener(new TextWatcher());
		mHeadImageDialog.setOnTakePictureClickListener(new TakePictureListener());
		mHeadImageDialog.setOnLocalPitureClickListener(new LocalPictureListener());
		mImageGrid.setOnItemClickListener(new ItemClickListener());
		mChoiceDialog.setOnConfirmClikListener(new ChoiceListener());
		mThingsPicker.setOnItemSelectListener(new ThingsItemSelectorListener());
		mPulishPicker.setOnItemSelectListener(new PublishItemSelectorListener());
	}
	
	private void takePhoto() {
		// If no installed app handles the capture intent, nothing happens and no message is shown.
		if (!SdCardUtils.exist()) {
			Toast.makeText(this, R.string.tip_no_sdcard, Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (IntentChecker.isAvailable(this, intent)) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTempPhotoPath)));
				startActivityForResult(intent, REQUEST_CAMERA);
			}
		}
	}

	/**
	 * Requires connectivity. Every photo not yet Success is marked Upload so the grid shows
	 * progress; if none remain, including an empty list, the post is sent directly.
	 */
	private void addThings() {
		if (NetworkUtils.isConnectivityActive(this)) {				
			SoftKeyboardUtils.hideSystemKeyBoard(PublishFindLostActivity.this, mThingsEdit);			
			mUploading = true;
			for (PhotoModel photoModel : mPhotoList) {
				if(photoModel.getUploadState() != UploadImageState.Success){
					photoModel.setUploadState(UploadImageState.Upload);
				}
			}
			mAdatper.refreshData(mPhotoList);		
			if (uploadAllImageSuccess()) {
				addFindLost();
			} else {
				uploadImage();
			}
		} else {
			ToastUtils.showToast(this,R.string.network_is_disconnected);
		}	
	}

	private void handlerTakePhoto() {
		// Moves the fixed temp capture to a random-named file in the temp directory so several
		// captures can coexist in the list.
		PhotoModel photoModel  = new PhotoModel();
		String photoPath = FilePathManager.getTempDirectory() + "/"
				+ UUID.randomUUID().toString() + ".jpg";
		FileUtils.renameFile(new File(mTempPhotoPath), new File(photoPath), true);
		photoModel.setOriginalPath(photoPath);
		mPhotoList.add(photoModel);
		mAdatper.refreshData(mPhotoList);
		mIsRetry = false;
	}

	/**
	 * Returns true for an empty list, which lets a post without photos skip uploading.
	 */
	private boolean uploadAllImageSuccess() {
		for (PhotoModel photoModel : mPhotoList) {
			if(photoModel.getUploadState()  != UploadImageState.Success){
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when no photo is still Wait or Upload and at least one is not Success. For
	 * example, states [Success, Failed] give true, while [Success, Upload] give false because a
	 * result is still pending.
	 */
	private boolean uploadImageFailed() {
		for (PhotoModel photoModel : mPhotoList) {
			if(photoModel.getUploadState() == UploadImageState.Wait || photoModel.getUploadState()  == UploadImageState.Upload){
				return false;
			}
		}
		return !uploadAllImageSuccess();
	}

	private void uploadImage() {
		ToastUtils.showToast(this, R.string.uploading_image);
		Thread uploadImageThread = new Thread(new UploadThingsImageRunnable());
		uploadImageThread.start();
	}

	/**
	 * Empty text aborts and releases mUploading. Otherwise a new id is made unless this is a retry
	 * with the same text. Example: first attempt, mUuid is null, so a new id; it fails, so
	 * mIsRetry is true; confirming again with unchanged text keeps the id and sends retry true,
	 * while edited text gets a new id and retry false.
	 */
	private void addFindLost() {
		String thingsContent = mThingsEdit.getText().toString();
		if (StringUtils.isNullOrEmpty(thingsContent)) {
			ToastUtils.showToast(this, R.string.content_null);
			mUploading = false;			
		} else {
			if (StringUtils.isNullOrEmpty(mUuid) || !mIsRetry) {
				mIsRetry = false;
				mUuid = UUID.randomUUID().toString();
			}
			if (mIsRetry && !thingsContent.equals(mFailedContent)) {
				mIsRetry = false;
				mUuid = UUID.randomUUID().toString();
			}
			Thread addFindLostThread = new Thread(new AddFindLostRunable(
					thingsContent));
			addFindLostThread.start();
			// Recorded when the request starts so the next attempt can compare against it.
			mFailedContent = thingsContent;
		}
	}

	/**
	 * Runs on the UI thread via CustomerHandler; potision is the photo's index in mPhotoList when
	 * its upload started.
	 */
	private void handleUploadResult(boolean successful, ImagePath uploadImage,
			int potision) {
		if (successful) {
			mPhotoList.get(potision).setUploadState(UploadImageState.Success);
			mAdatper.refreshData(mPhotoList);
			// The compressed local copy is moved to the path FilePathManager derives from the
			// returned image URL with the TOPIC_IMAGE type.
			String oldPath = uploadImage.localPath;
			String newPath = FilePathManager
					.getLocalImgPath(uploadImage.imageUrl,
							ImageDownloader.ImageType.TOPIC_IMAGE);
			FileUtils.renameFile(new File(oldPath), new File(newPath), true);
			mUploadImagePaths.put(potision, uploadImage.imagePath);
			mAdatper.refreshData(mPhotoList);
			// Each result checks whether the batch is settled: all success triggers the post,
			// settled with failures stops and lets the user confirm again, and otherwise it waits
			// for more messages.
			if (uploadAllImageSuccess()) {
				ToastUtils.showToast(this, R.string.uploading_success);
				addFindLost();
			} else if (uploadImageFailed()) {
				ToastUtils.showToast(this, R.string.image_upload_failed);
				mUploading = false;
			}
		} else {
			// localPath is null when compression failed, so there is no file to delete.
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
	 * resultCode is null when the response itself was null, otherwise it is the server's Integer
	 * result code. Setting mIsRetry lets the next confirm reuse the id if the text is unchanged.
	 */
	private void hanlderPublishFailed(Object resultCode) {
		mUploading = false;
		mIsRetry = true;
		if (resultCode == null) {
			ToastUtils.showToast(this, R.string.add_topic_failed);
		} else {			
			if((Integer)resultCode == RequestResult.RESULT_ILLEGAL_KEYWORD){
				ToastUtils.showToast(this, R.string.illegal_keywords);
			}else {
				ToastUtils.showToast(this, R.string.add_topic_failed);
			}	
		}
	}

	private void hanlderAddThings() {
		// Waits DEALY_FINISH milliseconds so the success toast can be seen, then returns RESULT_OK
		// with the publish type. The timer cancels itself in its own task, so it runs once.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				Intent intent=new Intent();
				intent.putExtra(KEY_PUBLISH_TYPE, mPublishType);
				setResult(RESULT_OK, intent);
				finish();
			}
		}, DEALY_FINISH);
		mIsRetry = false;
	}

	private class ClickListener implements View.OnClickListener {		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {				
			case R.id.back_image:
				mChoiceDialog.show();
				break;
			case R.id.thisgs_type_layout:
				mThingsPicker.showAtLocation(mThingsTypeLayout, Gravity.CENTER,
						0, 0);
				break;
			case R.id.publish_type_layout:
				mPulishPicker.showAtLocation(mThingsTypeLayout, Gravity.CENTER,
						0, 0);
				break;
			case R.id.confirm_image:
				// Ignored while a submission is in progress, which prevents duplicate uploads and
				// posts.
				if(!mUploading){
					addThings();
				}			
				break;
			default:
				break;
			}
		}
	}

	private class ItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(!mUploading){
				// The last cell, while fewer than nine photos exist, opens the picture source
				// dialog; any other cell, or any cell once full, opens the preview at that
				// position.
				if (position == mAdatper.getCount() - 1
						&& mPhotoList.size() < MAX_IMAGE_NUMBER) {
					mHeadImageDialog.show();
				} else {
					ArrayList<PhotoModel> photoModels = new ArrayList<PhotoModel>();
					photoModels.addAll(mPhotoList);
					Intent intent = new Intent(PublishFindLostActivity.this,
							PhotoPreviewActivity.class);
					// The list itself is passed as the photos and a copy as the selected photos.
					intent.putExtra("photos", (Serializable) mPhotoList);
					intent.putExtra("selectedPhotos", photoModels);
					intent.putExtra("position", position);				
					startActivityForResult(intent,REQUEST_PREVIEW);
				}
			}			
		}	
	}

	private class ChoiceListener implements OnConfirmClickListener {

		@Override
		public void Onclick() {
			PublishFindLostActivity.this.finish();
		}

	}

	private class TakePictureListener implements OnTakePictureListener {

		@Override
		public void onClick() {
			takePhoto();
		}
	}

	private class ThingsItemSelectorListener implements ThingsTypePicker.OnItemSelectListener {
		@Override
		public void onSelect(int position, String data) {
			mThingsTypeView.setText(data);
			// Picker positions start at 0, so the category code is built from position + 1.
			mThingTypeCode = StringUtils.numberToDigit(position + 1, 2);
		}
	}

	private class PublishItemSelectorListener implements PublishTypePicker.OnItemSelectListener {

		@Override
		public void onSelect(int position, String data) {
			mPublishTypeView.setText(data);
			// The picker position is used directly as the index into the same publish type array.
			mPublishType = position;	
		}
	}

	/**
	 * Sends the post off the UI thread and reports the outcome to mHandler. The content is
	 * captured when the thread is created; contact fields are read when it runs.
	 */
	private class AddFindLostRunable implements Runnable {
		private String mContent;
		public AddFindLostRunable(String content) {
			mContent = content;
		}

		@Override
		public void run() {
			ZteSynHttpClient httpCLient = HttpClientFactory
					.buildSynHttpClient(PublishFindLostActivity.this);
			ArrayList<String> uploadImages = new ArrayList<String>();
			// Collects the paths stored under keys 0 through size-1, skipping keys with no entry.
			int size = mUploadImagePaths.size();
			for (int i = 0; i < size; i++) {
				String path = mUploadImagePaths.get(i, null);
				if (path != null) {
					uploadImages.add(path);
				}
			}
			AddingLostParams params = new AddingLostParams();
			params.setContent(mContent);
			params.setContactName(mContactNameView.getText().toString());
			params.setCategoryCode(mThingTypeCode);
			params.setContactWay(mContactNumberview.getText().toString());
			params.setType(mPublishType);
			params.setCategoryCode(mThingTypeCode);
			params.setImages(uploadImages);
			params.setRetry(mIsRetry);
			params.setUniqueId(mUuid);
			JsonData.StringData resposeData = httpCLient.addLostFound(params);					
			Message msg;
			// A null response reports an error without a code; a non-OK code is attached so
			// hanlderPublishFailed can detect the illegal keyword case.
			if (resposeData == null) {				
				msg = mHandler.obtainMessage(EVENT_ADD_THINGS_ERROR);
			} else if (resposeData.mResultCode != RequestResult.RESULT_OK) {
				msg = mHandler.obtainMessage(EVENT_ADD_THINGS_ERROR, resposeData.mResultCode);
			} else {
				msg = mHandler.obtainMessage(EVENT_ADD_THINGS_OK);
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Uploads, one at a time, each photo not yet Success, sending one message per photo with its
	 * index in arg1.
	 */
	private class UploadThingsImageRunnable implements Runnable {

		@Override
		public void run() {
			ZteSynHttpClient httpCLient = HttpClientFactory
					.buildSynHttpClient(PublishFindLostActivity.this);
			for (int i = 0; i < mPhotoList.size(); i++) {
				if(mPhotoList.get(i).getUploadState() != UploadImageState.Success){
					// Compresses the original to at most Constants.IMAGE_MAX_SIZE on each side as
					// JPEG; a null result is reported as a failure with an empty ImagePath, so the
					// handler has nothing to delete.
					String smallImagePath = ImageLoader.generateSmallImage(mPhotoList.get(i).getOriginalPath(), Constants.IMAGE_MAX_SIZE, Constants.IMAGE_MAX_SIZE, Bitmap.CompressFormat.JPEG);
				    if(smallImagePath == null){
						Message msg = mHandler.obtainMessage(EVENT_UPLOAD_IMAGE_ERROR,	i, 0, new ImagePath());
						msg.sendToTarget();
						continue;					
				    }
				    ImagePathData resposeData = httpCLient.uploadTopicImage(smallImagePath);
					Message msg;
					// On failure the compressed path is kept so the handler can delete the file.
					if (resposeData == null || resposeData.mResultCode != RequestResult.RESULT_OK) {				
						ImagePath imagePath = new ImagePath();
						imagePath.localPath = smallImagePath;
						msg = mHandler.obtainMessage(EVENT_UPLOAD_IMAGE_ERROR,i, 0, imagePath);
					} else {
						// The server's ImagePath is given the local compressed path, which
						// handleUploadResult renames after success.
						ImagePath imagePath = resposeData.mData;
						imagePath.localPath = smallImagePath;
						msg = mHandler.obtainMessage(EVENT_UPLOAD_IMAGE_OK,	i, 0, resposeData.mData);
					}
					msg.sendToTarget();
				}				
			}
		}
	}

	/**
	 * Static, holding only a weak reference, so pending messages do not keep the activity alive;
	 * messages that arrive after it has been collected are dropped.
	 */
	private static class CustomerHandler extends Handler {

		private WeakReference<PublishFindLostActivity> mActivity;
		
		public CustomerHandler(PublishFindLostActivity activity) {
			mActivity = new WeakReference<PublishFindLostActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PublishFindLostActivity activity = mActivity.get();
			if (activity != null) {
				// The event constants are instance fields, so they are read through the activity.
				if (msg.what == activity.EVENT_ADD_THINGS_OK) {
					activity.hanlderAddThings();
					ToastUtils.showToast(activity, R.string.add_topic_success);
				} else if (msg.what == activity.EVENT_UPLOAD_IMAGE_OK) {
					activity.handleUploadResult(true, (ImagePath) msg.obj,
							msg.arg1);
				} else if (msg.what == activity.EVENT_ADD_THINGS_ERROR) {
					activity.hanlderPublishFailed(msg.obj);
				} else if (msg.what == activity.EVENT_UPLOAD_IMAGE_ERROR) {
					activity.handleUploadResult(false, (ImagePath) msg.obj,
							msg.arg1);
				}
			}
		}
	}
	
	private class LocalPictureListener implements OnLocalPitureListener{

		@Override
		public void onClick() {
			Intent intent = new Intent(PublishFindLostActivity.this,PhotoSelectorActivity.class);
			// Only the remaining slots may be chosen; for example, with 8 photos one slot is left
			// and the selector opens in single mode.
			int selectSize = MAX_IMAGE_NUMBER - mPhotoList.size();
			intent.putExtra("maxCount", selectSize);
			intent.putExtra("single", selectSize == 1);
			startActivityForResult(intent, REQUEST_PHOTO);
		}
		
	}
	
	private class TextWatcher implements android.text.TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			// Shows the characters left out of MAX_TEXT_LENGTH; for example, 100 typed characters
			// show 40.
			mWorldLimted.setText(String.valueOf( MAX_TEXT_LENGTH - s.length()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
	}

}
