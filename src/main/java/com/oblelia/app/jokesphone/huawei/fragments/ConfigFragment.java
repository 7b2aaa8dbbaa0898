/*
 * Shows the settings screen: the app version and install time, Google sign-in, account deletion,
 * help, terms and privacy links. Sign-in runs from the sign-in button through signInLauncher into
 * handleSignInResult, which sends the account to FacebookDao on a background thread and then
 * updates the views on the UI thread. Account deletion goes from onCancelAccount through a confirm
 * dialog and a background CancelUserDAO call to a success or error popup. onCreateView must run
 * before the click handlers and callbacks, because it assigns the context, activity, views and
 * preference editor that they all use.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.HelpActivity;
import com.oblelia.app.jokesphone.huawei.MainActivity;
import com.oblelia.app.jokesphone.huawei.PrivacyPolicyActivity;
import com.oblelia.app.jokesphone.huawei.QustomDialogBuilder;
import com.oblelia.app.jokesphone.huawei.TermsActivity;
import com.oblelia.app.jokesphone.huawei.dao.CancelUserDAO;
import com.oblelia.app.jokesphone.huawei.dao.FacebookDao;
import com.oblelia.app.jokesphone.huawei.gcm.GCMUtils;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.DialogUtils;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static flag plus many view fields assigned in onCreateView; only the Google sign-in launcher
 * and the constant are set when the object is built.
 */
public class ConfigFragment extends Fragment {
    private static final String TAG = "ConfigFragment";
    LinearLayout btnWhatsapp;
    /**
     * Static, so it is shared by every ConfigFragment and is not kept in the fragment arguments;
     * newInstance writes it and onCreateView reads it.
     */
    static boolean showTextFB;
    /**
     * Read from the package info in onCreateView, falling back to "" and 0 when the lookup fails;
     * handleSignInResult passes both values to RegisterFacebookTask.
     */
    String version;
    int version_num;
    Context context;
    Activity activity;
    Button buttonBuy;
    LinearLayout buttonCrearCuenta;
    LinearLayout buttonEmail;
    LinearLayout buttonRegister;
    LinearLayout buttonPrivacity;
    LinearLayout buttonTerms;
    TextView buttonCancelAccount;
    /**
     * Created by onCancelAccount and dismissed by the dialog callbacks and the popup buttons.
     */
    private ProgressDialog progressCancelAccount;
    /**
     * Non-null only between onResume and onPause, so each visible period gets its own trace.
     */
    private Trace configTrace;
    /**
     * Assigned in onCreateView; the sign-in success path and the account-deleted popup write the
     * "facebookId" key through editor, so those paths need the view to have been created.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    ProgressDialog loading;
    SignInButton sign_in_button;
    TextView connectFacebook;
    TextView tv_link;
    TextView versionApp;
    RelativeLayout contentFb;
    TextView creditText;
    TextView textHelp;
    /**
     * Compared only in onActivityResult.
     */
    private final int RC_SIGN_IN = 1;

    /**
     * The flag is stored statically rather than in a Bundle, so whichever call comes last decides
     * the text for every instance.
     */
    public static ConfigFragment newInstance(boolean textFB) {
        ConfigFragment fragment = new ConfigFragment();
        showTextFB = textFB;
        return fragment;
    }

