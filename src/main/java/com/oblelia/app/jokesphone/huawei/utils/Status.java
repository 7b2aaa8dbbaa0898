/*
 * Immutable holder of thirteen settings, all set once through the constructor and read through
 * getters, with no other logic. Three getters return the int and boolean fields as boxed Integer
 * and Boolean values. One getter name differs from its field: isLoginFB returns login_fb_adr.
 * StatusCallbackInterface takes an instance as its only argument.
 */
package com.oblelia.app.jokesphone.huawei.utils;

public class Status {

    private final boolean rec_local;
    private final int mgm_user;
    private final int mgm_friend;
    private final boolean admob;
    private final boolean has_promo;
    private final String register;
    private final String mgm_method;
    private final boolean show_reaction;
    private final boolean login_fb_adr;
    private final boolean enabled;
    private final boolean showContestador;
    private final boolean showlegal;
    private final boolean showLanguageSelector;


    /**
     * Arguments are positional, and their order differs from the field declarations: mgm_method
     * comes fourth, after mgm_friend and before admob. Callers must follow this signature, not the
     * field list.
     */
    public Status(boolean rec_local, int mgm_user, int mgm_friend, String mgm_method, boolean admob, boolean has_promo, String register, boolean show_reaction, boolean login_fb_adr, boolean enabled, boolean showContestador, boolean showlegal, boolean showLanguageSelector) {
        this.rec_local = rec_local;
        this.mgm_user = mgm_user;
        this.mgm_friend = mgm_friend;
        this.admob = admob;
        this.has_promo = has_promo;
        this.register = register;
        this.mgm_method = mgm_method;
        this.show_reaction = show_reaction;
        this.login_fb_adr = login_fb_adr;
        this.enabled = enabled;
        this.showContestador = showContestador;
        this.showlegal = showlegal;
        this.showLanguageSelector = showLanguageSelector;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Integer getMgm_user() {
        return mgm_user;
    }

    public Integer getMgm_friend() {
        return mgm_friend;
    }

    /**
     * Also boxed from a primitive, so never null.
     */
    public Boolean getRec_local() {
        return rec_local;
    }

    public String getMgm_method() {
        return mgm_method;
    }

    public String getRegister() {
        return register;
    }

    public boolean isAdmob() {
        return admob;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHas_promo() {
        return has_promo;
    }

    public boolean isLoginFB() {
        return login_fb_adr;
    }

    public boolean isShowContestador() {
        return showContestador;
    }

    public boolean isShowLanguageSelector() {
        return showLanguageSelector;
    }

    public boolean isShowLegal() {
        return showlegal;
    }

    public boolean isShow_reaction() {
        return show_reaction;
    }
}
