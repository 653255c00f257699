/*
 * Lets the user change their password through old, new and confirm fields. Two text watchers keep
 * an icon on the confirm field that marks whether new and confirm currently match. Save runs its
 * checks in order: all three fields filled, new equal to confirm, and new at least six characters
 * long. The first check that fails shows its message in a Snackbar and stops. Once all pass, the
 * request is posted while the loading view shows. Every server outcome is reported through the
 * same Snackbar, success also closes the hosting activity, and onFinish brings the form back.
 */
package com.selnenia.yoneighbor.fragments;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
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

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmNewPassword;

    /**
     * root anchors every Snackbar that setError shows.
     */
    private TextView save;
    private RelativeLayout root;

    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = withLoadingView(inflater, R.layout.fragment_change_password);
        oldPassword = (EditText) view.findViewById(R.id.old_pasword);
        newPassword = (EditText) view.findViewById(R.id.new_password);
        confirmNewPassword = (EditText) view.findViewById(R.id.confirm_new_password);

        root = (RelativeLayout) view.findViewById(R.id.root);
        save = (TextView) view.findViewById(R.id.save);

        save.setOnClickListener(this);
        // Shows the form. confirmNewPassword switches to the loading view for the request, and
        // onFinish switches back.
        showContentView();
        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon appears only once the confirm field has text, so typing a new password
                // before confirming shows no mismatch mark. Emptying the confirm field leaves the
                // last icon in place.
                if (!TextUtils.isEmpty(confirmNewPassword.getText().toString())) {

                    if (s.toString().equals(confirmNewPassword.getText().toString())) {
                        Drawable img = getResources().getDrawable(R.drawable.passwords_match);
                        assert img != null;
                        // setCompoundDrawables draws nothing for a drawable without bounds, so the
                        // bounds are set to its intrinsic size first.
                        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                        confirmNewPassword.setCompoundDrawables(null, null, img, null);
                    } else {
                        Drawable img = getResources().getDrawable(R.drawable.passwords_dont_match);
                        assert img != null;
                        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                        confirmNewPassword.setCompoundDrawables(null, null, img, null);
                    }
                }
            }
        });
        // Mirrors the watcher above from the other field, so the icon follows whichever field was
        // edited last. Both watchers change only the confirm field's icon.
        confirmNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(newPassword.getText().toString())) {
                    if (s.toString().equals(newPassword.getText().toString())) {
                        Drawable img = getResources().getDrawable(R.drawable.passwords_match);
                        assert img != null;
                        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                        confirmNewPassword.setCompoundDrawables(null, null, img, null);
                    } else {
                        Drawable img = getResources().getDrawable(R.drawable.passwords_dont_match);
                        assert img != null;
                        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                        confirmNewPassword.setCompoundDrawables(null, null, img, null);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                // Save is the only view that uses this fragment as its click listener.
                checkNoEmptyFields();
                break;
        }
    }

    private void checkNoEmptyFields() {
        if (!TextUtils.isEmpty(oldPassword.getText().toString())
                && !TextUtils.isEmpty(newPassword.getText().toString())
                && !TextUtils.isEmpty(confirmNewPassword.getText().toString())) {
            // Example: new "abc12" and confirm "abc12" match but have only five characters, so the
            // six_minimumum message shows and nothing is sent.
            if (newPassword.getText().toString().equals(confirmNewPassword.getText().toString())) {
                if (newPassword.length() >= 6) {
                    try {
                        // The confirm text is sent as the new password; the check above has
                        // already made it equal to the new field.
                        confirmNewPassword(oldPassword.getText().toString(),
                                confirmNewPassword.getText().toString());

                    } catch (JSONException e) {
                        // Errors raised while building the request are only logged; the user sees
                        // no message.
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    setError(getResources().getString(R.string.six_minimumum));
                }
            } else {
                setError(getResources().getString(R.string.passwords_not_matching));
            }
        } else {
            setError(getResources().getString(R.string.fill_the_required_field));
        }
    }

    private void setError(String message) {
        // Skipped once the fragment is detached, for example when a server reply arrives after the
        // user has left, because the colour lookup needs the activity.
        if (getActivity() != null) {
            Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG)
                    .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setElevation exists only from Lollipop on; on older versions the Snackbar keeps
                // its default look.
                snackbar.getView().setElevation(6);
            }
            snackbar.show();
        }
    }

    private void confirmNewPassword(String oldPassword, String newpassword) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        MyHttpClient myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.changePassword(oldPassword, newpassword);
        // The anonymous TypeToken subclass keeps the full generic type ServerResponse<Integer>,
        // which a plain class literal loses to erasure, so the handler can parse the response.
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();

        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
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
            public void onServerFailure(int errorCode, Integer data, String message) {
                // Runs the handler's own failure step first, then shows the server's message.
                super.onServerFailure(errorCode, data, message);
                setError(message);
            }

            @Override
            public void onServerSuccess(Integer data, String message) {
                // Success also reports the server's message, then finishes the activity so the
                // user leaves the screen.
                setError(message);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after every outcome; the check skips bringing the form back once the
                // fragment is detached.
                if (getActivity() != null) {
                    showContentView();
                }
            }
        });
    }
}
