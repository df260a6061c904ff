/*
 * Settings screen for message notifications with a master switch and voice and vibrate
 * sub-switches. Each switch is a view's selected state persisted under its own key in the
 * "pushService" preferences, with true as the default. The master value read in onCreate decides
 * whether the sub-switch layout is shown, and every toggle writes its new state back at once.
 */
package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.PreferenceUtils;

public class MessageRemindActivity extends Activity {
    private ImageView mBack;
    private TextView mRemindSwich;
    private LinearLayout mRemindLayout;
    private TextView mVoiceSwich;
    private TextView mShakeSwich;

    /**
     * Read once at start; later toggles use the master view's selected state, not this field.
     */
    private boolean mRemind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRemind = PreferenceUtils.getBoolean(this, "pushService",
                "messageRemind", true);
        initView();
        initListener();
    }

    private void initView() {
        setContentView(R.layout.activity_message_remind);
        mBack = (ImageView) findViewById(R.id.back_image);
        mRemindSwich = (TextView) findViewById(R.id.remind_swich);
        mRemindLayout = (LinearLayout) findViewById(R.id.remind_layout);
        mVoiceSwich = (TextView) findViewById(R.id.voice_view);
        mShakeSwich = (TextView) findViewById(R.id.shake_view);

        // Applying the stored state through openRemind or closeRemind also writes the same value
        // back to preferences.
        if (mRemind) {
            openRemind();
        } else {
            closeRemind();
        }
    }

    private void initListener() {
        ClickListener clickListener = new ClickListener();
        mBack.setOnClickListener(clickListener);
        mRemindSwich.setOnClickListener(clickListener);
        mVoiceSwich.setOnClickListener(clickListener);
        mShakeSwich.setOnClickListener(clickListener);
    }

    private void setRemindPrefrence(boolean isOpen) {
        PreferenceUtils.putBoolean(this, "pushService",
                "messageRemind", isOpen);
    }

    private void setVoicePrefrence(boolean isOpen) {
        PreferenceUtils.putBoolean(this, "pushService", "voice",
                isOpen);
    }

    private boolean getVoicePrefrence() {
        return PreferenceUtils.getBoolean(this, "pushService",
                "voice", true);
    }

    private void setShakePrefrence(boolean isOpen) {
        PreferenceUtils.putBoolean(this, "pushService", "vibrate",
                isOpen);
    }

    private boolean getShakePrefrence() {
        return PreferenceUtils.getBoolean(this, "pushService", "vibrate",
                true);
    }

    /**
     * Both sub-switches are reloaded from preferences, so their values survive while the master is
     * off; for example, with voice off, turning the master off and on again still shows voice off.
     */
    private void openRemind() {
        mRemindSwich.setSelected(true);
        mVoiceSwich.setSelected(getVoicePrefrence());
        mShakeSwich.setSelected(getShakePrefrence());
        mRemindLayout.setVisibility(View.VISIBLE);
        setRemindPrefrence(true);
    }

    /**
     * Only hides the layout; the voice and vibrate preferences are left unchanged.
     */
    private void closeRemind() {
        mRemindSwich.setSelected(false);
        mRemindLayout.setVisibility(View.GONE);
        setRemindPrefrence(false);
    }

    /**
     * Flips the selection, then saves whatever the view now holds, so the view and the preference
     * stay equal.
     */
    private void swichVoice() {
        if (mVoiceSwich.isSelected()) {
            mVoiceSwich.setSelected(false);
        } else {
            mVoiceSwich.setSelected(true);
        }
        setVoicePrefrence(mVoiceSwich.isSelected());
    }

    private void swichShake() {
        if (mShakeSwich.isSelected()) {
            mShakeSwich.setSelected(false);
        } else {
            mShakeSwich.setSelected(true);
        }
        setShakePrefrence(mShakeSwich.isSelected());
    }

    /**
     * The master view's selection serves as the current master state.
     */
    private void swichRemind() {
        if (mRemindSwich.isSelected()) {
            closeRemind();
        } else {
            openRemind();
        }
    }


    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_image:
                    finish();
                    break;
                case R.id.remind_swich:
                    swichRemind();
                    break;
                case R.id.voice_view:
                    swichVoice();
                    break;
                case R.id.shake_view:
                    swichShake();
                    break;
                default:
                    break;
            }
        }
    }
}
