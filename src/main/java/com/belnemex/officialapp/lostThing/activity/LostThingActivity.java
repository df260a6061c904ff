/*
 * Runs a lost-and-found screen with three tabs (lost items, found items and the user's own posts),
 * each shown by swapping a fragment into one container. onCreate builds the views and fragments,
 * opens the lost tab, then attaches one shared click listener to the back, publish and tab views.
 * Posting and opening the user's posts need a login: without one, LoginActivity starts with a
 * request code, and onActivityResult resumes that action after an OK result. After a post, the
 * type returned by the publish screen decides which tab is refreshed or shown.
 */
package com.belnemex.officialapp.lostThing.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.framework.activity.LoginActivity;
import com.belnemex.officialapp.lostThing.fragment.FoundFragment;
import com.belnemex.officialapp.lostThing.fragment.LostFragment;
import com.belnemex.officialapp.lostThing.fragment.MyPublishedFragment;

public class LostThingActivity extends Activity {

    private ImageView mBack;

    private ImageView mPublishImage;

    private TextView mFindView;

    private TextView mLostView;

    private TextView mMyPublishView;

    private FoundFragment mFoundFragment;

    private LostFragment mLostFragment;

    private MyPublishedFragment mMyPublishedFragment;

    /**
     * Request code for the publish screen; its value 0 matches CODE_LOST, but the two are only
     * ever compared in separate places.
     */
    public static final int REQUEST_CODE_PULISHED = 0;

    private final int REQUEST_CODE_MY_PULISHED = 1;

    private final int REQUEST_CODE_PULISHED_THINGS = 2;

    /**
     * publishType values passed to the publish screen and read back from its result.
     */
    private final int CODE_LOST = 0;

    private final int CODE_FOUND = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as a cancelled login, is ignored, so the pending action
        // is dropped.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PULISHED) {
                // Relies on the returned intent carrying extras; a missing publishType reads as 0
                // and so counts as lost.
                int publishType = data.getExtras().getInt("publishType");
                if (publishType == CODE_LOST) {
                    // If the matching tab is already showing, its list is queried again in place;
                    // otherwise the view switches to that tab.
                    if (mLostFragment.isAdded()) {
                        mLostFragment.startQueryLostThings();
                    } else {
                        selectLost();
                    }
                } else if (publishType == CODE_FOUND) {
                    if (mFoundFragment.isAdded()) {
                        mFoundFragment.startQueryFindThings();
                    } else {
                        selectFind();
                    }
                }
            } else if (requestCode == REQUEST_CODE_MY_PULISHED) {
                // Calls selectMyPublish again, which rechecks the login and starts another login
                // if it still fails.
                selectMyPublish();
            } else if (requestCode == REQUEST_CODE_PULISHED_THINGS) {
                // Opens the publish screen straight away, without checking the login again.
                startPublishActivity();
            }
        }
    }

    private void initView() {
        setContentView(R.layout.swzl_activity_lost_and_find);
        mBack = (ImageView) findViewById(R.id.back_image);
        mPublishImage = (ImageView) findViewById(R.id.publish_image);
        mFindView = (TextView) findViewById(R.id.find_things);
        mLostView = (TextView) findViewById(R.id.lost_things);
        mMyPublishView = (TextView) findViewById(R.id.my_find_lost);
        mFoundFragment = new FoundFragment();
        mLostFragment = new LostFragment();
        mMyPublishedFragment = new MyPublishedFragment();
        // The lost tab is the default on start.
        selectLost();
    }

    private void initListener() {
        ClickListener listener = new ClickListener();
        mBack.setOnClickListener(listener);
        mPublishImage.setOnClickListener(listener);
        mFindView.setOnClickListener(listener);
        mLostView.setOnClickListener(listener);
        mMyPublishView.setOnClickListener(listener);
    }

    private void replaceFragment(Fragment fragment) {
        // Skips the transaction when the fragment is already showing, so tapping the current tab
        // only resets the label selection.
        if (fragment != null && !fragment.isAdded()) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }
    }

    private void selectFind() {
        mFindView.setSelected(true);
        mLostView.setSelected(false);
        mMyPublishView.setSelected(false);
        replaceFragment(mFoundFragment);
    }

    private void selectLost() {
        mFindView.setSelected(false);
        mLostView.setSelected(true);
        mMyPublishView.setSelected(false);
        replaceFragment(mLostFragment);
    }

    private void selectMyPublish() {
        // If not logged in, the tab labels and fragment stay unchanged until the login returns
        // under request code 1.
        if (!isLogined()) {
            startLoginActivity(REQUEST_CODE_MY_PULISHED);
        } else {
            mFindView.setSelected(false);
            mLostView.setSelected(false);
            mMyPublishView.setSelected(true);
            replaceFragment(mMyPublishedFragment);
        }
    }

    private void startLoginActivity(int requestCode) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    private boolean isLogined() {
        CustomApplication application = (CustomApplication) getApplication();
        return application.isLogined();
    }

    /**
     * One listener serves all five views and chooses the action by view id.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_image:
                    finish();
                    break;
                case R.id.publish_image:
                    // Returns instead of breaking so the publish screen opens only after a
                    // successful login, via onActivityResult.
                    if (!isLogined()) {
                        startLoginActivity(REQUEST_CODE_PULISHED_THINGS);
                        return;
                    }
                    startPublishActivity();
                    break;
                case R.id.lost_things:
                    selectLost();
                    break;
                case R.id.find_things:
                    selectFind();
                    break;
                case R.id.my_find_lost:
                    selectMyPublish();
                    break;
            }
        }
    }

    private void startPublishActivity() {
        Intent intent = new Intent(this, PublishFindLostActivity.class);
        // The post type follows the visible tab: on the lost tab it is 0, and on the found tab or
        // the user's posts it is 1.
        if (mLostFragment.isAdded()) {
            intent.putExtra("publishType", CODE_LOST);
        } else {
            intent.putExtra("publishType", CODE_FOUND);
        }
        startActivityForResult(intent, REQUEST_CODE_PULISHED);
    }

}
