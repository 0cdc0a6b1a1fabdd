package com.dorvetor.display.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

/**
 * Values and helpers shared by the screens: the saved preferences ("kue"), the logged-in point,
 * the queue service's endpoint, and the Firebase topic calls.
 */
public class Globals {
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PASS = "password";
    public static final String KEY_SPEAKING_LANGUAGE = "speaking_language";
    public static final float SPEECH_SPEED = 0.8f;
    public static String APIURL = "https://queue-service.example/si/index.php/android";
    public static String IDPOINT = "";
    public static SharedPreferences pref;

    public static void ambilKue(Context context, String name, int mode) {
        pref = context.getSharedPreferences(name, mode);
    }

    public static SharedPreferences getPref(Context context) {
        ambilKue(context, "kue", Context.MODE_PRIVATE);
        return pref;
    }

    public static void saveLocal(Context context, String key, int value) {
        getPref(context).edit().putInt(key, value).apply();
    }

    public static void saveLocal(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).apply();
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The app's resources in the given locale, whatever the device's locale is. */
    public static Resources getLocalizedResources(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources();
    }

    public static void subscribeToTopicFirebase(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeToTopicFirebase(String topic) {
        // The topic is null when the point never loaded: nothing was subscribed.
        if (topic != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }
}
