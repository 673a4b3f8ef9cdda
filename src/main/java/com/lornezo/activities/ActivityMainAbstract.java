/*
 * Builds the main map screen: a map fragment, a bottom panel that collapses and expands, a toolbar
 * with action widgets that can be hidden, and dialogs for missing map services, disabled GPS,
 * unverified email and app rating. Subclasses supply the map behaviour through abstract hooks.
 * onCreate wires one shared click listener and two checkbox listeners, and runs a start-up
 * collapse and expand of the bottom panel. It then either requests the map asynchronously or shows
 * an error dialog that finishes the activity. Visibility lives in flags that the toggle methods
 * flip as soon as an animation starts, so a repeated tap reads the target state.
 */
package com.lornezo.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.interfaces.ResendEmailListener;
import com.lornezo.model.POIManager;
import com.lornezo.threads.ResendEmailTask;
import com.lornezo.utils.LocationUtils;
import com.lornezo.utils.Utils;

import java.util.Calendar;

/**
 * Declares OnMapReadyCallback but does not define onMapReady, so concrete subclasses must supply
 * it; onCreate passes this to getMapAsync, so the subclass receives the ready map.
 */
public abstract class ActivityMainAbstract extends BaseActionbarActivity implements OnMapReadyCallback {

    /* Views */
    private View                                                      mFLOverLayout;
    /**
     * mIvExpandToolbar is the icon that restores the toolbar, mVBottomOffset gets its height from
     * toggleMapOffset to follow the bottom container, and mLLZoomWrapper is slid and scaled by the
     * zoom animations.
     */
    private View                                                      mIvExpandToolbar, mLLBottomViewWrapper, mFLBottomContainer,
        mVBottomOffset, mLLZoomWrapper;
    private SupportMapFragment                                        mSupportMapFragment;
    private TextView                                                  mTvToggleBottomWrapper;
    /**
     * Holds the navigation checkbox, the settings icon and the sound checkbox in that order;
     * _handleWidgetVisibility relies on this order to stagger show animations first to last and
     * hide animations last to first.
     */
    private View[] mWidgets;
    private Toolbar mToolbar;

    /* Task */
    private ResendEmailTask                                   mResendEmailTask;

    /* Variables */
    private boolean mIsBottomViewExpanded = true, mIsToolbarVisible = true, mIsNorth;

    /**
     * setContentView must come first, because initToolbar and every findViewById below read views
     * from the activity_main layout. The map branch at the end runs only after all listeners are
     * attached.
     */
    @SuppressLint({"InflateParams", "Recycle"}) @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        initToolbar();

        mFLOverLayout = findViewById(R.id.fl_overLayout);
        mLLBottomViewWrapper = findViewById(R.id.ll_bottomWrapper);
        mFLBottomContainer = findViewById(R.id.fl_bottomContainer);
        mVBottomOffset = findViewById(R.id.viewMapOffset);
        mTvToggleBottomWrapper = (TextView)findViewById(R.id.tv_toggleBottom);
        mIvExpandToolbar = findViewById(R.id.iv_expandActionbar);
        mLLZoomWrapper = findViewById(R.id.ll_zoomWrapper);
        View reportButton = findViewById(R.id.btn_report), iv_settings = findViewById(R.id.iv_settings);

        CheckBox navigationCB = (CheckBox)findViewById(R.id.cb_navigation);
        CheckBox soundCB = (CheckBox)findViewById(R.id.cb_sound);

        reportButton.setOnClickListener(mOnClickListener);

        /* Collect widgets */
        mWidgets = new View[]{ navigationCB, iv_settings, soundCB };

        navigationCB.setOnClickListener(mOnClickListener);
        iv_settings.setOnClickListener(mOnClickListener);
        soundCB.setOnClickListener(mOnClickListener);

        /* Initial state sounds */
        soundCB.setChecked(!POIManager.getInstance().isAlertAllSound());

