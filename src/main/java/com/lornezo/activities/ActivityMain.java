/*
 * Runs the main map screen. It follows GPS fixes on a Google map, draws POI markers, and drives
 * the background threads that download POIs, raise alerts and show traffic cameras. A fix goes
 * from onLocationChanged into camera moves and startOrUpdateThreads, which starts a download or
 * refresh whenever the user has moved far enough from the point of the last one. Downloaded,
 * fetched, reported and voted POIs are merged into the current, reported and deleted lists held by
 * POIManager, and each list is locked on itself while being changed. The markers are then redrawn
 * from the merged list. Location updates start only after the location permission is granted, and
 * fixes are ignored until onMapReady has stored the map.
 */
package com.lornezo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.dialogs.DialogPOIDetail;
import com.lornezo.dialogs.DialogReminderAlertNameAndType;
import com.lornezo.dialogs.DialogReminderAlertOccurence;
import com.lornezo.fragments.FragmentPermissionHelper;
import com.lornezo.interfaces.POIDeleteListener;
import com.lornezo.interfaces.POIDownloadListener;
import com.lornezo.interfaces.POIReportListener;
import com.lornezo.interfaces.POIResponseListener;
import com.lornezo.interfaces.WiFiDisconnectedListener;
import com.lornezo.model.POI;
import com.lornezo.model.POIManager;
import com.lornezo.model.POIMarkerManager;
import com.lornezo.model.POIReminder;
import com.lornezo.model.Settings;
import com.lornezo.model.TrafficCameraManager;
import com.lornezo.model.observer.EventManager;
import com.lornezo.model.threads.POIDeletedResponse;
import com.lornezo.model.threads.POIResponse;
import com.lornezo.model.threads.ReportedPOIResponse;
import com.lornezo.threads.AlertThread;
import com.lornezo.threads.GetPOITask;
import com.lornezo.threads.POIVoteTask;
import com.lornezo.threads.ReportPOITask;
import com.lornezo.threads.SearchPOIThread;
import com.lornezo.threads.TrafficCameraListThread;
import com.lornezo.threads.TrafficCameraThread;
import com.lornezo.utils.APIV4Wrapper;
import com.lornezo.utils.AlertUtil;
import com.lornezo.utils.Constants;
import com.lornezo.utils.GeoUtils;
import com.lornezo.utils.LocationUtils;
import com.lornezo.utils.PhantomUtil;
import com.lornezo.utils.SoundPlayer;
import com.lornezo.utils.Utils;
import com.lornezo.views.RadarView;
import com.lornezo.views.utils.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Gets GPS fixes as a LocationListener and gets permission results from the helper fragment as its
 * PermissionCallBack.
 */
public class ActivityMain extends ActivityMainAbstract implements LocationListener, FragmentPermissionHelper.PermissionCallBack {

	private View mVReportPOI;
	private View mVTraficLayout;
	private ImageView mIVReportPOIHint;
	/**
	 * Latest accepted fix. It stays null until a fix arrives after the map is ready.
	 */
	private Location mLocation;
	private LocationManager mLocationManager;
	/**
	 * Null until onMapReady, and every map operation in the class is gated on it.
	 */
	private GoogleMap mGoogleMap;
	/**
	 * Target zoom for the follow animations. The camera listener and zoomMap keep it in step with
	 * the map.
	 */
	private float mZoom = 15;
	/**
	 * Magnetic declination in degrees from the latest fix. rotateMapToNorth uses it as the camera
	 * bearing.
	 */
	private float mDeclination;
	/**
	 * Cleared for 2.5 s after each radar touch, and checked before the code moves the camera on
	 * its own.
	 */
	private boolean mIsCameraFollowEnabled = true;
	/**
	 * Points where the last POI download and the last camera-list refresh ran.
	 * startOrUpdateThreads measures the distance from them to decide the next refresh.
	 */
	private Location mLastUsedLocationForPois;
	private Location mLastUsedLocationForTrafficCamera;
	private AlertThread mAlertThread;
	private SearchPOIThread mSearchPOIThread;
	private TrafficCameraThread mCameraThread;
	private TrafficCameraListThread mCameraListThread;
	private ReportPOITask mPOIReportTask;
	/**
	 * Payload built in reportPoi and sent by reportPoiRequest.
	 */
	private ReportPoiData reportPoiData;
	private ImageView mTrafficCameraView;
	private ImageView mTrafficCameraViewAux;
	private TextView mTrafficCameraText;
	private GetPOITask mGetPOITask;
	private RadarView mRadarView;
	/**
	 * Holds only the last nonzero bearing, inside an empty-provider Location. onLocationChanged
	 * uses it to fill fixes that report a bearing of 0.
	 */
	private Location lastLocationWithBearing;
	/**
	 * Negative one seventh of the screen height in pixels, used to place the user below the map
	 * center in heading-up mode.
	 */
	private int offsetVertical;
	/**
	 * Handler and runnable that turn camera follow back on after a radar touch.
	 */
	private Handler mHandlerDisableCameraMovement;
	private Runnable mRunnableDisableCameraMovement;
	private FragmentPermissionHelper permissionHelper;

	/**
	 * Handles a single POI fetched by id after a push. It adds the POI to the reported list and
	 * rebuilds the current list as current plus reported minus deleted, sorted by type.
	 */
	private POIResponseListener mGetPOIResponseListener = new POIResponseListener() {
		@Override
		public void onDone(POIResponse response) {
			if (isActivityDestroyed()) return;

			if (response == null) {
				Utils.logE("[POI] Cannot get the new poi");
			} else if (!response.success) {
				showToast(response.description);
			} else if (response.poi != null) {
				ArrayList<POI> reportedList = POIManager.getInstance().getReportedList();
				ArrayList<POI> currentPOIList = POIManager.getInstance().getPOIList();
				ArrayList<POI> deletedList = POIManager.getInstance().getDeletedList();

				if (reportedList != null) {
					synchronized (reportedList) {
						// The contains check keeps a POI that arrives twice from being added
						// twice. Matching relies on POI.equals, as do the contains and remove
						// calls below.
						if (!reportedList.contains(response.poi)) {
							reportedList.add(response.poi);
						}
					}

					List<POI> temp = new ArrayList<POI>();
					// The merge runs under the lock on the current list, so nothing else can
					// change it between the copy and the clear and addAll.
					synchronized (currentPOIList) {
						temp.addAll(currentPOIList);

						for (POI poi : reportedList) {
							if (!currentPOIList.contains(poi)) {
								temp.add(poi);
							}
						}

						for (POI poi : deletedList) {
							if (temp.contains(poi)) {
								temp.remove(poi);
							}
						}

						Collections.sort(temp, POI.TypeSorter.instance);

						// The list is refilled in place, so anything holding this list reference
						// sees the new contents.
						currentPOIList.clear();
						currentPOIList.addAll(temp);

						// Before the map is ready the list alone is updated; the next download draws it.
						if (mGoogleMap != null) POIMarkerManager.getInstance().replacePOIs(mGoogleMap, currentPOIList);
					}
				}
			}
		}

	};

