/*
 * Lets the user change the address and coordinates of the User passed in through the arguments,
 * then sends the change to the server. onCreateView fills the address field from the profile and
 * keeps any stored latitude and longitude. Tapping the address opens the map screen, and
 * onActivityResult copies the picked place, address and coordinates into fields. Tapping done, or
 * pressing Go on the keyboard, checks that the address is not empty, copies the non-empty fields
 * into the profile and posts it through editProfile. On success the values go into
 * SecurePreferences, and once the request finishes the screen backs out.
 */
package com.selnenia.yoneighbor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Notification;
import com.selnenia.yoneighbor.models.User;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.ui.MapActivityNew;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

public class EditLocationFragment extends BaseFragment implements View.OnClickListener {

    private EditText country, address;
    private TextView done;
    /**
     * One request code serves both the map screen and the autocomplete screen, so onActivityResult
     * tells them apart by result code and not by request code.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private User myProfile;
    /**
     * Working copies of the picked location. Latitude and longitude start from the profile, a pick
     * in onActivityResult overwrites them, and checkNoEmptyFields copies them into the profile.
     */
    private String countrySt, addressSt, latitudeSt, longitudeSt, placeID;
    private MyHttpClient myHttpClient;
    private RelativeLayout root;

    /**
     * The profile travels as a Parcelable under "USER_PROFILE", which onCreateView reads back, so
     * the fragment needs this argument to work.
     */
    public static EditLocationFragment newInstance(User myProfile) {
        EditLocationFragment fragment = new EditLocationFragment();
        Bundle args = new Bundle();
        args.putParcelable("USER_PROFILE", myProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // withLoadingView inflates the layout through the base class, and showContentView at the
        // end of this method shows the content once the fields are set up.
        View view = withLoadingView(inflater, R.layout.activity_edit_location);

        country = (EditText) view.findViewById(R.id.country);
        address = (EditText) view.findViewById(R.id.address);
        done = (TextView) view.findViewById(R.id.done);
        root = (RelativeLayout) view.findViewById(R.id.root);
        myProfile = getArguments().getParcelable("USER_PROFILE");

        // Pressing Go on the keyboard acts like tapping done; returning false leaves the editor
        // free to handle the action as usual as well.
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onClick(done);
                }
                return false;
            }
        });

        if (myProfile != null) {
            address.setText(myProfile.getUserAddress());
        } else {
            address.setText("");
        }
        done.setOnClickListener(this);
        // Tapping the address field opens the map picker, through onClick.
        address.setOnClickListener(this);

        // The coordinates are seeded only when the profile has a latitude; the longitude is copied
        // along with it without a check of its own.
        if (!TextUtils.isEmpty(myProfile.getLatitude())) {
            latitudeSt = myProfile.getLatitude();
            longitudeSt = myProfile.getLongitude();
        }

        showContentView();
        return view;
    }


    @Override
    public void onDetach() {
        // Puts the settings title back in the host toolbar when this screen leaves; the cast
        // expects the host to be MainActivity.
        if (getActivity() != null)
            ((MainActivity) getActivity()).changeToolbarName(getString(R.string.settings_string));
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.address:
                openMapActivity();
                break;
            case R.id.done:
                checkNoEmptyFields();
                break;
        }
    }

    /**
     * Writes only non-empty values into the profile, so a stored place ID or coordinate is never
     * blanked. For example, if the user only retypes the address, placeID is still null and the
     * profile keeps its old place ID while its address changes. An empty address posts nothing and
     * shows the required-field error instead.
     */
    private void checkNoEmptyFields() {
        countrySt = country.getText().toString();
        addressSt = address.getText().toString();
        if (!TextUtils.isEmpty(addressSt)) {
            try {
                if (!TextUtils.isEmpty(placeID)) {
                    myProfile.setPlaceID(placeID);
                }
                if (!TextUtils.isEmpty(latitudeSt)) {
                    myProfile.setLatitude(latitudeSt);
                }
                if (!TextUtils.isEmpty(longitudeSt)) {
                    myProfile.setLongitude(longitudeSt);
                }
                if (!TextUtils.isEmpty(addressSt)) {
                    myProfile.setUserAddress(addressSt);
                }
                editProfile(myProfile);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            setError(getResources().getString(R.string.fill_the_required_field));
        }
    }

    /**
     * Opens a full-screen Places autocomplete limited to address results in country code "AE". A
     * repairable Play Services problem shows the library's error dialog, and an unavailable
     * service shows a toast with the error text.
     */
    private void openPlaceAutoCompleteActivity() {
        try {
            AutocompleteFilter filter = new AutocompleteFilter.Builder()
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS)
                    .setCountry("AE")
                    .build();
            Intent intent = new PlaceAutocomplete.IntentBuilder
                    (PlaceAutocomplete.MODE_FULLSCREEN)
                    .setFilter(filter)
                    .build(getActivity());
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), e
                    .getConnectionStatusCode(), PLACE_AUTOCOMPLETE_REQUEST_CODE).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates that Google Play Services is not available and the problem is not easily resolvable.
            String message = "Google Play Services is not available: " + GoogleApiAvailability
                    .getInstance().getErrorString(e.errorCode);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Centres the map on the current coordinates when a latitude is known and opens it without
     * coordinates otherwise. Double.valueOf parses the stored text, so "25.2" becomes 25.2, and it
     * expects the longitude to be set whenever the latitude is.
     */
    private void openMapActivity() {
        Intent intent;
        if (!TextUtils.isEmpty(latitudeSt)) {
            intent = MapActivityNew.newIntent(getActivity(), Double.valueOf(latitudeSt), Double.valueOf(longitudeSt));
        } else {
            intent = MapActivityNew.newIntent(getActivity());

        }
        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
    }

    /**
     * RESULT_OK is read as a Place from autocomplete and fills the place ID, address and
     * coordinates. COORDS_RESULT_CODE comes from the map screen; it fills the address text and the
     * coordinates but leaves placeID alone, and a missing coordinate defaults to 0 and is stored
     * as "0.0". Any other result, such as a cancel, changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(getActivity(), data);
                placeID = place.getId();
                address.setText(place.getName());
                addressSt = String.valueOf(place.getName());
                latitudeSt = String.valueOf(place.getLatLng().latitude);
                longitudeSt = String.valueOf(place.getLatLng().longitude);
            } else if (resultCode == MapActivityNew.COORDS_RESULT_CODE) {
                // Result returned by the map screen
                address.setText(data.getExtras().getString(MapActivityNew.EXTRA_COORDS));
                latitudeSt = String.valueOf(data.getExtras().getDouble(MapActivityNew.EXTRA_LATITUDE, 0));
                longitudeSt = String.valueOf(data.getExtras().getDouble(MapActivityNew.EXTRA_LONGITUDE, 0));
            }
        }
    }

    /**
     * Shows the message anchored on the root layout, through the base class.
     */
    private void setError(String msg) {
        setError(root, msg);
    }


    /**
     * Builds the edit request from the profile's getters, so it carries the values that
     * checkNoEmptyFields just copied in, with null as the last argument. The reply is parsed as
     * ServerResponse<Notification>, and each of the three error callbacks shows its message.
     */
    private void editProfile(final User myProfile) throws UnsupportedEncodingException, JSONException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel requestModel = requestDataProvider.editUserProfile(myProfile.getUserMobileNumber(), myProfile.getLongitude(), myProfile.getLatitude(), myProfile.getPlaceID(), myProfile.getUserAddress(), myProfile.getUsername(), null);

        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();

        myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<Notification>(type) {

            @Override
            public void onConnectivityError(String message) {
                setError(message);
            }

            @Override
            public void onDataError(String message) {
                setError(message);
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
            }

            @Override
            public void onServerSuccess(Notification data, String message) {
                // The server's message is shown on success too.
                setError(message);
                // Stores the fragment's own fields and not the profile's, so they can differ:
                // after a map-only pick, placeID is still whatever autocomplete last set, or null.
                SecurePreferences.getInstance(getActivity()).put("PlaceId", placeID);
                SecurePreferences.getInstance(getActivity()).put("address", addressSt);
                SecurePreferences.getInstance(getActivity()).put("latitude", latitudeSt);
                SecurePreferences.getInstance(getActivity()).put("longitude", longitudeSt);

                // The response can arrive after the fragment has been detached, so the activity is
                // checked before the username is saved and shown.
                if (getActivity() != null) {
                    SecurePreferences.getInstance(getActivity()).put("USER_USERNAME", myProfile.getUsername());
                    ((MainActivity) getActivity()).username.setText(myProfile.getUsername());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                showContentView();
            }
        });
    }
}
