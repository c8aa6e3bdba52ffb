// Stand-in for Firebase Analytics: keeps the user id and an app instance id created once and kept in SharedPreferences; nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final Context context;
    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
    }

    /** One instance per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public void setUserId(String userId) {
        prefs.edit().putString("user_id", userId).apply();
    }

    public synchronized String getFirebaseInstanceId() {
        String id = prefs.getString("instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("instance_id", id).apply();
        }
        return id;
    }
}
