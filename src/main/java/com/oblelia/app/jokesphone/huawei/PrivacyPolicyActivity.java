/*
 * Shows the privacy policy screen and adapts the system bars to the Android version. It pads the
 * root layout by the system bar insets and logs an analytics event. It sets the toolbar as the
 * action bar, with an up arrow that goes back, and adds a PrivacyPolicyFragment to the container
 * only on a first creation.
 */
package com.oblelia.app.jokesphone.huawei;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.fragments.PrivacyPolicyFragment;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import java.util.Objects;

public class PrivacyPolicyActivity extends AppCompatActivity {
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 30 and above only the navigation bar color is set. Older versions instead let
        // content draw behind the system bars with a stable layout, and the inset padding below
        // keeps it clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            getWindow().
                    setNavigationBarColor (getResources().getColor (R.color.darkactionbar));
        }
        else{
            getWindow().getDecorView().setSystemUiVisibility (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_privacy_policy);
        // Each time insets arrive the root view is padded by the system bar sizes, so a 24 px
        // status bar becomes 24 px of top padding. The insets are then reported as consumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        context = this;
        Utils.sendEventAnalytics(this,"MKT_Politica_de_Privacidad");


        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);

            toolbar.setTitle(R.string.politica_privacidad);
            setSupportActionBar(toolbar);
        }

        // requireNonNull throws a NullPointerException here if the layout has no toolbar, because
        // the null check above only guards the title setup.
        Objects.requireNonNull(toolbar).setNavigationOnClickListener(v -> onBackPressed());

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new PrivacyPolicyFragment())
                    .commit();
        }
    }
}
