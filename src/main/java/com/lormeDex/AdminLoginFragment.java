/*
 * Builds an administrator sign-in screen whose layout depends on the reseller_id string resource:
 * "0" gives a screen with create-app, login, forgot-password and Facebook buttons plus a sliding
 * login panel, and any other value gives a layout with a welcome text. Both layouts share the
 * email and password fields and the loginAppButton wired after the branch. Clicks validate input
 * and start HttpRequestTask requests, and the results come back through getJSON, which dispatches
 * on the request id (loginRequest, forgotRequest, errorRequest). A login response is stored on the
 * AdminPreview activity together with the saved credentials before the activity's
 * handleLoginResponse runs. loginShown lets hideLogin act once per opening, and the back-handling
 * onDone closes the panel.
 */
package com.lormeDex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormeDex.BaseFragment;
import com.paptap.pt390037.R;
import com.global.AppSession;
import com.global.BackHandlingFragment;
import com.global.SessionCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.sromku.simple.fb.SimpleFacebook;
import devTools.AppUtils;
import devTools.HttpRequestTask;
import ui.objects.BounceInterpolator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminLoginFragment extends BaseFragment
    implements View.OnClickListener, BackHandlingFragment, HttpRequestTask.JsonCallback {

  /**
   * Assigned in onCreateView for both layouts; onClick always reads their text trimmed.
   */
  EditText emailField, passwordField;

  /**
   * Set by showLogin and cleared by hideLogin, so a second hide does not touch the status bar or
   * the activity's skipNextBack flag again.
   */
  boolean loginShown = false;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // A value of "0" selects the full layout; any other value selects the reseller layout. The
    // code after the branch looks up adminIcon, bobileText, emailText, passwordText and
    // loginAppButton, so each layout must contain those views.
    if (getResources().getString(R.string.reseller_id).equals("0")) {
      rootView = inflater.inflate(R.layout.admin_preview_login_fregment, container, false);

      Picasso.with(getContext()).load("file:///android_asset/graphics/admin_icon.png").into((ImageView) rootView.findViewById(R.id.adminIconIn));
      ((TextView) rootView.findViewById(R.id.bobileTextIn)).setTypeface(titleTypeface);

      rootView.findViewById(R.id.createAppButton).setOnClickListener(this);
      rootView.findViewById(R.id.loginButton).setOnClickListener(this);
      rootView.findViewById(R.id.closeIconWrapper).setOnClickListener(this);
      TextView forgotPassword = (TextView) rootView.findViewById(R.id.adminForgotButton);
      // With appManagerSSO set to "1" the button is hidden, but its text and click listener are
      // still set.
      if (AppUtils.getSetting("appManagerSSO").equals("1")) forgotPassword.setVisibility(View.GONE);
      forgotPassword.setText(getResources().getString(R.string.menu_label_327));
      forgotPassword.setOnClickListener(this);
      rootView.findViewById(R.id.loginWithFB).setOnClickListener(this);

    (rootView.findViewById(R.id.loginButton)).setBackgroundColor(this.getResources().getColor(R.color.adminBlueDark));
    AppUtils.tintImage((ImageView) rootView.findViewById(R.id.closeIcon), ContextCompat.getColor(getActivity(),R.color.adminBlue));

      final LinearLayout loginInnerWrapper = (LinearLayout) rootView.findViewById(R.id.loginInnerWrapper);

      Target it = new Target() {
        @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          // The bitmap can arrive after the fragment has been removed, when getActivity would
          // return null, so the background is only set while the fragment is added.
          if (isAdded()) {
            loginInnerWrapper.setBackground(new BitmapDrawable(getActivity().getResources(), bitmap));
          }
        }

        @Override public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
      };

      Picasso.with(getActivity()).load("file:///android_asset/graphics/admin_back_category.jpg").into(it);
      // Picasso holds Target objects only weakly, so the view tag keeps this target reachable
      // until the bitmap is delivered.
      loginInnerWrapper.setTag(it);

    } else {
      rootView = inflater.inflate(R.layout.admin_preview_reseller_login, container, false);

      TextView welcomeText = (TextView) rootView.findViewById(R.id.welcome_text);
      welcomeText.setText(AppUtils.getSetting("welcome_text", getActivity()));
      welcomeText.setTypeface(titleTypeface);
    }

    // Called only after rootView has been assigned by one of the two branches.
    super.onCreateView(inflater, container, savedInstanceState);

    // This container belongs to the activity, not to rootView; its background target is kept alive
    // through the tag set below.
    final RelativeLayout fragmentContainer = (RelativeLayout) getActivity().findViewById(R.id.fragmentContainer);
    Target it1 = new Target() {
      @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        fragmentContainer.setBackground(new BitmapDrawable(getActivity().getResources(), bitmap));
      }

      @Override public void onBitmapFailed(Drawable errorDrawable) {

      }

      @Override public void onPrepareLoad(Drawable placeHolderDrawable) {

      }
    };

    if (getResources().getString(R.string.reseller_id).equals("0"))
      Picasso.with(getActivity()).load("file:///android_asset/graphics/admin_back.jpg").into(it1);
    else Picasso.with(getActivity()).load("file:///android_asset/graphics/admin_back_category.jpg").into(it1);

    fragmentContainer.setTag(it1);

    // Initialises the SimpleFacebook instance with this activity before any Facebook login is
    // started.
    SimpleFacebook.getInstance(getActivity());

    Picasso.with(getContext()).load("file:///android_asset/graphics/admin_icon.png").into((ImageView) rootView.findViewById(R.id.adminIcon));
    ((TextView) rootView.findViewById(R.id.bobileText)).setTypeface(titleTypeface);
    emailField = (EditText) rootView.findViewById(R.id.emailText);
    emailField.setHint(getResources().getString(R.string.menu_label_437));
    emailField.setTypeface(fieldTypeface);

    // Prefills the address saved as AdminEmail after the previous login response in getJSON.
    if (!AppUtils.getSetting("AdminEmail", getActivity()).isEmpty()) {
      emailField.setText(AppUtils.getSetting("AdminEmail", getActivity()));
    }

    passwordField = (EditText) rootView.findViewById(R.id.passwordText);
    // With appManagerSSO "0" the field asks for a password, otherwise for an access code; either
    // way its text is sent as the password.
    if (AppUtils.getSetting("appManagerSSO").equals("0")) {
      passwordField.setHint(getResources().getString(R.string.menu_label_438));
    } else {
      passwordField.setHint(getResources().getString(R.string.fill_access_code));
    }
    passwordField.setTypeface(fieldTypeface);

    ((TextView) rootView.findViewById(R.id.loginAppButton)).setOnClickListener(this);
    (rootView.findViewById(R.id.loginAppButton)).setBackgroundColor(this.getResources().getColor(R.color.adminBlueDark));

    return rootView;
  }

  /**
   * Darkens the status bar on Lollipop and later, shows loginWrapper and plays the bounce
   * animation on the inner panel.
   */
  private void showLogin() {
    loginShown = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getActivity().getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      // finally change the color
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.transparent80black));
    }

    rootView.findViewById(R.id.loginWrapper).setVisibility(View.VISIBLE);
    LinearLayout loginInnerWrapper = (LinearLayout) rootView.findViewById(R.id.loginInnerWrapper);
    final Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);

    BounceInterpolator interpolator = new BounceInterpolator(0.2, 10);
    myAnim.setInterpolator(interpolator);

    loginInnerWrapper.startAnimation(myAnim);
  }

  /**
   * Does nothing unless the panel is shown. Only onDone passes fromBack as true, which sets the
   * activity's skipNextBack flag.
   */
  private void hideLogin(boolean fromBack) {
    if (loginShown) {
      loginShown = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // finally change the color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.transparent10black));
      }

      rootView.findViewById(R.id.loginWrapper).setVisibility(View.GONE);

      if (fromBack) ((AdminPreview) getActivity()).skipNextBack = true;
    }
  }

  /**
   * Copies the values into the email, password and loginType fields so getJSON can save them once
   * the reply arrives. The URL is built from the paptapUrl setting, and the form body URL-encodes
   * email and password but not loginType, which is "1" for the email form and "0" for the Facebook
   * path.
   */
  public void login(String email, String password, String loginType) {
    this.email = email;
    this.password = password;
    this.loginType = loginType;

    if (AppUtils.isNetworkAvailable(getContext())) {

      HttpRequestTask rt = new HttpRequestTask(loginRequest, AdminLoginFragment.this, getContext());

      try {
        rt.execute(String.format("%s/api/app_admin.php?action=login", AppUtils.getSetting("paptapUrl", getContext())), null,
            String.format("username=%s&password=%s&type=%s", URLEncoder.encode(this.email, "utf-8"), URLEncoder.encode(password, "utf-8"), loginType));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else {
      // Without a network no request is made and only a toast is shown.
      AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
          getResources().getString(R.string.no_internet), "error");
    }
  }

  /**
   * Hides the activity's progress indicator, then shows the text as an error toast; the
   * forgot-password reply message is shown this way too.
   */
  public void showError(String error) {
    ((AdminPreview) getActivity()).hideProgress();
    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), error, "error");
  }

  /**
   * Sends a GET request with the username in the query string. onClick passes the trimmed field
   * text without checking it, so an empty address is sent as an empty username.
   */
  public void forgotPassword(String email) {
    if (AppUtils.isNetworkAvailable(getContext())) {
      HttpRequestTask rt = new HttpRequestTask(forgotRequest, AdminLoginFragment.this, getContext());
      try {
        rt.execute(String.format("%s/api/forgot_password.php?username=%s&", AppUtils.getSetting("paptapUrl", getContext()),
            URLEncoder.encode(email, "utf-8")), null);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else {
      AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
          getResources().getString(R.string.no_internet), "error");
    }
  }

  /**
   * Registers the session callback before starting the login so the result cannot arrive
   * unhandled. On success with a reset label of "login", the store's confirm and loading messages
   * are passed to login as email and password with type "0"; otherwise progress is hidden and, on
   * success, the menu_label_441 message is shown.
   */
  public void loginWithFacebook() {
    AppSession.setLoginCallback(new SessionCallback() {
      @Override public void onLoginResult(boolean success) {
        if (success) {
          if (AppSession.store.getResetLabel().equals("login")) {
            login(AppSession.store.getConfirmMessage(), AppSession.store.getLoadingMessage(), "0");
          } else {
            ((AdminPreview) getActivity()).hideProgress();
            // Formatting with a single "%s" yields the resource string unchanged.
            showMessage(String.format("%s", getResources().getString(R.string.menu_label_441)));
          }
        } else {
          ((AdminPreview) getActivity()).hideProgress();
        }
      }
    });
    AppSession.loginWithoutSync(getActivity());
  }

  @Override public void onClick(View v) {

    // The soft keyboard is hidden for every click, whichever button was pressed.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    // Resets all account fields to empty strings and accountType to "register" before opening
    // RegisterNameFragment with slide animations.
    if (v.getId() == R.id.createAppButton) {
      email = "";
      password = "";
      firstName = "";
      lastName = "";
      phone = "";
      address = "";
      company = "";
      accountType = "register";
      country = "";
      loginType = "";
      city = "";
      zip = "";
      currency = "";
      AppUtils.trackEvent("create_app", "N/A", "User", "Click");
      ((AdminPreview) getActivity()).showFragmentWithAnimations("RegisterNameFragment", true, R.anim.slide_in_left_animation,
          R.anim.slide_out_right_animation, R.anim.slide_in_right_animation, R.anim.slide_out_left_animation);
    }

    if (v.getId() == R.id.loginButton) {
      showLogin();
    }

    if (v.getId() == R.id.closeIconWrapper) {
      hideLogin(false);
    }

    if (v.getId() == R.id.adminForgotButton) {
      ((AdminPreview) getActivity()).showProgress("");
      forgotPassword(emailField.getText().toString().trim());
    }

    if (v.getId() == R.id.loginAppButton) {
      // Checks run in order: both fields non-empty, then email format, and only then progress is
      // shown and login is called with type "1".
      if (emailField.getText().toString().trim().isEmpty() || passwordField.getText().toString().trim().isEmpty()) {
        AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
            getResources().getString(R.string.all_fields_reqwired), "error");
      } else {
        if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
          AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
              getResources().getString(R.string.wrong_mail_format), "error");
        } else {
          ((AdminPreview) getActivity()).showProgress("");
          login(emailField.getText().toString().trim(), passwordField.getText().toString().trim(), "1");
        }
      }
    }

    if (v.getId() == R.id.loginWithFB) {
      ((AdminPreview) getActivity()).showProgress("");
      loginWithFacebook();
    }
  }

  /**
   * Progress is hidden first for every request id.
   */
  @Override public void getJSON(int requestId, String response) {

    ((AdminPreview) getActivity()).hideProgress();

    if (requestId == errorRequest) {
      AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
          getResources().getString(R.string.comunication_error), "error");
    }

    if (requestId == loginRequest) {
      JSONObject json = null;
      try {
        json = new JSONObject(response);
        // A "response" of "0" keeps the panel open; any other value closes it. If the key is
        // missing, the exception is thrown after json was assigned, so processing continues below.
        if (!json.getString("response").equals("0")) hideLogin(false);
      } catch (JSONException e) {
        e.printStackTrace();
        // json is null only when the text could not be parsed at all, and that case stops here.
        if (json == null) { showError(getResources().getString(R.string.comunication_error)); return; }
      }
      ((AdminPreview) getActivity()).response = json;
      // The credentials are saved whatever the response value was, e.g. also for {"response":"0"}.
      AppUtils.saveSetting("AdminEmail", email, getContext());
      AppUtils.saveSetting("AdminPassword", password, getContext());
      AppUtils.saveSetting("AdminLoginType", loginType, getContext());
      ((AdminPreview) getActivity()).handleLoginResponse();
    }

    if (requestId == forgotRequest) {
      JSONObject json = null;
      try {
        json = new JSONObject(response);
      } catch (JSONException e) {
        e.printStackTrace();
        showError(getResources().getString(R.string.comunication_error));
        return;
      }
      ((AdminPreview) getActivity()).response = json;
      // Stays null if the reply has no responseMessage, and showError then receives null.
      String responseMessage = null;
      try {
        responseMessage = ((AdminPreview) getActivity()).response.getString("responseMessage");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      showError(responseMessage);
    }
  }

  /**
   * Back press handling: closes the panel and marks it as coming from back.
   */
  @Override public void onDone() {
    hideLogin(true);
  }

  @Override public void onResume() {
    super.onResume();
    // Pairs with pauseView in onPause on the same rootView.
    AppUtils.restoreLayout(rootView);
  }

  @Override public void onPause() {
    super.onPause();
    AppUtils.pauseView(rootView);
  }
}
