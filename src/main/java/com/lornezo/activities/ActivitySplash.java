/*
 * Shows the splash screen and routes the user based on a stored terms-of-service flag. When the
 * terms are accepted, the device UUID is registered with NetworkUtils. After whatever remains of
 * the 3500 ms splash time, the login/register screen opens and the splash finishes. Otherwise the
 * terms screen opens for a result after the full wait, and that result either starts the same path
 * or closes the activity. mStart is set when the object is built and is used to measure how much
 * splash time has already passed.
 */
package com.lornezo.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.fragments.FragmentPermissionHelper;
import com.lornezo.interfaces.GenericCallback;
import com.lornezo.network.NetworkUtils;
import com.lornezo.utils.Utils;
import com.lornezo.utils.Constants;

public class ActivitySplash extends BaseActionbarActivity {

    /**
     * Minimum time in milliseconds the splash stays visible, and also the fixed delay before the
     * terms screen appears.
     */
    private static final long SPLASH_WAITING_TIME = 3500;
    /**
     * Captured when the activity object is constructed, before onCreate, so the measured splash
     * time includes layout inflation and device setup.
     */
    private long mStart = System.currentTimeMillis();
    /**
     * Set once the login/register launch has been scheduled; until then onBackPressed swallows
     * every back press.
     */
    private boolean mIsAllRequestsFinished;
    private FragmentPermissionHelper permissionHelper;

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean ignoreBrightness() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        if (isTOSAccepted()) {
            startApp();
        } else {
            startTOSActivityWithDelay();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (isTOSAccepted())
            initApp();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while setup is pending, so the user cannot leave before the delayed
        // launch is posted.
        if (mIsAllRequestsFinished) super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Declining the terms closes the app instead of looping back.
        if (requestCode == Constants.REQ_CODE_TOS) {
            if (isTOSAccepted()) {
                startApp();
            } else {
                getInstance().finish();
            }
        }
    }


    private void startLoginRegisterActivity() {

        Intent intent = new Intent(getInstance(), ActivityLoginRegister.class);
        // Auto-login is requested when either the stored username or the stored password is
        // non-empty; only both empty gives false.
        boolean autoLogin = !TextUtils.isEmpty(LorneZoApp.getConfiguration().getUsername()) || !TextUtils.isEmpty(LorneZoApp.getConfiguration().getPassword());
        Intent receivedIntent = getIntent();
        // Extras this activity received are forwarded to the next screen; KEY_AUTO_LOGIN is put
        // afterwards, so it overrides an incoming extra with the same key.
        if (receivedIntent != null){
            Bundle bundle = receivedIntent.getExtras();
            if (bundle !=null)
                intent.putExtras(bundle);
        }
        intent.putExtra("KEY_AUTO_LOGIN", autoLogin);
        startActivity(intent);
    }

    private void startTOSActivityWithDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been closed during the 3500 ms wait; in that case the
                // terms screen is not launched.
                if (isActivityDestroyed()) return;
                startActivityForResult(new Intent(getInstance(), ActivityTOS.class), Constants.REQ_CODE_TOS);
            }
        }, SPLASH_WAITING_TIME);

    }

    private void initApp() {
        // The permission check runs only when a helper instance is present.
        if (permissionHelper != null)
            permissionHelper.checkPermissions(getInstance(), new String[]{Manifest.permission.READ_PHONE_STATE}, Constants.PERMISSION_REQUEST_TELEPHONE_STATE);

    }

    private boolean isTOSAccepted() {
        // Defaults to false when the preference was never written, so a first launch always goes
        // to the terms screen.
        return LorneZoApp.getPreferenceBoolean("KEY_IS_TOS_ACCEPTED", false);
    }

    private void startApp() {

        setUpNetworkUtil(new GenericCallback() {
            @Override
            public void onDone(Exception e) {
                // On error only a log line is written; no screen is launched and back presses stay
                // blocked.
                if (isActivityDestroyed()) return;
                if (e != null) {
                    Utils.logE("[MISC] " + e.getMessage());
                } else {

                    // Example: if setup finished 1200 ms after mStart, delayTime is 3500 - 1200 =
                    // 2300 ms; at 4000 ms it would be -500 and is clamped to 0, so the launch
                    // happens at once. A value above 3500 only arises if the clock moved
                    // backwards.
                    long executionTime = System.currentTimeMillis() - mStart;
                    long delayTime = SPLASH_WAITING_TIME - executionTime;
                    //Keep the remaining splash delay within 0..SPLASH_WAITING_TIME
                    if (delayTime < 0 || delayTime > SPLASH_WAITING_TIME)
                        delayTime = 0;

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityDestroyed()) return;
                            startLoginRegisterActivity();
                            getInstance().finish();
                        }
                    }, delayTime);

                    // Set right after posting, so back works during the remaining delay.
                    mIsAllRequestsFinished = true;

                }

            }
        });
    }

    /**
     * This is used to get the unique id of the device and set the user agent
     */
    private void setUpNetworkUtil(GenericCallback callback) {
        // The callback runs synchronously on the calling thread, so startApp's handling completes
        // before this method returns; a null or empty UUID yields an exception and leaves the
        // network settings untouched.
        String unique_phone_id = Utils.getDeviceUUID(getInstance());
        if (!TextUtils.isEmpty(unique_phone_id)) {
            NetworkUtils.setUserAgent(getInstance());
            NetworkUtils.setDEVICE_ID(unique_phone_id);
            callback.onDone(null);
        } else {
            callback.onDone(new Exception("The device does not have an UUID !"));
        }
    }

    private ActivitySplash getInstance() {
        return this;
    }

}
