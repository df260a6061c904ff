/*
 * Shows an about screen with the installed version name, contact lines and a link to the service
 * terms. The back image closes the screen, and the terms text opens ServiceAgreementActivity.
 */
package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.ApplicationUtils;

public class AboutAppActivity extends Activity {

    private TextView mVersionText;

    private TextView mContactsText;

    private TextView mCustomServiceText;

    private TextView mServiceTerm;

    private ImageView mBackImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// initView sets the layout and finds the views that initListener and filldata then use, so it
	// must run first.
	initView();
	initListener();
	filldata();
    }

    private void initView() {
	setContentView(R.layout.activity_about_app);
	mBackImage = (ImageView) findViewById(R.id.back_image);
	mVersionText = (TextView) findViewById(R.id.version_view);
	mContactsText = (TextView) findViewById(R.id.contact_view);
	mCustomServiceText = (TextView) findViewById(R.id.qq_view);
	mServiceTerm = (TextView) findViewById(R.id.term_of_service);
    }

    private void filldata() {
	// The version name is looked up for this app's own package and inserted into the
	// current_version format string; the other two lines fill their format strings with fixed
	// text.
	mVersionText.setText(getString(
		R.string.current_version,
		ApplicationUtils.getVersionName(this, getPackageName())));
	mContactsText.setText(getString(R.string.contact_phone, " "));
	mCustomServiceText
		.setText(getString(R.string.custom_service_qq, "1234567890"));
    }

    private void initListener() {
	mBackImage.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});
	mServiceTerm.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Opens the terms as a separate activity, leaving this one beneath it on the back stack.
		Intent intent = new Intent(AboutAppActivity.this,
			ServiceAgreementActivity.class);
		startActivity(intent);
	    }
	});
    }
}
