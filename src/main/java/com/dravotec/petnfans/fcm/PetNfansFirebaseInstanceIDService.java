/*
 * Handles Firebase instance ID token refreshes. Each new token is saved to user preferences, and
 * if a user is logged in it is also posted to the app server under the user id.
 */
package com.dravotec.petnfans.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.loopj.android.http.RequestParams;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.util.Logger;

public class PetNfansFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.debug("PetbleFirebaseInstanceIDService", "Refreshed token: " + refreshedToken);
        // The token is stored before the user check, so a later login can read the saved value
        // even when nothing is sent now.
        UserPreferences.setRegId(getApplicationContext(), refreshedToken);

        // A stored user id of "0" means no logged-in user, so no request is sent.
        if (UserPreferences.getUserId(getApplicationContext()).equals("0")) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("mode", "set_device_token");
        params.put("user_id", UserPreferences.getUserId(getApplicationContext()));
        params.put("device_token", refreshedToken);

        new AppServerClient(getApplicationContext()).post(params);
    }
}
