/*
 * Builds the account's subscription screen: username, a warning when the email is unverified, a
 * support phone line, the current plan summary, rows for the offered subscriptions, and a buy card
 * for the last subscription in the configured list. Button taps go through one click listener to
 * actions that start the app, activate a free lite plan, remove the account, open a donation page
 * or dial support. The account-removal and free-plan requests run as tasks whose listeners may
 * report back after the fragment is gone, so every callback first checks isDestroyed. onDestroy
 * cancels both tasks and detaches their listeners. onSubscriptionReceived can be reached from
 * populateViews or from outside; the visibility of the buy card keeps it from adding rows twice.
 */
package com.lornezo.fragments.subscriptions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.activities.ActivitySubscriptions;
import com.lornezo.adapters.AdapterSubscriptions;
import com.lornezo.fragments.BaseFragment;
import com.lornezo.interfaces.ActivateFreeSubscriptionListener;
import com.lornezo.interfaces.RemoveDeviceListener;
import com.lornezo.model.FreeSubscription;
import com.lornezo.model.Subscription;
import com.lornezo.threads.ActivateFreeSubscriptionTask;
import com.lornezo.threads.RemoveDeviceTask;
import com.lornezo.utils.PhantomUtil;
import com.lornezo.utils.Utils;

import java.util.List;

public class FragmentSubscriptions extends BaseFragment {

	private LinearLayout mLLSubscriptions;
	private AdapterSubscriptions mAdapterSubscriptions;
	private TextView mTvEmail;
	private TextView mTvSubscriptionPlan;
	private View mLLNoMoreDevices;
	private TextView mTvPhoneToCall;
	private TextView mTvEmailUnverified;
	private Button mBtnStartApp;
	private Button mBtnStartLiteVersion;
	private Button mBtnDonate;

	/**
	 * Kept so onDestroy can cancel it and detach its listener.
	 */
	private RemoveDeviceTask mRemoveDeviceTask;

	private ActivateFreeSubscriptionTask mActivateFreeSubscriptionTask;

	private Button btnBuy;
	private ImageView ivPurchased;
	/**
	 * Becomes visible at the end of onSubscriptionReceived, and that visibility is the guard that
	 * stops the rows from being added again.
	 */
	private LinearLayout mLLNewSubscription;
	private TextView tvPurchasePrice;

	public FragmentSubscriptions() {
		super();
	}