	/**
	 * Gets the ReportPOITask result. A success plays the confirmation sound, shows a short
	 * acknowledgement and adds the POI to the map. A null or failed response shows an error
	 * dialog.
	 */
	private POIReportListener mPOIReportListener = new POIReportListener() {

		@Override
		public void newPOIReported(ReportedPOIResponse response) {
			// Runs before the destroyed check, so the report button is re-enabled on every
			// outcome, null responses included.
			findViewById(R.id.btn_report).setEnabled(true);

			if (isActivityDestroyed()) return;

			if (response != null) {
				if (response.success && response.poi != null) {
					// The display name comes from POI_TYPE_NAMES, indexed by the POI's type index.
					String poiTypeName = POI.POI_TYPE_NAMES[response.poi.getPOITypeIndex()];
					SoundPlayer.instance.startConfirmation(Constants.SND_CONFIRM_REPORT, getApplicationContext());
					displayAcknowledgement(getString(R.string.Success), getString(R.string.POI_reported_success, poiTypeName));
					addPOIToMap(response.poi);
				} else {
					createSimpleAlertDialogWithoutButtons(getString(R.string.Error),
							getString(R.string.Cannot_send_report)).show();
				}
			} else {
				createSimpleAlertDialogWithoutButtons(getString(R.string.Error),
						getString(R.string.Cannot_send_report)).show();
			}
		}

	};

	/**
	 * Gets the vote results sent by votePOI through POIVoteTask, covering both delete requests and
	 * up or down votes.
	 */
	private POIDeleteListener mPOIDeleteListener = new POIDeleteListener() {

		@Override
		public void voted(POIDeletedResponse response) {
			Utils.logI("[VOTE] ~~~~~~~~~~~~~~~~~ VOTE RESPONSE RECEIVED ! ~~~~~~~~~~~~~~~~~");
			// AlertUtil.instance is set to null in onDestroy, so late responses stop here.
			if (isActivityDestroyed() || AlertUtil.instance == null) return;

			AlertUtil.instance.voted();

			// With a null response both strings stay null and the acknowledgement is still shown
			// with them, before the early return below.
			String title = null;
			String description = null;

			if (response != null) {
				title = response.success ? getString(R.string.Success) : getString(R.string.Failed);
				description = response.description != null ? response.description : getString(R.string.An_error_occurred_Cannot_continue);
			}

			displayAcknowledgement(title, description);

			if (response == null) return;

			// Picks the confirmation code for SoundPlayer: 4 on failure, 6 on a successful delete,
			// 2 on any other success. For example, a successful up vote gives 2.
			int alertType = !response.success ? 4 : response.deleted ? 6 : 2;

			SoundPlayer.instance.startConfirmation(alertType, getApplicationContext());

			// A successful vote that did not delete the POI logs an analytics event with the POI
			// type and score.
			if (response.success && !response.deleted) {
				HashMap<Constants.FlurryParam, String> params = new HashMap<>();
				params.put(Constants.FlurryParam.POI_TYPE, response.poiType);
				params.put(Constants.FlurryParam.SCORE, String.valueOf(response.score));
				PhantomUtil.trackFlurryDataParams(Constants.FlurryEvent.POI_VOTE, params);
			} else if (response.success && response.poi != null) {
				POI poi = response.poi;
				ArrayList<POI> currentPOIList = POIManager.getInstance().getPOIList();
				synchronized (currentPOIList) {
					if (currentPOIList.contains(poi)) {
						currentPOIList.remove(poi);
					}
				}
				ArrayList<POI> deletedPOIList = POIManager.getInstance().getDeletedList();
				synchronized (deletedPOIList) {
					if (!deletedPOIList.contains(poi)) {
						deletedPOIList.add(poi);
					}
				}
				ArrayList<POI> reportedList = POIManager.getInstance().getReportedList();
				synchronized (reportedList) {
					if (reportedList.contains(poi)) {
						reportedList.remove(poi);
					}
				}

				ArrayList<POI> temp = new ArrayList<>();
				synchronized (currentPOIList) {
					temp.addAll(currentPOIList);
					if (!Utils.isListEmpty(deletedPOIList)) {
						for (POI del : deletedPOIList) {
							temp.remove(del);
						}
					}
				}
				POIMarkerManager.getInstance().replacePOIs(mGoogleMap, temp);
			}
		}

	};

	/**
	 * Gets the results of SearchPOIThread. It dismisses the progress dialog that a settings change
	 * shows, then merges the list through replacePOIs. A null list or a missing map leaves the
	 * markers as they are.
	 */
	private POIDownloadListener mPOIDownloadListener = new POIDownloadListener() {

		@Override
		public void newPOIsDownloaded(ArrayList<POI> pois) {
			if (isActivityDestroyed()) return;

			dismissProgressDialog();
			if (mGoogleMap != null && pois != null) {
				Utils.logI("[POI] New pois downloaded: " + pois.size());
				replacePOIs(pois);
			}
		}
	};

	/**
	 * Passed to the search and camera-list threads. Its callback does nothing here.
	 */
	private WiFiDisconnectedListener mWifiDisconnectedListener = new WiFiDisconnectedListener() {

		@Override
		public void warnWiFiDisconnected(int serviceToWarn) {
		}
	};

	/**
	 * Shared by the cancel-report button and the two zoom buttons.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_cancelReportPOI:
					hideReportPOIView();
					// Undoes the disable done in showReportPOIView.
					findViewById(R.id.btn_report).setEnabled(true);
					break;
				case R.id.iv_zoomIn:
					zoomIn();
					break;
				case R.id.iv_zoomOut:
					zoomOut();
					break;
			}
		}
	};

	@Override
	protected boolean ignoreBrightness() {
		return false;
	}

	/**
	 * Activity life-cycle methods
	 */

