/*
 * Describes the current device and user account as a JSON-ready model. The constructor fills the
 * device fields from Android system services, `Build` and the default `Locale`. `fromJSON` then
 * overwrites the account fields, and optionally the device fields, from a server object, and
 * `toJSON` writes the reverse shape, with a nested `id` object and a flat `tags` object. The
 * device id is derived in `setDID`: a hardware id is XORed bit by bit with a fixed key, or the
 * `ANDROID_ID` is used instead, and either result gets "@" plus `ModelConstants.UV` appended.
 */
package es.zalridex.modumapi.models.entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.oblelia.app.jokesphone.huawei.utils.Ascii85OutputStream.ModelConstants;
import es.zalridex.modumapi.models.json.JSONizable;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing an entity for the API context
 *
 */
public abstract class UserEntity implements JSONizable {

    /**
     * Account fields. They are filled by `fromJSON` or the setters; `toJSON` writes only
     * `username` and `password`, never the SIP pair.
     */
    protected String username;
    protected String password;
    protected String sip_user;
    protected String sip_pass;

    /**
     * Device fields are public. The constructor fills them, and `fromJSON` with tags overwrites
     * any that appear as tag keys.
     */
    public String uv;
    public String uid;
    public String dtype;
    public String did;
    public String version;
    public String manufacturer;
    public String model;
    public String language;
    public String country;
    public String msisdn;
    /**
     * Boxed, but `setMCC_MNC` stores 0 rather than null when no operator code can be parsed.
     */
    public Integer mcc;
    public Integer mnc;
    public String release;
    public String device;
    public int screen_height;
    public int screen_width;
    public String cpu_abi;
    /**
     * Holds the entry of the response's `uv_info` that is keyed by the two-letter language prefix.
     * It is only set when `fromJSON` sees a `uv_info` wrapper.
     */
    public JSONObject info;

    /**
     * Kept, but every setter that needs a context takes it as a parameter instead.
     */
    private Context context;

