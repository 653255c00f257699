package com.selnenia.yoneighbor.utilities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.ui.RegisterActivity;

/**
 * The dialogs shared by several screens: progress, a general alert, the login prompt, the mobile
 * number prompt that starts SMS verification, and the security deposit explanation.
 */
public class DialogHelper {

    /**
     * A mobile number must start with this prefix and have MOBILE_NUMBER_LENGTH characters, as in
     * the settings screen.
     */
    private static final String MOBILE_PREFIX = "971";
    private static final int MOBILE_NUMBER_LENGTH = 12;

    public interface MobileDialogListener {
        void mobileNumberClicked(String number);
    }

    /**
     * Builds a spinner dialog with the message; the caller shows and dismisses it.
     */
    public static ProgressDialog initProgressDialog(Context context, String message, boolean cancelable,
                                                    boolean canceledOnTouchOutside) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return progressDialog;
    }

    /**
     * Shows an alert. A null title is left out, and so is each button whose text is null.
     */
    public static void showAlertDialog(Context context, boolean cancelable, String title, String message,
                                       String positiveText, DialogInterface.OnClickListener positiveListener,
                                       String neutralText, DialogInterface.OnClickListener neutralListener,
                                       String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }

    /**
     * Tells a guest that the action needs an account. "Log in" opens RegisterActivity; with
     * isRedirect true the sign-in closes it again and returns to the screen underneath.
     */
    public static void showLoginDialog(final Context context, final boolean isRedirect) {
        showAlertDialog(context, true, context.getString(R.string.login_required_title),
                context.getString(R.string.login_required_message),
                context.getString(R.string.login_navigation_view), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        context.startActivity(RegisterActivity.newIntent(context, isRedirect));
                    }
                }, null, null,
                context.getString(R.string.cancel), null);
    }

    /**
     * Asks for the mobile number to verify, prefilled with the stored one. The "971" prefix is
     * kept in the field; the number is handed to the listener only once it has 12 characters.
     */
    public static void showMobileNumberDialog(final Context context, String mobileNumber,
                                              final MobileDialogListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_mobile_number);

        final EditText number = (EditText) dialog.findViewById(R.id.mobile_number);
        number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().startsWith(MOBILE_PREFIX)) {
                    number.setText(MOBILE_PREFIX);
                    Selection.setSelection(number.getText(), number.getText().length());
                }
            }
        });
        // Set after the watcher so that an empty number starts as the prefix.
        number.setText(TextUtils.isEmpty(mobileNumber) ? MOBILE_PREFIX : mobileNumber);
        Selection.setSelection(number.getText(), number.getText().length());

        TextView send = (TextView) dialog.findViewById(R.id.send_code);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newNumber = number.getText().toString().trim();
                if (!newNumber.startsWith(MOBILE_PREFIX)) {
                    number.setError(context.getString(R.string.start_with_971));
                    return;
                }
                if (newNumber.length() != MOBILE_NUMBER_LENGTH) {
                    number.setError(context.getString(R.string.incorrect_mobile_number));
                    return;
                }
                dialog.dismiss();
                if (listener != null) {
                    listener.mobileNumberClicked(newNumber);
                }
            }
        });

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_mobile_number);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Explains what the security deposit of an item is.
     */
    public static void showSecurityDepositDialog(Context context) {
        showAlertDialog(context, true, context.getString(R.string.security_deposit_title),
                context.getString(R.string.security_deposit_message),
                context.getString(android.R.string.ok), null, null, null, null, null);
    }
}
