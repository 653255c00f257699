/*
 * Lets the user pick a point on a map and hands it back to the calling screen as a result.
 * onCreate reads optional starting coordinates from the intent. setupMap then asks the map
 * fragment for its map asynchronously, and once the map is ready it centres either on those
 * coordinates or on the location held by LocationUtilities. Every placement goes through
 * panToCoords, which replaces the single draggable marker and records its position in
 * markerLatitude and markerLongitude; the submit button later returns that stored position.
 * Tapping the address field opens a full-screen place search, and a successful search result is
 * passed straight back to the caller instead.
 */
package com.selnenia.yoneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.utilities.LocationUtilities;
import com.selnenia.yoneighbor.widget.BaseActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The type Map activity.
 */
public class MapActivityNew extends BaseActivity implements View.OnClickListener {
    /**
     * The constant EXTRA_LATITUDE.
     */
    public static final String EXTRA_LATITUDE = "extra_latitude";
    /**
     * The constant EXTRA_LONGITUDE.
     */
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    /**
     * The constant COORDS_RESULT_CODE.
     */
    public static final int COORDS_RESULT_CODE = 123123;
    /**
     * The constant EXTRA_COORDS.
     */
    public static final String EXTRA_COORDS = "coords";

    private Toolbar toolbar;
    private TextView tvSubmit;
    private EditText etAddress;
    private ImageView ivMyLocation;
    private TextView tvToolbartitle;
    private SupportMapFragment mapFragment;

    /**
     * Stays null until onMapReady fires, and panToCoords does nothing before then, so a tap on the
     * location button that early has no effect.
     */
    private GoogleMap map = null;
    /**
     * Set on the first placement; panToCoords uses it only as a flag that the map already holds a
     * marker that must be cleared.
     */
    private MarkerOptions markerOptions;
    private Marker currentMarker;

    /**
     * Request code for the place search. onActivityResult matches on it, and the Play Services
     * repair dialog reuses it.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;

    /**
     * A value of -1 means no point is chosen yet. returnCoordinates and onMapReady test only the
     * latitude against it, so a real latitude of exactly -1 is treated as unset.
     */
    private double markerLatitude = -1;
    private double markerLongitude = -1;

    /**
     * New intent.
     *
     * @param packageContext the package context
     * @return the intent
     */
    public static Intent newIntent(Context packageContext) {
        // Starts the picker with no preset point, so the map falls back to the current location
        // once it is ready.
        return new Intent(packageContext, MapActivityNew.class);
    }

