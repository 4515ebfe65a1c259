/*
 * Runs the admin entry flow: it fetches app-manager settings, then chooses a registration screen,
 * a login screen or an automatic login with stored credentials. Replies from HttpRequestTask come
 * back through getJSON, which sends each one on by its request code: code 70 leads to
 * showInitialScreen, and the login code leads to handleLoginResponse. A successful login saves the
 * account fields and opens MyAppsList for a result. onActivityResult then either returns to the
 * login screen or finishes. Fragments are added to one container, and their back stack entries are
 * named after their tags so the stack can be searched by name.
 */
package com.lormeDex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.app.model.AppSettings;
import com.biz.BizHelper;
import com.global.BackHandlingFragment;
import com.global.MenuActionHandler;
import com.global.PaptapApplication;
import com.global.ResourcesWrapper;
import com.paptap.pt390037.R;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the admin screens as fragments and acts as the JSON callback for every HTTP
 * request it starts.
 */
public class AdminPreview extends AppCompatActivity implements HttpRequestTask.JsonCallback {

    /**
     * Codes matched in getJSON (request codes) and in onActivityResult (result codes 2 and 3);
     * each value is distinct, so any reply fits at most one branch.
     */
    static int errorRequestCode = 0;
    static int loginRequestCode = 1;
    static int logoutResultCode = 2;
    static int finishResultCode = 3;
    static int categoryRequestCode = 4;

    public ArrayList<AppSettings> apps;
    /**
     * Last login reply, parsed in getJSON and read by handleLoginResponse; it is set to null when
     * the reply text is not valid JSON.
     */
    public JSONObject response;
    public ProgressDialog progressDialog;
    /**
     * While true, onBackPressed still notifies the fragments but does nothing else; onResume sets
     * it back to false.
     */
    public boolean ignoreBack = false;
    /**
     * Consumes exactly one back press, then clears itself.
     */
    public boolean skipNextBack = false;
    /**
     * True only when the launching intent carries "create" set to true; otherwise it keeps its
     * default false.
     */
    public boolean createMode = false;
    private SimpleFacebook facebook;
    private Bundle extras;
    private ResourcesWrapper wrappedResources;

    @Override
    public Resources getResources() {
        // Wraps the platform resources once and reuses the wrapper, so every lookup made through
        // this activity goes through ResourcesWrapper.
        if (wrappedResources == null) {
            wrappedResources = new ResourcesWrapper(super.getResources());
        }
        return wrappedResources;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.uxcam.UXCam.startWithKey("YOUR_UXCAM_KEY");
        // Facebook Initialization
        facebook = SimpleFacebook.getInstance(this);

        // Lay out the content behind the system bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The extras are kept so handleLoginResponse can forward them unchanged to MyAppsList.
        extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("create")) {
            try {
                createMode = extras.getBoolean("create");
            } catch (Exception e) {
            }
        }

        setContentView(R.layout.admin_preview);

