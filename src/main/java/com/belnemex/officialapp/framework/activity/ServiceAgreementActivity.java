/*
 * Shows the terms-of-service layout, and the back image closes the screen so the user returns to
 * the screen that opened it.
 */
package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belnemex.officialapp.R;

/**
 * Shows the terms of service, opened from the about screen.
 */
public class ServiceAgreementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_agreement);
        // The activity_service_agreement layout must contain back_image, or findViewById returns
        // null here and onCreate throws.
        findViewById(R.id.back_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
