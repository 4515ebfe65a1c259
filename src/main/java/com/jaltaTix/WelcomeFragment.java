/*
 * Builds the welcome screen and marks the welcome as dismissed in the host BizActivity. It hides
 * the top navigation bar, which onStop shows again along with the menu and the list and chart
 * icons. Theming comes from a JSON setting that supplies the background colors, text colors,
 * button color, app name and logo, and a theme name picks a static JPG or an animated GIF
 * background. Clicks on the register and member texts go straight to the activity as its
 * OnClickListener. A missing JSON key or an unparseable color stops the theming at that point; the
 * error is only printed.
 */
package com.jaltaTix;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import devTools.AppUtils;
import com.bumptech.glide.Glide;

public class WelcomeFragment extends BaseFragment {

    /**
     * Inflated in onCreateView and returned from it, so it is the fragment's root view.
     */
    private View welcomeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        welcomeView = inflater.inflate(R.layout.frame_welcome, container, false);
        readArguments();

        activity = getActivity();
        closeTopBar(0);

        if (((BizActivity) activity).isRegisterFlow) {
            ((BizActivity) activity).showCredentialsScreen(false, false, true);
        } else if (((BizActivity) activity).isRegisterFlow) {
            ((BizActivity) activity).showCredentialsScreen(true, false, true);
        }

        // Setting isWelcomeDismissed next makes WebPageFragment.onDetach skip its chrome restore
        // from now on.
        getActivity().findViewById(R.id.topNavigationBar).setVisibility(View.GONE);

        ((BizActivity) activity).isWelcomeDismissed = true;