    /**
     * New intent intent.
     *
     * @param packageContext the package context
     * @param latitude       the latitude
     * @param longitude      the longitude
     * @return the intent
     */
    public static Intent newIntent(Context packageContext, double latitude, double longitude) {
        // Presets the marker; onCreate reads both values only when the latitude key is present.
        return new Intent(packageContext, MapActivityNew.class)
                .putExtra(EXTRA_LATITUDE, latitude)
                .putExtra(EXTRA_LONGITUDE, longitude);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply custom fonts to the views
        // inflated in this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        tvSubmit = (TextView) findViewById(R.id.tvSubmit);
        tvSubmit.setOnClickListener(this);
        etAddress = (EditText) findViewById(R.id.etAddress);
        etAddress.setOnClickListener(this);
        ivMyLocation = (ImageView) findViewById(R.id.ivMyLocation);
        ivMyLocation.setOnClickListener(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvToolbartitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvToolbartitle.setText(R.string.app_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Extras are absent when the activity is started through the one-argument newIntent, and
        // the -1 defaults then stay in place.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_LATITUDE)) {
            markerLatitude = extras.getDouble(EXTRA_LATITUDE);
            markerLongitude = extras.getDouble(EXTRA_LONGITUDE);
        }

        // Must run after setContentView, or the map fragment declared in the layout cannot be
        // found.
        setupMap();
        showContentView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow finishes without setting a result, so the caller receives
                // the default cancelled result.
                MapActivityNew.this.finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    private void openPlaceAutoCompleteActivity() {
        try {
            // Limits suggestions to addresses in the country with code AE.
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS)
                    .setCountry("AE")
                    .build();
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                            .setFilter(typeFilter)
                            .build(getActivity());
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            // A repairable failure shows the Play Services dialog that lets the user update or
            // enable the services.
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(getActivity(), e.getConnectionStatusCode(), PLACE_AUTOCOMPLETE_REQUEST_CODE).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // When the services cannot be used at all, a short toast explains why and no search
            // opens.
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.etAddress:
                openPlaceAutoCompleteActivity();
                break;
            case R.id.ivMyLocation:
                getCurrentLocation();
                break;
            case R.id.tvSubmit:
                returnCoordinates();
                break;
        }
    }

    private void returnCoordinates() {
        // Submit does nothing until a point exists, whether it was preset, taken from the current
        // location, or set by dragging the marker.
        if (markerLatitude != -1) {
            // For example, latitude 25.2 and longitude 55.3 give the string "25.2 - 55.3".
            String coords = markerLatitude + " - " + markerLongitude;
            Intent data = new Intent();
            data.putExtra(EXTRA_COORDS, coords);
            data.putExtra(EXTRA_LATITUDE, markerLatitude);
            data.putExtra(EXTRA_LONGITUDE, markerLongitude);
            // Uses COORDS_RESULT_CODE rather than RESULT_OK, so callers must compare the result
            // code against that value.
            setResult(COORDS_RESULT_CODE, data);
            finish();
        }
    }

    private void setupMap() {
        // Prevents the fragment lookup and the map callback from being registered twice.
        if (mapFragment == null) {

            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            if (mapFragment != null) {

                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;

                        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                            @Override
                            public void onMarkerDragStart(Marker marker) {

                            }

                            @Override
                            public void onMarkerDrag(Marker marker) {

                            }

                            @Override
                            public void onMarkerDragEnd(Marker marker) {
                                // The dropped position is fed back through panToCoords so the
                                // stored coordinates follow the drag. Zoom is false here, which
                                // keeps the user's current zoom level.
                                double latitude = marker.getPosition().latitude;
                                double longitude = marker.getPosition().longitude;

                                panToCoords(latitude, longitude, false);
                            }
                        });

                        // The preset point wins; otherwise the map tries the current location, and
                        // if that is unknown it stays without a marker.
                        if (markerLatitude != -1) {
                            panToCoords(markerLatitude, markerLongitude, true);
                        } else {
                            getCurrentLocation();
                        }
                    }
                });
            }
        }
    }

    private void getCurrentLocation() {
        // A value of -1 from LocationUtilities for either coordinate is taken to mean no location,
        // and in that case nothing changes.
        if (LocationUtilities.getLatitude() != -1 && LocationUtilities.getLongitude() != -1) {
            double latitude = LocationUtilities.getLatitude();
            double longitude = LocationUtilities.getLongitude();

            panToCoords(latitude, longitude, true);
        }
    }

    private void panToCoords(double latitude, double longitude, boolean zoom) {
        if (map != null) {
            LatLng coords = new LatLng(latitude, longitude);

            // The coordinates are stored together with the marker, so the submit button returns
            // exactly where the marker sits.
            markerLatitude = latitude;
            markerLongitude = longitude;

            // Clearing the whole map removes the previous marker, which keeps at most one marker
            // on screen.
            if (markerOptions != null) {
                map.clear();
            }
            markerOptions = new MarkerOptions();
            markerOptions.position(coords);
            markerOptions.draggable(true);
            currentMarker = map.addMarker(markerOptions);
            // The camera jumps to the point first. When zoom is requested, zoom level 15 is then
            // animated over 1000 ms.
            CameraUpdate camera = CameraUpdateFactory.newLatLng(coords);
            map.moveCamera(camera);
            if (zoom) {
                CameraUpdate zoomCamera = CameraUpdateFactory.zoomTo(15);
                map.animateCamera(zoomCamera, 1000, null);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful place pick shows its name in the address field, then finishes with
        // RESULT_OK and the unchanged autocomplete data without moving the marker. A cancelled
        // search leaves the picker open.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = (PlaceAutocomplete.getPlace(getActivity(), data));
                etAddress.setText(place.getName());
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
