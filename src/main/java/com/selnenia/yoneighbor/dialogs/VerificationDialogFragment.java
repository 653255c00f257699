/*
 * Checks the typed code locally, then passes it to VerificationHelper with the number and the
 * stored user id, and acts in the helper's callbacks, which can arrive after the dialog is
 * detached. The views and mobileNumber are set in onCreateView, so every click handler depends on
 * it having run. The verify button stays disabled from the send until a failure or a helper
 * exception, so only one code is in flight at a time; resend is disabled between the helper's
 * onStart and onFinish.
 */
package com.selnenia.yoneighbor.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.server.VerificationHelper;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Asks for the SMS code sent to the given mobile number and checks it with the server. On success
 * the number is stored as verified (ISVerified "1", so the upload and item gates let the user
 * through) and OnVerifyComplete.verifySuccess is called on the target fragment, or on the activity
 * when no target fragment was set. The signed-in user is the one stored under "userId".
 */
public class VerificationDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String ARG_MOBILE_NUMBER = "ARG_MOBILE_NUMBER";

    private String mobileNumber;
    private EditText code;
    private TextView error;
    private TextView verify;
    private TextView resend;

    /**
     * Keeps the number in the arguments bundle, which the system restores when it recreates the
     * fragment, unlike a plain field.
     */
    public static VerificationDialogFragment newInstance(String mobileNumber) {
        VerificationDialogFragment fragment = new VerificationDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MOBILE_NUMBER, mobileNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_verification, container, false);
        // Requires creation through newInstance, the only place the arguments are set.
        mobileNumber = getArguments().getString(ARG_MOBILE_NUMBER);
        getDialog().setTitle(R.string.account_verify_title);

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setText(getString(R.string.account_verify_message, mobileNumber));
        code = (EditText) view.findViewById(R.id.code);
        error = (TextView) view.findViewById(R.id.error);
        verify = (TextView) view.findViewById(R.id.verify);
        resend = (TextView) view.findViewById(R.id.resend);
        verify.setOnClickListener(this);
        resend.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.verify:
                verifyCode();
                break;
            case R.id.resend:
                resendCode();
                break;
        }
    }

    /**
     * Returns -1 when the stored id is not a number: a key that was never stored reads as "", so
     * parseInt throws and the result is -1, while "42" gives 42.
     */
    private int userId() {
        try {
            return Integer.parseInt(SecurePreferences.getInstance(getActivity()).getString("userId"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The same view carries both errors and the "code sent" notice.
     */
    private void showMessage(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private void verifyCode() {
        // Trimmed, so a code of only spaces counts as empty.
        String codeSt = code.getText().toString().trim();
        if (TextUtils.isEmpty(codeSt)) {
            showMessage(getString(R.string.fill_the_required_field));
            return;
        }
        // Checked before verify is disabled, so these early returns leave the button usable.
        if (userId() < 0) {
            showMessage(getString(R.string.error_profile));
            return;
        }
        error.setVisibility(View.GONE);
        // Stays disabled until verifyFail or the catch below re-enables it; on success the dialog
        // closes instead.
        verify.setEnabled(false);
        try {
            VerificationHelper.verifyCode(getActivity(), mobileNumber, userId(), codeSt, new VerificationHelper.VerifyCodeListener() {
                @Override
                public void verifySuccess() {
                    // The answer can come after the dialog is detached; then nothing is saved and
                    // no listener is told.
                    if (getActivity() == null) {
                        return;
                    }
                    // Both values are written before the listener runs, so the listener already
                    // reads the number as verified.
                    SecurePreferences.getInstance(getActivity()).put("ISVerified", "1");
                    SecurePreferences.getInstance(getActivity()).put("mobileNumber", mobileNumber);
                    // Looked up before dismissing, while the fragment still has its target and
                    // activity.
                    OnVerifyComplete listener = listener();
                    // Allows state loss because the answer can arrive after the host has saved its
                    // state, where a plain dismiss would throw.
                    dismissAllowingStateLoss();
                    if (listener != null) {
                        listener.verifySuccess();
                    }
                }

                @Override
                public void verifyFail(String message) {
                    if (getActivity() == null) {
                        return;
                    }
                    // Lets the user correct the code and try again, with the server's message
                    // shown.
                    verify.setEnabled(true);
                    showMessage(message);
                }
            });
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            // The helper threw; only the button is restored, and no message is shown.
            verify.setEnabled(true);
        }
    }

    /**
     * Needs only a user id; whatever is typed in the code field is not looked at.
     */
    private void resendCode() {
        if (userId() < 0) {
            showMessage(getString(R.string.error_profile));
            return;
        }
        try {
            VerificationHelper.sendVerificationCode(getActivity(), mobileNumber, userId(), new VerificationHelper.SendVerificationListener() {
                @Override
                public void onStart() {
                    resend.setEnabled(false);
                }

                @Override
                public void sendCodeSuccess() {
                    // Shown only while attached, since getString needs the host activity.
                    if (getActivity() != null) {
                        showMessage(getString(R.string.account_code_sent));
                    }
                }

                @Override
                public void sendCodeFail(String message) {
                    if (getActivity() != null) {
                        showMessage(message);
                    }
                }

                @Override
                public void onFinish() {
                    resend.setEnabled(true);
                }
            });
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }
    }

    /** The target fragment when one was set, otherwise the host activity, if it listens. */
    private OnVerifyComplete listener() {
        // The target fragment wins even when the activity also implements the interface.
        Fragment target = getTargetFragment();
        if (target instanceof OnVerifyComplete) {
            return (OnVerifyComplete) target;
        }
        if (getActivity() instanceof OnVerifyComplete) {
            return (OnVerifyComplete) getActivity();
        }
        // With no listener, success still saves the state and closes the dialog.
        return null;
    }

    /**
     * Told of a successful verification after the dialog's dismissal has been requested.
     */
    public interface OnVerifyComplete {
        void verifySuccess();
    }
}
