/*
 * Drives full-screen overlays drawn in the host activity's layout rather than in a view of its
 * own. One is a loading splash that opens a chosen app after a delay; the other is a no-internet
 * or unavailable message with an action button. Each overlay darkens the status bar on API 21 and
 * later and shows a wrapper view. A later step hides the wrapper and restores the status bar to
 * the market accent colour, reusing the window kept in statusWindow. Opening an app builds an
 * extras bundle from the profile or from a push receipt and starts a layout activity found by
 * class name. The host must be a MarketBaseActivity, since the accent colour and the no-internet
 * flag come from its marketData.
 */
package com.elroZo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.BusinessProfile;
import com.app.model.Receipt;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;
import devTools.HttpRequestTask;
import ui.objects.CornerRadiusTransform;

public class AppLoadingFragment extends Fragment implements HttpRequestTask.JsonCallback {
  /**
   * Never assigned in this class; getJSON reads the toast layout from it, so the owner must set it
   * before a request completes.
   */
  public View loadingView;

  public Typeface typeface;
  /**
   * Assigned on API 21 and later by whichever overlay method ran last, and read by that overlay's
   * hide step under the same version check.
   */
  Window statusWindow = null;

  /**
   * Only loads the font; the default Fragment result supplies no view, so every overlay is reached
   * through getActivity().
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeue.ttf");

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  /**
   * Passes no push receipt, so openAppWithData fills the action fields from the profile.
   */
  public void showLoading(final BusinessProfile data) {

    showLoadingScreen(data, null);

  }

  @SuppressLint("NewApi")
  public void showLoadingScreen(final BusinessProfile data, final Receipt push) {
    try {

      // setStatusBarColor needs API 21; translucent status is cleared and system-bar drawing
      // enabled so the colour takes effect.
      if (android.os.Build.VERSION.SDK_INT >= 21) {
        statusWindow = getActivity().getWindow();
        statusWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        statusWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        statusWindow.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.transparent80black));
      }

      ((TextView) getActivity().findViewById(R.id.loadingAppName)).setText(data.getDescription());
      ((TextView) getActivity().findViewById(R.id.descriptio)).setText(getString(R.string.apploading).replace("#appname#", data.getDescription()));
      // The description set just above is the apploading string with "#appname#" replaced by the
      // profile name; the icon is loaded from getCategory with rounded corners.
      Picasso.with(getActivity())
          .load(data.getCategory())
          .transform(new CornerRadiusTransform(0.25f))
          .into(((ImageView) getActivity().findViewById(R.id.loadingAppIcon)));

      getActivity().findViewById(R.id.loadingWrapper).setVisibility(View.VISIBLE);

      // A Handler with no Looper argument posts to the calling thread, so this must run on a
      // thread that has a Looper, normally the main thread.
      Handler handler = new Handler();

      // Keep the loading screen visible for a moment before opening the app
      handler.postDelayed(new Runnable() {
        public void run() {
          // If the fragment has been detached within the 3.5 seconds, getActivity() returns null;
          // the resulting exception is only printed and no app opens.
          try {
            getActivity().findViewById(R.id.loadingWrapper).setVisibility(View.GONE);
            // The wrapper is hidden before the target activity starts, and the status bar colour
            // is restored afterwards.
            openAppWithData(data, push);

            if (android.os.Build.VERSION.SDK_INT >= 21) {
              statusWindow.setStatusBarColor(Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }, 3500);


    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  @SuppressLint("NewApi")
  public void showNoInternet(final boolean finish) {

    // Returns at once unless the market enables the no-internet screen; this cast sits outside the
    // try, so a host that is not a MarketBaseActivity throws ClassCastException.
    if (!((MarketBaseActivity) getActivity()).marketData.isNoInternetEnabled()) return;
    try {

      if (android.os.Build.VERSION.SDK_INT >= 21) {
        statusWindow = getActivity().getWindow();
        statusWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        statusWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        statusWindow.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.transparent80black));
      }

      Picasso.with(getContext())
          .load("file:///android_asset/graphics/no_internet.png")
          .into(((ImageView) getActivity().findViewById(R.id.noInternetIcon)));

      getActivity().findViewById(R.id.noInternetWrapper).setVisibility(View.VISIBLE);
      TextView buttonAction = ((TextView) getActivity().findViewById(R.id.noInternetButton));
      buttonAction.setBackgroundColor(
          Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor())
      );

      // When finish is true the activity is finished, but the handler still hides the wrapper and
      // restores the status bar on that finishing activity.
      buttonAction.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          if (finish)
            getActivity().finish();

          getActivity().findViewById(R.id.noInternetWrapper).setVisibility(View.GONE);

          if (android.os.Build.VERSION.SDK_INT >= 21) {
            statusWindow.setStatusBarColor(Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
          }

        }
      });


    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Reuses the no-internet overlay with a different icon plus the sorry header and text; unlike
   * showNoInternet it is not gated by isNoInternetEnabled.
   */
  @SuppressLint("NewApi")
  public void showNoActiveScreen(final boolean finish) {

    try {

      if (android.os.Build.VERSION.SDK_INT >= 21) {
        statusWindow = getActivity().getWindow();
        statusWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        statusWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        statusWindow.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.transparent80black));
      }

      Picasso.with(getContext())
          .load("file:///android_asset/graphics/no_active_icon.png")
          .into(((ImageView) getActivity().findViewById(R.id.noInternetIcon)));

      getActivity().findViewById(R.id.noInternetWrapper).setVisibility(View.VISIBLE);

      ((TextView) getActivity().findViewById(R.id.noInternetHeader)).setText(getString(R.string.we_sorry_header));
      ((TextView) getActivity().findViewById(R.id.noInternetText)).setText(getString(R.string.we_sorry_text));

      TextView buttonAction = ((TextView) getActivity().findViewById(R.id.noInternetButton));
      buttonAction.setBackgroundColor(
          Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor())
      );

