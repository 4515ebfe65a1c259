/*
 * Runs an editor screen where a module's content elements are loaded, shown as a draggable list,
 * added, edited, reordered, saved back, and where their images and PDFs are uploaded. onCreate
 * reads the module ids from the intent, shows an intro screen and asks ElementEditor for the
 * current elements. The reply arrives in onResult under tag 301, which parses the list and calls
 * setupViews to build the views. The intro timer thread and setupViews share isReady and introDone
 * so that the intro is hidden only when both have finished. A save goes through saveForm and
 * ElementEditor, and onResult tag 304 then ends the activity.
 */
package com.lormeDex;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;
import com.app.model.AppSettings;
import com.app.model.ProfileData;
import com.biz.BizLoader;
import com.biz.ElementEditor;
import com.global.ScrollViewListener;
import com.global.ResourcesWrapper;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import devTools.AppUtils;
import devTools.ImageLoader;
import devTools.FileUploader;
import devTools.HttpRequestTask;
import ui.objects.CropImageView;
import ui.objects.ScrollViewExt;
import ui.objects.dragLayoutView;

/**
 * Several listener interfaces are implemented here, and each callback picks its branch from the
 * view id, tag or status code it receives.
 */
public class Composer extends BaseActivity implements View.OnClickListener, ElementEditor.ResultCallback, ScrollViewListener, FileUploader.UploadListener, HttpRequestTask.JsonCallback {

    /**
     * Builds element views, opens their edit popups, and loads and saves the element list. It is
     * created in onCreate with this activity as its result callback.
     */
    ElementEditor elementBuilder;

    /**
     * Filled from the load reply only when its code is "1". Otherwise it stays empty and the
     * screen opens with no elements.
     */
    ArrayList<ProfileData> elements = new ArrayList<>();
    Window window = null;

    FloatingActionButton addButton;

    /**
     * Holds the element views in display order. Child 0 is not an element, so every loop that
     * reads, saves or places elements starts at index 1.
     */
    dragLayoutView dragLayout;
    /**
     * These identify the module being edited and are sent with every save. Without intent extras
     * they stay at 0, 0, 1 and an empty name.
     */
    int modId = 0;
    int parentId = 0;
    int level = 1;
    String modName = "";

    /**
     * True while a circular reveal runs, so that taps on the add and close buttons are ignored
     * until it ends.
     */
    boolean isAnimating = false;
    /**
     * Whether the element type dialog is open. The back key closes this dialog before it does
     * anything else.
     */
    boolean dialogOpen = false;
    /**
     * isReady and introDone pass control between the intro thread and setupViews. setupViews sets
     * isReady when the intro is still running, and the thread sets introDone when the views are
     * not built yet. Whichever finishes second hides the loading screen.
     */
    boolean isReady = false;
    boolean introDone = false;

    /**
     * Set after any accepted popup submit and never cleared here, so every later back press asks
     * for confirmation.
     */
    boolean hasUnsavedChanges = false;

    devTools.ImageLoader helper;

    /**
     * Takes the loading wrapper out of the layout once its slide-out ends. Without this, the
     * wrapper would be drawn again at its place after the animation.
     */
    private Animation.AnimationListener hideLoadingListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            findViewById(R.id.loadingWrapper).setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private ResourcesWrapper resourcesWrapper;
    /**
     * Creates the ResourcesWrapper on first call and reuses it, so every resource lookup from this
     * activity goes through that wrapper.
     */
    @Override
    public Resources getResources() {
        if (resourcesWrapper == null) {
            resourcesWrapper = new ResourcesWrapper(super.getResources());
        }
        return resourcesWrapper;
    }
    @Override
    @SuppressLint("WrongViewCast")
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate, so the views already exist while the base
        // activity's onCreate runs.
        setContentView(R.layout.admin_composer);
        super.onCreate(savedInstanceState);
        // Lets content draw behind the status bar. The loading screen then sets the bar's color.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        new devTools.KeyboardInsetHelper(this, findViewById(android.R.id.content)).register();

