/*
 * Base activity that applies shared behaviour at each lifecycle step. onCreate sets up the window,
 * onStart and onStop open and close a Flurry analytics session, and onResume and onPause handle
 * the keep-screen-on flag, brightness and a broadcast receiver. The paused and destroyed flags set
 * in those callbacks decide whether toasts are shown. The class also keeps one reusable progress
 * dialog and builds alert dialogs. Subclasses supply ignoreBrightness and isFullScreen, and react
 * to broadcasts by overriding onBroadcastReceived.
 */
package com.lornezo.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flurry.android.FlurryAgent;
import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.model.Settings;
import com.lornezo.model.Subscription;
import com.lornezo.utils.PhantomUtil;

public abstract class BaseActionbarActivity extends AppCompatActivity implements IActivityHelper {

    private ProgressDialog mProgressDialog;

    private boolean mIsActivityDestroyed, mIsActivityPaused;

    /**
     * This receiver is registered only between onResume and onPause. It passes the int stored
     * under "KEY_ACTION", together with the extras, to onBroadcastReceived.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent == null ? null : intent.getExtras();
            // With no intent or no extras, subclasses get action 0 and a null bundle. getInt also
            // returns 0 when the key is missing, so 0 means "no action" in both cases.
            if (bundle == null) {
                onBroadcastReceived(0, null);
                return;
            }
            int action = bundle.getInt("KEY_ACTION");
            onBroadcastReceived(action, bundle);
        }
    };

    /**
     * The default does nothing, so subclasses that don't override it ignore every broadcast.
     */
    protected void onBroadcastReceived(int action, Bundle bundle) {
        // Not implemented here.
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are reset here, so isActivityPaused and isActivityDestroyed read false while
        // the activity is in the foreground.
        mIsActivityDestroyed = false;
        mIsActivityPaused = false;
        // The flag is set or cleared on every resume, so a changed setting takes effect as soon as
        // any screen comes back.
        if (Settings.getInstance().isKeepScreenAlwaysOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // This is paired with unregisterReceiver in onPause. Any failure is only printed, so a
        // registration problem never stops the resume.
        try {
            registerReceiver(mBroadcastReceiver, new IntentFilter("INTENT_FILTER_GCM_MESSAGE"));
        } catch(Exception e) {
            e.printStackTrace();
        }

        // A subclass that returns true from ignoreBrightness keeps whatever brightness the window
        // already has.
        if(!ignoreBrightness()) {
            PhantomUtil.setBrightness(Settings.getInstance().getBrightness(), this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsActivityPaused = true;
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // catch keeps onPause from failing in that case.
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract boolean ignoreBrightness();

    @Override
    protected void onStart() {
        super.onStart();
        // Location reporting is switched off before the session starts. onStartSession is paired
        // with onEndSession in onStop.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The flag is set first so later showToast calls are skipped. The dialog reference is
        // dropped, so a later createProgressDialog call builds a fresh dialog.
        mIsActivityDestroyed = true;
        dismissProgressDialog();
        mProgressDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // isFullScreen is declared in IActivityHelper and each subclass must implement it. Window
        // features have to be requested before any content is set, which is why this runs before
        // super.onCreate.
        if (isFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Call this after setContentView. It does nothing when the layout has no view with id toolbar;
     * otherwise it shows the home button as a back arrow.
     */
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.btn_back);
            toolbar.setTitleTextColor(getResources().getColor(R.color.yellow_global));
        }
    }

    /** Returns the progress dialog, creating it if it does not exist yet. */
    protected ProgressDialog createProgressDialog() {
        return createProgressDialog(true);
    }

    /** Returns the progress dialog, creating it if it does not exist yet. */
    protected ProgressDialog createProgressDialog(boolean cancelable) {
        // One dialog instance is reused. Every call reapplies the cancelable setting, blocks
        // cancelling by an outside touch and resets the message to the loading text. The caller
        // still has to call show().
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.Loading_dot));
        return mProgressDialog;
    }

    /** Dismisses the progress dialog if it is showing. */
    protected void dismissProgressDialog() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The destroyed check runs before the string is resolved; the text is then passed to
     * showToast(String).
     */
    public void showToast(int messageResId) {
        if (isActivityDestroyed()) {
            return;
        }
        showToast(getString(messageResId));
    }

    /** Shows a Toast. Will not show Toast if activity is destroyed or the message is empty. */
    protected void showToast(String message) {
        if (isActivityDestroyed() || TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected AlertDialog createSimpleAlertDialogWithoutButtons(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        return builder.create();
    }

    protected AlertDialog createSimpleAlertDialog(String title, String message) {
        // Shows a single OK button with the platform's localized label and no cancel button.
        // Because the listener is null, pressing OK only dismisses the dialog.
        return createAlertDialog(title, message, getString(android.R.string.ok), null, null, null);
    }

    protected AlertDialog createSimpleAlertDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        return createAlertDialog(title, message, getString(android.R.string.ok), null, okListener, null);
    }

    protected AlertDialog createAlertDialog(String title, String message, String okLabel, String cancelLabel,
                                            DialogInterface.OnClickListener okListener,
                                            DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // A button is added only when its label is non-empty, so a null or empty cancelLabel gives
        // a dialog with no negative button. A null listener still shows the button, and pressing
        // it just dismisses the dialog.
        if (!TextUtils.isEmpty(okLabel)) {
            builder.setPositiveButton(okLabel, okListener);
        }
        if (!TextUtils.isEmpty(cancelLabel)) {
            builder.setNegativeButton(cancelLabel, cancelListener);
        }
        return builder.create();
    }

    public boolean isActivityPaused() {
        return mIsActivityPaused;
    }

    @Override
    public boolean isActivityDestroyed() {
        return mIsActivityDestroyed;
    }

    public Subscription getUserSubscription() {
        return LorneZoApp.getConfiguration().getUserSubscription();
    }

    protected LorneZoApp getApp() {
        return (LorneZoApp) getApplication();
    }

    public boolean isSessionAvailable() {
        // Returns true only when a configuration exists and its session id is neither null nor
        // empty.
        return LorneZoApp.getConfiguration() != null && !TextUtils.isEmpty(LorneZoApp.getConfiguration().getSessionId());
    }

    protected String getSessionId() {
        return LorneZoApp.getConfiguration().getSessionId();
    }

}
