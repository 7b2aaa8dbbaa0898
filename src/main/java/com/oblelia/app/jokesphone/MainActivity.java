package com.oblelia.app.jokesphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelia.app.jokesphone.adapter.TabPagerAdapter;
import com.oblelia.app.jokesphone.api.AnnounceStore;
import com.oblelia.app.jokesphone.api.CreditApi;
import com.oblelia.app.jokesphone.api.MessageCounter;
import com.oblelia.app.jokesphone.dialog.DialogCloseListener;
import com.oblelia.app.jokesphone.dialog.NotificationDialog;
import com.oblelia.app.jokesphone.dialog.UrlDialog;
import com.oblelia.app.jokesphone.dialog.ViewPagerDialogHandler;
import com.oblelia.app.jokesphone.model.Announce;
import com.oblelia.app.jokesphone.model.AnnounceGroup;
import com.oblelia.app.jokesphone.util.AppConfig;
import com.oblelia.app.jokesphone.util.AppUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.h;

import d.a.a.c_2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main screen with three tabs, the credit line, the buy button and the language toggle. It also
 * shows the free-joke, announce and push-notification dialogs on start. The callbacks a and b
 * receive a request code and a list of permission strings.
 */
public class MainActivity extends AppCompatActivity implements c_2.a_2 {

    /**
     * Static so that the static decrementMessageCount and the inner task can reach it. Nothing in
     * this class assigns it, and showMessageCount skips the update while it is null.
     */
    static TextView messageCountView;
    boolean unblocked;
    ListView listView;
    MainActivity mainActivity;
    private ViewPager viewPager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Activity activity;
    ImageView promoImage;
    ImageButton recommendButton;
    ImageButton configButton;
    Menu optionsMenu;
    MenuItem languageItem;
    Bundle extras;
    Context appContext;
    TextView creditText;
    TextView linkText;
    Button buyButton;

    /**
     * Gates deep-link handling in onStart.
     */
    boolean freshLaunch = true;

