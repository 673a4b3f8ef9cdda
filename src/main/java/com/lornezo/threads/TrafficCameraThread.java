package com.lornezo.threads;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.interfaces.CameraListListener;
import com.lornezo.model.ObservableEvent;
import com.lornezo.model.TrafficCamera;
import com.lornezo.model.TrafficCameraManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Traffic Camera view and download thread
 */
public class TrafficCameraThread extends Thread implements Observer, CameraListListener {

	/** Are we quitting? */
	private boolean quitting;

	/** ImageView into which to place images */
	private ImageView imageView;
	private ImageView imageViewAux;

	/** TextView in which to put the camera title */
	private TextView imageTitleView;

	/** Camera image */
	private BitmapDrawable image = null;

	/** Event handler for load complete events */
	private final ObservableEvent loadCompleteEvent = new ObservableEvent();

	/** Collections of all cameras */
	private ArrayList<TrafficCamera> cameras;

	/** Currently active camera */
	private TrafficCamera currentCamera;

	/** Camera that is currently being displayed by the view */
	private TrafficCamera cameraInView;

	/** Is the camera thread currently paused */
	private boolean paused;

	/**
	 * These are instance constants, not static; they are compared against slideDirection, which
	 * nextCamera/prevCamera and the animation callbacks read.
	 */
	public final int CAMERA_SLIDE_DIRECTION_LEFT = 0;
	public final int CAMERA_SLIDE_DIRECTION_RIGHT = 1;
	
	private int slideDirection = CAMERA_SLIDE_DIRECTION_LEFT;
	
	private Animation slideLeftOut, slideLeftIn, slideRightOut, slideRightIn;

