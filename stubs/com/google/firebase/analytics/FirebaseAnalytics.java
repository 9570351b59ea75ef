package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Firebase Analytics, which needs Google Play services' resources and a FirebaseApp that no build
 * here gives: it prints each event and user property it is handed.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        System.out.println("[FirebaseAnalytics] logEvent " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        System.out.println("[FirebaseAnalytics] setUserProperty " + name + "=" + value);
    }
}