    /**
     * Static, so it lasts for the whole process. It is set once a non-empty announce list has been
     * seen, even if none of those announces is in range, and after that no further load or
     * announce dialog happens.
     */
    private static Boolean announceShown = false;
    ArrayList<AnnounceGroup> announces = new ArrayList<AnnounceGroup>();
    /**
     * Filled only while announceShown is false, so it is filled at most once per process and never
     * cleared.
     */
    ArrayList<Announce> eligibleAnnounces = new ArrayList<Announce>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_new);
        activity = this;

        mainActivity = this;

        listView = listView;

        prefs = getSharedPreferences("jokesphone_prefs", MODE_PRIVATE);
        prefsEditor = prefs.edit();


        unblocked = prefs.getBoolean("unblock", false);

        appContext = this;

        creditText = (TextView) findViewById(R.id.txtCredit);

        creditText.setTypeface(AppUtils.getTypeface(appContext));

        linkText = (TextView) findViewById(R.id.tv_link);
        buyButton = (Button)findViewById(R.id.buttonBuy);

        promoImage = (ImageView) findViewById(R.id.promoLabel);

        if (AppConfig.promoActive) {
            promoImage.setVisibility(View.VISIBLE);
        } else {
            promoImage.setVisibility(View.GONE);
        }

        recommendButton = (ImageButton) findViewById(R.id.buttonMgM);

        recommendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(mainActivity,
                        RecommendActivity.class);
                startActivity(intent);
            }
        });

        configButton = (ImageButton) findViewById(R.id.buttonConfig);

        configButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(mainActivity,
                        ConfigActivity.class);
                startActivity(intent);
            }
        });

        // A non-null saved state means the activity is being recreated, for example after
        // rotation, not launched fresh.
        if (savedInstanceState != null) {
            freshLaunch = false;
        } else {
            freshLaunch = true;
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        setupToolbar();
        setupTabs();

        linkText.setTypeface(AppUtils.getTypeface(appContext));
        linkText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent intent = new Intent().setClass(appContext,
                        TermsActivity.class);
                appContext.startActivity(intent);
            }
        });
        buyButton.setTypeface(AppUtils.getTypeface(appContext));
        buyButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                Thread t = new Thread(){
                    public void run(){

                        // The purchase screen opens only when a purchase key is configured.
                        if (AppConfig.purchaseKey != null) {

                            AppEventsLogger logger = AppEventsLogger.newLogger(appContext);

                            BromaUILApplication application = (BromaUILApplication) activity.getApplication();
                            h t = application.getTracker(BromaUILApplication.TrackerId.APP_TRACKER);

                            // Page indexes follow the title order in setupTabs: 0 list, 1
                            // examples, 2 my jokes. Any other index logs no event but still opens
                            // the purchase screen.
                            if (viewPager.getCurrentItem() == 0) {
                                logger.logEvent("Initiated_Checkout_Main_screen");

                                t.a("Initiated_Checkout_Main_screen");

                            } else if (viewPager.getCurrentItem() == 1) {

                                logger.logEvent("Initiated_Checkout_Examples");

                                t.a("Initiated_Checkout_Examples");

                            } else if (viewPager.getCurrentItem() == 2) {

                                logger.logEvent("Initiated_Checkout_My_Prank_Calls");

                                t.a("Initiated_Checkout_My_Prank_Calls");

                            }

                            Intent intent = new Intent().setClass(appContext,
                                    ComprasActivity.class);
                            // Brings an existing ComprasActivity to the front instead of stacking
                            // a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            appContext.startActivity(intent);

                        } else {
                            try {
                                Runnable task = new Runnable() {
                                    public void run() {
                                    }
                                };
                                ((Activity) appContext).runOnUiThread(task);
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                t.start();
            }
        });
        PurchaseRecovery.recover(this);
    }


    /** A method to setup the ToolBar */

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitleTextColor(0xffffffff);
            setSupportActionBar(toolbar);

        }
        // Needs either the toolbar in the layout or an action bar from the theme, otherwise
        // getSupportActionBar() returns null here.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }

    public void setupTabs() {
        CharSequence[] titles = {getResources().getString(R.string.list),getResources().getString(R.string.examples), getResources().getString(R.string.myJokes)};
        // The page count 3 must match the length of titles. creditText is handed to the adapter
        // along with the titles.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(),   titles,3, appContext, creditText));
        // A limit of 2 keeps all three pages alive, so switching tabs does not rebuild the
        // fragments.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent().setClass(this,
                    ConfigActivity.class);
            startActivity(intent);

            return true;
        }

        if (item.getItemId() == R.id.action_help) {
            Intent intent = new Intent().setClass(this,
                    HelpActivity.class);
            startActivity(intent);

            return true;
        }

        if (item.getItemId() == R.id.action_tyc) {
            Intent intent = new Intent().setClass(this,
                    TermsActivity.class);
            startActivity(intent);

            return true;
        }

        // Ids 1 and 2 are plain numbers, not resource ids. 2 opens the inbox and 1 toggles the
        // language.
        if (item.getItemId() == 2) {
            Intent intent = new Intent().setClass(this,
                    InboxActivity.class);
            startActivity(intent);

            return true;
        }


        // Two-state toggle for each country. For example, country "ca" with nothing stored
        // switches to "fr" and stores "fr"; the next press sees "fr" and goes back to "ca". For
        // any other country nothing is stored, but the activity still restarts.
        if (item.getItemId() == 1) {

            Locale locale;
            Configuration config;
            String countrySelectedConfig = AppUtils.getSelectedCountry(appContext);

            if(AppConfig.country.equalsIgnoreCase("us")) {
                if(countrySelectedConfig.equalsIgnoreCase("") || countrySelectedConfig.equalsIgnoreCase("us")) {
                    // current level us-us. setting new language: es-us
                    locale = new Locale("es");
                    // setDefault is static, so this changes the process-wide default locale. That
                    // same default is read later to choose the announce URL.
                    locale.setDefault(locale);
                    config = new Configuration();
                    config.locale = locale;
                    // Updates the base context resources. The restart below makes the views load
                    // strings for the new locale.
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    prefsEditor.putString("countrySelectedConfig", "es");
                    prefsEditor.commit();
                    languageItem.setIcon(R.drawable.flag_us);
                }
                else if(countrySelectedConfig.equalsIgnoreCase("es")) {
                    // setting new language: us-us
                    locale = new Locale("us");
                    locale.setDefault(locale);
                    config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    prefsEditor.putString("countrySelectedConfig", "us");
                    prefsEditor.commit();
                    languageItem.setIcon(R.drawable.flag_es);
                }
            }


            else if(AppConfig.country.equalsIgnoreCase("ca")) {
                if(countrySelectedConfig.equalsIgnoreCase("") || countrySelectedConfig.equalsIgnoreCase("ca")) {
                    // current level ca-ca. setting new language: fr-ca
                    locale = new Locale("fr");
                    locale.setDefault(locale);
                    config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    prefsEditor.putString("countrySelectedConfig", "fr");
                    prefsEditor.commit();
                    languageItem.setIcon(R.drawable.flag_ca);
                }
                else if(countrySelectedConfig.equalsIgnoreCase("fr")) {
                    // setting new language: ca-ca
                    locale = new Locale("ca");
                    locale.setDefault(locale);
                    config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    prefsEditor.putString("countrySelectedConfig", "ca");
                    prefsEditor.commit();

                    languageItem.setIcon(R.drawable.flag_fr);
                }
            }

            // Restarts the activity so the layout and tab titles inflate again with the new
            // configuration. The current extras are copied over so that a pending caption or deep
            // link survives the restart.
            finish();
            Intent refresh = new Intent().setClass(MainActivity.this, MainActivity.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                refresh.putExtras(extras);
            }
            refresh.putExtra("es.mrcl.app.com.oblelia.app.jokesphone.IMAGES", ImageAssets.images);
            startActivity(refresh);

            return true;

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.v("", "MainActivity onResume");

        // Runs on every resume. The message count is always requested, while credit is requested
        // only if creditText exists.
        new RefreshMessagesTask().execute();

        if(creditText!=null) {
            new RefreshCreditTask().execute();
        }

        // Both flags jump to the first tab and are one-shot, cleared after use. showListTab takes
        // precedence when both are set.
        if(AppConfig.showListTab) {
            if(viewPager!=null)
                viewPager.setCurrentItem(0, true);
            AppConfig.showListTab = false;
        } else if (AppConfig.resetListTab) {
            if(viewPager!=null)
                viewPager.setCurrentItem(0, true);
            AppConfig.resetListTab = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // One-shot flag, cleared before the dialog so a later onStart does not show it again.
        // While the flag is set, announce loading is skipped for this start.
        if (AppConfig.showFreeJokeDialog) {
            AppConfig.showFreeJokeDialog = false;


            if (!AppUtils.isFreeJokeDialogBlocked() ) {
                // Declare dialog
                String myUrl = "https://server.example/lua/jokesphone/joke_free?country="
                        + AppConfig.country;

                new UrlDialog(
                        MainActivity.this,
                        R.style.NotificationDialogStyle,
                        "",
                        myUrl,
                        "url/ext",
                        R.layout.notification_dialog,
                        R.id.notification_dialog_rl_url,
                        R.id.notification_dialog_rl_text,
                        R.id.notification_dialog_rl_progress,
                        R.id.notification_url_dialog_webview,
                        R.id.notification_dialog_text_title,
                        R.id.notification_dialog_text_desc,
                        R.id.notification_dialog_text_btn,
                        new DialogCloseListener(getApplicationContext(), MainActivity.this.activity)
                );
            }

            // Erase Extra Params for Catchings
            getIntent().putExtra("caption",""); // erase intent after notification
            // The caption is removed before the extras are read further down, so the notification
            // dialog is skipped on this start.
            getIntent().removeExtra("caption");
        } else {
            // Runs off the main thread because the announces are loaded from a URL. Dialogs are
            // posted back through runOnUiThread.
            Thread t = new Thread() {
                public void run(){
                    // Initialize and preload announces
                    try {
                        // A failed load is only logged, and showEligibleAnnounce still runs on
                        // whatever data was stored before.
                        if(!announceShown) {
                            try {
                                AnnounceStore.load("https://server.example/lua/jokesphone/announces?country=" + AppConfig.country);
                                Log.v("MIO", "MIO-Intersitial es false");
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        showEligibleAnnounce();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        }



        extras = this.getIntent().getExtras();
        if (extras!=null && extras.getString("caption")!=null && !extras.getString("caption").isEmpty()) {
            try {


                // If caption is present but content-type or body is missing, this throws and is
                // caught below, which also skips the goInbox check. Plain-text content shows no
                // dialog here and keeps its caption.
                if(!getIntent().getStringExtra("content-type").contains("text/plain")) {

                    // Display Dialog with extras
                    new NotificationDialog(
                            MainActivity.this,
                            R.style.NotificationDialogStyle,
                            getIntent().getStringExtra("caption"),
                            getIntent().getStringExtra("body"),
                            getIntent().getStringExtra("content-type"),
                            R.layout.notification_dialog,
                            R.id.notification_dialog_rl_url,
                            R.id.notification_dialog_rl_text,
                            R.id.notification_dialog_rl_progress,
                            R.id.notification_url_dialog_webview,
                            R.id.notification_dialog_text_title,
                            R.id.notification_dialog_text_desc,
                            R.id.notification_dialog_text_btn,
                            new ViewPagerDialogHandler(getApplicationContext(), viewPager, MainActivity.this.activity));

                    // Erase Extra Params for Catchings
                    getIntent().putExtra("caption", ""); // erase intent after notification
                    getIntent().removeExtra("caption");
                }

                // When the body contains goInbox, onResume runs again to refresh the counters, but
                // only while optionsMenu is set.
                if(getIntent().getStringExtra("body").contains("goInbox") ) {
                    Log.v("", "Hola goInbox");
                    if(optionsMenu!=null) {
                        Log.v("", "Hola goInbox !null");
                        onResume();
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        // No Notification Extras found. Check deep link.
        } else {
            // Deep links run only on a fresh launch, so a recreated activity does not replay them.
            // getExtras() returns a copy, so the key is removed from the intent and from the local
            // bundle separately, which makes it fire once.
            if(freshLaunch && extras!=null && extras.getString("deepLink")!=null && !extras.getString("deepLink").isEmpty()) {
                String deepLink = extras.getString("deepLink");

                // Erase Extra Params for Catchings
                getIntent().putExtra("deepLink",""); // erase intent after notification
                getIntent().removeExtra("deepLink");
                extras.remove("deepLink");

                // Deep Linkin recover
                if(deepLink.equalsIgnoreCase("goMgM")) {
                    Intent intent = new Intent().setClass(getBaseContext(), RecommendActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if(deepLink.equalsIgnoreCase("goConf")) {
                    Intent intent = new Intent().setClass(getBaseContext(), ConfigActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }

    }

    /**
     * Runs on the background thread started in onStart. It keeps announces whose date range
     * contains now, picks one at random, chooses its URL by language or country, and posts the
     * dialog to the UI thread. If AnnounceStore.data is null, nothing happens.
     */
    private void showEligibleAnnounce() {
        // Display and eligible announce
        if(AnnounceStore.data!=null) {
            if (AnnounceStore.data.groups != null && AnnounceStore.data.groups.size() > 0) {
                for (Integer i = 0, announceGroupCount = AnnounceStore.data.groups.size(); i < announceGroupCount; i++) {
                }

                announces.size();

            }

            if (!announceShown) {
                if (AnnounceStore.data.announces != null && AnnounceStore.data.announces.size() > 0) {
                    announceShown = true;
                    for (Integer i = 0, announceCount = AnnounceStore.data.announces.size(); i < announceCount; i++) {
                        final Announce target = AnnounceStore.data.announces.get(i);
                        String startDate = target.startDate;
                        String endDate = target.endDate;
                        // The parser uses the default locale and time zone. A start or end that
                        // fails to parse drops only that announce, and the rest are still checked.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                        Date currentDate = new Date();
                        try {
                            Date initDate = df.parse(startDate);
                            Date quitDate = df.parse(endDate);
                            // after() and before() are strict, so an announce whose start or end
                            // equals the current minute is still eligible.
                            if (currentDate.after(quitDate) || currentDate.before(initDate)) {
                                // Announce outside its date range
                            } else {
                                eligibleAnnounces.add(target);
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    if (eligibleAnnounces.size() > 0) {
                        // Pick an Announce at random
                        double m = Math.random();

                        double diez = eligibleAnnounces.size();
                        m *= diez;
                        m = Math.floor(m);

                        int pos = (int) m;
                        final Announce selected = eligibleAnnounces.get(pos);
                        // The language comes from the default Locale, which the language toggle in
                        // onOptionsItemSelected changes. The checks run in this order: es, it, fr,
                        // en. For example, language "en" with country "fr" picks urlFr, because
                        // the fr check comes first. Anything unmatched falls back to url.
                        String lang = Locale.getDefault().getLanguage();

                        if (lang.equals("es")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new NotificationDialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected.url,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new DialogCloseListener(getApplicationContext(), MainActivity.this.activity)

                                    );

                                    // Erase Extra Params for Catchings
                                    getIntent().putExtra("caption", ""); // erase intent after notification
                                    getIntent().removeExtra("caption");

                                }
                            });
                        } else if (lang.equals("it") || AppConfig.country.equalsIgnoreCase("it")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new NotificationDialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected.urlIt,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new DialogCloseListener(getApplicationContext(), MainActivity.this.activity));

                                    // Erase Extra Params for Catchings
                                    getIntent().putExtra("caption", ""); // erase intent after notification
                                    getIntent().removeExtra("caption");
                                }
                            });
                        } else if (lang.equals("fr") || AppConfig.country.equalsIgnoreCase("fr") || AppConfig.country.equalsIgnoreCase("be") || AppConfig.country.equalsIgnoreCase("ch")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new NotificationDialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected.urlFr,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new DialogCloseListener(getApplicationContext(), MainActivity.this.activity));

                                    // Erase Extra Params for Catchings
                                    getIntent().putExtra("caption", ""); // erase intent after notification
                                    getIntent().removeExtra("caption");
                                }
                            });
                        } else if (lang.equals("en") || AppConfig.country.equalsIgnoreCase("gb") || AppConfig.country.equalsIgnoreCase("ie") || AppConfig.country.equalsIgnoreCase("us") || AppConfig.country.equalsIgnoreCase("ca") || AppConfig.country.equalsIgnoreCase("au") || AppConfig.country.equalsIgnoreCase("za")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new NotificationDialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected.urlEn,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new DialogCloseListener(getApplicationContext(), MainActivity.this.activity));

                                    // Erase Extra Params for Catchings
                                    getIntent().putExtra("caption", ""); // erase intent after notification
                                    getIntent().removeExtra("caption");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new NotificationDialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected.url,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new DialogCloseListener(getApplicationContext(), MainActivity.this.activity)

                                    );

                                    getIntent().putExtra("caption", ""); // erase intent after notification
                                    getIntent().removeExtra("caption");
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    /**
     * The -1 sentinel means no count was fetched. The result travels through the field, not
     * through the return value.
     */
    class RefreshMessagesTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
        }

        public RefreshMessagesTask() {
        }

        int messageCount = -1;
        boolean loaded = false;

        protected String[] doInBackground(Void... nothing) {

            messageCount = MessageCounter.count(AppUtils.getUserId(appContext), appContext);

            Log.v("MainActivity", "RefreshNumMessages returns: " + messageCount);

            return null;
        }

        protected void onPostExecute(String[] nothing) {
            showMessageCount(nothing);
        }

        /**
         * Updates the view and caches the value in AppConfig.messageCount only after a real fetch.
         */
        protected void showMessageCount(String[] nothing) {
            if (messageCount != -1 && messageCountView!=null) {
                Log.v("", "Hola messageswelltask=" + messageCount);

                messageCountView.setText(String.valueOf(messageCount));
                AppConfig.messageCount = messageCount;

            }
        }
    }

    /**
     * Shows the cached AppConfig.credits at once, then replaces it with the fetched value. The -99
     * sentinel means offline or not fetched, so the cached text stays. A fetched value of -99 is
     * treated the same way.
     */
    class RefreshCreditTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
            // Any failure here, such as a format error, leaves the previous text unchanged.
            try {
                int creditAmount = AppConfig.credits;
                String creditoDia = String
                        .format(appContext.getResources().getString(
                                R.string.creditos), creditAmount);
                creditText.setText(creditoDia);
            }catch (Exception e) {}
        }

        public RefreshCreditTask() { }

        int creditAmount = -99;
        boolean loaded = false;

        protected String[] doInBackground(Void... nothing) {

            if (AppUtils.isOnline(appContext)) {
                creditAmount = CreditApi.getCredit(AppUtils.getUserId(appContext), appContext);

                Log.v("MainActivity", "RefreshCredit returns: " + creditAmount);
            }
            return null;
        }

        protected void onPostExecute(String[] nothing) {
            showCredit(nothing);
        }

        protected void showCredit(String[] nothing) {
            if (creditAmount != -99) {
                String creditoDia = String.format(appContext.getResources()
                        .getString(R.string.creditos), creditAmount);
                creditText.setText(creditoDia);

                // The cache is updated only with a fetched value, so the next onPreExecute shows
                // it.
                AppConfig.credits = creditAmount;
            }
        }
    }

    public static void decrementMessageCount() {
        Thread t = new Thread() {
            public void run() {
                int messageCounter;
                String cText = messageCountView.getText().toString();
                messageCounter = Integer.parseInt(cText);
                messageCounter--;

                messageCountView.setText(String.valueOf(messageCounter));
            }
        };

    }

    /**
     * Posted to the UI thread so it can be called from any thread. The dialog cannot be cancelled,
     * so only its two buttons close it.
     */
    public void showExitDialog(final Context mContext) {
        final Context context = mContext;
        Runnable task = new Runnable() {
            public void run() {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= 14) {
                    builder = new AlertDialog.Builder(context, 5); // dialog holo dark

                } else {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setMessage(
                                context.getResources().getString(
                                        R.string.confirmExit))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.exit),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        finish();

                                    }
                                })
                        .setNegativeButton(context.getString(R.string.back),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        dialog.cancel();

                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        };
        runOnUiThread(task);
    }

    /**
     * The menu key is swallowed, and the back key asks for confirmation instead of closing the
     * screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                showExitDialog(appContext);

                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void a(int requestCode, List<String> perms) {
        Log.d("MainActivity", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void b(int requestCode, List<String> perms) {
        Log.d("MainActivity", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        if (c_2.a (this, perms)) {
            new d.a.a.b_2.a_2(this, getString(R.string.permissions_required)).a(getString(R.string.aviso)).b(getString(android.R.string.ok)).a(getString(R.string.rechazar), null /* click listener */).a(125).a().a();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        c_2.a(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 125 is the same request code passed in b().
        if (requestCode == 125) {
            Log.d("MainActivity", "onActivityResult");
        }

    }

}
