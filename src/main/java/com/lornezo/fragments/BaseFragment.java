/*
 * Base for app fragments that gives them shared helpers: a lazily built, reusable progress dialog
 * that is released on detach, alert dialogs with optional buttons, toasts that are skipped once
 * the fragment has no live activity, and a per-fragment title. It also passes through subscription
 * and session state held by the host activity, which must be a BaseActionbarActivity.
 */
package com.lornezo.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lornezo.R;
import com.lornezo.activities.BaseActionbarActivity;
import com.lornezo.model.Subscription;

public abstract class BaseFragment extends Fragment {

    private ProgressDialog mProgressDialog;
    private String mTitle;

    protected ProgressDialog createProgressDialog() {
        return createProgressDialog(true);
    }

    /**
     * Builds the dialog once and reuses it, and each call reapplies cancelable and the loading
     * message. With no activity and no earlier dialog, nothing is built and null is returned, so
     * callers must check before showing it.
     */
    protected ProgressDialog createProgressDialog(boolean cancelable) {
        if (mProgressDialog == null) {
            if (getActivity() != null) {
                mProgressDialog = new ProgressDialog(getActivity());
            } else {
                onDestroy();
            }
        }
        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(cancelable);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.Loading_dot));
        }
        return mProgressDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing and dropping the dialog here means the next createProgressDialog after
        // reattaching builds one bound to the new activity.
        dismissProgressDialog();
        mProgressDialog = null;
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    protected AlertDialog createSimpleAlertDialog(String title, String message) {
        return createAlertDialog(title, message, getString(android.R.string.ok), null, null, null);
    }

    protected AlertDialog createSimpleAlertDialog(String title, String message, DialogInterface.OnClickListener positiveListener) {
        return createAlertDialog(title, message, getString(android.R.string.ok), null, positiveListener, null);
    }

    protected AlertDialog createAlertDialog(String title, String message,
                                            String positiveText, String negativeText,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // Each button is added only when its text is non-empty, so passing null for negativeText,
        // as both simple variants do, yields a dialog with just the OK button.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        return builder.create();
    }

    protected boolean isDestroyed() {
        // True while the fragment has no activity, is detached or is being removed. The toast
        // helpers check it first, and showToast(int) does so before getString, which needs an
        // attached context.
        return getActivity() == null || isDetached() || isRemoving();
    }

    protected void showToast(int messageId) {
        if (isDestroyed()) return;
        showToast(getString(messageId));
    }

    protected void showToast(String message) {
        if (isDestroyed()) return;
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    protected Subscription getUserSubscription() {
        return getMyActivity().getUserSubscription();
    }

    private BaseActionbarActivity getMyActivity() {
        // The cast throws ClassCastException if the host is not a BaseActionbarActivity, and
        // getActivity is null once detached, so both callers need an attached fragment with that
        // kind of host.
        return (BaseActionbarActivity) getActivity();
    }

    public boolean isSessionAvailable() {
        return getMyActivity().isSessionAvailable();
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
