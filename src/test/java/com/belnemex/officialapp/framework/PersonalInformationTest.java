package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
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
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.belnemex.officialapp.photoselector.ui.PhotoSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    private void openMyInformation() {
        Steps.logIn("student3", "123456");
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.personal_information_view).performClick();
        mInfo = Robolectric.buildActivity(PersonalInformationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TestServer.waitFor(() -> "王五".equals(text(R.id.tv_name)));
    }

    @Test
    public void contactFieldsAreCheckedAndSaved() {
        openMyInformation();
        assertEquals("2021010201", text(R.id.tv_student_num));
        EditText phone = mInfo.findViewById(R.id.tv_telephone);
        phone.setText("1380000");
        mInfo.findViewById(R.id.confirm_image).performClick();
        assertEquals(mInfo.getString(R.string.enter_right_phone_number), ShadowToast.getTextOfLatestToast());

        String number = "139" + (10000000 + System.nanoTime() % 90000000);
        phone.setText(number);
        mInfo.findViewById(R.id.confirm_image).performClick();
        TestServer.waitFor(() -> mInfo.getString(R.string.update_info_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(number, myDetail().phone);
    }

    @Test
    public void pickedHeadImageIsUploadedAndBecomesTheLogo() throws Exception {
        openMyInformation();
        String oldLogo = storedLogin().logoPath;
        mInfo.findViewById(R.id.head_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.local_picture).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(mInfo).getNextStartedActivityForResult();
        assertEquals(PhotoSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getBooleanExtra("crop", false));

        File photo = new File(FilePathManager.getTempDirectory(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoModel picked = new PhotoModel();
        picked.setOriginalPath(photo.getPath());
        ArrayList<PhotoModel> photos = new ArrayList<>();
        photos.add(picked);
        shadowOf(mInfo).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
        TestServer.waitFor(() -> !oldLogo.equals(storedLogin().logoPath));
        assertEquals(storedLogin().logoPath, myDetail().logoPath);
    }

    @Test
    public void signatureIsChangedAndShown() {
        openMyInformation();
        mInfo.findViewById(R.id.main_info_layout).performClick();
        Intent edit = shadowOf(mInfo).getNextStartedActivityForResult().intent;
        SignatureModificationActivity signature = Robolectric.buildActivity(SignatureModificationActivity.class, edit)
                .setup().get();
        EditText nickname = signature.findViewById(R.id.user_nickname);
        assertEquals("小王", nickname.getText().toString());
        nickname.setText("ab");
        signature.findViewById(R.id.confirm_image).performClick();
        assertEquals(signature.getString(R.string.unlegal_nickname), ShadowToast.getTextOfLatestToast());

        nickname.setText("王同学");
        ((EditText) signature.findViewById(R.id.user_signature)).setText("喜欢篮球和编程");
        assertEquals("43", ((TextView) signature.findViewById(R.id.signature_length)).getText().toString());
        signature.findViewById(R.id.confirm_image).performClick();
        TestServer.waitFor(() -> "王同学".equals(storedLogin().nickName));
        assertEquals("喜欢篮球和编程", myDetail().description);

        signature.findViewById(R.id.back_image).performClick();
        shadowOf(mInfo).receiveResult(edit, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        assertEquals("王同学", text(R.id.personal_nickname));
        assertEquals("喜欢篮球和编程", text(R.id.personal_signature));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheServiceAgreement() {
        AboutAppActivity about = Robolectric.setupActivity(AboutAppActivity.class);
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.version_view)).getText().toString());
        about.findViewById(R.id.term_of_service).performClick();
        ServiceAgreementActivity agreement = Robolectric.buildActivity(ServiceAgreementActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        agreement.findViewById(R.id.back_image).performClick();
        assertTrue(agreement.isFinishing());
    }

    private String text(int id) {
        return ((TextView) mInfo.findViewById(id)).getText().toString();
    }

    private LoginResultDetail storedLogin() {
        return GsonUtils.parseJson(PreferenceUtils.getString(mInfo, "login", "loginInformation", null),
                LoginResultDetail.class);
    }

    private static UserDetail myDetail() {
        return HttpClientFactory.buildSynHttpClient(RuntimeEnvironment.getApplication()).queryPersonalInfo().mData;
    }
}