        // Keep fullscreen only when running in Appetize
        if (!AppUtils.getSetting("isAppetize", this).equals("1")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Without a network connection the activity shows a toast and closes at once, because
        // every later screen depends on the first request.
        if (AppUtils.isNetworkAvailable(this)) {
            // Request code 70: app manager data
            new HttpRequestTask(70, this, this).execute(String.format("%s/api/app_admin.php?action=getAppManagerData", AppUtils.getSetting("paptapUrl", this)), null);
        } else {
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),getResources().getString(R.string.no_internet), "error");
            finish();
        }
    }

    /**
     * Runs only after the code 70 reply. Stored credentials count only when both the email and the
     * password are non-empty, and a rejected login clears the password, so the next start falls
     * back to the plain login screen.
     */
    private void showInitialScreen(){
        if (createMode) {
            showFragment("RegisterNameFragment", true);

        } else if (AppUtils.getSetting("AdminEmail", this).isEmpty() ||
                AppUtils.getSetting("AdminPassword", this).isEmpty()) {
            showFragment("LoginFragment", true);
        } else {

            // The container is hidden so the login form does not flash while the stored
            // credentials are tried. The failure paths in loginAdmin, handleLoginResponse and
            // getJSON make it visible again.
            findViewById(R.id.fragmentContainer).setVisibility(View.INVISIBLE);
            showFragment("LoginFragment", true);
            loginAdmin();
        }
    }


    public void showFragment(String fragmentName, boolean isRegisterOnBackStack) {
        showFragmentWithArgs(fragmentName, isRegisterOnBackStack, null, 0, 0, 0, 0);
    }

    public void showFragmentWithAnimations(String fragmentName, boolean isRegisterOnBackStack, int enter, int exit, int popenter, int popexit) {
        showFragmentWithArgs(fragmentName, isRegisterOnBackStack, null, enter, exit, popenter, popexit);
    }


    /**
     * Adds a fragment built by MenuActionHandler under a tag equal to its name. Any exception
     * during the transaction is swallowed, so an unknown name simply shows nothing.
     */
    public void showFragmentWithArgs(String fragmentName, boolean isRegisterOnBackStack, Bundle args, int enter, int exit, int popenter, int popexit) {

        FragmentManager fm = getSupportFragmentManager();

        // Popping to the "LoginFragment" entry with flag 0 removes everything above it but keeps
        // it. For example, the stack [LoginFragment, RegisterNameFragment] becomes
        // [LoginFragment], and the tag check below then finds it and adds nothing.
        if (fragmentName.equals("LoginFragment")) {
            try {
                fm.popBackStack("LoginFragment", 0);
            } catch (Exception e) {
            }
        }

        //SHOW FRAGMENT ONLY IF IT IS NOT ALREADY ON BACKSTACK
        if (fm.findFragmentByTag(fragmentName) == null) {
            try {
                FragmentTransaction ft = fm.beginTransaction();

                //Set opening animation
                if (enter > 0) {
                    ft.setCustomAnimations(enter, exit, popenter, popexit);
                }

                Fragment fr = MenuActionHandler.createFragment(fragmentName);
                fr.setArguments(args);
                ft.add(R.id.fragmentContainer, fr, fragmentName);

                if (isRegisterOnBackStack) {
                    ft.addToBackStack(fragmentName);
                }
                ft.commit();

            } catch (Exception e) {
            }
        }

    }

    /**
     * Shows the screen again after a list behind it changed (the container is hidden while the
     * stored login runs).
     */
    public void updateViews() {
        findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Posts the stored credentials as a URL-encoded form, read from the application context. The
     * spinner opened here is closed by getJSON or by the offline branch.
     */
    public void loginAdmin() {
        showProgress("");

        if (AppUtils.isNetworkAvailable(AdminPreview.this)) {
            new HttpRequestTask(loginRequestCode, this, this).execute(
                    String.format("%s/api/app_admin.php?action=login", AppUtils.getSetting("paptapUrl", this)), null,
                    String.format("username=%s&password=%s&type=%s",
                            Uri.encode(AppUtils.getSetting("AdminEmail", PaptapApplication.getAppContext())),
                            Uri.encode(AppUtils.getSetting("AdminPassword", PaptapApplication.getAppContext())),
                            Uri.encode(AppUtils.getSetting("AdminLoginType", PaptapApplication.getAppContext()))));
        } else {
            hideProgress();
            findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
            AppUtils.showToast(AdminPreview.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }

    }

    public void handleLoginResponse() {
        try {
            hideProgress();
            // A "response" value of "0" means the credentials were rejected. The saved password is
            // cleared so that no automatic login is tried again with it.
            if (this.response.getString("response").equals("0")) {
                AppUtils.saveSetting("AdminPassword", "", this);
                showFragment("LoginFragment", true);
                findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
                AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_322), "error");
            } else {
                // Subcategories are fetched only when the server flags "category_update" as "1"
                // and the device is online. The reply is handled separately in getJSON under
                // categoryRequestCode.
                if (AppUtils.isNetworkAvailable(this) && response.getString("category_update").equals("1")) {
                    new HttpRequestTask(categoryRequestCode, this, this).execute(String.format("%s/api/app_admin.php?action=categoryList", AppUtils.getSetting("paptapUrl", this)), null);
                }

                final JSONArray jsonArray = response.getJSONArray("data");

                //Save admin info
                AppUtils.saveSetting("AdminName", response.getString("owner_name"), this);
                AppUtils.saveSetting("AdminID", response.getString("owner_id"), this);
                AppUtils.saveSetting("ResellerID", response.getString("reseller_id"), this);
                AppUtils.saveSetting("AccountID", response.getString("account_id"), this);
                AppUtils.saveSetting("ClientID", response.getString("client_id"), this);
                AppUtils.saveSetting("ResellerBiled", response.getString("reseller_billed"), this);
                AppUtils.saveSetting("DisplayDomain", response.getString("domain"), this);
                apps = BizHelper.parseBizList(jsonArray);

                // The activity result matters here, not the request code 0: onActivityResult
                // reacts only to logoutResultCode and finishResultCode.
                Intent it = new Intent(this, MyAppsList.class);
                it.putExtra("apps", apps);
                if (extras != null) {
                    it.putExtras(extras);
                }
                startActivityForResult(it, 0);
                overridePendingTransition(0, 0); //Disable animation
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void showProgress(String message) {

        // At most one dialog is shown at a time: a second call while one is visible returns
        // without changing the message.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                return;
            }
        }
        try {
            // The dialog is indeterminate and not cancelable, so only hideProgress removes it.
            progressDialog = ProgressDialog.show(this, "", message, true, false);
            //without a message show only the progress bar on a transparent background
            if (message.equals("") && progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.setContentView(R.layout.progress_bar);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call when no dialog exists; getJSON calls it for every reply, whatever the code.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
    }

    /**
     * The Facebook sign-in was cancelled or failed: the login screen stays, without the progress.
     */
    public void onLoginFailed() {
        hideProgress();
        AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
    }

    public void logoutFacebook() {
        // Logout
        OnLogoutListener onLogoutListener = new OnLogoutListener() {

            @Override
            public void onLogout() {
                Log.i("Facebook", "You are logged out");
            }

        };
        facebook.logout(onLogoutListener);
    }

    @Override
    protected void onResume() {
        ignoreBack = false;
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Every BackHandlingFragment gets onDone before the ignore and skip checks, so fragments
        // are notified even for presses that are then dropped.
        FragmentManager fm = this.getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BackHandlingFragment) {
                    BackHandlingFragment bhf = (BackHandlingFragment) fragment;
                    bhf.onDone();
                }
            }
        }

        //Back key is ignored while this flag is set
        if (ignoreBack) {
            return;
        }

        if (this.skipNextBack) {
            this.skipNextBack = false;
            return;
        }
        FragmentManager fm2 = getSupportFragmentManager();

        // A fragment is popped only when at least two entries exist and the one just below the top
        // is not "FinishFragment". For example, [LoginFragment, RegisterNameFragment] pops back to
        // the login screen, while a single entry falls through to the exit path.
        if (fm2.getBackStackEntryCount() > 1 && !(fm2.getBackStackEntryAt(fm2.getBackStackEntryCount() - 2).getName().equals("FinishFragment"))) {
            try {
                fm2.popBackStack();
            } catch (Exception e) {
            }
        } else {
            // In create mode the activity closes without asking; otherwise the user must confirm
            // in a non-cancelable dialog.
            if (createMode) {
                finish();
            } else {
                //Alert dialog to confirm exit
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(String.format("%s ?", getResources().getString(R.string.menu_label_387))).setTitle(getString(R.string.menu_label_151)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.menu_label_40),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.menu_label_41),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the Facebook helper first, so its own login results are
        // processed whatever the result code is.
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook code
        facebook.onActivityResult(requestCode, resultCode, data);

        // A logout from the apps list clears only the stored password, so the email stays filled
        // in. The Facebook session is also ended before the login fragment is shown again.
        if (resultCode == logoutResultCode) {
            findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
            AppUtils.saveSetting("AdminPassword", "", this);
            logoutFacebook();
            showFragment("LoginFragment", true);
        }
        if (resultCode == finishResultCode) {
            finish();
        }
    }

    @Override
    public void getJSON(int requestCode, String JSONText) {
        hideProgress();

        // A callback with code 0 is treated as a failed request: the hidden container is revealed
        // so the user is not left on a blank screen.
        if (requestCode == errorRequestCode) {
            findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
            AppUtils.showToast(AdminPreview.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
        }

        if (requestCode == categoryRequestCode) {
            JSONObject JSON;
            JSONArray categories;

            // When parsing fails, the null is still passed on to saveSubCategories.
            try {
                JSON = new JSONObject(JSONText);
                categories = JSON.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
                categories = null;
            }

            BizHelper.saveSubCategories(categories);
        }

        // An unparsable login reply stops here with an error toast, so handleLoginResponse only
        // ever sees a non-null response.
        if (requestCode == loginRequestCode) {

            try {
                this.response = new JSONObject(JSONText);
            } catch (JSONException e) {
                e.printStackTrace();
                this.response = null;
                findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
                AppUtils.showToast(AdminPreview.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
                return;
            }

            handleLoginResponse();
        }

        // Missing keys in the app-manager reply skip the remaining saves, but showInitialScreen
        // still runs, so the flow continues with the settings stored so far.
        if (requestCode == 70) {
            try {
                JSONObject appManagerData = new JSONObject(JSONText);

                AppUtils.saveSetting("appManagerColor", appManagerData.getString("appColor"), this);
                AppUtils.saveSetting("appManagerSSO", appManagerData.getString("hasSSO"), this);
                AppUtils.saveSetting("abTestingPhone", appManagerData.getString("abTestingPhone"), this);
                AppUtils.saveSetting("welcome_text", appManagerData.getString("welcome_text"), this);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            showInitialScreen();
        }
    }

}
