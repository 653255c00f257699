/*
 * Collects sign-up details in a form, checks them in the app, and once the user accepts a terms
 * dialog, posts them to the server and shows the server's reply in a dialog. onCreateView binds
 * the fields and wires the listeners: the address field opens a map screen, and the email,
 * confirmation and mobile watchers set a match or mismatch icon at the right of a field. Pressing
 * register, or Go on the address keyboard, runs checkNoEmptyFields, which copies the inputs into
 * String fields that the terms dialog's OK handler later passes to signUp. onActivityResult fills
 * the address text and the latitude, longitude and place ID fields that signUp also reads. A
 * delayed runnable closes the success dialog, and onDestroy cancels pending requests and that
 * delayed close.
 */
package com.selnenia.yoneighbor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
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

/**
 * Extends BaseFragment for withLoadingView, showLoadingView, showContentView and setError(View,
 * String), and implements OnClickListener so one onClick serves both the register button and the
 * address field.
 */
@SuppressWarnings({"deprecation", "UnusedAssignment"})
public class SignUpFragment extends BaseFragment implements View.OnClickListener {

    private EditText username;
    private EditText email;
    private EditText country;
    private EditText emailConfirm;
    private EditText password;
    private EditText mobile;
    private EditText address;

    // checkNoEmptyFields fills these snapshots when register is pressed, and the OK button sends
    // them later, so edits made after that press are not sent.
    private String usernameSt;
    private String emailSt;
    private String emailConfirmSt;
    private String passwordSt;
    private String mobileSt;
    private String countrySt;
    private String addressSt;
    // Coordinates are kept as text and are set only in onActivityResult, so they are null until a
    // place or map result arrives.
    private String latitude;
    private String longitude;
    private String placeID;

    private TextView register;

    private MyHttpClient myHttpClient;

    private Spinner spinnerCountryCode;


    // A no-argument Handler binds to the looper of the thread that creates it, so runnable runs on
    // that thread.
    private Handler handler = new Handler();

    private Dialog accountVerifiedDialog;

