/*
 * Shows a help screen that lets the user contact support by email or, when the launching intent
 * carries the boolean extra "whatsapp", by a WhatsApp chat. onCreate sets up the window insets and
 * the screen text. It then wires one button whose click gathers identifiers from Utils plus the
 * app's version code and first-install time. The click copies an identifier summary to the
 * clipboard and opens the chosen contact app with a prefilled message. The email path finishes the
 * activity after starting the chooser; the WhatsApp path leaves it open.
 */
package com.oblelia.app.jokesphone.huawei;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HelpActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate before the button listener exists; the click handler uses
     * it for the Utils calls and to start the WhatsApp intent.
     */
    Context mContext;
    Button sendMailButton;
    /**
     * Read once from the "whatsapp" intent extra, defaulting to false; it picks both the screen
     * text and the contact path the button takes.
     */
    Boolean isWhatsapp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 30 and up only the navigation bar colour is set; older releases get the stable
        // and fullscreen layout flags so content extends behind the system bars, which the insets
        // listener below then pads out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            HelpActivity.this.getWindow().setNavigationBarColor(getResources().getColor(R.color.darkactionbar));
        } else {
            HelpActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_help);

        // Pads the root layout by the system bar insets and returns CONSUMED so child views do not
        // apply the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout), (v, windowInsets) -> {
            final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        mContext = this;

        isWhatsapp = getIntent().getBooleanExtra("whatsapp", false);

        TextView secondText = findViewById(R.id.secondText);
        sendMailButton = findViewById(R.id.sendMailButton);

        Utils.sendEventAnalytics(this, "MKT_Mail");

        if(isWhatsapp) {
            // replaceAll swaps the email address inside the help text for the phone number, so one
            // string resource serves both modes.
            secondText.setText(getResources().getString(R.string.helpSecondText).replaceAll("support@help.example","34600000000"));
            sendMailButton.setText(getResources().getString(R.string.continuar));
        } else {
            secondText.setText(getResources().getString(R.string.helpSecondText));
            sendMailButton.setText(getResources().getString(R.string.sendMail));
        }

        sendMailButton.setOnClickListener(v -> {

            Utils.sendEventAnalytics(this, "MKT_Mail_Send");

            // Stays empty if the package lookup throws, so the messages then carry no version or
            // install time.
            String appInfo = "";
            String did = Utils.getDID(mContext);
            String g_did = Utils.getOriginalDID(mContext);

            try {
                String packageName = getPackageName();
                PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                long installTime = packageInfo.firstInstallTime;
                int versionCode = packageInfo.versionCode;
                Date installDate = new Date(installTime);
                // Yields text such as " v. 57 dd/MM/yyyy HH:mm", with the first-install time shown
                // in the Europe/Madrid zone whatever the device's zone is.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
                appInfo = " v. " + versionCode + " " + sdf.format(installDate);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            // The default clip holds only did and the saved country; a null did is concatenated as
            // the text null.
            android.content.ClipData clip = ClipData.newPlainText("DID", "{"+did+"} JokesPhone "+ Utils.getCountrySaved(mContext));

            // When did is null or equals g_did ignoring case, the short clip is copied. Otherwise
            // both IDs plus appInfo are copied, and did is labelled FB whatever it contains.
            if (did == null || did.equalsIgnoreCase(g_did)) {
                clipboard.setPrimaryClip(clip);
            } else {
                String text = "{" + g_did + " - FB: " + did + " } JokesPhone " + Utils.getCountrySaved(mContext) + appInfo;
                clip = ClipData.newPlainText("DID", text);
                clipboard.setPrimaryClip(clip);
            }

            // whatsapp
            if(isWhatsapp) {

                String messageText;

                // The label is picked by order of checks: matching IDs show did alone, a did
                // containing "@fb" is labelled FB, and anything else, including a null did, falls
                // to the Google label.
                if (did != null && did.equalsIgnoreCase(g_did)) {
                    messageText = "{" + did + "} JokesPhone " + Utils.getCountrySaved(mContext) + ": " + getResources().getString(R.string.writeComments);
                } else if(did != null && did.contains("@fb")) {
                    messageText = "{" + g_did + " - FB: " + did + " } JokesPhone " + Utils.getCountrySaved(mContext) + ": " + getResources().getString(R.string.writeComments);
                } else {
                    messageText = "{" + g_did + " - Google: " + did + " } JokesPhone " + Utils.getCountrySaved(mContext) + ": " + getResources().getString(R.string.writeComments);
                }

                Intent whatsappIntent = new Intent(android.content.Intent.ACTION_VIEW);
                String url;
                try {
                    // The message is URL-encoded as UTF-8 into the text parameter. setPackage
                    // limits resolution to the WhatsApp app, so if that app is absent,
                    // startActivity throws and the catch only prints the trace.
                    url = "https://api.whatsapp.com/send?phone=34600000000&text=" + URLEncoder.encode(messageText, "UTF-8");
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.setData(Uri.parse(url));
                    mContext.startActivity(whatsappIntent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else{

                Intent intent;
                Uri data;

                if (did != null && did.equalsIgnoreCase(g_did)) {
                    String to = "support@help.example";
                    String subject = "{" + did + "} JokesPhone " + Utils.getCountrySaved(mContext)+": " + getResources().getString(R.string.helpAndSuggestions);
                    // Here appInfo is encoded after the help label at the end of the subject,
                    // whereas the other two branches put it before the colon.
                    data = Uri.parse("mailto:" + to + "?subject=" + Uri.encode(subject + appInfo) + "&body=" + Uri.encode(getResources().getString(R.string.writeComments)));

                    intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(data);
                    // ACTION_SENDTO with a mailto URI limits the chooser to email apps; Uri.encode
                    // keeps spaces and braces intact in the query.
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.sendMail)));

                } else {

                    if(did != null && did.contains("@fb")) {
                        String to = "support@help.example";
                        String subject = "{" + g_did + " - FB: " + did + " } JokesPhone " + Utils.getCountrySaved(mContext) + appInfo + ": " + getResources().getString(R.string.helpAndSuggestions);
                        data = Uri.parse("mailto:" + to + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(getResources().getString(R.string.writeComments)));
                        intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(data);
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.sendMail)));

                    } else {
                        String to = "support@help.example";
                        String subject = "{" + g_did + " - Google: " + did + " } JokesPhone " + Utils.getCountrySaved(mContext) + appInfo + ": " + getResources().getString(R.string.helpAndSuggestions);
                        data = Uri.parse("mailto:" + to + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(getResources().getString(R.string.writeComments)));
                        intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(data);
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.sendMail)));
                    }
                }
                // Only the email path closes this screen.
                finish();
            }

        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();

        // The settings item is reported as handled but does nothing; the toolbar home arrow acts
        // as back, and other ids go to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
