// Stand-in for Flurry Analytics' FlurryAgent (the SDK is not served, and reporting needs Flurry's servers): keeps the
// events logged, in order, as "name" or "name {params}"; getEvents() for tests.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {

    private static final List<String> events = new ArrayList<String>();

    public static void logEvent(String eventId) {
        events.add(eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        events.add(eventId + " " + parameters);
    }

    public static void onEndSession(Context context) {
    }

    public static List<String> getEvents() {
        return new ArrayList<String>(events);
    }
}