    /**
     * Each setter runs once here; `setUniverse` and `setDID` both use `ModelConstants.UV`, so
     * `did` always ends with the same universe suffix as `uv`.
     */
    public UserEntity(Context context) {
        this.context = context;
        setUniverse(ModelConstants.UV);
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
     * Fills the entity from a JSON object,
     * where tags field is optional
     *
     * @param json      JSON object
     * @param withTags  true if tag values are parsed
     */
    @Override
    public void fromJSON(JSONObject json, boolean withTags) {
        // A response carrying `uv_info` wraps the user in `usr`; without it the given object is
        // the user itself.
        JSONObject info = null;
        if(json.has("uv_info")) {
            info = json.optJSONObject("uv_info");
            json = json.optJSONObject("usr");
        }

        uv = json.optString("uv");
        // The id may come as an object holding `$oid` or as an array whose first element is the
        // id. Anything else leaves `uid` as the empty string.
        JSONObject _id = json.optJSONObject("_id");
        JSONArray _arr = json.optJSONArray("_id");
        if(_id != null) {
            uid = _id.optString("$oid");
        } else if(_arr != null) {
            uid = _arr.optString(0);
        } else {
            uid = "";
        }

        username = json.optString("user");
        password = json.optString("passwd");

        sip_user = json.optString("sip_user");
        sip_pass = json.optString("sip_password");

        // Tags are an array of `{k, v}` pairs; unknown keys are ignored. Any exception, such as a
        // missing array or a non-numeric `v` for `h`, ends the loop silently and keeps the fields
        // already set.
        if(withTags) {
            try {
                JSONArray tags = json.getJSONArray("tags");
                JSONObject tag;
                for (int i=0; i< tags.length(); i++) {
                    tag = tags.getJSONObject(i);

                    // Example: `{"k":"h","v":1920}` sets `screen_height` to 1920, and
                    // `{"k":"l","v":"es_ES"}` sets `language`.
                    if(tag.getString("k").equals("mf")) {
                        manufacturer = tag.getString("v");
                    }
                    else if (tag.getString("k").equals("m")) {
                        model = tag.getString("v");
                    }
                    else if (tag.getString("k").equals("mcc")) {
                        mcc = tag.getInt("v");
                    }
                    else if (tag.getString("k").equals("mnc")) {
                        mnc = tag.getInt("v");
                    }
                    else if (tag.getString("k").equals("r")) {
                        release = tag.getString("v");
                    }
                    else if (tag.getString("k").equals("v")) {
                        version = tag.getString("v");
                    }
                    else if (tag.getString("k").equals("l")) {
                        language = tag.getString("v");
                    }
                    else if (tag.getString("k").equals("c")) {
                        country = tag.getString("v");
                    }
                    else if (tag.getString("k").equals("d")) {
                        device = tag.getString("v");
                    }
                    else if (tag.getString("k").equals("h")) {
                        screen_height = tag.getInt("v");
                    }
                    else if (tag.getString("k").equals("w")) {
                        screen_width = tag.getInt("v");
                    }
                    else if (tag.getString("k").equals("cpu")) {
                        cpu_abi = tag.getString("v");
                    }
                    else if (tag.getString("k").equals("msisdn")) {
                        msisdn = tag.getString("v");
                    }
                }
            } catch (Exception e) {}
        }

        // With `language` "es_ES" the lookup key is "es". A language shorter than two characters
        // throws, and `info` keeps its earlier value.
        if(info != null && language != null) {
            try {
                this.info = info.optJSONObject(language.substring(0, 2));
            } catch(IndexOutOfBoundsException e) {}
        }
    }

    /**
     * Returns JSON representation of entity instance
     *
     * @return JSON object
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        // Produces `{uv, user, passwd, id:{dtype, did}, tags:{mf, mcc, mnc, r, v, l, c, msisdn}}`.
        // A null value leaves its key out, and `model`, `device`, the screen size and `cpu_abi`
        // are not sent.
        JSONObject instance = new JSONObject();
        instance.put("uv", uv);
        instance.put("user", username);
        instance.put("passwd", password);

        JSONObject usr_id = new JSONObject();
        usr_id.put("dtype", dtype);
        usr_id.put("did", did);

        instance.put("id", usr_id);

        JSONObject tags = new JSONObject();
        tags.put("mf", manufacturer);
        tags.put("mcc", mcc);
        tags.put("mnc", mnc);
        tags.put("r", release);
        tags.put("v", version);
        tags.put("l", language);
        tags.put("c", country);

        tags.put("msisdn", msisdn);

        instance.put("tags", tags);

        return instance;
    }

    public void setUniverse(String uv) {
        this.uv = uv;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getMsisdn() {
        return this.msisdn;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public String getUserName() {
        return this.username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setSipUser(String sip_user) {
        this.sip_user = sip_user;
    }

    public String getSipUser() {
        return this.sip_user;
    }

    public void setSipPass(String sip_pass) {
        this.sip_pass = sip_pass;
    }

    public String getSipPass() {
        return this.sip_pass;
    }

    /**
     * Operator strings are MCC (first three digits) followed by MNC. For example, "21407" gives
     * `mcc` 214 and `mnc` 7, and any parse failure gives 0.
     */
    public void setMCC_MNC(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String networkOperator = tm.getNetworkOperator();
        final String simOperator = tm.getSimOperator();
        if (networkOperator != null && networkOperator.length() > 0) {
            try{ mcc = Integer.parseInt(networkOperator.substring(0, 3)); }catch(Exception e) { e.printStackTrace(); mcc = 0;}
            try{ mnc = Integer.parseInt(networkOperator.substring(3)); }catch(Exception e) { e.printStackTrace(); mnc = 0;}
        } else {
            mcc = 0;
            mnc = 0;
        }

        // Fall back to the SIM operator when the network gave no MCC
        if(mcc == 0 && simOperator != null && simOperator.length() > 0) {
            try{ mcc = Integer.parseInt(simOperator.substring(0, 3)); }catch(Exception e) { e.printStackTrace(); mcc = 0;}
            try{ mnc = Integer.parseInt(simOperator.substring(3)); }catch(Exception e) { e.printStackTrace(); mnc = 0;}
        } else if(mcc == 0 && (simOperator == null || simOperator.length() == 0)) {
            mcc = 0;
            mnc = 0;
        }

        Log.v("UserEntity", "MCC:" + mcc);
        Log.v("UserEntity", "MNC:" + mnc);
    }

    /**
     * Fixed device type sent inside the `id` object.
     */
    public void setDtype() {
        dtype = "adr";
    }

    public void setDID(Context context) {
        String did = null;
        final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null hardware id sends the method to the `ANDROID_ID` branch.
        final String deviceId = mTelephony.getDeviceId();
        if (deviceId != null) {
            Long longId = null;
            try {
                // The id is read as hexadecimal; an id that is not hex falls back to 0.
                longId = Long.parseLong(deviceId, 16);
            }catch(NumberFormatException e) {
                longId = Long.parseLong("000000000");
            }

            String imei = Long.toBinaryString(longId);

            // The fixed decimal key is turned into its binary digit string so it can be XORed with
            // the id digit by digit.
            final String KEY = "105101115112564848";
            final Long longKey = Long.parseLong(KEY);
            String key = Long.toBinaryString(longKey);

            // Left-pad the shorter binary string with zeros
            if(imei.length()<key.length()){
                byte[] b = new byte[key.length()-imei.length()];
                for (int i = 0; i < b.length; i++){
                    imei = Integer.valueOf(b[i]) + imei;
                }
            } else {
                byte[] b = new byte[imei.length()-key.length()];
                for (int i = 0; i < b.length; i++){
                    key = Integer.valueOf(b[i]) + key;
                }
            }

            // `getBytes` yields 48 for '0' and 49 for '1', so each XOR result is 0 or 1. For
            // example, '1' ^ '0' gives 1 and '1' ^ '1' gives 0.
            byte[] imei_ = xor(imei.getBytes(), key.getBytes());
            String id = "";

            // Appending each 0 or 1 value rebuilds a binary digit string.
            for(int i=0; i<imei_.length; i++) {
                id += Integer.valueOf(imei_[i]);
            }

            // The binary string is read back as a number and stored in hex form.
            long deviceid = Long.parseLong(id, 2);

            did = Long.toHexString(deviceid);
        }
        else {
            // Used when the phone reports no hardware id.
            did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // The universe suffix is added in both branches, so a null id here becomes "null@…".
        this.did = did + "@" + ModelConstants.UV;
    }

    /**
     * Applies the key cyclically over `input`, with the result sized to `key`. An empty key
     * throws, and `setDID` passes equal lengths, so the key index never wraps there.
     */
    private byte[] xor(final byte[] input, final byte[] key) {
        byte[] output = new byte[key.length];

        if(key.length == 0) {
            throw new IllegalArgumentException("empty security key");
        }

        int spos = 0;
        for(int pos = 0; pos < input.length; ++pos) {
            output[pos] = (byte) (input[pos] ^ key[spos]);
            ++spos;
            if(spos >= key.length) {
                spos = 0;
            }
        }

        return output;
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
        // Gives forms like "es_ES", which `fromJSON` cuts to "es" when it picks `info`.
        this.language = Locale.getDefault().toString();
    }

    public void setCountry() {
        // A two-letter region code, or an empty string when the locale has no region.
        this.country = Locale.getDefault().getCountry();
    }

    /**
     * Reads this app's own `versionName`; any lookup failure leaves an empty string.
     */
    public void setAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            this.version = pi.versionName;
        } catch (Exception e) {
            this.version = "";
        }
    }

    /**
     * Pixel size of the default display in its current orientation.
     */
    public void setScreenResolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        screen_height = metrics.heightPixels;
        screen_width = metrics.widthPixels;
    }

    public void setCPU_ABI() {
        cpu_abi = Build.CPU_ABI;
    }

}
