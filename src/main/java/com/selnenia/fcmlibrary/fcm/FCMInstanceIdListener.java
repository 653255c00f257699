/*
 * Reacts to a new Firebase token by clearing the stored registration and then registering the
 * refreshed token with the app GUID through PushProxy.
 */
package com.selnenia.fcmlibrary.fcm;

import android.util.Log;

import com.selnenia.fcmlibrary.api.PushProxy;
import com.selnenia.fcmlibrary.exception.PushException;
import com.selnenia.fcmlibrary.local.RegistrationSharedPreference;
import com.selnenia.fcmlibrary.utils.PushUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIdListener extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Runs before the try block, so the clear happens even when getting the GUID or
        // registering fails.
        RegistrationSharedPreference.clearRegistration(this);
        try {
            String appGuid = PushUtils.getAppGUID(this);
            PushProxy.registerPushSync(this, refreshedToken, appGuid);
        } catch (PushException e) {
            // A PushException ends the refresh with only a log entry; nothing here retries.
            e.printStackTrace();
            Log.e("Token Refresh" , e.getMessage());
        }
    }

}
