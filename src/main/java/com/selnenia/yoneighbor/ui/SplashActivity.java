/*
 * Shows an animated splash, asks the server whether this app version may run, and then routes the
 * user. The version response decides the path: a must-update status opens the store page, a
 * blocked status finishes the splash, and the two proceeding statuses post a delayed runnable.
 * That runnable sends a first launch to the tutorial and a user without a stored token to
 * MainActivity. Otherwise it refreshes the login: success saves the profile and opens
 * MainActivity, and any failure opens RegisterActivity. onDestroy removes the pending runnable and
 * cancels the current client's requests.
 */
package com.selnenia.yoneighbor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.CheckVersion;
import com.selnenia.yoneighbor.models.LoginModel;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.utilities.PermissionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

public class SplashActivity extends Activity {
    /**
     * Delay in milliseconds (1500 = 1.5 s) between a proceeding version check and the routing
     * runnable; both proceeding branches of checkVersion use it.
     */
    private static int SPLASH_TIME_OUT = 1500;
    /**
     * Created with the activity on the main thread, so posted runnables run there; onDestroy
     * removes any that are still pending.
     */
    private Handler handler = new Handler();
    /**
     * Holds whichever client was created last: checkVersion sets it and refreshLogin replaces it,
     * so onDestroy cancels requests of the most recent call.
     */
    private MyHttpClient myHttpClient;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // An empty stored marker means first launch; the marker is written before leaving, so
            // the tutorial is shown once.
            if (SecurePreferences.getInstance(SplashActivity.this).getString("FIRST_TIME").equals("")) {
                SecurePreferences.getInstance(SplashActivity.this).put("FIRST_TIME", "FIRST_TIME");
                Intent i = new Intent(SplashActivity.this, TutorialActivity.class);
                // The tutorial fragments receive this value as their origin.
                i.putExtra("ORIGIN", "SIGN_IN");
                finish();
                startActivity(i);
            } else {
                // With a token, navigation waits for the refresh-login response, whose handler
                // chooses between MainActivity and RegisterActivity.
                if (!TextUtils.isEmpty(SecurePreferences.getInstance(SplashActivity.this).getString("USER_TOKEN"))) {
                    try {
                        refreshLogin();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    finish();
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
            }
        }
    };
    private ImageView animationView;
    private AnimationDrawable frameAnimation;

    /**
     * Called once from onCreate; the URL and JSON body come from
     * RequestDataProvider.checkAppVersion.
     */
    private void checkVersion() throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(this);
        RequestModel requestModel = requestDataProvider.checkAppVersion();

        // The anonymous TypeToken subclass keeps the generic type ServerResponse<CheckVersion> at
        // runtime, so the handler can parse the body into it.
        Type responseType = new TypeToken<ServerResponse<CheckVersion>>() {
        }.getType();
        myHttpClient.post(this, requestModel.getUrl(),
                requestModel.getEntity(), "application/json", new ServerResponseHandler<CheckVersion>(responseType) {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onConnectivityError(String errorMessage) {
                        // None of the three error callbacks navigates or schedules the runnable;
                        // they only show the message.
                        Toast.makeText(SplashActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onDataError(String errorMessage) {
                        Toast.makeText(SplashActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onServerFailure(String errorMessage) {
                        Toast.makeText(SplashActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onServerSuccess(CheckVersion data, String message) {
                        if (data != null) {
                            // Example: HAVE_UPDATE_CAN_PROCEED toasts the server message and still
                            // routes after 1.5 s, while MUST_UPDATE_CANNOT_PROCEED opens the store
                            // and never posts the runnable. A status matching no case does
                            // nothing.
                            switch (data.getStatus()) {
                                case Parameters.CheckVersionType.MUST_UPDATE_CANNOT_PROCEED:
                                    Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                                    redirectToStore();
                                    break;
                                case Parameters.CheckVersionType.UP_TO_DATE:
                                    handler.postDelayed(runnable, SPLASH_TIME_OUT);
                                    break;
                                case Parameters.CheckVersionType.HAVE_UPDATE_CAN_PROCEED:
                                    Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                                    handler.postDelayed(runnable, SPLASH_TIME_OUT);
                                    break;
                                case Parameters.CheckVersionType.BLOCKED:
                                    Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                                    // A blocked version closes the splash without opening any
                                    // other screen.
                                    finish();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Opens the store details page for this app's own package name; any exception from
     * startActivity, such as no app able to view the link, is reported with a long toast.
     */
    private void redirectToStore() {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error occurred connecting to store", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The view's drawable must be an AnimationDrawable, or the cast throws.
        animationView = (ImageView) findViewById(R.id.image_view);
        frameAnimation = (AnimationDrawable) animationView.getDrawable();
        frameAnimation.setCallback(animationView);
        // restart=true makes the animation begin from its first frame.
        frameAnimation.setVisible(true, true);
        frameAnimation.start();
        try {
            // Checked exceptions from building the request are only logged, and then no routing
            // happens.
            checkVersion();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Methods.createRootFolders();
    }

    private boolean checkPermissions() {
        return PermissionUtils.checkSelfPermission(this, "android.permission.READ_PHONE_STATE");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the runnable stops navigation firing after the activity is gone; cancelling
        // requests keeps their handlers from starting activities.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }

        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

    //refresh the login
    private void refreshLogin() throws JSONException, UnsupportedEncodingException {
        // Uses GET with query parameters, unlike the POST in checkVersion.
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(this);
        GetRequestModel requestModel = requestDataProvider.refreshLogin();

        Type responseType = new TypeToken<ServerResponse<LoginModel>>() {
        }.getType();
        myHttpClient.get(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<LoginModel>(responseType) {
            @Override
            public void onConnectivityError(String errorMessage) {
                // Only the connectivity error shows a message; all three failures finish and open
                // RegisterActivity.
                Toast.makeText(SplashActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                finish();
                startActivity(new Intent(SplashActivity.this, RegisterActivity.class));
            }

            @Override
            public void onDataError(String errorMessage) {
                finish();
                startActivity(new Intent(SplashActivity.this, RegisterActivity.class));
            }

            @Override
            public void onServerFailure(String errorMessage) {
                finish();
                startActivity(new Intent(SplashActivity.this, RegisterActivity.class));
            }

            @Override
            public void onServerSuccess(LoginModel data, String message) {
                // save information retrieved from server in shared preferences.
                if (data != null) {
                    startMainActivity(data);
                }
            }
        });
    }

    /**
     * Overwrites the stored user id, name, image, token, verified flag and mobile number with the
     * server's values, so the next launch uses the refreshed token.
     */
    private void startMainActivity(LoginModel loginModel) {
        finish();
        SecurePreferences.getInstance(this).put("userId", loginModel.getUserId());
        SecurePreferences.getInstance(this).put("USER_USERNAME", loginModel.getUsername());
        SecurePreferences.getInstance(this).put("USER_IMAGE", loginModel.getImageUrl());
        SecurePreferences.getInstance(this).put("USER_TOKEN", loginModel.getUserToken());
        // The boolean is stored as the string "1" or "0".
        SecurePreferences.getInstance(this).put("ISVerified", loginModel.getIsVerified() ? "1" : "0");
        SecurePreferences.getInstance(this).put("mobileNumber", loginModel.getMobileNumber());
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK; combined, they empty the current
        // task, so Back does not return to the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
