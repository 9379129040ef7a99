/*
 * Tests for two map screens. The access map is built from a coordinate and a title. The address
 * picker starts from an address and an optional coordinate, moves its single pin by search, tap or
 * drag, and returns address and coordinate from 決定. The search test puts the one place it expects
 * to find into GeocoderService.PLACES. The package-level helpers let a test open a picker, wait
 * for its map, drive the listeners the app set on it, and read back the result intent.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

/**
 * The map screens: AccessMapActivity as DetailActivity's "map:" link opens it, and GoogleMapsActivity as the post
 * editors start it for an address ("address", and "coordinate" once one is known) and read back from 決定.
 */
public class MapTest extends AppTest {
    /**
     * Latitude then longitude, the shape the "coordinate" extra takes.
     */
    static final double[] SHIZUOKA = {34.9756, 138.3828};

    @Test
    public void accessMapShowsTheTitledMarkerOfTheDetail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccessMapActivity.class)
                .putExtra("coordinate", SHIZUOKA).putExtra("title", "秋の住宅見学会");
        AccessMapActivity activity = Robolectric.buildActivity(AccessMapActivity.class, intent).setup().get();

        GoogleMap map = map(activity, R.id.accessMap);

        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("秋の住宅見学会", marker.getTitle());
        assertEquals(new LatLng(SHIZUOKA[0], SHIZUOKA[1]), marker.getPosition());
        assertEquals(new LatLng(SHIZUOKA[0], SHIZUOKA[1]), map.getCameraPosition().target);
        // A known coordinate opens at street zoom 15.
        assertEquals(15, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void searchedAddressIsGeocodedAndReturned() {
        Address found = new Address(Locale.JAPAN);
        found.setLatitude(35.0116);
        found.setLongitude(138.4862);
        // The query text is the key that the later search must use.
        GeocoderService.PLACES.put("静岡市清水区", Collections.singletonList(found));
        // A new post has no address text and no coordinate yet.
        GoogleMapsActivity activity = picker("", null);
        GoogleMap map = map(activity, R.id.map);
        LatLng start = map.getMarkers().get(0).getPosition();
        // With no coordinate the screen opens on a zoom 5 overview and keeps 決定 disabled until a
        // point is chosen.
        assertEquals(5, map.getCameraPosition().zoom, 0);
        assertFalse(decideButton(activity).isEnabled());

        // On the overview (zoom 5) a tap does not place the pin.
        map.getOnMapClickListener().onMapClick(new LatLng(35.5, 138.7));
        assertEquals(start, map.getMarkers().get(0).getPosition());

        // A place the Geocoder does not know leaves the pin where it was.
        EditText searchField = activity.findViewById(R.id.searchField);
        searchField.setText("どこにもない町");
        tap(activity, "検索");
        // The condition is already true; per its label, the call gives the posted search answer a
        // chance to arrive before the checks.
        waitUntil("the answer on the main looper", () -> true);
        assertNull("no failure toast", ShadowToast.getLatestToast());
        assertEquals(1, map.getMarkers().size());
        assertEquals(start, map.getMarkers().get(0).getPosition());
        assertFalse(decideButton(activity).isEnabled());

        searchField.setText("静岡市清水区");
        tap(activity, "検索");
        // Polls until the pin leaves its start, since the answer arrives after the tap.
        waitUntil("the searched place", () -> !start.equals(map.getMarkers().get(0).getPosition()));

        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(35.0116, 138.4862), map.getMarkers().get(0).getPosition());
        // A found place zooms in to 15.
        assertEquals(15, map.getCameraPosition().zoom, 0);
        Intent result = decide(activity);
        // The returned address is the searched text.
        assertEquals("静岡市清水区", result.getStringExtra("address"));
        assertArrayEquals(new double[]{35.0116, 138.4862}, result.getDoubleArrayExtra("coordinate"), 0);
    }

    @Test
    public void tappedOrDraggedPinIsReturned() {
        GoogleMapsActivity tapped = picker("静岡市葵区", SHIZUOKA);
        GoogleMap map = map(tapped, R.id.map);
        assertEquals(15, map.getCameraPosition().zoom, 0);

        // At zoom 15, unlike the overview, a tap moves the pin.
        map.getOnMapClickListener().onMapClick(new LatLng(34.98, 138.39));

        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(34.98, 138.39), map.getMarkers().get(0).getPosition());
        Intent result = decide(tapped);
        // Only the pin moved, so the address passed in comes back unchanged.
        assertEquals("静岡市葵区", result.getStringExtra("address"));
        assertArrayEquals(new double[]{34.98, 138.39}, result.getDoubleArrayExtra("coordinate"), 0);

        GoogleMapsActivity dragged = picker("静岡市葵区", SHIZUOKA);
        GoogleMap draggedMap = map(dragged, R.id.map);
        Marker pin = draggedMap.getMarkers().get(0);
        assertTrue(pin.isDraggable());
        // Start, move, drag and end are called in the order a real drag delivers them.
        draggedMap.getOnMarkerDragListener().onMarkerDragStart(pin);
        pin.setPosition(new LatLng(34.99, 138.41));
        draggedMap.getOnMarkerDragListener().onMarkerDrag(pin);
        draggedMap.getOnMarkerDragListener().onMarkerDragEnd(pin);

        assertArrayEquals(new double[]{34.99, 138.41}, decide(dragged).getDoubleArrayExtra("coordinate"), 0);
    }

    /** GoogleMapsActivity started with the extras the post editors send. */
    static GoogleMapsActivity picker(String address, double[] coordinate) {
        // The address is always sent, even when empty; the coordinate is added only when given, so
        // the screen can see it is absent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleMapsActivity.class)
                .putExtra("address", address);
        if (coordinate != null) {
            intent.putExtra("coordinate", coordinate);
        }
        GoogleMapsActivity activity = Robolectric.buildActivity(GoogleMapsActivity.class, intent).setup().get();
        // 決定 is a toolbar menu item, so setup is not finished until it is found.
        waitUntil("the 決定 button", () -> findText(activity.getWindow().getDecorView(), "決定", true) != null);
        return activity;
    }

    /** The map the screen's fragment handed to the app, once the app has drawn its marker on it. */
    static GoogleMap map(AppCompatActivity activity, int fragmentId) {
        // One-element array, because the callback cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId))
                .getMapAsync(ready -> map[0] = ready);
        // Also waits for a marker, so callers see the pin the app has already placed.
        waitUntil("the map", () -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    static MenuItem decideButton(GoogleMapsActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbarGoogleMaps)).getMenu()
                .findItem(R.id.action_googlemaps_decide);
    }

    /** Taps 決定, which must be enabled, and returns what the screen gave back. */
    static Intent decide(GoogleMapsActivity activity) {
        // 決定 must be enabled; the tap must finish the screen with RESULT_OK, and the result intent
        // is returned.
        assertTrue(decideButton(activity).isEnabled());
        tap(activity, "決定");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
