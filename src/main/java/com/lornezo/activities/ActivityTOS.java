package com.lornezo.activities;

import android.os.Bundle;
import android.view.View;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.utils.Constants;

/**
 * Terms of service. Accept stores KEY_IS_TOS_ACCEPTED and returns to the splash; Decline returns
 * without it, and the splash then closes the app.
 */
public class ActivityTOS extends BaseActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);

        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored before finish, so the splash sees it when it resumes.
                LorneZoApp.setPreferenceBoolean(Constants.KEY_IS_TOS_ACCEPTED, true);
                finish();
            }
        });
        findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline writes nothing, so a preference stored earlier stays as it was.
                finish();
            }
        });
    }

    @Override
    protected boolean ignoreBrightness() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
