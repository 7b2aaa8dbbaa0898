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

/**
 * Loads the user's jokes from get_mis_bromas.lua, turns each array element into a Bromas and
 * caches the result in DataStore.misBromas.
 */
public class GetMisBromasDao {
    /**
     * Defaults to isUnnansweredChecked = true, so destination, name and number are not taken from
     * the server.
     */
    public static final List<Bromas> getBromasList(Context context) {
        return getBromasList(context, true);
    }

    /**
     * Returns an empty list when the response is null or not an array. Returns null only when the
     * fallback request fails with a JSONException. An element missing _id, dst, dial, uid, f or
     * fecha is dropped and the rest are kept.
     */
    public static final List<Bromas> getBromasList(Context context, boolean isUnnansweredChecked) {
        List<Bromas> bromasList = new ArrayList<>();
        try {
            String uid2 = Utils.getDID(context);
            JSONObject params = new JSONObject();
            params.put("uid", uid2);
            params.put("c", Utils.getCountrySaved(context));
            params.put("sc", Utils.getCountrySelectedSaved(context));
            // "lpd" is sent only when the flag is set. Otherwise the key is absent rather than
            // false.
            if (isUnnansweredChecked) {
                params.put("lpd", true);
            }
            // The result can be a JSONArray of jokes, a JSONObject result or something else. Only
            // the array fills the list.
            Object jresponse = Request.postRequestCrypt("/lua/jokesphone/user/get_mis_bromas.lua", params, context);
            if (jresponse != null) {
                if (jresponse instanceof JSONArray) {
                    JSONArray res = (JSONArray) jresponse;
                    for (int i = 0; i < res.length(); i++) {
                        // Per-element try: a failure on a required field skips just this element.
                        try {
                            Bromas broma = new Bromas();
                            JSONObject myJson = res.getJSONObject(i);
                            broma.itemId = myJson.getString("_id");
                            broma.destino = myJson.getString("dst");
                            // "dst" is still read above in this mode, so an element without it is
                            // dropped even though the value is blanked here.
                            if (isUnnansweredChecked) {
                                broma.destino = "";
                            } else {
                                broma.destino = myJson.getString("dst");
                            }
                            broma.dialplan = myJson.getString("dial");
                            broma.uid = myJson.getString("uid");
                            long millisecs = myJson.getLong("f");
                            new Timestamp(millisecs).getTime();
                            // Every '-' becomes '/', e.g. "01-02-03" becomes "01/02/03". The
                            // fallback path keeps the dashes.
                            broma.fecha = myJson.getString("fecha").replace("-", "/");
                            try {
                                broma.titulo = myJson.getString("titulo");
                            } catch (Exception e) {
                                broma.titulo = "";
                                e.printStackTrace();
                            }
                            try {
                                if (isUnnansweredChecked) {
                                    broma.nombre = "";
                                    broma.numero = "";
                                } else {
                                    // The reply may carry no name; the number is the joke's "dst".
                                    broma.nombre = myJson.optString("nombre");
                                    broma.numero = myJson.getString("dst");
                                }
                            } catch (Exception e2) {
                                broma.nombre = "";
                                broma.numero = "";
                                e2.printStackTrace();
                            }
                            try {
                                broma.url = myJson.getString("url");
                            } catch (Exception e3) {
                                broma.url = "";
                                e3.printStackTrace();
                            }
                            // A missing "returned" or "gnt" counts as true, while a missing
                            // "queued" counts as false.
                            try {
                                broma.returned = myJson.getBoolean("returned");
                            } catch (Exception e4) {
                                broma.returned = true;
                                e4.printStackTrace();
                            }
                            try {
                                broma.generated = myJson.getBoolean("gnt");
                            } catch (Exception e5) {
                                broma.generated = true;
                                e5.printStackTrace();
                            }
                            try {
                                broma.queued = myJson.getBoolean("queued");
                            } catch (Exception e6) {
                                broma.queued = false;
                                e6.printStackTrace();
                            }

// rmv (removida)
                            try {
                                // A missing "rmv" or "amd" is read as false rather than skipping
                                // the element.
                                if (myJson.has("rmv")) {
                                    broma.removed = myJson.getBoolean("rmv");
                                } else {
                                    broma.removed = false;
                                }
                            } catch (Exception e7) {
                                broma.removed = false;
                                e7.printStackTrace();
                            }

// contestador (answering machine detection)
                            try {
                                if (myJson.has("amd")) {
                                    broma.contestador = myJson.getBoolean("amd");
                                } else {
                                    broma.contestador = false;
                                }
                            } catch (Exception e8) {
                                broma.contestador = false;
                            }

                            try {
                                broma.pic = myJson.getString("pic");
                                // The contains check keeps this rewrite from running twice, e.g.
                                // ".../pub/a.png" becomes ".../pub/jor/a.png". replace() rewrites
                                // every "/pub/" in the string.
                                if (broma.pic.contains("/pub/") && !broma.pic.contains("/pub/jor/")) {
                                    broma.pic = broma.pic.replace("/pub/", "/pub/jor/");
                                }
                            } catch (Exception e10) {
                                broma.pic = "";
                                e10.printStackTrace();
                            }
                            // In this mode, name and number come from local prefs keyed by itemId
                            // and overwrite the blanks set above. "??????" marks a joke with
                            // nothing stored.
                            if (isUnnansweredChecked) {
                                android.content.SharedPreferences prefs = context.getSharedPreferences("jokesphone_prefs", android.content.Context.MODE_PRIVATE);
                                broma.nombre = prefs.getString("jokename" + broma.itemId, "??????");
                                broma.numero = prefs.getString("jokenumber" + broma.itemId, "??????");
                            }
                            bromasList.add(broma);

// Log para diagnóstico
                            Log.d("ESTADO_BROMA", "Broma: " + broma.titulo +
                                    " | queued=" + broma.queued +
                                    " | returned=" + broma.returned +
                                    " | removed=" + broma.removed +
                                    " | contestador=" + broma.contestador);
                        } catch (Exception e11) {
                            e11.printStackTrace();
                        }
                    }
                } else if (jresponse instanceof JSONObject) {
                    // A JSONObject reply is only attached to crash reports as "Result", and the
                    // list stays empty.
                    FirebaseCrashlytics.getInstance().setCustomKey("Result", jresponse.toString());
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao_NI "));
                }
            }
        } catch (Exception e12) {
            // Any exception in the first attempt leads to one retry with a smaller request. Jokes
            // already added to bromasList stay in it.
            e12.printStackTrace();
            try {
                // Throws JSONException when myUserData has no "id" object. That goes to the catch
                // below and returns null without a second request.
                DataStore.myUserData.getJSONObject("id");
                String uid2 = Utils.getDID(context);
                // The retry request carries no "sc".
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uid", uid2);
                jsonObject.put("c", Utils.getCountrySaved(context));
                if (isUnnansweredChecked) {
                    jsonObject.put("lpd", true);
                }
                Object jresponse2 = Request.postRequestCrypt("/lua/jokesphone/user/get_mis_bromas.lua", jsonObject, context);
                // Unlike the first pass, this pass leaves fecha with its dashes, does not rewrite
                // pic and does not restore numero from prefs.
                if (jresponse2 != null) {
                    if (jresponse2 instanceof JSONArray) {
                        JSONArray res2 = (JSONArray) jresponse2;
                        JSONObject myJson2 = new JSONObject();
                        int i2 = 0;
                        while (i2 < res2.length()) {
                            try {
                                Bromas broma2 = new Bromas();
                                JSONObject myJson3 = res2.getJSONObject(i2);
                                broma2.itemId = myJson3.getString("_id");
                                if (isUnnansweredChecked) {
                                    broma2.destino = "";
                                } else {
                                    broma2.destino = myJson3.getString("dst");
                                }
                                broma2.dialplan = myJson3.getString("dial");
                                broma2.uid = myJson3.getString("uid");
                                long millisecs2 = myJson3.getLong("f");
                                Timestamp stamp = new Timestamp(millisecs2);
                                Date date = new Date(stamp.getTime());
                                broma2.fecha = myJson3.getString("fecha");
                                try {
                                    broma2.titulo = myJson3.getString("titulo");
                                } catch (Exception e13) {
                                    broma2.titulo = "";
                                    e12.printStackTrace();
                                }
                                try {
                                    if (isUnnansweredChecked) {
                                        broma2.nombre = "";
                                        broma2.numero = "";
                                    } else {
                                        broma2.nombre = myJson3.optString("nombre");
                                        broma2.numero = myJson3.getString("dst");
                                    }
                                } catch (Exception e14) {
                                    broma2.nombre = "";
                                    broma2.numero = "";
                                    e14.printStackTrace();
                                }
                                try {
                                    broma2.url = myJson3.getString("url");
                                } catch (Exception e15) {
                                    broma2.url = "";
                                    e15.printStackTrace();
                                }
                                try {
                                    broma2.returned = myJson3.getBoolean("returned");
                                } catch (Exception e16) {
                                    broma2.returned = true;
                                    e16.printStackTrace();
                                }
                                try {
                                    broma2.generated = myJson3.getBoolean("gnt");
                                } catch (Exception e17) {
                                    broma2.generated = true;
                                    e17.printStackTrace();
                                }
                                try {
                                    broma2.queued = myJson3.getBoolean("queued");
                                } catch (Exception e18) {
                                    broma2.queued = false;
                                    e18.printStackTrace();
                                }
                                // A missing key throws here and ends as false, the same result as
                                // the has() checks in the first pass.
                                try {
                                    broma2.removed = myJson3.getBoolean("rmv");
                                } catch (Exception e19) {
                                    broma2.removed = false;
                                    e19.printStackTrace();
                                }
                                try {
                                    broma2.contestador = myJson3.getBoolean("amd");
                                } catch (Exception e21) {
                                    broma2.contestador = false;
                                    e21.printStackTrace();
                                }
                                try {
                                    broma2.pic = myJson3.getString("pic");
                                } catch (Exception e31) {
                                    broma2.pic = "";
                                    e31.printStackTrace();
                                }
                                if (isUnnansweredChecked) {
                                    broma2.nombre = context.getSharedPreferences("jokesphone_prefs", android.content.Context.MODE_PRIVATE).getString("jokename" + broma2.itemId, "??????");
                                }
                                bromasList.add(broma2);
                            } catch (Exception e4) {
                                e12.printStackTrace();
                            }
                            i2++;
                        }
                    } else if (jresponse2 instanceof JSONObject) {
                        FirebaseCrashlytics.getInstance().setCustomKey("Result", jresponse2.toString());
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao_NI "));
                    }
                }
            } catch (JSONException e20) {
                e20.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetMisBromasDao: " + e20.getLocalizedMessage()));
                // Only JSONException is caught here, so any other exception from the retry leaves
                // this method. DataStore.misBromas is not updated on this path.
                return null;
            }
        }
        // The cache is replaced even with an empty list.
        DataStore.misBromas = bromasList;
        return bromasList;
    }

