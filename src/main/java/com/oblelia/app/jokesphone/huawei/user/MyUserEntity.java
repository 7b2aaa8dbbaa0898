/*
 * Extends the base device and account record with app-specific fields and adds them to the JSON
 * the base class builds. jsonize takes toJSON's object, adds an extra block and several optional
 * tags; dejsonize fills the account fields through fromJSON and then reads bnc_name back from a
 * tags array. setDID is overridden, and since the base constructor calls it, the id comes from
 * Utils.getDID before this constructor's own fields are set.
 */
package com.oblelia.app.jokesphone.huawei.user;

import android.content.Context;
import android.provider.Settings;

import com.oblelia.app.jokesphone.huawei.other.Constants;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUserEntity extends UserEntity  {

    private String bnc_name;
    private String type;
    private final String platform = "gplay";
    private String alias;
    private String androidID;
    private String mac;
    private final Context mContext;


    public MyUserEntity(Context context) {
        super(context);
        mContext = context;
        // Starting at empty means jsonize leaves out the bnc-name and a tags until a setter gives
        // them a value.
        this.setBncName("");
        this.setAlias("");
        this.setAndroidID(Settings.Secure.getString(mContext.getContentResolver(), "android_id"));
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAndroidID(String androidID) {
        this.androidID = androidID;

    }

    public void setBncName(String bnc_name) {
        this.bnc_name = bnc_name;

    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }

    @Override
    public void setDID(Context context) {
        // Runs inside the base constructor, so it must not read this class's fields, which are
        // still unset at that point.
        did = Utils.getDID(context);
    }

    @Override
    public Constants.JSONizable dejsonize(JSONObject jsonObject) {
        fromJSON(jsonObject, false);
        // Tags are read from the object as passed, not from the usr object that fromJSON unwraps;
        // a malformed entry is logged and skipped.
        JSONArray tags = jsonObject.optJSONArray("tags");

        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                try {
                    JSONObject tag = tags.getJSONObject(i);
                    if (tag.optString("k").equals("bnc-name")) {
                        this.bnc_name = tag.optString("v");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return null;
    }

    @Override
    public JSONObject jsonize() throws JSONException {
        JSONObject ret = this.toJSON();

        JSONObject extra = new JSONObject();
        extra.put("type", type);
        extra.put("credit", 0);
        ret.put("extra", extra);

        // tags is the same object held by ret, so the remove and put below re-store that object
        // with the entries added here.
        JSONObject tags = ret.optJSONObject("tags");
        if (tags != null) {
            tags.put("platform", platform);

            // Each optional value is added only when non-null and non-empty.
            if (bnc_name != null && !bnc_name.equals("")) {
                tags.put("bnc-name", bnc_name);
            }

            if (alias != null && !alias.equals("")) {
                tags.put("a", alias);
            }

            if (androidID != null && !androidID.equals("")) {
                tags.put("aid", androidID);
            }

            if (mac != null && !mac.equals("")) {
                tags.put("mac", mac);
            }


            ret.remove("tags");
            ret.put("tags", tags);
        }
        return ret;
    }

}
