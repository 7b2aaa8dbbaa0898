/*
 * Holds a language or country entry with an id, a display name, a code and an ordering number;
 * lists show it by its name.
 */
package com.oblelia.app.jokesphone.huawei.data;

public class LanguageCountry {

    public String code;
    public String tname;
    public String _id;
    public int order_multi;

    public LanguageCountry() {

    }

    public LanguageCountry(String _id, String name, int _order_multi)
    {
        super();
        this._id = _id;
        this.tname = name;
        this.order_multi = _order_multi;
        // The code is set to the same value as the name.
        this.code = tname;
    }

    @Override
    public String toString() {
        return tname;
    }

}
