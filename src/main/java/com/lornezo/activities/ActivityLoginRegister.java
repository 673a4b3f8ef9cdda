/*
 * Hosts the login and register screens in one container and swaps between them with non-back-stack
 * fragment replaces, starting on login when the activity is first created. Back from register is
 * handled by hand and returns to login; from login it leaves the activity. A boolean flag taken
 * from the launching intent's extras is kept and exposed to the fragments through isAutoLogin.
 */
package com.lornezo.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lornezo.R;
import com.lornezo.fragments.BaseFragment;
import com.lornezo.fragments.account.FragmentLogin;
import com.lornezo.fragments.account.FragmentRegister;
import com.lornezo.utils.Constants;

public class ActivityLoginRegister extends BaseActionbarActivity {

	private boolean mIsAutoLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_register);

		handleIntentData();
		// A recreated activity keeps the fragment it had.
		if (savedInstanceState == null) {
			populateViews();
		}
	}

	/**
	 * getBoolean returns false for a missing key, so the flag stays false both with no extras and
	 * with extras lacking KEY_AUTO_LOGIN.
	 */
	private void handleIntentData() {
		if (getIntent() != null && getIntent().getExtras() != null) {
			mIsAutoLogin = getIntent().getExtras().getBoolean("KEY_AUTO_LOGIN");
		}
	}

	private void populateViews() {
		showLoginFragment();
	}

	public void showRegisterFragment() {
		replaceFragment(Constants.FragmentTag.REGISTER, getFragmentRegisterInstance());
	}

	public void showLoginFragment() {
		replaceFragment(Constants.FragmentTag.LOGIN, getFragmentLoginInstance());
	}

	/**
	 * The transaction is not added to the back stack, so system back never restores the earlier
	 * fragment, which is why onBackPressed switches to login itself.
	 */
	private void replaceFragment(@NonNull Constants.FragmentTag selectedTag, BaseFragment fragment) {
		String tag = selectedTag.getTag();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.flContainer, fragment, tag);
		transaction.commit();
	}

	private FragmentRegister getFragmentRegisterInstance() {
		FragmentRegister fragment = new FragmentRegister();
		return fragment;
	}

	private FragmentLogin getFragmentLoginInstance() {
		FragmentLogin fragment = new FragmentLogin();
		return fragment;
	}

	@Override
	public void onBackPressed() {
		// equals is called on the constant's tag, so a null tag on the current fragment simply
		// falls through to the default back behaviour.
		if (Constants.FragmentTag.REGISTER.getTag().equals(getCurrentFragmentTag())) {
			showLoginFragment();
		} else {
			super.onBackPressed();
		}
	}

	private String getCurrentFragmentTag() {
		return getCurrentFragment().getTag();
	}

	/**
	 * The cast holds because replaceFragment only ever puts BaseFragment subclasses into
	 * flContainer.
	 */
	private BaseFragment getCurrentFragment() {
		return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.flContainer);
	}

	public boolean isAutoLogin() {
		return mIsAutoLogin;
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
