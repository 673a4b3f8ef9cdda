/*
 * Shared base for the login and register screens. It wraps a content view supplied by the subclass
 * in a common frame. Once a subclass has filled in account and called onSuccessLogin, it copies
 * the credentials, session and parsed subscription into the app configuration and preferences. It
 * then tries to send push settings, and afterwards opens ActivitySubscriptions and finishes the
 * host activity. Every path that leads to navigation first checks isDestroyed(), and onDestroy
 * cancels the push task and detaches its listener.
 */
package com.lornezo.fragments.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.activities.ActivitySubscriptions;
import com.lornezo.fragments.BaseFragment;
import com.lornezo.interfaces.GenericCallback;
import com.lornezo.interfaces.PushSettingsListener;
import com.lornezo.model.Settings;
import com.lornezo.model.Subscription;
import com.lornezo.network.Parser;
import com.lornezo.threads.PushSettingsTask;
import com.lornezo.utils.Utils;

import org.json.JSONException;

public abstract class FragmentAccount extends BaseFragment {
	/**
	 * Subclasses must set this before calling onSuccessLogin, which reads it without a null check.
	 */
	protected Account account;
	private Subscription subscription;
	private PushSettingsTask mPushSettingsTask;

	public FragmentAccount() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_account, container, false);
		// The subclass view takes its layout params from container but is not attached there; it
		// is added to fl_container of the shared layout instead.
		View contentView = inflateContainer(inflater, container);
		((FrameLayout) rootView.findViewById(R.id.fl_container)).addView(contentView);

		return rootView;
	}

	protected abstract View inflateContainer(LayoutInflater inflater, ViewGroup container);

	private void startSubscriptionsActivityAndDestroyCurrentActivity() {
		Intent intent = new Intent(getActivity(), ActivitySubscriptions.class);
		startActivity(intent);

		// Finishing the host activity means the login screen is not left behind the subscriptions
		// screen.
		getActivity().finish();
	}

	protected void onSuccessLogin() {
		String email = account.getEmail();
		String password = account.getPassword();

		LorneZoApp.getConfiguration().setUsername(email);
		LorneZoApp.getConfiguration().setPassword(password);
		LorneZoApp.getConfiguration().setSessionId(account.getSessionID());
		LorneZoApp.getConfiguration().setEmailVerified(account.isEmailVerified());

		// Kept in the field and in configuration. A JSON error leaves it null, and that null is
		// then passed to setUserSubscription.
		subscription = parseSubscription();

		LorneZoApp.getConfiguration().setUserSubscription(subscription);
		LorneZoApp.setPreferenceString("KEY_USERNAME", email);
		LorneZoApp.setPreferenceString("KEY_PASSWORD", password);

		// Navigation waits until push settings are sent or skipped. The exception argument is
		// ignored, so a failure still proceeds to subscriptions.
		savePushSettings(new GenericCallback() {
			@Override
			public void onDone(Exception exception) {
				if(isDestroyed()) {
					return;
				}

				startSubscriptionsActivityAndDestroyCurrentActivity();
			}
		});
	}

	/**
	 * Converts account.getSubscriptionData() into a local Subscription object.
	 */
	private Subscription parseSubscription() {
		Subscription result = null;
		try {
			result = Parser.parseSubscription(account.getSubscriptionData());
		} catch (JSONException e) {
			// The parse error is only printed and not rethrown, so the caller gets null.
			e.printStackTrace();
		}
		return result;
	}

	private static final String KEY_GCM_REGISTRATION_ID = "KEY_GCM_REGISTRATION_ID";

	/**
	 * Send every account settings relating to push to the LorneZo servers (alertnearby and enabledAlertPOITypes)
	 */
	private void savePushSettings(GenericCallback callback) {
		// Without a session, push settings are skipped and the callback runs at once with a null
		// exception.
		if(!isSessionAvailable()) {
			callback.onDone(null);
			return;
		}

		String sessionID = LorneZoApp.getConfiguration().getSessionId();
		String gcmRegID = LorneZoApp.getPreferenceString(KEY_GCM_REGISTRATION_ID, null);
		// The same shortcut applies when no registration ID was stored; TextUtils.isEmpty treats a
		// null default and an empty value alike.
		if(TextUtils.isEmpty(gcmRegID)) {
			callback.onDone(null);
			return;
		}

		boolean enabled = Settings.getInstance().isPushEnabled();
		boolean alertNearby = Settings.getInstance().isReceivePushNearbyStatus();
		int pushRadius = Settings.getInstance().getPushRadius();
		String enabledAlertPOITypes = Settings.getInstance().getSerializedEnabledAlertPOITypes();

		// On this path the callback is not called. Completion arrives through
		// mPushSettingsListener, whose success and failure methods both end in
		// onFinishRequestPushSettings, which performs the same navigation.
		mPushSettingsTask = new PushSettingsTask(sessionID, gcmRegID, enabled, alertNearby, pushRadius, enabledAlertPOITypes);
		mPushSettingsTask.setPushSettingsListener(mPushSettingsListener);
	}

	private PushSettingsListener mPushSettingsListener = new PushSettingsListener() {

		@Override
		public void finishedSendingPushSettings() {
			onFinishRequestPushSettings();
		}

		@Override
		public void failedSendingPushSettings(String error) {
			// A failure is only logged, so login does not stop on push settings.
			Utils.logE("[PUSH] Failed setting push settings, error: " + error);
			onFinishRequestPushSettings();
		}
	};

	private void onFinishRequestPushSettings() {
		if(isDestroyed()) {
			return;
		}

		startSubscriptionsActivityAndDestroyCurrentActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mPushSettingsTask != null) {
			// Cancelling the task and clearing its listener keeps a late result from reaching this
			// fragment after it is destroyed.
			mPushSettingsTask.cancel(true);
			mPushSettingsTask.setPushSettingsListener(null);
		}

		mPushSettingsTask = null;
		// Nulling the field also drops the anonymous listener's reference to this fragment.
		mPushSettingsListener = null;
	}

}
