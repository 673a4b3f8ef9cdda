/*
 * Checks the rules under the map's point handling, with no screen running: how POIManager merges
 * downloaded point lists, how far the map may move before it downloads again, how a POI of unknown
 * type alerts, and the GeoUtils geometry of search boxes, distances and radar scale. Every test
 * uses the one POIManager instance that getInstance() returns.
 */
package com.lornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.lornezo.model.GeoLatLng;
import com.lornezo.model.GeoRect;
import com.lornezo.model.POI;
import com.lornezo.model.POIManager;
import com.lornezo.model.POIReminder;
import com.lornezo.utils.GeoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules that the map's download and merge of points rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /**
     * Every helper point has the same position, the same fourth argument of 5 and the same colour,
     * so within a merge only the id tells two of them apart.
     */
    private static POI poi(int id) {
        return new POI(id, 37.77, -122.42, 5, 0, "yellow");
    }

    private static ArrayList<POI> list(POI... pois) {
        return new ArrayList<>(Arrays.asList(pois));
    }

    private static ArrayList<Integer> ids(ArrayList<POI> pois) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (POI poi : pois) ids.add(poi.getID());
        return ids;
    }

    @Test
    public void mergeKeepsCurrentAddsNewDropsDeletedAndKeepsAlerted() {
        POIReminder reminder = new POIReminder(900, 37.77, -122.42, 24, 0, "green");
        ArrayList<POIReminder> reminders = new ArrayList<>(Arrays.asList(reminder));
        // The inputs are the current list (1 and reminder 900), then {1,2,3}, {2,4} and {4}, and
        // the reminder list. The expected order is 1 and 900 first, then 3 and 4, with 2 left out
        // even though it is in both the second and the third list.
        ArrayList<POI> merged = POIManager.getInstance().mergePOIs(list(poi(1), reminder), list(poi(1), poi(2), poi(3)),
                list(poi(2), poi(4)), list(poi(4)), reminders);
        assertEquals(Arrays.asList(1, 900, 3, 4), ids(merged));

        // With all four lists null and no reminders, the merge must return an empty list rather
        // than throw.
        merged = POIManager.getInstance().mergePOIs(null, null, null, null, new ArrayList<>());
        assertTrue(merged.isEmpty());
    }

    @Test
    public void downloadRangeLessTheLargestEnabledAlertRangeWithAFloor() {
        POIManager manager = POIManager.getInstance();
        manager.setDownloadRangeInMiles(1);
        // All twenty slots are set to 100 m, so that slot 3's 500 m alone decides the largest
        // range until it is switched off.
        for (int i = 0; i < 20; i++) manager.setAlertRange(i, 100);
        manager.setAlertRange(3, 500);
        assertEquals(GeoUtils.milesToMeters(1) - 500, manager.getDownloadRangeMinusAlertRange(), 1);
        manager.setPoiEnable(false, 3);
        assertEquals(GeoUtils.milesToMeters(1) - 100, manager.getDownloadRangeMinusAlertRange(), 1);
        // 0.05 miles is about 80.5 m, less than the 100 m alert range, so the expected 30 m is a
        // floor and not a difference.
        manager.setDownloadRangeInMiles(0.05f);
        assertEquals(30, manager.getDownloadRangeMinusAlertRange(), 0.001);
    }

    @Test
    public void unknownTypeAlertsAsTheDefault() {
        POI unknown = new POI(7, 37.77, -122.42, 25, 0, "yellow");
        // A fourth constructor argument of 25 gives type -1, and the icon and name then fall back
        // to the speed trap's.
        assertEquals(-1, unknown.getPOIType());
        assertEquals(R.drawable.ic_speed_trap, unknown.getAlertIcon());
        assertEquals("Speed trap", unknown.getAlertName(RuntimeEnvironment.getApplication().getResources()));
    }

    @Test
    public void boxAndDistance() {
        Location center = new Location("gps");
        center.setLatitude(37.7749);
        center.setLongitude(-122.4194);
        GeoRect box = GeoUtils.buildRect(center, 1000);
        assertEquals(1000, GeoUtils.distance(37.7749, -122.4194, box.getTopLat(), -122.4194), 1);
        assertEquals(1000, GeoUtils.distance(37.7749, -122.4194, box.getBottomLat(), -122.4194), 1);
        assertEquals(1000, GeoUtils.distance(37.7749, -122.4194, 37.7749, box.getRightLng()), 1);
        assertEquals(1000, GeoUtils.distance(37.7749, -122.4194, 37.7749, box.getLeftLng()), 1);
        // At 37.77 degrees a degree of longitude covers fewer metres than a degree of latitude, so
        // the same 1000 m spans more degrees east to west.
        assertTrue(box.getLngDif() > box.getLatDif());

        GeoLatLng east = GeoUtils.destination(new GeoLatLng(37.7749, -122.4194), 90, 5000);
        assertEquals(5000, GeoUtils.distance(new GeoLatLng(37.7749, -122.4194), east), 1);
        assertEquals(67400, GeoUtils.distance(37.7749, -122.4194, 37.3382, -121.8863), 500);

        // The radar's scale: at 60 degrees a metre spans twice the pixels it does at the equator.
        center.setLatitude(60);
        float atSixty = GeoUtils.metersToPixels2(1000, center, 15);
        center.setLatitude(0);
        assertEquals(2 * GeoUtils.metersToPixels2(1000, center, 15), atSixty, 0.01);
    }
}