        // The listeners are attached after the initial setChecked, so restoring the stored sound
        // state neither writes it back to POIManager nor triggers onNorthChanged.
        soundCB.setOnCheckedChangeListener(mOnCheckedChangeSoundListener);
        navigationCB.setOnCheckedChangeListener(mOnCheckedChangeNorthListener);

        // Posting waits until the wrapper is attached and laid out, so the container height read
        // in toggleBottomView is the measured value rather than zero. With the expanded flag
        // starting true, the first toggle collapses the panel and hides the toolbar, and 800 ms
        // later the second toggle expands it again and removes the overlay.
        mLLBottomViewWrapper.post(new Runnable() {

            @Override public void run() {
                toggleBottomView();
                hideActionbarWidgets();

                // The no-argument Handler binds to the current looper, which is the main thread
                // here because this code runs inside a runnable posted to a view.
                new Handler().postDelayed(new Runnable() {

                    @Override public void run() {
                        toggleBottomView();
                        // mFLOverLayout stays visible through the whole start-up sequence and is
                        // removed only when the second toggle starts.
                        mFLOverLayout.setVisibility(View.GONE);
                    }
                }, 800);
            }
        });

        mTvToggleBottomWrapper.setOnClickListener(mOnClickListener);
        mIvExpandToolbar.setOnClickListener(mOnClickListener);

        // The two checks select one of four outcomes below: a map request when both are present,
        // an error dialog that links to the single missing package, or a generic error without a
        // store link when both are missing.
        boolean hasGoogleMap = Utils.isGoogleMapInstalled(getInstance());
        boolean hasPlayService = Utils.isGooglePlayServicesReady(getInstance());

