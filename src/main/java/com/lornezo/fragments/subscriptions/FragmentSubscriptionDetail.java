/*
 * Shows one subscription: its price, a list of feature lines, a promotional video with play and
 * full-screen controls, and a button that asks the host activity to buy it. The subscription is
 * looked up by id in the app configuration when the fragment is built, and every use checks it for
 * null. The visibility of the loading progress bar serves as the video's busy flag: play and
 * full-screen presses are ignored while it shows. The bar is shown when playback starts and hidden
 * by the prepared callback or the view's start callback. The view's PlayPauseListener callbacks
 * fade the play button and toggle the full-screen button.
 */
package com.lornezo.fragments.subscriptions;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.activities.ActivitySubscriptions;
import com.lornezo.fragments.BaseFragment;
import com.lornezo.interfaces.PlayPauseListener;
import com.lornezo.model.Subscription;
import com.lornezo.views.CustomVideoView;

import java.util.ArrayList;
import java.util.List;

public class FragmentSubscriptionDetail extends BaseFragment {

	/**
	 * Stays null under the no-argument constructor or when no configured subscription has the id,
	 * so the title falls back to the base title and the price text is left as inflated.
	 */
	private Subscription mSubscription;

	private CustomVideoView mVideoView;

	private View mPlayBtn;

	private View mBtnFullScreen;

	/**
	 * Its visibility is read as a "video busy" flag by playPressed and fullScreenPressed, not only
	 * drawn.
	 */
	private ProgressBar mPbLoadingVideo;

	/**
	 * Taken from the activity in onCreateView, before populateViews needs it to inflate option
	 * rows.
	 */
	private LayoutInflater mInflater;

	public FragmentSubscriptionDetail() {
		super();
	}

	public FragmentSubscriptionDetail(int subscriptionId) {
		super();
		mSubscription = LorneZoApp.getConfiguration().getSubscriptionById(subscriptionId);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Goes through playPressed so the pause takes the same path as a tap; if the progress bar
		// is showing, that method returns early and nothing is paused.
		if (mVideoView.isPlaying()) {
			playPressed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_subscription_detail, container, false);

		v.findViewById(R.id.btn_googlePlay).setOnClickListener(mOnClickListener);

		mPlayBtn = v.findViewById(R.id.iv_play);
		mPbLoadingVideo = v.findViewById(R.id.pb_loadingVideo);
		mBtnFullScreen = v.findViewById(R.id.btn_fullScreen);
		mVideoView = v.findViewById(R.id.vieoView);
		mVideoView.setPlayPauseListener(mPlayPauseListener);
		mInflater = LayoutInflater.from(getActivity());

		// Must run after mInflater is set, because option rows are inflated with it.
		populateViews(v);

		initVideo();

		mPlayBtn.setOnClickListener(mOnClickListener);

		// Starts the play button fading out; the prepared callback fades it back in once the video
		// can play.
		hidePlayButton();

		return v;
	}

