/*
 * Runs the sign-in screen: it reads an email and password, posts them through RequestDataProvider
 * and MyHttpClient, and on success saves the returned account data in SecurePreferences before
 * leaving the screen. Two dialogs reuse the same flow for password recovery (POST, then
 * ForgotPasswordCodeActivity) and for resending verification (GET, then closing the dialog). Each
 * request first switches the fragment to its loading view, and the handler's onFinish switches it
 * back to content. Every failure path and some success paths show the server's message through
 * setError on the root layout. The shared myHttpClient field lets onDestroy cancel the login or
 * resend client that was created last.
 */
package com.selnenia.yoneighbor.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.LoginModel;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.ForgotPasswordCodeActivity;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

/**
 * Handles clicks for the login, forgot-password and resend-verification views itself, so onClick
 * switches on the clicked view's id.
 */
public class SignInFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key read by isRedirect to choose where storeData sends the user after a successful
     * login.
     */
    public static final String ARG_REDIRECT = "ARG_REDIRECT";
    private EditText email;
    private EditText password;

    /**
     * Copies of the field texts taken when login is clicked; login receives them as parameters, so
     * these copies are not read again.
     */
    private String emailSt;
    private String passwordSt;

    private RelativeLayout root;

    private TextView login;
    private TextView forgotPassword;
    private TextView resendVerification;

    /**
     * Overwritten by each login and resendVerification call, so onDestroy can reach only the
     * client from the most recent of those calls.
     */
    private MyHttpClient myHttpClient;

    /**
     * Kept as a field so the resend success callback, which runs later, can dismiss the same
     * dialog that started the request.
     */
    private Dialog resendVerificationDialog;

    /**
     * A fragment made with false, or built without this factory, behaves the same, because
     * isRedirect then returns false.
     */
    public static SignInFragment newInstance(boolean isRedirect) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REDIRECT, isRedirect);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when arguments exist, contain the key, and hold true.
     */
    private boolean isRedirect() {
        return getArguments() != null && getArguments().containsKey(ARG_REDIRECT)
                && getArguments().getBoolean(ARG_REDIRECT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // withLoadingView inflates the sign-in layout inside the base class's loading container,
        // and showContentView at the end of this method reveals the form.
        View view = withLoadingView(inflater, R.layout.fragment_sign_in);
        root = (RelativeLayout) view.findViewById(R.id.root);
        login = (TextView) view.findViewById(R.id.login);
        forgotPassword = (TextView) view.findViewById(R.id.forgot_password);
        resendVerification = (TextView) view.findViewById(R.id.resend_verification);
        email = (EditText) view.findViewById(R.id.email);
        password = (EditText) view.findViewById(R.id.password);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing the keyboard's Go action on the password field closes the keyboard and
                // runs the same path as tapping the login button.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Methods.closeKeyboard(getActivity());
                    onClick(login);
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
        login.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        resendVerification.setOnClickListener(this);
        showContentView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                emailSt = email.getText().toString();
                passwordSt = password.getText().toString();
                // TextUtils.isEmpty checks only for null or zero length, so a value made only of
                // spaces passes this check and is sent to the server.
                if (!TextUtils.isEmpty(emailSt) && !TextUtils.isEmpty(passwordSt)) {
                    try {
                        login(emailSt, passwordSt);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    setError(getResources().getString(R.string.fill_all_missing_fields));
                }
                break;
            case R.id.forgot_password:
                showForgotPasswordDialog();
                break;
            case R.id.resend_verification:
                showResendVerificationDialog();
                break;
        }

    }

    /**
     * Builds a new dialog on each tap. Its email field is sent to forgotPassword, and the dialog
     * closes as soon as the request has been started.
     */
    private void showForgotPasswordDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_email);
        final EditText editName = (EditText) dialog.findViewById(R.id.email);
        TextView save = (TextView) dialog.findViewById(R.id.submit);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(editName.getText().toString())) {
                    try {
                        forgotPassword(editName.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Runs even when forgotPassword threw, so the dialog closes whether or not a
                    // request was actually sent.
                    dialog.dismiss();
                } else {
                    // An empty email keeps the dialog open and shows the message on the fragment
                    // behind it.
                    setError(getString(R.string.fill_the_required_field));
                }
            }
        });
        // The transparent window background lets the dialog layout's own shape show without the
        // default frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Unlike the forgot-password dialog, this one stays open after submit and closes only when the
     * server reports success.
     */
    private void showResendVerificationDialog() {
        resendVerificationDialog = new Dialog(getActivity());
        resendVerificationDialog.setContentView(R.layout.dialog_resend_verification);
        final EditText editName = (EditText) resendVerificationDialog.findViewById(R.id.email);
        TextView submit = (TextView) resendVerificationDialog.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(editName.getText().toString())) {
                    try {
                        resendVerification(editName.getText().toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    setError(getString(R.string.fill_the_required_field));
                }
            }
        });
        resendVerificationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        resendVerificationDialog.show();
    }

    /**
     * Every message, successes included, appears through the base class's setError anchored to the
     * root layout.
     */
    private void setError(String message) {
        setError(root, message);
    }

    /**
     * Shows the loading view first, then posts the JSON entity built by RequestDataProvider. The
     * handler later reports one outcome and then onFinish.
     */
    private void login(String emailSt, String passwordSt) throws
            JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.login(emailSt, passwordSt);

        // The anonymous TypeToken subclass keeps the full generic type ServerResponse<LoginModel>,
        // so the handler can parse the body into a LoginModel.
        Type type = new TypeToken<ServerResponse<LoginModel>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(),
                "application/json", new ServerResponseHandler<LoginModel>(type) {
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

                    // A success response with null data stores nothing and does not navigate, so
                    // the user stays on the sign-in screen once onFinish restores the form.
                    @Override
                    public void onServerSuccess(LoginModel data, String message) {
                        if (data != null) {
                            storeData(data);
                        }

                    }

                    // Restores the form after any outcome that ends in onFinish, so the user can
                    // retry after an error.
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showContentView();
                    }
                });
    }

    /**
     * Saves each account field under its own key. Code elsewhere that reads these values must use
     * the same key strings.
     */
    private void storeData(LoginModel data) {
        SecurePreferences.getInstance(getActivity()).put("userId", data.getUserId());
        SecurePreferences.getInstance(getActivity()).put("USER_USERNAME", data.getUsername());
        SecurePreferences.getInstance(getActivity()).put("USER_IMAGE", data.getImageUrl());
        SecurePreferences.getInstance(getActivity()).put("USER_TOKEN", data.getUserToken());
        // The verified flag is stored as a string, for example true becomes "1" and false becomes
        // "0".
        SecurePreferences.getInstance(getActivity()).put("ISVerified", data.getIsVerified() ? "1" : "0");
        SecurePreferences.getInstance(getActivity()).put("mobileNumber", data.getMobileNumber());
        // In redirect mode the host activity finishes, which returns the user to the screen that
        // asked for sign-in.
        if (isRedirect()) {
            getActivity().finish();
        } else {
            Intent i = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, so Back
            // cannot return to the sign-in screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Uses a local client instead of the field, so onDestroy does not cancel this request.
     */
    private void forgotPassword(String email)
            throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        MyHttpClient myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.forgotPassword(email);

        // The response data is typed as an Integer, and the success callback does not use its
        // value.
        Type type = new TypeToken<ServerResponse<Integer>>() {}.getType();

        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(),
                "application/json", new ServerResponseHandler<Integer>(type) {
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

                    // This status-aware overload calls the base handling first and then shows the
                    // message, in addition to the message-only overload above.
                    @Override
                    public void onServerFailure(int status, Integer response, String message) {
                        super.onServerFailure(status, response, message);
                        setError(message);
                    }

                    // Shows the server's message and then opens the screen where the user enters
                    // the recovery code. The activity check skips navigation if the fragment is no
                    // longer attached.
                    @Override
                    public void onServerSuccess(Integer data, String message) {
                        setError(message);
                        if (getActivity() != null) {
                            startActivity(new Intent(getActivity(), ForgotPasswordCodeActivity.class));
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // The response can arrive after the fragment is detached, and the view is
                        // switched back only while an activity is still attached.
                        if (getActivity() != null) {
                            showContentView();
                        }
                    }
                });
    }

    /**
     * Closes the keyboard opened by the dialog's field, then sends the email as GET parameters
     * instead of a JSON body.
     */
    private void resendVerification(String email) throws UnsupportedEncodingException, JSONException {
        showLoadingView();
        Methods.closeKeyboard(getActivity());

        myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel requestModel = requestDataProvider.resendVerification(email);

        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();

        myHttpClient.get(requestModel.getUrl(), requestModel.getParams(),
                new ServerResponseHandler<Integer>(type) {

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

                    // The dialog is closed only on success, so after an error the user can correct
                    // the address and submit again from the same dialog.
                    @Override
                    public void onServerSuccess(Integer data, String message) {
                        setError(message);
                        if (getActivity() != null) {
                            if (resendVerificationDialog != null) {
                                resendVerificationDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (getActivity() != null) {
                            showContentView();
                        }
                    }
                }
        );
    }

    /**
     * Asks the client in the field to cancel its requests when the fragment is destroyed, so no
     * callbacks arrive for a fragment that no longer exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }
}
