/*
 * Hosts the sign-in and sign-up screens, swapping one fragment into frame_layout as the two tab
 * buttons are tapped, and starts on sign-in. During creation it also asks for phone-state
 * permission, which gates enabling push through PushController, and asks for fine location through
 * Dexter. A layout listener hides the top banner while the soft keyboard covers enough of the
 * screen. The close button tries to unregister the device from push on the server, blanks the
 * stored session values, deletes local conversations and messages, and then starts this screen and
 * the main screen with their tasks cleared.
 */
package com.selnenia.yoneighbor.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.PushController;
import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.fragments.SignInFragment;
import com.selnenia.yoneighbor.fragments.SignUpFragment;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Conversation;
import com.selnenia.yoneighbor.models.Messages;
import com.selnenia.yoneighbor.models.Notification;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.utilities.PermissionUtils;
import com.selnenia.yoneighbor.utilities.PushUtils;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The type Register activity.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent key for the flag that isRedirect reads and passes on to SignInFragment.
     */
    public static final String EXTRA_REDIRECT = "EXTRA_REDIRECT";
    public static final int REQUEST_CODE_LOCATION_PERMISSION = 1337;

    private ImageView close;
    private TextView signIn;
    private TextView signUp;
    private ImageView topBanner;
    private FrameLayout frameLayout;

    /**
     * New intent intent.
     *
     * @param packageContext the package context
     * @param isRedirect     whether the sign-in is a redirect
     * @return the intent
     */

    public static Intent newIntent(Context packageContext, boolean isRedirect) {
        Intent intent = new Intent(packageContext, RegisterActivity.class);
        intent.putExtra(EXTRA_REDIRECT, isRedirect);
        return intent;
    }

    private boolean isRedirect() {
        // Returns false when the activity was started without the extra.
        return getIntent().getBooleanExtra(EXTRA_REDIRECT, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        close = (ImageView) findViewById(R.id.close_button);
        topBanner = (ImageView) findViewById(R.id.top_banner);
        signIn = (TextView) findViewById(R.id.sign_in_button);
        signUp = (TextView) findViewById(R.id.sign_up_button);
        frameLayout = (FrameLayout) findViewById(R.id.frame_layout);

        close.setOnClickListener(this);
        signIn.setOnClickListener(this);
        signUp.setOnClickListener(this);

        // set signin on start
        signIn.setBackgroundResource(R.drawable.sign_in_selected);
        topBanner.setImageResource(R.drawable.sign_in);

        // Runs on every layout pass, so the banner follows the keyboard as it opens and closes.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                frameLayout.getWindowVisibleDisplayFrame(r);
                // For example, on a 1920-pixel root view with the visible frame ending at 1100,
                // keypadHeight is 820, which is above 288 (15%), so the banner hides. With
                // r.bottom at 1800 the value is 120 and the banner shows.
                int screenHeight = frameLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ration is perhaps enough to determine keypad height.
                    // keyboard is opened
                    topBanner.setVisibility(View.GONE);
                } else {
                    // keyboard is closed
                    topBanner.setVisibility(View.VISIBLE);

                }
            }
        });
        // Push is enabled at once only if phone-state access is already granted; otherwise
        // enabling waits for onRequestPermissionsResult.
        if (checkPermissions()) {
            new PushController().enable(this);
        } else {
            // The request code must match the case in onRequestPermissionsResult, or the grant
            // is never acted on.
            PermissionUtils.requestPermission(this, Manifest.permission.READ_PHONE_STATE, getString(R.string.READ_PHONE_STATE_PERMISSION)
                    , PermissionUtils.REQUEST.READ_PHONE_STATE);
        }
        // The grant and deny callbacks are empty, so the outcome is not acted on here. When a
        // rationale is due, the request simply proceeds.
        if (!checkLocationPermission()) {
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new PermissionListener() {
                        @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        }
                        @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        }
                        @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();

        }
        // Sign-in is shown first, matching the selected button style and banner set above.
        final SignInFragment fragment = SignInFragment.newInstance(isRedirect());
        setFragment(fragment);
    }

    private boolean checkPermissions() {
        return PermissionUtils.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
    }

    private boolean checkLocationPermission() {
        return PermissionUtils.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PermissionUtils.REQUEST.READ_PHONE_STATE:
                // An empty grantResults array, which is what an interrupted request returns,
                // counts as a denial and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new PushController().enable(this);
                } else {
                    Toast.makeText(this, getString(R.string.READ_PHONE_STATE_DENIED), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.close_button:
                closeFragment();
                break;

            case R.id.sign_in_button:
                putSignInFragment();
                break;

            case R.id.sign_up_button:
                putSignUpFragment();
                break;

        }
    }

    private void putSignInFragment() {
        signIn.setBackgroundResource(R.drawable.sign_in_selected);
        signUp.setBackgroundResource(R.drawable.sign_in_unselected);
        topBanner.setImageResource(R.drawable.sign_in);
        SignInFragment fragment = SignInFragment.newInstance(isRedirect());
        setFragment(fragment);
    }


    private void putSignUpFragment() {
        signUp.setBackgroundResource(R.drawable.sign_in_selected);
        signIn.setBackgroundResource(R.drawable.sign_in_unselected);
        topBanner.setImageResource(R.drawable.sign_up);
        // Unlike sign-in, the sign-up fragment receives no redirect flag.
        Fragment signUp = new SignUpFragment();
        setFragment(signUp);
    }

    private void closeFragment() {

        // Unregistering is tried only when a push registration value is stored and PushUtils also
        // reports the device as registered. It must run before userId is blanked below, because
        // the request reads that value.
        if (!TextUtils.isEmpty(SecurePreferences.getInstance(this).getString("pushRegistered")) && PushUtils.CheckIfPushRegistered(this)) {
            try {
                unregisterPush();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The keys are set to empty strings rather than removed, which is the same emptiness the
        // TextUtils check above tests for.
        SecurePreferences.getInstance(this).put("pushRegistered", "");
        SecurePreferences.getInstance(this).put("USER_USERNAME", "");
        SecurePreferences.getInstance(this).put("USER_IMAGE", "");
        SecurePreferences.getInstance(this).put("USER_TOKEN", "");
        SecurePreferences.getInstance(this).put("userId", "");
        // NEW_TASK with CLEAR_TASK discards the existing back stack. MainActivity is then started
        // last with the same flags.
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Local conversation and message data are wiped so none of it remains after signing out.
        Conversation.deleteAll();
        Messages.deleteAllMessages();
        startActivity(intent);

        intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Builds the request from the push ID and the stored userId and posts it asynchronously. All
     * response callbacks are empty, so the reply is ignored and closeFragment carries on without
     * waiting for it.
     */
    private void unregisterPush() throws JSONException, UnsupportedEncodingException {

        MyHttpClient myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(this);

        RequestModel requestModel = requestDataProvider.unRegisterUserWithPushID(PushUtils.getPushId(this),
                SecurePreferences.getInstance(this).getString("userId"));
        // The anonymous TypeToken subclass captures the generic ServerResponse<Notification> type,
        // so the handler can parse the reply into it.
        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();

        myHttpClient.post(RegisterActivity.this, requestModel.getUrl(), requestModel.getEntity(),
                "application/json", new ServerResponseHandler<Notification>(type) {
                    @Override
                    public void onServerSuccess(Notification response, String message) {
                    }

                    @Override
                    public void onServerFailure(String serverFailureMassage) {
                    }

                    @Override
                    public void onConnectivityError(String connectivityErrorMessage) {
                    }

                    @Override
                    public void onDataError(String dataErrorMessage) {
                    }

                    @Override
                    public void onServerFailure(int responseCode, Notification response, String message) {
                        // Defers to the handler's own default handling for a failure that comes
                        // with a response code.
                        super.onServerFailure(responseCode, response, message);
                    }
                });
    }

    /**
     * Set fragment.
     *
     * @param fragment the fragment
     */
    protected void setFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, fragment);
        // Allows the swap even after the activity's state has been saved, at the cost that the
        // change can be lost if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes results on to the base class, which forwards them to the hosted fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply custom fonts to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
