/*
 * Runs the prize overlay inside a given RelativeLayout. It requests a customer's scratch card,
 * maps the reply into an ImageItem, and fills the overlay with prize text, a got-it button, an
 * animated hand and confetti. The scratch cover bitmap is built only after the wrapper has its
 * measured size, and scratching 70% of it clears the wrapper and fires confetti. Points go into
 * the points_balance setting either on the got-it click or as soon as a points prize is shown,
 * depending on which method runs.
 */
package com.biz;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.ImageItem;
import com.app.model.AppState.Session;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.ScratchCardView;

public class ScratchCards {
    public static void fetchScratchCard(HttpRequestTask.JsonCallback callback, String cust_scratch_card_id) {
        HttpRequestTask httpRequestTask = new HttpRequestTask(639, callback, PaptapApplication.getAppContext());
        // The reply reaches the given callback; the request carries the card id and the session's
        // business id.
        httpRequestTask.execute(String.format("%s/api/%s.php?action=%s&cscard_id=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "user_api", "getCustomerScratchCard", cust_scratch_card_id), Session.appSettings.getBizId());
    }

    /**
     * Keys are read in this order: cscard_id→sortOrder, prize_type→title, title→caption, text→url,
     * back_type→alt, back_data→link, prize_value→tag. A missing key leaves that field and every
     * later one unset.
     */
    public static ImageItem parseScratchPrize(JSONObject jSONObject) {
        ImageItem imageItem = new ImageItem();
        try {
            imageItem.setSortOrder(jSONObject.getInt("cscard_id"));
            imageItem.setTitle(jSONObject.getString("prize_type"));
            imageItem.setCaption(jSONObject.getString("title"));
            imageItem.setUrl(jSONObject.getString("text"));
            imageItem.setAlt(jSONObject.getString("back_type"));
            imageItem.setLink(jSONObject.getString("back_data"));
            imageItem.setTag(jSONObject.getString("prize_value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imageItem;
    }

    public static void showScratchCard(RelativeLayout relativeLayout, final ImageItem itemVar) {
        showScratchCardAndCredit(relativeLayout, itemVar, true);
    }

    public static void showScratchCardAndCredit(final RelativeLayout relativeLayout, final ImageItem itemVar, final boolean credit) {
        String str = "";
        // A points prize or consolation text gets the points label and hides the instruction. Any
        // other prize shows the tag followed by a space and no label. For example, tag "50" with
        // title "points" shows "50 " plus the points string.
        if (itemVar.getTitle().equals("points") || itemVar.getUrl().equals("consolation")) {
            str = PaptapApplication.getAppContext().getResources().getString(R.string.points);
            relativeLayout.findViewById(R.id.prizeInstruction).setVisibility(View.INVISIBLE);
        } else {
            relativeLayout.findViewById(R.id.prizeInstruction).setVisibility(View.VISIBLE);
        }

        TextView prizeURL = relativeLayout.findViewById(R.id.prizeText);
        prizeURL.setText(String.format("%s %s", itemVar.getTag(), str));

        ((TextView) relativeLayout.findViewById(R.id.prizeInstruction)).setText(PaptapApplication.getAppContext().getResources().getString(R.string.scratch_card_instructions));

        final LinearLayout linearLayout = relativeLayout.findViewById(R.id.scratchImageWrapper);

        relativeLayout.findViewById(R.id.prizeGotIt).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only points prizes are credited, and only when credit is true. The stored
                // balance text is parsed, the tag is added and the sum is saved back as text:
                // "120" plus "30" saves "150".
                if (itemVar.getTitle().equals("points") && credit) {
                    AppUtils.saveSetting("points_balance", (Object) String.valueOf(Integer.parseInt(AppUtils.getSetting("points_balance")) + Integer.parseInt(itemVar.getTag())));
                }
                if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
                    // The claim goes out only when online and without a callback, and the overlay
                    // closes either way, so an offline claim is not retried here.
                    new HttpRequestTask(PaptapApplication.getAppContext()).execute(String.format("%s/api/user_api.php?action=%s&cscard_id=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "claimScratchReward", Integer.valueOf(itemVar.getSortOrder())), null);
                }
                relativeLayout.setVisibility(View.GONE);
            }
        });

        // The scratch bitmap needs the wrapper's measured size, so build it after layout
        linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the cover get built once rather than on every
                // layout pass.
                linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int imgWidth = linearLayout.getMeasuredWidth();
                Bitmap bitmap = ScratchCards.createScratchBitmap(itemVar, imgWidth, linearLayout.getMeasuredHeight());
                final ScratchCardView scratchImageView = new ScratchCardView(PaptapApplication.getAppContext(), bitmap);
                scratchImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                scratchImageView.setRevealListener(new ScratchCardView.RevealListener() {

                    @Override
                    public void onPercentRevealed(ScratchCardView imageView, float percentRevealed) {
                        // Once 70% is scratched off, uncover the rest and celebrate
                        if ((double) percentRevealed >= 0.7d) {
                            scratchImageView.revealAll();
                            ((LinearLayout) relativeLayout.findViewById(R.id.scratchImageWrapper)).removeAllViews();
                            ScratchCards.showConfetti(relativeLayout);
                        }
                    }

                    @Override
                    public void onFullyRevealed(ScratchCardView imageView) {
                    }
                });
                // -1 is MATCH_PARENT, so the view fills the wrapper in both directions.
                scratchImageView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                // getIdentifier looks the drawable up by name at runtime and returns 0 if none is
                // named icon_transparent.
                scratchImageView.setImageResource(PaptapApplication.getAppContext().getResources().getIdentifier("icon_transparent", "drawable", PaptapApplication.getAppContext().getPackageName()));
                ((LinearLayout) relativeLayout.findViewById(R.id.scratchImageWrapper)).addView(scratchImageView);
            }
        });

        relativeLayout.setVisibility(View.VISIBLE);
        ImageView imageView = relativeLayout.findViewById(R.id.scratch_hand);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // The negative right margin pushes the hand half a screen width past the right edge, half
        // a screen height down.
        layoutParams.setMargins(0, AppGlobals.screenHeight / 2, (AppGlobals.screenWidth / 2) * -1, 0);
        imageView.setLayoutParams(layoutParams);
        imageView.setVisibility(View.VISIBLE);
        // Type 2 is RELATIVE_TO_PARENT: x moves from 30% to 20% and y from -10% to 0% of the
        // parent. Each pass takes 1000 ms, repeats 3 more times, and mode 2 (REVERSE) swings it
        // back.
        TranslateAnimation translateAnimation = new TranslateAnimation(2, 0.3f, 2, 0.20f, 2, -0.1f, 2, 0.0f);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(3);
        translateAnimation.setRepeatMode(2);
        translateAnimation.setInterpolator(new LinearInterpolator());
        imageView.setAnimation(translateAnimation);
        imageView.setVisibility(View.INVISIBLE);
    }

