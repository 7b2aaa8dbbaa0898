/*
 * Holds a Context passed in at construction and answers the connectivity query with a fixed true,
 * reading no network state.
 */
package com.oblelia.app.jokesphone.huawei.utils;

import android.content.Context;

public class ConnectionDetector {

    private final Context _context;

    public ConnectionDetector(Context context){
        this._context = context;
    }

    /**
     * Always reports a connection.
     * **/
    public boolean isConnectingToInternet(){
        return true;
    }

}