    public ConfigFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_config, container, false);
        Log.v("", "ConfigFragment onCreateView");
        // context and activity both hold the host activity; later code casts context back to
        // Activity to check isFinishing and to call runOnUiThread.
        context = getActivity();
        Utils.sendEventAnalytics(context,"MKT_Configuracion_Section");
        activity = getActivity();
        try {
            // The version name and the version code are looked up separately, each with its own
            // fallback, so one failed lookup leaves the other value unaffected.
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        try {
            version_num = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version_num = 0;
        }
        contentFb = rootView.findViewById(R.id.contentFb);
        TextView textTerms = rootView.findViewById(R.id.textTerms);
        // When the flag is false the terms text is replaced with the login_fb string; when it is
        // true, the text from the layout stays.
        if(!showTextFB){
            textTerms.setText(getText(R.string.login_fb));
        }


        versionApp = rootView.findViewById(R.id.versionApp);
        // Builds a label such as "v. 57 " followed by the first-install time as day/month/year
        // hours:minutes; a failed lookup leaves the view's text unchanged.
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            long installTimeMillis = packageInfo.firstInstallTime;
            int versionCode = packageInfo.versionCode;
            Date installDate = new Date(installTimeMillis);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // A fixed zone makes the shown install time the same whatever zone the device is set
            // to.
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
            String formattedInstallDate = sdf.format(installDate);
            String strVersion = "v. " + versionCode + " " + formattedInstallDate;
            versionApp.setText(strVersion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        buttonCancelAccount = rootView.findViewById(R.id.buttonCancelAccount);
        buttonCancelAccount.setOnClickListener(v -> onCancelAccount());

        // Created here as non-cancelable with the "sending" message.
        loading = new ProgressDialog(context);
        loading.setCancelable(false);
        loading.setMessage(getResources().getString(R.string.sending));
        connectFacebook = rootView.findViewById(R.id.connectFacebook);
        sign_in_button = rootView.findViewById(R.id.sign_in_button);
        // Email is requested because the sign-in handler reads account.getEmail() both for the
        // request and for the stored preference.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        // The sign-in button is hidden when GCMUtils.checkPlayServices reports false, so sign-in
        // cannot be started on such devices.
        if(GCMUtils.checkPlayServices(context)){
            sign_in_button.setVisibility(View.VISIBLE);
        } else {
            //desactivar boton
            sign_in_button.setVisibility(View.GONE);
        }
        sign_in_button.setSize(SignInButton.SIZE_WIDE);
        // Starts sign-in through signInLauncher, so the result arrives in the launcher's callback
        // and not in onActivityResult.
        sign_in_button.setOnClickListener(v -> {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            signInLauncher.launch(signInIntent); // Usamos ActivityResultLauncher
        });

        // When no account is saved, the connect block is shown with the connectGoogle prompt;
        // otherwise it keeps its layout visibility.
        if (!Utils.isFacebookSaved(context)) {
            contentFb.setVisibility(View.VISIBLE);
            connectFacebook.setText(
                    context.getResources().getString(R.string.connectGoogle)
            );
        }
        // A private preferences file; its "facebookId" key is set to the email on sign-in and to
        // "" after account deletion.
        settings =  context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        editor = settings.edit();
        buttonCrearCuenta =  rootView.findViewById(R.id.buttonCreteAccount);
        buttonRegister =  rootView.findViewById(R.id.layoutBtns);
        // Each tap toggles the register buttons between VISIBLE and GONE.
        buttonCrearCuenta.setOnClickListener(v -> {
            if (buttonRegister.getVisibility()== View.VISIBLE){
                buttonRegister.setVisibility(View.GONE);
            } else {
                buttonRegister.setVisibility(View.VISIBLE);
            }
        });

        buttonEmail = rootView.findViewById(R.id.buttonEmail);
        buttonEmail.setOnClickListener(v -> {
            // Opened from the fragment through requireContext(), while the terms and privacy
            // screens below are opened through the stored context.
            startActivity(new Intent(requireContext(), HelpActivity.class));
        });

        buttonTerms = rootView.findViewById(R.id.buttonTerms);
        buttonTerms.setOnClickListener(v -> {
            Intent intent = new Intent().setClass(context, TermsActivity.class);
            context.startActivity(intent);
        });

        buttonPrivacity = rootView.findViewById(R.id.buttonPrivacity);
        buttonPrivacity.setOnClickListener(v -> {
            Intent intent = new Intent().setClass(context, PrivacyPolicyActivity.class);
            context.startActivity(intent);
        });

        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check means a trace that is already running is not started twice; onPause stops
        // it and clears the field.
        if(configTrace == null){
            configTrace = FirebasePerformance.getInstance().newTrace("Screen_Profile");
            configTrace.start();
        }
        Log.v("onResume", "Config onResume");
        // Credits are refreshed only once onCreateView has set both fields, using the shared
        // MainActivity.userCreditText view.
        if(context != null && activity != null ){
            Utils.refreshCredits(context,MainActivity.userCreditText);
        }
    }

    /**
     * The loading dialog goes up before the confirm dialog and stays up until the user cancels or
     * the delete request finishes. Both callbacks dismiss the confirm dialog and catch
     * IllegalArgumentException, which is recorded to Crashlytics instead of crashing.
     */
    private void onCancelAccount() {
        Utils.sendEventAnalytics(context, "MKT_Delete_Account_Showed");
        progressCancelAccount = ProgressDialog.show(context, "", context.getString(R.string.loading), true);
        DialogUtils.showCustomDialog(context,
                R.layout.dialog_cancel_ok,
                getString(R.string.cancelAccountBtn),
                getString(R.string.cancelAccountMsg),
                getString(R.string.continuar),
                getString(R.string.back),
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onNegative(Dialog dialog) {
                        progressCancelAccount.dismiss();
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        Utils.sendEventAnalytics(context, "MKT_Delete_Account_Cancel");
                    }
                    @Override
                    public void onPositive(Dialog dialog) {
                        // The delete request runs off the main thread, and the result popup is
                        // posted back with runOnUiThread.
                        new Thread(() -> {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            // Cancel account
                            boolean res = CancelUserDAO.DeleteAccount(Utils.getDID(context), context);
                            // The fragment may have been detached while the request was running,
                            // so the UI work runs only if the fragment is still added and has an
                            // activity.
                            Activity activity = getActivity();
                            if (activity != null && isAdded()) {
                                activity.runOnUiThread(() -> {
                                    progressCancelAccount.dismiss();
                                    if (res) {
                                        showPopupAccountCanceled();
                                    } else {
                                        showPopupAccountError();
                                    }
                                });
                            }
                        }).start();
                        // This event fires as soon as the thread starts, before the delete result
                        // is known; the result events are sent by the popups.
                        Utils.sendEventAnalytics(context, "MKT_Delete_Account_Done");
                    }
                }
        );
    }
    /**
     * Shown when DeleteAccount returns false; its button dismisses both the loading dialog and the
     * popup.
     */
    private void showPopupAccountError() {
        Utils.sendEventAnalytics(context, "CancelAccountKO");
        DialogUtils.showOneButtonDialog(
                context,
                R.layout.dialog_one_button_red,
                getString(R.string.cancelled),
                getString(R.string.errorborrado),
                getString(R.string.buttonOk),
                dialog -> {
                    progressCancelAccount.dismiss();
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
        );
    }
    private void showPopupAccountCanceled() {
        Utils.sendEventAnalytics(context, "CancelAccountOK");
        DialogUtils.showOneButtonDialog(
                context,
                R.layout.dialog_one_button_green,
                getString(R.string.cancelled),
                getString(R.string.borradosucess),
                getString(R.string.buttonOk),
                dialog -> {
                    // Clears the stored account key with a synchronous commit, so it is written
                    // before the process is ended below.
                    editor.putString("facebookId", "");
                    editor.commit();

                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // finishAffinity closes this task's activities, and System.exit(0) then ends
                    // the process, so after a deletion the app restarts fresh.
                    if (getActivity() != null) {
                        getActivity().finishAffinity();
                        System.exit(0);
                    }
                }
        );
    }

    /**
     * Registered in a field initializer, which runs while the fragment is constructed, as the
     * Activity Result API requires registration before the fragment is started.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Results other than RESULT_OK, such as the user backing out, are ignored with no
                // message.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleSignInResult(task); // Llamada al método que maneja el resultado
                }
            }
    );

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results sent with request code RC_SIGN_IN (1) are handled here. The sign-in
        // button's results come through signInLauncher instead.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Rejects the result if the host activity is finishing or destroyed, then shows a loading
     * dialog and registers the account on a background thread. Server success stores the email and
     * switches the views to the connected state. A server failure, or a null response, shows a
     * dialog with the server's "content" text or the default unableConnect message.
     */
    private void
    handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            if(((Activity)context).isFinishing() || Utils.isDestroyed((Activity)context)){
                return;
            }
            // getResult throws ApiException when sign-in failed; that is caught at the outer
            // handler, which logs the status code.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            final ProgressDialog progress = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading), true);

            // Signed in successfully, show authenticated UI.
            JSONObject params = new JSONObject();
            try {
                if (account != null) {
                    params.put("email", account.getEmail());
                    params.put("token_for_business", account.getId());
                    params.put("name", account.getDisplayName());
                    params.put("id", account.getId());
                }
                // The response stays null when the account is null or when RegisterFacebookTask
                // returns null, and both cases lead to the unableConnect dialog.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        JSONObject response = null;
                        if (account != null) {
                            response = FacebookDao.RegisterFacebookTask(
                                    Utils.getDID(context),
                                    account.getEmail(),
                                    account.getId(),
                                    version,
                                    version_num,
                                    context);
                        }

                        // Copied into a final local so the UI lambda can capture it.
                        JSONObject finalResponse = response;
                        if(response !=null){
                            ((Activity)context).runOnUiThread(() -> {
                                try {
                                    if(progress != null && progress.isShowing()){
                                        progress.dismiss();
                                    }
                                    // Success requires a "res" field equal to "OK"; a missing
                                    // field or any other value goes to the error dialog.
                                    if(finalResponse.has("res") && finalResponse.getString("res").equals("OK")){
                                        try {
                                            JSONObject params = new JSONObject();
                                            params.put("MKT_NuevoId",account.getEmail());
                                            Utils.sendEventAnalyticsWithParams(context, "MKT_Login_Into_Google",params);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The email is saved under the "facebookId" key, the same
                                        // key that deletion clears.
                                        editor.putString("facebookId", account.getEmail());
                                        editor.commit();
                                        ((Activity)context).runOnUiThread(() -> {
                                            contentFb.setVisibility(View.GONE);
                                            connectFacebook.setVisibility(View.VISIBLE);
                                            connectFacebook.setText(
                                                    context.getResources().getString(R.string.facebookConnected)
                                            );
                                            connectFacebook.setTextColor(
                                                    ContextCompat.getColor(context, android.R.color.holo_blue_dark)
                                            );
                                        });
                                        // After the commit, a saved account reported by
                                        // isFacebookSaved causes the views to be updated again,
                                        // DataStore.fromLogin to be set and credits to be
                                        // refreshed; otherwise only the loading dialog is closed.
                                        if (Utils.isFacebookSaved(context)) {
                                            FragmentActivity activity = getActivity();
                                            if(isAdded() && getActivity() != null){
                                                getActivity().runOnUiThread(() -> {
                                                    contentFb.setVisibility(View.GONE);
                                                    connectFacebook.setVisibility(View.VISIBLE);
                                                    connectFacebook.setText(
                                                            context.getResources().getString(R.string.facebookConnected)
                                                    );
                                                    progress.dismiss();
                                                    DataStore.fromLogin = true;
                                                    if (context != null && activity != null) {
                                                        Utils.refreshCredits(context, MainActivity.userCreditText);
                                                    }
                                                });
                                            }
                                        } else {
                                            progress.dismiss();
                                        }
                                    } else {
                                        // Uses the server's "content" text when present, for
                                        // example a message explaining the refusal, and the
                                        // unableConnect string otherwise.
                                        String msg = context.getString(R.string.unableConnect);
                                        if(finalResponse.has("content")){
                                            msg = finalResponse.getString("content");
                                        }
                                        QustomDialogBuilder builder = new QustomDialogBuilder(context).setTitle(context.getString(R.string.cancelled)).setMessage(msg);
                                        builder.setPositiveButton(getString(R.string.aceptar), (dialog, which) -> {

                                        });
                                        // The dialog is shown only while the activity is not
                                        // finishing.
                                        if(!((Activity)context).isFinishing()){
                                            builder.show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            });
                        } else {
                            // The null-response branch: the dialog is dismissed from the worker
                            // thread, then again inside the UI task before the unableConnect
                            // dialog is built.
                            progress.dismiss();
                            ((Activity)context).runOnUiThread(() -> {
                                progress.dismiss();
                                String msg = context.getString(R.string.unableConnect);
                                QustomDialogBuilder builder = new QustomDialogBuilder(context).setTitle(context.getString(R.string.cancelled)).setMessage(msg);
                                builder.setPositiveButton(getString(R.string.aceptar), (dialog, which) -> {

                                });
                                if(!((Activity)context).isFinishing()){
                                    builder.show();
                                }
                            });
                        }
                    }
                };
                t.start();
            } catch (JSONException e) {
                e.printStackTrace();
                progress.dismiss();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the trace and clears the field, so the next onResume starts a new one.
        if(configTrace != null){
            configTrace.stop();
            configTrace = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
    }
}
