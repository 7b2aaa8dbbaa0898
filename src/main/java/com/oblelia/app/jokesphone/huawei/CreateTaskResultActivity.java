/*
 * Shows a result screen filled from the launching intent's extras and reports the result to
 * analytics. onCreate sets DataStore.fromCreateTask and may show a review prompt based on a stored
 * preference flag. It then reads the extras for an optional title, two message texts, an id string
 * and an ok flag, and logs one of two analytics events depending on that flag. The accept button
 * and the back key both just finish the screen.
 */
package com.oblelia.app.jokesphone.huawei;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import io.michaelrocks.paranoid.Deobfuscator$jokesphone$JokesphoneandroidRelease;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTaskResultActivity extends AppCompatActivity {

    Context context;
    Boolean ok;
    Boolean rec;
    String idLlamada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_task_result_activity);

        context = this;
        // Sets a static flag on DataStore on every creation of this screen, before any of the
        // extras are read.
        DataStore.fromCreateTask = true;

        // The review prompt is shown only when the stored boolean is true; a missing key reads as
        // false.
        SharedPreferences prefs = context.getSharedPreferences(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158574124395762L), Context.MODE_PRIVATE);
        boolean showReview = prefs.getBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158647138839794L), false);

        if (showReview){
            Utils.showReview(this);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayUseLogoEnabled(true);
            }
        }

        // With no extras, the title, the texts and the analytics event are all skipped, and only
        // the toolbar and the button are set up.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // The title is replaced only when the key exists and its value is non-null, so an
            // absent or null title keeps the default.
            if(bundle.containsKey(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158694383480050L))) {
                if(bundle.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158724448251122L)) != null){
                    if(getSupportActionBar() != null){
                        getSupportActionBar().setTitle(bundle.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158754513022194L)));
                    }
                }
            }

            // getString returns null for a missing key, which leaves the TextView empty.
            String supText = bundle.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158784577793266L));
            TextView textSup = findViewById(R.id.textSup);
            textSup.setText(supText);

            String infText = bundle.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158823232498930L));
            TextView textInf = findViewById(R.id.textInf);
            textInf.setText(infText);

            idLlamada = bundle.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158861887204594L));
            // getBoolean returns false when the key is missing, so an intent without it is
            // reported through the else branch below.
            ok = bundle.getBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158904836877554L));
            rec = bundle.getBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158917721779442L));

            try {
                // Both branches send an event carrying the id and a fixed value. The event name
                // and the value differ with ok, and JSON errors are printed without stopping the
                // screen.
                if (ok) {
                    try {
                        JSONObject params = new JSONObject();
                        params.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158934901648626L), idLlamada);
                        params.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158986441256178L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-159046570798322L));
                        Utils.sendEventAnalyticsWithParams(this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-159059455700210L), params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject params = new JSONObject();
                        params.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-159179714784498L), idLlamada);
                        params.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-159231254392050L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-159291383934194L));
                        Utils.sendEventAnalyticsWithParams(this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-159308563803378L), params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }catch (Exception e){e.printStackTrace();}
        }

        // Closes the screen without returning a result to the caller.
        Button buttonAceptar = findViewById(R.id.buttonAceptar);
        buttonAceptar.setOnClickListener(v -> finish());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the shared DataStore.active marker to 5 on every resume; the purchase screen sets
        // 3.
        DataStore.active = 5;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Overrides the default back handling so that back only finishes this activity.
     */
    public void onBackPressed() {
        finish();
    }
}