	@Override
	protected void onBroadcastReceived(int broadCastType, Bundle extras) {
		// Broadcast types: 1 shows a plain message, 2 shows a message and then opens a link, 3
		// shows a subscription message and then opens the subscriptions screen, and 4 fetches a
		// newly reported POI by id.
		if (isActivityDestroyed()) return;

		if (broadCastType == 1) {
			String msg = extras.getString("KEY_MESSAGE");
			if (!TextUtils.isEmpty(msg)) {
				showMessageDialogToUser(getString(R.string.app_name), msg);
			}
		} else if (broadCastType == 2) {
			String link = extras.getString("KEY_LINK");
			String msg = extras.getString("KEY_MESSAGE");

			if (!TextUtils.isEmpty(link)) {
				showNewLinkReceivedDialog(link, msg);
			}
		} else if (broadCastType == 3) {
			int subId = extras.getInt("KEY_SUB_ID");
			String subMsg = extras.getString("KEY_MESSAGE");
			showSubscriptionPushDialog(subId, subMsg);
		} else if (broadCastType == 4) {
			int newpoiId = extras.getInt("KEY_POI_ID");
			// An id of 0 means none, the same value handleSavedBroadcastMessages uses as its
			// preference default.
			if (newpoiId != 0) {
				newPOIReported(newpoiId);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the launch intent carries KEY_ACTIVITY_RESTART, the app managers are set up again
		// before anything here uses them.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().getBoolean("KEY_ACTIVITY_RESTART")) {
			LorneZoApp.initManagers();
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example, a screen 1920 px high gives -1920 / 7 = -274 after integer division.
		offsetVertical = -metrics.heightPixels / 7;

		findViewById(R.id.iv_zoomIn).setOnClickListener(mOnClickListener);
		findViewById(R.id.iv_zoomOut).setOnClickListener(mOnClickListener);

		mVReportPOI = findViewById(R.id.v_reportPOI);
		mIVReportPOIHint = (ImageView) findViewById(R.id.iv_POIReportHint);

		mVTraficLayout = findViewById(R.id.trafficLayout);
		// A left swipe sets slide direction 0 and a right swipe sets 1, and each then resumes the
		// camera thread. Swipes do nothing until the first fix has created that thread.
		mVTraficLayout.setOnTouchListener(new OnSwipeTouchListener(getInstance()) {
			@Override
			public void onSwipeLeft() {
				super.onSwipeLeft();
				if (mCameraThread != null) {
					mCameraThread.setSlideDirection(0);
					mCameraThread.resumeThread();
				}
			}

			@Override
			public void onSwipeRight() {
				super.onSwipeRight();
				if (mCameraThread != null) {
					mCameraThread.setSlideDirection(1);
					mCameraThread.resumeThread();
				}
			}
		});

		mRadarView = (RadarView) findViewById(R.id.radarView);
		mTrafficCameraText = (TextView) findViewById(R.id.trafficCameraTitle);
		mTrafficCameraView = (ImageView) findViewById(R.id.trafficCameraView);
		mTrafficCameraViewAux = (ImageView) findViewById(R.id.trafficCameraViewAux);

		// The helper is only created here. The permission check itself runs on every onResume.
		initPermissionHelper();
	}

	/**
	 * Creates the permission helper fragment and registers this activity as its callback.
	 */
	private void initPermissionHelper() {
		permissionHelper = FragmentPermissionHelper.newInstance();
		permissionHelper.setPermissionCallBackListener(this);
		getSupportFragmentManager().beginTransaction().add(permissionHelper, "Permission Helper Contacts").commit();
	}

	/**
	 * Clears the stored KEY_MESSAGE so handleSavedBroadcastMessages does not show the same message
	 * again on the next resume. It also cancels the notification.
	 */
	private void showMessageDialogToUser(String title, String message) {
		if (isActivityDestroyed()) return;

		LorneZoApp.setPreferenceString("KEY_MESSAGE", null);

		Utils.cancelNotification(getInstance());

		AlertDialog messageDialog = createSimpleAlertDialog(title, message);
		messageDialog.show();
	}

	private void showNewLinkReceivedDialog(final String link, String message) {
		if (isActivityDestroyed()) return;

		// Clears both stored keys. The link is opened in ActivityPageView only once the dialog is
		// dismissed.
		LorneZoApp.setPreferenceString("KEY_LINK", null);
		LorneZoApp.setPreferenceString("KEY_MESSAGE", null);

		Utils.cancelNotification(getInstance());

		AlertDialog messageDialog = createSimpleAlertDialog(getString(R.string.app_name), message);
		messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent intent = new Intent(getInstance(), ActivityPageView.class);
				intent.putExtra("KEY_LINK", link);
				startActivity(intent);
			}
		});
		messageDialog.show();
	}

	/**
	 * Dismissing the dialog opens ActivitySubscriptions. The subid argument plays no part in what
	 * is shown.
	 */
	private void showSubscriptionPushDialog(int subid, String message) {
		if (isActivityDestroyed()) return;

		LorneZoApp.setPreferenceString("KEY_MESSAGE", null);
		Utils.cancelNotification(getInstance());
		AlertDialog pushSubMessageDialog = createSimpleAlertDialog(getString(R.string.app_name), message);
		pushSubMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				Intent intent = new Intent(getInstance(), ActivitySubscriptions.class);
				startActivity(intent);
			}
		});
		pushSubMessageDialog.show();
	}

	@Override
	protected void animateToMyLocation() {
		// With no fix yet, the user gets a toast instead of a camera move.
		if (getLocation() != null) {
			zoomToLocation(getLocation());

		} else {
			showToast(R.string.Your_location_is_unknow);
		}
	}

	@Override
	protected void settingsPressed() {
		Intent intent = new Intent(getInstance(), ActivitySettings.class);
		// The settings result is handled in onActivityResult under REQ_CODE_SETTINGS.
		startActivityForResult(intent, Constants.REQ_CODE_SETTINGS);
	}

	@Override
	protected void navigationPressed() {
	}

	@Override
	protected void reportPressed() {
		Intent intent = new Intent(getInstance(), ActivityReport.class);
		// ActivityReport returns the chosen POI type, which onActivityResult turns into the
		// positioning view.
		startActivityForResult(intent, Constants.REQ_CODE_REPORT);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Request the location permissions
		if (permissionHelper != null) {
			// The location updates start only from onPermissionGranted with PERMISSION_REQUEST_CODE_LOCATION.
			// Every resume checks the permission again.
			permissionHelper.checkPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.PERMISSION_REQUEST_CODE_LOCATION);
		}

		// Both camera image views follow the live traffic camera setting, which is checked again
		// on each resume.
		if (mTrafficCameraView != null && mTrafficCameraViewAux != null) {
			if (!TrafficCameraManager.getInstance().isLiveTrafficCameraEnable()) {
				mTrafficCameraView.setVisibility(View.INVISIBLE);
				mTrafficCameraViewAux.setVisibility(View.INVISIBLE);
			} else {
				mTrafficCameraView.setVisibility(View.VISIBLE);
				mTrafficCameraViewAux.setVisibility(View.VISIBLE);
			}
		}

		// Handles a message or POI id stored in preferences under the same keys that the broadcast
		// extras use.
		handleSavedBroadcastMessages();

		// The map type is applied only when it differs from the setting, which the settings screen
		// may have changed.
		if (mGoogleMap != null && mGoogleMap.getMapType() != Settings.getInstance().getMapTypeSetting()) {
			Utils.logI("[MAP] Changing map type");
			mGoogleMap.setMapType(Settings.getInstance().getMapTypeSetting());
		}
	}

	private void handleSavedBroadcastMessages() {
		String msgFromBroadcastReceiver = LorneZoApp.getPreferenceString("KEY_MESSAGE", null);
		if (!TextUtils.isEmpty(msgFromBroadcastReceiver)) {
			showMessageDialogToUser(getString(R.string.app_name), msgFromBroadcastReceiver);
		}
		int newpoiId = LorneZoApp.getPreferenceInteger("KEY_POI_ID", 0);
		if (newpoiId != 0) {
			newPOIReported(newpoiId);
		}
	}

	/**
	 * The stored id is reset to 0 first, so a given push is handled once. A POI already in any of
	 * the manager's lists is not fetched again. Otherwise the task's result arrives at
	 * mGetPOIResponseListener.
	 */
	private void newPOIReported(int newpoiId) {
		Utils.logI("[MAP] NEW POI RECEIVED !");
		Utils.cancelNotification(getInstance());
		LorneZoApp.setPreferenceInteger("KEY_POI_ID", 0);

		POI exists = POIManager.getInstance().getPOIWithIdFromAllList(newpoiId);
		if (exists != null) {
			return;
		}

		String sessionId = LorneZoApp.getConfiguration().getSessionId();
		mGetPOITask = new GetPOITask(sessionId, newpoiId);
		mGetPOITask.setOnPOIResponseListener(mGetPOIResponseListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the POI manager's shared data on each pause.
		POIManager.getInstance().saveSharedData();
	}

	/**
	 * Google map methods
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (isActivityDestroyed()) return;

		googleMap.setMapType(Settings.getInstance().getMapTypeSetting());

		googleMap.getUiSettings().setMyLocationButtonEnabled(false);

		// Rotation gestures are off because the bearing is set by code: the declination in north
		// mode or the travel bearing otherwise.
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		mGoogleMap = googleMap;
		initGoogleMap();
	}


	/**
	 * Sets up the POI machinery once the map exists. The search thread is created here, which is
	 * why startOrUpdateThreads, gated on the map, can rely on it. A last known fix is replayed
	 * through onLocationChanged so the map centers before the first live GPS fix.
	 */
	private void initGoogleMap() {
		if (mGoogleMap == null) {
			Utils.logE("[GOOGLE] Google map is not ready!");
			return;
		}

		handleEmailUnverified();

		handleGPSAvailability();

		showRateAppDialogIfPossible();

		AlertUtil.setupUI(getInstance(), mPOIDeleteListener);

		POIMarkerManager.getInstance().loadMarkers(getInstance());

		mSearchPOIThread = new SearchPOIThread(mPOIDownloadListener, mWifiDisconnectedListener);

		if (mLocation == null) {
			Location location = getLastKnownLocation();
			if (location != null) {
				onLocationChanged(location);
			}
		}

		// Returning true consumes the click, so the Maps default of centering on the marker and
		// showing its info window does not happen.
		mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				onMarkerClicked(marker);
				return true;
			}
		});

		// Keeps mZoom equal to the zoom the user picks by gesture, so follow animations don't undo
		// it.
		mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				mZoom = cameraPosition.zoom;
				if (mRadarView != null) {
					mRadarView.setDirection(isNorth());
				}
			}
		});

		// A radar touch pauses camera follow. Returning false leaves the touch unconsumed by this
		// listener.
		mRadarView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				disableCameraFollowAndStartHandler();
				mRadarView.setDirection(isNorth());
				return false;
			}
		});
	}

	/**
	 * Ignores clicks while POIManager reports POIs as not clickable. In the detail dialog, DELETE
	 * removes a reminder locally and sends a delete vote for any other POI, while VOTE_UP and
	 * VOTE_DOWN send votes.
	 */
	private void onMarkerClicked(Marker marker) {
		if (!POIManager.getInstance().arePoisClickable()) return;

		POI poi = POIMarkerManager.getInstance().getPOIbyMarker(marker);
		if (poi == null) {
			showToast(R.string.An_error_occurred_Cannot_continue);
		} else {
			DialogPOIDetail dialogDetail = DialogPOIDetail.newInstance(poi);
			dialogDetail.show(getSupportFragmentManager(), "TAG_DIALOG_POI_DETAIL");

			dialogDetail.setDialogAction(new DialogPOIDetail.IDialogDetailAction() {

				@Override
				public void onAction(DialogPOIDetail.DialogAction action, POI poi) {
					switch (action) {
						case DELETE:
							if (!poi.isReminder()) {
								votePOI(true, poi, false);
							} else {
								removeReminderPOI((POIReminder) poi);
							}
							break;
						case VOTE_UP:
							votePOI(false, poi, true);
							break;
						case VOTE_DOWN:
							votePOI(false, poi, false);
							break;
					}
				}

			});
		}
	}

	/**
	 * Before the first fix there is no alert thread to tell.
	 */
	public void removeReminderPOI(POIReminder reminderPoi) {

		// replacePOIs(null) takes every reminder out of the current list and merges back
		// getValidReminderPois without any new download.
		POIManager.getInstance().removeReminderPOIFromPrefs(reminderPoi);
		replacePOIs(null);
		if (mAlertThread != null) {
			// Locks the same monitor that replacePOIs uses around its alert-thread calls.
			synchronized (mAlertThread) {
				mAlertThread.remove(reminderPoi);
				mAlertThread.locationUpdated();
			}
		}
	}

	private void votePOI(boolean deleted, POI poi, boolean voteUp) {
		// The value is 10 for an up vote and 1 otherwise, so a delete (deleted=true, voteUp=false)
		// also sends 1. Any exception while building the request is caught and nothing is sent.
		int voteValue = voteUp ? 10 : 1;
		String sessionId = LorneZoApp.getConfiguration().getSessionId();
		try {
			Log.d("AlertUtil: vote", "Vote request sent!! this happens only if a previous vote request had finished");
			String voteRequest = APIV4Wrapper.buildVoteRequest(sessionId, voteValue, poi.getID());
			// A null request sends nothing, so no response reaches mPOIDeleteListener.
			if (voteRequest != null) {
				POIVoteTask postVoteTask = new POIVoteTask(voteRequest, true, voteValue, POI.getPOITypeStr(poi.getPOIType()), poi, deleted);
				postVoteTask.setPOIDeleteListener(mPOIDeleteListener);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Location methods
	 */
	private void handleLocationManager() {
		// Registers only the GPS provider. If GPS is off, no updates are requested and the map
		// waits on the last known fix. The method returns early only when both the fine and the
		// coarse permission are missing.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager != null) {

			boolean isGPSProviderAvailable = LocationUtils.isGPSProviderEnabled(getInstance());

			if (isGPSProviderAvailable) {


				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					return;
				}
				// Asks for updates at most every 250 ms and only after moving at least 1 m.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 250, 1, this);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (isActivityDestroyed()) return;
		System.out.println("onLocationChanged");
		// A fix that arrives before the map is ready is dropped completely, without updating
		// mLocation.
		if (mGoogleMap == null) return;

		// A bearing of 0 counts as missing and is replaced by the last nonzero one. For example, a
		// fix heading 90 followed by a standstill fix reporting 0 keeps 90. A real heading of
		// exactly north is replaced in the same way.
		if (location.getBearing() == 0.0f) {
			if (lastLocationWithBearing != null) {
				location.setBearing(lastLocationWithBearing.getBearing());
			}
		} else {
			lastLocationWithBearing = new Location("");
			lastLocationWithBearing.setBearing(location.getBearing());
		}

		mLocation = location;
		computeDeclination(location);

		// While the report view is up, the user is placing the report at the map center, so the
		// camera must not follow.
		if (!isReportPOIViewVisible()) {
			zoomToLocation(location);
		}

		if (mRadarView != null) {
			mRadarView.setDirection(isNorth());
		}

		LorneZoApp.getConfiguration().setLastKnownLocation(location);

		startOrUpdateThreads();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Runs on each accepted fix. It updates the radar and camera, then decides which threads to
	 * create or rerun from the distance covered since their last run.
	 */
	private void startOrUpdateThreads() {
		if (mGoogleMap == null) return;

		if (mRadarView != null && getLocation() != null) {
			// The zoom is truncated to an int for the radar, so 15.7 becomes 15.
			mRadarView.setLocationAndZoom(getLocation(), (int) mGoogleMap.getCameraPosition().zoom, isNorth());
			mRadarView.startTimer();
			// In heading-up mode the camera keeps the user below the center with the travel
			// bearing. In north mode it turns to the declination. Both skip the move while the
			// report view is up or camera follow is paused.
			if (!isNorth()) {
				if (!isReportPOIViewVisible() && isCameraFollowEnabled() && getLocation() != null) {
					animateLatLngZoomToBottom();
				}
			} else {
				Utils.logI("--> bearing: " + getLocation().getBearing());
				rotateMapToNorth();
			}
		}

		// A new download runs once the user is farther from the last download point than
		// getDownloadRangeMinusAlertRange(). For example, if that returns 8000, a move of 8001
		// triggers it.
		if (mLastUsedLocationForPois != null && mSearchPOIThread != null
				&& GeoUtils.distance(mLastUsedLocationForPois, getLocation()) > POIManager.getInstance().getDownloadRangeMinusAlertRange()) {
			mSearchPOIThread.runNow();
			mLastUsedLocationForPois = getLocation();
		} else if (mLastUsedLocationForPois == null && mLocation != null) {
			mSearchPOIThread.runNow();
			mLastUsedLocationForPois = getLocation();
		}

		if (mAlertThread == null) {
			// Created lazily on the first fix, sized by the radar's dynamic alert area.
			mAlertThread = new AlertThread(mRadarView.getDynamicAlertArea(), getInstance());
		}

		if (mCameraThread == null) {
			mCameraThread = new TrafficCameraThread(mTrafficCameraView, mTrafficCameraViewAux, mTrafficCameraText);
		}

		// The camera list is fetched as soon as its thread is created. After that it is fetched
		// again once the user has moved more than half the camera range, for example more than
		// 1000 for a range of 2000.
		if (mCameraListThread == null) {
			mCameraListThread = new TrafficCameraListThread(mCameraThread, mWifiDisconnectedListener);
			mCameraListThread.runNow();
		} else if (mLastUsedLocationForTrafficCamera != null
				&& GeoUtils.distance(mLastUsedLocationForTrafficCamera, getLocation()) > (TrafficCameraManager.getInstance().getCameraRangeInMeters() / 2.0f)) {
			mCameraListThread.runNow();
			mLastUsedLocationForTrafficCamera = getLocation();
		}

		if (mAlertThread != null) {
			mAlertThread.locationUpdated();
		}

		// Sets the reference points on the first pass, since the branches above leave the
		// traffic-camera point unset.
		if (mLastUsedLocationForPois == null) {
			mLastUsedLocationForPois = getLocation();
		}
		if (mLastUsedLocationForTrafficCamera == null) {
			mLastUsedLocationForTrafficCamera = getLocation();
		}
	}

	/**
	 * Moves the camera so the user appears |offsetVertical| pixels below the center, turned to the
	 * travel bearing. The zoom is first switched to mZoom instantly so the projection matches the
	 * target zoom. The user's screen point is then moved up by the offset (for example y 960
	 * becomes 686 with -274) and turned back into a LatLng, which becomes the new center.
	 */
	private void animateLatLngZoomToBottom() {
		/* store current zoom for later */
		final float currentZoom = mGoogleMap.getCameraPosition().zoom;

		mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(mZoom));
		Point myPoint = mGoogleMap.getProjection()
				.toScreenLocation(LocationUtils.locationToLatLng(getLocation()));
		Point newPoint = new Point();
		newPoint.x = myPoint.x;
		newPoint.y = myPoint.y + offsetVertical;

		LatLng bottomLatLng = mGoogleMap.getProjection().fromScreenLocation(newPoint);

		CameraPosition cameraPos = mGoogleMap.getCameraPosition();

		CameraPosition camPosition = new CameraPosition(bottomLatLng, mZoom, cameraPos.tilt, getLocation().getBearing());

		// The old zoom is restored instantly so the animation starts from what the user saw
		// instead of jumping.
		mGoogleMap.moveCamera(CameraUpdateFactory.zoomTo(currentZoom));
		mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition));
	}

	/**
	 * In north mode the camera centers on the location. Otherwise the heading-up offset from
	 * animateLatLngZoomToBottom is used, which takes mZoom rather than the zoom argument.
	 */
	private void animateCamera(Location location, float zoom) {
		if (isNorth()) {
			CameraUpdate update = CameraUpdateFactory
					.newLatLngZoom(LocationUtils.locationToLatLng(location), zoom);
			mGoogleMap.animateCamera(update);
		} else {
			animateLatLngZoomToBottom();
		}
	}

	private void zoomToLocation(Location location) {
		zoomToLocation(location, mZoom);
	}

	private void zoomToLocation(Location location, float zoom) {
		animateCamera(location, zoom);
	}

	private void zoomIn() {
		// zoomMap subtracts its argument, so -1 zooms in one level, for example from 15 to 16.
		zoomMap(-1);
	}

	private void zoomOut() {
		zoomMap(1);
	}

	private void zoomMap(float zoomMod) {
		// Each zoom step also centers on the user. Without a fix nothing happens.
		if (mGoogleMap == null || getLocation() == null) return;

		float zoom = mGoogleMap.getCameraPosition().zoom;
		zoom -= zoomMod;

		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(LocationUtils.locationToLatLng(getLocation()), zoom);
		mGoogleMap.animateCamera(update);

		mZoom = zoom;

		if (mRadarView != null) {
			mRadarView.zoomChanged((int) zoom);
		}
	}

	private void computeDeclination(Location location) {
		// GeomagneticField gives the declination in degrees, positive east, for the fix's position
		// and altitude at the current time.
		GeomagneticField geomagneticField = new GeomagneticField((float) location.getLatitude(),
				(float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
		mDeclination = geomagneticField.getDeclination();
		Utils.logI("--> north: " + mDeclination);
	}

	private void rotateMapToNorth() {
		if (mGoogleMap != null && !isReportPOIViewVisible() && isCameraFollowEnabled() && getLocation() != null) {
			// With the declination as bearing, the top of the screen points to magnetic north.
			CameraPosition cameraPosition = CameraPosition.builder().target(LocationUtils.locationToLatLng(getLocation())).bearing(mDeclination).zoom(mZoom).build();
			mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	public boolean isReportPOIViewVisible() {
		// The visibility of the report view doubles as the flag for whether a report is being
		// positioned.
		return mVReportPOI.getVisibility() == View.VISIBLE;
	}

	/**
	 * Report POI View
	 */
	private void hideReportPOIView() {
		// INVISIBLE keeps the view's layout space. The hint image and its bouncing animation are
		// cleared.
		mVReportPOI.setVisibility(View.INVISIBLE);
		mIVReportPOIHint.setVisibility(View.GONE);
		mIVReportPOIHint.setImageBitmap(null);
		mIVReportPOIHint.clearAnimation();
	}

	private void showReportPOIView(final Constants.POIType poiType) {
		// The button stays disabled until cancel, confirm-with-reminder, a failed center lookup or
		// the report response turns it back on.
		findViewById(R.id.btn_report).setEnabled(false);

		if (mGoogleMap == null) {
			showToast(R.string.An_error_occurred_Cannot_continue);
			findViewById(R.id.btn_report).setEnabled(true);
			return;
		}

		// Hides the alert UI while a report is being positioned.
		AlertUtil.instance.hide();
		Bitmap reportIcon = POIMarkerManager.getInstance().getReportIconBitmapForPOI(getInstance(), poiType);

		mIVReportPOIHint.setImageBitmap(reportIcon);
		mIVReportPOIHint.setVisibility(View.VISIBLE);
		Animation alertAnim = AnimationUtils.loadAnimation(this, R.anim.marker_bouncing);
		mIVReportPOIHint.setAnimation(alertAnim);


		ImageView ivAlertIcon = (ImageView) mVReportPOI.findViewById(R.id.iv_alertIcon);
		TextView tvAlertName = (TextView) mVReportPOI.findViewById(R.id.tv_alertName);

		mVReportPOI.findViewById(R.id.btn_cancelReportPOI).setOnClickListener(mOnClickListener);

		// Each call sets a new confirm listener that captures this call's POI type, replacing the
		// one from before.
		mVReportPOI.findViewById(R.id.btn_confirmReportPOI).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reportPoi(poiType);
			}
		});

		ivAlertIcon.setImageResource(getAlertIcon(poiType));
		tvAlertName.setText(getAlertName(poiType));

		mVReportPOI.setVisibility(View.VISIBLE);
	}

	private void reportPoi(Constants.POIType poiType) {
		hideReportPOIView();

		// The report goes to the center of the visible map region, which is where the user pans
		// the map while camera follow is held off.
		LatLng center = mGoogleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();

		if (center != null) {
			String sessionId = LorneZoApp.getConfiguration().getSessionId();
			double latitude = center.latitude;
			double longitude = center.longitude;

			reportPoiData = new ReportPoiData(sessionId, latitude, longitude, poiType);

			// type id 24 is a reminder, which is kept locally instead of being reported
			if (poiType.getId() != 24) {
				reportPoiRequest();
			} else {
				// A local reminder with id -1 is built at the map center. The name-and-type dialog
				// follows, then reminderPOIViewResult opens the occurrence dialog, and
				// reminderOccurenceResult stores the reminder.
				POIReminder poiReminder = new POIReminder(-1, latitude, longitude, POIReminder.REMINDER_POI_TYPE_ID, POI.DIRECTION_DEFAULT, "green");
				showReportReminderPOIView(poiReminder);
				// The button is re-enabled at once on this path, since nothing waits on the
				// network.
				findViewById(R.id.btn_report).setEnabled(true);

			}
		} else {
			findViewById(R.id.btn_report).setEnabled(true);
		}
	}

	private void reportPoiRequest() {

		// The task's outcome arrives at mPOIReportListener.
		mPOIReportTask = new ReportPOITask(reportPoiData);
		mPOIReportTask.setReportedPOIListener(mPOIReportListener);
	}

	private void showReportReminderPOIView(POIReminder poiReminder) {
		DialogReminderAlertNameAndType dialogReminderAlertNameAndType = DialogReminderAlertNameAndType.newInstance();
		dialogReminderAlertNameAndType.setPoiReminder(poiReminder);
		dialogReminderAlertNameAndType.show(getSupportFragmentManager(), "TAG_DIALOG_REMINDER_ALERT_NAME_AND_TYPE");
	}

	public void reminderPOIViewResult(POIReminder poiReminder) {
		DialogReminderAlertOccurence dialogReminderAlertOccurence = DialogReminderAlertOccurence.newInstance();
		dialogReminderAlertOccurence.setPoiReminder(poiReminder);
		dialogReminderAlertOccurence.show(getSupportFragmentManager(),
				"TAG_DIALOG_REMINDER_SET_OCCURENCE");
	}

	public void reminderOccurenceResult(POIReminder poiReminder) {

		// After the reminder is stored, the search thread is rerun so the reminder is merged into
		// the list and drawn.
		POIManager.getInstance().addReminderPOIToPrefs(poiReminder);

		if (mSearchPOIThread != null) {
			mSearchPOIThread.runNow();
		}
	}

	/**
	 * Maps a POI type to its icon. Any type not listed falls back to the speed-trap icon.
	 */
	private int getAlertIcon(Constants.POIType poiType) {
		int drawable = R.drawable.ic_speed_trap;
		switch (poiType) {
			case RED_LIGHT_CAMERA:
				drawable = R.drawable.ic_red_light_camera;
				break;
			case SPEED_CAMERA:
				drawable = R.drawable.ic_speed_camera;
				break;
			case SPEED_CAMERA_COMBO:
				drawable = R.drawable.ic_combo_camera;
				break;
			case DUI_CHECKPOINT:
				drawable = R.drawable.ic_dui_checkpoint;
				break;
			case SCHOOL_ZONE:
				drawable = R.drawable.ic_school_zone;
				break;
			case DANGEROUS_CURVE:
				drawable = R.drawable.ic_dangeuros_curve;
				break;
			case DANGEROUS_INTERSECTION:
				drawable = R.drawable.ic_dangeuros_intersection;
				break;
			case SPEED_BUMBP:
				drawable = R.drawable.ic_speed_bump;
				break;
			case ACCIDENT_TRAFFIC:
				drawable = R.drawable.ic_accident_traffic;
				break;
			case RAIL_ROAD_CROSSING:
				drawable = R.drawable.ic_railroad_crossing;
				break;
			case POLICE_STATION:
				drawable = R.drawable.ic_police_station;
				break;
			case FLOODED_ROAD:
				drawable = R.drawable.ic_floaded_roadf;
				break;
			case TORNADO_ALERT:
				drawable = R.drawable.ic_tornado;
				break;
			case SEVERE_WEATHER:
				drawable = R.drawable.ic_severe_weather;
				break;
			case STOP_SIGN_CAMERA:
				drawable = R.drawable.ic_stop_sign_camera;
				break;
			case FIRE_ALERT:
				drawable = R.drawable.ic_fire_alert;
				break;
			case POT_HOLE:
				drawable = R.drawable.ic_pot_hole;
				break;
			case AMBER:
				drawable = R.drawable.ic_amber_alert;
				break;
			case REMINDER:
				drawable = R.drawable.ic_reminder_alert;
				break;
			default:
				drawable = R.drawable.ic_speed_trap;
				break;
		}
		return drawable;
	}

	/**
	 * Maps a POI type to its display name, using the same fallback as getAlertIcon.
	 */
	private String getAlertName(Constants.POIType poiType) {
		int stringId = R.string.string_speedtrap;
		switch (poiType) {
			case RED_LIGHT_CAMERA:
				stringId = R.string.string_redlightcamera;
				break;
			case SPEED_CAMERA:
				stringId = R.string.string_speedcamera;
				break;
			case SPEED_CAMERA_COMBO:
				stringId = R.string.string_combocamera;
				break;
			case DUI_CHECKPOINT:
				stringId = R.string.string_duicheckpoint;
				break;
			case SCHOOL_ZONE:
				stringId = R.string.string_schoolzone;
				break;
			case DANGEROUS_CURVE:
				stringId = R.string.string_dangerouscurve;
				break;
			case DANGEROUS_INTERSECTION:
				stringId = R.string.string_dangerousintersection;
				break;
			case SPEED_BUMBP:
				stringId = R.string.string_speedbump;
				break;
			case ACCIDENT_TRAFFIC:
				stringId = R.string.string_accident;
				break;
			case RAIL_ROAD_CROSSING:
				stringId = R.string.string_railroadcrossing;
				break;
			case POLICE_STATION:
				stringId = R.string.string_policestation;
				break;
			case FLOODED_ROAD:
				stringId = R.string.string_flooded;
				break;
			case TORNADO_ALERT:
				stringId = R.string.string_tornado;
				break;
			case SEVERE_WEATHER:
				stringId = R.string.string_severeweather;
				break;
			case STOP_SIGN_CAMERA:
				stringId = R.string.string_stopsigncamera;
				break;
			case FIRE_ALERT:
				stringId = R.string.string_firealert;
				break;
			case POT_HOLE:
				stringId = R.string.string_pothole;
				break;
			case AMBER:
				stringId = R.string.string_amber;
				break;
			case REMINDER:
				stringId = R.string.txtReminderAlert;
				break;
			default:
				stringId = R.string.string_speedtrap;
				break;
		}

		return getString(stringId);
	}

	/**
	 * Activity Result
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case Constants.REQ_CODE_REPORT:
				// The type picked on the report screen opens the positioning view.
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					showReportPOIView((Constants.POIType) data.getExtras().getSerializable("KEY_POI_TYPE"));
				}
				break;
			case Constants.REQ_CODE_SETTINGS:
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					// A settings change shows a progress dialog, clears the POIs and reruns both
					// fetch threads. mPOIDownloadListener dismisses the dialog when results
					// arrive.
					if (data.getExtras().getBoolean("KEY_SETTINGS_CHANGED")) {
						createProgressDialog(false).show();
						POIManager.getInstance().clearExistingPOIs();
						Utils.logI("[MAP] Settings was changed !");
						if (mSearchPOIThread != null) mSearchPOIThread.runNow();
						if (mCameraListThread != null) mCameraListThread.runNow();
					}
				}
				break;
		}
	}

	/**
	 * Life cycle methods
	 */
	@Override
	protected void onDestroy() {
		// Stops location updates and every worker, releases markers and sounds, and detaches
		// listeners from pending tasks so a late result does not reach this activity.
		super.onDestroy();

		if (mLocationManager != null) mLocationManager.removeUpdates(this);
		mLocationManager = null;

		if (mSearchPOIThread != null) {
			mSearchPOIThread.stopThread();
			mSearchPOIThread.interrupt();
			mSearchPOIThread.cleanup();
		}
		mSearchPOIThread = null;

		POIMarkerManager.getInstance().unloadMarkers();

		// Discards reminders that have expired.
		POIManager.getInstance().dumpExpiredReminders();

		// Called without a null check, so it relies on onCreate having set the radar view.
		mRadarView.cleanup();
		mRadarView = null;

		if (mAlertThread != null) {
			mAlertThread.stopThread();
			mAlertThread.interrupt();
		}
		mAlertThread = null;

		if (AlertUtil.instance != null) {
			AlertUtil.instance.cleanup();
		}

		// mPOIDeleteListener checks this static for null, which makes late vote responses return
		// early.
		AlertUtil.instance = null;

		mPOIDeleteListener = null;

		if (mCameraThread != null) {
			mCameraThread.stopThread();
			mCameraThread.cleanup();
		}

		if (mCameraListThread != null) {
			mCameraListThread.stopThread();
			mCameraListThread.cleanup();
		}

		mCameraListThread = null;
		mCameraThread = null;

		if (mPOIReportTask != null) {
			mPOIReportTask.cancel(true);
			mPOIReportTask.setReportedPOIListener(null);
		}
		mPOIReportTask = null;

		mPOIReportListener = null;

		// Removes any pending camera-follow re-enable.
		if (mHandlerDisableCameraMovement != null && mRunnableDisableCameraMovement != null)
			mHandlerDisableCameraMovement.removeCallbacks(mRunnableDisableCameraMovement);
		mHandlerDisableCameraMovement = null;
		mRunnableDisableCameraMovement = null;

		if (mGetPOITask != null) {
			mGetPOITask.cancel(true);
			mGetPOITask.setOnPOIResponseListener(null);
		}

		mVTraficLayout.setOnTouchListener(null);

		mGetPOITask = null;
		mGetPOIResponseListener = null;

		SoundPlayer.instance.cleanup();
		EventManager.getInstance().cleanUp();
	}

	/**
	 * Latest accepted fix, or null before the first one.
	 */
	public Location getLocation() {
		return mLocation;
	}

	/**
	 * Utility methods
	 */

	private Location getLastKnownLocation() {
		// mLocationManager stays null until the location permission has led to
		// handleLocationManager.
		return LocationUtils.getLastKnownLocation(mLocationManager);
	}


	/**
	 * Shows a dialog without buttons and closes it after 2000 ms. If the user closes it first, the
	 * dismiss listener removes the pending runnable.
	 */
	private void displayAcknowledgement(String title, String message) {
		final AlertDialog dialog = createSimpleAlertDialogWithoutButtons(title, message);
		final Handler handlerDismiss = new Handler();

		final Runnable runnableDimiss = new Runnable() {
			@Override
			public void run() {
				if (isActivityDestroyed()) return;
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
			}
		};

		handlerDismiss.postDelayed(runnableDimiss, 2000l);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (handlerDismiss != null && runnableDimiss != null) {
					handlerDismiss.removeCallbacks(runnableDimiss);
				}
			}
		});
		dialog.show();

	}

	/**
	 * Strips reminders from the current list, lets POIManager merge current, reported, deleted,
	 * new and valid reminder POIs, sorts the result by type and refills the current list in place.
	 * The markers are then redrawn from it. A null pois argument, as sent by removeReminderPOI,
	 * rebuilds the list without new data.
	 */
	private void replacePOIs(ArrayList<POI> pois) {
		ArrayList<POI> poisTemp;
		ArrayList<POI> currentList = LorneZoApp.getPOIManager().getPOIList();
		ArrayList<POI> reportedList = LorneZoApp.getPOIManager().getReportedList();
		ArrayList<POI> deletedList = LorneZoApp.getPOIManager().getDeletedList();
		ArrayList<POIReminder> reminders = POIManager.getInstance().getValidReminderPois();


		if (currentList != null) {
			synchronized (currentList) {
				ArrayList<POI> reminderPOI = new ArrayList<>();
				for (POI poiTmp : currentList) {
					if (poiTmp.isReminder())
						reminderPOI.add(poiTmp);
				}

				if (reminderPOI.size() > 0)
					currentList.removeAll(reminderPOI);
			}
		}

		poisTemp = POIManager.getInstance().mergePOIs(currentList, reportedList, deletedList, pois, reminders);

		Collections.sort(poisTemp, POI.TypeSorter.instance);

		synchronized (currentList) {
			currentList.clear();
			currentList.addAll(poisTemp);
		}

		POIMarkerManager.getInstance().replacePOIs(mGoogleMap, poisTemp);

		// The alert thread is woken so it can re-check the alerts against the new list and forget
		// the deleted POIs. Before the first fix there is no thread yet; the fix creates it.
		if (mAlertThread != null) {
			// notify must be called while holding the thread's monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (mAlertThread) {
				mAlertThread.locationUpdated();
				mAlertThread.notify();
				mAlertThread.poisRemoved(deletedList);
			}
		}
	}

	/**
	 * Adds a reported POI to the current list and redraws the markers without the deleted ones.
	 *
	 * @param p the reported POI
	 */
	private void addPOIToMap(POI p) {
		// The POI goes into the reported list so later merges keep it until it is deleted.
		if (p == null) return;

		ArrayList<POI> deletedPOIs = POIManager.getInstance().getDeletedList();
		ArrayList<POI> tempL = POIManager.getInstance().getReportedList();
		synchronized (tempL) {
			if (!tempL.contains(p)) tempL.add(p);
		}

		ArrayList<POI> currentList = POIManager.getInstance().getPOIList();
		synchronized (currentList) {
			if (!currentList.contains(p)) currentList.add(p);
			Collections.sort(currentList, POI.TypeSorter.instance);
		}

		// Only this copy loses the deleted POIs, so the current list keeps them while the markers
		// leave them out.
		ArrayList<POI> temp = new ArrayList<>(currentList.size());
		temp.addAll(currentList);

		if (!Utils.isListEmpty(deletedPOIs)) {
			synchronized (deletedPOIs) {
				for (POI del : deletedPOIs) {
					temp.remove(del);
				}
			}
		}
		POIMarkerManager.getInstance().replacePOIs(mGoogleMap, temp);
	}

	@Override
	protected void onBottomViewToggle(boolean isShow) {
	}

	@Override
	protected void onNorthChanged() {
		// Switching to heading-up centers the camera on the user with the travel bearing, without
		// the vertical offset. North mode turns the map to the declination.
		if (mRadarView != null) {
			mRadarView.setNorth(isNorth());
			if (!isNorth() && getLocation() != null) {

				CameraPosition cameraPos = mGoogleMap.getCameraPosition();
				CameraPosition camPosition = new CameraPosition(LocationUtils.locationToLatLng(getLocation()),
						mZoom, cameraPos.tilt, getLocation().getBearing());
				mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition));

			} else {
				rotateMapToNorth();
			}
		}
	}

	/**
	 * Touching the radar stops camera following for 2.5 s after the last touch, so the user can
	 * look around. Each touch cancels the runnable of the one before and makes a new handler.
	 */
	private void disableCameraFollowAndStartHandler() {
		mIsCameraFollowEnabled = false;
		if (mHandlerDisableCameraMovement != null) {
			mHandlerDisableCameraMovement.removeCallbacks(mRunnableDisableCameraMovement);
		}
		// A new Handler binds to the calling thread's looper, which is the UI thread here since
		// touch events arrive there.
		mHandlerDisableCameraMovement = new Handler();
		mRunnableDisableCameraMovement = new Runnable() {
			@Override
			public void run() {
				if (isActivityDestroyed()) return;
				mIsCameraFollowEnabled = true;
			}
		};
		mHandlerDisableCameraMovement.postDelayed(mRunnableDisableCameraMovement, 2500l);
	}

	public Projection getProjection() {
		// Returns null until onMapReady.
		if (mGoogleMap != null) {
			return mGoogleMap.getProjection();
		}
		return null;
	}

	private boolean isCameraFollowEnabled() {
		return mIsCameraFollowEnabled;
	}

	/**
	 * Returns the activity from inside anonymous classes, where this would mean the inner object.
	 */
	private ActivityMain getInstance() {
		return ActivityMain.this;
	}


	/**
	 * Called when the requested permissions were granted.
	 *
	 * @param permissions An array of String permissions.
	 * @param requestCode The request code.
	 */
	@Override
	public void onPermissionGranted(String[] permissions, int requestCode) {
		Utils.logD(" on permission granted");
		// Only the location request code is handled, and it registers the GPS updates.
		switch (requestCode) {

			case Constants.PERMISSION_REQUEST_CODE_LOCATION:
				handleLocationManager();
				break;

		}
	}

	/**
	 * Called when the requested permissions were denied.
	 *
	 * @param permissions An array of String permissions.
	 * @param requestCode The request code.
	 */
	@Override
	public void onPermissionDenied(String[] permissions, int requestCode) {
		// Only logs. No updates are requested, so the map shows at most the last known fix.
		Utils.logD(" on permission denied");
	}

	/**
	 * Called when the rationale for the requested permissions should be shown.
	 *
	 * @param permissions An array of String permissions.
	 * @param requestCode The request code.
	 */
	@Override
	public void onShowRationale(String[] permissions, int requestCode) {
		Utils.logD(" on permission rationale");
		// The positive button asks again through checkPermissionAgain. The negative button has no
		// listener.
		switch (requestCode) {
			case Constants.PERMISSION_REQUEST_CODE_LOCATION:
				String title = getString(R.string.permission_title);
				String rationale = getString(R.string.permission_location_rationale);
				String positive = getString(R.string.permission_position_action);
				String negative = getString(R.string.permission_negative_action);
				AlertDialog dialog = createAlertDialog(title, rationale, positive, negative,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (permissionHelper != null) {
									permissionHelper.checkPermissionAgain(getInstance(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
											Constants.PERMISSION_REQUEST_CODE_LOCATION);
								}
							}
						}, null);
				dialog.show();
				break;


		}
	}

}
