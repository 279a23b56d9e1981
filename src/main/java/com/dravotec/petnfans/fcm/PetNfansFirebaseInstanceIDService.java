package com.dravotec.petnfans.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dravotec.petnfans.util.Logger;

public class PetNfansFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.debug("PetbleFirebaseInstanceIDService", "Refreshed token: " + refreshedToken);
    }
}
