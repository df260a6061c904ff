package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.framework.activity.LoginActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Steps the framework tests share: waiting for the app's worker threads, logging in through the login screen. */
final class Steps {

    private Steps() {
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fills in and sends the login screen; returns it after the server's reply was handled. */
    static LoginActivity logIn(String account, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.user_name)).setText(account);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
        login.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> login.isFinishing() || login.findViewById(R.id.login_layout).isShown());
        return login;
    }
}
