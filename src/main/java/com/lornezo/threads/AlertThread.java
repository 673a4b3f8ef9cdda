/*
 * Runs a dedicated worker thread that cycles through a queue of nearby POIs and fires sound,
 * visual and vibration alerts for them. locationUpdated, called from other threads, filters the
 * POI list by type enablement and the alert area, then adds or removes queue entries. The worker
 * waits on this thread object's monitor while the queue is empty and is woken by add, remove and
 * stopThread. Each pass takes the head of the queue, updates its distance from the last known
 * location and puts it back unless it alerted and its alert count ran out. The queue is guarded by
 * this object's lock, while the alerting itself runs outside it.
 */
package com.lornezo.threads;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.lornezo.activities.ActivityMain;
import com.lornezo.model.DynamicAlertArea;
import com.lornezo.model.POI;
import com.lornezo.model.POIManager;
import com.lornezo.utils.AlertUtil;
import com.lornezo.utils.SoundPlayer;
import com.lornezo.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class AlertThread extends Thread {
	/**
	 * Milliseconds an alert stays active before its sound and view are stopped.
	 */
	private static final int SLEEP_DURING_TIME = 5000;
	/**
	 * Pause in milliseconds after every alert attempt that passes the early checks, even when
	 * speed suppresses the outputs.
	 */
	private static final int SLEEP_AFTER_TIME = 500;
	
	private DynamicAlertArea alertArea;
	/**
	 * Round-robin queue of POIs still to be checked; it is only touched while holding this
	 * object's lock.
	 */
	private LinkedList<POI> alertQueue;
	private Context mContext;
	
	private boolean quitting;
	
	public AlertThread(DynamicAlertArea alertArea, Context context) {
		this.alertArea = alertArea;
		this.alertQueue = new LinkedList<POI>();
		this.mContext = context;
		
		this.setName("AlertThread");
		// The thread starts last in the constructor, so every field is set before run reads it.
		this.start();		
	}
	
	@Override
	public void run() {
		while (!isQuitting()) {
			POI poi = null;
			boolean doAlert = false;
			
			try {
				synchronized(this) {
					if (alertQueue.isEmpty()) {
						try {
							// Woken by add, remove or stopThread, or ended by an interrupt; the
							// queue can still be empty afterwards, so poll may return null and the
							// loop simply goes round again.
							this.wait();
						} catch (InterruptedException e) {}
					}
					
					poi = alertQueue.poll();
					Location lastLocation = POIManager.getInstance().getLastKnownLocation(); 
					if (poi != null && lastLocation != null) {
						// setDistance both updates the distance and returns whether this POI
						// should alert now.
						doAlert = poi.setDistance(lastLocation);
						
						// decNumAlerts runs only when the POI alerted, because of
						// short-circuiting; a POI that did not alert, or whose decNumAlerts result
						// is non-zero, goes back to the tail, so the queue is served round-robin.
						if (!doAlert || poi.decNumAlerts() != 0) {
							alertQueue.add(poi);
						} 
					}
				}
			}
			catch (Exception ex) {				
				if (!isQuitting()) {
					Log.e("PA", "Exception in alertThread", ex);
				} else {
					Log.d("PA", "Exception in alertThread, normal when quitting");
				}
			}
			
			// alertPOI can sleep for several seconds, so it runs outside the lock and
			// locationUpdated and poisRemoved are not blocked meanwhile.
			if (!isQuitting() && doAlert) {
				try {
					alertPOI(poi);
				} catch (Exception ex) {
					if (!isQuitting())
						Log.e("PA", "Exception in alertThread", ex);
					else {
						Log.d("PA", "Exception in alertThread, normal when quitting");
					}
				} 	
			} 
		}
		
		// Clear reference vars
		alertQueue = null;
		alertArea = null;
		mContext = null;
	}
	
	public synchronized boolean isQuitting() {
		return quitting;
	}
	
	public synchronized void stopThread() {
		quitting = true;
		Log.e("ALERT THREAD","STOP THREAD");
		// The notify wakes a worker that is waiting on an empty queue, so it sees quitting and
		// leaves the loop.
		this.notify();			
	}
	
	public void locationUpdated() {
		ArrayList<POI> pois = POIManager.getInstance().getPOIList();
		
		if (pois == null) {
			Log.d("PA", "POI List is null");
			return;
		} else {
			Utils.logI("[Alert] Poi size is: "+ pois.size());
		}
		
        ArrayList<POI> copyPoiList = null;
        // Copying while holding the list's lock lets the loop below run without holding that lock.
        synchronized (pois) {
        	copyPoiList = new ArrayList<POI>(pois);
        }
        
		if (isQuitting()) return;
		
		for (POI poi : copyPoiList) {
			int ind = indexOf(poi);

			boolean poiTest = POIManager.getInstance().isPoiEnable(poi.getPOITypeIndex());
			boolean areaTest = alertArea.isWithinArea(poi);

			// The non-short-circuit & evaluates both tests; a POI is queued only when its type is
			// enabled, it lies within the area and it is not already queued.
			if (poiTest & areaTest && ind < 0) {
				add(poi);
			}
			// When either test fails, the POI's added state is reset and it is taken out of the
			// queue if present.
			if (!(poiTest & areaTest)) {
				poi.resetAdded();
				if (ind >= 0) {
					remove(poi);
				}
			}			
		}	
    }
	
	public synchronized void poisRemoved(ArrayList<POI> alPOI) {
		if (quitting) return;
		
		Iterator<POI> it = alertQueue.iterator();
		while(it.hasNext()) {
			POI poi = it.next();
			if (alPOI.contains(poi)) {
				it.remove();
			}
		}
	}

	private synchronized void add(POI poi){
		// The alert count comes from the POI's type; a POI whose count is zero is not queued, but
		// the worker is still notified.
		poi.setCondNumAlerts(POIManager.getInstance().getAlertCountByPOITypeIndex(poi.getPOITypeIndex()));
		if (poi.getNumAlerts() != 0) alertQueue.add(poi);
		this.notify();
	}
	
	public synchronized void remove(POI poi) {
		alertQueue.remove(poi);
		poi.setDistance(0); // Reset its distance
		this.notify();
	}
	
	
	private synchronized int indexOf(POI poi) {
		// Returning -1 once quitting starts means locationUpdated neither removes entries nor
		// blocks on them.
		if (quitting || poi == null) return -1;
		return alertQueue.indexOf(poi);
	}
	
	private void alertPOI(POI poi) {
		// mContext is cast to ActivityMain, so the context passed to the constructor must be that
		// activity.
		if (getMyActivity() == null || getMyActivity().isActivityDestroyed()) return;
		Log.i("PA", "Alerting for POI "+poi);
		Log.i("PA", "Distance to poi is: "+poi.getDistance());
		
		int poiIndex = poi.getPOITypeIndex();
		
		// POIs on the manager's deleted list are skipped; the check holds that list's lock.
		ArrayList<POI> deletedList = POIManager.getInstance().getDeletedList();
        synchronized (deletedList) {
			if (deletedList.contains(poi)) return;
        }
		
		if (!POIManager.getInstance().isPoiEnable(poiIndex)) return;

		int whenBelowIndex = POIManager.getInstance().getWhenBelow(poi.getPOITypeIndex());
		
		double lSpeed = alertArea.getSpeed();
		
		Log.d("PA", "alertPOI -> POI type: "+ POI.getPOITypeStr(poi.getPOIType()));
		Log.d("PA", "alertPOI -> whenBelowIndex: "+ whenBelowIndex);
		Log.d("PA", "alertPOI -> lSpeed " + lSpeed);
		
		// Set when the speed is above the selected "when below" limit, which suppresses the alert
		boolean bAlert = false;
		
		// For example, index 2 at speed 90 makes bAlert true and skips all three outputs, while at
		// speed 70 the POI alerts; index 0 or any other value never suppresses.
		switch(whenBelowIndex) {
		case 1: bAlert = lSpeed > 50; break;
		case 2: bAlert = lSpeed > 80; break;
		case 3: bAlert = lSpeed > 100; break;				
		}
		
		if (!bAlert) {
			boolean playedSound = alertAudioForPoi(poi);
			boolean showedView = alertVisualForPoi(poi);
			boolean vibrated = alertVibrateForPoi(poi);

			// The alert is held for SLEEP_DURING_TIME only if some output fired, but
			// stopAlertingPOI runs either way.
			if (playedSound || showedView || vibrated) {
				try {
					Thread.sleep(SLEEP_DURING_TIME);
				} catch (InterruptedException e) {
				}
			}
			stopAlertingPOI(poi);
			
			Log.i("PA", "Stop Alerting for POI "+poi);
			Log.i("PA", "Distance to poi is: "+poi.getDistance());
		}
		try {
			Thread.sleep(SLEEP_AFTER_TIME);
		} catch (InterruptedException e) { 
		}
	}
	
	private boolean alertAudioForPoi(POI poi) {
		if (POIManager.getInstance().isAlertAllSound() && POIManager.getInstance().isAlertSound(poi.getPOITypeIndex()) && !poi.isSilenced()) {
			SoundPlayer.instance.start(poi.getPOITypeIndex(), getContext());
			return true;    						
		}
		
		return false;
	}
	
	private boolean alertVisualForPoi(POI poi) {
		if (POIManager.getInstance().isAlertAllVisual() && POIManager.getInstance().isAlertVisual(poi.getPOITypeIndex())) {
			// No visual alert is shown while the report view is visible, and the method then
			// returns false.
			if (!getMyActivity().isReportPOIViewVisible()) {
				// if "Report POI" is not shown 
				AlertUtil.instance.show(poi.getPOITypeIndex(), poi);
		        return true;
			}
		}	
		
		return false;
	}
	
	private boolean alertVibrateForPoi(POI poi) {
		try {
			if (POIManager.getInstance().isAlertAllVibrate() && POIManager.getInstance().isAlertVibrate(poi.getPOITypeIndex())) {
				final Vibrator v = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
		        v.vibrate(250);
		        if(Looper.getMainLooper()!=null) {
		        	if (Looper.myLooper() == null) Looper.prepare();
		        	// The second 250 ms vibration is posted to the main looper 2 seconds later and
		        	// is skipped if the activity is gone by then.
		        	new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
			    		@Override
			    		public void run() {
			    			if (getMyActivity() == null || getMyActivity().isActivityDestroyed()) return;
			    			v.vibrate(250);
			    		}    		
			        }, 2000);
		        }
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		return false;
	}
	
	private Context getContext() {
        return mContext;
	}
	
    private ActivityMain getMyActivity() {
        return (ActivityMain)getContext();
    }
	
	private void stopAlertingPOI(POI poi) {
		SoundPlayer.instance.stop();
		AlertUtil.instance.hide();
	}
	
}
