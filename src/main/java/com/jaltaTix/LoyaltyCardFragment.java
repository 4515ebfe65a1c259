/*
 * Shows one loyalty or points card in full: a header with the product image and a reward ribbon,
 * the title, a validity range, disclaimer and description, an optional card code with its QR
 * image, and a grid of stamps. The card either arrives ready in the arguments, or, when opened
 * from a push, is fetched from the server by id and handed back through getJSON with request code
 * 1; on success both paths go through populateViews, which fills the views and dismisses the
 * activity's progress dialog. The stamp grid is built in a one-time pre-draw listener, because
 * wrapping stamps into rows needs the laid-out width of stampsWrapper. For a points-shop
 * redemption not yet redeemed, an unclaim link sends a request answered with code 606, after which
 * the returned points are added to the stored balance, the item is removed from the session and
 * the screen navigates back.
 */
package com.jaltaTix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.app.model.AppState;
import com.app.model.LoyaltyCard;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

/**
 * Acts as the JsonCallback for every HttpRequestTask it starts, so both server replies arrive in
 * getJSON; rootView, activity, inflater and databaseHelper come from the base class and are set in
 * onCreateView.
 */
public class LoyaltyCardFragment extends BaseFragment implements HttpRequestTask.JsonCallback{

    ArrayList<HashMap<String, Object>> entries = new ArrayList<>();
    LinkedList<HashMap<String, String>> records = new LinkedList<>();
    /**
     * Receives the stamp rows, each a horizontal LinearLayout built and added by the pre-draw
     * listener in populateViews.
     */
    LinearLayout stampsWrapper;
    /**
     * Created anew at the start of each populateViews call and used for the theme SVG icons as
     * well as the product image.
     */
    ImageLoader svgImageLoader;
    /**
     * Must be non-null before populateViews runs; it comes from the "card_data" argument or from
     * the first card in the code-1 reply.
     */
    LoyaltyCard card;
    /**
     * Content encoded by showQrCode; assigned just before that call so the QR matches the shown
     * code number.
     */
    String cardCode;
    ImageView qrCodeView;
    /**
     * Parent passed to onCreateView, kept so the header and stamp layouts inflated later get its
     * layout params while not being attached to it.
     */
    ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        // attachToRoot is false because the returned view is attached by the fragment manager.
        rootView = inflater.inflate(R.layout.frame_loyalty_full, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(this.activity);
        this.container = container;
        setBackdropTheme(false);
        // showListMode in onDetach is the counterpart of this call.
        showBackMode();
        final Bundle arguments = this.getArguments();
        // The null check comes before equals, so a missing "frompush" key falls to the else
        // branch; the arguments bundle itself must be present.
        if (arguments.getString("frompush") != null && arguments.getString("frompush").equals("1")) {
            // Runs before the URL below reads parentId.
            readArguments();
            if (getActivity() != null) {
                if (AppUtils.isNetworkAvailable(getContext())) {
                    // A new dialog is shown only when the activity already holds a dialog that is
                    // not showing; with a null field no dialog is shown here. It is dismissed
                    // later through dismissProgress in populateViews or getJSON.
                    if (((BizActivity) getActivity()).progressDialog != null && !((BizActivity) getActivity()).progressDialog.isShowing()) {
                        ((BizActivity) getActivity()).progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.menu_label_26), true, false);
                    }
                    // The card id sent is parentId, and the biz id goes both into the query and as
                    // a second task argument.
                    String urlString = String.format("%s/api/get_loyalty.php?bizid=%s&cardId=%s",
                            AppUtils.getSetting("paptapUrl", getContext()), AppState.Session.appSettings.getBizId(), parentId);

                    // Request code 1 is the one getJSON handles by parsing a card array and
                    // calling populateViews.
                    HttpRequestTask requestTask = new HttpRequestTask(1, this, getContext());
                    requestTask.execute(urlString, AppState.Session.appSettings.getBizId());
                }else {
                    // Offline, the request is never sent, so populateViews is not reached and the
                    // layout stays as inflated.
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                }
            }
        }else{

            // Non-push path: the serialized card is read and the views are filled synchronously,
            // before the root view is returned.
            this.card = (LoyaltyCard) arguments.getSerializable("card_data");
            populateViews();
        }

        return rootView;
    }
    /**
     * Fills every view from card and session colors; needs rootView inflated and card set. Each
     * call adds one more list header and registers one more pre-draw listener, and the method ends
     * by dismissing the activity's progress dialog.
     */
    public void populateViews(){
        svgImageLoader = new ImageLoader(activity);
        TextView title = (TextView)rootView.findViewById(R.id.cardHeader);
        stampsWrapper = (LinearLayout) rootView.findViewById(R.id.stampsWrapper);
        View seperatorLine = rootView.findViewById(R.id.seperetLine);
        TextView descriptionLabel = (TextView)rootView.findViewById(R.id.full_descriptionLabel);
        TextView description = (TextView)rootView.findViewById(R.id.full_description);
        TextView hoursLabel = (TextView)rootView.findViewById(R.id.hoursLabel);
        TextView hours = (TextView)rootView.findViewById(R.id.hours);
        TextView disclaimer = (TextView)rootView.findViewById(R.id.disclaimer);
        TextView disclaimerLabel = (TextView)rootView.findViewById(R.id.disclaimerLabel);
        qrCodeView = (ImageView) rootView.findViewById(R.id.qrCode);
        TextView loyaltyCodeLabel = (TextView)rootView.findViewById(R.id.loyaltyCodeLabel);
        TextView loyaltyCodeNumber = (TextView)rootView.findViewById(R.id.loyaltyCodeNumber);
        TextView loyaltyUnclaim = (TextView)rootView.findViewById(R.id.loyaltyUnclaim);
        RelativeLayout loyaltyWrapper = (RelativeLayout) rootView.findViewById(R.id.loyaltyWrapper);
        // The code section, including the QR, is shown only when the card carries a code; a card
        // not redeemed ("0") shows the code and QR, a redeemed one hides them and shows a different label.
        if ((!card.getCustomerCardCode().equals(""))) {
            loyaltyWrapper.setVisibility(View.VISIBLE);
            LinearLayout myLayout = (LinearLayout) rootView.findViewById(R.id.loyaltyCut);
            GradientDrawable gradientDrawable = (GradientDrawable) myLayout.getBackground();
            // Dashed outline in the text color: 3 px wide, with dashes and gaps of 25 px each; the
            // cast needs the layout background to be a shape drawable.
            gradientDrawable.setStroke(3, Color.parseColor(AppState.Session.ColorScheme.getTextColor()), 25, 25);
            if (card.getCustomerCardRedeemed().equals("0")) {
                loyaltyCodeLabel.setText(getResources().getString(R.string.menu_label_378));
                // Set before showQrCode, which encodes this field.
                cardCode = card.getCustomerCardCode();
                showQrCode();
                loyaltyCodeNumber.setText(card.getCustomerCardCode());
                loyaltyCodeNumber.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            } else {
                // Redeemed cards keep the label but hide the code number, the QR image and its
                // frame.
                loyaltyCodeLabel.setText(getResources().getString(R.string.menu_label_401));
                loyaltyCodeNumber.setVisibility(View.GONE);
                qrCodeView.setVisibility(View.GONE);
                rootView.findViewById(R.id.frameQr).setVisibility(View.GONE);
            }
            loyaltyCodeLabel.setTextColor(Color.parseColor((AppState.Session.ColorScheme.getTextColor())));
        }

        // Inflated against container for layout params only, then placed first in the list headers
        // by addHeaderView.
        final View header = inflater.inflate(R.layout.header_loyalty, container, false);
        final ImageView productImage = (ImageView) header.findViewById(R.id.imgProductBox);
        ImageView presentIcon = (ImageView)header.findViewById(R.id.presentIcon);
        TextView cardType = (TextView) header.findViewById(R.id.cardType);
        LinearLayout cardTypeWrapper = (LinearLayout) header.findViewById(R.id.cardTypeWrapper);
        View gradientShade = header.findViewById(R.id.gradientShade);
        // The shade view is optional in the header layout, so the gradient is applied only when it
        // exists.
        if (gradientShade != null) {
            // Top-to-bottom fade from half-transparent black to fully transparent.
            GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x80000000, 0x000000000});
            shade.setCornerRadius(0f);
            AppUtils.setBackground(gradientShade, shade);
        }

        addHeaderView(header, 0);

        // Any reward type other than the three below leaves the ribbon text empty and the present
        // icon as inflated.
        String type = "";
        switch(card.getRewardType()){
            case "plus":
                // With stampNumber "9" and rewardNumber "1", "plus" gives "9 + 1" and "discount"
                // gives "9 + 1%".
                type = String.format("%s + %s", card.getStampNumber(), card.getRewardNumber());
                break;
            case "discount":
                type = String.format("%s + %s%%", card.getStampNumber(), card.getRewardNumber());
                break;
            case "gift":
                type = String.format("%s + ", card.getStampNumber());
                presentIcon.setVisibility(View.VISIBLE);
                // Gift ribbon: the prize icon is loaded from the theme templates, cached under
                // theme/<name>, tinted with the normalized accent text color at 36×36.
                svgImageLoader.loadSvg(String.format("%s/templates/%s/prize.svg", AppUtils.getSetting("themeUrl", activity),AppState.Session.ColorScheme.getThemeName()), "prize.svg", presentIcon,  String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppUtils.normalizeColor(AppState.Session.ColorScheme.getAccentTextColor()), 36, 36);
                break;
        }

        cardType.setText(type);
        cardType.setTextColor(Color.parseColor(AppUtils.normalizeColor(AppState.Session.ColorScheme.getAccentTextColor())));
        cardTypeWrapper.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

        // The regexes turn a backslash-escaped quote back into a plain quote, so a stored header
        // of Tom\'s shows as Tom's; the same cleaned text goes to setHeaderText.
        title.setText(String.format("%s", card.getHeader().trim().replaceAll("\\\\'","'").replaceAll("\\\\\"","\"")));
        title.setTextColor(Color.parseColor((AppState.Session.ColorScheme.getTextColor())));
        setHeaderText(String.format("%s", card.getHeader().trim().replaceAll("\\\\'","'").replaceAll("\\\\\"","\"")));
        hoursLabel.setText(getResources().getString(R.string.menu_label_118));
        disclaimerLabel.setText(getResources().getString(R.string.menu_label_119));
        descriptionLabel.setText(getResources().getString(R.string.menu_label_120));

        // Separator uses the text color passed through colorWithAlpha with "33".
        seperatorLine.setBackgroundColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "33"));

        // Only validTo is tested; when it is empty, the range and its label are hidden and
        // validFrom is never parsed.
        if (card.getValidTo().equals("")) {
            hours.setVisibility(View.GONE);
            hoursLabel.setVisibility(View.GONE);
        } else {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            DateFormat displayFormat;
            // Setting "1" selects month-first output; any other value selects day-first. Input is
            // always read as yyyy-MM-dd HH:mm:ss.
            if (AppState.Session.appSettings.dateFormat.equals("1"))
                displayFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            else
                displayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

            Date startDate;
            Date endDate;
            // If either value fails to parse, the stack trace is printed, the hours view keeps its
            // inflated text, and the colors below are still applied.
            try {
                startDate = inputFormat.parse(card.getValidFrom());
                endDate = inputFormat.parse(card.getValidTo());
                String strDate = displayFormat.format(startDate);
                String endStrDate = displayFormat.format(endDate);
                hours.setText(String.format("%s - %s", strDate, endStrDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            hours.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            hoursLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        }

        // An empty disclaimer hides both the text and its label; otherwise it gets the same quote
        // unescaping as the header.
        if (card.getDisclaimer().equals("")) {
            disclaimer.setVisibility(View.GONE);
            disclaimerLabel.setVisibility(View.GONE);
        } else {
            disclaimer.setText(String.format("%s", card.getDisclaimer().trim().replaceAll("\\\\'","'").replaceAll("\\\\\"","\"")));
            disclaimer.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            disclaimerLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        }

        // Same rule for the description: empty hides text and label, otherwise unescaped and
        // colored.
        if (card.getDescription().equals("")) {
            description.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.GONE);
        } else {
            description.setText(String.format("%s", card.getDescription().trim().replaceAll("\\\\'","'").replaceAll("\\\\\"","\"")));
            description.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            descriptionLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        }

        // The candidate URL under bizImages and the trimmed raw value both go to resolveImageUrl,
        // and its result is used for loading and for the viewer.
        final String imageUrl = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity),card.getImageUrl().trim()), card.getImageUrl().trim());
        // Loaded at 300×188 and cached under bizImages/<bizId>.
        svgImageLoader.loadImage(imageUrl, activity, productImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 300, 188, false);
        // Tapping the product image opens the full-screen viewer with this single URL.
        productImage.setOnClickListener(view -> openImageViewer(imageUrl, view));

        // One shared listener for the current stamp and the not-claimed stamps.
        final View.OnClickListener clickListener = view -> showInfoToast(view);

        // Stamps are laid out just before the first draw because stampsWrapper has no width until
        // layout has run, and the row wrapping below depends on that width.
        stampsWrapper.getViewTreeObserver()
                .addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {

                                // First row; rows are horizontal, full width and centered, so a
                                // short last row sits in the middle.
                                LinearLayout wrapper = new LinearLayout(activity);
                                wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
                                LinearLayout.LayoutParams layoutParam = new
                                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                wrapper.setLayoutParams(layoutParam);
                                wrapper.setOrientation(LinearLayout.HORIZONTAL);
                                // Available row width, read once per listener run.
                                stampsWidth = stampsWrapper.getWidth();
                                // Only the "loyalty" program type gets stamps; any other type
                                // hides the ribbon, and one empty row is still added below.
                                if (card.getProgramType().equals("loyalty")) {
                                    // Runs stampNumber + 1 slots. With stampNumber 5 and stamps 2:
                                    // slots 1–2 are claimed, 3 is current, 4–5 are not claimed and
                                    // 6 is the free stamp. With stamps 5, slot 6 is not treated as
                                    // current and becomes the free stamp. With stamps above
                                    // stampNumber, every slot counts as claimed and no free stamp
                                    // shows. A non-numeric count makes parseInt throw.
                                    for (int i = 1; i < Integer.parseInt(card.getStampNumber()) + 2; i++) {


                                        // get views
                                        currentStamp = inflater.inflate(R.layout.stamp_layout, container, false);
                                        // Claimed slot: a tinted background with its number in the
                                        // text color; it gets no click listener.
                                        if (i <= Integer.parseInt(card.getStamps())) {
                                            RelativeLayout claimedRelativeLayout = (RelativeLayout)currentStamp.findViewById(R.id.stamp_Claimed_Wrapper);
                                            TextView stampText = (TextView)currentStamp.findViewById(R.id.stampText);
                                            claimedRelativeLayout.getBackground().setColorFilter(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "33"), PorterDuff.Mode.SRC_IN);
                                            stampText.setText(String.valueOf(i));
                                            stampText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                                            claimedRelativeLayout.setVisibility(View.VISIBLE);
                                        } else if (i == Integer.parseInt(card.getStamps()) + 1 && Integer.parseInt(card.getStampNumber()) + 1 != i) {
                                            RelativeLayout currentStampRelativeLayout = (RelativeLayout)currentStamp.findViewById(R.id.stamp_current_Wrapper);
                                            TextView stampText = (TextView)currentStamp.findViewById(R.id.stampCurrentText);
                                            currentStampRelativeLayout.getBackground().setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_IN);
                                            stampText.setText(String.valueOf(i));
                                            stampText.setTextColor(Color.parseColor((AppUtils.normalizeColor(AppState.Session.ColorScheme.getAccentTextColor()))));
                                            currentStampRelativeLayout.setVisibility(View.VISIBLE);
                                            currentStampRelativeLayout.setOnClickListener(clickListener);
                                        } else if (i < Integer.parseInt(card.getStampNumber()) + 1) {
                                            RelativeLayout notClaimedRelativeLayout = (RelativeLayout)currentStamp.findViewById(R.id.stamp_not_claimed_Wrapper);
                                            TextView stampText = (TextView)currentStamp.findViewById(R.id.stampNotClaimedText);
                                            GradientDrawable notClaimedStroke = (GradientDrawable) notClaimedRelativeLayout.getBackground();
                                            stampText.setText(String.valueOf(i));
                                            stampText.setTextColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "33"));
                                            notClaimedRelativeLayout.setVisibility(View.VISIBLE);
                                            notClaimedStroke.setColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
                                            notClaimedStroke.setStroke(4, AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "33"));
                                            notClaimedRelativeLayout.setOnClickListener(clickListener);
                                        } else {

                                            //it's the free stamp !
                                            RelativeLayout freeStampRelativeLayout = (RelativeLayout)currentStamp.findViewById(R.id.stamp_free_Wrapper);
                                            TextView stampText = (TextView)currentStamp.findViewById(R.id.freeText);
                                            ImageView stampOuter = (ImageView)currentStamp.findViewById(R.id.stampWave);
                                            ImageView stamp = (ImageView)currentStamp.findViewById(R.id.stampInner);
                                            ImageView pIcon = (ImageView)currentStamp.findViewById(R.id.pIcon);
                                            // The free slot's label depends on the reward type: a
                                            // resource string for "plus", the percentage for
                                            // "discount", and the prize icon instead of text for
                                            // "gift".
                                            switch(card.getRewardType()){
                                                case "plus":
                                                    stampText.setText(getResources().getString(R.string.menu_label_270));
                                                    stampText.setVisibility(View.VISIBLE);
                                                    break;
                                                case "discount":
                                                    stampText.setText(String.format("%s%%", card.getRewardNumber()));
                                                    stampText.setVisibility(View.VISIBLE);
                                                    break;
                                                case "gift":
                                                    pIcon.setVisibility(View.VISIBLE);
                                                    // Here the prize icon is tinted with the accent
                                                    // color, not the accent text color used in the
                                                    // header ribbon.
                                                    svgImageLoader.loadSvg(String.format("%s/templates/%s/prize.svg", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName()), "prize.svg", pIcon,  String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppState.Session.ColorScheme.getAccentColor(), 36, 36);
                                                    break;
                                            }
                                            // Applied even when the text stays hidden for "gift".
                                            stampText.setTextColor(Color.parseColor((AppState.Session.ColorScheme.getAccentColor())));
                                            //get the icon
                                            svgImageLoader.loadSvg(String.format("%s/templates/%s/stampouter.svg", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName()), "stampouter.svg", stampOuter,  String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppState.Session.ColorScheme.getTextColor(), 50, 50);
                                            //get the icon
                                            svgImageLoader.loadSvg(String.format("%s/templates/%s/stamp.svg", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName()), "stamp.svg", stamp,  String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppState.Session.ColorScheme.getBackgroundColor(), 50, 50);
                                            freeStampRelativeLayout.setVisibility(View.VISIBLE);
                                            // String comparison, so "5" and "5" match. Only a full
                                            // card with no customer code yet makes the free stamp
                                            // tappable, showing a toast with #bizname# and #nl#
                                            // replaced.
                                            if (card.getStampNumber().equals(card.getStamps()) && (card.getCustomerCardCode().equals(""))) {
                                                freeStampRelativeLayout.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_371).replace("#bizname#", AppState.Session.appSettings.getBizName()).replace("#nl#", System.getProperty("line.separator")), "error", false);
                                                    }
                                                });
                                            }
                                        }
                                        // measure(0, 0) passes UNSPECIFIED specs, so the stamp
                                        // reports its natural size before it is attached.
                                        currentStamp.measure(0, 0);
                                        // rowWidth sums the measured stamp widths in the current
                                        // row.
                                        rowWidth += currentStamp.getMeasuredWidth();
                                        // If the stamp would overflow, the current row is added
                                        // and a new one begins with this stamp. For example, with
                                        // a width of 300 and stamps 70 wide, the fifth stamp
                                        // brings the sum to 350 and starts row two with rowWidth
                                        // 70.
                                        if (rowWidth > stampsWidth) {
                                            stampsWrapper.addView(wrapper);
                                            wrapper = new LinearLayout(activity);
                                            wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
                                            layoutParam = new
                                                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            wrapper.setLayoutParams(layoutParam);
                                            wrapper.setOrientation(LinearLayout.HORIZONTAL);
                                            wrapper.addView(currentStamp);
                                            rowWidth = currentStamp.getMeasuredWidth();
                                        } else {
                                            wrapper.addView(currentStamp);
                                        }
                                    }
                                }
                                else
                                {
                                    // Non-stamp programs hide the reward ribbon in the header.
                                    header.findViewById(R.id.cardTypeWrapper).setVisibility(View.GONE); //hide the ribbon as not a stamp program
                                }
                                // The last, possibly partial, row is added after the loop; without
                                // this the final stamps would never appear.
                                stampsWrapper.addView(wrapper);
                                // Removing the listener makes the build happen once; returning
                                // true lets the current frame draw.
                                stampsWrapper.getViewTreeObserver().removeOnPreDrawListener(this);
                                return true;
                            }
                        });

        // Unclaim is offered only for a points-shop redemption not yet redeemed ("0").
        if (card.getProgramType().equals("points_redeem") && card.getCustomerCardRedeemed().equals("0")) {
            // The link uses the accent color and, when tapped, posts the unclaim request for this
            // card's id.
            loyaltyUnclaim.setVisibility(View.VISIBLE);
            loyaltyUnclaim.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
            loyaltyUnclaim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        if (AppUtils.isNetworkAvailable(getContext())) {
                            // Same rule as in onCreateView: a dialog is shown only when one exists
                            // and is not showing.
                            if (((BizActivity) getActivity()).progressDialog != null && !((BizActivity) getActivity()).progressDialog.isShowing()) {
                                ((BizActivity) getActivity()).progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.menu_label_26), true, false);
                            }

                            String urlString = String.format("%s/api/user_api.php?action=unclaimFromPointsShop&bizid=%s&id=%s",
                                    AppUtils.getSetting("paptapUrl", getContext()), AppState.Session.appSettings.getBizId(), card.getCardId());

                            // Reply arrives in getJSON under JSON_CODE_REDEEM_UNCLAIM.
                            HttpRequestTask requestTask = new HttpRequestTask(LoyaltyCardFragment.JSON_CODE_REDEEM_UNCLAIM, LoyaltyCardFragment.this, getContext());
                            requestTask.execute(urlString, AppState.Session.appSettings.getBizId());
                        } else {
                            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                        }
                    }
                }
            });
        }
        // Closes the progress dialog opened for the push fetch; the stamp grid is still built
        // later, in the pre-draw listener.
        if (getActivity()!= null) {
            ((BizActivity) getActivity()).dismissProgress();
        }
    }

    /**
     * Starts Slider with a one-element gallery positioned at index 0.
     */
    private void openImageViewer(String imageUrl, View view) {
        Intent iGallery = new Intent(activity, Slider.class);
        iGallery.putExtra("galleryImages", new String[] {imageUrl});
        iGallery.putExtra("galleryPosition", 0);
        activity.startActivity(iGallery);
    }

    /**
     * Shown for the current and not-claimed stamps; #bizname# becomes the business name and #nl#
     * becomes the platform line separator.
     */
    private void showInfoToast(View view) {
        AppUtils.showToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_370).replace("#bizname#", AppState.Session.appSettings.getBizName()).replace("#nl#", System.getProperty("line.separator")), "error", false);
    }
    /**
     * Shows the QR frame and renders cardCode as a QR with medium error
     * correction and no quiet-zone margin.
     */
    private void showQrCode() {
        // Needs qrCodeView assigned, which populateViews does before calling this.
        qrCodeView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.frameQr).setVisibility(View.VISIBLE);
        // We generate a QR from the card code
        com.global.QrEncoder encoder = new com.global.QrEncoder();
        encoder.setErrorCorrection(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M);
        encoder.setMargin(0);
        encoder.setContent(cardCode);
        Bitmap myBitmap = encoder.build();
        qrCodeView.setImageBitmap(myBitmap);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Runs on every detach, whichever path loaded the card.
        showListMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result codes 626 and 627 are handled; they refresh the "tbl_cart" badge and
        // navigate back, and other codes are ignored.
        if (resultCode == 627 || resultCode == 626) {
            ((BizActivity)getActivity()).updateCartBadge("tbl_cart");
            ((BizActivity)getActivity()).navigateBack(true);
        }
    }

    /**
     * Kept distinct from request code 1, which fetches the card.
     */
    public static final int JSON_CODE_REDEEM_UNCLAIM = 606;
    @Override
    public void getJSON(int requestCode, String JsonString) {
        // Reply to the push-path fetch started in onCreateView.
        if (requestCode == 1) {
            // If parsing fails, jsonArray stays empty and no card is parsed from it.
            JSONArray jsonArray = new JSONArray();

            try {
                jsonArray = new JSONArray(JsonString);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the first parsed card is used; with no card only the progress is dismissed, and a
            // screen already left is not filled.
            ArrayList<LoyaltyCard> cards = com.biz.RewardsManager.parseCardList(jsonArray);
            if (getActivity() != null && !cards.isEmpty()) {
                card = cards.get(0);
                populateViews();
            } else if (getActivity() != null)
                ((BizActivity) getActivity()).dismissProgress();
        }
        // Reply to the unclaim request sent from the link in populateViews.
        if (requestCode == JSON_CODE_REDEEM_UNCLAIM) {
            try {
                JSONObject jsonObj = new JSONObject(JsonString);
                // The returned points are added to the saved balance as strings: a stored "120"
                // plus points 30 is saved as "150". A JSON error skips this update but still leads
                // to the steps below.
                int points = jsonObj.getInt("points");
                AppUtils.saveSetting("points_balance", String.valueOf(Integer.parseInt(AppUtils.getSetting("points_balance")) + points));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When the activity is still attached, the progress dialog is closed, the card is
            // removed from the session by id, the session is refreshed and the screen navigates
            // back.
            if (getActivity() != null) {
                ((BizActivity) getActivity()).dismissProgress();
                ((BizActivity) getActivity()).session.removeItem(card.getCardId());
                ((BizActivity) getActivity()).session.refresh();
                ((BizActivity) getActivity()).navigateBack(true);
            }

        }
    }
    /**
     * Stamp view being built in the current loop pass of the pre-draw listener.
     */
    View currentStamp;
    /**
     * Width of stampsWrapper, used as the row limit.
     */
    int stampsWidth;
    /**
     * Running width of the current stamp row. It starts at 0, grows with each stamp and is reset
     * to the first stamp's width when a new row begins.
     */
    int rowWidth=0;
}
