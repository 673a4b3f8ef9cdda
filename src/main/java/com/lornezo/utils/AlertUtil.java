/*
 * Drives the on-screen alert banner for a POI the user is approaching. setupUI must run first: it
 * replaces the static instance, wires the vote, silence and delete buttons and leaves them
 * unclickable. show posts an update to the layout's thread that fills in the icon and name,
 * records currentPOI, enables clicks and animates the banner. hide disables clicks at once and
 * posts the hiding. The voted flag lets only one vote through until voted() clears it, and cleanup
 * drops the views so later show and hide calls return early.
 */
package com.lornezo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.activities.ActivityMain;
import com.lornezo.interfaces.POIDeleteListener;
import com.lornezo.model.POI;
import com.lornezo.model.POIMarkerManager;
import com.lornezo.model.POIReminder;
import com.lornezo.threads.POIVoteTask;

import java.util.HashMap;

public class AlertUtil {
	
	/**
	 * Set when a vote is sent; only voted(), or a failed attempt inside vote, clears it.
	 */
	private boolean voted = false;
	/**
	 * The first show uses the alert dialog animation; every later show animates the marker
	 * instead.
	 */
	private boolean firstRun = true;
	/**
	 * Replaced on each setupUI call and set to null by cleanup.
	 */
	public static AlertUtil instance = null;
	
	private TextView mTvAlertName;
	private ImageView mIvAlertIcon;
	private View btnVoteUp, btnVoteDown, btnSilenced, btnDeleted;
	private View alertLayout;
	private Animation fadeAnim;
	
	private int currentPOITypeIndex; // type index of the POI being shown on-screen, -1 when none
	private POI currentPOI; // the current POI that is being notified on-screen
	
	private AlertUtil(Activity activity) {
		alertLayout = activity.findViewById(R.id.alertLayout);
		// The banner starts hidden. A type index of -1 makes the delete dialog refuse until show
		// has run.
		alertLayout.setVisibility(View.INVISIBLE);
		fadeAnim = AnimationUtils.loadAnimation(activity, R.anim.alert);
		
		currentPOITypeIndex = -1;
	}
	
