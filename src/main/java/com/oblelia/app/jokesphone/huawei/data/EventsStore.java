/*
 * Keeps status events in one private SharedPreferences file, together with a first-open-shown
 * flag, a shown counter per event id and the time of the last status fetch. saveRaw stores the
 * array as text and load parses it back, while parse converts an array without storing it.
 * shouldRefreshStatus compares against the time written by setLastStatusFetchNow.
 */
package com.oblelia.app.jokesphone.huawei.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Almacenador y util local para status (events):
 * - persistencia de JSON
 * - flag de first open mostrado y contadores por evento
 */
public final class EventsStore {
    private static final String PREFS = "status_events_prefs";
    private static final String K_EVENTS_JSON = "events_json";
    private static final String K_FIRST_OPEN_SHOWN = "first_open_shown";
    private static final String K_LAST_FETCH = "last_status_fetch_ms";

    private static SharedPreferences sp(Context c){
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------- Status JSON ----------
    public static void saveRaw(Context c, JSONArray arr){
        if(arr == null){
            // A null array deletes the stored text, so load then falls back to "[]" and returns an
            // empty list.
            sp(c).edit().remove(K_EVENTS_JSON).apply();
        } else {
            sp(c).edit().putString(K_EVENTS_JSON, arr.toString()).apply();
        }
    }

    /** Devuelve la lista de eventos actual desde SharedPreferences (parseada). */
    public static List<EventStatus> load(Context c){
        // Stored text that is not a valid array makes the JSONArray constructor throw; the catch
        // below swallows it, so load returns an empty list.
        String s = sp(c).getString(K_EVENTS_JSON, "[]");
        List<EventStatus> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(s);
            for (int i=0;i<arr.length();i++){
                JSONObject ev = arr.optJSONObject(i);
                // Elements that are not objects are skipped instead of failing the whole list.
                if (ev != null) list.add(EventStatus.fromJson(ev));
            }
        } catch (Exception ignored) {}
        return list;
    }

    /** Parsea un JSONArray en List<EventStatus> (sin guardar). */
    public static List<EventStatus> parse(JSONArray arr){
        List<EventStatus> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i=0;i<arr.length();i++){
            JSONObject ev = arr.optJSONObject(i);
            if (ev != null) list.add(EventStatus.fromJson(ev));
        }
        return list;
    }
   
    /**
     * Each event id gets its own counter key in the same prefs file as the other keys.
     */
    private static String keyCount(String id){ return "cnt_" + id; }

    public static boolean isFirstOpenAlreadyShown(Context c){
        return sp(c).getBoolean(K_FIRST_OPEN_SHOWN, false);
    }

    public static void markFirstOpenShown(Context c){
        sp(c).edit().putBoolean(K_FIRST_OPEN_SHOWN, true).apply();
    }

    public static int getShownCount(Context c, String id){
        return sp(c).getInt(keyCount(id), 0);
    }

    public static void incShownCount(Context c, String id){
        // A counter that was never set reads as 0, so the first call stores 1.
        int cur = getShownCount(c, id);
        sp(c).edit().putInt(keyCount(id), cur+1).apply();
    }

    public static void setLastStatusFetchNow(Context c){
        sp(c).edit().putLong(K_LAST_FETCH, System.currentTimeMillis()).apply();
    }
     /** ¿Pasaron >= intervalMs desde el último fetch de status registrado? */
    public static boolean shouldRefreshStatus(Context c, long intervalMs){
        // With no recorded fetch, last is 0, so diff is the full current epoch time. Example:
        // last=1000, now=4000 and intervalMs=3000 give diff 3000, which returns true because the
        // test is >=.
        long last = sp(c).getLong(K_LAST_FETCH, 0L);
        long now = System.currentTimeMillis();
        long diff = now - last;
        boolean should = diff >= intervalMs;
        Log.d("StatusRefresh", "last="+last+" now="+now+" diff="+diff+"ms refresh="+should);
        return should;
         
    }
}
