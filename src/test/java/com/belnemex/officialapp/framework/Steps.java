package com.belnemex.officialapp.framework;

import android.widget.EditText;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.framework.activity.LoginActivity;

import org.robolectric.Robolectric;

/** The framework tests log in through the login screen. */
final class Steps {

    private Steps() {
    }

    /** Fills in and sends the login screen; returns it after the server's reply was handled. */
    static LoginActivity logIn(String account, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.user_name)).setText(account);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
        login.findViewById(R.id.btn_confirm).performClick();
        TestServer.waitFor(() -> login.isFinishing() || login.findViewById(R.id.login_layout).isShown());
        return login;
    }
}
