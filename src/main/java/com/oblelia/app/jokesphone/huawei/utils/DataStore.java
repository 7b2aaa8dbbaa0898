/*
 * Holds app-wide values in public static fields that any screen reads and writes directly, with no
 * locking, plus one pass-through for fetching the server status. Unset fields keep Java's
 * defaults: 0 for the ints, false for the flags and null for the lists, the user data and the
 * currency.
 */
package com.oblelia.app.jokesphone.huawei.utils;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.data.DialplanItem;

import java.util.List;

import org.json.JSONObject;

/**
 * Static state shared by the screens for the life of the process. Nothing here is saved, so a new
 * process starts again from these defaults.
 */
public class DataStore {

    public static int lastCredit;
    public static int lastMicrocredit;
    /**
     * Marks the screen in front: 3 the purchase screen, 4 create task, 5 the create task result.
     */
    public static int active;

    /**
     * The server's user object, as the last /usr reply gave it.
     */
    public static JSONObject myUserData;
    /**
     * Null until a screen assigns it, so readers must allow for null before the first load.
     */
    public static List<DialplanItem> mDialplanItems;
    public static List<Bromas> misBromas;

    public static String CURRENCY;
    public static String country;
    /**
     * Base of the link that shares a joke; the joke's itemId is appended to it as it is.
     */
    public static String shareURL = "http://share.example:8080/lua/app/share_to_joke?id=";

    public static boolean admob;
    public static boolean hideNumbers;
    public static boolean fromCreateTask;
    public static boolean fromPurchase;
    public static boolean fromLogin;
    public static boolean newUser;
    public static boolean finishTime;
    public static boolean DBG;

    /**
     * Ids that a link asked to play. They start as "" rather than null, because the adapters call
     * equalsIgnoreCase on them.
     */
    public static String joke_to_play = "";
    public static String audio_to_play = "";

    /**
     * Hands callback the Status that Utils.fetch_status builds from the server's reply. The
     * callback runs on a worker thread, and never when the reply is null.
     */
    public static void get_status(Context ctx, StatusCallbackInterface callback) {
        // Only delegates; the reply handling and the threading live in Utils.fetch_status.
        Utils.fetch_status(ctx, callback);
    }
}
