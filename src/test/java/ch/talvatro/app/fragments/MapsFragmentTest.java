/*
 * Tests how MapsActivity shows a synced entry on the map and handles fine location permission.
 * Each test first calls oldTownList, which syncs Old Town's children into the provider so
 * MapsActivity can load the entry. Permission results never reach the activity on their own here,
 * so tests grant or deny and then call onRequestPermissionsResult directly. Location fixes are
 * pushed through the shadow LocationManager and delivered by idling the main looper. map reads
 * back the GoogleMap the fragment's MapView holds.
 */
package ch.talvatro.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import ch.talvatro.app.R;
import ch.talvatro.app.TestSupport;
import ch.talvatro.app.activities.ListViewActivity;
import ch.talvatro.app.activities.MapsActivity;
import ch.talvatro.stubs.PagesServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsFragmentTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private PagesServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPagesServer();
        TestSupport.createProviders();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.resetStatics();
    }

    @Test
    public void streetMapEntryFromTheListShowsItsMarker() throws Exception {
        ListView list = oldTownList();
        // Row 0 is Cathedral Square. Its start intent is read from the application shadow, because
        // oldTownList does not return its activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());

        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        GoogleMap map = map(activity);
        assertEquals("Cathedral Square", activity.getTitle().toString());
        assertEquals(1, map.getMarkers().size());
        assertEquals(activity.getString(R.string.muenster_map_marker_title), map.getMarkers().get(0).getTitle());
        // Cathedral Square's coordinates become both the single marker and the camera target, at
        // zoom level 17.
        assertEquals(new LatLng(51.9625, 7.6256), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(51.9625, 7.6256), map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void entryWithoutCoordinatesGetsNoMarker() throws Exception {
        oldTownList();
        // Entry 5 has no coordinates, so the map gets no marker and the camera is never
        // positioned, leaving getCameraPosition null.
        MapsActivity activity = maps(5).setup().get();
        assertEquals("Market Arcades", activity.getTitle().toString());
        assertTrue(map(activity).getMarkers().isEmpty());
        assertNull(map(activity).getCameraPosition());
    }

    @Test
    public void grantedPermissionFeedsLastFixThenUpdatesIntoTheMap() throws Exception {
        oldTownList();
        MapsActivity activity = maps(7).setup().get();
        // Without the permission, setup itself requests fine location.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FINE, request.requestedPermissions[0]);
        GoogleMap map = map(activity);
        assertFalse(map.isMyLocationEnabled());

        Location last = fix(51.96, 7.62);
        // The last known fix is set before the grant because granting is what reads it into the
        // map.
        locations(activity).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        // Granting at the application shadow makes later permission checks pass; the result
        // callback then runs the grant path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        activity.onRequestPermissionsResult(request.requestCode, new String[]{FINE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());
        assertEquals(last.getLatitude(), map.getMyLocation().getLatitude(), 0);

        Location update = fix(51.97, 7.63);
        locations(activity).simulateLocation(update);
        // Idling the main looper delivers the simulated update to the listener registered after
        // the grant.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(update.getLatitude(), map.getMyLocation().getLatitude(), 0);
        // A grant shows no toast; only a denial does.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionShowsTheToast() throws Exception {
        oldTownList();
        MapsActivity activity = maps(7).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, new String[]{FINE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial the map's my-location layer stays off.
        assertEquals(activity.getString(R.string.permission_location_denied_message), ShadowToast.getTextOfLatestToast());
        assertFalse(map(activity).isMyLocationEnabled());
    }

    @Test
    public void rationaleDialogAsksOnlyOnOk() throws Exception {
        oldTownList();
        // With a rationale required, setup shows an explanation dialog instead of requesting
        // straight away.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        ActivityController<MapsActivity> controller = maps(7).setup();
        MapsActivity activity = controller.get();
        // Cancelling the dialog requests nothing.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Cycling through stop and start shows the dialog again, and OK is what triggers the
        // request.
        controller.pause().stop().start().resume();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void heldPermissionStartsUpdatesOnConnect() throws Exception {
        oldTownList();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        MapsActivity activity = maps(7).setup().get();
        // When the permission is already held, no request is made and location updates start as
        // soon as the map connects.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        GoogleMap map = map(activity);
        assertTrue(map.isMyLocationEnabled());

        Location update = fix(51.97, 7.63);
        locations(activity).simulateLocation(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(update.getLatitude(), map.getMyLocation().getLatitude(), 0);
    }

    /** Syncs the children of "Old Town" (id 4) by opening their list as the app does. */
    private static ListView oldTownList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class)
                .putExtra(ListViewActivity.PARENT_ID_EXTRA_KEY, 4);
        ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.fragment_list_view_list_view);
        // Waiting for child views as well as adapter rows makes sure getChildAt(0) returns a
        // laid-out row.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        return list;
    }

    private static ActivityController<MapsActivity> maps(int entryId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra(MapsActivity.ENTRY_ID_KEY, entryId);
        return Robolectric.buildActivity(MapsActivity.class, intent);
    }

    private static GoogleMap map(MapsActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.fragment_maps_mapview)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static ShadowLocationManager locations(Context context) {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void clickLatestDialog(int button) {
        // The dialog must be showing before a button can be clicked. Idling the looper afterwards
        // runs what the click posted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
