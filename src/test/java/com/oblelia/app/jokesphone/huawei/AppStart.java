/*
 * Drives the app from its launcher intent through at most six activities. Each round builds the
 * activity from the intent that the previous one started. It then pumps the main looper in 100 ms
 * steps for up to 15 s, answering permission requests and tapping the confirm button, until the
 * activity starts another component. After that it dumps the visible texts and a PNG of the screen
 * and of each showing dialog. print and collect share one ordered set, so each text is printed
 * once, in view-tree order.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start command (see README): plays the host's part. It starts the stand-in backend, launches
 * the app's launcher activity as the system would, follows each activity it starts, and prints the
 * texts of each screen (with its dialogs) and writes a PNG of it to target/screens/. As the user, it
 * allows the permissions the app asks for and accepts the terms on the legal confirmation.
 * -Dstart.registered=true first gives the device's user a phone number on the server.
 * Run with: mvn test -Dtest=AppStart [-Dstart.registered=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String did = TestSupport.device("start-device");
        Context context = RuntimeEnvironment.getApplication();
        // The option is on only when the start.registered system property reads "true", in any
        // letter case.
        if (Boolean.getBoolean("start.registered")) {
            // The same did serves as the device id at creation and as the uid when the msisdn tag
            // is set.
            TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"dtype\":\"adr\",\"tags\":{}}");
            TestSupport.post("/usr/set-tags", "{\"uid\":\"" + did + "\",\"tags\":{\"msisdn\":\"34600111222\"}}");
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // Clears the PNGs of an earlier run so that no files from longer runs stay behind.
        for (File old : dir.listFiles()) old.delete();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The walk stops after six screens, or when a screen starts no activity with an explicit
        // component within its wait.
        for (int screen = 1; intent != null && screen <= 6; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // intent is cleared so that the wait loop below ends only when this activity starts a
            // new one.
            intent = null;
            // getLastRequestedPermission keeps returning the same request on every poll, so
            // answered makes sure each request is granted only once.
            ShadowActivity.PermissionsRequest answered = null;
            // There are at most 150 rounds of 100 ms each, about 15 s per screen.
            for (int waited = 0; waited < 150 && intent == null; waited++) {
                // The real sleep gives background threads time to finish, while idleFor advances
                // the looper's clock.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The system's permission dialog: the user allows what the app asks for.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null && request != answered) {
                    answered = request;
                    System.out.println("  (the user allows " + String.join(", ", request.requestedPermissions) + ")");
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    // The array is zero-filled, and 0 is PERMISSION_GRANTED, so every permission
                    // asked for is reported as granted.
                    int[] granted = new int[request.requestedPermissions.length];
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                }
                // The user accepts the terms where the legal confirmation asks for it.
                View confirm = activity.findViewById(com.oblelia.app.jokesphone.R.id.confirmButton);
                // The tap happens once, in round 20 (about 2 s in), and only if the button is
                // actually shown.
                if (waited == 20 && confirm != null && confirm.isShown()) {
                    System.out.println("  (the user taps " + ((TextView) confirm).getText() + ")");
                    confirm.performClick();
                }
                Intent started = shadowOf(activity).getNextStartedActivity();
                // Only intents with a component are followed. Implicit ones, such as system
                // actions, are only printed.
                if (started != null && started.getComponent() != null) intent = started;
                else if (started != null) System.out.println("  (asks the system for " + started.getAction() + ")");
            }
            System.out.println("=== Screen " + screen + ": " + type.getSimpleName());
            print(activity.getWindow().getDecorView(), new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.getWindow() != null) {
                    System.out.println("--- dialog");
                    // All dialogs of one screen write to the same file name, so the last one drawn
                    // overwrites the others.
                    print(dialog.getWindow().getDecorView(), new File(dir, screen + "-" + type.getSimpleName() + "-dialog.png"));
                }
            }
        }
    }

    private static void print(View root, File png) throws Exception {
        Set<String> texts = new LinkedHashSet<>();
        collect(root, texts);
        for (String text : texts) System.out.println("  " + text);
        // Views that are not laid out, with zero width or height, are skipped, because
        // createBitmap rejects zero sizes.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collect(View view, Set<String> texts) {
        // A view that is invisible or gone hides its whole subtree from the dump.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // The text is trimmed and its newlines become spaces, so each text prints on one line;
            // the set drops any repeats.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
