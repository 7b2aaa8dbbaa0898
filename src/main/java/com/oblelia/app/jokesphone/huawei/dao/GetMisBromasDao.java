/*
 * Fetches the user's jokes from the server and turns each JSON entry into a Bromas object, filling
 * defaults when an optional field is absent or has the wrong type. getBromasList posts the device
 * id and country codes through Request.postRequestCrypt and parses an array reply. It stores the
 * list in DataStore.misBromas before returning it. If that first attempt throws, it retries once
 * with a smaller request, and returns null only when the retry hits a JSONException. getBromaById
 * fetches the same list again and picks one entry by its "_id".
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMisBromasDao {
    /**
     * Always requests the "lpd" variant, so name and number come from local preferences rather
     * than from the reply.
     */
    public static final List<Bromas> getBromasList(Context context) {
        return getBromasList(context, true);
    }

    /**
     * The result is empty, not null, when the reply is null, a JSONObject, an unexpected type, or
     * when every entry fails to parse. Null comes only from a JSONException in the retry path.
     */
    public static final List<Bromas> getBromasList(Context context, boolean isUnnansweredChecked) {
        List<Bromas> bromasList = new ArrayList<>();
        try {
            String uid = Utils.getDID(context);
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("c", Utils.getCountrySaved(context));
            params.put("sc", Utils.getCountrySelectedSaved(context));
            // "lpd" is sent only when the flag is true; otherwise the key is absent from the
            // request.
            if (isUnnansweredChecked) {
                params.put("lpd", true);
            }
            // The reply is inspected by runtime type below: a JSONArray is parsed, and anything
            // else only reports to Crashlytics and leaves the list empty.
            Object jresponse = Request.postRequestCrypt("/lua/jokesphone/user/get_mis_bromas.lua", params, context);
            if (jresponse != null) {
                if (jresponse instanceof JSONArray) {
                    JSONArray res = (JSONArray) jresponse;
                    for (int i = 0; i < res.length(); i++) {
                        // Per-entry guard: if "_id", "dst", "dial", "uid", "f" or "fecha" cannot
                        // be read, only this entry is skipped and the loop goes on with the next
                        // one.
                        try {
                            Bromas broma = new Bromas();
                            JSONObject myJson = res.getJSONObject(i);
                            broma.itemId = myJson.getString("_id");
                            broma.destino = myJson.getString("dst");
                            // With the flag set the destination is blanked, but "dst" is still
                            // read just above, so an entry without "dst" is skipped either way.
                            if (isUnnansweredChecked) {
                                broma.destino = "";
                            } else {
                                broma.destino = myJson.getString("dst");
                            }
                            broma.dialplan = myJson.getString("dial");
                            broma.uid = myJson.getString("uid");
                            long millisecs = myJson.getLong("f");
                            new Timestamp(millisecs).getTime();
                            // Every dash becomes a slash, so "a-b-c" is stored as "a/b/c".
                            broma.fecha = myJson.getString("fecha").replace("-", "/");
                            try {
                                broma.titulo = myJson.getString("titulo");
                            } catch (Exception e) {
                                broma.titulo = "";
                                e.printStackTrace();
                            }
                            // Only getString("dst") can throw here; optString yields "" for a
                            // missing "nombre".
                            try {
                                if (isUnnansweredChecked) {
                                    broma.nombre = "";
                                    broma.numero = "";
                                } else {
                                    // The reply may carry no name; the number is the joke's "dst".
                                    broma.nombre = myJson.optString("nombre");
                                    broma.numero = myJson.getString("dst");
                                }
                            } catch (Exception e) {
                                broma.nombre = "";
                                broma.numero = "";
                                e.printStackTrace();
                            }
                            try {
                                broma.url = myJson.getString("url");
                            } catch (Exception e) {
                                broma.url = "";
                                e.printStackTrace();
                            }
                            try {
                                // A missing or non-boolean "returned" defaults to true, as does
                                // "gnt" below, while "queued" defaults to false.
                                broma.returned = myJson.getBoolean("returned");
                            } catch (Exception e) {
                                broma.returned = true;
                                e.printStackTrace();
                            }
                            try {
                                broma.generated = myJson.getBoolean("gnt");
                            } catch (Exception e) {
                                broma.generated = true;
                                e.printStackTrace();
                            }
                            try {
                                broma.queued = myJson.getBoolean("queued");
                            } catch (Exception e) {
                                broma.queued = false;
                                e.printStackTrace();
                            }

// rmv (removida)
                            try {
                                // The has() check keeps an absent "rmv" out of the catch; a
                                // present but non-boolean value still lands there and gives false.
                                if (myJson.has("rmv")) {
                                    broma.removed = myJson.getBoolean("rmv");
                                } else {
                                    broma.removed = false;
                                }
                            } catch (Exception e) {
                                broma.removed = false;
                                e.printStackTrace();
                            }

// contestador (answering machine detection)
                            try {
                                // Same pattern as "rmv", except that failures here default to
                                // false without printing a stack trace.
                                if (myJson.has("amd")) {
                                    broma.contestador = myJson.getBoolean("amd");
                                } else {
                                    broma.contestador = false;
                                }
                            } catch (Exception e) {
                                broma.contestador = false;
                            }

                            try {
                                broma.pic = myJson.getString("pic");
                                // Rewrites picture paths, so ".../pub/x.png" becomes
                                // ".../pub/jor/x.png". Paths that already contain "/pub/jor/" are
                                // left alone, which stops the segment from being inserted twice.
                                if (broma.pic.contains("/pub/") && !broma.pic.contains("/pub/jor/")) {
                                    broma.pic = broma.pic.replace("/pub/", "/pub/jor/");
                                }
                            } catch (Exception e) {
                                broma.pic = "";
                                e.printStackTrace();
                            }
                            // Overrides the blanks set above with values saved under
                            // "jokename"/"jokenumber" plus the item id; "??????" is shown when
                            // nothing is stored for this id.
                            if (isUnnansweredChecked) {
                                android.content.SharedPreferences prefs = context.getSharedPreferences("jokesphone_prefs", android.content.Context.MODE_PRIVATE);
                                broma.nombre = prefs.getString("jokename" + broma.itemId, "??????");
                                broma.numero = prefs.getString("jokenumber" + broma.itemId, "??????");
                            }
                            // The entry is added before the diagnostic log line, so a failure in
                            // logging cannot drop it.
                            bromasList.add(broma);

// Log para diagnóstico
                            Log.d("ESTADO_BROMA", "Broma: " + broma.titulo +
                                    " | queued=" + broma.queued +
                                    " | returned=" + broma.returned +
                                    " | removed=" + broma.removed +
                                    " | contestador=" + broma.contestador);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (jresponse instanceof JSONObject) {
                    // A JSONObject reply is kept only as a Crashlytics custom key; no entries are
                    // produced.
                    FirebaseCrashlytics.getInstance().setCustomKey("Result", jresponse.toString());
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao_NI "));
                }
            }
        } catch (Exception e) {
            // Retry path: it runs after any exception in the first attempt, including one thrown
            // while building the request.
            e.printStackTrace();
            try {
                // Requires the cached user data to hold a JSONObject under "id"; if it does not,
                // the JSONException below ends the call with null.
                DataStore.myUserData.getJSONObject("id");
                String uid = Utils.getDID(context);
                // This request omits "sc", so only the saved country is sent.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uid", uid);
                jsonObject.put("c", Utils.getCountrySaved(context));
                if (isUnnansweredChecked) {
                    jsonObject.put("lpd", true);
                }
                Object jresponse = Request.postRequestCrypt("/lua/jokesphone/user/get_mis_bromas.lua", jsonObject, context);
                if (jresponse != null) {
                    if (jresponse instanceof JSONArray) {
                        JSONArray res = (JSONArray) jresponse;
                        int i = 0;
                        while (i < res.length()) {
                            try {
                                Bromas broma = new Bromas();
                                JSONObject myJson = res.getJSONObject(i);
                                broma.itemId = myJson.getString("_id");
                                if (isUnnansweredChecked) {
                                    broma.destino = "";
                                } else {
                                    broma.destino = myJson.getString("dst");
                                }
                                broma.dialplan = myJson.getString("dial");
                                broma.uid = myJson.getString("uid");
                                long millisecs = myJson.getLong("f");
                                Timestamp stamp = new Timestamp(millisecs);
                                Date date = new Date(stamp.getTime());
                                // Unlike the first attempt, "fecha" is stored exactly as received,
                                // and "pic" below gets no "/pub/jor/" rewrite.
                                broma.fecha = myJson.getString("fecha");
                                try {
                                    broma.titulo = myJson.getString("titulo");
                                } catch (Exception ex) {
                                    broma.titulo = "";
                                    e.printStackTrace();
                                }
                                try {
                                    if (isUnnansweredChecked) {
                                        broma.nombre = "";
                                        broma.numero = "";
                                    } else {
                                        broma.nombre = myJson.optString("nombre");
                                        broma.numero = myJson.getString("dst");
                                    }
                                } catch (Exception ex) {
                                    broma.nombre = "";
                                    broma.numero = "";
                                    ex.printStackTrace();
                                }
                                try {
                                    broma.url = myJson.getString("url");
                                } catch (Exception ex) {
                                    broma.url = "";
                                    ex.printStackTrace();
                                }
                                try {
                                    broma.returned = myJson.getBoolean("returned");
                                } catch (Exception ex) {
                                    broma.returned = true;
                                    ex.printStackTrace();
                                }
                                try {
                                    broma.generated = myJson.getBoolean("gnt");
                                } catch (Exception ex) {
                                    broma.generated = true;
                                    ex.printStackTrace();
                                }
                                try {
                                    broma.queued = myJson.getBoolean("queued");
                                } catch (Exception ex) {
                                    broma.queued = false;
                                    ex.printStackTrace();
                                }
                                try {
                                    // These booleans are read without has(); a missing key raises
                                    // and is caught, giving the same false default as the first
                                    // attempt.
                                    broma.removed = myJson.getBoolean("rmv");
                                } catch (Exception ex) {
                                    broma.removed = false;
                                    ex.printStackTrace();
                                }
                                try {
                                    broma.contestador = myJson.getBoolean("amd");
                                } catch (Exception ex) {
                                    broma.contestador = false;
                                    ex.printStackTrace();
                                }
                                try {
                                    broma.pic = myJson.getString("pic");
                                } catch (Exception ex) {
                                    broma.pic = "";
                                    ex.printStackTrace();
                                }
                                // Only the name is loaded from preferences here; the number stays
                                // "" from the branch above.
                                if (isUnnansweredChecked) {
                                    broma.nombre = context.getSharedPreferences("jokesphone_prefs", android.content.Context.MODE_PRIVATE).getString("jokename" + broma.itemId, "??????");
                                }
                                bromasList.add(broma);
                            } catch (Exception ex) {
                                e.printStackTrace();
                            }
                            i++;
                        }
                    } else if (jresponse instanceof JSONObject) {
                        FirebaseCrashlytics.getInstance().setCustomKey("Result", jresponse.toString());
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao_NI "));
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao: " + ex.getLocalizedMessage()));
                return null;
            }
        }
        // Replaces the shared cache with this list on every non-null path, even when it is empty.
        DataStore.misBromas = bromasList;
        return bromasList;
    }

    /**
     * Sends no "sc" or "lpd", scans the array linearly and returns the first entry whose "_id"
     * matches. It returns null when nothing matches, when the reply is null, or when any exception
     * is thrown, including a cast failure on a non-array reply. Only url, fecha, titulo, pic,
     * nombre, numero, removed and itemId are filled.
     */
    public static Bromas getBromaById(Context context, String itemId) {
        try {
            String uid = Utils.getDID(context);
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("c", Utils.getCountrySaved(context));
            Object jresponse = Request.postRequestCrypt("/lua/jokesphone/user/get_mis_bromas.lua", params, context);
            if (jresponse != null) {
                JSONArray res = (JSONArray) jresponse;
                for (int i = 0; i < res.length(); i++) {
                    JSONObject myJson = res.getJSONObject(i);
                    // An entry without "_id" throws, and the outer catch turns this into null for
                    // the whole lookup rather than skipping that entry.
                    if (myJson.getString("_id").equals(itemId)) {
                        Bromas broma = new Bromas();
                        broma.url = myJson.optString("url", "");
                        broma.fecha = myJson.optString("fecha", "");
                        broma.titulo = myJson.optString("titulo", "");
                        broma.itemId = itemId;
                        broma.pic = myJson.optString("pic", "");
                        if (broma.pic.contains("/pub/") && !broma.pic.contains("/pub/jor/")) {
                            broma.pic = broma.pic.replace("/pub/", "/pub/jor/");
                        }
                        // Name and number are always taken from preferences here, whatever the
                        // reply holds, with "??????" when nothing is stored for this id.
                        android.content.SharedPreferences prefs = context.getSharedPreferences("jokesphone_prefs", android.content.Context.MODE_PRIVATE);
                        broma.nombre = prefs.getString("jokename" + broma.itemId, "??????");
                        broma.numero = prefs.getString("jokenumber" + broma.itemId, "??????");
                        broma.removed = myJson.optBoolean("rmv", false);
                        return broma;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