	private void donatePressed() {
		String donateUrl = "https://pay.example/u/donate";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(donateUrl));
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_subscriptions, container, false);

		v.findViewById(R.id.iv_delete).setOnClickListener(mOnClickListener);
		v.findViewById(R.id.ll_phoneSubscriptions).setOnClickListener(mOnClickListener);

		mBtnStartApp = v.findViewById(R.id.btn_startApp);
		mBtnStartLiteVersion = v.findViewById(R.id.btn_startLiteVersion);
		mTvEmail = v.findViewById(R.id.tv_email);
		mTvSubscriptionPlan = v.findViewById(R.id.tv_plan);
		mLLSubscriptions = v.findViewById(R.id.ll_subscriptions);
		mLLNewSubscription = v.findViewById(R.id.ll_new_life_time_subscription);
		tvPurchasePrice = v.findViewById(R.id.tvPurchasePrice);
		ivPurchased = v.findViewById(R.id.ivPurchased);
		btnBuy = v.findViewById(R.id.btnBuy);
		mTvEmailUnverified = v.findViewById(R.id.tv_emailUnverified);
		mTvPhoneToCall = v.findViewById(R.id.tv_phoneToCall);
		mLLNoMoreDevices = v.findViewById(R.id.ll_noMoreDevicesAvailable);
		mBtnDonate = v.findViewById(R.id.btn_donate);
		mBtnDonate.setOnClickListener(mOnClickListener);
		mBtnStartApp.setOnClickListener(mOnClickListener);
		mBtnStartLiteVersion.setOnClickListener(mOnClickListener);
		mTvEmailUnverified.setOnClickListener(mOnClickListener);
		populateViews(v);

		return v;
	}

	@Override
	public String getTitle() {
		return getString(R.string.Subscriptions);
	}

	private void populateViews(View v) {
		mTvEmail.setText(LorneZoApp.getConfiguration().getUsername());
		mTvEmailUnverified.setVisibility(LorneZoApp.getConfiguration().isEmailVerified() ? View.GONE : View.VISIBLE);
		mTvPhoneToCall.setText(getString(R.string.phone_to_call, "(555) 010-0199"));

		// onSubscriptionReceived reads the last list element, so it is only called here when the
		// list has at least one entry.
		if (!Utils.isListEmpty(LorneZoApp.getConfiguration().getSubscriptionList())) {
			Utils.logI("[SUBS] onSubscriptionReceived called from populateViews");
			onSubscriptionReceived();
		}
	}

	/**
	 * Callers must make sure the configured subscription list is not empty, because the buy card
	 * takes element size() - 1. A second call after a successful one returns at once.
	 */
	public void onSubscriptionReceived() {
		if (mLLNewSubscription.getVisibility() == View.VISIBLE) {
			return;
		}

		if (userHasUsedAllDevices()) {
			// The notice is only ever made visible here, never hidden again by this class.
			mLLNoMoreDevices.setVisibility(View.VISIBLE);
		}

		if (!isFreeSubscriptionAvailable()) {
			mBtnStartLiteVersion.setVisibility(View.GONE);
			mBtnStartLiteVersion.setOnClickListener(null);
		}

		Utils.logD("[SUBSCRIPTION] onSubscriptionReceived");

		final List<Subscription> subscriptionList = LorneZoApp.getConfiguration().getSubscriptionList();

		final Subscription subscription = subscriptionList.get(subscriptionList.size() - 1);
		tvPurchasePrice.setText(subscription.getLocalizedPrice());
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subscriptionSelected(subscription);
			}
		});
		// A lifetime holder gets the purchased icon in place of the buy button. Users with no
		// plan, or with any other plan, see the button.
		final boolean lifeTime = getUserSubscription() != null && getUserSubscription().isLifetimePlan();
		btnBuy.setVisibility(lifeTime ? View.GONE : View.VISIBLE);
		ivPurchased.setVisibility(lifeTime ? View.VISIBLE : View.GONE);

		mAdapterSubscriptions = new AdapterSubscriptions(this, subscriptionList);
		// Each adapter view is built with no recycled view and added straight into the
		// LinearLayout, so every subscription gets its own row.
		for (int i = 0; i < subscriptionList.size(); i++) {
			View adapterView = mAdapterSubscriptions.getView(i, null, mLLSubscriptions);
			mLLSubscriptions.addView(adapterView);
		}

		mTvSubscriptionPlan.setText(getSubscriptionTimePlan());
		mLLNewSubscription.setVisibility(View.VISIBLE);
	}

	public void subscriptionSelected(Subscription subscription) {
		Utils.logI("[SUBS] Subscription pressed");

		getMyActivity().showFragmentSubscriptionDetail(subscription);
	}

	/**
	 * Order matters: the grace-period check comes before the expired check, so a plan that is
	 * expired but still in grace shows the remaining grace days rather than "service suspended".
	 */
	private String getSubscriptionTimePlan() {
		Subscription userSubscription = getUserSubscription();
		if (userSubscription == null) {
			return getString(R.string.You_must_activate_a_subscription_plan);
		} else if (userSubscription.isInGracePeriod()) {
			return getString(R.string.Plan_Expired_Grace_days_available, userSubscription.getGraceDayUntilExpire());
		} else if (userSubscription.isExpired()) {
			return getString(R.string.Plan_Expired_Service_suspended);
		} else if (userSubscription.isLifetimePlan()) {
			return userSubscription.getName();
		} else {
			return getString(R.string.Subscription_time_plan, userSubscription.getName(), userSubscription.getDurationInDays());
		}
	}

	private void phoneNumberPressed() {
		try {
			Utils.startDialAcitivty(getActivity(), "(555) 010-0199");
		} catch (Exception e) {
			e.printStackTrace();

			showToast(R.string.An_error_occurred_Cannot_continue);
		}

	}

	/**
	 * Checks run in order: no subscription shows a dialog; a remaining-device count of -1 offers
	 * logout and restart; a plan that is expired and out of grace shows a toast. Only when all
	 * three pass does the activity start the main screen with the user's subscription.
	 */
	private void startAppPressed() {

		if (!userHasSubscription()) {
			AlertDialog dialog = createSimpleAlertDialog(getString(R.string.Subscriptions),
					getString(R.string.You_need_to_activate_subscription_to_start_app));
			dialog.show();
		} else if (userHasUsedAllDevices()) {
			DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LorneZoApp.logoutUser();
					PhantomUtil.restartApp(getActivity());
				}
			};

			AlertDialog dialog = createSimpleAlertDialog(getString(R.string.Exit_from_app),
					getString(R.string.You_need_to_activate_a_subscription_plan_press_OK_EXIT), ok);
			dialog.show();
		} else if (getUserSubscription().isExpired() && !getUserSubscription().isInGracePeriod()) {
			showToast(R.string.Plan_Expired_Service_suspended);
		} else {
			getMyActivity().startMainActivityAndDestroyInstance(getUserSubscription());
		}
	}

	private void startLitePressed() {
		FreeSubscription freeSubscription = LorneZoApp.getConfiguration().getFreeSubscription();
		if (freeSubscription == null) {
			showToast(R.string.An_error_occurred_Cannot_continue);
			return;
		}

		// A status of 1 means the free plan can be activated. Any other status shows the plan's
		// own name and messages in a dialog.
		if (freeSubscription.getStatus() != 1) {
			AlertDialog dialog = createSimpleAlertDialog(freeSubscription.getName(), freeSubscription.getMessages());
			dialog.show();
		} else {
			startRequestActivateFreeSubscription();
		}
	}

	private void startRequestActivateFreeSubscription() {
		// The progress dialog stays up until an activation listener callback dismisses it.
		createProgressDialog(false).show();

		String sessionId = LorneZoApp.getConfiguration().getSessionId();
		mActivateFreeSubscriptionTask = new ActivateFreeSubscriptionTask(sessionId);
		mActivateFreeSubscriptionTask.setActivateFreeSubscriptionListener(mActivateFreeSubscriptionListener);
	}

	private void emailUnverifiedPressed() {
		AlertDialog dialog = createSimpleAlertDialog(getString(R.string.E_mail_unverified), getString(R.string.To_combat_spam));
		dialog.show();
	}

	private void deleteAccountPressed() {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startRemoveDeviceTask();
			}
		};

		AlertDialog dialog = createAlertDialog(getString(R.string.Remove_User_Account), getString(R.string.Remove_user_account_text),
				getString(android.R.string.ok), getString(android.R.string.cancel), ok, null);
		dialog.show();
	}

	private void startRemoveDeviceTask() {
		createProgressDialog(false).show();

		// The listener goes in through the constructor. onDestroy detaches it again through
		// setOnRemoveDeviceListener.
		mRemoveDeviceTask = new RemoveDeviceTask(mRemoveDeviceListener, LorneZoApp.getConfiguration().getSessionId());
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.btn_startApp:
					startAppPressed();
					break;
				case R.id.btn_startLiteVersion:
					startLitePressed();
					break;
				case R.id.iv_delete:
					deleteAccountPressed();
					break;
				case R.id.tv_emailUnverified:
					emailUnverifiedPressed();
					break;
				case R.id.ll_phoneSubscriptions:
					phoneNumberPressed();
					break;
				case R.id.btn_donate:
					donatePressed();
					break;
				default:
					break;
			}
		}
	};

	private ActivateFreeSubscriptionListener mActivateFreeSubscriptionListener = new ActivateFreeSubscriptionListener() {

		@Override
		public void activatingFreeSubscriptionFinished(String message) {
			if (isDestroyed()) {
				return;
			}

			dismissProgressDialog();

			// The message from the task is not shown; the dialog uses fixed strings.
			AlertDialog dialog = createSimpleAlertDialog(getString(R.string.Free_subscription), getString(R.string.Free_subscription_activated), null);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					// Clearing and reloading the configuration before restarting makes the
					// relaunched app read the newly activated plan.
					LorneZoApp.clearConfiguration();
					LorneZoApp.loadSavedConfiguration();

					PhantomUtil.restartApp(getMyActivity());
				}
			});

			dialog.show();
		}

		@Override
		public void activatingFreeSubscriptionFailed(String reason) {
			if (isDestroyed()) {
				return;
			}

			dismissProgressDialog();

			showToast(reason);
		}
	};

	private RemoveDeviceListener mRemoveDeviceListener = new RemoveDeviceListener() {

		@Override
		public void removeDeviceFinished() {
			if (isDestroyed()) {
				return;
			}

			dismissProgressDialog();
			LorneZoApp.logoutUser();
			PhantomUtil.restartApp(getActivity());
		}

		@Override
		public void removeDeviceFailed(String code, String description) {
			if (isDestroyed()) {
				return;
			}

			// The server description is compared exactly. That one message is treated as "nothing
			// left to remove" and logs the user out like a successful removal; any other
			// description is only shown as a toast.
			if (description.compareTo("You don't have any active subscription!") == 0) {
				LorneZoApp.logoutUser();
				PhantomUtil.restartApp(getActivity());
			} else {
				showToast(description);
			}

			dismissProgressDialog();
			Utils.logE("[SUBS] Cannot remove account!");
		}
	};

	private boolean userHasSubscription() {
		return getUserSubscription() != null;
	}

	private boolean userHasUsedAllDevices() {
		return userHasSubscription() && getUserSubscription().getActiveDeviceRemaining() == -1;
	}

	/**
	 * With no subscription at all, this returns true without checking the free-plan object.
	 * Otherwise it needs a free plan whose status is 1, and a missing free plan means false.
	 */
	private boolean isFreeSubscriptionAvailable() {
		if (!userHasSubscription()) { // no subscription at all
			return true;
		}

		FreeSubscription freeSubscription = LorneZoApp.getConfiguration().getFreeSubscription();
		if (freeSubscription == null) {
			return false;
		}

		return (freeSubscription.getStatus() == 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Canceling and detaching the listener stops a late result from reaching this fragment
		// after destruction. The fields are then nulled so they no longer hold the tasks and
		// listeners.
		if (mRemoveDeviceTask != null) {
			mRemoveDeviceTask.cancel(true);
			mRemoveDeviceTask.setOnRemoveDeviceListener(null);
		}
		if (mActivateFreeSubscriptionTask != null) {
			mActivateFreeSubscriptionTask.cancel(true);
			mActivateFreeSubscriptionTask.setActivateFreeSubscriptionListener(null);
		}

		mRemoveDeviceTask = null;
		mRemoveDeviceListener = null;
		mActivateFreeSubscriptionTask = null;
		mActivateFreeSubscriptionListener = null;
		mAdapterSubscriptions = null;
	}

	private boolean isFromSettings() {
		return getMyActivity().isFromSetting();
	}

	private ActivitySubscriptions getMyActivity() {
		return (ActivitySubscriptions) getActivity();
	}
}
