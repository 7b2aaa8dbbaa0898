/*
 * Holds one status event read from a JSON object; fromJson uses the opt getters, so missing or
 * mistyped keys become an empty string or zero (trigger falls back to "open") instead of throwing.
 */
package com.oblelia.app.jokesphone.huawei.data;

import org.json.JSONObject;

public class EventStatus {
    public String id, uid;
    public long   from, to;
    public String url;
    public int    priority;
    public int    maxTimes;
    public String trigger; // "open"

    public static EventStatus fromJson(JSONObject ev) {
        EventStatus s = new EventStatus();
        s.id       = ev.optString("_id","");
        s.uid      = ev.optString("uid","");
        s.from     = ev.optLong("from",0);
        s.to       = ev.optLong("to",0);
        s.url      = ev.optString("url","");
        s.priority = ev.optInt("priority",0);
        // The JSON key is "max_times", not "maxTimes".
        s.maxTimes = ev.optInt("max_times",0);
        s.trigger  = ev.optString("trigger","open");
        return s;
    }
}
