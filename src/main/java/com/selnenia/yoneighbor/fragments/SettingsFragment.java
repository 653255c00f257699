/*
 * Loads the signed-in user's profile from the server into myProfile when the view is created and
 * again on every resume, and routes taps on each settings row through onClick to a dialog, another
 * activity or a MainActivity method. Name and mobile-number edits change myProfile in place and
 * post the whole profile through editProfile. On success storeData caches the values in
 * SecurePreferences and, when shouldVerify was set by a mobile-number change, sends a verification
 * code whose dialog reports back through verifySuccess. Logout drops push registration, blanks the
 * stored session values and local chat data, then restarts at the registration screen. The hosting
 * activity must be a MainActivity, since several paths cast to it.
 */
package com.selnenia.yoneighbor.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.dialogs.VerificationDialogFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Conversation;
import com.selnenia.yoneighbor.models.Messages;
import com.selnenia.yoneighbor.models.Notification;
import com.selnenia.yoneighbor.models.User;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.server.VerificationHelper;
import com.selnenia.yoneighbor.ui.ChangePasswordActivity;
import com.selnenia.yoneighbor.ui.EditPhotoActivity;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.ui.RegisterActivity;
import com.selnenia.yoneighbor.utilities.DialogHelper;
import com.selnenia.yoneighbor.utilities.PermissionUtils;
import com.selnenia.yoneighbor.utilities.PushUtils;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

