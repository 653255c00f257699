/*
 * Sends and checks SMS-style verification codes for a mobile number and user id, and opens the
 * dialog where the code is entered. sendVerificationCode and verifyCode each build a JSON request
 * with RequestDataProvider and post it asynchronously through MyHttpClient, expecting an Integer
 * reply. Results go to listener interfaces; the send flow also brackets the request with onStart
 * and onFinish so a caller can show and hide progress.
 */
package com.selnenia.yoneighbor.server;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.selnenia.yoneighbor.dialogs.VerificationDialogFragment;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

public class VerificationHelper {
    /**
     * Listener order: onStart runs before the request is sent, then exactly one of sendCodeSuccess
     * or sendCodeFail, then onFinish.
     */
    public static void sendVerificationCode(final Context context, String mobileNumber, int userId, final SendVerificationListener listener) throws UnsupportedEncodingException, JSONException {
        MyHttpClient myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(context);

        RequestModel requestModel = requestDataProvider.sendVerificationCode(
                mobileNumber,
                userId
        );
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        // Called synchronously before post, so onStart always precedes any response callback.
        listener.onStart();
        myHttpClient.post(context, requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onConnectivityError(String massage) {
                listener.sendCodeFail(massage);
                // onFinish comes after the result callback in every branch, so the caller can
                // clear progress UI last.
                listener.onFinish();
            }

            @Override
            public void onDataError(String massage) {
                listener.sendCodeFail(massage);
                listener.onFinish();
            }

            @Override
            public void onServerFailure(String massage) {
                listener.sendCodeFail(massage);
                listener.onFinish();
            }

            @Override
            public void onServerSuccess(Integer reply, String massage) {
                listener.sendCodeSuccess();
                listener.onFinish();
            }
        });
    }

    /**
     * Unlike sendVerificationCode, this gives no start or finish signal; only verifySuccess or
     * verifyFail is called.
     */
    public static void verifyCode(final Context context, String mobileNumber, int userId, String verificationCode, final VerifyCodeListener listener) throws UnsupportedEncodingException, JSONException {
        MyHttpClient myHttpClient = new MyHttpClient();

        RequestDataProvider requestDataProvider = new RequestDataProvider(context);
        RequestModel requestModel = requestDataProvider.verifyCode(
                mobileNumber,
                userId,
                verificationCode
        );

        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();

        myHttpClient.post(context, requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onConnectivityError(String massage) {
                listener.verifyFail(massage);
            }

            @Override
            public void onDataError(String massage) {
                listener.verifyFail(massage);
            }

            @Override
            public void onServerFailure(String massage) {
                listener.verifyFail(massage);
            }

            @Override
            public void onServerSuccess(Integer reply, String massage) {
                // The Integer reply and message are dropped; success carries no data to the
                // listener.
                listener.verifySuccess();
            }
        });
    }

    /**
     * Sets the target fragment so the dialog can deliver its result to mTarget with the given
     * request code.
     */
    public static void showVerificationDialog(Fragment mTarget,FragmentManager fragmentManager, int code, String mobileNumber) {

        VerificationDialogFragment dialogFragment = VerificationDialogFragment.newInstance(mobileNumber);
        dialogFragment.setTargetFragment(mTarget, code);
        dialogFragment.show(fragmentManager, "verify");
    }

    /**
     * This overload sets no target fragment; context and requestCode are not used, so the dialog
     * has no fragment to report back to.
     */
    public static void showVerificationDialog(Context context, FragmentManager fragmentManager, int requestCode, String mobileNumber) {
        VerificationDialogFragment verificationDialogFragment = VerificationDialogFragment.newInstance(mobileNumber);
        verificationDialogFragment.show(fragmentManager, "verify");
    }

    /**
     * Callbacks for sendVerificationCode, in the order described there.
     */
    public interface SendVerificationListener {
        void sendCodeSuccess();

        void sendCodeFail(String massage);

        void onStart();

        void onFinish();
    }

    public interface VerifyCodeListener {
        void verifySuccess();

        void verifyFail(String massage);
    }
}
