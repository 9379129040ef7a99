/*
 * Lets the user pick an address and a map position and returns both to the calling activity. Text
 * in the search field is geocoded on demand; the first result moves the single draggable marker,
 * and taps on a zoomed-in map or a marker drag also change the chosen coordinate. The address,
 * coordinate and zoom fields are shared state: each input path updates them and then re-evaluates
 * whether the decide menu item is enabled. Choosing that item sends the address and coordinate
 * back with RESULT_OK and closes the screen.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class GoogleMapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private Toolbar toolbar;
    private GoogleMap googleMap = null;
    private Marker marker = null;
    private LatLng coordinate = null;
    /**
     * Starting zoom when no coordinate is passed in; replaced by zoomSearched once a position is
     * known.
     */
    private float zoom = 5;
    private float zoomSearched = 15;
    /**
     * Fallback map centre when the intent has no coordinate; the decide rule below treats this
     * exact position as not yet chosen.
     */
    private double defaultLatitude = 34.97694444444445;
    private double defaultLongitude = 138.38305555555556;
    private String address = "";
    private EditText searchField = null;
    /**
     * Null until onPrepareOptionsMenu runs, which can be after the text watcher and intent
     * handling in onCreate have fired.
     */
    private MenuItem menuDecide = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_maps);

        searchField = findViewById(R.id.searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The address to return follows every edit, independently of the coordinate, which
                // changes only through search, taps or drags.
                address = s.toString();
                if (menuDecide != null) {
                    menuDecide.setEnabled(switchEnabledDecesionButton());
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Get the intent
        Intent intent = getIntent();
        if (intent.hasExtra("coordinate")) {
            // Expects a double array of latitude then longitude, the same layout decideClick
            // returns.
            double[] latLng = intent.getDoubleArrayExtra("coordinate");
            double latitude = latLng[0];
            double longitude = latLng[1];
            coordinate = new LatLng(latitude, longitude);
            zoom = zoomSearched;
        } else {
            coordinate = new LatLng(defaultLatitude, defaultLongitude);
        }
        if (intent.hasExtra("address")) {
            address = intent.getStringExtra("address");
            EditText editText = findViewById(R.id.searchField);
            // setText fires the text watcher, which stores the same address again; menuDecide is
            // still null at this point, hence the null guard in the watcher.
            editText.setText(address);
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady, which draws the initial marker.
        mapFragment.getMapAsync(this);

        //setupToolbar
        toolbar = findViewById(R.id.toolbarGoogleMaps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("住所");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_googlemaps, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menuDecide = menu.findItem(R.id.action_googlemaps_decide);
        menuDecide.setEnabled(switchEnabledDecesionButton());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_googlemaps_decide) {
            decideClick();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onSearchClick(View view) {
        // An empty field disables decide and skips the geocoding call.
        if (searchField.getText().toString().equals("")) {
            menuDecide.setEnabled(false);

        } else {
            address = searchField.getText().toString();
            // Geocoding runs as a Bolts task; the continuation is posted on the UI thread so the
            // toast and map calls below run on the main thread.
            Utility.geocodingTask(this, address, 1)
                    .continueWith(new Continuation<List<Address>, Void>() {
                @Override
                public Void then(Task<List<Address>> task) throws Exception {
                    if (task.isFaulted()) {
                        Toast.makeText(getBaseContext(), "住所検索に失敗しました", Toast.LENGTH_LONG).show();
                    } else {
                        List<Address> addressList = task.getResult();
                        // A null or empty result leaves the coordinate, marker and button
                        // unchanged, with no message.
                        if (addressList != null && !addressList.isEmpty()) {
                            Address addr = addressList.get(0);
                            double latitude = addr.getLatitude();
                            double longitude = addr.getLongitude();
                            coordinate = new LatLng(latitude, longitude);
                            // A found address is always shown at zoom 15, whatever the current
                            // zoom.
                            zoom = zoomSearched;
                            camera();
                            menuDecide.setEnabled(switchEnabledDecesionButton());
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    public void decideClick() {
        Intent intent = new Intent();
        intent.putExtra("address", address);
        // Same keys and array layout as the incoming extras, so a caller can pass the result
        // straight back on the next launch.
        intent.putExtra("coordinate", new double[]{coordinate.latitude, coordinate.longitude});
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean switchEnabledDecesionButton() {
        // Enabled only when the search text is non-empty and both latitude and longitude differ
        // from the default centre; for example, a map tap that changes both values enables it once
        // text is present.
        return (!searchField.getText().toString().equals("") && coordinate.latitude != defaultLatitude && coordinate.longitude != defaultLongitude);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Draws the marker at whatever coordinate onCreate set.
        camera();
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (GoogleMapsActivity.this.googleMap != null) {
                    float zoomCurrent = GoogleMapsActivity.this.googleMap.getCameraPosition().zoom;
                    // Taps count only when the map is zoomed in past 10: at the starting zoom of 5
                    // nothing happens, while at 15 the marker moves to the tap and the current
                    // zoom is kept.
                    if (zoomCurrent > 10) {
                        coordinate = latLng;
                        zoom = zoomCurrent;
                        camera();
                        menuDecide.setEnabled(switchEnabledDecesionButton());
                    }
                }
            }
        });
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }
            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Dragging updates only the coordinate; the camera stays where it is.
                coordinate = marker.getPosition();
                menuDecide.setEnabled(switchEnabledDecesionButton());
            }
            @Override
            public void onMarkerDragStart(Marker marker) {
            }
        });
    }

    private void camera() {
        // Relies on googleMap having been set by onMapReady. The old marker is removed before the
        // new one is added, so at most one marker exists.
        if (coordinate != null) {
            MarkerOptions markerOptions = new MarkerOptions().snippet("").position(coordinate);
            markerOptions.draggable(true);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, zoom));
            if (marker != null) {
                marker.remove();
            }
            marker = googleMap.addMarker(markerOptions);
        }
    }
}
