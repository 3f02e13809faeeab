/*
 * Keeps the server's copy of the Firebase push token current. Firebase calls onTokenRefresh when
 * the token changes and MainActivity calls registerToken at start-up, and both hand the token to
 * one sender that posts it to the push registration endpoint.
 */
package com.melvarex.iledelareunion;

import android.text.TextUtils;
import android.util.Log;

import com.melvarex.model.GenericConst;
import com.melvarex.utils.WebserviceProxy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Map;

public class PushInstanceIDService extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Registers the push token with the publishing server.
     *
     * @param token The new token.
     */
    private static void sendRegistrationToServer(String token)
    {
        // Logged at error level on every attempt, even when the token is empty and nothing is
        // sent.
        Log.e("FCM", "Register Push Token");

        if (!TextUtils.isEmpty(token))
        {
            // The token goes out as the single regId parameter; a null or empty token skips the
            // request entirely.
            Map<String, String> parameters = new HashMap<String, String>();

            parameters.put(GenericConst.REGISTRATION_ID_PARAM,token);

            WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(GenericConst.REGISTER_TO_PUSH_URL).withParameters(parameters).build();
            webserviceProxy.callWebservice();
        }

    }

    public static void registerToken()
    {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if(refreshedToken != null)
            sendRegistrationToServer(refreshedToken);
    }
}
