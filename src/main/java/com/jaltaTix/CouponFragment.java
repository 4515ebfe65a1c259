/*
 * Shows the detail screen for one coupon and lets the user claim it, either as a free order with a
 * redeem code or by adding a priced coupon to the cart. onCreateView gets the coupon in one of two
 * ways. When opened from a push it fetches the coupon list on a background thread and waits for
 * message 4; otherwise it takes the coupon from the arguments and calls populateViews at once.
 * populateViews checks the local table tbl_coupons for a claim under the coupon's code and shows
 * either the claim button, or the code with a QR image, or the redeemed date. Background threads
 * write coupons, errorMessage, redeemDate or redeemCode before sending a numbered message to
 * CouponHandler, which then updates the table and the views.
 */
package com.jaltaTix;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.biz.CustomerApi;
import com.biz.OrderApi;
import com.app.model.ContentBlock;
import com.app.model.AppState.Session;
import com.global.QrEncoder;
import com.paptap.pt390037.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

/**
 * The fields used here but not declared here, such as rootView, activity, inflater,
 * databaseHelper, selectedIndex, parentId, bizId and errorMessage, come from BaseFragment. Several
 * views are looked up on the host activity rather than on rootView, so onDetach must reset them.
 */
public class CouponFragment extends BaseFragment {
    /**
     * The coupon on screen. It comes from the arguments, or from index 0 of coupons on the push
     * path. getIconName() is the redeem code used as the key for every lookup in tbl_coupons.
     */
    ContentBlock coupon;
    RelativeLayout floatingButton;
    RelativeLayout codeLayout;
    TextView codeNumberText;
    TextView codeLabel;
    RelativeLayout mainTransparent;
    ImageView qrCodeImage;
    /**
     * The code shown in the code panel and encoded by showQrCode. populateViews resets it to ""
     * and then sets it from the stored claim, and onClaimClick sets it for a new claim.
     */
    String redeemCode;
    /**
     * Read from tbl_coupons or from the server. An empty string means not yet redeemed; any other
     * value must be a numeric string, because it goes through Long.valueOf before formatting.
     */
    String redeemDate;
    /**
     * Holds the fragment through a WeakReference, so a message that arrives once the fragment has
     * been collected does nothing.
     */
    private final CouponHandler handler = new CouponHandler(this);
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    LinkedList<HashMap<String, String>> pendingItems = new LinkedList<HashMap<String, String>>();
    /**
     * Starts true so that the first layout pass clamps the description. After that pass, false
     * means the text is clamped to 4 lines and true means it is expanded.
     */
    boolean descriptionCollapsed = true;
    /**
     * Filled by the push-path fetch on a background thread; message 4 reads it on the handler's
     * thread.
     */
    ArrayList<ContentBlock> coupons = new ArrayList<ContentBlock>();