        /* Check google map first */
        if (hasGoogleMap && hasPlayService) {
            /* All good, initialize map fragment */
            mSupportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.fl_map);
            // The map arrives later through the subclass's onMapReady; nothing else in this class
            // touches the map object.
            mSupportMapFragment.getMapAsync(this);
        }else {
            String message, googlePackage;
            OnClickListener clickListener = null;

            if (!hasGoogleMap && hasPlayService) {
                /* Take user to google map page on play store */
                message = getString(R.string.Google_map_is_necessary);
                googlePackage = "com.google.android.apps.maps";
            }else if (hasGoogleMap && !hasPlayService) {
                /* Take user to play service page on play store */
                message = getString(R.string.Play_service_required);
                googlePackage = "com.google.android.gms";
            }else {
                message = getString(R.string.An_error_occurred_Cannot_continue);
                googlePackage = null;
            }

            // Only the two cases with exactly one missing component get a click listener; with a
            // null package the dialog is built with the plain two-argument factory.
            if (googlePackage != null) {
                final String finalGooglePackage = googlePackage;

                /* Open the package's page on play store, falling back to the web page */
                clickListener = new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tries the market scheme first, then the web URL for the same package id
                        // if no activity handles it; if both fail, the stack trace is printed and
                        // the activity still finishes.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + finalGooglePackage)));
                        } catch (ActivityNotFoundException anfe) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + finalGooglePackage)));
                            } catch (ActivityNotFoundException anfe1) {
                                anfe1.printStackTrace();
                            }
                        }

                        getInstance().finish();
                    }
                };
            }

            AlertDialog error;

            if (clickListener != null) {
                error = createSimpleAlertDialog(getString(R.string.Error), message, clickListener);
            }else {
                error = createSimpleAlertDialog(getString(R.string.Error), message);
            }

            // Any way the error dialog is dismissed, including back press, ends the activity, so
            // it never stays open without having requested a map fragment.
            error.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override public void onDismiss(DialogInterface dialog) {
                    getInstance().finish();
                }
            });

            error.show();
        }
    }

    /**
     * Replaces the default action bar content with the view_actionbar_main custom view. If the
     * layout has no toolbar, nothing is set up and mToolbar stays null.
     */
    @Override protected void initToolbar() {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);

            ActionBar actionBar = getSupportActionBar();

            /* Disable some default ActionBar stuff */
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);

            /* Enable custom view */
            actionBar.setDisplayShowCustomEnabled(true);

            // A null root is passed because setCustomView adds the view to the action bar itself;
            // this is why the InflateParams lint warning is suppressed.
            @SuppressLint("InflateParams") View customView = LayoutInflater.from(getInstance()).inflate(
                R.layout.view_actionbar_main, null, false);

            actionBar.setCustomView(customView);

            // Both toolbar icons go through the same mOnClickListener as the layout buttons and
            // are told apart by view id.
            customView.findViewById(R.id.iv_myLocation).setOnClickListener(mOnClickListener);
            customView.findViewById(R.id.iv_hideToolbar).setOnClickListener(mOnClickListener);
        }
    }

    /**
     * The mIsToolbarVisible guard keeps a second hide from replaying the animations. Hiding the
     * toolbar fades the expand icon in so the user has a way to restore it.
     */
    private void hideActionbarWidgets() {
        if (!isToolbarVisible()) {
            Utils.logI("[MAIN] Toolbar is already invisible !");
            return;
        }

        hideToolbar();
        fadeInView(mIvExpandToolbar);
        hideZoomWidgets();
        hideWidgets();
    }

    /**
     * Mirror of hideActionbarWidgets: returns early if the toolbar is already shown, otherwise
     * restores the toolbar, zoom controls and widgets and fades the expand icon out.
     */
    private void showActionbarAndWidgets() {
        if (isToolbarVisible()) {
            Utils.logI("[MAIN] Toolbar is already visible !");
            return;
        }

        showToolbar();
        fadeOutView(mIvExpandToolbar);
        showZoomWidgets();
        showWidgets();
    }

    private void hideToolbar() {
        _handleToolbarVisibility(false);
    }

    private void showToolbar() {
        _handleToolbarVisibility(true);
    }

    /**
     * Available to subclasses; showWidgets and hideWidgets animate only the three action widgets
     * and leave mIsToolbarVisible unchanged.
     */
    protected void showWidgets() {
        _handleWidgetVisibility(true);
    }

    protected void hideWidgets() {
        _handleWidgetVisibility(false);
    }

    /**
     * Clickability changes at once, before the staggered animation starts, so a widget being
     * hidden stops taking taps immediately. With three widgets, showing gives delays of 100, 200
     * and 300 ms to navigation, settings and sound. Hiding counts i down from 3 while j counts up,
     * which gives sound 100, settings 200 and navigation 300 ms.
     */
    private void _handleWidgetVisibility(boolean visible) {
        if (visible) {
            for (int i = 1; i <= mWidgets.length; i++) {
                View widget = mWidgets[i - 1];

                widget.setClickable(visible);

                _animateWidgetTransaction(widget, true, i * 100);
            }
        }else {
            for (int i = mWidgets.length, j = 1; i >= 1; i--, j++) {
                View widget = mWidgets[i - 1];

                widget.setClickable(visible);

                _animateWidgetTransaction(widget, false, j * 100);
            }
        }
    }

    /**
     * Builds a 200 ms set that scales about the view centre and slides sideways, starting after
     * delay. Visibility changes only at the edges: VISIBLE when a show starts and GONE when a hide
     * ends, so the widget stays drawn for the whole animation.
     */
    private void _animateWidgetTransaction(final View widget, final boolean visible, long delay) {
        widget.setAnimation(null);

        // Passing true makes the set's DecelerateInterpolator apply to both the scale and the
        // translation.
        AnimationSet set = new AnimationSet(true);

        Animation scaleAnimation, translationAnimation;

        if (visible) {
            scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // The offset is relative to the view's own position and uses the width at the moment
            // the set is built. For example, a 48 px widget starts 96 px to the right and slides
            // in to 0.
            translationAnimation = new TranslateAnimation(widget.getWidth() * 2, 0, 0, 0);
        }else {
            scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            translationAnimation = new TranslateAnimation(0, widget.getWidth() * 2, 0, 0);
        }

        set.addAnimation(scaleAnimation);
        set.addAnimation(translationAnimation);

        set.setAnimationListener(new AnimationListener() {

            @Override public void onAnimationStart(Animation animation) {
                if (visible) {
                    widget.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onAnimationRepeat(Animation animation) {}

            @Override public void onAnimationEnd(Animation animation) {
                if (!visible) {
                    widget.setVisibility(View.GONE);
                }
            }
        });

        set.setFillEnabled(true);
        set.setDuration(200);
        // Duration and start offset are set on the set and apply to both child animations, which
        // is what makes the per-widget delay stagger them.
        set.setStartOffset(delay);
        set.setInterpolator(new DecelerateInterpolator());

        widget.startAnimation(set);
    }

    private void showZoomWidgets() {
        _handleZoomWidgetsVisibility(true);
    }

    private void hideZoomWidgets() {
        _handleZoomWidgetsVisibility(false);
    }

    /**
     * A single step to the framework-animator version; _handleZoomWidgetsVisibilityGingerbread
     * below has the same steps built with the nineoldandroids classes.
     */
    private void _handleZoomWidgetsVisibility(boolean visible) {
        _handleZoomWidgetsVisibilityNormal(visible);
    }

    /**
     * Showing slides the zoom wrapper back to translationX 0 while its scale pulses from 1 to 1.5
     * and back to 1. Hiding slides it left by twice its width and shrinks it to half size; for
     * example, a 60 px wrapper ends at translationX -120. The single-value translation animator
     * starts from the view's current translationX.
     */
    @SuppressLint("NewApi") private void _handleZoomWidgetsVisibilityNormal(boolean visible) {
        AnimatorSet set = new AnimatorSet();

        set.setDuration(200);
        set.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator scaleX, scaleY;

        if (visible) {
            scaleX = ObjectAnimator.ofFloat(mLLZoomWrapper, "scaleX", 1.0f, 1.5f, 1.0f);
            scaleY = ObjectAnimator.ofFloat(mLLZoomWrapper, "scaleY", 1.0f, 1.5f, 1.0f);
        }else {
            scaleX = ObjectAnimator.ofFloat(mLLZoomWrapper, "scaleX", 1.0f, 0.5f);
            scaleY = ObjectAnimator.ofFloat(mLLZoomWrapper, "scaleY", 1.0f, 0.5f);
        }

        set.playTogether(
            ObjectAnimator.ofFloat(mLLZoomWrapper, "translationX", visible ? 0 : -(mLLZoomWrapper.getWidth() * 2)),
            scaleX, scaleY);

        set.start();
    }

    /**
     * Use this version for Gingerbread
     */
    private void _handleZoomWidgetsVisibilityGingerbread(boolean visible) {
        // Same values, 200 ms duration and interpolator as _handleZoomWidgetsVisibilityNormal,
        // built with nineoldandroids animators instead of android.animation.
        com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();

        set.setDuration(200);
        set.setInterpolator(new AccelerateDecelerateInterpolator());

        com.nineoldandroids.animation.ObjectAnimator scaleX, scaleY;

        if (visible) {
            scaleX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(mLLZoomWrapper, "scaleX", 1.0f, 1.5f, 1.0f);
            scaleY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(mLLZoomWrapper, "scaleY", 1.0f, 1.5f, 1.0f);
        }else {
            scaleX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(mLLZoomWrapper, "scaleX", 1.0f, 0.5f);
            scaleY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(mLLZoomWrapper, "scaleY", 1.0f, 0.5f);
        }

        set.playTogether(
            com.nineoldandroids.animation.ObjectAnimator.ofFloat(mLLZoomWrapper, "translationX",
                visible ? 0 : -(mLLZoomWrapper.getWidth() * 2)),
            scaleX, scaleY);

        set.start();
    }

    /**
     * Slides the toolbar up by its bottom coordinate so that all of it leaves the top edge, or
     * back to 0. For example, a toolbar spanning 0 to 56 px moves to -56. The flag is set right
     * after start, not when the animation ends, so isToolbarVisible reports the target state
     * during the slide.
     */
    private void _handleToolbarVisibility(boolean isVisible) {
        com.nineoldandroids.animation.ObjectAnimator objectAnimator = com.nineoldandroids.animation.ObjectAnimator
                .ofFloat(mToolbar, "translationY", isVisible ? 0 : -(mToolbar.getBottom()));

        objectAnimator.setDuration(200);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.start();

        /* Notify state! */
        mIsToolbarVisible = isVisible;
    }

    protected boolean isToolbarVisible() {
        return mIsToolbarVisible;
    }

    /**
     * A single step to the framework-animator version of the panel toggle.
     */
    private void toggleBottomView() {
        toggleBottomViewNormal();
    }

    /**
     * The target state is the negation of mIsBottomViewExpanded. Collapsing moves the wrapper down
     * by the container height while the container scales and fades from 1 to 0.8. Expanding
     * returns the translation to 0 and scales and fades from 0.8 to 1. For example, with a 300 px
     * container, a collapse animates translationY to 300.
     */
    @SuppressLint("NewApi") private void toggleBottomViewNormal() {
        final boolean expand = !mIsBottomViewExpanded;

        float scaleFrom = expand ? 0.8f : 1f, scaleTo = expand ? 1f : 0.8f;
        float showOrHideMapOffset = expand ? 0 : 1;

        AnimatorSet set = new AnimatorSet();

        set.playTogether(ObjectAnimator.ofFloat(mLLBottomViewWrapper, "translationY",
                showOrHideMapOffset * mFLBottomContainer.getHeight()),
                ObjectAnimator.ofFloat(mFLBottomContainer, "scaleX", scaleFrom, scaleTo),
                ObjectAnimator.ofFloat(mFLBottomContainer, "scaleY", scaleFrom, scaleTo),
                ObjectAnimator.ofFloat(mFLBottomContainer, "alpha", scaleFrom, scaleTo),
                ObjectAnimator.ofFloat(mFLBottomContainer, "alpha", scaleFrom, scaleTo));

        set.setDuration(200);
        set.setInterpolator(new AccelerateDecelerateInterpolator());

        // The map offset is cleared when a collapse starts but filled only when an expand ends, so
        // the offset shrinks before the panel leaves and grows only after it is back.
        set.addListener(new Animator.AnimatorListener() {

            @Override public void onAnimationStart(Animator animation) {
                if (!expand) {
                    toggleMapOffset(expand);
                }
            }

            @Override public void onAnimationRepeat(Animator animation) {}

            @Override public void onAnimationEnd(Animator animation) {
                /* If activity is destroyed, don't do anything */
                if (isActivityDestroyed()) {
                    return;
                }

                if (expand) {
                    toggleMapOffset(expand);
                }

                // mIsBottomViewExpanded was already set to expand right after start, so the hook
                // receives the new state.
                onBottomViewToggle(mIsBottomViewExpanded);
            }

            @Override public void onAnimationCancel(Animator animation) {}
        });

        set.start();

        // Because the flag flips right after start, a second tap within the 200 ms reverses from
        // the new target state rather than the old one.
        mIsBottomViewExpanded = expand;
    }

    /**
     * Use this version for Gingerbread
     */
    private void toggleBottomViewGingerbread() {
        // Same computation, timing and listener order as toggleBottomViewNormal, built with
        // nineoldandroids animators.
        final boolean expand = !mIsBottomViewExpanded;

        float scaleFrom = expand ? 0.8f : 1f, scaleTo = expand ? 1f : 0.8f;
        float showOrHideMapOffset = expand ? 0 : 1;

        com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();

        set.playTogether(com.nineoldandroids.animation.ObjectAnimator.ofFloat(mLLBottomViewWrapper, "translationY",
                showOrHideMapOffset * mFLBottomContainer.getHeight()),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(mFLBottomContainer, "scaleX", scaleFrom, scaleTo),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(mFLBottomContainer, "scaleY", scaleFrom, scaleTo),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(mFLBottomContainer, "alpha", scaleFrom, scaleTo),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(mFLBottomContainer, "alpha", scaleFrom, scaleTo));

        set.setDuration(200);
        set.setInterpolator(new AccelerateDecelerateInterpolator());

        set.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

            @Override public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                if (!expand) {
                    toggleMapOffset(expand);
                }
            }

            @Override public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {}

            @Override public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                /* If activity is destroyed, don't do anything */
                if (isActivityDestroyed()) {
                    return;
                }

                if (expand) {
                    toggleMapOffset(expand);
                }

                onBottomViewToggle(mIsBottomViewExpanded);
            }

            @Override public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {}
        });

        set.start();

        mIsBottomViewExpanded = expand;
    }

    /**
     * Posting defers the read of mFLBottomContainer's height until pending layout has run on the
     * UI thread. The offset view then matches the container's measured height when expanding, and
     * is set to 0 when collapsing. The cast requires mVBottomOffset to sit inside a LinearLayout.
     */
    private void toggleMapOffset(final boolean expand) {
        /* Use a small hack to capture view height when it's fully measured */
        mFLBottomContainer.post(new Runnable() {

            @Override public void run() {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mVBottomOffset.getLayoutParams();

                layoutParams.height = expand ? mFLBottomContainer.getHeight() : 0;

                Utils.logI("[MAP] Bottom map offset is: " + layoutParams.height);

                mVBottomOffset.setLayoutParams(layoutParams);
            }
        });
    }

    private void fadeOutView(View view) {
        _handleViewAlpha(view, true);
    }

    private void fadeInView(View view) {
        _handleViewAlpha(view, false);
    }

    /**
     * A true fadeOut animates alpha from 1 to 0 and false animates from 0 to 1, over 200 ms.
     * Fill-after keeps the final alpha drawn after the animation ends, while the view's visibility
     * is left as it was.
     */
    private void _handleViewAlpha(View view, boolean fadeOut) {
        int delay = 200;

        AlphaAnimation animation;

        if (fadeOut) {
            animation = new AlphaAnimation(1.0f, 0.0f);
        }else {
            animation = new AlphaAnimation(0.0f, 1.0f);
        }

        animation.setDuration(delay);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);

        view.startAnimation(animation);
    }

    /**
     * Returns the configuration's isEmailVerified value as is; handleEmailUnverified treats true
     * as the case that needs no dialog.
     */
    protected boolean isUserEmailUnverified() {
        return LorneZoApp.getConfiguration().isEmailVerified();
    }

    /**
     * Shows a progress dialog, then creates a ResendEmailTask with mResendEmailListener and the
     * current session id. The reference is kept so onDestroy can cancel the task and detach the
     * listener; the listener callbacks dismiss the progress dialog.
     */
    @SuppressWarnings("deprecation") protected void startReqResendEmailTask() {
        createProgressDialog(false).show();
        String sessionId = LorneZoApp.getConfiguration().getSessionId();

        mResendEmailTask = new ResendEmailTask(mResendEmailListener, sessionId);
    }

    /**
     * Both callbacks return early once the activity is destroyed, so no dialog or toast is touched
     * afterwards. On success an alert confirms that a new mail was sent; on failure the task's
     * message is shown as a toast.
     */
    private ResendEmailListener                               mResendEmailListener = new ResendEmailListener() {

                                                                       @SuppressWarnings("deprecation") @Override
                                                                       public void resendEmailFinished() {
                                                                           if (isActivityDestroyed()) {
                                                                               return;
                                                                           }

                                                                           dismissProgressDialog();
                                                                           createSimpleAlertDialog(
                                                                               getString(R.string.Resend_Email),
                                                                               getString(R.string.A_new_confirmation_mail_sent))
                                                                               .show();
                                                                       }

                                                                       @SuppressWarnings("deprecation") @Override
                                                                       public void resendEmailFailed(String errorMessage) {
                                                                           if (isActivityDestroyed()) {
                                                                               return;
                                                                           }

                                                                           dismissProgressDialog();
                                                                           showToast(errorMessage);
                                                                       }
                                                                   };

    /**
     * Cancels the task with interruption allowed and clears its listener, then drops both
     * references held by this activity.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (mResendEmailTask != null) {
            mResendEmailTask.cancel(true);
            mResendEmailTask.setResendEmailListener(null);
        }

        mResendEmailTask = null;
        mResendEmailListener = null;
    }

    /**
     * Returns true and shows a dialog when the GPS provider is off: OK opens the system location
     * settings and Cancel has no listener. Returns false without a dialog when GPS is on.
     */
    @SuppressWarnings("deprecation") protected boolean handleGPSAvailability() {
        if (!LocationUtils.isGPSProviderEnabled(getInstance())) {
            OnClickListener listener = new OnClickListener() {

                @Override public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    startActivity(intent);
                }
            };

            createAlertDialog(getString(R.string.GPS), getString(R.string.GPS_is_disabled_in_your_device),
                    getString(android.R.string.ok), getString(android.R.string.cancel), listener, null).show();

            return true;
        }

        return false;
    }

    /**
     * Returns false without a dialog when isUserEmailUnverified() is true. Otherwise it shows a
     * dialog whose OK button has no listener and whose Resend button calls
     * startReqResendEmailTask, and returns true.
     */
    @SuppressWarnings("deprecation") protected boolean handleEmailUnverified() {
        if (isUserEmailUnverified()) {
            return false;
        }

        OnClickListener listener = new OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {
                startReqResendEmailTask();
            }
        };

        createAlertDialog(getString(R.string.E_mail_unverified), getString(R.string.To_combat_spam),
                getString(android.R.string.ok), getString(R.string.Resend_Email), null, listener).show();

        return true;
    }

    /**
     * Two stored preferences gate the prompt. It never shows once the rated flag is set; the first
     * call only stores a timestamp; after that it shows at most once per 432000000 ms. For
     * example, a first call at time T stores T and returns, a call at T plus 4 days returns, and a
     * call at T plus 6 days shows the dialog and stores the new time.
     */
    @SuppressLint("SimpleDateFormat") protected void showRateAppDialogIfPossible() {
        /* If user already rate, don't show this prompt */
        if (LorneZoApp.getPreferenceBoolean("KEY_APP_RATED", false)) {
            return;
        }

        long lastTimeShowRateAppDialog = LorneZoApp.getPreferenceLong("KEY_LAST_TIME_RATE_APP_DIALOG_SHOW", 0);

        long currentTime = Calendar.getInstance().getTimeInMillis();

        /* First call only stores the time, the dialog is not shown yet */
        if (lastTimeShowRateAppDialog == 0) {
            LorneZoApp.setPreferenceLong("KEY_LAST_TIME_RATE_APP_DIALOG_SHOW", currentTime);
            return;
        }

        /* Don't show this dialog too often, only one time per 5 days */
        if (currentTime - lastTimeShowRateAppDialog < 432000000L) {
            return;
        }

        // A plain Dialog is used so that the title bar can be removed; requestFeature has to run
        // before setContentView, because the window rejects feature requests once content is set.
        final Dialog dialog = new Dialog(ActivityMainAbstract.this);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);

        Button btnRate = (Button)dialog.findViewById(R.id.btnRate);
        Button btnRateRemind = (Button)dialog.findViewById(R.id.btnRateRemind);
        Button btnRateNo = (Button)dialog.findViewById(R.id.btnRateNo);

        // Opens the store page for this app's own package with NO_HISTORY, so the store activity
        // is not kept in the back stack. The rated flag is saved only if startActivity did not
        // throw, and the dialog is dismissed either way.
        btnRate.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View view) {
                try {
                    String appPackage = getPackageName();
                    String url = "market://details?id=" + appPackage;
                    Intent getMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    getMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    startActivity(getMarket);

                    /* User already click rate button, so we don't need this dialog anymore */
                    LorneZoApp.setPreferenceBoolean("KEY_APP_RATED", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {}
            }
        });

        // Remind later only dismisses the dialog. The rated flag stays unset, and the time stored
        // when the dialog was shown starts a new five-day wait.
        btnRateRemind.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Declining sets the same flag as rating, so the prompt never shows again.
        btnRateNo.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {}

                /* User already click no rate button, so we don't need this dialog anymore */
                LorneZoApp.setPreferenceBoolean("KEY_APP_RATED", true);
            }
        });

        // The time is stored only if show() did not throw, so a failed show keeps the previous
        // timestamp and a later call can try again.
        try {
            dialog.show();

            /* Start remembering time */
            LorneZoApp.setPreferenceLong("KEY_LAST_TIME_RATE_APP_DIALOG_SHOW", currentTime);
        } catch (Exception e) {}
    }

    protected boolean isNorth() {
        return mIsNorth;
    }

    protected boolean isBottomViewExpanded() {
        return mIsBottomViewExpanded;
    }

    /**
     * Copies the navigation checkbox state into mIsNorth before calling onNorthChanged, so the
     * subclass can read isNorth() inside the hook.
     */
    private OnCheckedChangeListener                           mOnCheckedChangeNorthListener  = new OnCheckedChangeListener() {

                                                                 @Override public void onCheckedChanged(CompoundButton buttonView,
                                                                         boolean isChecked) {
                                                                     mIsNorth = isChecked;

                                                                     Utils.logI("[MAP] North : " + mIsNorth);

                                                                     onNorthChanged();
                                                                 }
                                                             };

    /**
     * The mapping is inverted: a checked sound box turns POIManager's alert-all-sound off,
     * matching the inverted initial setChecked in onCreate.
     */
    private OnCheckedChangeListener                           mOnCheckedChangeSoundListener  = new OnCheckedChangeListener() {

                                                                 @Override public void onCheckedChanged(CompoundButton buttonView,
                                                                         boolean isChecked) {
                                                                     POIManager.getInstance().setAlertAllSound(!isChecked);
                                                                 }
                                                             };

    /**
     * One listener serves the layout views and the two custom toolbar icons; any id not listed
     * does nothing. The navigation checkbox also has a checked-change listener, so one tap reaches
     * both navigationPressed and onNorthChanged.
     */
    private View.OnClickListener                              mOnClickListener             = new View.OnClickListener() {

                                                                 @Override public void onClick(View v) {
                                                                     switch (v.getId()) {
                                                                         case R.id.btn_report:
                                                                             reportPressed();
                                                                             break;

                                                                         case R.id.cb_navigation:
                                                                             navigationPressed();
                                                                             break;

                                                                         case R.id.iv_settings:
                                                                             settingsPressed();
                                                                             break;

                                                                         case R.id.iv_expandActionbar:
                                                                             showActionbarAndWidgets();
                                                                             break;

                                                                         case R.id.iv_hideToolbar:
                                                                             hideActionbarWidgets();
                                                                             break;

                                                                         case R.id.tv_toggleBottom:
                                                                             toggleBottomView();
                                                                             break;

                                                                         case R.id.iv_myLocation:
                                                                             animateToMyLocation();
                                                                             break;
                                                                     }
                                                                 }
                                                             };

    /* Protected section */
    protected abstract void reportPressed();

    protected abstract void navigationPressed();

    protected abstract void settingsPressed();

    /**
     * Called when the custom toolbar's location icon is tapped.
     */
    protected abstract void animateToMyLocation();

    /**
     * Called after every change of the navigation checkbox, with mIsNorth already updated.
     */
    protected abstract void onNorthChanged();

    /**
     * Called at the end of each bottom panel animation with the new state, unless the activity was
     * destroyed first, so it also runs twice during the start-up sequence.
     */
    protected abstract void onBottomViewToggle(boolean isExpanded);

    @Override public boolean isFullScreen() {
        return false;
    }

    /**
     * Returns this, so the anonymous listeners can pass the outer activity as a Context or call
     * finish on it.
     */
    private ActivityMainAbstract getInstance() {
        return this;
    }
}