	/**
	 * Creates a new TrafficCameraThread for the specified views
	 * @param imageView The imageView to place images in
	 * @param imageViewAux The imageView used to slide in new images
	 * @param imageTitleView The camera title view
	 */
	public TrafficCameraThread(ImageView imageView, ImageView imageViewAux, TextView imageTitleView) {
		super();
		this.imageView = imageView;
		this.imageViewAux = imageViewAux;
		this.imageTitleView = imageTitleView;
		cameras = new ArrayList<TrafficCamera>();
		
		slideLeftOut = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.slide_left_out);
		slideLeftIn = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.slide_left);
		
		slideRightOut = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.slide_right_out);
		slideRightIn = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.slide_right);
		
		loadCompleteEvent.addObserver(this);
		setName("TrafficCameraThread");
		start();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only redraws when the finished load belongs to the camera that is current at that
		// moment. Loads for cameras that were preloaded or skipped are ignored.
		if (observable == loadCompleteEvent) {
			synchronized(this) {
				TrafficCamera camera = currentCamera;
				if (camera != null && camera.equals(data)) {
					updateView();
				}
			}
		}
	}

	/**
	 * Has this thread been told to quit?
	 * @return true if we should quit
	 */
	public synchronized boolean isQuitting() {
		return quitting;
	}

	/**
	 * Stops the thread
	 */
	public synchronized void stopThread() {
		quitting = true;
		notify();
	}

	/**
	 * Processes to the next camera, if a next one is available
	 */
	private void nextCamera() {
		TrafficCamera oldCamera = null;		// reference to old camera
		int oldCameraIndex = -1;			// index in the list for the current camera
		int maxIndex = 0;					// max legal index in the list

		// bail if camera list is null
		ArrayList<TrafficCamera> cameraList = cameras;
		// A local copy is taken because cleanup() or the end of run() may set cameras to null at
		// any time.
		if (cameraList == null) return;

		// save current as old camera
		oldCamera = currentCamera;

		synchronized (cameraList) {
			// do nothing while paused
			if (paused) {
				return;
			}

			// Use try-catch so a failure here does not stop the thread
			try {
				maxIndex = cameras.size();
				if(maxIndex == 0) { // no cameras in list
					currentCamera = null;
					return;
				}
				// find old camera in list
				for(int i = 0; i < maxIndex; ++i) {
					// If oldCamera is null or is no longer in the list, oldCameraIndex stays -1
					// and the next step picks index 0.
					if(cameras.get(i).equals(oldCamera)) {
						oldCameraIndex = i;
						break;
					}
				}


				// set current camera to next legal index
				currentCamera = cameras.get((oldCameraIndex+1) % maxIndex);

				// refresh the current camera and preload the one after it
				currentCamera.checkImageRefresh();
				// Example with 5 cameras and old index 3: the current camera becomes index 4, and
				// index 0 is preloaded.
				cameras.get((oldCameraIndex + 2) % maxIndex).checkImageRefresh();


			} catch (Exception e) {
				Log.e(LorneZoApp.TAG,"TrafficCameraThread.nextCamera()",e);
			}
		}
	}

	/**
	 * Processes to the previous camera, if one is available
	 */
	private void prevCamera() {
		TrafficCamera oldCamera = null;		// reference to old camera
		int oldCameraIndex = -1;			// index in the list for the current camera
		int maxIndex = 0;					// max legal index in the list
		
		// bail if camera list is null
		ArrayList<TrafficCamera> cameraList = cameras;
		if (cameraList == null) return;
		
		// save current as old camera
		oldCamera = currentCamera;
		
		synchronized (cameraList) {
			// do nothing while paused
			if (paused) {
				return;
			}
		
			// Use try-catch so a failure here does not stop the thread
			try {
				maxIndex = cameras.size();
				if(maxIndex == 0) { // no cameras in list
					currentCamera = null;
					return;
				}
				
				// find old camera in list
				for(int i = 0; i < maxIndex; ++i) {
					if(cameras.get(i).equals(oldCamera)) {
						oldCameraIndex = i;
						break;
					}
				}
				
			
				// set current camera to previous legal index
				if (oldCameraIndex > 0) {
					currentCamera = cameras.get((oldCameraIndex-1) % maxIndex);
				} else {
					// If the old camera is first or not found, the view wraps to the last camera.
					// (maxIndex-1) % maxIndex is just maxIndex-1.
					currentCamera = cameras.get((maxIndex-1) % maxIndex);
				}

				// refresh the current camera and preload the one before it
				currentCamera.checkImageRefresh();
				if (oldCameraIndex > 1) {
					cameras.get((oldCameraIndex-2) % maxIndex).checkImageRefresh();
				} else {
					// From index 1 the current camera is the first, so the last comes next; otherwise
					// the current camera is the last and the one before it comes next. With one
					// camera, (1-2) % 1 is 0.
					cameras.get((oldCameraIndex == 1 ? maxIndex-1 : maxIndex-2) % maxIndex).checkImageRefresh();
				}

			} catch (Exception e) {
				Log.e(LorneZoApp.TAG,"TrafficCameraThread.previousCamera()",e);
			}
		}	
	}

	/**
	 * Updates the image
	 */
	private void updateView() {
		// The current camera is captured now, since currentCamera can change before the posted
		// runnable runs on the UI thread.
		final TrafficCamera newCamera = currentCamera;
		ImageView view = imageView;
		if (view != null) {
			view.post(new Runnable() {
				public void run() {
					try {
						if (newCamera == null) {
							throw new Exception("Empty camera list");
						}

						// Skips the animation when the same camera is chosen again, for example
						// when the list holds a single camera.
						if(newCamera.equals(cameraInView)) {
							return; // already showing
						}
						synchronized (newCamera) {
							// A null image leaves the view unchanged; the load-complete event of
							// this camera draws it later.
							image = newCamera.getImage();
							System.out.println("image=" +image);
							if(image != null) {
								cameraInView = newCamera;
								if(slideDirection == CAMERA_SLIDE_DIRECTION_LEFT){
									slideLeftIn.setAnimationListener(new AnimationListener() {

										public void onAnimationStart(Animation animation) {}

										public void onAnimationRepeat(Animation animation) {}

										/**
										 * On image slide-in animation end, show the title
										 */
										public void onAnimationEnd(Animation animation) {
											try {
												imageTitleView.setVisibility(View.VISIBLE);
												imageTitleView.setText(newCamera.getTitle());
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
								
								if( slideDirection ==  CAMERA_SLIDE_DIRECTION_LEFT){
								// 1. Slide out the image to the left:
								slideLeftOut.setAnimationListener(new AnimationListener() {

									public void onAnimationStart(Animation animation) {}
									
									public void onAnimationRepeat(Animation animation) {}
									
									/**
									 * On image slide animation end:
									 * ---> 1. set image in it's place
									 * ---> 2. Show Title
									 */
									public void onAnimationEnd(Animation animation) {
										try {
											imageView.setImageDrawable(image);
											imageTitleView.setVisibility(View.VISIBLE);
											imageTitleView.setText(newCamera.getTitle());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								}
								else{
									
									slideRightIn.setAnimationListener(new AnimationListener() {

										public void onAnimationStart(Animation animation) {}

										public void onAnimationRepeat(Animation animation) {}

										/**
										 * On image slide-in animation end, show the title
										 */
										public void onAnimationEnd(Animation animation) {
											try {
												imageTitleView.setVisibility(View.VISIBLE);
												imageTitleView.setText(newCamera.getTitle());
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									
									// 1. Slide out the image to the right:
									slideRightOut.setAnimationListener(new AnimationListener() {

										public void onAnimationStart(Animation animation) {}
										
										public void onAnimationRepeat(Animation animation) {}
										
										/**
										 * On image slide animation end:
										 * ---> 1. set image in it's place
										 * ---> 2. Show Title
										 * ---> 3. Reset slide direction to left
										 */
										public void onAnimationEnd(Animation animation) {
											try {
												imageView.setImageDrawable(image);
												imageTitleView.setVisibility(View.VISIBLE);
												imageTitleView.setText(newCamera.getTitle());
												// After a right slide, the direction returns to
												// left, so a single prevCamera step is followed by
												// forward play.
												slideDirection = CAMERA_SLIDE_DIRECTION_LEFT;
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}

								if (TrafficCameraManager.getInstance().isLiveTrafficCameraEnable()) {

									// Show the images
									imageView.setVisibility(View.VISIBLE);
									imageViewAux.setVisibility(View.VISIBLE);
									imageTitleView.setVisibility(View.VISIBLE);
									

									if(slideDirection ==  CAMERA_SLIDE_DIRECTION_LEFT){
										// 1. Slide out the image to the left:
										
										imageView.startAnimation(slideLeftOut);
										// 2. Slide new image:
										imageViewAux.setImageDrawable(image);
										imageViewAux.startAnimation(slideLeftIn);
									}
									else{
										// 1. Slide out the image to the right:
										
										imageView.startAnimation(slideRightOut);
										// 2. Slide new image:
										imageViewAux.setImageDrawable(image);
										imageViewAux.startAnimation(slideRightIn);
									}
								}
								else {
									imageView.setVisibility(View.INVISIBLE);
									imageViewAux.setVisibility(View.INVISIBLE);
									imageTitleView.setVisibility(View.INVISIBLE);
									
								}
								
							}
						}
					} catch (Exception e) {
						// hide the title
						try {
							// the views may already have been cleared
							if (imageTitleView != null) {
								imageTitleView.setVisibility(View.INVISIBLE);
							}
						} catch(Exception f) {
							// prevent a crash here no matter what
						}
					}
				}
			});
		}



		
	}


	@Override
	public void run() {
		currentCamera = null;
		while(!isQuitting()) {
			try {
				// go into wait state if the camera list is empty
				synchronized (this) {
					// Blocks with no timeout until newCameraListDownloaded, resumeThread or
					// stopThread calls notify.
					if(cameras.isEmpty()) {
						currentCamera = null;
						try {
							wait();
						} catch(InterruptedException ie) {}
					}
				}

				if(!isQuitting()) {
					if(slideDirection == CAMERA_SLIDE_DIRECTION_LEFT){
						nextCamera();
					}
					else{
						prevCamera();
					}
				}
			} catch (Exception e) {
				if(!isQuitting()) {
					Log.e(LorneZoApp.TAG,"Exception in TrafficCameraThread",e);
				} else {
					Log.d(LorneZoApp.TAG,"Exception in TrafficCameraThread, normal when quitting");
				}
			}

			// if quitting exit out without waiting
			if (isQuitting()) break;

			// wait the camera interval before moving on (allows user to see the image)
			synchronized(this) {
				try {
					// getCameraInterval() is in seconds, so 5 becomes 5000 ms. Any notify() cuts
					// the wait short and moves to the next camera early.
					wait(TrafficCameraManager.getInstance().getCameraInterval()*1000);
				} catch (InterruptedException e) {
				} catch (Exception e) {
					Log.e(LorneZoApp.TAG, "Exception while sleeping between cameras", e);
				}
			}
		}
		// clear references
		imageView = null;
		imageViewAux = null;
		imageTitleView = null;
		currentCamera = null;
		cameraInView = null;
		cameras = null;
	}

	@Override
	public void newCameraListDownloaded(ArrayList<TrafficCamera> list) {
		// Cameras removed from the list are collected here.
		ArrayList<TrafficCamera> deleteList = new ArrayList<TrafficCamera>();
		ArrayList<TrafficCamera> cameraList = cameras;
		
		// exit if nothing is assigned (normal if list is empty)
		if(list == null || list.size() == 0) {
			Log.e("-==-=-=-=-=-= PA", "New cameras is NULL");
			if(imageView != null) {
				Log.e("-==-=-=-=-=-= PA", "New cameras is NULL 2222 ");
				imageView.post(new Runnable() {
					public void run() { 
						}
				});
			}
			return;
		} else if(cameraList == null) {
			return; // exit, cameras have been removed
		}

		// remove links to old cameras
		synchronized (cameraList) {
			final Iterator<TrafficCamera> e = cameras.iterator();
			while(e.hasNext()) {
				TrafficCamera c = e.next();
				// indexOf relies on TrafficCamera.equals, so a camera already shown keeps its
				// place and its loaded image. Its new copy is dropped from list.
				int index = list.indexOf(c);
				
				// delete
				if(index < 0) {
					deleteList.add(c);
					e.remove();
				} else {
					// remove from new list
					list.remove(index);
				}
			}
			if (cameras != null && list != null) {
				// Only cameras not seen before are appended, after the ones already present.
				cameras.addAll(list); // add new cameras to end of list
			}
		}

		// After the loop above, list holds only the newly added cameras. Those are the only ones
		// that get the load-complete hook.
		for (TrafficCamera addCamera : list) {
			addCamera.setLoadCompleteEvent(loadCompleteEvent);
		}

		// notify thread
		synchronized(this) {
			notify();
		}
	}

	/**
	 * Clears memory so that the garbagecollector knows this no longer uses anything
	 */
	public synchronized void cleanup() {
		imageView = null;
		imageViewAux = null;
		imageTitleView = null;
		currentCamera = null;
		cameraInView = null;
		cameras = null;
		image = null;
	}

	/**
	 * Pauses the thread
	 */
	public synchronized void pauseThread() {
		// Only nextCamera/prevCamera check this flag, so the timer keeps running while paused and
		// only the step is skipped.
		paused = true;
	}

	/**
	 * Resumes playing the thread
	 */
	public synchronized void resumeThread() {
		paused = false;
		notify();
	}

	public int getSlideDirection() {
		return slideDirection;
	}

	public void setSlideDirection(int slideDirection) {
		this.slideDirection = slideDirection;
	}
	
	 
	
}
