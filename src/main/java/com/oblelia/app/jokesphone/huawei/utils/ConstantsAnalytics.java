/*
 * Declares only public static final String constants, with no methods or state, whose values read
 * as event, screen and parameter names. Most values start with MKT_, four start with DEV_, and
 * five carry no prefix. Each is a compile-time constant, so other classes compile its value into
 * themselves, and changing a value means recompiling every class that reads it.
 */
package com.oblelia.app.jokesphone.huawei.utils;

public class ConstantsAnalytics {
    /**
     * Identifier case is mixed across the class, lower-case here and upper-case elsewhere;
     * references must match the exact spelling, since Java identifiers are case-sensitive.
     */
    public static final String operativeSystem           = "MKT_SO";
    public static final String SEND_MAIL                 = "MKT_Mail_Send";
    public static final String HELP_SCREEN_NAME          = "MKT_Mail";
    public static final String SPLASH_SCREEN_NAME        = "MKT_Splash";
    public static final String TERMS_SCREEN_NAME         = "MKT_Terminos_y_Condiciones";
    public static final String RECOMMEND_SCREEN_NAME     = "MKT_Member_Get_Member";
    public static final String RECOMMEND_SHARE           = "MKT_Compartir";
    public static final String CONFIG_SCREEN_NAME        = "MKT_Configuracion_Section";
    /**
     * The CREATE_ identifiers map to single nouns, MKT_Broma, MKT_Compra and MKT_Usuario, with no
     * verb in the value itself.
     */
    public static final String CREATE_BROMA              = "MKT_Broma";
    public static final String CREATE_COMPRA             = "MKT_Compra";
    public static final String CREATE_USER               = "MKT_Usuario";
    public static final String JOKES_SCREEN_NAME         = "MKT_Mis_Bromas";
    public static final String LIST_SCREEN_NAME          = "MKT_Listado";
    public static final String CREATE_TASK_SCREEN_NAME   = "MKT_Detalle_Broma";
    public static final String PRIVACY_SCREEN_NAME       = "MKT_Politica_de_Privacidad";
    public static final String PURCHASES_SCREEN_NAME     = "MKT_Compras";
    public static final String JOKES_DOWNLOAD_EVENT      = "MKT_Mis_Bromas_Descarga";
    public static final String CONTESTADOR_PLAY_EVENT    = "MKT_Reproduccion_Contestador";
    public static final String EXAMPLES_PLAY_EVENT       = "MKT_Ejemplos_Reproduccion";
    public static final String JOKES_PLAY_EVENT          = "MKT_Mis_Bromas_Reproduccion";
    public static final String JOKES_SHARE_EVENT         = "MKT_Mis_Bromas_Comparticion";
    public static final String JOKES_DOWNLOAD_COMPLETE   = "MKT_Fichero_Descargado";
    public static final String JOKES_COPY_COMPLETE       = "MKT_Fichero_Copiado";
    public static final String CONFIRM_BUTTON_SCREEN     = "MKT_Continuar";
    public static final String CONFIRM_SCREEN_NAME       = "MKT_Pantalla_Continuar";
    public static final String RESULT_SCREEN_NAME        = "MKT_Resultado_Generar_Broma";
    /**
     * This is the only value here that ends in an underscore, so text joined after it forms one
     * longer name: appending "10" gives MKT_Compra_Exitosa_Bromas_10.
     */
    public static final String COMPRA_EXITOSA            = "MKT_Compra_Exitosa_Bromas_";
    public static final String countryUsuario            = "MKT_Pais";
    public static final String idiomaParam               = "MKT_Idioma";
    public static final String idUsuario                 = "MKT_idUsuario";
    public static final String idBroma                   = "MKT_idBroma";
    /**
     * One of five values without any prefix, alongside OriginalPurchase, SignaturePurchase, Token
     * and Position.
     */
    public static final String errorParam                = "Error_Message";
    /**
     * For these two, the identifier spells the value exactly.
     */
    public static final String MKT_Open_Language_Selection = "MKT_Open_Language_Selection";
    public static final String MKT_Language_Selected = "MKT_Language_Selected";


    //Google Account parameters
    public static final String LOGIN_GOOGLE                       = "MKT_Login_Into_Google";

    //Eventos de interaccion con notificaciones a traves de los canales MGM
    public static final String notifReceived                      = "DEV_NotifReceived";
    /**
     * The identifier and value differ in wording: the identifier says interstitial, the value says
     * Notif, and the next constant is this value plus Paluego.
     */
    public static final String interstitialShowed                 = "DEV_NotifShowed";
    public static final String interstitialShowedPaluego          = "DEV_NotifShowedPaluego";
    public static final String openFromMgm                        = "DEV_OpenFromMgm";

    public static final String nuevoId                            = "MKT_NuevoId";
    public static final String contenido                          = "MKT_Contenido";
    public static final String urlParam                           = "MKT_URL";

    //Valores y parametros del buscador
    public static final String BUSCADOR                           = "MKT_Buscador";
    public static final String resultadoParam                     = "MKT_Resultado";
    public static final String valorParam                         = "MKT_Valor";

    //Valores y parametros de la valoracion
    public static final String VALORACION                         = "MKT_Valoracion";

    //Valores para mandar a legales cuando creamos una grabacion
    public static final String LEGALES_GRABACION                  = "MKT_Legales_Generar_Grabacion";
    /**
     * The three video values share the _Video ending and differ only in their verb.
     */
    public static final String GRABAR_VIDEO                       = "MKT_Grabar_Video";
    public static final String COMPARTIR_VIDEO                    = "MKT_Compartir_Video";
    public static final String GUARDAR_VIDEO                      = "MKT_Guardar_Video";

    /**
     * The two values differ by one letter, and swapping the identifiers still compiles because
     * both are String.
     */
    public static final String mccParam                           = "MKT_MCC";
    public static final String mncParam                           = "MKT_MNC";

    public static final String DELETE_ACCOUNT_DONE                = "MKT_Delete_Account_Done";
    public static final String DELETE_ACCOUNT_CANCEL              = "MKT_Delete_Account_Cancel";
    /**
     * Unlike its two siblings, whose identifiers end in DONE and CANCEL, this identifier drops the
     * _Showed suffix that its value carries.
     */
    public static final String DELETE_ACCOUNT                     = "MKT_Delete_Account_Showed";

    public static final String monedaParam                   = "MKT_Moneda";
    /**
     * Like tokenParam and positionParam, these values have no MKT_ prefix and use a different case
     * style, CamelCase or a single capitalised word.
     */
    public static final String originalPurchase              = "OriginalPurchase";
    public static final String signaturePurchase             = "SignaturePurchase";
    public static final String tokenParam                    = "Token";
    public static final String versionParam                  = "MKT_Version";
    public static final String paqueteParam                  = "MKT_Paquete";
    public static final String positionParam                 = "Position";
    public static final String dialBroma                     = "MKT_Dial";
    public static final String nombreAbromado                = "MKT_NombreAbromado";
    public static final String numErroneo                    = "MKT_Num_Erroneo";
    public static final String destino                       = "MKT_Destino";
    public static final String fuenteParam                   = "MKT_Fuente";
    /**
     * This is the last constant; new entries can go anywhere in the class, since declaration order
     * has no effect on String constants.
     */
    public static final String universeParam                 = "MKT_Universo";


}
