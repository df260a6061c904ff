/*
 * Decides at launch whether to show the guide pages. When the version code stored in preferences
 * is lower than the installed app's, it stores the new code and shows a pager of four guide images
 * whose last page reveals a button leading to MainActivity. Otherwise it goes straight to
 * StartPageActivity. Either way the incoming intent's extras are passed on and this activity
 * finishes, so it does not stay on the back stack.
 */
package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.ApplicationUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {

    private Intent mIntent;

    private Button mExperienceBtn;

    private CustomViewPager mViewPager;

    private List<View> mViewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mIntent = getIntent();
	if(mIntent == null){
	    mIntent = new Intent();
	}
	// the guide is shown once per new app version
	int savedVersionCode = PreferenceUtils.getInt(getApplicationContext(),
		"appParams", "versionCode", -1);
	int currentVersionCode = ApplicationUtils.getVersionCode(
		getApplicationContext(), getPackageName());
	// Example: on first launch nothing is stored, so -1 is read and an installed code of 3 is
	// larger, which shows the guide. Once 3 is saved, later launches with code 3 skip the guide
	// until an update raises the code.
	if (savedVersionCode < currentVersionCode) {
	    // The code is saved before the pages are shown, so the guide is not repeated even if the
	    // user leaves before pressing the button.
	    PreferenceUtils.putInt(getApplicationContext(),
		    "appParams", "versionCode",
		    currentVersionCode);
	    initViews();
	    initListenersOfView();
	} else {
	    startPageActivity();
	}
    }

    private void initViews() {
	setContentView(R.layout.activity_guide);
	mViewPager = (CustomViewPager) findViewById(R.id.guide_shower);
	mExperienceBtn = (Button) findViewById(R.id.experience_btn);
	fillViewPager();
    }

    private void initListenersOfView() {
	mExperienceBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		startMainActivity();
	    }
	});

	mViewPager.setOnPageChangeListener(new PageChangeListener());
    }

    private class PageChangeListener implements CustomViewPager.CustomOnPageChangeListener {

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
		int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	    // The button shows only on the final page and hides again when the user pages back.
	    if (position == mViewPager.getViewCount() - 1) {
		showExperienceButton(true);
	    } else {
		showExperienceButton(false);
	    }
	}
    }

    private void fillViewPager() {
	mViewList = new ArrayList<View>();
	ImageView view1 = new ImageView(this);
	view1.setBackgroundResource(R.drawable.ic_guide_01);
	ImageView view2 = new ImageView(this);
	view2.setBackgroundResource(R.drawable.ic_guide_02);
	ImageView view3 = new ImageView(this);
	view3.setBackgroundResource(R.drawable.ic_guide_03);
	ImageView view4 = new ImageView(this);
	view4.setBackgroundResource(R.drawable.ic_guide_04);
	// The order the views are added here is the page order, so ic_guide_04 is the page that
	// reveals the button.
	mViewList.add(view1);
	mViewList.add(view2);
	mViewList.add(view3);
	mViewList.add(view4);
	mViewPager.setAdapter(new CustomViewPager.CustomerViewPagerAdapter(mViewList));
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Extras from the launching intent are copied onto the new intent so they reach
        // MainActivity.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
	startActivity(intent);
	// Finishing removes the guide from the back stack, so pressing back in MainActivity does not
	// return to it.
	finish();
    }

    private void startPageActivity() {
        Intent intent = new Intent(this, StartPageActivity.class);
        // The same extras are copied here, so StartPageActivity receives them when the guide is
        // skipped.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
	finish();
    }

    private void showExperienceButton(boolean show) {
	mExperienceBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