    // Dismisses the success dialog, which also fires that dialog's dismiss listener.
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (accountVerifiedDialog != null) accountVerifiedDialog.dismiss();
        }
    };

    private ArrayAdapter<String> spinnerAdapter;
    private Spinner spinnerMobileCodes;
    private RelativeLayout root;
    // The place autocomplete and map screens share this request code, so onActivityResult tells
    // their results apart by result code.
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated through withLoadingView, which pairs with showLoadingView and showContentView,
        // used later in this class.
        View view = withLoadingView(inflater, R.layout.fragment_sign_up);

        // root is the view that setError reports messages against.
        root = (RelativeLayout) view.findViewById(R.id.root);

        username = (EditText) view.findViewById(R.id.username);
        email = (EditText) view.findViewById(R.id.email);
        emailConfirm = (EditText) view.findViewById(R.id.email_confirm);
        password = (EditText) view.findViewById(R.id.password);
        mobile = (EditText) view.findViewById(R.id.mobile);
        country = (EditText) view.findViewById(R.id.country);
        address = (EditText) view.findViewById(R.id.address);
        register = (TextView) view.findViewById(R.id.register);

        spinnerCountryCode = (Spinner) view.findViewById(R.id.spinnerCountryCode);
        // The country code spinner is filled and then disabled, so it only shows its selected
        // entry, while the mobile code spinner stays selectable and its choice goes into mobileSt.
        displayCountryCodeSpinner();
        spinnerMobileCodes = (Spinner) view.findViewById(R.id.mobile_codes);
        displaySpinner();

        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the keyboard submits the form as though register had been tapped, and
                // returning false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onClick(register);
                }
                return false;
            }
        });

        // Both a click and gaining focus open the map screen, whose result writes the address
        // text.
        address.setOnClickListener(this);
        address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    openMapActivity();
                }
            }
        });

        // Check Email Matching
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon changes only when the confirmation already holds text, so typing the
                // first email does not flag a mismatch against an empty confirmation. Both email
                // watchers put the icon on emailConfirm, whichever field changed.
                if (!TextUtils.isEmpty(emailConfirm.getText().toString())) {
                    if (s.toString().equals(emailConfirm.getText().toString())) {
                        // setCompoundDrawables draws nothing unless the drawable has bounds, so
                        // they are set to its intrinsic size first.
                        Drawable x = getResources().getDrawable(R.drawable.passwords_match);
                        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
                        emailConfirm.setCompoundDrawables(null, null, x, null);
                    } else {
                        Drawable x = getResources().getDrawable(R.drawable.passwords_dont_match);
                        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
                        emailConfirm.setCompoundDrawables(null, null, x, null);
                    }
                }
            }
        });


        // Turning off long-press and returning false from onCreateActionMode keeps the copy/paste
        // bar from appearing, so the confirmation has to be typed.
        emailConfirm.setLongClickable(false);
        /* Disable Copy - Pasting on Email confirmation*/
        emailConfirm.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        emailConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the email watcher, comparing against email only when email holds text.
                if (!TextUtils.isEmpty(email.getText().toString()))
                    if (s.toString().equals(email.getText().toString())) {
                        Drawable x = getResources().getDrawable(R.drawable.passwords_match);
                        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
                        emailConfirm.setCompoundDrawables(null, null, x, null);
                    } else {
                        Drawable x = getResources().getDrawable(R.drawable.passwords_dont_match);
                        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
                        emailConfirm.setCompoundDrawables(null, null, x, null);
                    }
            }
        });


        register.setOnClickListener(this);

        showContentView();

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The mobile icon shows a match only at exactly 7 characters, so 6 or 8 show the
                // mismatch icon. This is separate from the length check done on submit.
                if (!TextUtils.isEmpty(mobile.getText().toString())) {
                    if (s.length() == 7) {
                        Drawable x = getResources().getDrawable(R.drawable.passwords_match);
                        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
                        mobile.setCompoundDrawables(null, null, x, null);
                    } else {
                        Drawable x = getResources().getDrawable(R.drawable.passwords_dont_match);
                        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
                        mobile.setCompoundDrawables(null, null, x, null);
                    }

                }
            }
        });
        return view;
    }

    private void displayCountryCodeSpinner() {
        ArrayAdapter<String> adapterCountryCode = new ArrayAdapter<>(getActivity(), R.layout.mobile_codes_dropdown,
                getResources().getStringArray(R.array.country_codes));
        adapterCountryCode.setDropDownViewResource(R.layout.mobile_codes_dropdown);

        // Disabled and not clickable, so the user cannot change the country code entry.
        spinnerCountryCode.setEnabled(false);
        spinnerCountryCode.setClickable(false);

        spinnerCountryCode.setAdapter(adapterCountryCode);
    }

    // Fills the mobile code spinner from the mobile_codes array; checkNoEmptyFields reads its
    // selected item.
    private void displaySpinner() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.mobile_codes_dropdown,
                getResources().getStringArray(R.array.mobile_codes));

        adapter.setDropDownViewResource(R.layout.mobile_codes_dropdown);

        spinnerMobileCodes.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, and any other id does nothing.
        switch (v.getId()) {
            case R.id.register:
                checkNoEmptyFields();
                break;
            case R.id.address:
                openMapActivity();
                break;
        }
    }

    // Reads every field and then checks, in order: required fields non-empty, password at least 6
    // characters, email equal to its confirmation, and, if a mobile number was typed, the composed
    // number exactly 12 characters. Each failure shows one message and stops, and the terms dialog
    // opens only when every check passes.
    private void checkNoEmptyFields() {
        usernameSt = username.getText().toString();
        emailSt = email.getText().toString();
        emailConfirmSt = emailConfirm.getText().toString();
        passwordSt = password.getText().toString();
        // mobileSt joins the prefix string, the selected code and the typed digits, so it is never
        // empty; that is why the mobile check below tests the raw field instead. For example, if
        // prefix and code come to 5 characters, a 7-digit number gives 12 and passes.
        mobileSt = getResources().getString(R.string.prefix) + spinnerMobileCodes.getSelectedItem().toString() + mobile.getText().toString();
        countrySt = country.getText().toString();
        addressSt = address.getText().toString();

        // The mobile number is optional, so it is not part of this emptiness check.
        if (!TextUtils.isEmpty(usernameSt) && !TextUtils.isEmpty(emailSt) && !TextUtils.isEmpty(passwordSt) && !TextUtils.isEmpty(countrySt) && !TextUtils.isEmpty(addressSt) && !TextUtils.isEmpty(emailConfirmSt)) {
            if (passwordSt.length() < 6) {
                setError(getResources().getString(R.string.six_minimumum));
                // Only the password check moves focus to the failing field.
                password.requestFocus();
            } else if (!emailSt.equals(emailConfirmSt)) {
                setError(getResources().getString(R.string.email_not_matching));
            } else if ((!TextUtils.isEmpty(mobile.getText().toString())) && (mobileSt.length() != 12)) {
                setError(getString(R.string.incorrect_mobile_number));
            } else {
                showTermsDialog();
            }
        } else {
            setError(getResources().getString(R.string.fill_all_missing_fields));
        }
    }

    private void showTermsDialog() {
        // The dialog is a local that the OK handler captures so it can dismiss the dialog once
        // signUp returns.
        final Dialog termsDialog = new Dialog(getActivity());
        termsDialog.setContentView(R.layout.dialog_terms_conditions);

        TextView terms = (TextView) termsDialog.findViewById(R.id.terms_link);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms link opens the URL from resources in whatever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                String url = getString(R.string.terms_and_condition_url);
                browserIntent.setData(Uri.parse(url));
                getActivity().startActivity(browserIntent);
            }
        });


        TextView ok = (TextView) termsDialog.findViewById(R.id.ok_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // The 4 is sent as the country argument. latitude and longitude stay null
                    // unless a place or map result set them, placeID unless a place result did.
                    // The dialog closes only if signUp did
                    // not throw; on an exception it stays open.
                    signUp(usernameSt, emailSt, passwordSt, mobileSt, 4, longitude, latitude, placeID, addressSt);
                    termsDialog.dismiss();
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        termsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        termsDialog.show();
    }

    /**
     * Shows the Account Verified Dialog
     */
    private void showAccountVerfiedDialog(String title) {
        // Kept in a field so runnable can dismiss it, and a later call replaces the reference.
        accountVerifiedDialog = new Dialog(getActivity());
        accountVerifiedDialog.setContentView(R.layout.dialog_verify_email);
        accountVerifiedDialog.setCanceledOnTouchOutside(true);
        // Any dismissal, whether by the timer, a tap outside or back, performs a click on the host
        // activity's sign_in_button view.
        accountVerifiedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                TextView signInBtn = (TextView) getActivity().findViewById(R.id.sign_in_button);
                signInBtn.performClick();
            }
        });
        TextView titleTextView = (TextView) accountVerifiedDialog.findViewById(R.id.text_view);
        titleTextView.setText(title);
        accountVerifiedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        accountVerifiedDialog.show();

        // Closes the dialog after 4000 ms, and onDestroy removes this callback if the fragment is
        // destroyed first.
        handler.postDelayed(runnable, 4000);
    }

    /**
     * Launches the Place Autocomplete Activity
     */
    private void openPlaceAutoCompleteActivity() {

        try {
            // Limits suggestions to addresses in the given country code, and the chosen place
            // comes back to onActivityResult under the shared request code.
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS)
                    .setCountry("AE")
                    .build();
            // Full-screen autocomplete mode
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                            .setFilter(typeFilter)
                            .build(getActivity());
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            // A repairable Play Services problem shows the library's error dialog, while an
            // unavailable service only shows a toast.
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), e.getConnectionStatusCode(), PLACE_AUTOCOMPLETE_REQUEST_CODE).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Launches the Map Activity
     */

    private void openMapActivity() {
        // The map screen answers with COORDS_RESULT_CODE and puts the address text and coordinates
        // in extras.
        Intent intent = MapActivityNew.newIntent(getActivity());
        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
    }


    /**
     * Handles the result from the PLACE_AUTOCOMPLETE_REQUEST_CODE
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the place result sets placeID. The map result fills the address text from its
        // "coords" extra and the position from its latitude and longitude extras.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            // RESULT_OK is read as a place autocomplete result, so the map screen's answers are
            // recognised only by COORDS_RESULT_CODE.
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(getActivity(), data);
                placeID = place.getId();
                address.setText(place.getName());

                // Latitude
                latitude = String.valueOf(place.getLatLng().latitude);

                //Longitude
                longitude = String.valueOf(place.getLatLng().longitude);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(getActivity(), data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
            } else if (resultCode == MapActivityNew.COORDS_RESULT_CODE) {
                // Result returned by the map activity
                address.setText(data.getExtras().getString(MapActivityNew.EXTRA_COORDS));
                // Missing extras fall back to 0, so a map result without coordinates gives "0.0"
                // for both.
                latitude = String.valueOf(data.getExtras().getDouble(MapActivityNew.EXTRA_LATITUDE, 0));
                longitude = String.valueOf(data.getExtras().getDouble(MapActivityNew.EXTRA_LONGITUDE, 0));
            }
        }
    }

    private void setError(String error) {
        // Shows the message through BaseFragment's setError against the root layout.
        setError(root, error);
    }

    // Switches to the loading view, builds the request through RequestDataProvider and posts its
    // entity as JSON. The reply is parsed as ServerResponse<Integer>. Each call creates a new
    // client and stores it in the field that onDestroy cancels.
    private void signUp(String username, String email, String password, String mobile, int country, String longitude, String latitude, String placeID, String address) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.signUp(username, email, password, mobile, country, longitude,
                latitude, placeID, address);
        // An anonymous TypeToken subclass keeps the generic type at runtime, so the handler can
        // read the Integer payload.
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        // Each error callback shows its message through setError, and onFinish returns to the form
        // view whatever the outcome.
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {

            @Override
            public void onConnectivityError(String errorMessage) {
                setError(errorMessage);
            }

            @Override
            public void onDataError(String errorMessage) {
                setError(errorMessage);
            }

            @Override
            public void onServerFailure(String errorMessage) {
                setError(errorMessage);
            }

            @Override
            public void onServerFailure(int errorCode, Integer responseData, String message) {
                super.onServerFailure(errorCode, responseData, message);
                setError(message);
            }

            @Override
            public void onServerSuccess(Integer response, String message) {
                // A success with null data shows no dialog; the user only sees the form return in
                // onFinish.
                if (response != null) {
                    showAccountVerfiedDialog(message);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with true stops requests still in flight, and removing the runnable drops any
        // pending dialog close.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }

    }
}
