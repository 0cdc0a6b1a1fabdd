/*
 * Turns each incoming push message into a broadcast: onMessageReceived flattens the data payload
 * to a string and hands it to updateMyActivity, which sends it under the "cekcek" action as the
 * "message" extra.
 */
package com.dorvetor.display.Firebase;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingSrvc extends FirebaseMessagingService{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Context context = getApplicationContext();
        // The string has the map's {key=value, ...} form, not JSON.
        String msg = remoteMessage.getData().toString();
        updateMyActivity(context, msg);

    }

    /**
     * Broadcasts the received message to activities listening for the "cekcek" action.
     * */
    public static void updateMyActivity(Context context, String message) {
        Intent intent = new Intent("cekcek");
        intent.putExtra("message", message);
        Log.d("debug", "activity is updated");
        context.sendBroadcast(intent);
    }

}
