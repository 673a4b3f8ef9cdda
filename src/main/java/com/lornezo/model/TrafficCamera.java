/*
 * Represents one traffic camera with fixed location data and an image fetched on demand.
 * checkImageRefresh starts a TrafficCameraImageDownload thread when no download is running and the
 * image is missing or stale. loadImageComplete decodes a downloaded stream into the image and
 * clears the loading flag. The image, loading flag and download time are shared across threads, so
 * they are read and written under the instance lock. Listeners learn of updates through the
 * optional loadCompleteEvent.
 */
package com.lornezo.model;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.lornezo.interfaces.WiFiDisconnectedListener;
import com.lornezo.threads.TrafficCameraImageDownload;

import java.io.InputStream;

public class TrafficCamera {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final String title;
    /**
     * Refresh period in milliseconds, since checkImageRefresh adds it to System.currentTimeMillis
     * values.
     */
    private final int refresh;
    private final String imageURL;
    private boolean loading;
    private BitmapDrawable image;
    private long imageDownloadTime;
    private ObservableEvent loadCompleteEvent;
    private WiFiDisconnectedListener wifiDisconnectedListener;

    public TrafficCamera(String id, double latitude, double longitude, String title,
                         int refresh, String imageURL, WiFiDisconnectedListener wifiDisconnectedListener) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.refresh = refresh;
        this.imageURL = imageURL;
        this.wifiDisconnectedListener = wifiDisconnectedListener;
    }

    public void setLoadCompleteEvent(ObservableEvent evt) {
        loadCompleteEvent = evt;
    }


    public String getTitle() {
        return (title == null) ? "" : title;
    }

    public synchronized BitmapDrawable getImage() {
        return image;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof TrafficCamera)) {
            return false;
        }
        TrafficCamera other = (TrafficCamera) o;
        // Equality depends only on id: two cameras with null ids are equal, and location, title
        // and image are ignored.
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        return String.format("#%s at (%.6f, %.6f): %s (%d, %s)", this.id,
                this.latitude, this.longitude, this.title,
                this.refresh, this.imageURL);
    }

    public synchronized void checkImageRefresh() {
        long now = System.currentTimeMillis();
        // A download starts only when none is in flight and either no image exists or the refresh
        // period has passed. For example, with refresh 60000 and a last start at 1000, a new
        // download starts only once now exceeds 61000. The time recorded is the start of the
        // download, not its end.
        if (!this.loading && (this.image == null || this.imageDownloadTime + this.refresh < now)) {
            this.loading = true;
            this.imageDownloadTime = now;
            System.out.println("is live camera traffic enabled:" + TrafficCameraManager.getInstance().isLiveTrafficCameraEnable());
            new TrafficCameraImageDownload(this, this.imageURL, wifiDisconnectedListener).start();
        }
        // With a single camera shown, the event is not fired here
        if (this.loadCompleteEvent != null && TrafficCameraManager.getInstance().getCameraMaxNr() == 1) {
            System.out.println("loadComplete");
        } else if (this.loadCompleteEvent != null) {
            System.out.println("loadComplete");
            this.loadCompleteEvent.fire(this);
        }
    }

    public void loadImageComplete(InputStream data) {
        Log.d("PA", "Load Image Complete");
        synchronized (this) {

            try {
                System.out.println("DATA IMAGE = " + data);
                this.image = new BitmapDrawable(data);
                System.out.println("DATA IMAGE = " + data);
                data.close();
            } catch (Exception e) {
                Log.e("PA", "Error loading camera image for " + this);
                this.image = null;

            } catch (OutOfMemoryError err) {
                System.gc();
                Log.e("PA", "Out of memory error for " + this);
                this.image = null;
            }
            // Cleared after both success and failure; after a failure the image is null, so the
            // next checkImageRefresh retries at once.
            this.loading = false;
        }
        // Fired on the thread that delivered the stream, after leaving the lock.
        if (this.loadCompleteEvent != null) {
            this.loadCompleteEvent.fire(this);

        }
    }
}