/**
 * Acts as the click listener for every settings row, and as the OnVerifyComplete target handed to
 * the verification dialog so that verifySuccess runs after a code is confirmed.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, VerificationDialogFragment.OnVerifyComplete {
    private LinearLayout root;
    private LinearLayout editPhoto;
    private LinearLayout editName;
    private LinearLayout editMobileNumber;
    private LinearLayout editLocation;
    private LinearLayout inviteFriends;
    private LinearLayout notifications;
    private LinearLayout changePassword;
    private LinearLayout logout;

    /**
     * Stays null until the first successful profile fetch, and every action that needs it checks
     * for that; each later fetch replaces it, while the edit dialogs change it in place before
     * posting.
     */
    private User myProfile;
    /**
     * Holds the client from the latest getMyProfile or editProfile call; onDestroy cancels
     * requests through this instance.
     */
    private MyHttpClient myHttpClient;
    /**
     * Created in onCreateView and shown or hidden only around sending a verification code.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only by a valid mobile-number save; storeData clears it after sending a code, and every
     * editProfile failure callback clears it too.
     */
    private boolean shouldVerify = false;

    /**
     * The arguments bundle is empty; no caller-supplied values are read from it.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called, so the menu is not cleared and the
        // toolbar title is not set.
        setHasOptionsMenu(true);
        // The layout starts behind withLoadingView; showContentView runs when the profile request
        // finishes, whatever its outcome.
        View view = withLoadingView(inflater, R.layout.fragment_settings);

        editPhoto = (LinearLayout) view.findViewById(R.id.edit_photo);
        editName = (LinearLayout) view.findViewById(R.id.edit_name);
        editMobileNumber = (LinearLayout) view.findViewById(R.id.edit_mobile_number);
        editLocation = (LinearLayout) view.findViewById(R.id.edit_location);
        inviteFriends = (LinearLayout) view.findViewById(R.id.invite_friends);
        notifications = (LinearLayout) view.findViewById(R.id.notifications);
        changePassword = (LinearLayout) view.findViewById(R.id.change_password);
        logout = (LinearLayout) view.findViewById(R.id.logout);
        root = (LinearLayout) view.findViewById(R.id.root);

        try {
            // onResume fetches again, so profile changes made in other activities, such as the
            // photo editor, show up on return.
            getMyProfile();
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        editPhoto.setOnClickListener(this);
        editName.setOnClickListener(this);
        editMobileNumber.setOnClickListener(this);
        editLocation.setOnClickListener(this);
        inviteFriends.setOnClickListener(this);
        notifications.setOnClickListener(this);
        notifications.setOnClickListener(this);
        changePassword.setOnClickListener(this);
        logout.setOnClickListener(this);

        // Kept in a field because sendVerificationCode shows and hides it from listener callbacks.
        progressDialog = DialogHelper.initProgressDialog(getActivity(), getString(R.string.loading), false, false);

        // Asks for missing permissions as soon as the screen opens; the result is ignored here and
        // checked again when the photo row is tapped.
        checkPermissions();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fetch runs asynchronously, so myProfile may still be null or stale when the user
        // taps a row.
        try {
            getMyProfile();
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments before inflating the empty menu, so the toolbar
        // shows no actions on this screen.
        if (menu != null)
            menu.clear();
        inflater.inflate(R.menu.menu_empty, menu);
        super.onCreateOptionsMenu(menu, inflater);

        ((MainActivity) getActivity()).changeToolbarName(getResources().getString(R.string.settings_string));
    }

    /**
     * Returns true only when both camera and storage are granted. Otherwise it requests a single
     * permission, camera first, and returns false. For example, with camera granted and storage
     * denied, it requests storage and returns false. The other permission is requested when the
     * grant result comes back.
     */
    private boolean checkPermissions() {

        if ((PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
                (PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)))
            return true;
        else {
            if (!(PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)))
                PermissionUtils.requestPermission(getActivity(), Manifest.permission.CAMERA, getString(R.string.CAMERA), PermissionUtils.REQUEST.REQUEST_CAMERA);
            else if (!(PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                PermissionUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.WRITE_EXTERNAL_STORAGE), PermissionUtils.REQUEST.REQUEST_WRITE_EXTERNAL_STORAGE);

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request covers one permission, so only the first grant result is read.
        switch (requestCode) {
            case PermissionUtils.REQUEST.REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Checking again requests the next missing permission, so a camera grant leads
                    // straight to the storage request.
                    checkPermissions();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.WRITE_EXTERNAL_STORAGE_DENIED), Toast.LENGTH_SHORT).show();
                }
                break;
            case PermissionUtils.REQUEST.REQUEST_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.WRITE_EXTERNAL_STORAGE_DENIED), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.edit_photo:
                // With no profile loaded, tapping does nothing and shows no message.
                if (myProfile != null) {
                    // If a permission is missing, checkPermissions has already asked for it, and
                    // the error message is shown in addition to that request.
                    if (checkPermissions())
                        showEditPhotoDialog();
                    else
                        setError(getString(R.string.error_profile));
                }
                break;

            case R.id.edit_name:
                // Editing needs a loaded profile with a non-empty username, since the dialog is
                // prefilled from it.
                if (myProfile != null && !TextUtils.isEmpty(myProfile.getUsername())) {
                    showEditNameDialog(myProfile.getUsername());
                } else {
                    setError(getString(R.string.error_profile));
                }
                break;

            case R.id.edit_mobile_number:
                // Unlike the other actions, this opens even without a profile, but saving then
                // shows the profile error. An empty value becomes "971" through the field's prefix
                // watcher.
                if (myProfile != null && !TextUtils.isEmpty(myProfile.getUserMobileNumber())) {
                    showEditMobileNumberDialog(myProfile.getUserMobileNumber());
                } else {
                    showEditMobileNumberDialog("");
                }
                break;

            case R.id.edit_location:
                // Location editing is handed to MainActivity with the current profile object.
                if (myProfile != null) {
                    ((MainActivity) getActivity()).editLocation(myProfile);
                } else {
                    setError(getString(R.string.error_profile));
                }
                break;

            case R.id.invite_friends:
                inviteFriends();
                break;

            case R.id.notifications:
                ((MainActivity) getActivity()).getToNotificationSettings();
                break;

            case R.id.change_password:
                startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                break;

            case R.id.logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Inviting is the same as sharing the app.
     */
    private void inviteFriends() {
        shareApp();
    }

    /**
     * Builds a plain-text send intent with a store link derived from this app's package name and
     * hands it to whatever app the system picks.
     */
    public void shareApp() {
        final String appPackageName = getActivity().getPackageName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Check out Yo Neighbor! App at: https://play.google.com/store/apps/details?id=" + appPackageName);
        startActivity(share);
    }

    /**
     * Opens a custom dialog prefilled with the current name. A blank name (after trimming) shows a
     * toast and keeps the dialog open. Otherwise the new name goes into myProfile, the whole
     * profile is posted, and the dialog closes at once without waiting for the server.
     */
    private void showEditNameDialog(String username) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_edit_name);

        final EditText editName = (EditText) dialog.findViewById(R.id.edit_name);
        editName.setText(username);

        TextView save = (TextView) dialog.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = editName.getText().toString().trim();
                if (!TextUtils.isEmpty(newName)) {
                    ((MainActivity) getActivity()).username.setText(myProfile.getUsername());
                    // editProfile reads every field from myProfile, so the new name must be set
                    // before the call.
                    myProfile.setUsername(newName);

                    try {
                        editProfile(myProfile);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    hideKeyboard(dialog);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.empty_username), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Opens the mobile-number dialog. Invalid input shows a toast and keeps the dialog open. A
     * valid number is saved into myProfile and posted with shouldVerify set, so a verification
     * code follows a successful save.
     */
    private void showEditMobileNumberDialog(String mobileNumber) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_edit_mobile_number);

        final EditText editMobileNumber = (EditText) dialog.findViewById(R.id.edit_mobile_number);
        // Keeps the "971" prefix in the field at all times
        editMobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Replacing the text fires this watcher again, but the second pass sees "971" and
                // stops, so there is no loop. Any edit that breaks the prefix drops the whole
                // value: deleting the first character of "971501234567" leaves "71501234567",
                // which becomes "971".
                if (!s.toString().startsWith("971")) {
                    editMobileNumber.setText("971");
                    // Moves the cursor to the end so typing continues after the restored prefix.
                    Selection.setSelection(editMobileNumber.getText(), editMobileNumber.getText().length());
                }
            }
        });
        // Set after the watcher is attached, so an empty initial value, or one without the prefix,
        // is replaced with "971".
        editMobileNumber.setText(mobileNumber);

        TextView save = (TextView) dialog.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not trimmed, so any spaces count toward the length check below.
                String newNumber = editMobileNumber.getText().toString();

                if (!TextUtils.isEmpty(newNumber)) {
                    if (!newNumber.startsWith("971")) {
                        Toast.makeText(getActivity(), getString(R.string.start_with_971), Toast.LENGTH_SHORT).show();
                        return;

                    } else if (newNumber.length() != 12) {
                        Toast.makeText(getActivity(), getString(R.string.incorrect_mobile_number), Toast.LENGTH_SHORT).show();
                        return;

                    } else if (myProfile == null) {
                        // Saving sends the whole profile, so without a loaded one nothing is sent.
                        setError(getString(R.string.error_profile));

                    } else {
                        // Must be set before editProfile, so that storeData sees it when the save
                        // succeeds.
                        shouldVerify = true;
                        myProfile.setUserMobileNumber(newNumber);

                        try {
                            editProfile(myProfile);
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reached after a profile error or after starting the post, so the dialog closes
                // without waiting for the server.
                hideKeyboard(dialog);
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Both buttons open EditPhotoActivity with the profile and a TAKE_PHOTO flag. Only the flag
     * and the request code differ (10 for camera, 12 for upload). The activity is started from the
     * host activity, so the result goes to the host's onActivityResult, not this fragment's.
     */
    private void showEditPhotoDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getResources().getString(R.string.are_you_sure_edit_photo));
        alertDialog.setPositiveButton(getResources().getString(R.string.take_a_photo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent editPhotoIntent = new Intent(getActivity(), EditPhotoActivity.class);
                // Putting a User in an intent extra requires the class to be Serializable or
                // Parcelable.
                editPhotoIntent.putExtra("USER_PROFILE", myProfile);
                editPhotoIntent.putExtra("TAKE_PHOTO", true);
                getActivity().startActivityForResult(editPhotoIntent, 10);

            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.upload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent editPhotoIntent = new Intent(getActivity(), EditPhotoActivity.class);
                editPhotoIntent.putExtra("USER_PROFILE", myProfile);
                editPhotoIntent.putExtra("TAKE_PHOTO", false);
                getActivity().startActivityForResult(editPhotoIntent, 12);
            }
        });

        alertDialog.show();
    }

    /**
     * Only the positive button logs out; the negative button does nothing beyond the automatic
     * dismissal AlertDialog buttons cause.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getResources().getString(R.string.are_you_sure_logout));
        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Push unregistration is attempted only when the pushRegistered flag is non-empty and
     * PushUtils also reports a registration. The request is asynchronous, and the local cleanup
     * below runs without waiting for it.
     */
    private void logout() {
        if (!TextUtils.isEmpty(SecurePreferences.getInstance(getActivity()).getString("pushRegistered"))) {
            if (PushUtils.CheckIfPushRegistered(getActivity())) {
                try {
                    // Must come before the userId value is blanked below, because unregisterPush
                    // reads the stored userId when it builds the request.
                    unregisterPush();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        SecurePreferences.getInstance(getActivity()).put("pushRegistered", "");
        SecurePreferences.getInstance(getActivity()).put("USER_USERNAME", "");
        SecurePreferences.getInstance(getActivity()).put("USER_IMAGE", "");
        SecurePreferences.getInstance(getActivity()).put("USER_TOKEN", "");
        SecurePreferences.getInstance(getActivity()).put("userId", "");

        Intent loginIntent = new Intent(getActivity(), RegisterActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the current activity stack, so Back cannot
        // return to signed-in screens.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Local conversations and messages are deleted before the registration screen starts.
        Conversation.deleteAll();
        Messages.deleteAllMessages();

        startActivity(loginIntent);
    }

    /**
     * Posts a JSON body built from the push id and stored userId. Every outcome is ignored except
     * the coded server failure, which is passed to the base handler.
     */
    private void unregisterPush() throws JSONException, UnsupportedEncodingException {
        MyHttpClient myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.unRegisterUserWithPushID(PushUtils.getPushId(getActivity()), SecurePreferences.getInstance(getActivity()).getString("userId"));
        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json",
                new ServerResponseHandler<Notification>(type) {
                    @Override
                    public void onServerSuccess(Notification data, String message) {

                    }

                    @Override
                    public void onServerFailure(int responseCode, Notification data, String message) {
                        super.onServerFailure(responseCode, data, message);
                    }

                    @Override
                    public void onServerFailure(String message) {
                    }

                    @Override
                    public void onDataError(String message) {
                    }

                    @Override
                    public void onConnectivityError(String message) {
                    }
                });
    }

    /**
     * Passes 0 and an empty string to getUserProfile. On success it replaces myProfile and caches
     * the image URL. Every failure shows its message on the root layout. onFinish reveals the
     * content view on both paths.
     */
    private void getMyProfile() throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        GetRequestModel requestModel = new RequestDataProvider(getActivity()).getUserProfile(0, "");
        Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();
        myHttpClient.get(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<User>(type) {
            @Override
            public void onServerSuccess(final User data, final String message) {
                myProfile = data;
                // Assumes the fragment is still attached, since it calls getActivity() without a
                // null check.
                SecurePreferences.getInstance(getActivity()).put("USER_IMAGE", myProfile.getUserImageUrl());
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
            }

            @Override
            public void onDataError(String message) {
                setError(message);
            }

            @Override
            public void onConnectivityError(String message) {
                setError(message);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }

    /**
     * Posts the mobile number, coordinates, place id, address and username from the given user,
     * with null as the last argument. The response data is ignored. On success the user is cached
     * through storeData. On failure shouldVerify is cleared and the header name is restored from
     * the stored username.
     */
    private void editProfile(final User user) throws UnsupportedEncodingException, JSONException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel requestModel = requestDataProvider.editUserProfile(user.getUserMobileNumber(), user.getLongitude(), user.getLatitude(), user.getPlaceID(), user.getUserAddress(), user.getUsername(), null);

        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();
        myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<Notification>(type) {
            @Override
            public void onServerSuccess(Notification data, String message) {

                // Callbacks can arrive after the fragment detaches; without the null check the
                // preference and header updates would fail on a null activity.
                if (getActivity() != null) {
                    SecurePreferences.getInstance(getActivity()).put("USER_USERNAME", user.getUsername());
                    ((MainActivity) getActivity()).username.setText(user.getUsername());
                    storeData(user);
                }

                // setError is also used to show the server's success message.
                setError(message);
            }

            @Override
            public void onServerFailure(String message) {
                setError(message);
                // A failed save sends no code, and a later name edit must not send one.
                shouldVerify = false;

                if (getActivity() != null)
                    ((MainActivity) getActivity()).username.setText(SecurePreferences.getInstance(getActivity()).getString("USER_USERNAME"));
            }

            @Override
            public void onDataError(String message) {
                setError(message);
                shouldVerify = false;

                if (getActivity() != null)
                    ((MainActivity) getActivity()).username.setText(SecurePreferences.getInstance(getActivity()).getString("USER_USERNAME"));
            }

            @Override
            public void onConnectivityError(String message) {
                setError(message);
                shouldVerify = false;

                if (getActivity() != null)
                    ((MainActivity) getActivity()).username.setText(SecurePreferences.getInstance(getActivity()).getString("USER_USERNAME"));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }

    /**
     * Copies the saved user into SecurePreferences. The token is written only when present, so a
     * response without one leaves the stored token unchanged. Verification is stored as "1" or
     * "0".
     */
    private void storeData(User user) {
        SecurePreferences.getInstance(getActivity()).put("userId", user.getUserID());
        SecurePreferences.getInstance(getActivity()).put("USER_USERNAME", user.getUsername());
        SecurePreferences.getInstance(getActivity()).put("USER_IMAGE", user.getUserImageUrl());
        if (user.getUserToken() != null)
            SecurePreferences.getInstance(getActivity()).put("userToken", user.getUserToken());
        SecurePreferences.getInstance(getActivity()).put("ISVerified", user.isVerified() ? "1" : "0");
        SecurePreferences.getInstance(getActivity()).put("mobileNumber", user.getUserMobileNumber());

        // Only a mobile-number change sets shouldVerify. The flag is cleared after a code is sent
        // or the save fails, so later name edits do not send another one.
        if (!shouldVerify)
            return;

        // Clearing the flag right after sending makes one valid number save send at most one code.
        sendVerificationCode(user);
        shouldVerify = false;
    }

    /**
     * Every message on this screen is anchored to the root layout.
     */
    private void setError(String message) {
        setError(root, message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the fragment is destroyed before onCreateView ran.
        if (myHttpClient != null)
            myHttpClient.cancelAllRequests(true);
    }

    /**
     * Uses the focused view's window token; if nothing in the dialog has focus, the keyboard is
     * left as it is.
     */
    private void hideKeyboard(Dialog dialog) {
        View view = dialog.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void sendVerificationCode(final User user) {
        // The fragment manager is captured now for use inside the asynchronous success callback.
        final FragmentManager manager = getFragmentManager();

        try {
            // The stored user id must be a decimal integer string for parseInt.
            VerificationHelper.sendVerificationCode(getActivity(), user.getUserMobileNumber(), Integer.parseInt(user.getUserID()), new VerificationHelper.SendVerificationListener() {
                @Override
                public void onStart() {
                    // The progress dialog covers the whole send, from onStart until onFinish hides
                    // it.
                    progressDialog.show();
                }

                @Override
                public void sendCodeSuccess() {
                    // Passes this fragment as the completion target, which is how verifySuccess
                    // gets called.
                    VerificationHelper.showVerificationDialog(SettingsFragment.this, manager, 12345, user.getUserMobileNumber());
                }

                @Override
                public void sendCodeFail(String message) {
                    // A send failure only shows a message; shouldVerify is already cleared, so the
                    // code is not resent automatically.
                    setError(message);
                }

                @Override
                public void onFinish() {
                    progressDialog.hide();
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void verifySuccess() {
        // The confirmation is skipped if the fragment is no longer attached, because the builder
        // needs an activity context.
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.thank_you_verify_number))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }
}
