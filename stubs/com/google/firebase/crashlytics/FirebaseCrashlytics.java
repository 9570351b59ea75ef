package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Crashlytics, whose component registrars come from merged manifests that no build here
 * gives: it keeps and prints the non-fatal reports it is handed.
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final List<Throwable> recorded = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        recorded.add(throwable);
        System.out.println("[Crashlytics] non-fatal: " + throwable.getMessage());
    }

    public List<Throwable> getRecorded() {
        return recorded;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        System.out.println("[Crashlytics] collection enabled: " + enabled);
    }

    public void setUserId(String userId) {
        System.out.println("[Crashlytics] user id: " + userId);
    }
}
