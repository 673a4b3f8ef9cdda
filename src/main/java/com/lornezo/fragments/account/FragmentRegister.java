/*
 * Registration screen. After local checks on the email and both password fields, it starts a
 * RegisterUserTask. A successful registration fills the shared account, requests a free
 * subscription for that email, stores the returned data in account and hands off to
 * onSuccessLogin. A failure at either step goes through registerFailed. The register task is
 * cancelled in onDetach and the subscription task in onDestroy.
 */
package com.lornezo.fragments.account;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.activities.ActivityLoginRegister;
import com.lornezo.interfaces.ActivateFreeSubscriptionListener;
import com.lornezo.interfaces.RegisterUserListener;
import com.lornezo.network.NetworkUtils;
import com.lornezo.threads.ActivateFreeSubscriptionTask;
import com.lornezo.threads.RegisterUserTask;
import com.lornezo.utils.Utils;

public class FragmentRegister extends FragmentAccount {

	private RegisterUserTask mRegisterTask;
	private ActivateFreeSubscriptionTask mActivateFreeSubscriptionTask;
	private EditText mEtEmail, mEtPassword, mEtPasswordRepeat;

	/**
	 * observer design pattern
	 */
	private RegisterUserListener mRegisterListener = new RegisterUserListener() {

		@Override
		public void registerFailed(String errorMessage) {
			// Delegates so both failure points share one handler, including its destroyed check.
			FragmentRegister.this.registerFailed(errorMessage);
		}

		@Override
		public void logedIn(String email, String password, String session, String subscription, boolean emailVerified) {
			if(isDestroyed()) {
				return;
			}

			Utils.logE("[REGISTER] Registration success.");
			// The subscription value passed here is replaced once the free subscription request
			// returns.
			account = new Account(email, password, session, subscription, emailVerified);

			// Registration and activation are chained, so onSuccessLogin runs only after the
			// second request succeeds.
			startRequestActivateFreeSubscription(email);
		}
	};

	private ActivateFreeSubscriptionListener mActivateFreeSubscriptionListener = new ActivateFreeSubscriptionListener() {

		@Override
		public void activatingFreeSubscriptionFinished(String subscriptionData) {
			if(isDestroyed()) {
				return;
			}

			// parseSubscription in the base class reads this data, so it must be set before
			// onSuccessLogin.
			account.setSubscriptionData(subscriptionData);
			onSuccessLogin();
		}

		@Override
		public void activatingFreeSubscriptionFailed(String errorMessage) {
			registerFailed(errorMessage);
		}

	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btn_register) {
				registerPressed();
			}
		}
	};

	private void registerFailed(String errorMessage) {
		if(isDestroyed()) {
			return;
		}

		dismissProgressDialog();
		Utils.logE("[REGISTER] Registration failed.");
		showToast(errorMessage);
		// Clears the stored configuration after either a failed registration or a failed
		// activation.
		LorneZoApp.getConfiguration().clearData();
	}

	@Override
	protected View inflateContainer(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.view_register, container, false);

		view.findViewById(R.id.btn_register).setOnClickListener(mOnClickListener);
		mEtEmail = (EditText) view.findViewById(R.id.et_email);
		mEtPassword = (EditText) view.findViewById(R.id.et_password);
		mEtPasswordRepeat = (EditText) view.findViewById(R.id.et_passwordRepeat);

		return view;
	}

	private void registerPressed() {
		String emailString = mEtEmail.getText().toString();
		String passString = mEtPassword.getText().toString();
		String passRepeatString = mEtPasswordRepeat.getText().toString();

		// Checks stop at the first failure. For example, a valid email with passwords "abc" and
		// "abd" passes the empty check and fails on equals, which shows the mismatch toast.
		if(!Utils.isValidEmail(emailString)) {
			showToast(R.string.Invalid_email_address);
		} else if(TextUtils.isEmpty(passString) || TextUtils.isEmpty(passRepeatString)) {
			showToast(R.string.Invalid_password);
		} else if(!passString.equals(passRepeatString)) {
			showToast(R.string.The_two_passwords_do_not_match);
		} else {
			Dialog progressDialog = createProgressDialog(false);
			progressDialog.show();

			// The dialog stays up until registerFailed dismisses it or the base class navigates
			// away.
			mRegisterTask = new RegisterUserTask(mRegisterListener, emailString, passString, NetworkUtils.getDEVICE_ID());
		}
	}

	@Override
	public void onDetach() {
		// The fragment lifecycle calls onDetach after onDestroy. Here the register task is
		// cancelled and its listener detached.
		super.onDetach();

		if(mRegisterTask != null) {
			mRegisterTask.cancel(true);
			mRegisterTask.setOnRegisterUserListener(null);
		}

		mRegisterTask = null;
		mRegisterListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mActivateFreeSubscriptionTask != null) {
			mActivateFreeSubscriptionTask.cancel(true);
			mActivateFreeSubscriptionTask.setActivateFreeSubscriptionListener(null);
		}

		mActivateFreeSubscriptionTask = null;
		mActivateFreeSubscriptionListener = null;
	}

	private ActivityLoginRegister getMyActivity() {
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		return (ActivityLoginRegister) getActivity();
	}

	private void startRequestActivateFreeSubscription(String username) {
		// Completion comes back through mActivateFreeSubscriptionListener. That listener is nulled
		// in onDestroy, so it must be attached here before any result.
		mActivateFreeSubscriptionTask = new ActivateFreeSubscriptionTask(username);
		mActivateFreeSubscriptionTask.setActivateFreeSubscriptionListener(mActivateFreeSubscriptionListener);
	}
}