	public static void setupUI(final Activity activity, final POIDeleteListener poiDeleteListener) {
		instance = new AlertUtil(activity);
		
		instance.mIvAlertIcon = (ImageView) activity.findViewById(R.id.iv_alertIcon);
		instance.mTvAlertName = (TextView) activity.findViewById(R.id.tv_alertName);
		
		instance.btnVoteDown = (View) activity.findViewById(R.id.btn_voteDown);
		// These handlers use instance.currentPOI without a null check. They rely on clicks staying
		// disabled (see the end of setupUI) until show has set currentPOI.
		instance.btnVoteDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				instance.currentPOI.setSilenced(true);
				SoundPlayer.instance.stop();
				
				Log.d( "ALERT_UTIL", "VOTE DOWN! this happens when you click the vote button");
				
				// A button vote is marked automatic, sends no delete report, and hides the banner
				// right after sending.
				instance.vote(false, poiDeleteListener, true, null, false);
				instance.hide();
			}
		});
		
		instance.btnVoteUp = (View) activity.findViewById(R.id.btn_voteUp);
		instance.btnVoteUp.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				instance.currentPOI.setSilenced(true);
				SoundPlayer.instance.stop();
				
				Log.d("ALERT_UTIL", "VOTE UP! this happens when you click the vote button");
				
				instance.vote(true, poiDeleteListener, true, null, false);
				instance.hide();
			}
		});
		
		instance.btnSilenced = (View) activity.findViewById(R.id.btn_silence);
		instance.btnSilenced.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Analytics tracking runs only when a POI is being shown, but the sound is stopped
				// and the banner hidden in either case.
				if( (instance != null) && (instance.currentPOI != null ) ) {
					instance.currentPOI.setSilenced(true);
				
					HashMap<Constants.FlurryParam, String> params = new HashMap<Constants.FlurryParam,String>();
					params.put(Constants.FlurryParam.POI_TYPE, POI.getPOITypeStr(instance.currentPOI.getPOIType()));
					PhantomUtil.trackFlurryDataParams(Constants.FlurryEvent.ALERT_SILENCE, params );
				}
				
				SoundPlayer.instance.stop();
				instance.hide();
			}
		});
		
		instance.btnDeleted = (View)activity.findViewById(R.id.btn_delete);
		instance.btnDeleted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide resets currentPOITypeIndex in a posted runnable. Since clicks run on the UI
				// thread, the dialog built next still sees the current index.
				instance.hide();
				instance.buildDeleteConfirmDialog(activity, poiDeleteListener);
			}
		});
		
		instance.viewsClickable(false);
	}

	private void buildDeleteConfirmDialog(Context context, final POIDeleteListener poiDeleteListener) {
		// With no POI shown, the index is -1, so no dialog is built.
		if (currentPOITypeIndex < 0) {
			Log.e("PA", "");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Delete " + POI.POI_TYPE_NAMES[currentPOITypeIndex] + "?");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SoundPlayer.instance.stop();
				
				// Uses currentPOI as it stands when Confirm is pressed. A regular POI is reported
				// as a non-automatic down vote with a delete report. A reminder is removed locally
				// and the vote guard is reset, with no request sent.
				if (!currentPOI.isReminder()) {
					vote(false, poiDeleteListener, false, currentPOI, true);
				} else {
					getActivity().removeReminderPOI( (POIReminder)currentPOI );
					
					AlertUtil.instance.hide();
					voted();
				}
			}
		});
		
		builder.show();
	}
	
	/**
	 * Although it is an instance method, it clears the static instance. With alertLayout nulled,
	 * any held reference's show and hide return early.
	 */
	public void cleanup() {
		if (instance == null)
			return;
		
		instance.alertLayout = null;
		instance.btnDeleted = null;
		instance.btnSilenced = null;
		instance.btnVoteDown = null;
		instance.btnVoteUp = null;
		instance.fadeAnim = null;
		
		instance = null;
	}
	
	/**
	 * The UI work is posted to the layout's thread. Clickability is enabled there, once currentPOI
	 * is set.
	 */
	public void show(final int poiTypeIndex, final POI poi) {
		// The layout is checked again inside the runnable, because cleanup may run before the
		// posted work does.
		if (alertLayout == null){
			return;
		}
		
		alertLayout.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (alertLayout == null){
						return;
					}
					
					// Reminders can't be voted on, so their vote buttons are hidden.
					if (poi.getPOIType() == POIReminder.REMINDER_POI_TYPE_ID) {
						btnVoteDown.setVisibility(View.INVISIBLE);
						btnVoteUp.setVisibility(View.INVISIBLE);
					} else {
						btnVoteDown.setVisibility(View.VISIBLE);
						btnVoteUp.setVisibility(View.VISIBLE);
					}
					
					try {
						mIvAlertIcon.setImageResource( poi.getAlertIcon() );
						mTvAlertName.setText( poi.getAlertName(getResources()) );
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						System.gc();
						Runtime.getRuntime().gc();
						try {
							mIvAlertIcon.setImageResource( poi.getAlertIcon() );
							mTvAlertName.setText( poi.getAlertName(getResources()) );
						} catch (OutOfMemoryError e1) {
							e1.printStackTrace();
						}
					}
					
					// currentPOI is set before clicks are enabled, so the button handlers never
					// see it unset once they are clickable.
					currentPOITypeIndex = poiTypeIndex;
					currentPOI = poi;
					viewsClickable(true);
					alertLayout.setVisibility(View.VISIBLE);
					
					if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
						// On large screens, 50 px of bottom padding is added.
						alertLayout.setPadding(0, 0, 0, 50);
					}
					
					if ( firstRun ) {
						POIMarkerManager.getInstance().startAlertDialogAnimation(alertLayout);
						firstRun = false;
					}else {
						alertLayout.clearAnimation();
						POIMarkerManager.getInstance().animatePOIMarker(currentPOI, alertLayout);
					}
				} catch (Exception e) {
					Log.e("PA","AlertUtil.show",e);
				}
			}
		});
	}

	public void hide() {
		Log.d("$$$$$$$", "VISUAL ALERT ENDED");
		if (alertLayout == null){
			return;
		}
		// Clicks are disabled immediately, not in the posted runnable, so no tap lands on a banner
		// that is about to hide.
		viewsClickable(false);
		
		alertLayout.post(new Runnable() {
			@Override
			public void run() {
				try{
					if (alertLayout == null){
						return;
					}
					alertLayout.setVisibility(View.INVISIBLE);
					alertLayout.clearAnimation();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				// This sits outside the try block, so the index is reset even if hiding throws.
				currentPOITypeIndex = -1;
			}
		});
	}

	/**
	 * Needs every view to be non-null. Callers check alertLayout first, because cleanup nulls
	 * these fields.
	 */
	private void viewsClickable(boolean clickable) {
		alertLayout.setClickable(clickable);
		btnVoteUp.setClickable(clickable);
		btnVoteDown.setClickable(clickable);
		btnSilenced.setClickable(clickable);
		btnDeleted.setClickable(clickable);
	}
	
	private void vote(boolean positive, POIDeleteListener poiDeleteListener, boolean automatic, POI poiDeleteReport, boolean report) {
		Utils.logI("Trying to send vote, current state is: " + voted);
		synchronized (this) {
			if (voted)
				return;
		}

		// The flag is left true after a successful attempt, which blocks later votes until voted()
		// is called. If building the request or task throws, it is reset to allow another try.
		voted = true;
		
		// 10 is sent for an up vote, 1 for a down vote
		int value= positive ? 10 : 1;
		String sessionId = LorneZoApp.getConfiguration().getSessionId();
		try {
			Log.d("AlertUtil: vote", "Vote request sent!! this happens only if a previous vote request had finished");
			String request = APIV4Wrapper.buildVoteRequest(sessionId, value, currentPOI.getID() );
			
			if (request != null) {
				new POIVoteTask(request, automatic, value, POI.getPOITypeStr(currentPOI.getPOIType()), poiDeleteReport, report).setPOIDeleteListener(poiDeleteListener);
			}
		}catch (Exception ex) {
			voted = false;
		}
	}
	
	private Resources getResources() {
		return getContext().getResources();
	}

	private ActivityMain getActivity() {
		// Assumes the layout's context is an ActivityMain; any other context throws
		// ClassCastException.
		return (ActivityMain) getContext();
	}
	private Context getContext() {
		return alertLayout.getContext();
	}

	/**
	 * Reopens voting after a vote has been handled; it is called here after a reminder is removed.
	 */
	public void voted() {
		Utils.logI("Vote status changed to: false");
		voted = false;
	}
}
