package com.belnemex.officialapp.common.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogBuilder {

    /**
     * An indeterminate progress dialog that the user cannot cancel; the caller shows it and
     * cancels it when the work ends.
     */
    public static ProgressDialog buildProgressDialog(Context context, String title,
            String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
