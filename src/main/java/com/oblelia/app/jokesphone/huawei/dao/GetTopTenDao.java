/*
 * Fetches the top-ten jokes from the server, sending the saved and selected country codes with the
 * caller's uid, and maps each array entry to a Bromas object. A null reply gives an empty list,
 * while an error outside per-entry parsing gives null and a Crashlytics report.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTopTenDao {
    /**
     * The uid comes from the caller rather than from the device id, unlike the jokes-list
     * requests.
     */
    public static final List<Bromas> getTopTenList(String uid, Context context) {
        List<Bromas> bromasList = new ArrayList<>();

        try {
            JSONObject params = new JSONObject();
            params.put("c", Utils.getCountrySaved(context));
            params.put("sc", Utils.getCountrySelectedSaved(context));
            params.put("uid", uid);
            Object jresponse = Request.postRequestCrypt("/lua/jokesphone/user/get_top_ten.lua", params, context);

            if(jresponse == null) {
                return bromasList;
            }

            // A reply that is not a JSONArray fails this cast, and the outer catch then returns
            // null.
            JSONArray res = (JSONArray) jresponse;
            int cant = res.length();

            JSONObject myJson = new JSONObject();

            // Each entry is parsed on its own: one missing "_id", "dst", "dial", "uid", "f" or
            // "fecha" is skipped, while a missing titulo, nombre, url or pic only falls back to
            // "".
            for(int i = 0; i < cant; i++) {
                try {
                    Bromas broma = new Bromas();
                    myJson = res.getJSONObject(i);
                    broma.itemId = myJson.getString("_id");
                    broma.destino = myJson.getString("dst");
                    broma.dialplan = myJson.getString("dial");
                    broma.uid = myJson.getString("uid");

                    long millisecs = myJson.getLong("f");
                    Timestamp tsp = new Timestamp(millisecs);
                    Date date = new Date(tsp.getTime());
                    broma.fecha = myJson.getString("fecha");
                    try {
                        broma.titulo = myJson.getString("titulo");
                    } catch (Exception e) {
                        broma.titulo = "";
                        e.printStackTrace();
                    }
                    try {
                        broma.nombre = myJson.getString("nombre");
                    } catch (Exception e) {
                        broma.nombre = "";
                        e.printStackTrace();
                    }

                    try {
                        broma.url = myJson.getString("url");
                    } catch (Exception e) {
                        broma.url = "";
                        e.printStackTrace();
                    }
                    try {
                        broma.pic = myJson.getString("pic");
                    } catch (Exception e) {
                        broma.pic = "";
                        e.printStackTrace();
                    }

                    bromasList.add(broma);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {

            // Any failure at this level, such as building the request or an unexpected reply type,
            // returns null, whereas a null reply returns an empty list.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetTopTen"));
            return null;
        }

        return bromasList;
    }
}
