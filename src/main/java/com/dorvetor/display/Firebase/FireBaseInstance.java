/*
 * Receives Firebase instance-ID token refreshes and writes the newly fetched token to the debug
 * log under the "New Token : " tag; nothing here stores it.
 */
package com.dorvetor.display.Firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FireBaseInstance extends FirebaseInstanceIdService{

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("New Token : ", refreshedToken);
    }

}