	private void initVideo() {
		String videoUrl = "http://media.example/video/commercial_120.mp4";
		Uri video = Uri.parse(videoUrl);
		mVideoView.setVideoURI(video);

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Preparation can finish after the fragment is gone, and touching its views then
				// would act on a dead layout.
				if (isDestroyed()) {
					return;
				}

				showPlayButton();

				mPbLoadingVideo.setVisibility(View.GONE);
				// The full-screen listener is attached only here, so taps on that button do
				// nothing until the video is prepared.
				mBtnFullScreen.setOnClickListener(mOnClickListener);
			}
		});
	}

	@Override
	public String getTitle() {
		return getSubscription() != null ? getSubscription().getName() : super.getTitle();
	}

	private void populateViews(View view) {
		LinearLayout options = view.findViewById(R.id.ll_options);
		populateSubscriptionOptions(options);

		TextView tvPrice = view.findViewById(R.id.tv_price);
		if (getSubscription() != null) {
			tvPrice.setText(getSubscription().getLocalizedPrice());
		}
	}

	private void populateSubscriptionOptions(LinearLayout options) {
		List<String> subscriptionOptions = getStringsForSubscriptionOptions();

		for (String option : subscriptionOptions) {
			TextView tvOption = buildTextViewOption(option);
			options.addView(tvOption);
		}
	}

	private TextView buildTextViewOption(String option) {
		TextView tv = (TextView) mInflater.inflate(R.layout.textview_subscription_option, null, false);
		tv.setText(option);

		return tv;
	}

	/**
	 * Builds the shared feature lines from the string array, then appends lines for the plan type.
	 * For example, THREE_YEAR_1 adds one "use on devices" line formatted with 5 and 5, and
	 * LIFE_TIME_2 adds two lines. A type that matches no case gets "cancel anytime". A null
	 * subscription or type adds nothing extra.
	 */
	private List<String> getStringsForSubscriptionOptions() {
		List<String> options = new ArrayList<>();

		String[] originalOptions = getResources().getStringArray(R.array.subscription_options);
		for (String s : originalOptions) {
			options.add(s);
		}

		List<String> certainOptions = new ArrayList<>();
		Subscription subscription = getSubscription();
		if (subscription != null && subscription.getSubscriptionType() != null) {
			switch (getSubscription().getSubscriptionType()) {
				case ONE_YEAR:
				case ONE_YEAR_1:
				case ONE_YEAR_2:
					certainOptions.add(getString(R.string.Use_on_X_devices, 2, 2));
					break;
				case THREE_YEAR:
				case THREE_YEAR_1:
				case THREE_YEAR_2:
					certainOptions.add(getString(R.string.Use_on_X_devices, 5, 5));
					break;
				case LIFE_TIME:
				case LIFE_TIME_1:
				case LIFE_TIME_2:
				case LIFE_TIME_3:
					certainOptions.add(getString(R.string.Onetime_payment_only));
					certainOptions.add(getString(R.string.Best_value_access_for_life));
					break;
				default:
					certainOptions.add(getString(R.string.Cancel_anytime));
					break;
			}
		}

		options.addAll(certainOptions);

		return options;
	}

	private void hidePlayButton() {
		changePlayButtonVisibility(false);
	}

	private void showPlayButton() {
		changePlayButtonVisibility(true);
	}

	/**
	 * Uses an animation with fill-after, so the button keeps its final alpha, but its visibility
	 * is never changed and it still receives clicks while faded.
	 */
	private void changePlayButtonVisibility(boolean visible) {
		AlphaAnimation anim = null;
		if (!visible) {
			anim = new AlphaAnimation(1f, 0f);
		} else {
			anim = new AlphaAnimation(0f, 1f);
		}
		anim.setDuration(500);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		mPlayBtn.startAnimation(anim);
	}

	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.btn_googlePlay:
					googlePlayPressed();
					break;
				case R.id.iv_play:
					playPressed();
					break;
				case R.id.btn_fullScreen:
					fullScreenPressed();
					break;
				default:
					break;
			}
		}
	};

	private PlayPauseListener mPlayPauseListener = new PlayPauseListener() {

		@Override
		public void onStart() {
			// Playback has begun, so the loading bar is hidden and the play button fades out.
			mBtnFullScreen.setVisibility(View.VISIBLE);
			mPbLoadingVideo.setVisibility(View.GONE);
			hidePlayButton();
		}

		@Override
		public void onPause() {
			mBtnFullScreen.setVisibility(View.GONE);
			showPlayButton();
		}
	};

	/**
	 * Toggles playback. When starting, it shows the progress bar, which the view's onStart
	 * callback hides again.
	 */
	private void playPressed() {
		if (mPbLoadingVideo.getVisibility() == View.VISIBLE) {
			return;
		}

		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		} else {
			mPbLoadingVideo.setVisibility(View.VISIBLE);
			mVideoView.start();
		}
	}

	private void fullScreenPressed() {
		if (mPbLoadingVideo.getVisibility() == View.VISIBLE) {
			return;
		}

		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}

		String videoUrl = "http://media.example/video/commercial_120.mp4";
		Uri video = Uri.parse(videoUrl);
		// Hands the same video URI to any external player that accepts video MIME types. The catch
		// shows a toast when no activity can take the intent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(video, "video/*");
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();

			showToast(R.string.Cannot_open_video);
		}
	}

	private void googlePlayPressed() {

		// The cast assumes the fragment is hosted by ActivitySubscriptions. A null subscription is
		// passed through unchanged.
		ActivitySubscriptions activity = getMyActivity();
		activity.requestProductWithIdentifier(getSubscription());
	}

	private Subscription getSubscription() {
		return mSubscription;
	}

	private ActivitySubscriptions getMyActivity() {
		return (ActivitySubscriptions) getActivity();
	}
}