    public static void showPointsPrize(RelativeLayout relativeLayout, int points, String prizeURL) {
        showPointsPrizeAndCredit(relativeLayout, points, true, prizeURL);
    }

    public static void showPointsPrizeAndCredit(final RelativeLayout relativeLayout, final int points, boolean credit, final String prizeURL) {
        // The credit lands at once, before display, not on the got-it click.
        if (credit) {
            AppUtils.saveSetting("points_balance", (Object) String.valueOf(Integer.parseInt(AppUtils.getSetting("points_balance")) + points));
        }
        relativeLayout.findViewById(R.id.scratch_hand).setVisibility(View.GONE);
        relativeLayout.setVisibility(View.VISIBLE);
        TextView prizeText = relativeLayout.findViewById(R.id.prizeText);
        // 25 points shows "25 " plus the points string, and prizeURL becomes the instruction line.
        prizeText.setText(String.format("%s %s", points, PaptapApplication.getAppContext().getResources().getString(R.string.points)));

        TextView prizeInstruction = relativeLayout.findViewById(R.id.prizeInstruction);
        prizeInstruction.setText(prizeURL);

        relativeLayout.findViewById(R.id.prizeWon).setVisibility(View.VISIBLE);
        relativeLayout.findViewById(R.id.prizeInstruction).setVisibility(View.VISIBLE);

        relativeLayout.findViewById(R.id.prizeGotIt).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                relativeLayout.setVisibility(View.GONE);
            }
        });

        // Confetti starts 500 ms later. The no-argument Handler needs a Looper on the calling
        // thread, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ScratchCards.showConfetti(relativeLayout);
            }
        }, 500);
    }

    /**
     * No points are credited; prizeURL is the main text, with prizeWon and the instruction hidden.
     */
    public static void showTextPrize(final RelativeLayout relativeLayout, String prizeURL) {
        relativeLayout.findViewById(R.id.scratch_hand).setVisibility(View.GONE);
        relativeLayout.setVisibility(View.VISIBLE);

        TextView prizeText = relativeLayout.findViewById(R.id.prizeText);
        prizeText.setText(prizeURL);
        relativeLayout.findViewById(R.id.prizeWon).setVisibility(View.INVISIBLE);
        relativeLayout.findViewById(R.id.prizeInstruction).setVisibility(View.INVISIBLE);
        relativeLayout.findViewById(R.id.prizeGotIt).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                relativeLayout.setVisibility(View.GONE);
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ScratchCards.showConfetti(relativeLayout);
            }
        }, 500);
    }

    private static void showConfetti(ViewGroup root) {
        Resources resources = PaptapApplication.getAppContext().getResources();
        // Four resource colours; oneShot plays a single burst over root.
        com.github.jinatonic.confetti.CommonConfetti.rainingConfetti(root, new int[]{resources.getColor(R.color.adminGreen), resources.getColor(R.color.red), resources.getColor(R.color.yellow), resources.getColor(R.color.adminBlueLight)}).oneShot();
    }

    /**
     * Layers are drawn in order, each covering the last: a background, overlays, then the caption.
     * The whole is then cut to the scratch_card mask, all at the wrapper's measured size.
     */
    private static Bitmap createScratchBitmap(ImageItem imageItem, int imgWidth, int imgHeight) {
        Bitmap bitmapScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_card), imgWidth, imgHeight, false);
        Bitmap newScratchBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newScratchBitmap);
        // For back_type "color", back_data is parsed by Color.parseColor, which throws
        // IllegalArgumentException on an unknown colour. Other types draw the item's image under a
        // black layer.
        if (imageItem.getAlt().equals("color")) {
            Paint paint = new Paint();
            paint.setColor(Color.parseColor(imageItem.getLink()));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_waves), imgWidth, imgHeight, false), 0.0f, 0.0f, null);
            canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_gradient), imgWidth, imgHeight, false), 0.0f, 0.0f, null);
            canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_stars), imgWidth, imgHeight, false), 0.0f, 0.0f, null);
        } else {
            // getScaledBitmap receives height before width here.
            canvas.drawBitmap(AppUtils.getScaledBitmap(imageItem.getImage(), imgHeight, imgWidth), 0.0f, 0.0f, null);
            canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_black_layer), imgWidth, imgHeight, false), 0.0f, 0.0f, null);
            canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_gradient), imgWidth, imgHeight, false), 0.0f, 0.0f, null);
            canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_stars), imgWidth, imgHeight, false), 0.0f, 0.0f, null);
        }
        canvas.save();
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(-1);
        textPaint.setTextSize(70.0f);
        textPaint.setAntiAlias(true);
        // White (-1) 70 px text, uppercased, wraps at 400 px, with each line centred within that
        // width.
        StaticLayout staticLayout = new StaticLayout(imageItem.getCaption().toUpperCase(), textPaint, 400, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
        // The block starts 50 px in and is vertically centred: height 600 with a 160 px layout
        // gives y = 300 - 80 = 220. save/restore stop this shift from moving the mask.
        canvas.translate(50.0f, (float) ((imgHeight / 2) - (staticLayout.getHeight() / 2)));
        staticLayout.draw(canvas);
        canvas.restore();
        // Cut the drawn card to the shape of the scratch card mask
        Paint paint2 = new Paint(1);
        // DST_IN keeps drawn pixels only where the mask is opaque, weighted by its alpha; flag 1
        // is ANTI_ALIAS_FLAG.
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(bitmapScaled, 0.0f, 0.0f, paint2);
        paint2.setXfermode(null);
        return newScratchBitmap;
    }
}
