/*
 * Runs the last step of a password reset: the user enters the emailed code and a new password
 * twice, and the fragment sends them to the server. Two text watchers keep a match or mismatch
 * icon on the confirm field up to date as either password field changes. Tapping confirm checks
 * the input in onClick and checkNoEmptyFields, then confirmNewPassword posts the request through
 * MyHttpClient and switches to the loading view. Server callbacks show their message through
 * BaseFragment's setError and, on success, close the host activity. The client is kept in a field
 * so onDestroy can cancel a request that is still pending.
 */
package com.selnenia.yoneighbor.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

public class ForgotPasswordCodeFragment extends BaseFragment implements View.OnClickListener{
    private EditText emailCode,newPassword,confirmNewPassword;
    private RelativeLayout root;
    private TextView confirm;
    private MyHttpClient myHttpClient;

    public static ForgotPasswordCodeFragment newInstance() {
        ForgotPasswordCodeFragment frag = new ForgotPasswordCodeFragment();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = withLoadingView(inflater,R.layout.fragment_forgot_password_code);
        emailCode = (EditText)view.findViewById(R.id.code);
        newPassword = (EditText)view.findViewById(R.id.new_password);
        confirmNewPassword = (EditText)view.findViewById(R.id.confirm_new_password);
        root = (RelativeLayout)view.findViewById(R.id.root);
        confirm = (TextView)view.findViewById(R.id.confirm);
        confirm.setOnClickListener(this);

        // The icon stays off until the confirm field has text, so the user does not see a mismatch
        // before starting to retype the password.
        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!TextUtils.isEmpty(confirmNewPassword.getText().toString())){
                    if(editable.toString().equals(confirmNewPassword.getText().toString())){
                        Drawable correctIcon = getResources()
                                .getDrawable(R.drawable.passwords_match);
                        // setCompoundDrawables draws with the drawable's own bounds, so they must
                        // be set to its intrinsic size or the icon will not appear.
                        correctIcon.setBounds(0, 0, correctIcon.getIntrinsicWidth(), correctIcon.getIntrinsicHeight());
                        confirmNewPassword.setCompoundDrawables(null , null, correctIcon, null);
                    }else {
                        Drawable correctIcon = getResources()
                                .getDrawable(R.drawable.passwords_dont_match);
                        correctIcon.setBounds(0, 0, correctIcon.getIntrinsicWidth(), correctIcon.getIntrinsicHeight());
                        confirmNewPassword.setCompoundDrawables(null , null, correctIcon, null);
                    }
                }
            }
        });
        // Mirrors the watcher above from the other side: for example, typing "abc123" in the
        // confirm field while the new password is "abc12" shows the mismatch icon, and each later
        // edit to either field updates it again.
        confirmNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!TextUtils.isEmpty(newPassword.getText().toString())){
                    if(editable.toString().equals(newPassword.getText().toString())){
                        Drawable correctIcon = getResources()
                                .getDrawable(R.drawable.passwords_match);
                        correctIcon.setBounds(0, 0, correctIcon.getIntrinsicWidth(), correctIcon.getIntrinsicHeight());
                        confirmNewPassword.setCompoundDrawables(null , null, correctIcon, null);
                    }else {
                        Drawable correctIcon = getResources()
                                .getDrawable(R.drawable.passwords_dont_match);
                        correctIcon.setBounds(0, 0, correctIcon.getIntrinsicWidth(), correctIcon.getIntrinsicHeight());
                        confirmNewPassword.setCompoundDrawables(null , null, correctIcon, null);
                    }
                }
            }
        });

        // No request is running yet, so the fragment starts on its content rather than on the
        // loading view from withLoadingView.
        showContentView();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.confirm:
                checkNoEmptyFields();
                break;
            default:break;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: empty fields, then
     * passwords that differ, then length. For example, "abc12" typed in both fields passes the
     * first two checks and fails the six-character minimum.
     */
    private void checkNoEmptyFields() {
        if(!TextUtils.isEmpty(emailCode.getText().toString())&&!TextUtils.isEmpty(newPassword.getText().toString())
                &&!TextUtils.isEmpty(confirmNewPassword.getText().toString())){
            if(newPassword.getText().toString().equals(confirmNewPassword.getText().toString())){
                if(newPassword.length()>=6){
                    try {
                        // Both fields hold the same text at this point, so sending the confirm
                        // field's value is the same as sending the new password.
                        confirmNewPassword(emailCode.getText().toString(),confirmNewPassword.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }else {
                    setError(getResources().getString(R.string.six_minimumum));
                }
            }else {
                setError(getResources().getString(R.string.passwords_not_matching));
            }
        }else {
            setError(getResources().getString(R.string.fill_the_required_field));
        }
    }

    private void setError(String message) {
        setError(root, message);
    }

    private void confirmNewPassword(String code, String newPassword) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        // A new client is made for each request and stored, so onDestroy cancels the latest one.
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.forgotPasswordCode(code,newPassword);
        // The TypeToken keeps the generic type ServerResponse<Integer> at runtime, so the handler
        // can parse the body into it.
        Type responseType = new TypeToken<ServerResponse<Integer>>() {}.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json",
                new ServerResponseHandler<Integer>(responseType) {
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
                    public void onServerFailure(int code, Integer data, String message) {
                        super.onServerFailure(code, data, message);
                        setError(message);
                    }

                    // The server's message is shown before the activity is closed, and the null
                    // check avoids a crash when the fragment has already been detached.
                    @Override
                    public void onServerSuccess(Integer data, String message) {
                        setError(message);
                        if(getActivity()!=null){
                            getActivity().finish();
                        }

                    }

                    // onFinish leaves the loading view for every outcome, but only while the
                    // fragment is still attached to an activity.
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (getActivity() != null) {
                            showContentView();
                        }
                    }
                });
    }

    /**
     * Cancelling here stops callbacks from arriving for a fragment that has been destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }
}
