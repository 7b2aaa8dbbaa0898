/*
 * Runs the app's main screen. onCreate wires the header buttons, the search box and the buy
 * button, but the four pages are built only when the server status arrives on a worker thread.
 * onStart then chooses between the new-user free-joke dialog and a background announce fetch, and
 * afterwards acts on a push caption or a deep link carried by the launching intent. onResume
 * refreshes the message count and the credit line through two AsyncTasks whose results are written
 * on the UI thread. Static fields hold the running instance and its badge and credit views, so
 * code outside this activity can refresh them.
 */
package com.oblelia.app.jokesphone.huawei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.AnnounceDAO;
import com.oblelia.app.jokesphone.huawei.dao.CreditDao;
import com.oblelia.app.jokesphone.huawei.dao.GetMisMensajesDao;
import com.oblelia.app.jokesphone.huawei.data.Splash;
import com.oblelia.app.jokesphone.huawei.fragments.ListFragment;
import com.oblelia.app.jokesphone.huawei.fragments.MyJokesFragment;
import com.oblelia.app.jokesphone.huawei.gcm.MyNewUserNotificationdialog;
import com.oblelia.app.jokesphone.huawei.gcm.MyNewUserWebViewClient;
import com.oblelia.app.jokesphone.huawei.gcm.MyNotificationdialog;
import com.oblelia.app.jokesphone.huawei.gcm.MyWebViewClient;
import com.oblelia.app.jokesphone.huawei.pageradapter.ViewPagerAdapter;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.PurchaseSecurity;
import com.oblelia.app.jokesphone.huawei.utils.PurchaseUtilsFacturacion;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.android.gms.analytics.Tracker;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main screen with four pages (0 list, 1 my jokes, 2 purchases, 3 config), the credit line, the buy
 * button and the language button. It also shows the free-joke, announce and push-notification
 * dialogs on start. The permission callbacks receive a request code and a list of permission
 * strings.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Badge text for the unread message count, shared by every instance. showMessageCount and
     * decrementMessageCount write it only when it is non-null, and decrementMessageCount needs it
     * to hold a plain integer.
     */
    static TextView messageCountView;
    /**
     * The credit line of the running main screen, refreshed by the pages with Utils.refreshCredits.
     */
    public static TextView userCreditText;
    /**
     * The running main screen, for updateBadge.
     */
    static MainActivity current;
    /**
     * Read from the unblock preference in onCreate; it is false when the key was never written.
     */
    boolean unblocked;
    ListView listView;
    MainActivity mainActivity;
    private ViewPager viewPager;
    /**
     * Private preference file; its editor stores the language choice in onOptionsItemSelected.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Activity activity;
    ImageView promoImage;
    ImageButton recommendButton;
    ImageButton configButton;
    ImageButton languageButton;
    Menu optionsMenu;
    MenuItem languageItem;
    /**
     * Extras of the launching intent, read again on every onStart so a caption or deep link is
     * seen when the screen becomes visible.
     */
    Bundle extras;
    Context appContext;
    /**
     * Same view as userCreditText; the credit refresh task writes to it and setupTabs hands it to
     * the pager adapter.
     */
    TextView creditText;
    TextView linkText;
    Button buyButton;

    /**
     * True only when onCreate ran without saved state; onStart uses it so a deep link is followed
     * on a real launch, not again after a rotation or other recreation.
     */
    boolean freshLaunch = true;

    /**
     * Static, so it outlives recreations of this activity within one process. Once
     * showEligibleAnnounce sets it, both the announce fetch and the dialog are skipped for the
     * rest of the process.
     */
    private static Boolean announceShown = false;
    /**
     * Announces whose date window contains the moment of the check; showEligibleAnnounce fills it
     * and draws one at random.
     */
    ArrayList<Splash> eligibleAnnounces = new ArrayList<Splash>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_new);
        activity = this;

        mainActivity = this;
        // Publishes this instance for updateBadge; the most recently created MainActivity replaces
        // any earlier one.
        current = this;

        prefs = getSharedPreferences("jokesphone_prefs", MODE_PRIVATE);
        prefsEditor = prefs.edit();


        unblocked = prefs.getBoolean("unblock", false);

        appContext = this;

        creditText = findViewById(R.id.txtCredit);
        // Exposes the credit view statically, so outside code updates the same line the refresh
        // task writes.
        userCreditText = creditText;

        creditText.setTypeface(Utils.getLatoFontRegular(appContext));

        linkText = findViewById(R.id.tv_link);
        buyButton = findViewById(R.id.buttonBuy);

        promoImage = findViewById(R.id.promoLabel);

        recommendButton = findViewById(R.id.buttonMgM);

        // Opens the recommend screen on top of this one; this activity stays in the back stack.
        recommendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(mainActivity,
                        RecommendActivity.class);
                startActivity(intent);
            }
        });

        configButton = findViewById(R.id.buttonConfig);

        configButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches to the config page in place, as the settings menu item does.
                viewPager.setCurrentItem(3);
            }
        });

        languageButton = findViewById(R.id.buttonLanguage);
        Utils.loadAndInitLanguages(this, languageButton);

        if (savedInstanceState != null) {
            freshLaunch = false;
        } else {
            freshLaunch = true;
        }

        // setupTabs runs later from the status callback, so viewPager must be looked up here,
        // before that callback can fire.
        viewPager = findViewById(R.id.viewpager);

        setupToolbar();
        // The pages and the promo label follow the server status, whose callback runs on a worker
        // thread.
        DataStore.get_status(this, status -> runOnUiThread(() -> {
            promoImage.setVisibility(status.isHas_promo() ? View.VISIBLE : View.GONE);
            // The status flags go straight into the pager adapter. If the callback fires more than
            // once, each call installs a fresh adapter and rebuilds the pages.
            setupTabs(status.isAdmob(), status.getRec_local(), status.isShowContestador(), status.isShowLegal());
        }));

        // The search box filters the page on show: the catalogue or my jokes.
        ((EditText) findViewById(R.id.searchText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // The null checks cover pages that are not yet created. On the purchases or config
                // page the text is ignored.
                if (viewPager.getCurrentItem() == 0 && ListFragment.instance() != null) {
                    ListFragment.instance().filtrarPorTexto(s.toString());
                } else if (viewPager.getCurrentItem() == 1 && MyJokesFragment.instance() != null) {
                    MyJokesFragment.instance().filtrarPorTexto(s.toString());
                }
            }
        });

        linkText.setTypeface(Utils.getLatoFontRegular(appContext));
        linkText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent intent = new Intent().setClass(appContext,
                        TermsActivity.class);
                appContext.startActivity(intent);
            }
        });
        buyButton.setTypeface(Utils.getLatoFontRegular(appContext));
        // The click work runs on a new thread, so the tracker calls and the screen start below
        // happen off the UI thread.
        buyButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                Thread t = new Thread(){
                    public void run(){

                        // The button logs the checkout event and opens the purchase screen only
                        // when a purchase key is loaded. With a null key the posted task is empty
                        // and nothing visible happens.
                        if (PurchaseSecurity.base64Key != null) {

                            // The cast succeeds only if the application object is a
                            // BromaUILApplication.
                            BromaUILApplication application = (BromaUILApplication) activity.getApplication();
                            Tracker t = application.getTracker(BromaUILApplication.TrackerName.APP_TRACKER);

                            // Page indexes follow the title order in setupTabs: 0 list, 1 my
                            // jokes, 2 purchases; the event names keep the older version's pages.
                            // Any other index logs no event but still opens the purchase screen.
                            if (viewPager.getCurrentItem() == 0) {
                                t.setScreenName("Initiated_Checkout_Main_screen");

                            } else if (viewPager.getCurrentItem() == 1) {

                                t.setScreenName("Initiated_Checkout_Examples");

                            } else if (viewPager.getCurrentItem() == 2) {

                                t.setScreenName("Initiated_Checkout_My_Prank_Calls");

                            }

                            // appContext is this activity, so the purchase screen starts in this
                            // task without a NEW_TASK flag.
                            Intent intent = new Intent().setClass(appContext,
                                    ComprasAndroidActivity.class);
                            // Brings an existing ComprasAndroidActivity to the front instead of stacking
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
        // Runs on every creation, including recreations, after all views and listeners are wired.
        new PurchaseUtilsFacturacion(this).checkPurchases(this);
    }


    /** A method to setup the ToolBar */

    public void setupToolbar() {
        // The title colour and the action-bar install apply only when the layout has a toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);

        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }

    /**
     * Builds the four pages from the server status flags and binds the tabs to them, on the UI
     * thread from the status callback in onCreate. Each call replaces the adapter and then jumps
     * to the page named by the fragment_to_open extra, which defaults to 0, the list.
     */
    public void setupTabs(boolean isAdmob, boolean recLocal, boolean showContestador, boolean showLegal) {
        CharSequence[] titles = {getResources().getString(R.string.list), getResources().getString(R.string.myJokes), getResources().getString(R.string.tab_shop), getResources().getString(R.string.tab_config)};
        // The page count 4 must match the length of titles. creditText is handed to the adapter
        // along with the titles.
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), titles, 4, appContext, creditText, isAdmob, recLocal, showContestador, showLegal));
        // A limit of 3 keeps all four pages alive, so switching tabs does not rebuild the
        // fragments.
        viewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // The adapter gives no page titles, so the tabs take them here.
        for (int i = 0; i < titles.length; i++) {
            // Titles are applied by index, so tab i gets titles[i]. The adapter's page order must
            // match this array.
            tabLayout.getTabAt(i).setText(titles[i]);
        }
        // CreateTaskActivity asks for a page: 1 my jokes, 2 purchases.
        viewPager.setCurrentItem(getIntent().getIntExtra("fragment_to_open", 0));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated here; the menu is whatever the superclass builds.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.action_settings) {
            // Settings opens the config page inside the pager instead of starting a separate
            // screen.
            viewPager.setCurrentItem(3);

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

        // Items 1 and 2 are matched by raw id, not by a resource id; id 2 opens the inbox.
        if (item.getItemId() == 2) {
            Intent intent = new Intent().setClass(this,
                    InboxActivity.class);
            startActivity(intent);

            return true;
        }


        // Toggles the interface language for the two bilingual countries and restarts the screen.
        // Example: with device country us and no saved choice, it sets the locale to es and stores
        // es. Pressing again with es stored sets us and stores us. For any other country nothing
        // is stored, but the activity still restarts.
        if (item.getItemId() == 1) {

            Locale locale;
            Configuration config;
            // An empty string means no language has been picked yet, and the checks below treat it
            // like the country's own language.
            String countrySelectedConfig = Utils.getCountrySelectedSaved(appContext);

            if(Utils.getCountry().equalsIgnoreCase("us")) {
                if(countrySelectedConfig.equalsIgnoreCase("") || countrySelectedConfig.equalsIgnoreCase("us")) {
                    // current level us-us. setting new language: es-us
                    locale = new Locale("es");
                    // setDefault is static, so this changes the process-wide default Locale, which
                    // showEligibleAnnounce later reads to choose an announce URL.
                    locale.setDefault(locale);
                    config = new Configuration();
                    config.locale = locale;
                    // Pushes the new locale into the base context's resources, so strings resolved
                    // through them use the new language.
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    prefsEditor.putString("countrySelectedConfig", "es");
                    // commit writes synchronously, so the choice is stored before finish and the
                    // restart below.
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


            else if(Utils.getCountry().equalsIgnoreCase("ca")) {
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

            // finish comes before the replacement starts, so the old instance does not stay in the
            // back stack.
            finish();
            // The replacement is a fresh MainActivity, so onCreate runs with no saved state and
            // freshLaunch is true again.
            Intent refresh = new Intent().setClass(MainActivity.this, MainActivity.class);
            // Copies the original extras across, so a pending page choice or notification fields
            // survive the restart.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                refresh.putExtras(extras);
            }
            refresh.putExtra("es.mrcl.app.com.oblelia.app.jokesphone.IMAGES", Constants.IMAGES);
            startActivity(refresh);

            return true;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * CreateTaskActivity brings this screen back (CLEAR_TOP | SINGLE_TOP) on the page it names.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without the extra, the current page is kept. setIntent is not called, so getIntent
        // elsewhere still returns the original launch intent.
        viewPager.setCurrentItem(intent.getIntExtra("fragment_to_open", viewPager.getCurrentItem()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v("", "MainActivity onResume");

        // The message count is refreshed on every return to this screen. A new task is created
        // each time because an AsyncTask can execute only once.
        new RefreshMessagesTask().execute();

        // The check covers a layout without txtCredit, where findViewById left creditText null.
        if(creditText!=null) {
            new RefreshCreditTask().execute();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before the dialog is built, so the free-joke dialog appears once
        // even if onStart runs again.
        if (DataStore.newUser) {
            DataStore.newUser = false;


            {
                // Declare dialog
                String myUrl = System.getProperty("jokesphone.backend", "https://server.example") + "/lua/jokesphone/joke_free?country="
                        + Utils.getCountry();

                // No reference to the dialog is kept. The new-user WebView client receives the
                // application context, this activity and the pager.
                new MyNewUserNotificationdialog(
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
                        new MyNewUserWebViewClient(getApplicationContext(), MainActivity.this.activity, viewPager)
                );
            }

            // Erase Extra Params for Catchings
            getIntent().putExtra("caption",""); // erase intent after notification
            // Removing caption stops the push-message branch below from treating this launch
            // intent as a notification.
            getIntent().removeExtra("caption");
        } else {
            // The announce network work runs off the UI thread; showEligibleAnnounce posts its
            // dialog back with runOnUiThread.
            Thread t = new Thread() {
                public void run(){
                    // Initialize and preload announces
                    try {
                        if(!announceShown) {
                            try {
                                // Passes the device country as a query parameter of the announces
                                // request.
                                AnnounceDAO.get(System.getProperty("jokesphone.backend", "https://server.example") + "/lua/jokesphone/announces?country=" + Utils.getCountry());
                                Log.v("MIO", "MIO-Intersitial es false");
                            }
                            catch(Exception e) {
                                // A failed fetch is only logged. showEligibleAnnounce still runs
                                // and does nothing if no announce is loaded.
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



        // Read after the new-user branch, so a caption erased there is no longer seen.
        extras = this.getIntent().getExtras();
        // A push message is recognised by a non-empty caption; only then are content-type and body
        // read.
        if (extras!=null && extras.getString("caption")!=null && !extras.getString("caption").isEmpty()) {
            try {


                // Plain-text messages get no dialog; any other content type opens the notification
                // dialog with the caption, body and event name. If content-type or body is
                // missing, the exception is caught below and the remaining steps are skipped.
                if(!getIntent().getStringExtra("content-type").contains("text/plain")) {

                    // Display Dialog with extras
                    new MyNotificationdialog(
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
                            new MyWebViewClient(getApplicationContext(), viewPager, MainActivity.this.activity, getIntent().getStringExtra("eventName")));

                    // Erase Extra Params for Catchings
                    getIntent().putExtra("caption", ""); // erase intent after notification
                    // Removing caption shows the dialog once per intent, so coming back to the
                    // screen does not repeat it.
                    getIntent().removeExtra("caption");
                }

                // When the body contains goInbox and the options menu exists, onResume is called
                // directly, which refreshes the message count and the credit at once.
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
            // Deep links are handled only when no push caption was present, and only on a fresh
            // launch.
            if(freshLaunch && extras!=null && extras.getString("deepLink")!=null && !extras.getString("deepLink").isEmpty()) {
                String deepLink = extras.getString("deepLink");

                // Erase Extra Params for Catchings
                getIntent().putExtra("deepLink",""); // erase intent after notification
                // The link is erased from the intent and from the local extras, so it is acted on
                // once.
                getIntent().removeExtra("deepLink");
                extras.remove("deepLink");

                // Deep Linkin recover
                if(deepLink.equalsIgnoreCase("goMgM")) {
                    Intent intent = new Intent().setClass(getBaseContext(), RecommendActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if(deepLink.equalsIgnoreCase("goConf")) {
                    // The pages are set up later, when the status arrives, on the page this names.
                    getIntent().putExtra("fragment_to_open", 3);
                }
            }
        }

    }

    /**
     * Runs on the background thread started in onStart. It keeps announces whose date range
     * contains now, picks one at random, chooses its URL by language or country, and posts the
     * dialog to the UI thread. If AnnounceDAO.currentAnnounce is null, nothing happens.
     */
    private void showEligibleAnnounce() {
        // Display and eligible announce
        if(AnnounceDAO.currentAnnounce!=null) {
            if (!announceShown) {
                // A null or empty splash list leaves announceShown false, so the next onStart
                // fetches again.
                if (AnnounceDAO.currentAnnounce._splashList != null && AnnounceDAO.currentAnnounce._splashList.size() > 0) {
                    // Set before filtering, so a list with no announce in range still counts as
                    // handled and is not checked again in this process.
                    announceShown = true;
                    for (int i = 0, announceCount = AnnounceDAO.currentAnnounce._splashList.size(); i < announceCount; i++) {
                        final Splash target = AnnounceDAO.currentAnnounce._splashList.get(i);
                        String startDate = target._StartDate;
                        String endDate = target._EndDate;
                        // Start and end must match this pattern, parsed in the default time zone.
                        // A date that fails to parse skips only that announce, through the catch
                        // below.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Date currentDate = new Date();
                        try {
                            Date initDate = df.parse(startDate);
                            Date quitDate = df.parse(endDate);
                            // The bounds are inclusive: after and before are strict, so an
                            // announce whose start or end equals the current minute stays
                            // eligible.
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

                        // Math.random is in [0,1), so floor(m * size) lies in 0..size-1. Example:
                        // 3 eligible announces and a draw of 0.72 give 2.16, floored to index 2.
                        m *= eligibleAnnounces.size();
                        m = Math.floor(m);

                        int pos = (int) m;
                        // Declared final so the UI-thread runnables below can capture it.
                        final Splash selected = eligibleAnnounces.get(pos);
                        // The language comes from the default Locale, which the language toggle in
                        // onOptionsItemSelected changes. The checks run in this order: es, it, fr,
                        // en. For example, language "en" with country "fr" picks _url_FR, because
                        // the fr check comes first. Anything unmatched falls back to _url_ES.
                        String lang = Locale.getDefault().getLanguage();

                        if (lang.equals("es")) {
                            // Every branch builds the same dialog on the UI thread and differs
                            // only in which URL field it passes; the event name given to
                            // MyWebViewClient is empty.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new MyNotificationdialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected._url_ES,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new MyWebViewClient(getApplicationContext(), viewPager, MainActivity.this.activity, "")

                                    );

                                    // Erase Extra Params for Catchings
                                    getIntent().putExtra("caption", ""); // erase intent after notification
                                    // The caption is erased from the launch intent here too, so a
                                    // push message is not shown again on a later start.
                                    getIntent().removeExtra("caption");

                                }
                            });
                        } else if (lang.equals("it") || Utils.getCountry().equalsIgnoreCase("it")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new MyNotificationdialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected._url_IT,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new MyWebViewClient(getApplicationContext(), viewPager, MainActivity.this.activity, ""));

                                    // Erase Extra Params for Catchings
                                    getIntent().putExtra("caption", ""); // erase intent after notification
                                    getIntent().removeExtra("caption");
                                }
                            });
                        } else if (lang.equals("fr") || Utils.getCountry().equalsIgnoreCase("fr") || Utils.getCountry().equalsIgnoreCase("be") || Utils.getCountry().equalsIgnoreCase("ch")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new MyNotificationdialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected._url_FR,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new MyWebViewClient(getApplicationContext(), viewPager, MainActivity.this.activity, ""));

                                    // Erase Extra Params for Catchings
                                    getIntent().putExtra("caption", ""); // erase intent after notification
                                    getIntent().removeExtra("caption");
                                }
                            });
                        } else if (lang.equals("en") || Utils.getCountry().equalsIgnoreCase("gb") || Utils.getCountry().equalsIgnoreCase("ie") || Utils.getCountry().equalsIgnoreCase("us") || Utils.getCountry().equalsIgnoreCase("ca") || Utils.getCountry().equalsIgnoreCase("au") || Utils.getCountry().equalsIgnoreCase("za")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new MyNotificationdialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected._url_EN,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new MyWebViewClient(getApplicationContext(), viewPager, MainActivity.this.activity, ""));

                                    // Erase Extra Params for Catchings
                                    getIntent().putExtra("caption", ""); // erase intent after notification
                                    getIntent().removeExtra("caption");
                                }
                            });
                        } else {
                            // Covers every other combination, for example language de with country
                            // de.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new MyNotificationdialog(
                                            MainActivity.this,
                                            R.style.NotificationDialogStyle,
                                            "",
                                            selected._url_ES,
                                            "url/ext",
                                            R.layout.notification_dialog,
                                            R.id.notification_dialog_rl_url,
                                            R.id.notification_dialog_rl_text,
                                            R.id.notification_dialog_rl_progress,
                                            R.id.notification_url_dialog_webview,
                                            R.id.notification_dialog_text_title,
                                            R.id.notification_dialog_text_desc,
                                            R.id.notification_dialog_text_btn,
                                            new MyWebViewClient(getApplicationContext(), viewPager, MainActivity.this.activity, "")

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
     * Fetches the unread message count for this device id in the background and writes it to the
     * static badge view. onResume, the goInbox path and updateBadge each create a new instance.
     */
    class RefreshMessagesTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
        }

        public RefreshMessagesTask() {
        }

        /**
         * -1 marks no result. A fetch that itself returns -1 is treated the same and leaves the
         * badge unchanged.
         */
        int messageCount = -1;
        boolean loaded = false;

        protected String[] doInBackground(Void... nothing) {

            // Runs on the worker thread. AsyncTask runs onPostExecute on the UI thread after this
            // method, so the field is read there safely in order.
            messageCount = GetMisMensajesDao.getNumMessages(Utils.getDID(appContext), appContext);

            Log.v("MainActivity", "RefreshNumMessages returns: " + messageCount);

            // The returned array is unused; the count travels through the field instead.
            return null;
        }

        protected void onPostExecute(String[] nothing) {
            showMessageCount(nothing);
        }

        /**
         * Updates the view only after a real fetch.
         */
        protected void showMessageCount(String[] nothing) {
            if (messageCount != -1 && messageCountView!=null) {
                Log.v("", "Hola messageswelltask=" + messageCount);

                messageCountView.setText(String.valueOf(messageCount));

            }
        }
    }

    /**
     * Shows the cached DataStore.lastCredit at once, then replaces it with the fetched value. The -99
     * sentinel means offline or not fetched, so the cached text stays. A fetched value of -99 is
     * treated the same way.
     */
    class RefreshCreditTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch, so the line shows the last known credit
            // without waiting. Any failure here, such as a formatting error, is swallowed.
            try {
                int cachedCredit = DataStore.lastCredit;
                String creditoDia = String
                        .format(appContext.getResources().getString(
                                R.string.creditos), cachedCredit);
                creditText.setText(creditoDia);
            }catch (Exception e) {}
        }

        public RefreshCreditTask() { }

        /**
         * Stays -99 when there is no network, because doInBackground then skips the fetch.
         */
        int creditAmount = -99;
        boolean loaded = false;

        protected String[] doInBackground(Void... nothing) {

            if (Utils.isNetworkAvailable(appContext)) {
                creditAmount = CreditDao.getUserCredit(Utils.getDID(appContext), appContext);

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

                // Caches the fresh value, so the next onPreExecute, in this or any later instance,
                // starts from it.
                DataStore.lastCredit = creditAmount;
            }
        }
    }

    /**
     * Refreshes the message count of the running main screen, as onResume does.
     */
    public static void updateBadge() {
        if (current != null) {
            // current.new is needed because RefreshMessagesTask is a non-static inner class bound
            // to an activity instance.
            current.new RefreshMessagesTask().execute();
        }
    }

    /**
     * Ends the reaction recording that ScreenCaptureService keeps in the foreground.
     */
    public void stopRecording() {
        // Stopping a service that is not running has no effect.
        stopService(new Intent(this, ScreenCaptureService.class));
    }

    /**
     * Lowers the badge count by one without a network call, for example from 5 to 4. The Thread
     * object is never started; it only serves as the Runnable that post queues on the view's UI
     * thread.
     */
    public static void decrementMessageCount() {
        Thread t = new Thread() {
            public void run() {
                int messageCounter;
                String cText = messageCountView.getText().toString();
                // parseInt needs the badge to hold an integer, as the refresh task writes it.
                messageCounter = Integer.parseInt(cText);
                messageCounter--;

                messageCountView.setText(String.valueOf(messageCounter));
            }
        };
        // Run on the UI thread, which alone may change the view.
        if (messageCountView != null) messageCountView.post(t);
    }

    /**
     * Asks for confirmation before leaving. The work is posted to the UI thread, so the method can
     * be called from any thread.
     */
    public void showExitDialog(final Context context) {
        Runnable task = new Runnable() {
            public void run() {
                AlertDialog.Builder builder;
                // Uses the light device theme on API 14 and above, and the default builder below
                // that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                } else {
                    builder = new AlertDialog.Builder(context);
                }
                // The dialog is not cancelable, so back or a touch outside does not dismiss it;
                // only the exit button finishes this activity.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed so nothing opens. Back always goes through the exit dialog
        // instead of closing the screen directly.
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
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("MainActivity", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("MainActivity", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // When the user has chosen not to be asked again, only system settings can grant the
        // permission, so the settings dialog opens with request code 125. Its result arrives in
        // onActivityResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale(getString(R.string.permissions_required)).setTitle(getString(R.string.aviso)).setPositiveButton(getString(android.R.string.ok)).setNegativeButton(getString(R.string.rechazar)).setRequestCode(125).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the raw result to EasyPermissions, which splits it and calls onPermissionsGranted
        // or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 125 is the same request code passed in onPermissionsDenied().
        if (requestCode == 125) {
            Log.d("MainActivity", "onActivityResult");
        }

    }

}
