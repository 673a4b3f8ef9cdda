/*
 * Login screen. It validates the email and password fields and starts a LoginTask. On success it
 * builds the shared account and hands off to the base class's onSuccessLogin; on failure it
 * dismisses the progress dialog, shows the message and clears the stored configuration. A
 * forgot-password link sends the typed email through ForgotPasswordTask and reports the result in
 * a dialog or toast. Stored credentials prefill the fields, and when the host reports auto-login,
 * the login button is clicked in code.
 */
package com.lornezo.fragments.account;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.activities.ActivityLoginRegister;
import com.lornezo.interfaces.ForgotPasswordListener;
import com.lornezo.interfaces.LoginListener;
import com.lornezo.network.NetworkUtils;
import com.lornezo.threads.ForgotPasswordTask;
import com.lornezo.threads.LoginTask;
import com.lornezo.utils.Utils;

import java.io.UnsupportedEncodingException;

public class FragmentLogin extends FragmentAccount {

	/**
	 * observer design pattern
	 */
	private LoginListener mLoginListener = new LoginListener() {
		@Override
		public void logedIn(String email, String password, String session, String subscription, boolean emailVerified) {
			if(isDestroyed()) {
				return;
			}

			Utils.logI("[LOGIN] Login success !");
			// Fills the base-class field that onSuccessLogin reads. The progress dialog stays up
			// while the base class saves data and moves on to the subscriptions screen.
			account = new Account(email, password, session, subscription, emailVerified);

			onSuccessLogin();
		}

		@Override
		public void failedLogingIn(String message) {
			if(isDestroyed()) {
				return;
			}

			dismissProgressDialog();
			Utils.logI("[LOGIN] Login failed !");
			showToast(message);
			// A rejected login wipes the stored configuration, whatever it held before.
			LorneZoApp.getConfiguration().clearData();
		}
	};

	private LoginTask mLoginTask;

	private EditText mEtEmail, mEtPassword;
	private ForgotPasswordTask mForgotPasswordTask;

	private ForgotPasswordListener mForgotPasswordListener = new ForgotPasswordListener() {

		@Override
		public void forgotPasswordFinished() {
			if(isDestroyed()) {
				return;
			}

			dismissProgressDialog();
			createSimpleAlertDialog(getString(R.string.Email_sent), getString(R.string.Please_check_email_for_instructions)).show();
		}

		@Override
		public void forgotPasswordFailed(String errorMessage) {
			if(isDestroyed()) {
				return;
			}

			dismissProgressDialog();
			// A null or empty server message falls back to a generic error string.
			if(!TextUtils.isEmpty(errorMessage)) {
				showToast(errorMessage);
			} else {
				showToast(R.string.An_error_occurred_Cannot_continue);
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves all three clickable views and dispatches on the view ID; any
			// other ID does nothing.
			switch(v.getId()) {
			case R.id.btn_login:
				loginPressed();
				break;
			case R.id.btn_register:
				registerPressed();
				break;
			case R.id.tv_forgotPassword:
				forgotPasswordPressed();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected View inflateContainer(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.view_login, container, false);
		final Button btnLogin = (Button) view.findViewById(R.id.btn_login);

		view.findViewById(R.id.tv_forgotPassword).setOnClickListener(mOnClickListener);
		btnLogin.setOnClickListener(mOnClickListener);
		view.findViewById(R.id.btn_register).setOnClickListener(mOnClickListener);

		mEtEmail = (EditText) view.findViewById(R.id.et_email);
		mEtPassword = (EditText) view.findViewById(R.id.et_password);

		String email = LorneZoApp.getConfiguration().getUsername();
		String pass = LorneZoApp.getConfiguration().getPassword();

		mEtEmail.setText(email);
		mEtPassword.setText(pass);

		// Auto-login needs both stored values non-empty and the host's isAutoLogin flag. For
		// example, an empty stored password shows the filled email without clicking.
		boolean logoutNotIntentional = getMyActivity().isAutoLogin();
		if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pass) && logoutNotIntentional) {
			// post queues the click on the UI thread, so it runs after this method returns and the
			// view is in place. It then goes through the same checks in loginPressed as a manual
			// tap.
			btnLogin.post(new Runnable() {
				@Override
				public void run() {
					btnLogin.performClick();
				}
			});
		}

		return view;
	}

	private void forgotPasswordPressed() {
		String emailString = mEtEmail.getText().toString();
		if(!Utils.isValidEmail(emailString)) {
			showToast(R.string.Invalid_email_address);
			return;
		}

		// The dialog is shown before the task is built; the encoding error path below dismisses it
		// again.
		Dialog progressDialog = createProgressDialog(false);
		progressDialog.show();

		try {
			// Results come back through mForgotPasswordListener, which dismisses the dialog on
			// both outcomes.
			mForgotPasswordTask = new ForgotPasswordTask(mForgotPasswordListener, emailString);
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			dismissProgressDialog();
			showToast(R.string.An_error_occurred_Cannot_continue);
		}
	}

	private void loginPressed() {
		String emailString = mEtEmail.getText().toString();
		String passString = mEtPassword.getText().toString();

		String deviceId = NetworkUtils.getDEVICE_ID();

		// The email is checked first, then that the password is non-empty. Each failure shows one
		// toast and starts no request.
		if(!Utils.isValidEmail(emailString)) {
			showToast(R.string.Invalid_email_address);
			return;
		} else if(TextUtils.isEmpty(passString)) {
			showToast(R.string.Invalid_password);
			return;
		}

		// Both outcomes come back through mLoginListener, and each one checks isDestroyed() before
		// touching the UI.
		mLoginTask = new LoginTask(mLoginListener, emailString, passString, deviceId);

		Dialog progressDialog = createProgressDialog(false);
		progressDialog.show();
	}

	@Override
	public void onDestroy() {
		// super.onDestroy runs first, so the base class also cancels any push settings task.
		super.onDestroy();

		if(mLoginTask != null) {
			mLoginTask.cancel(true);
			mLoginTask.setLoginListener(null);
		}
		if(mForgotPasswordTask != null) {
			mForgotPasswordTask.cancel(true);
			mForgotPasswordTask.setForgotPasswordListener(null);
		}

		mLoginTask = null;
		// Nulling the listener fields drops the anonymous classes' references to this fragment.
		mLoginListener = null;
		mForgotPasswordTask = null;
		mForgotPasswordListener = null;
	}

	private void registerPressed() {
		getMyActivity().showRegisterFragment();
	}

	private ActivityLoginRegister getMyActivity() {
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		return (ActivityLoginRegister) getActivity();
	}
}