        // When the setting is empty, no theming runs and welcomeScroll keeps the visibility set by
        // the layout.
        String partialTheme = AppUtils.getSetting("biz_partial_data");
        if (!partialTheme.isEmpty()) {
            try {
                final JSONObject partialData = new JSONObject(partialTheme);

                // Without a theme name there is no background image, but colors, buttons and logo
                // are still applied.
                if (!AppUtils.getSetting("biz_theme").equals("")) {
                    // Example: a themeUrl of T and a theme of "blue" give
                    // "T/templates/blue/new_background.jpg", and the GIF path differs only in
                    // extension.
                    String imagePath = String.format("%s/templates/%s/new_background.jpg", AppUtils.getSetting("themeUrl"), AppUtils.getSetting("biz_theme"));
                    String gifPath = String.format("%s/templates/%s/new_background.gif", AppUtils.getSetting("themeUrl"), AppUtils.getSetting("biz_theme"));
                    // The GIF is used only when the device can play it and the live-background
                    // setting is "1". Each branch hides the other image view, so both image views
                    // must exist in the layout.
                    if(AppUtils.canPlayLiveBackground() && AppUtils.getSetting("biz_theme_live_background").equals("1"))
                    {
                        if(welcomeView.findViewById(R.id.img_splashGif)!=null){
                            Glide.with(this).load(gifPath).into((ImageView)welcomeView.findViewById(R.id.img_splashGif));
                            welcomeView.findViewById(R.id.img_splash).setVisibility(View.GONE);
                            welcomeView.findViewById(R.id.img_splashGif).setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(welcomeView.findViewById(R.id.img_splash)!=null){
                            Picasso.with(getActivity()).load(imagePath).into((ImageView)welcomeView.findViewById(R.id.img_splash));
                            welcomeView.findViewById(R.id.img_splashGif).setVisibility(View.GONE);
                            welcomeView.findViewById(R.id.img_splash).setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Backdrop-Color
                View backdropView = welcomeView.findViewById(R.id.gradientViewWelcome);
                if (backdropView != null) {

                    GradientDrawable gd = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, Color.parseColor(partialData.getString("biz_theme_color1"))});
                    gd.setCornerRadius(0f);

                    AppUtils.setBackground(backdropView, gd);

                }

                // getString throws JSONException for a missing key, and the catch then skips every
                // later step, including showing welcomeScroll and wiring the buttons.
                welcomeView.findViewById(R.id.welcomeBackground).setBackgroundColor(Color.parseColor(partialData.getString("biz_theme_color1")));

                ((TextView) welcomeView.findViewById(R.id.welcomeHeader)).setTextColor(Color.parseColor(partialData.getString("biz_theme_color2")));

                ((TextView) welcomeView.findViewById(R.id.welcomeAppName)).setTextColor(Color.parseColor(partialData.getString("biz_theme_color2")));

                ((TextView) welcomeView.findViewById(R.id.welcomeText1)).setTextColor(Color.parseColor(partialData.getString("biz_theme_color2")));

                ((TextView) welcomeView.findViewById(R.id.welcomeText2)).setTextColor(Color.parseColor(partialData.getString("biz_theme_color2")));

                ((TextView) welcomeView.findViewById(R.id.welcomeAlreadyMember)).setTextColor(Color.parseColor(partialData.getString("biz_theme_color3")));

                ((TextView) welcomeView.findViewById(R.id.welcomeNoText1)).setTextColor(AppUtils.fadedColor(partialData.getString("biz_theme_color2")));

                ((TextView) welcomeView.findViewById(R.id.welcomeNoText2)).setTextColor(Color.parseColor(partialData.getString("biz_theme_color3")));

                TextView privacyPolicy = (TextView) welcomeView.findViewById(R.id.btnPrivacyPolicy);
                // underline the privacy policy link
                privacyPolicy.setPaintFlags(8 | privacyPolicy.getPaintFlags());

                TextView btnOkRegister = (TextView) welcomeView.findViewById(R.id.btn_ok_register);
                // The button's background must be a GradientDrawable; any other drawable throws
                // ClassCastException, which the catch absorbs.
                btnOkRegister.setTextColor(Color.parseColor(AppUtils.pickTextColor(partialData.getString("biz_theme_color1"), false, partialData.getString("biz_theme_color1"), partialData.getString("biz_theme_color2"))));
                GradientDrawable backgroundDrawable = (GradientDrawable) btnOkRegister.getBackground();
                backgroundDrawable.setColor(Color.parseColor(partialData.getString("biz_theme_color5")));
                // The fill and the 1 px stroke use the same color, so the border cannot be told
                // apart from the fill.
                backgroundDrawable.setStroke(1, Color.parseColor(partialData.getString("biz_theme_color5")));

                privacyPolicy.setTextColor(Color.parseColor(partialData.getString("biz_theme_color3")));
                privacyPolicy.setOnClickListener(view -> {
                    onPrivacyPolicyClick(privacyPolicy, view);
                });

                // The content is shown only once theming has reached this point without an
                // exception.
                welcomeView.findViewById(R.id.welcomeScroll).setVisibility(View.VISIBLE);

                // The cast requires BizActivity to implement View.OnClickListener. It tells these
                // three views apart by their ids.
                btnOkRegister.setOnClickListener((BizActivity) getActivity());
                welcomeView.findViewById(R.id.welcomeAlreadyMember).setOnClickListener((BizActivity) getActivity());
                welcomeView.findViewById(R.id.welcomeNoText2).setOnClickListener((BizActivity) getActivity());

                ((TextView) welcomeView.findViewById(R.id.welcomeAppName)).setText(partialData.getString("biz_short_name"));
                Picasso.with(getActivity()).load(partialData.getString("biz_logo")).into((ImageView) welcomeView.findViewById(R.id.imageMainLogo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return welcomeView;
    }

    private void onPrivacyPolicyClick(TextView privacyPolicy, View view) {
        ((BizActivity) getActivity()).openPrivacyPolicy(privacyPolicy);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the menu on every resume for layout type "1", matching the showMenu call in
        // onStop.
        if (((BizActivity) activity).layoutType.equals("1")) {
            hideMenu();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the hiding done in onCreateView and onResume whenever the fragment leaves the
        // screen.
        getActivity().findViewById(R.id.topNavigationBar).setVisibility(View.VISIBLE);
        if (((BizActivity) getActivity()).layoutType.equals("1")) {
            showMenu();
        }
        View rightIcon = (View) getActivity().findViewById(R.id.topLayoutList);
        if (rightIcon != null) rightIcon.setVisibility(View.VISIBLE);
        View chartLayout = (View) getActivity().findViewById(R.id.layoutImgChart);
        if (chartLayout != null) chartLayout.setVisibility(View.VISIBLE);
        openTopBar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