      buttonAction.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          if (finish)
            getActivity().finish();

          getActivity().findViewById(R.id.noInternetWrapper).setVisibility(View.GONE);

          if (android.os.Build.VERSION.SDK_INT >= 21) {
            statusWindow.setStatusBarColor(Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
          }

        }
      });


    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts MainApp with the profile and market data as serializable extras under request code 0,
   * skipping the splash and the session reset done by openAppWithData.
   */
  public void openAppActivity(BusinessProfile business) {
    Bundle args = new Bundle();
    args.putSerializable("app_data", business);
    args.putSerializable("market_data", ((MarketBaseActivity) getActivity()).marketData);

    Intent appLoading = new Intent(getContext(), MainApp.class);
    appLoading.putExtras(args);


    startActivityForResult(appLoading, 0);
  }

  public void openAppWithData(BusinessProfile business, Receipt push) {
    try {

      // Session state in AppState.Session is shared, so it is reset here before every launch,
      // whichever branch fills the bundle.
      AppState.Session.appSettings.setValue("");
      AppState.Session.setActive(false);

      AppUtils.saveSetting("fromShortcut", "0", getActivity());

      Bundle mBundle = new Bundle();

      // biz_id carries getName and ms_view_type carries getZipCode; the other fixed strings are
      // the same on every launch.
      mBundle.putString("biz_id", business.getName());
      mBundle.putString("biz_num_mod", "0");
      mBundle.putString("modID", "0");
      mBundle.putString("biz_mod_mod_name", business.getDescription());
      mBundle.putString("ms_level_no", "1");
      mBundle.putString("md_parent", "0");
      mBundle.putString("ms_view_type", business.getZipCode());
      mBundle.putString("fromMenu", "0");


      // A push receipt supplies the message and target fields and sets frompush to 1; otherwise
      // the action fields come from the profile, so the two key sets never appear together.
      if (push != null) {

        mBundle.putString("message", push.getAmount());
        mBundle.putString("push_id", String.valueOf(push.getIndex()));
        mBundle.putString("push_type", push.getDate());
        mBundle.putString("external_id", push.getStore());
        mBundle.putString("mod_id", push.getTime());
        mBundle.putString("level", push.getCashier());
        mBundle.putString("fragment_to_open", push.getTerminal());
        mBundle.putString("frompush", "1");

      } else {

        mBundle.putString("action", business.getCountry());
        mBundle.putString("action_id", business.getImageUrl());
        mBundle.putString("action_title", business.getLogoUrl());
        mBundle.putString("action_mod_id", business.getLatitude());
        mBundle.putString("action_deal_view", business.getLongitude());

      }

      // The target class name is built from the state value, for example "5" gives
      // com.jaltaTix.Layout5. An unknown value makes Class.forName throw, and the failure is only
      // logged.
      Intent mainActivity = new Intent(getContext(), Class.forName(String.format("com.jaltaTix.Layout%s", business.getState())));
      mainActivity.putExtras(mBundle);
      startActivityForResult(mainActivity, 101);

    } catch (Exception e) {
      // Any failure, including an unknown layout class or a detached fragment, is only logged with
      // the exception message, and no activity starts.
      Log.w("error", e.getMessage());
    }
  }

  /**
   * Callback from HttpRequestTask: the host's loading indicator is hidden on every response, and a
   * status code of 0 also shows the communication-error toast.
   */
  @Override
  public void getJSON(int statusCode, String json) {
    ((MarketBaseActivity) getActivity()).hideLoading();
    if (statusCode == 0) {

      AppUtils.showToast(getActivity(), (ViewGroup) loadingView.findViewById(R.id.custom_toast_layout_id),
          getResources().getString(R.string.comunication_error), "error");

    }

  }
}
