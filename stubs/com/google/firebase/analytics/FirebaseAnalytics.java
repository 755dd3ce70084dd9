package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase Analytics service, which needs Google Play services and Google's
 * servers. It keeps each logged event, name and parameters, in order.
 */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static class Param {
        public static final String ITEM_ID = "item_id";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Null params throw here, in the Bundle copy, though the real logEvent accepts null.
     */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, new Bundle(params)));
    }

    /** The events logged so far, oldest first. */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
