// Stand-in for androidx.activity's EdgeToEdge (activity 1.8+). That release needs androidx.core 1.9+,
// whose resources Debian's aapt v1 cannot link, so the build keeps activity 1.2.4 and this class.
// Like the library, it lays the window out behind the system bars, which it makes transparent.
package androidx.activity;

import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

public final class EdgeToEdge {
    private EdgeToEdge() {
    }

    public static void enable(ComponentActivity activity) {
        Window window = activity.getWindow();
        // The library's enable also sets the bar icons to light or dark to suit the bar colours;
        // this one leaves the icons as they were.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
