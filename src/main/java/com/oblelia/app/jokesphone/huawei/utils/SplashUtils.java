package com.oblelia.app.jokesphone.huawei.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * Heuristics for detecting that the app runs as a cloned or profile-owned copy.
 */
public class SplashUtils {

    private static final char DOT = '.';
    /**
     * Assumes the files-dir path of a normal install holds exactly three dots, as a package name
     * like a.b.c.d does. More dots are taken as a clone.
     */
    private static final int APP_PACKAGE_DOT_COUNT = 3;
    private static final String DUAL_APP_ID_999 = "999";

    /**
     * Returns true on a path match. With a profile-owner admin, returns true only when none of the
     * three listed packages is installed. A null context is logged and treated as not cloned.
     */
    public boolean isAppCloned(Context context) {

        if (context == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("CloningContextNull"));
            return false;
        }

        // Obtenemos el path donde se guarda la app
        String appPath = context.getFilesDir().getPath();

        // Una clonación dual de la App deja 999 en la ruta
        if (appPath.contains(DUAL_APP_ID_999)) {
            Utils.sendEventAnalytics(context, "CloningDot");
            return true;
        }

        // Contamos el número de puntos que contiene la ruta
        int countDot = getDotCount(appPath);

        if (countDot > APP_PACKAGE_DOT_COUNT) {
            Utils.sendEventAnalytics(context, "CloningDot");
            return true;
        }

        // Verificamos si alguna app administradora es ProfileOwner

        //Obtenemos el DevicePolicyManager
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            List<ComponentName> deviceAdminApps = dpm.getActiveAdmins();
            if (deviceAdminApps != null) {
                for (ComponentName admin : deviceAdminApps) {
                    String adminPackageName = admin.getPackageName();
                    if (dpm.isProfileOwnerApp(adminPackageName)) {
                        Utils.sendEventAnalytics(context, "CloningPerfil");
                        return shouldKillProcess(context);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stops counting as soon as the limit is passed, so the result is exact only up to four. For
     * example, "a.b.c.d.e" returns 4.
     */
    private int getDotCount(String path) {
        int count = 0;
        for (char c : path.toCharArray()) {
            if (c == DOT) {
                if (++count > APP_PACKAGE_DOT_COUNT)
                    return count;
            }
        }
        return count;
    }

    /**
     * Records a Crashlytics exception with the device id on every call. Its label says whether any
     * listed package is present.
     */
    private boolean checkAppInstalled(Context context) {
        boolean isFacebookInstalled = isAppInstalled(context, "com.facebook.katana");
        boolean isInstagramInstalled = isAppInstalled(context, "com.instagram.android");
        boolean isWhatsAppInstalled = isAppInstalled(context, "com.whatsapp");
        String cause = "Cloning";
        if (isWhatsAppInstalled || isFacebookInstalled || isInstagramInstalled) {
            cause = "CloningHasApp";
        }
        FirebaseCrashlytics.getInstance().recordException(new Exception(cause + Utils.getDID(context)));
        return isWhatsAppInstalled || isFacebookInstalled || isInstagramInstalled;
    }

    private boolean shouldKillProcess(Context context) {
        return !checkAppInstalled(context);
    }

    /**
     * Comprobar si está instalada una app
     *
     * @param context    con el que se realiza la llamada a la función
     * @param nameOfApp  nombre de la App
     * @return   {@code true} Si está instalada la App <br />
     *           {@code false} Si no está instalada la App
     */
    public static boolean isAppInstalled(Context context, String nameOfApp) {
        // Flag 0 is enough, since only the package's existence is checked.
        try {
            context.getPackageManager().getApplicationInfo(nameOfApp, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // No está instalada
        }
        return false;
    }
}
