/*
 * Drives the personal information screen of student3: its contact fields, the head image from the
 * gallery picker or the camera, and the nickname and signature editor, plus the about screen. Most
 * tests call openMyInformation first, which logs in, opens the screen from home and waits for the
 * profile to load. Results from other screens are fed back with receiveResult on the shadow
 * activity. Changes are checked twice: in the stored login JSON through storedLogin, and on the
 * server through myDetail, which asks with a synchronous client.
 */
package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.data.UserDetail;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.framework.activity.AboutAppActivity;
import com.belnemex.officialapp.framework.activity.MainActivity;
import com.belnemex.officialapp.framework.activity.PersonalInformationActivity;
import com.belnemex.officialapp.framework.activity.ServiceAgreementActivity;
import com.belnemex.officialapp.framework.activity.SignatureModificationActivity;
import com.belnemex.officialapp.photoselector.crop.CropImage;
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.belnemex.officialapp.photoselector.ui.PhotoSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Works on student3, whose profile the other tests don't check. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInformationTest {

    /**
     * The device's media store, as far as a camera intent needs it: for an app that targets SDK 19, starting the intent
     * has the output file scanned, and the scan here gives back the file's own uri.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Always reports a successful start; the provider keeps no state between calls.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * This and the remaining operations return null or zero, so a query, type lookup, insert,
         * delete or update on this authority finds nothing and changes nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Kept so a test can recreate the activity; set by openMyInformation.
     */
    private ActivityController<PersonalInformationActivity> mInfoScreen;

    /**
     * The current instance; after recreate the test switches to the new instance, as a recreated
     * screen would be.
     */
    private PersonalInformationActivity mInfo;

    @Before
    public void setUp() {
        TestServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    /**
     * Precondition for text and for any test that uses mInfo. The screen is built from the intent
     * home actually started, so it gets whatever extras home passes. The wait ends only once the
     * name field shows the profile's name, meaning the profile reply has been applied.
     */
    private void openMyInformation() {
        Steps.logIn("student3", "123456");
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.personal_information_view).performClick();
        mInfoScreen = Robolectric.buildActivity(PersonalInformationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        mInfo = mInfoScreen.get();
        TestServer.waitFor(() -> "王五".equals(text(R.id.tv_name)));
    }

    @Test
    public void contactFieldsAreCheckedAndSaved() {
        openMyInformation();
        assertEquals("2021010201", text(R.id.tv_student_num));
        EditText phone = mInfo.findViewById(R.id.tv_telephone);
        // Seven digits, which the screen refuses with a toast before saving.
        phone.setText("1380000");
        mInfo.findViewById(R.id.confirm_image).performClick();
        assertEquals(mInfo.getString(R.string.enter_right_phone_number), ShadowToast.getTextOfLatestToast());

        // The number changes with each run, so the final check cannot pass on a value left by an
        // earlier run. With a nanoTime of 123456789, the remainder 33456789 plus 10000000 gives
        // 43456789, and the number is 13943456789, eleven digits.
        String number = "139" + (10000000 + System.nanoTime() % 90000000);
        phone.setText(number);
        mInfo.findViewById(R.id.confirm_image).performClick();
        // Waits for the success toast, the sign that the save reply came back, before asking the
        // server.
        TestServer.waitFor(() -> mInfo.getString(R.string.update_info_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(number, myDetail().phone);
    }

    @Test
    public void pickedHeadImageIsUploadedAndBecomesTheLogo() throws Exception {
        openMyInformation();
        // Read before picking, because the wait below ends only when the stored logo path differs
        // from this one.
        String oldLogo = storedLogin().logoPath;
        mInfo.findViewById(R.id.head_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.local_picture).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(mInfo).getNextStartedActivityForResult();
        assertEquals(PhotoSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is asked to crop the chosen image.
        assertTrue(picker.intent.getBooleanExtra("crop", false));

        // A real 300 by 300 JPEG is written, so the screen receives a readable image file.
        File photo = new File(FilePathManager.getTempDirectory(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoModel picked = new PhotoModel();
        picked.setOriginalPath(photo.getPath());
        ArrayList<PhotoModel> photos = new ArrayList<>();
        photos.add(picked);
        // Delivers the picker's result as the picker would, with the original request intent and
        // the chosen photo list under the photos extra.
        shadowOf(mInfo).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
        TestServer.waitFor(() -> !oldLogo.equals(storedLogin().logoPath));
        // The new logo path kept in the login JSON must match what the server now holds for the
        // profile.
        assertEquals(storedLogin().logoPath, myDetail().logoPath);
    }

    @Test
    public void takenHeadPictureGoesOnToCropAfterTheScreenWasRecreated() throws Exception {
        // Registers an activity for the image capture action, so the capture intent resolves on
        // the shadow package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Installs MediaProvider under the media store authority before the screen starts, so the
        // scan described on that class answers with the output file's uri.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        openMyInformation();
        mInfo.findViewById(R.id.head_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_picture).performClick();
        Intent shot = shadowOf(mInfo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());

        // the screen is recreated while the camera app is in front
        mInfo = mInfoScreen.recreate().get();
        // The output uri comes from the intent the first instance started; the recreated instance
        // must still know it.
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written at that path, as the camera app would write it.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the uri handed to the crop step can only come from what
        // the screen kept across recreation.
        shadowOf(mInfo).receiveResult(shot, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(mInfo).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // The crop screen receives exactly the camera output uri as its data.
        assertEquals(output, crop.getData());
    }

    @Test
    public void signatureIsChangedAndShown() {
        openMyInformation();
        // Opens the signature editor for a result; its intent is kept so the same request can be
        // answered later.
        mInfo.findViewById(R.id.main_info_layout).performClick();
        Intent edit = shadowOf(mInfo).getNextStartedActivityForResult().intent;
        SignatureModificationActivity signature = Robolectric.buildActivity(SignatureModificationActivity.class, edit)
                .setup().get();
        EditText nickname = signature.findViewById(R.id.user_nickname);
        // The editor starts with the current nickname filled in.
        assertEquals("小王", nickname.getText().toString());
        // A two-letter nickname is refused with a toast.
        nickname.setText("ab");
        signature.findViewById(R.id.confirm_image).performClick();
        assertEquals(signature.getString(R.string.unlegal_nickname), ShadowToast.getTextOfLatestToast());

        nickname.setText("王同学");
        ((EditText) signature.findViewById(R.id.user_signature)).setText("喜欢篮球和编程");
        // The counter reads 43 once the seven-character signature is typed in.
        assertEquals("43", ((TextView) signature.findViewById(R.id.signature_length)).getText().toString());
        signature.findViewById(R.id.confirm_image).performClick();
        // Waits until the new nickname reaches the stored login JSON, which shows the save reply
        // was handled.
        TestServer.waitFor(() -> "王同学".equals(storedLogin().nickName));
        assertEquals("喜欢篮球和编程", myDetail().description);

        // Back ends the editor. Its result intent is then handed to the information screen under
        // the original request, as the system would do it.
        signature.findViewById(R.id.back_image).performClick();
        shadowOf(mInfo).receiveResult(edit, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        // The information screen shows the new values taken from that result.
        assertEquals("王同学", text(R.id.personal_nickname));
        assertEquals("喜欢篮球和编程", text(R.id.personal_signature));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheServiceAgreement() {
        // Needs no login; the about screen is started on its own.
        AboutAppActivity about = Robolectric.setupActivity(AboutAppActivity.class);
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.version_view)).getText().toString());
        about.findViewById(R.id.term_of_service).performClick();
        ServiceAgreementActivity agreement = Robolectric.buildActivity(ServiceAgreementActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        agreement.findViewById(R.id.back_image).performClick();
        assertTrue(agreement.isFinishing());
    }

    /**
     * Reads a TextView on the current information screen, so it only works after
     * openMyInformation.
     */
    private String text(int id) {
        return ((TextView) mInfo.findViewById(id)).getText().toString();
    }

    /**
     * Parses the login JSON saved in the "login" preferences into LoginResultDetail; it reflects
     * what the app stored after the latest reply.
     */
    private LoginResultDetail storedLogin() {
        return GsonUtils.parseJson(PreferenceUtils.getString(mInfo, "login", "loginInformation", null),
                LoginResultDetail.class);
    }

    /**
     * Asks the server directly with a synchronous client, bypassing the screens, and returns mData
     * of the reply, so checks compare against what the server now holds.
     */
    private static UserDetail myDetail() {
        return HttpClientFactory.buildSynHttpClient(RuntimeEnvironment.getApplication()).queryPersonalInfo().mData;
    }
}
