/*
 * Lets the user change the address on their profile by picking a place from a fullscreen Places
 * autocomplete limited to addresses in AE, then saves it to the server. The User arrives as a
 * parcelable extra; tapping the address field opens the picker, and onActivityResult stores the
 * chosen place's ID, name and coordinates in fields. Tapping Done validates the address text,
 * copies the picked values into the profile, and posts the edit; the screen closes on an HTTP
 * success with a JSON body, while errors and the server's message are shown as toasts.
 */
package com.selnenia.yoneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.Notification;
import com.selnenia.yoneighbor.models.User;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class EditLocationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Profile passed in the intent; null when the extra is missing, which blocks saving.
     */
    private User myProfile;
    private TextView done;
    private EditText country, address;
    private RelativeLayout root;
    /**
     * Set from the last autocomplete pick; they stay null until a place is chosen on this screen.
     */
    private String placeID, addressSt, latitudeSt, longitudeSt;
    /**
     * Request code used both for the picker activity and for the Play Services error dialog, so
     * onActivityResult recognises results from either.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private MyHttpClient myHttpClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);
        country = (EditText) findViewById(R.id.country);
        address = (EditText) findViewById(R.id.address);
        done = (TextView) findViewById(R.id.done);
        root = (RelativeLayout) findViewById(R.id.root);

        // Without a profile the address starts empty, and Done later shows the profile error
        // instead of saving.
        myProfile = getIntent().getParcelableExtra("USER_PROFILE");
        if (myProfile != null)
            address.setText(myProfile.getUserAddress());
        else
            address.setText("");

        done.setOnClickListener(this);
        // The address field opens the picker on tap instead of being typed into directly.
        address.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                checkNoEmptyFields();
                break;
            case R.id.address:
                openPlaceAutoCompleteActivity();
                break;
        }
    }

    /**
     * The address text is checked, and a profile is needed to save. Place ID, latitude and
     * longitude come from the last autocomplete pick; until a place is picked on this screen the
     * profile keeps its own.
     */
    private void checkNoEmptyFields() {
        // The field text is read again here, so whatever the field shows, picked or edited, is
        // what gets sent.
        addressSt = address.getText().toString();
        if (TextUtils.isEmpty(addressSt))
            setError(getResources().getString(R.string.fill_the_required_field));
        else if (myProfile == null)
            setError(getResources().getString(R.string.error_profile));
        else {
            try {
                if (!TextUtils.isEmpty(placeID))
                    myProfile.setPlaceID(placeID);
                if (!TextUtils.isEmpty(latitudeSt))
                    myProfile.setLatitude(latitudeSt);
                if (!TextUtils.isEmpty(longitudeSt))
                    myProfile.setLongitude(longitudeSt);
                // The address is always taken from the field, even when the coordinates and place
                // ID were left as the profile's own.
                myProfile.setUserAddress(addressSt);
                editProfile(myProfile);
            } catch (JSONException | UnsupportedEncodingException e) {
                // A request build failure is only logged; the user sees no message and the screen
                // stays open.
                e.printStackTrace();
            }
        }
    }

    private void openPlaceAutoCompleteActivity() {
        try {
            // Suggestions are limited to addresses in the AE region.
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS).setCountry("AE").build();
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).setFilter(typeFilter)
                            .build(EditLocationActivity.this);
            // The result comes back through onActivityResult with this request code.
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            // A repairable Play Services problem shows the system dialog that can update or enable
            // it.
            GoogleApiAvailability.getInstance().getErrorDialog(EditLocationActivity.this, e.getConnectionStatusCode(),
                    PLACE_AUTOCOMPLETE_REQUEST_CODE).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // When Play Services is missing entirely, only a toast explains why the picker did not
            // open.
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);
            Toast.makeText(EditLocationActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A picked place fills the address field with its name and stores its ID and
                // coordinates for the next save.
                Place place = PlaceAutocomplete.getPlace(this, data);
                placeID = place.getId();
                address.setText(place.getName());
                addressSt = String.valueOf(place.getName());
                // Coordinates are kept as text, for example latitude 25.2 becomes "25.2", matching
                // the string setters on User.
                latitudeSt = String.valueOf(place.getLatLng().latitude);
                longitudeSt = String.valueOf(place.getLatLng().longitude);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(this, data);
            }
        }
    }

    private void setError(String error) {
        Toast.makeText(EditLocationActivity.this, error, Toast.LENGTH_LONG).show();
    }

    private void editProfile(User myProfile) throws JSONException, UnsupportedEncodingException {
        // A new client is made for each save, and the field keeps the latest one.
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(EditLocationActivity.this);
        GetRequestModel requestModel = requestDataProvider.editUserProfile(
                myProfile.getUserMobileNumber(),
                myProfile.getLongitude(),
                myProfile.getLatitude(),
                myProfile.getPlaceID(),
                myProfile.getUserAddress(),
                myProfile.getUsername(),
                null
        );

        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();
        // Posts the request's params, the same way ProfileHelper.updateProfile sends this edit.
        myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<Notification>(type) {
            @Override
            public void onConnectivityError(String massage) {
                setError(massage);
            }

            @Override
            public void onDataError(String massage) {
                setError(massage);
            }

            @Override
            public void onServerFailure(String massage) {
                setError(massage);
            }

            @Override
            public void onServerSuccess(Notification reply, String massage) {
                // On a server-level success the server's message is shown as a toast.
                setError(massage);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                finish();
            }
        });
    }
}
