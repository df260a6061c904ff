/*
 * Checks the login screen end to end against the test server. Two tests go through Steps.logIn,
 * which fills both fields, presses confirm and waits for the reply. Success shows as the screen
 * finishing with RESULT_OK, with the account, department id and login JSON kept in the "login"
 * preferences. Failure shows as a toast while the screen stays open. The third test presses
 * confirm itself, so only the screen's own checks on empty fields decide the outcome.
 */
package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.framework.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Cast to the app's own class so the tests can call isLogined; set again before each test.
     */
    private CustomApplication mApp;

    @Before
    public void setUp() {
        TestServer.start();
        mApp = (CustomApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void rightPasswordLogsInAndReturns() {
        LoginActivity login = Steps.logIn("student1", "123456");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(mApp.isLogined());
        assertEquals("student1", PreferenceUtils.getString(mApp, "login", "account", null));
        assertEquals("001001", PreferenceUtils.getString(mApp, "login", "deptId", null));
        // The stored login JSON is checked by substring, so only the userId pair has to match, and
        // it must be written without spaces.
        assertTrue(PreferenceUtils.getString(mApp, "login", "loginInformation", "").contains("\"userId\":\"10001\""));
    }

    @Test
    public void wrongPasswordAndUnknownAccountAreRefused() {
        LoginActivity login = Steps.logIn("student1", "654321");
        assertFalse(login.isFinishing());
        assertEquals(mApp.getString(R.string.login_password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(mApp.isLogined());

        // A fresh screen for the second attempt; the latest toast now comes from this attempt, so
        // the earlier password message cannot satisfy the check.
        Steps.logIn("nobody", "123456");
        assertEquals(mApp.getString(R.string.login_user_null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldIsCaughtBeforeAnyRequest() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.user_password)).setText("123456");
        // The name is still empty here, so the name check answers first even though a password is
        // filled in.
        login.findViewById(R.id.btn_confirm).performClick();
        assertEquals(mApp.getString(R.string.username_null), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.user_name)).setText("student1");
        ((EditText) login.findViewById(R.id.user_password)).setText("");
        login.findViewById(R.id.btn_confirm).performClick();
        assertEquals(mApp.getString(R.string.password_null), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login_layout).isShown());
        // Nothing is stored under account, which shows that neither refused click saved a login.
        assertNull(PreferenceUtils.getString(mApp, "login", "account", null));
    }
}