    /**
     * Fetches the whole list without "lpd" or "sc" and returns the element whose _id equals
     * itemId. It returns null when nothing matches, the response is null or any error occurs. Only
     * url, fecha, titulo, itemId, pic, nombre, numero and removed are set.
     */
    public static Bromas getBromaById(Context context, String itemId) {
        try {
            String uid = Utils.getDID(context);
            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("c", Utils.getCountrySaved(context));
            Object jresponse = Request.postRequestCrypt("/lua/jokesphone/user/get_mis_bromas.lua", params, context);
            if (jresponse != null) {
                // A non-array response throws ClassCastException here, which the outer catch turns
                // into null.
                JSONArray res = (JSONArray) jresponse;
                for (int i = 0; i < res.length(); i++) {
                    JSONObject myJson = res.getJSONObject(i);
                    // Every element up to the match needs an "_id". One without it aborts the
                    // whole search with null.
                    if (myJson.getString("_id").equals(itemId)) {
                        Bromas broma = new Bromas();
                        // The optional getters let missing fields fall back to defaults instead of
                        // failing the lookup.
                        broma.url = myJson.optString("url", "");
                        broma.fecha = myJson.optString("fecha", "");
                        broma.titulo = myJson.optString("titulo", "");
                        broma.itemId = itemId;
                        broma.pic = myJson.optString("pic", "");
                        if (broma.pic.contains("/pub/") && !broma.pic.contains("/pub/jor/")) {
                            broma.pic = broma.pic.replace("/pub/", "/pub/jor/");
                        }
                        // Name and number always come from local prefs here, never from the
                        // response.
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
