// Stand-in for firebase-perf's Trace: measures the time between start and stop and logs it.
package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startedAt = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void start() {
        startedAt = System.nanoTime();
    }

    public void stop() {
        if (startedAt < 0) return;
        // Only logged; the library uploads the trace to Performance Monitoring.
        Log.d("Trace", name + " " + (System.nanoTime() - startedAt) / 1000000 + " ms " + attributes);
        startedAt = -1;
    }
}