    /**
     * Builds the screen and picks the data path. The push path shows nothing until message 4
     * arrives, and the arguments path fills the views synchronously before returning.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_cupon_full, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        {
            // The page index is kept on the activity; onPause writes selectedIndex back, so a
            // value set after a claim survives a reopen.
            selectedIndex = ((BizActivity) getActivity()).pageIndex;
            setBackdropTheme(false);
            showBackMode();
        }
        Bundle args = getArguments();
        readArguments();
        modId = "26";
        // Only the exact value "1" selects the push path; any other value, or none, expects a
        // serialized coupon under "coupon_data".
        if (args.getString("frompush") != null && args.getString("frompush").equals("1")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The result is assigned before message 4 is sent, so the handler sees the
                        // filled list.
                        coupons = ApiClient.fetchCoupons(bizId, "-1", "", parentId, activity);
                        handler.sendEmptyMessage(4);
                    } catch (Exception ex) {
                        // An exception becomes message 0, which shows this text, closes the
                        // progress dialog and navigates back.
                        errorMessage = activity.getResources().getString(R.string.comunication_error);
                        handler.sendEmptyMessage(0);
                    }
                }
            }).start();
        } else {
            coupon = (ContentBlock) args.getSerializable("coupon_data");
            // parentId mirrors the coupon's padding field, which the push path passes to the same
            // fetch.
            parentId = coupon.getPadding();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The returned list is discarded, and populateViews runs without waiting
                        // for this request.
                        ApiClient.fetchCoupons(coupon.getLabel(), "-1", "", coupon.getPadding(), activity);
                    } catch (Exception ex) {
                        // failures are ignored
                    }
                }
            }).start();
            // On this path the views are filled synchronously; on the push path this call happens
            // inside message 4.
            populateViews();
        }
        return rootView;
    }

    /**
     * Fills every view from the coupon's fields and the session colour scheme, works out the time
     * left, and decides the claim state from tbl_coupons. It requires coupon to be set and the
     * host activity to be a BizActivity whose layout holds the code panel, floating button and QR
     * frame.
     */
    public void populateViews() {
        updateSpacer();
        // A format other than "0" marks a priced coupon, for which the activity's rightButtons
        // area is shown.
        if (!coupon.getFormat().equals("0")) {
            LinearLayout floatingspace = (LinearLayout) activity.findViewById(R.id.rightButtons);
            if (floatingspace != null) {
                floatingspace.setVisibility(View.VISIBLE);
            }
        }
        ImageLoader imageLoader = new ImageLoader(activity);
        TextView cuponClaimed = (TextView) rootView.findViewById(R.id.cuponClaimed);
        TextView cuponHeader = (TextView) rootView.findViewById(R.id.cuponHeader);
        TextView cuponShortDescription = (TextView) rootView.findViewById(R.id.cuponShortDescription);
        TextView timeLeft = (TextView) rootView.findViewById(R.id.timeLeft);
        TextView timeLabel = (TextView) rootView.findViewById(R.id.timeLabel);
        TextView hours = (TextView) rootView.findViewById(R.id.hours);
        TextView hoursLabel = (TextView) rootView.findViewById(R.id.hoursLabel);
        TextView disclaimer = (TextView) rootView.findViewById(R.id.disclaimer);
        TextView disclaimerLabel = (TextView) rootView.findViewById(R.id.disclaimerLabel);
        TextView full_description = (TextView) rootView.findViewById(R.id.full_description);
        TextView full_descriptionLabel = (TextView) rootView.findViewById(R.id.full_descriptionLabel);
        TextView terms = (TextView) rootView.findViewById(R.id.terms);
        TextView termsLabel = (TextView) rootView.findViewById(R.id.termsLabel);
        // These views belong to the activity's layout, not to rootView, so they stay on screen
        // after the fragment leaves; onDetach clears them.
        codeNumberText = (TextView) this.getActivity().findViewById(R.id.cuponCodeNumber);
        qrCodeImage = (ImageView) this.getActivity().findViewById(R.id.qrCode);
        codeLabel = (TextView) this.getActivity().findViewById(R.id.cuponCodeLabel);
        ImageView image = (ImageView) rootView.findViewById(R.id.cuponCut);
        View separator = rootView.findViewById(R.id.seperetLine);
        TextView btn_ok = (TextView) rootView.findViewById(R.id.btn_ok);
        TextView unclaimBtn = (TextView) this.getActivity().findViewById(R.id.unclaimBtn);
        ImageView floatingButtonIcon = (ImageView) this.getActivity().findViewById(R.id.floatingButtonIcon);
        floatingButton = (RelativeLayout) this.getActivity().findViewById(R.id.floatingButton);
        mainTransparent = (RelativeLayout) rootView.findViewById(R.id.main_transparent);
        final TextView btnSeeMore = (TextView) rootView.findViewById(R.id.btnSeeMore);
        final TextView fullDescription = full_description;
        // Hidden while this screen is up; onDetach makes it visible again.
        LinearLayout floatingspace = (LinearLayout) this.getActivity().findViewById(R.id.floatingspace);
        if (floatingspace != null) {
            floatingspace.setVisibility(View.GONE);
        }
        View vheader = inflater.inflate(R.layout.header_coupon, null, false);
        ImageView img = (ImageView) vheader.findViewById(R.id.imgProductBox);
        TextView cuponType = (TextView) vheader.findViewById(R.id.cuponType);
        View gradientShade = vheader.findViewById(R.id.gradientShade);
        if (gradientShade != null) {
            int colors[] = {0x80000000, 0x00000000};  // translucent black => transparent
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(0f);
            AppUtils.setBackground(gradientShade, gradient);
        }
        addHeaderView(vheader, 0);
        // An empty or blank type hides the badge; its text and colours are still set below.
        if (coupon.getDefaultValue().trim().equals("")) {
            cuponType.setVisibility(View.GONE);
        }
        cuponType.setText(String.format("%s", coupon.getDefaultValue().trim()));
        cuponType.setTextColor(Color.parseColor(AppUtils.normalizeColor(Session.ColorScheme.getIconColor())));
        cuponType.setBackgroundColor(Color.parseColor(Session.ColorScheme.getButtonColor()));
        // Each replaceAll pair turns a backslash-escaped quote back into a plain one. For example,
        // the stored text It\'s becomes It's, and \" becomes ".
        cuponClaimed.setText(String.format("%s  %s ", coupon.getHint().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""), getResources().getString(R.string.menu_label_116)));
        cuponClaimed.setTextColor(AppUtils.fadedColor(Session.ColorScheme.getTextColor()));
        cuponHeader.setText(coupon.getPlaceholder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        cuponHeader.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
        cuponShortDescription.setText(String.format("%s", coupon.getSubtitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        cuponShortDescription.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
        floatingButtonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClaimClick(v);
            }
        });
        setHeaderText(coupon.getPlaceholder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        timeLabel.setText(getResources().getString(R.string.menu_label_117));
        hoursLabel.setText(getResources().getString(R.string.menu_label_118));
        disclaimerLabel.setText(getResources().getString(R.string.menu_label_119));
        full_descriptionLabel.setText(getResources().getString(R.string.menu_label_120));
        termsLabel.setText(getResources().getString(R.string.menu_label_121));
        // The end date is expected as yyyy-MM-dd; it drives the time-left label below.
        String endDate = coupon.getBorderStyle().trim();
        // A coupon without a preset code takes the code generated when it was claimed on this
        // device, if any, so the lookups below find that claim.
        if (coupon.getIconName() == null || coupon.getIconName().equals(""))
            coupon.setIconName(DatabaseUtils.stringForQuery(databaseHelper.getReadableDatabase(), "select ifnull(max(redeem_code), '') from tbl_coupons where cou_id = ?", new String[]{coupon.getPadding()}));
        // Counts local claim rows for this code, using "-1" when the code is null. Only a count of
        // exactly "1" is treated as claimed below, so zero rows, or two rows under one code, show
        // the claim button.
        String claimedCount = databaseHelper.querySingleValue(String.format("select count(redeem_code) from  tbl_coupons where redeem_code = '%s'", coupon.getIconName() != null ? coupon.getIconName().replace("'", "''") : "-1"));
        Calendar c = Calendar.getInstance();
        Calendar ce = Calendar.getInstance();
        // Defaults to now, so an end date that fails to parse gives a difference of 0 and leaves
        // the default label menu_label_122.
        Date startDateToParse = c.getTime();
        SimpleDateFormat sdft = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            startDateToParse = sdft.parse(endDate);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        imageLoader.loadSvg(String.format("%s/templates/%s/claim.svg", AppUtils.getSetting("themeUrl", activity), Session.ColorScheme.getThemeName()), "claim.svg", floatingButtonIcon, String.format("theme/%s", Session.ColorScheme.getThemeName()), AppUtils.normalizeColor(Session.ColorScheme.getIconColor()), 50, 50);
        ce.setTime(startDateToParse);
        String endString = getResources().getString(R.string.menu_label_122);
        {
            timeLeft.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
            // Integer division truncates before Math.round sees the value. For example, 5,400,000
            // ms gives 90 minutes, 1 hour and 0 days, so the label reads "1 hour". A past or
            // current end date leaves minutes at 0 or below and keeps the default label.
            long diff = ce.getTimeInMillis() - c.getTimeInMillis();
            long minutes = (long) Math.round((diff) / 1000 / 60);
            long hoursLeft = (long) Math.round((diff) / 1000 / 60 / 60);
            long days = (long) Math.round((diff) / 1000 / 60 / 60 / 24);
            // The unit rises from minutes to hours at 60 minutes and to days at 24 hours, adding a
            // plural "s" only when the count is above 1.
            if (minutes > 0) {
                timeLeft.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
                String raining = minutes > 1 ? "s" : "";
                endString = String.format("%s minute%s", minutes, raining);
                if (!(minutes < 60)) {
                    raining = hoursLeft > 1 ? "s" : "";
                    endString = String.format("%s hour%s", hoursLeft, raining);
                    if (!(hoursLeft < 24)) {
                        raining = days > 1 ? "s" : "";
                        endString = String.format("%s day%s", days, raining);
                    }
                }
                // A dateFormat setting of "1" puts the month first; any other value puts the day
                // first. The formatted end date is appended in parentheses.
                SimpleDateFormat sdf = Session.appSettings.dateFormat.equals("1") ? new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()) : new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                endString = String.format("%s (%s)", endString, sdf.format(startDateToParse));
            }
        }
        redeemCode = "";
        codeLayout = (RelativeLayout) this.getActivity().findViewById(R.id.cuponCodeLayout);
        // Claimed state: the code panel replaces the floating button, and the content gets a
        // larger bottom margin so the panel does not cover it.
        if (claimedCount.equals("1")) {
            // selectedIndex is set to 1 by message 1 after a claim, and in that case the
            // claimed-count line is hidden.
            if (selectedIndex == 1) {
                cuponClaimed.setVisibility(View.GONE);
            }
            codeLayout.setVisibility(View.VISIBLE);
            floatingButton.setVisibility(View.GONE);
            // Margins in dp: 220 by default, 300 when the activity's layoutType is "1", against
            // 100 in the unclaimed branch.
            int bottomMargin = 220;
            if (((BizActivity) getActivity()).layoutType.equals("1")) {
                bottomMargin = 300;
            }
            ((FrameLayout.LayoutParams) mainTransparent.getLayoutParams()).bottomMargin = AppUtils.dpToPx(bottomMargin);
            redeemCode = coupon.getIconName();
            redeemDate = databaseHelper.querySingleValue(String.format("select redeem_date from  tbl_coupons where redeem_code = '%s'", String.valueOf(coupon.getIconName()).replace("'", "''")));
            codeLabel.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
            codeNumberText.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
            if (claimedCount.equals("1")) {
                floatingButton.setVisibility(View.GONE);
                // Only free coupons (format "0") offer the unclaim button.
                if (coupon.getFormat().equals("0")) {
                    unclaimBtn.setVisibility(View.VISIBLE);
                } else {
                    unclaimBtn.setVisibility(View.GONE);
                }
            }
            // A stored redeem date means the code has been used, so the date replaces the code and
            // the QR frame, floating button and unclaim button are hidden.
            if (!redeemDate.equals("")) {
                codeNumberText.setText(AppUtils.formatDate(Long.valueOf(redeemDate)));
                codeLabel.setText(getResources().getString(R.string.menu_label_269));
                floatingButton.setVisibility(View.INVISIBLE);
                qrCodeImage.setVisibility(View.GONE);
                this.getActivity().findViewById(R.id.frameQr).setVisibility(View.GONE);
                unclaimBtn.setVisibility(View.GONE);
            } else {
                // With no stored date, the server is asked for one. A non-empty answer is saved
                // and shown through message 2; an empty answer or an IOException shows the code
                // and QR through message 3.
                if (AppUtils.isNetworkAvailable(activity)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String res = "";
                            try {
                                res = ApiClient.getRedeemDate(redeemCode, activity);
                            } catch (IOException ex) {
                                res = "";
                            }
                            if (!res.equals("")) {
                                // Saving the date lets a later open take the redeemed branch above
                                // without going to the network.
                                databaseHelper.executeSql(String.format("update tbl_coupons set redeem_date='%s' where redeem_code = '%s'", res.replace("'", "''"), String.valueOf(coupon.getIconName()).replace("'", "''")));
                                redeemDate = res;
                                handler.sendEmptyMessage(2);
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        }
                    }).start();
                } else {
                    // Offline fallback that does the same as message 3: show the code, its label
                    // and the QR image.
                    codeNumberText.setText(redeemCode);
                    codeLabel.setText(getResources().getString(R.string.menu_label_123));
                    showQrCode();
                }
            }
        } else {
            codeLayout.setVisibility(View.GONE);
            floatingButton.setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams) mainTransparent.getLayoutParams()).bottomMargin = AppUtils.dpToPx(100);
        }
        timeLeft.setText(String.format("%s", endString));
        timeLabel.setTextColor(AppUtils.fadedColor(Session.ColorScheme.getTextColor()));
        separator.setBackgroundColor(AppUtils.fadedColor(Session.ColorScheme.getTextColor()));
        // Each optional section (hours, disclaimer, full description, terms) is hidden together
        // with its label when its source field is empty.
        if (coupon.getColor().equals("")) {
            hours.setVisibility(View.GONE);
            hoursLabel.setVisibility(View.GONE);
        } else {
            hours.setText(String.format("%s", coupon.getColor().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            hours.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
            hoursLabel.setTextColor(AppUtils.fadedColor(Session.ColorScheme.getTextColor()));
        }
        if (coupon.getFontSize().equals("")) {
            disclaimer.setVisibility(View.GONE);
            disclaimerLabel.setVisibility(View.GONE);
        } else {
            disclaimer.setText(String.format("%s", coupon.getFontSize().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            disclaimer.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
            disclaimerLabel.setTextColor(AppUtils.fadedColor(Session.ColorScheme.getTextColor()));
        }
        if (coupon.getAlignment().equals("")) {
            full_description.setVisibility(View.GONE);
            full_descriptionLabel.setVisibility(View.GONE);
        } else {
            full_description.setText(String.format("%s", coupon.getAlignment().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            full_description.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
            full_descriptionLabel.setTextColor(AppUtils.fadedColor(Session.ColorScheme.getTextColor()));
            String label_see_more = getResources().getString(R.string.menu_label_325);
            btnSeeMore.setText(label_see_more);
            btnSeeMore.setTextColor(Color.parseColor(Session.ColorScheme.getButtonColor()));
            // The line count is only known after layout, so the clamp to 4 lines waits for the
            // first global layout pass.
            fullDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (descriptionCollapsed) {
                        descriptionCollapsed = false;
                        // The see-more button only appears when the text needs more than 4 lines.
                        // A zero-duration animator sets maxLines at once.
                        if (fullDescription.getLineCount() > 4) {
                            btnSeeMore.setVisibility(View.VISIBLE);
                            ObjectAnimator animation = ObjectAnimator.ofInt(fullDescription, "maxLines", 4);
                            animation.setDuration(0).start();
                        }
                    }
                    // Removing the listener makes the clamp run once; later layouts do not reset
                    // the user's choice.
                    fullDescription.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // Toggles between 999 lines and 4 lines over 100 ms and swaps the button label to
            // match. The flag is flipped before each animation starts.
            btnSeeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!descriptionCollapsed) {
                        descriptionCollapsed = true;
                        ObjectAnimator animation = ObjectAnimator.ofInt(fullDescription, "maxLines", 999);
                        animation.setDuration(100).start();
                        btnSeeMore.setText(getResources().getString(R.string.menu_label_380));
                    } else {
                        descriptionCollapsed = false;
                        ObjectAnimator animation = ObjectAnimator.ofInt(fullDescription, "maxLines", 4);
                        animation.setDuration(100).start();
                        btnSeeMore.setText(getResources().getString(R.string.menu_label_325));
                    }
                }
            });
        }
        if (coupon.getMargin().equals("")) {
            terms.setVisibility(View.GONE);
            termsLabel.setVisibility(View.GONE);
        } else {
            terms.setClickable(true);
            terms.setMovementMethod(LinkMovementMethod.getInstance());
            // The terms text is also used as the link opened on tap.
            final String text = coupon.getMargin().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            terms.setText(text);
            terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            terms.setTextColor(Color.parseColor(Session.ColorScheme.getButtonColor()));
            termsLabel.setTextColor(AppUtils.fadedColor(Session.ColorScheme.getTextColor()));
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = text;
                    if (url != null) {
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = String.format("http://%s", url);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }
            });
        }
        // The image URL is built from the paptapUrl setting and the coupon's row id; the gallery
        // later removes "-thumbs" from it.
        String imageUrl = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), coupon.getRowId().trim()), coupon.getRowId().trim());
        imageLoader.loadImage(imageUrl, this.activity, img, String.format("bizImages/%s", Session.appSettings.getBizId()), 300, 188, false);
        img.setOnClickListener(view -> openGallery(imageUrl, view));
        btn_ok.setTextColor(Color.parseColor(Session.ColorScheme.getButtonColor()));
        // Free coupons show the menu_label_270 text. Priced ones show the format value followed by
        // the session currency, so a format of "5" reads "5" plus the currency.
        if (coupon.getFormat().equals("0")) {
            btn_ok.setText(getResources().getString(R.string.menu_label_270));
        } else {
            btn_ok.setText(String.format("%s %s", coupon.getFormat(), Session.getCurrency()));
        }
        // onClaimClick reads this tag as the order tag, so populateViews must have run before a
        // claim.
        floatingButton.setTag(coupon.getPadding());
        ((BizActivity) getActivity()).dismissProgress();
    }

    /**
     * Turns a value into a SQL literal for the INSERT in message 1. Null gives NULL, and an
     * optionally negative decimal such as -3 or 12.5 is left unquoted. Anything else is quoted
     * with its apostrophes doubled, so "1e5" becomes '1e5' and it's becomes 'it''s'.
     */
    private static String toSqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        String text = String.valueOf(value);
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return text;
        }
        return "'" + text.replace("'", "''") + "'";
    }

    private void openGallery(String imageUrl, View view) {
        // Shows the full-size image in the gallery screen
        Intent intent = new Intent(activity, Slider.class);
        // Every "-thumbs" in the URL is removed, and the gallery gets a one-element array opened
        // at position 0.
        intent.putExtra("galleryImages", new String[]{imageUrl.replace("-thumbs", "")});
        intent.putExtra("galleryPosition", 0);
        activity.startActivity(intent);
    }

    /**
     * The checks run in order: network, then customer registration, then the progress dialog. Each
     * failed check returns before anything is sent.
     */
    public void onClaimClick(View v) {
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(activity, (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
            return;
        }
        if (!CustomerApi.isCustomerRegistered(Session.appSettings.getBizId())) {
            ((BizActivity) getActivity()).showSignupRequiredDialog();
            return;
        }
        final String tag = floatingButton.getTag().toString();
        ((BizActivity) getActivity()).progressDialog = ProgressDialog.show(activity, "", getResources().getString(R.string.menu_label_26), true, false);
        if (coupon.getFormat().equals("0")) {
            // Seconds since the epoch. A new code is the coupon's padding id followed by the last
            // 8 digits of this value, so id 42 gives 42 and then those 8 digits.
            Long timeStamp = System.currentTimeMillis() / 1000;
            if (coupon.getIconName() == null || coupon.getIconName().equals(""))
                redeemCode = String.format("%s%s", coupon.getPadding(), timeStamp.toString().substring(timeStamp.toString().length() - 8));
            else
                redeemCode = coupon.getIconName();
            // The coupon keeps the code, so the claim's insert and its lookups use the same one.
            coupon.setIconName(redeemCode);
            // The free claim is sent as a one-item order with quantity 1 and price 0, carrying the
            // redeem code.
            String itmName = coupon.getPlaceholder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            final HashMap<String, String> itmData = new HashMap<String, String>() {{
                put("itmName", itmName);
                put("quantity", String.valueOf(1));
                put("price", "0");
                put("item_id", String.valueOf(coupon.getVisibility()));
                put("redeemCode", redeemCode);
            }};
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // sendOrder returns "ok" on success. Any other string, or the
                        // communication error from an IOException, is kept in errorMessage for
                        // message 0 to show.
                        errorMessage = ApiClient.sendOrder(Session.appSettings.getBizId(), tag, itmData, "0", Session.getCurrency(), redeemCode, activity);
                    } catch (IOException ex) {
                        errorMessage = activity.getResources().getString(R.string.comunication_error);
                    }
                    // Message 1 writes or removes the local claim row; message 0 shows the error
                    // and leaves the screen.
                    if (errorMessage.equals("ok")) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }).start();
        } else {
            // Priced coupons need a signed-in customer; otherwise the dialog is closed and the
            // user is asked to sign up.
            if (!Session.isLoggedIn()) {
                ((BizActivity) getActivity()).dismissProgress();
                AppUtils.showAlertDialog(activity, false, getResources().getString(R.string.menu_label_330), getResources().getString(R.string.menu_label_9), "", "askForMerchant");
                return;
            }
            // Priced coupons go into the local cart, and the dialog is closed before the
            // add-to-cart animation starts.
            OrderApi.insertCartFromProduct(coupon, Session.appSettings.getBizId());
            ((BizActivity) getActivity()).dismissProgress();
            animateAddToCart(v, "tbl_cart");
        }
    }

    /**
     * Encodes redeemCode as a QR bitmap with ZXing's medium error-correction level and no
     * quiet-zone margin, and shows it in the activity's QR frame. redeemCode must be set first.
     */
    private void showQrCode() {
        qrCodeImage.setVisibility(View.VISIBLE);
        this.getActivity().findViewById(R.id.frameQr).setVisibility(View.VISIBLE);
        QrEncoder encoder = new QrEncoder();
        encoder.setErrorCorrection(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M);
        encoder.setMargin(0);
        encoder.setContent(redeemCode);
        Bitmap bm = encoder.build();
        qrCodeImage.setImageBitmap(bm);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves selectedIndex to the activity so that the next onCreateView reads it back.
        super.onPause();
        ((BizActivity) getActivity()).pageIndex = selectedIndex;
    }

    @Override
    public void onDetach() {
        // Resets the activity-level views this fragment changed: it clears and hides the code
        // panel, shows floatingspace, switches to list mode and hides the floating button.
        super.onDetach();
        // codeLayout is only set once populateViews has run; the text views are cleared only in
        // that case.
        if (codeLayout != null) {
            codeLayout.setVisibility(View.GONE);
            codeNumberText.setText("");
            codeLabel.setText("");
        }
        LinearLayout floatingspace = (LinearLayout) this.getActivity().findViewById(R.id.floatingspace);
        if (floatingspace != null) {
            floatingspace.setVisibility(View.VISIBLE);
        }
        showListMode();
        this.getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Either of these two result codes refreshes the cart badge and leaves this screen; any
        // other result does nothing.
        if (resultCode == 627 || resultCode == 626) {
            ((BizActivity) getActivity()).updateCartBadge("tbl_cart");
            ((BizActivity) getActivity()).navigateBack(true);
        }
    }

    /**
     * Runs the results of the background threads on the looper it was created on. Message codes: 0
     * error, 1 claim toggled on the server, 2 redeem date found, 3 no redeem date, 4 push coupons
     * loaded.
     */
    private static class CouponHandler extends Handler {
        private final WeakReference<CouponFragment> owner;

        public CouponHandler(CouponFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            CouponFragment fragment = owner.get();
            if (fragment != null) {
                // Filled with either an INSERT or a DELETE in message 1 and run once after the
                // branch.
                String sql = "";
                // 0: request failed; shows errorMessage, closes the dialog and leaves the screen.
                if (msg.what == 0) {
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.rootView.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    if (fragment.getActivity() != null) {
                        ((BizActivity) fragment.getActivity()).dismissProgress();
                        ((BizActivity) fragment.getActivity()).navigateBack(true);
                    }
                }
                // After a successful order, the local row decides the outcome. No row for the code
                // stores a new claim, and an existing row is deleted before the screen closes.
                if (msg.what == 1) {
                    fragment.databaseHelper = new DatabaseHelper(fragment.activity);
                    String count = fragment.databaseHelper.querySingleValue(String.format("select count(redeem_code) from  tbl_coupons where redeem_code = '%s'", fragment.coupon.getIconName() != null ? fragment.coupon.getIconName().replace("'", "''") : "-1"));
                    if (count.equals("0")) {
                        // The stored claimed count is the coupon's hint plus one, so a hint of "7"
                        // is saved as 8. A non-numeric hint makes parseInt throw.
                        int idCount = Integer.parseInt(fragment.coupon.getHint()) + 1;
                        // Text fields are unescaped the same way as on screen and then have
                        // apostrophes doubled to fit inside quotes. price, vat and item_id go
                        // through toSqlLiteral so that numbers stay unquoted, and the redeem code
                        // comes from fragment.redeemCode.
                        sql = String.format("INSERT INTO tbl_coupons (cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,cou_image,cou_description,cou_timeLeft,cou_hours,cou_disclaimer,cou_fulldescription,cou_terms,cou_enddate,cou_bizIcon,cou_cat_name,cou_long,cou_lati,cou_call,cou_sms,cou_email,cou_bizShortName,price,vat,item_id,redeem_code ) VALUES ( '%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%s,%s,%s,'%s')",
                                fragment.coupon.getPadding().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getLabel().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                String.valueOf(fragment.coupon.getDefaultValue()).replace("'", "''"),
                                idCount,
                                fragment.coupon.getPlaceholder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getRowId().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getSubtitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getIcon().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getColor().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getFontSize().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getAlignment().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getMargin().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getBorderStyle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getDataSource().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getUrl().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getStartDate().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getEndDate().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getRecurrence().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getTimeZone().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                fragment.coupon.getReminder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                Session.appSettings.getBizName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                toSqlLiteral(fragment.coupon.getFormat()), toSqlLiteral(fragment.coupon.getUnit()), toSqlLiteral(fragment.coupon.getVisibility()), String.valueOf(fragment.redeemCode).replace("'", "''"));
                        AppUtils.showToast(fragment.activity, (ViewGroup) fragment.rootView.findViewById(R.id.custom_toast_layout_id), fragment.getResources().getString(R.string.menu_label_228), "error", false);
                        // Persisted through onPause, so a reopened coupon hides the claimed-count
                        // line.
                        fragment.selectedIndex = 1;
                    } else {
                        sql = String.format("delete from tbl_coupons where redeem_code = '%s'", fragment.coupon.getIconName().trim().replace("'", "''"));
                        AppUtils.showToast(fragment.activity, (ViewGroup) fragment.rootView.findViewById(R.id.custom_toast_layout_id), fragment.getResources().getString(R.string.menu_label_198), "error");
                        // The 2000 ms delay leaves the toast visible before result 1 is set and
                        // the screen goes back.
                        fragment.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragment.activity.setResult(1, null);
                                ((BizActivity) fragment.getActivity()).navigateBack(true);
                            }
                        }, 2000);
                    }
                    // Runs for both branches; the code panel is not refilled here, only the QR
                    // frame and unclaim button are hidden.
                    fragment.databaseHelper.executeSql(sql);
                    fragment.qrCodeImage.setVisibility(View.GONE);
                    fragment.getActivity().findViewById(R.id.frameQr).setVisibility(View.GONE);
                    ((BizActivity) fragment.getActivity()).dismissProgress();
                    fragment.getActivity().findViewById(R.id.unclaimBtn).setVisibility(View.GONE);
                }
                // redeemDate was set by the thread before this message, and is formatted as a
                // numeric time value.
                if (msg.what == 2) {
                    TextView cuponCodeNumber = (TextView) fragment.getActivity().findViewById(R.id.cuponCodeNumber);
                    TextView cuponCodeLabel = (TextView) fragment.getActivity().findViewById(R.id.cuponCodeLabel);
                    cuponCodeNumber.setText(AppUtils.formatDate(Long.valueOf(fragment.redeemDate)));
                    cuponCodeLabel.setText(fragment.getResources().getString(R.string.menu_label_269));
                    fragment.qrCodeImage.setVisibility(View.GONE);
                    fragment.getActivity().findViewById(R.id.frameQr).setVisibility(View.GONE);
                    fragment.getActivity().findViewById(R.id.unclaimBtn).setVisibility(View.GONE);
                }
                // The server had no redeem date, so the code and its QR image are shown as unused.
                if (msg.what == 3) {
                    TextView cuponCodeNumber = (TextView) fragment.getActivity().findViewById(R.id.cuponCodeNumber);
                    TextView cuponCodeLabel = (TextView) fragment.getActivity().findViewById(R.id.cuponCodeLabel);
                    cuponCodeNumber.setText(fragment.redeemCode);
                    cuponCodeLabel.setText(fragment.getResources().getString(R.string.menu_label_123));
                    fragment.showQrCode();
                }
                // 4: the push-opened coupon list arrived; an empty list is handled like a failed
                // request.
                if (msg.what == 4) {
                    if (fragment.coupons.isEmpty()) {
                        fragment.errorMessage = fragment.getResources().getString(R.string.comunication_error);
                        fragment.handler.sendEmptyMessage(0);
                    } else {
                        // Only the first fetched coupon is shown, and populateViews then runs here
                        // instead of in onCreateView.
                        fragment.coupon = fragment.coupons.get(0);
                        fragment.populateViews();
                    }
                }
                super.handleMessage(msg);
            }
        }
    }
}
