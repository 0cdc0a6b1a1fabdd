/*
 * Sets up Firebase Remote Config when the process starts. It registers in-app defaults for three
 * force-update keys, then starts a fetch whose values are activated only if it succeeds. Reads
 * made before that point, or after a failed fetch, return the defaults or values activated
 * earlier.
 */
package com.dorvetor.display;

import android.app.Application;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class App extends Application {
    private static final String TAG = App.class.getSimpleName();

    public App() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Cache expiration in seconds, passed to fetch. A cached config younger than this is
        // reused instead of being fetched again.
        long cacheExpired = 5;
        Map<String, Object> firebaseDefaultMap=new HashMap<>();
        firebaseDefaultMap.put("force_update_required", false);
        firebaseDefaultMap.put("force_update_current_version","4");
        firebaseDefaultMap.put("force_update_store_url","https://play.google.com/store/apps/details?id=com.dorvetor.display");
        firebaseRemoteConfig.setDefaults(firebaseDefaultMap);
        firebaseRemoteConfig.fetch(cacheExpired).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "remote config is fetched.");
                    // Without this call the fetched values stay pending, and reads keep returning
                    // the earlier ones.
                    firebaseRemoteConfig.activateFetched();
                }
            }
        });
    }
}
