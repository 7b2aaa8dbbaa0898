package com.oblelia.app.jokesphone.huawei.other;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request codes tell apart the results of started activities; 2001 and 4002 differ from the codes
 * in Constant.
 */
public class Constants {

    /**
     * SignIn OR SignUp RequestCode
     */
    public static final int REQ_CODE_LOGIN = 2001;

    /**
     * launch Pay RequestCode
     */
    public static final int REQ_CODE_BUY = 4002;

    /**
     * Lightweight JSONObject interface
     */
    public interface JSONizable {
        /**
         * write to Json object
         *
         * @return entity json
         * @throws JSONException json convert error
         */
        JSONObject jsonize() throws JSONException;

        /**
         * read from Json object
         *
         * @param json json object
         * @return JSONizable abstract
         */
        JSONizable dejsonize(JSONObject json);
    }
}
