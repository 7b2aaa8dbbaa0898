/*
 * Collects a device and account profile, reads it back from server JSON and writes it out as JSON.
 * The constructor fills the device fields in a fixed order from Build, the default Locale, the
 * package info and the telephony and window services; setDID is one of those calls, so a subclass
 * override runs before the subclass's own fields are set. fromJSON takes account fields and,
 * optionally, device tags from a response, and toJSON builds the base request object that
 * subclasses extend. Fields are public or protected and shared directly with subclasses, which
 * supply the JSONizable methods.
 */
package com.oblelia.app.jokesphone.huawei.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.oblelia.app.jokesphone.huawei.other.Constants;
import com.oblelia.app.jokesphone.huawei.utils.Ascii85OutputStream;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserEntity implements Constants.JSONizable {
    public String did;
    public String uv;
    public int screen_height;
    public int screen_width;
    public String device;
    public String model;
    public String manufacturer;
    public String release;
    public String language;
    public String country;
    public String version;
    public Integer mcc;
    public Integer mnc;
    protected String sip_user;
    protected String sip_pass;
    /**
     * Language-specific block picked from uv_info by fromJSON; stays null when the response has no
     * uv_info or no matching entry.
     */
    public JSONObject info = null;
    public String cpu_abi;
    public String dtype;
    public String uid;
    protected String username;
    protected String password;
    public String msisdn;
    private final Context context;

    public UserEntity(Context context) {
        this.context = context;
        setUniverse(Ascii85OutputStream.ModelConstants.UV);
        setDtype();
        setDID(context);
        setAppVersion(context);
        setCountry();
        setDeviceModel();
        setDevice();
        setLanguage();
        setManufacturer();
        setMCC_MNC(context);
        setRelease();
        setScreenResolution(context);
        setCPU_ABI();
    }

    /**
     * Accepts either the user object itself or a wrapper holding uv_info and usr; with a wrapper
     * the user fields come from usr and uv_info is kept for the info lookup at the end. Missing
     * string keys become empty strings through optString.
     */
    public void fromJSON(JSONObject uv_info_usr, boolean extras){
        JSONObject uv_info = null;
        if(uv_info_usr.has("uv_info")){
            uv_info = uv_info_usr.optJSONObject("uv_info");
            uv_info_usr = uv_info_usr.optJSONObject("usr");
        }
        this.uv = uv_info_usr.optString("uv");
        JSONObject uid = uv_info_usr.optJSONObject("_id");
        JSONArray uidA = uv_info_usr.optJSONArray("_id");
        // _id may be an object such as {"$oid": "abc"}, giving abc, or an array whose first
        // element is used; otherwise uid is the empty string.
        if(uid != null) {
            this.uid = uid.optString("$oid");
        }else if(uidA != null){
            this.uid = uidA.optString(0);
        }else{
            this.uid = "";
        }
        this.username = uv_info_usr.optString("user");
        this.password = uv_info_usr.optString("passwd");
        this.sip_user = uv_info_usr.optString("sip_user");
        this.sip_pass = uv_info_usr.optString("sip_password");

        // Tags are an array of {k, v} entries and unknown keys are ignored. A missing tags array,
        // a non-integer value for mcc, mnc, h or w, or any other error ends the loop silently,
        // keeping whatever fields were set before it.
        if(extras){
            JSONArray tags = null;
            try {
                tags = uv_info_usr.getJSONArray("tags");

                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    if (tag.getString("k").equals("mf")) {
                        manufacturer = tag.getString("v");
                    } else if (tag.getString("k").equals("m")) {
                        model = tag.getString("v");
                    } else if (tag.getString("k").equals("mcc")) {
                        mcc = tag.getInt("v");
                    } else if (tag.getString("k").equals("mnc")) {
                        mnc = tag.getInt("v");
                    } else if (tag.getString("k").equals("r")) {
                        release = tag.getString("v");
                    } else if (tag.getString("k").equals("v")) {
                        version = tag.getString("v");
                    } else if (tag.getString("k").equals("l")) {
                        language = tag.getString("v");
                    } else if (tag.getString("k").equals("c")) {
                        country = tag.getString("v");
                    } else if (tag.getString("k").equals("d")) {
                        device = tag.getString("v");
                    } else if (tag.getString("k").equals("h")) {
                        screen_height = tag.getInt("v");
                    } else if (tag.getString("k").equals("w")) {
                        screen_width = tag.getInt("v");
                    } else if (tag.getString("k").equals("cpu")) {
                        cpu_abi = tag.getString("v");
                    } else if (tag.getString("k").equals("msisdn")) {
                        msisdn = tag.getString("v");
                    }

                }
            }catch (Exception e){

            }

        }

        // info is keyed by the first two characters of language, so "es_ES" selects the "es"
        // entry; a language shorter than two characters leaves info unchanged.
        if(uv_info != null && language != null) {
            try {
                info = uv_info.optJSONObject(language.substring(0, 2));
            }catch (IndexOutOfBoundsException e){

            }
        }
    }

    /**
     * Writes tags as one object keyed by short names, unlike the array of k/v entries fromJSON
     * reads; model, device, screen size and cpu are not written. With Android's JSONObject, put
     * with a null value removes the key, so unset fields such as msisdn are absent from the
     * output.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("uv", uv);
        ret.put("user", username);
        ret.put("passwd", password);

        JSONObject id = new JSONObject();
        id.put("dtype", dtype);
        id.put("did", did);
        ret.put("id", id);

        JSONObject tags = new JSONObject();
        tags.put("mf", manufacturer);
        tags.put("mcc", mcc);
        tags.put("mnc", mnc);
        tags.put("r", release);
        tags.put("v", version);
        tags.put("l", language);
        tags.put("c", country);
        tags.put("lnf", Utils.getLNF());

        tags.put("msisdn", msisdn);
        ret.put("tags", tags);

        return ret;
    }

    /**
     * Reads the SIM operator first and falls back to the network operator only when no usable MCC
     * came from the SIM. The first three digits are the MCC and the rest the MNC: "21407" gives
     * mcc 214 and mnc 7, since parseInt drops the leading zero. A parse failure sets that part to
     * 0.
     */
    public void setMCC_MNC(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        String simOperator = tm.getSimOperator();

        if (simOperator != null && simOperator.length() > 0) {
            try{
                mcc = Integer.parseInt(simOperator.substring(0, 3));
            }catch(Exception e){
                e.printStackTrace();
                mcc = 0;
            }
            try{
                mnc = Integer.parseInt(simOperator.substring(3));
            }catch(Exception e){
                e.printStackTrace();
                mnc = 0;
            }

        }else{
            mcc = 0;
            mnc = 0;
        }

        // A SIM MCC of 0, whether absent or unparsable, triggers the network-operator attempt,
        // which overwrites both mcc and mnc.
        if(mcc == 0){
            if (networkOperator != null && networkOperator.length() > 0) {
                try{
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                }catch(Exception e){
                    e.printStackTrace();
                    mcc = 0;
                }
                try{
                    mnc = Integer.parseInt(networkOperator.substring(3));
                }catch(Exception e){
                    e.printStackTrace();
                    mnc = 0;
                }
            }else{
                mcc = 0;
                mnc = 0;
            }
        }

        Log.v("UserEntity", "MCC:" + this.mcc);
        Log.v("UserEntity", "MNC:" + this.mnc);
    }

    // Derives the device id by XOR-ing the binary form of the device id with a fixed key
    public void setDID(Context context) {
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tManager.getDeviceId();
        String androidId;
        // Without a telephony device id the Android ID is used as it is, with no XOR step.
        if(deviceId != null){
            Long deviceIdlong = null;
            try{
                // The device id is read as hexadecimal; an id that is not valid hex falls back to
                // 0, whose binary form "0" is then padded like any other.
                deviceIdlong = Long.parseLong(deviceId, 16);
            }catch(NumberFormatException e){
                deviceIdlong = Long.parseLong("000000000");
            }

            String deviceIdBits = java.lang.Long.toBinaryString(deviceIdlong);
            String keyBits = java.lang.Long.toBinaryString(Long.parseLong("105101115112564848"));

            // Left-pads deviceIdBits with '0' characters, since a new byte array holds 0s, up to
            // the key's length.
            if(deviceIdBits.length() < keyBits.length()){
                byte[] array = new byte[keyBits.length() -deviceIdBits.length() ];
                for (int i = 0; i < array.length; i++) {
                    deviceIdBits = array[i] + deviceIdBits;
                }
            }else{
                // When the device id is the longer one, the key string is padded the same way, so
                // both strings have equal length before the XOR.
                byte[] array = new byte[deviceIdBits.length() - keyBits.length()];
                for (int i = 0; i < array.length; i++) {
                    keyBits = array[i] + keyBits;
                }
            }

            // getBytes turns each '0' or '1' character into its character code, and XOR of two
            // such codes is 0 when they match and 1 when they differ, so encryptedBytes holds only
            // 0 and 1.
            byte[] data = deviceIdBits.getBytes();
            byte[] key = keyBits.getBytes();

            byte[] encryptedBytes = xor(data, key);

            // Concatenating those values rebuilds a binary string: bits "1010" against "0110" give
            // bytes 1,1,0,0, then "1100", which is parsed in base 2 to 12 and written in hex as
            // "c".
            String stringBytes = "";
            for ( int i = 0; i < encryptedBytes.length; ++i ) {
                stringBytes += encryptedBytes[ i ];
            }

            androidId = stringBytes;
            androidId  = Long.toHexString(Long.parseLong(androidId,2));

        }else{
            androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        // Both branches append @ and the same universe constant the constructor stores in uv.
        did = androidId+"@"+Ascii85OutputStream.ModelConstants.UV;
    }

    /**
     * Cycles through key for each data byte; the result has the key's length, which the padding in
     * setDID makes equal to data's length, and an empty key throws IllegalArgumentException.
     */
    private byte[] xor(byte[] data, byte[] key) {
        byte[] encryptedBytes = new byte[key.length];
        int j = 0;
        if(key.length == 0){
            throw new java.lang.IllegalArgumentException("empty security key");
        }else{
            for ( int i = 0; i < data.length; ++i ) {
                encryptedBytes[ i ] = (byte)(data[ i ] ^ key[ j ]);
                ++j;
                if ( j >= key.length ) j = 0;
            }
        }
        return encryptedBytes;

    }

    public void setDeviceModel() {
        this.model = Build.MODEL;
    }

    public void setDevice() {
        this.device = Build.DEVICE;
    }

    public void setManufacturer() {
        this.manufacturer = Build.MANUFACTURER;
    }

    public void setRelease() {
        this.release = Build.VERSION.RELEASE;
    }

    public void setLanguage() {
        // Locale.toString gives forms such as "es_ES"; fromJSON uses its first two characters to
        // choose info.
        this.language = java.util.Locale.getDefault().toString();
    }

    public void setCountry() {
        this.country = java.util.Locale.getDefault().getCountry();
    }

    public void setAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            // Any failure to read the package info leaves version as the empty string rather than
            // null.
            info = manager.getPackageInfo(context.getPackageName(), 0);
            String appVersionName = info.versionName;
            this.version = appVersionName;

        } catch (Exception e) {
            this.version = "";
        }
    }

    /**
     * Stores the default display's size in pixels as reported when this runs during construction.
     */
    public void setScreenResolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        this.screen_height = metrics.heightPixels;
        this.screen_width = metrics.widthPixels;

    }

    public void setCPU_ABI() {
        this.cpu_abi = Build.CPU_ABI;
    }

    public String getMsisdn() {
        return this.msisdn;
    }

    public String getPassword() {
        return this.password;
    }

    public String getSipPass() {
        return this.sip_pass;
    }

    public String getSipUser() {
        return this.sip_user;
    }

    public String getUserName() {
        return this.username;
    }

    public void setDtype(){
        // Fixed device type that toJSON writes into the id block next to did.
        dtype = "adr";
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSipPass(String sip_pass) {
        this.sip_pass = sip_pass;
    }

    public void setSipUser(String sip_user) {
        this.sip_user = sip_user;
    }

    public void setUniverse(String uv){ this.uv = uv; }

    public void setUserName(String mUserName) {
        this.username = mUserName;
    }
}
