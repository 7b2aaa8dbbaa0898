/*
 * Fetches user records and writes user tags and devices on the server, each call posting a JSON
 * body through Request.postRequestCrypt. updateUserTags compares locally gathered tags with those
 * stored on a fetched user, merges them and decides whether a write is needed. It then picks a
 * setUserTags variant by which identifier the record carries. The setters report success only when
 * "res" is exactly "ok", and they turn exceptions into false plus a Crashlytics report.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.utils.Ascii85OutputStream;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class UserDAO {

    /**
     * Posts the caller's body unchanged and returns the reply as a JSONObject or null, and
     * getUserNoUvInfo differs only by posting to "/usr".
     */
    public static JSONObject getUser(JSONObject jsObjForPost, Context context) {
        Object res = Request.postRequestCrypt("/usr?i=1", jsObjForPost, context);
        if (res != null)
            return (JSONObject) res;
        else
            return null;
    }

    /**
     * The three setters share one endpoint and one reply check and differ only in how the user is
     * identified: here by name and password, then by a nested device id, then by uid.
     */
    public static boolean setUserTags(String user, String pass, JSONObject tags, Context context) {
        boolean result = false;
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("uv", Ascii85OutputStream.ModelConstants.UV);
            jsonParams.put("user", user);
            jsonParams.put("passwd", pass);
            jsonParams.put("tags", tags);
            Object res = Request.postRequestCrypt("/usr/set-tags", jsonParams, context);
            if (res != null) {
                JSONObject scrt_res = (JSONObject) res;
                // equals is case-sensitive here, unlike the equalsIgnoreCase checks in the
                // membership and purchase DAOs.
                if (scrt_res != null && scrt_res.optString("res").equals("ok")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_updateUserTags_DAO"));
        }
        return result;
    }

    public static boolean setUserTagsByDID(String did, JSONObject tags, Context context) {
        boolean result = false;
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("uv", Ascii85OutputStream.ModelConstants.UV);
            // The device id is sent nested as {"id": {"did": ...}}, not at the top level.
            JSONObject user_id = new JSONObject();
            user_id.put("did", did);
            jsonParams.put("id", user_id);
            jsonParams.put("tags", tags);
            Object res = Request.postRequestCrypt("/usr/set-tags", jsonParams, context);
            if (res != null) {
                JSONObject scrt_res = (JSONObject) res;
                if (scrt_res != null && scrt_res.optString("res").equals("ok")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_setUserTagsByDID_DAO"));
        }
        return result;
    }

    public static boolean setUserTagsByUID(String uid, JSONObject tags, Context context) {
        boolean result = false;
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("uv", Ascii85OutputStream.ModelConstants.UV);
            jsonParams.put("uid", uid);
            jsonParams.put("tags", tags);
            Object res = Request.postRequestCrypt("/usr/set-tags", jsonParams, context);
            if (res != null) {
                JSONObject scrt_res = (JSONObject) res;
                if (scrt_res != null && scrt_res.optString("res").equals("ok")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_setUserTagsByUID_DAO"));
        }
        return result;
    }

    /**
     * tags must hold r, v, mcc and mnc, and user must hold a "tags" array of {k, v} objects,
     * otherwise a getter throws and the method returns false. tags is changed in place and becomes
     * the set that is sent.
     */
    public static boolean updateUserTags(JSONObject user, JSONObject tags, boolean forceUpdate, Context context) {
        if (user != null) {
            try {

                JSONArray userTags = user.getJSONArray("tags");
                String r = tags.getString("r");
                String v = tags.getString("v");
                String mcc = tags.getString("mcc");
                String mnc = tags.getString("mnc");

                // This string round-trip copy loses, below, every key the server already has, so
                // it ends up holding only local-only tags, and when forceUpdate is true nothing is
                // removed.
                JSONObject localOnlyTags = new JSONObject(tags.toString());

                boolean needUpdate = forceUpdate;

                if (!needUpdate) {
                    boolean noTagUpdate = false;
                    // The last "notagupdate" entry wins, matched in any letter case, and when true
                    // it makes the server's mcc and mnc replace differing local ones.
                    for (int i = 0; i < userTags.length(); i++) {
                        JSONObject jsonObject = userTags.getJSONObject(i);
                        String k = jsonObject.getString("k");
                        if (k.equalsIgnoreCase("notagupdate")) {
                            noTagUpdate = jsonObject.getBoolean("v");
                        }
                    }
                    for (int i = 0; i < userTags.length(); i++) {
                        String k = userTags.getJSONObject(i).getString("k");
                        JSONObject tag = userTags.getJSONObject(i);
                        localOnlyTags.remove(k);
                        if (tags.opt(k) == null) {
                            // Server-only tags are copied into the outgoing set, so a write does
                            // not drop them.
                            tags.put(k, tag.getString("v"));
                        } else if (k.equals("r") && !tag.getString("v").equals(r) ||
                                k.equals("v") && !tag.getString("v").equals(v) ||
                                k.equals("mcc") && !tag.getString("v").equals(mcc) ||
                                k.equals("mnc") && !tag.getString("v").equals(mnc)) {
                            // Example: with server mcc "214" and local "0", the second chain
                            // stores 214 as an integer and no write is flagged. With local "215",
                            // 215 is kept (or 214 when noTagUpdate) and needUpdate becomes true,
                            // and a differing r or v always sets it.
                            if (k.equals("mcc") && noTagUpdate) {
                                tags.put("mcc", Integer.valueOf(tag.getString("v")));
                            } else if (k.equals("mnc") && noTagUpdate) {
                                tags.put("mnc", Integer.valueOf(tag.getString("v")));
                            } else if (k.equals("mcc") && !mcc.equals("0")) {
                                tags.put("mcc", Integer.parseInt(mcc));
                            } else if (k.equals("mnc") && !mnc.equals("0")) {
                                tags.put("mnc", Integer.parseInt(mnc));
                            }
                            if (k.equals("mcc") && mcc.equals("0")) {
                                tags.put("mcc", Integer.parseInt(tag.getString("v")));
                            } else if (k.equals("mnc") && mnc.equals("0")) {
                                tags.put("mnc", Integer.parseInt(tag.getString("v")));
                            } else {
                                needUpdate = true;
                            }
                        }
                    }
                }
                // The text check covers keys and values, so "pressGrabar" anywhere in the
                // serialized tags forces a write.
                if (tags.toString().contains("pressGrabar")) {
                    needUpdate = true;
                }
                Iterator<String> jObjectKeys = localOnlyTags.keys();
                while (jObjectKeys.hasNext()) {
                    String jObjectKey = jObjectKeys.next();
                    // A local-only "msisdn" tag forces a write.
                    if (jObjectKey.equals("msisdn")) needUpdate = true;
                }

                String uid = user.optString("_id");

                // Identifiers are tried in order: the "_id" uid, then the first entry's did, then
                // name and password. With no need to write or no usable identifier the result is
                // false.
                if (uid != null && !uid.isEmpty() && needUpdate) {
                    return setUserTagsByUID(uid, tags, context);
                }

                JSONArray id = user.optJSONArray("id");

                if (id != null && id.length() > 0 && needUpdate) {

                    // Only the first id entry is used, and a non-object entry throws, which the
                    // catch turns into false.
                    String did = ((JSONObject) id.get(0)).optString("did");

                    if (did != null && did.length() > 0) {
                        return setUserTagsByDID(did, tags, context);
                    }
                }

                String st_user = user.optString("user");
                String st_passwd = user.optString("passwd");
                if (st_user.length() > 0 && needUpdate && st_passwd.length() > 0) {
                    return setUserTags(st_user, st_passwd, tags, context);
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static boolean addUserDeviceByDID(String user_did, String id_id, JSONObject extra, Context context) {
        boolean result = false;
        // Adding a device under its own id is refused without a request, and id_id must be
        // non-null here.
        if (id_id.equals(user_did)) {
            return false;
        }
        JSONObject jsonParams = new JSONObject();
        // A failure while building the body is ignored, so the request is still sent with whatever
        // keys were added.
        try {
            JSONObject id = new JSONObject();
            id.put("dtype", "adr");
            id.put("did", id_id);
            if (extra != null) {
                id.put("extra", extra);
            }
            jsonParams.put("uv", Ascii85OutputStream.ModelConstants.UV);
            jsonParams.put("did", user_did);
            jsonParams.put("id", id);
        } catch (Exception e) {
        }
        // This request and the cast sit outside any try, so their exceptions reach the caller.
        Object res = Request.postRequestCrypt("/usr/add-device", jsonParams, context);
        if (res != null) {
            JSONObject scrt_res = (JSONObject) res;
            if (scrt_res != null && scrt_res.optString("res").equals("ok")) {
                result = true;
            }
        }
        return result;
    }

    public static JSONObject getUserNoUvInfo(JSONObject jsObjForPost, Context context) {
        Object res = Request.postRequestCrypt("/usr", jsObjForPost, context);
        if (res != null)
            return (JSONObject) res;
        else
            return null;
    }

}
