/*
 * Keeps each call as a line of text in a static list and prints it with a "[GameAnalytics] "
 * prefix for the tests to read. Unlike the real SDK, it sends nothing to a server, and initialize
 * ignores the activity and secret key.
 */
package com.gameanalytics.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GameAnalytics SDK, which no registry here serves: it keeps and prints the calls it is given.
 */
public final class GameAnalytics {
    private static final List<String> events = new ArrayList<>();

    private GameAnalytics() {
    }

    private static void keep(String event) {
        events.add(event);
        System.out.println("[GameAnalytics] " + event);
    }

    public static List<String> getEvents() {
        return events;
    }

    public static void configureUserId(String userId) {
        keep("userId " + userId);
    }

    public static void configureAvailableResourceCurrencies(String... currencies) {
        keep("resourceCurrencies " + String.join(",", currencies));
    }

    public static void configureAvailableResourceItemTypes(String... itemTypes) {
        keep("resourceItemTypes " + String.join(",", itemTypes));
    }

    public static void initialize(Activity activity, String gameKey, String secretKey) {
        keep("initialize " + gameKey);
    }

    public static void startSession() {
        keep("startSession");
    }

    public static void endSession() {
        keep("endSession");
    }

    public static void addDesignEvent(String eventId, double value) {
        keep("design " + eventId + " " + value);
    }

    public static void addBusinessEvent(String currency, int amount, String itemType, String itemId, String cartType) {
        keep("business " + currency + " " + amount + " " + itemType + " " + itemId + " " + cartType);
    }

    public static void addResourceEvent(int flowType, String currency, float amount, String itemType, String itemId) {
        keep("resource " + flowType + " " + currency + " " + amount + " " + itemType + " " + itemId);
    }

    public static void addProgressionEvent(int status, String progression01, String progression02, String progression03, double score) {
        keep("progression " + status + " " + progression01 + " " + progression02 + " " + progression03 + " " + score);
    }

    public static void addErrorEvent(int severity, String message) {
        keep("error " + severity + " " + message);
    }

    public static void addAdEvent(int action, int adType, String sdkName, String placement) {
        keep("ad " + action + " " + adType + " " + sdkName + " " + placement);
    }
}
