package com.oblelia.app.jokesphone.huawei.utils;

/**
 * Names for performance traces of screens and popups. Each value is the trace name itself, so
 * renaming one changes the name under which its timings are recorded.
 */
public class PerformanceTraces {
    //Tiempo del SplashScreen/InterstitialDialog:
    public static final String SPLASH_SCREEN = "Screen_Splash";
    public static final String INTERSTITIAL_POPUP = "Popup_Interstitial";

    public static final String LANGUAGE_POPUP = "Popup_Selection_Language";

    //Tiempo seleccionar un contestador
    public static final String INITIAL_TYC_SCREEN = "Screen_Initial_Tyc";
    public static final String DIALPLAN_SCREEN = "Screen_Dialplan";
    public static final String DIALPLAN_DETAIL = "Screen_Detail_Dialplan";

    //Tiempo seleccionar un broma
    public static final String USER_PRANKS = "Screen_User_Pranks";
    public static final String PLAYER_SCREEN = "Screen_Player";

    //Tiempo de cargar pestaña tienda
    public static final String SHOP_SCREEN = "Screen_Shop";

    //Tiempo de cargar pestaña perfil
    public static final String PROFILE_SCREEN = "Screen_Profile";

    //Tiempo de cargar pestaña MGM
    public static final String MGM_SCREEN = "Screen_MGM";
}
