package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.belnemex.officialapp.R;

/**
 * Start page shown on launches after the guide was seen. It goes on to the home screen after a
 * short delay, passing the launch extras on (a shortcut's module code among them).
 */
public class StartPageActivity extends Activity {

    private final int DELAY_START_MAIN = 2000;

    private Handler mHandler = new Handler();

    private Runnable mStartMainRunnable = new Runnable() {
        @Override
        public void run() {
            startMainActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.activity_start_page, null);
        setContentView(view);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_alpha_action_in));
        mHandler.postDelayed(mStartMainRunnable, DELAY_START_MAIN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the start page early (back key) must not open home afterwards.
        mHandler.removeCallbacks(mStartMainRunnable);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