        helper = new devTools.ImageLoader(this);
        Bundle extras = getIntent().getExtras();
        // Without extras, appSettings keeps its current value and the ids keep their defaults.
        if (extras != null) {
            this.appSettings = (AppSettings) extras.getSerializable("app_data");
            modId = extras.getInt("mod_id");
            parentId = extras.getInt("parent");
            level = extras.getInt("level");
            modName = extras.getString("mod_name");
        }

        // Shown before loading starts, so the intro covers the wait for the element list.
        showLoadingScreen();

        elementBuilder = new ElementEditor(Composer.this, this.appSettings, this);
        // The reply is handled in onResult under tag 301, which builds the views.
        elementBuilder.loadBizLevels(modId, parentId);
        // This result code 82 stays in place unless onResult tag 304 replaces it with 81 before
        // finishing.
        setResult(82, null);
    }

    /**
     * Runs once the element list has arrived. It sets the background, builds the element views,
     * requests camera and storage access, wires the dialog buttons, and then hides the intro or
     * leaves that to the timer.
     */
    private void setupViews() {
        setupBackground(modName);

        loadElements();

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Both permissions are requested together under request code 500 if either one is missing.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED || storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 500);
        }

        addButton = (FloatingActionButton) findViewById(R.id.fab);

        // The tint list call is made only from API 21 up. Older devices keep the button's default
        // tint.
        if(Build.VERSION.SDK_INT >= 21){
            findViewById(R.id.fab).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.adminBlueDark)));
        }
        addButton.setOnClickListener(this);

        ImageView closeButton =  (ImageView) findViewById(R.id.closeAddDialog);
        AppUtils.tintImage(closeButton, ContextCompat.getColor(this, R.color.white));
        closeButton.setOnClickListener(this);
        // Each element type button routes to onClick, which builds the matching default element.
        findViewById(R.id.paragraphElement).setOnClickListener(this);
        findViewById(R.id.imageElement).setOnClickListener(this);
        findViewById(R.id.pdfElement).setOnClickListener(this);
        findViewById(R.id.linkElement).setOnClickListener(this);
        findViewById(R.id.imageSlider).setOnClickListener(this);
        findViewById(R.id.bigTextElement).setOnClickListener(this);
        findViewById(R.id.phoneElement).setOnClickListener(this);
        findViewById(R.id.quoteElement).setOnClickListener(this);
        findViewById(R.id.audioElement).setOnClickListener(this);
        findViewById(R.id.videoElementAdd).setOnClickListener(this);
        findViewById(R.id.locationElement).setOnClickListener(this);
        findViewById(R.id.btn_save_form).setOnClickListener(this);
        findViewById(R.id.btn_save_form).setBackgroundColor(ContextCompat.getColor(this, R.color.adminBlueDark));

        // If the intro timer has already run out, the intro is hidden now. Otherwise isReady is
        // set, so the timer thread hides it when its four seconds end.
        if(introDone) {
            hideLoadingScreen();
        }else{
            isReady = true;
        }
        AppUtils.tintImage((ImageView)findViewById(R.id.deleteBack), ContextCompat.getColor(this, R.color.adminBlueDark));
        AppUtils.tintImage((ImageView)findViewById(R.id.deleteRound), ContextCompat.getColor(this, R.color.adminBlueDark));
    }

    /**
     * Builds views in the order the server returned them, and each one is placed after child 0.
     * Elements whose type yields no view are skipped and never reach the drag layout.
     */
    private void loadElements() {
        ScrollViewExt scrollView = (ScrollViewExt) findViewById(R.id.scroll_view);
        // Scroll events drive the background fade in onScrollChanged.
        scrollView.setScrollViewListener(this);

        dragLayout = (dragLayoutView) findViewById(R.id.container);
        dragLayout.setContainerScrollView(scrollView);
        dragLayout.backgroundColor = appSettings.getBackgroundColor();
        dragLayout.lightColor = appSettings.getLightColor();

        // The editor is given the settings before it builds any view.
        elementBuilder.bizSettings = appSettings;

        for (final ProfileData data : elements) {
            View layout = elementBuilder.createElementViewByType(data, true);
            if (layout != null) {
                bindElementClick(layout);
                // The inner item_layout is passed along with the whole element view when it is
                // added as draggable.
                dragLayout.addDraggable(layout, layout.findViewById(R.id.item_layout));
            }
        }
    }

    /**
     * Opens the edit popup for an existing element. The element is read from the view's tag, so
     * every element view must carry its ProfileData as its tag, and saveForm relies on the same
     * tag.
     */
    private void bindElementClick(View layout){
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ProfileData element = (ProfileData)v.getTag();

                // The popup's OK button is shared, so its listener is replaced on each opening and
                // always targets the view that was tapped.
                showPopup("");
                ImageView btnOk = (ImageView)findViewById(R.id.btnOkPopUp);
                btnOk.setVisibility(View.VISIBLE);
                AppUtils.tintImage(btnOk, ContextCompat.getColor(Composer.this, R.color.adminBlueDark));
                AppUtils.tintImage((ImageView)findViewById(R.id.btnClosePopUp), ContextCompat.getColor(Composer.this, R.color.adminBlueDark));

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When submitForm returns false, the popup stays open so the form can be
                        // corrected.
                        if(elementBuilder.submitForm(v)) {
                            hasUnsavedChanges = true;
                            closePopup();
                        }

                    }
                });
                elementBuilder.showElementPopup(element);
            }
        });
    }

    /**
     * Builds the view for a new element right away but adds it to the drag layout only when the
     * popup is submitted. If the popup is closed instead, the view is never added.
     */
    private void addElement(ProfileData element){
        final View layout = elementBuilder.createElementView(element);

        showPopup("");
        ImageView btnOk = (ImageView)findViewById(R.id.btnOkPopUp);
        btnOk.setVisibility(View.VISIBLE);
        AppUtils.tintImage(btnOk, ContextCompat.getColor(this, R.color.adminBlueDark));
        AppUtils.tintImage((ImageView)findViewById(R.id.btnClosePopUp), ContextCompat.getColor(this, R.color.adminBlueDark));


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(elementBuilder.submitForm(layout)) {
                    hasUnsavedChanges = true;
                    bindElementClick(layout);

                    // Example: with children 0 to 4 and child 2 the first one visible, position
                    // becomes 3. If child 4 is the first visible, i + 1 = 5 is capped to
                    // maxPosition 4. If no child is visible, position stays 1.
                    int maxPosition = dragLayout.getChildCount() - 1;
                    // With only child 0 present, the loop is skipped and the new element goes to
                    // index 1.
                    int position = 1;

                    // Insert the new element right after the first child that is currently visible
                    if (dragLayout.getChildCount() > 1) {
                        for(int i = 1; i<dragLayout.getChildCount(); i++) {
                            if(isViewVisible(dragLayout.getChildAt(i))) {
                                position = i + 1;
                                if (position > maxPosition) {
                                    position = maxPosition;
                                }
                                break;
                            }
                        }
                    }

                    dragLayout.addDraggable(layout, layout.findViewById(R.id.item_layout), position);
                    closePopup();
                }
            }
        });
        elementBuilder.showElementPopup(element);
    }

    /**
     * bounds serves as an output buffer: getLocalVisibleRect overwrites it with the view's own
     * visible part and returns true when any part of the view is on screen.
     */
    private boolean isViewVisible(View view) {
        Rect bounds = new Rect();
        dragLayout.getHitRect(bounds);
        return view.getLocalVisibleRect(bounds);
    }


    /**
     * Shows the intro panel and decides how long it stays. A counter in the app settings records
     * how many times it has opened. Once the counter reaches 3, the intro ends as soon as the
     * views are ready. Before that, the counter is raised and a thread waits four seconds before
     * allowing the hide.
     */
    public void showLoadingScreen(){
        if(Build.VERSION.SDK_INT >= 21){
            window = getWindow();
            // While the intro covers the screen, the status bar gets a dark translucent color, and
            // hideLoadingScreen lightens it later.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent70black));
        }

        ((TextView)findViewById(R.id.loadingTitle)).setText(getString(R.string.composer_title));
        ((TextView)findViewById(R.id.loadingDescription)).setText(getString(R.string.composer_description));
        Picasso.with(this).load("file:///android_asset/graphics/composer_loading.png").into((ImageView)findViewById(R.id.loadingComposerIcon));

        findViewById(R.id.loadingWrapper).setVisibility(View.VISIBLE);
        // The intro screen is held for a few seconds only on the first three openings
        if(!AppUtils.getSetting("numberOfComposerShows", Composer.this).isEmpty() && Integer.valueOf(AppUtils.getSetting("numberOfComposerShows", Composer.this)) >= 3){
            introDone = true;
        }else {
            // count is 0 when the setting is empty. Example: the third opening reads 2, stores 3
            // and waits. The fourth opening reads 3 and skips the wait.
            final int count = !AppUtils.getSetting("numberOfComposerShows", Composer.this).isEmpty() ? Integer.valueOf(AppUtils.getSetting("numberOfComposerShows", Composer.this)) : 0;
            // The counter save and the sleep run off the UI thread. The hide itself must go back
            // through runOnUiThread because it touches views.
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppUtils.saveSetting("numberOfComposerShows", count + 1, Composer.this);
                        sleep(4000);
                        if (isReady) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingScreen();
                                }
                            });
                        } else {
                            // The views are not built yet, so setupViews will hide the screen once
                            // they are.
                            introDone = true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
    /**
     * Closes any open popup, slides the intro panel out and lightens the status bar. The legend
     * image is shown only until the composer_legend setting holds "1", which is stored right after
     * the first showing.
     */
    public void hideLoadingScreen(){
        closePopup();

        LinearLayout layout = findViewById(R.id.loadingWrapper);
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right_animation);
        slideOut.setAnimationListener(hideLoadingListener);

        layout.startAnimation(slideOut);

        if(Build.VERSION.SDK_INT >= 21){
            window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent10black));
        }

        if(!AppUtils.getSetting("composer_legend", this).equals("1")){
            showLegend("file:///android_asset/graphics/composer_legend.jpg");
            AppUtils.saveSetting("composer_legend", "1", this);
        };
    }

    /**
     * Loads a background image from a path built from the themeUrl setting and the app version. It
     * then lays two gradients over it, sets the page color and the title, and loads the delete
     * area icons from assets.
     */
    public void setupBackground(String title) {
        final CropImageView backgroundImage = (CropImageView)findViewById(R.id.backgroundImage);
        String mainBackground = String.format("%s/templates/%s/new_background.jpg",AppUtils.getSetting("themeUrl", this),appSettings.getVersion());

        // If loading fails, nothing changes and the view keeps what it had.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                backgroundImage.setImageBitmap(bitmap);
                backgroundImage.setCropOffset(0f, 0f);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        Picasso.with(this).load(mainBackground).into(target);
        // Picasso holds targets weakly, so the target is kept as the view's tag to keep it alive
        // until the bitmap arrives.
        backgroundImage.setTag(target);

        View gradient = findViewById(R.id.gradientShade);
        View gradientView = findViewById(R.id.gradientView);
        View mainBack = findViewById(R.id.mainBack);

        if(gradientView != null) {
            // Fades from fully transparent at the top to the page background color at the bottom.
            // getBackgroundColor must return a string that Color.parseColor accepts, such as
            // #RRGGBB, or parseColor throws.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, Color.parseColor(appSettings.getBackgroundColor())});
            gd.setCornerRadius(0f);
            AppUtils.setBackground(gradientView, gd);
        }

        if(gradient != null) {
            // Runs from half-opaque black at the top to fully transparent at the bottom.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x80000000, 0x00000000});
            gd.setCornerRadius(0f);
            AppUtils.setBackground(gradient, gd);
        }
        mainBack.setBackgroundColor(Color.parseColor(appSettings.getBackgroundColor()));
        ((TextView)findViewById(R.id.composerLabel)).setText(title);


        Picasso.with(this).load("file:///android_asset/graphics/blue.png").into((ImageView)findViewById(R.id.deleteBack));
        Picasso.with(this).load("file:///android_asset/graphics/round.png").into((ImageView)findViewById(R.id.deleteRound));
        Picasso.with(this).load("file:///android_asset/graphics/trash_closed.png").into((ImageView)findViewById(R.id.deleteTrash));
    }

    /**
     * Opens or closes the element type dialog. From API 21 it uses a circular reveal centered
     * below the add button. On older devices it only switches visibility, and the add button stays
     * visible there.
     */
    private void animateDialog(boolean open){
        View dialog =  findViewById(R.id.dialog);
        dialog.setBackgroundColor(ContextCompat.getColor(this, R.color.adminBlueDark));
        int w = dialog.getWidth();
        int h = dialog.getHeight();

        // Example: a 1080 by 1200 dialog gives hypot(1080, 1800), about 2099 pixels.
        int maxRadius = (int) Math.hypot(w, h*1.5);
        int cx = (int)(addButton.getX()+addButton.getWidth()/2);
        // cy lies 56 pixels below the add button's bottom edge.
        int cy = (int)addButton.getY()+addButton.getHeight()+56;

        if(open){
            // dialogOpen is set before the reveal starts, so the back key can close a dialog that
            // is still opening.
            dialogOpen = true;
            if(Build.VERSION.SDK_INT >= 21) {
                Animator anim = android.view.ViewAnimationUtils.createCircularReveal(dialog, cx, cy, 0, maxRadius);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        isAnimating = true;
                        // The dialog becomes visible only when the reveal starts, so it does not
                        // flash at full size first.
                        dialog.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The add button is hidden only after the circle has fully grown.
                        addButton.setVisibility(View.GONE);
                        isAnimating = false;
                    }
                });
                anim.setDuration(500);
                anim.start();
            }else{
                dialog.setVisibility(View.VISIBLE);
            }
        }else{
            if(Build.VERSION.SDK_INT >= 21) {
                Animator anim = android.view.ViewAnimationUtils.createCircularReveal(dialog, cx, cy, maxRadius, 0);
                anim.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The add button reappears as soon as the shrink starts.
                        addButton.setVisibility(View.VISIBLE);
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        dialog.setVisibility(View.INVISIBLE);
                        isAnimating = false;
                    }
                });
                anim.setDuration(500);
                anim.start();
            }else{
                dialog.setVisibility(View.INVISIBLE);
            }
            // dialogOpen is cleared right away, while the closing animation is still running.
            dialogOpen = false;
        }
    }

    /**
     * Collects the elements after child 0 in their current on-screen order, serializes each one
     * through the editor, and sends them with the module id, level and parent. The elements array
     * travels as a JSON string inside the request, and jsonToParams turns the whole request into
     * parameters. With no elements, a toast is shown and nothing is sent.
     */
    private void saveForm(){
        if (dragLayout.getChildCount() > 1) {
            JSONArray structure = new JSONArray();

            for (int i = 1; i < dragLayout.getChildCount(); i++) {
                ProfileData element = (ProfileData) dragLayout.getChildAt(i).getTag();
                structure.put(elementBuilder.elementToJson(element));

            }

            JSONObject request = new JSONObject();
            String lev = "";
            try {
                request.put("mod_id", modId);
                request.put("level", level);
                request.put("parent", parentId);
                request.put("elements", structure.toString());

                lev = AppUtils.jsonToParams(request, true);
            } catch (Exception e) {

            }

            // The reply comes back to onResult under tag 304.
            elementBuilder.saveBizLevels(modId, lev);

        } else {
            AppUtils.showToast(this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.missing_elements), "error");
        }
    }

    @Override
    public void onClick(View v){
        // The base class sees every click first, then the id checks below run.
        super.onClick(v);

        if(v.getId() == R.id.fab){
            // Mid-animation taps on the add or close buttons are ignored, so a reveal is never
            // reversed halfway.
            if(!isAnimating){
                animateDialog(true);
            }
        }
        if(v.getId() == R.id.closeAddDialog){
            if(!isAnimating){
                animateDialog(false);
            }
        }

        if(v.getId() == R.id.btn_save_form){
            saveForm();
        }

        // Each element type button closes the dialog, then sets a type name and weight before
        // createDefaultJson and opens the add popup. Only this name and weight pair tells the
        // element kinds apart here.
        if(v.getId() == R.id.paragraphElement){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("Paragraph");
            element.setWeight(6);
            element.createDefaultJson();

            addElement(element);

        }
        if(v.getId() == R.id.imageElement){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("Image");
            element.setWeight(5);
            element.createDefaultJson();
            addElement(element);
        }
        if(v.getId() == R.id.pdfElement){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("PDF");
            element.setWeight(33);
            element.createDefaultJson();
            addElement(element);
        }
        if(v.getId() == R.id.linkElement){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("Web_Link");
            element.setWeight(15);
            element.createDefaultJson();
            addElement(element);
        }
        if(v.getId() == R.id.imageSlider){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("Slider");
            element.setWeight(9);
            element.createDefaultJson();
            addElement(element);
        }
        if(v.getId() == R.id.bigTextElement){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("large_text");
            element.setWeight(34);
            element.createDefaultJson();
            addElement(element);
        }
        if(v.getId() == R.id.phoneElement){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("Phone");
            element.setWeight(31);
            element.createDefaultJson();
            addElement(element);
        }
        if(v.getId() == R.id.quoteElement){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("quote");
            element.setWeight(35);
            element.createDefaultJson();
            addElement(element);
        }

        if(v.getId() == R.id.audioElement){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("Audio");
            element.setWeight(8);
            element.createDefaultJson();
            addElement(element);
        }

        if(v.getId() == R.id.videoElementAdd){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("Video");
            element.setWeight(7);
            element.createDefaultJson();
            addElement(element);
        }

        if(v.getId() == R.id.locationElement){
            animateDialog(false);
            ProfileData element = new ProfileData();
            element.setAvatar("Map");
            element.setWeight(30);
            element.createDefaultJson();
            addElement(element);
        }

    }

    /**
     * Back closes things in layers: the edit popup first, then the type dialog. After that, it
     * asks before leaving if any edit was accepted, and otherwise leaves normally. Confirming
     * calls finish directly, so the result stays at 82.
     */
    @Override
    public void onBackPressed(){
        if(isPopupShown()){
            closePopup();
        }else {
            if (dialogOpen) {
                animateDialog(false);
            } else {
                if (hasUnsavedChanges) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Composer.this);
                    builder.setMessage(getResources().getString(R.string.not_saved))
                            .setTitle(getString(R.string.menu_label_151))
                            .setCancelable(false)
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
                } else {
                    super.onBackPressed();
                }
            }
        }

    }

    /**
     * Only the base class's error task id shows a message. Any other task just dismisses the
     * progress dialog.
     */
    @Override
    public void getJSON(int task, String json) {
        hideProgressDialog();
        if(task == requestErrorId){
            AppUtils.showToast(Composer.this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
        }
    }

    /**
     * Editor replies are routed by tag. Tag 0 shows the message passed as data, 301 carries the
     * element list, and 304 ends the activity with result 81. Every reply dismisses the progress
     * dialog first.
     */
    @Override
    public void onResult(int tag, Object data) {
        hideProgressDialog();
        if(tag == 0){
            AppUtils.showToast(this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), (String)data, "error", false);
        }
        if(tag == 301){
            try {
               JSONObject jData = new JSONObject(data.toString());
               // setupViews runs even when the code is not "1", so the screen still opens, with an
               // empty list.
               if(jData.getString("code").equals("1")){
                   elements = BizLoader.parseModules(jData.getJSONArray("data"));
               }
               setupViews();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(tag == 304){
            setResult(81, null);
            finish();
        }
    }

    /**
     * Fades the background image over the first 300 pixels of scroll. Example: y = 150 gives alpha
     * 0.5. At y = 300 or more, alpha is clamped to 0 and the gradient wrapper is hidden.
     */
    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY) {
        final CropImageView backgroundImage = (CropImageView)findViewById(R.id.backgroundImage);

        float scrollY = y;
        float alpha = 1f;
        float pp = 300f;

        float per = (scrollY/pp);
        alpha = 1f-per;
        if(alpha <=0 ){
            alpha = 0;
            findViewById(R.id.gradiantWrapper).setVisibility(View.GONE);
        }else{
            findViewById(R.id.gradiantWrapper).setVisibility(View.VISIBLE);
        }

        backgroundImage.setAlpha(alpha);
    }

    @Override
    public void onUploadEvent(int status, final JSONObject result) {
        // Status 56 leaves the progress dialog up. Every other status hides it, and status 0 also
        // shows a communication error.
        if(status != 56) {hideProgressDialog();}
        if(status == 0) {
            AppUtils.showToast(this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results start an upload. Codes 203 and 60 upload the picture now shown
        // in pictureView, and 61 uploads the chosen PDF.
        if(resultCode == RESULT_OK){
            switch (requestCode){

                case 203:
                case 60:
                    uploadImage();
                    break;
                case 61:
                    uploadPdf();
                    break;
            }
        }
    }

    /**
     * Uploads the current picture and a thumbnail scaled with 95 and 173, each to one bucket for
     * full images and one for thumbnails. Each is stored twice, once at the business id path and
     * once under an original folder. The full image's URL is then stored as the tag of the picture
     * view's parent.
     */
    private void uploadImage(){

        showProgressDialog("");
        // One timestamp names all four files, so the stored URL points at the same name that was
        // uploaded.
        String timeStamp = new Long(System.currentTimeMillis()).toString();

        BitmapDrawable drawable = (BitmapDrawable)pictureView.getDrawable();
        Bitmap image = drawable.getBitmap();
        Bitmap thumbs = AppUtils.scaleBitmap(image, 95, 173);

        FileUploader uploader = new FileUploader(this);
        uploader.uploadBitmap("paptap", String.format("%s/%s.png", appSettings.getBizId(), timeStamp), FileUploader.ContentType.png, null, image);
        uploader.uploadBitmap("paptap-thumbs", String.format("%s/%s.png", appSettings.getBizId(), timeStamp), FileUploader.ContentType.png, null, thumbs);

        uploader.uploadBitmap("paptap", String.format("%s/original/%s.png", appSettings.getBizId(), timeStamp), FileUploader.ContentType.png, null, image);
        uploader.uploadBitmap("paptap-thumbs", String.format("%s/original/%s.png", appSettings.getBizId(), timeStamp), FileUploader.ContentType.png, null, thumbs);

        // The URL is built from the bucketUrl setting right away and does not wait for the uploads
        // to report back.
        String url = String.format("%s/paptap/%s/%s.png",AppUtils.getSetting("bucketUrl", this),appSettings.getBizId(), timeStamp);

        LinearLayout container = (LinearLayout)pictureView.getParent();
        container.setTag(url);
    }

    private void uploadPdf () {
        showProgressDialog("");

        // pdfInfo index 1 is compared as the extension, ignoring case, and index 2 is used as the
        // file name.
        if(pdfInfo[1].toLowerCase().equals("pdf")) {

            final String filename = pdfInfo[2];
            FileUploader uploader = new FileUploader(this);
            // A PDF is uploaded only once, under the original folder, and that path's URL goes
            // into the pdfFileName view's tag.
            uploader.upload("paptap", String.format("%s/original/%s", appSettings.getBizId(), filename), FileUploader.ContentType.pdf, pdfUri);

            View triggerUrl = findViewById(R.id.pdfFileName);
            triggerUrl.setTag(String.format("%s/paptap/%s/original/%s",AppUtils.getSetting("bucketUrl", this),appSettings.getBizId(), filename));

        }else{
            // A file that is not a PDF closes the progress dialog that was just shown and reports
            // the error instead.
            hideProgressDialog();
            AppUtils.showToast(this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.wrong_pdf), "error", false);
        }
    }



    /**
     * The permission reply is ignored, and the screen carries on the same way whether access was
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }
}
