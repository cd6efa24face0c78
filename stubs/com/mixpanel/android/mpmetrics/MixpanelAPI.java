/*
 * Stand-in for Mixpanel's analytics SDK, which is an outside service served only as an aar.
 * Events queue in memory; flush() writes them with their properties to the log and empties the
 * queue. Nothing is sent over the network.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {
    private static final Map<List<Object>, MixpanelAPI> INSTANCES = new HashMap<>();
    private final List<String> _Queue = new ArrayList<>();

    // One instance per application and token, so every caller queues into the same place.
    public static synchronized MixpanelAPI getInstance(final Context pContext, final String pToken) {
        List<Object> key = Arrays.<Object>asList(pContext.getApplicationContext(), pToken);
        if (!INSTANCES.containsKey(key)) {
            INSTANCES.put(key, new MixpanelAPI());
        }
        return INSTANCES.get(key);
    }

    public synchronized void track(final String pEventName, final JSONObject pProperties) {
        // The real SDK adds time and distinct_id to these properties; this stub doesn't.
        _Queue.add(pEventName + " " + pProperties);
    }

    public synchronized void flush() {
        for (String event : _Queue) {
            Log.i("MixpanelAPI", event);
        }
        _Queue.clear();
    }
}
