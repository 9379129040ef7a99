/*
 * Shows one location on a Google map with a titled marker. onCreate copies a coordinate pair and a
 * title from the launching intent into fields, then asks the map fragment for its map
 * asynchronously. onMapReady later reads those fields to centre the camera and place the marker.
 * Without the extras the fields keep their defaults: latitude and longitude 0.0 and an empty
 * title.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class AccessMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    private double latitude;
    private double longitude;
    /**
     * The zoom level used when centring; nothing in this class changes it.
     */
    private float zoom = 15;
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_map);

        // インテントにセットされたコーディネート情報をフィールドにセット
        Intent intent = getIntent();
        if(intent.hasExtra("coordinate") == true){
            // The array is read as latitude at index 0 and longitude at index 1.
            double[] coordinate = intent.getDoubleArrayExtra("coordinate");
            latitude = coordinate[0];
            longitude = coordinate[1];
        }

        // インテントにセットされたタイトル情報をフィールドにセット
        if(intent.hasExtra("title") == true){
            title = intent.getStringExtra("title");
        }

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.accessMap);
        // The fields are already filled at this point, because onMapReady reads them once the map
        // is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {

        LatLng position = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        MarkerOptions markerOptions = new MarkerOptions();
        // The marker sits on the same position the camera centres on, with an empty snippet.
        markerOptions.title(title)
                .snippet("")
                .position(position);
        map.addMarker(markerOptions);
    }
}
