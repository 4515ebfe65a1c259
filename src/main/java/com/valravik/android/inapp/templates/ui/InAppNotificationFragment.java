/*
 * Shows a dialog that pages through the in-app messages passed in the fragment arguments, one at a
 * time, with previous and next arrows and a counter. For the current index, showMessage asks Pyze
 * for the message content asynchronously. renderMessage then lays out the template's header,
 * image, body and up to three buttons. Images come from ImageCache, keyed by message index, or are
 * downloaded by ImageDownloader, whose completion updates the view only if that index is still on
 * screen. Button clicks send a tracking event and pass an ActionEvent to Pyze. onCreate reads the
 * arguments, onCreateDialog binds the views, and onActivityCreated, which runs after both,
 * restores the index and shows the message.
 */
package com.valravik.android.inapp.templates.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valravik.android.PyzeResources;
import com.valravik.android.Pyze;
import com.valravik.android.InAppActions.ActionEvent;
import com.valravik.android.deeplink.DeepLinks.DeepLinkStatus;
import com.valravik.android.events.builder.EventBuilder;
import com.valravik.android.inapp.InAppManager;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.InAppMessage;
import com.valravik.android.inapp.dto.InAppMessageList;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.images.ImageCache;
import com.valravik.android.inapp.images.ImageDownloader;
import com.valravik.android.inapp.templates.ui.view.MessageCountTextView;
import com.valravik.android.inapp.urls.UrlHelper;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.ServiceResponse;
import com.valravik.android.service.events.EventSender;
import com.valravik.android.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains Implementation of In App notification UI.
 */

public class InAppNotificationFragment extends DialogFragment {
    /**
     * Replaced in onCreate by the list from the arguments. The arrow handlers keep index within
     * its bounds.
     */
    private ArrayList<Metadata> metadataList = new InAppMessageList();
    private CustomMessage customMsg;
    /**
     * Position of the displayed message. It is also the cache key and download tag for that
     * message's image.
     */
    private int index = 0;
    private ImageView imageView;
    private TextView headerTextView;
    private TextView subHeaderTextView;
    private TextView messageTextView;
    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    private ScrollView scrollView;
    private ImageButton btnPrevious;
    private ImageButton btnNext;
    private MessageCountTextView counterTextView;
    private ProgressBar progressBar;
    private ImageCache imageCache;
    private ImageDownloader imageDownloader;
    private LinearLayout buttonContainer;

    /**
     * Callback interface, fired when content has been fetched.
     */
    public interface ContentCallback {
        void onContent(InAppMessage message);
    }

    public interface ActionCallback {
        void onResult(ActionEvent event);
    }

    /**
     * Builds a dialog with no title from the layout, binds every view field and wires the arrows.
     * A tap on the outer area cancels the dialog. Everything optional starts hidden until a
     * message is rendered.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getActivity().getLayoutInflater().inflate(PyzeResources.layout.fragment_in_app_notification_layout, null);
        dialog.setContentView(view);
        imageView = (ImageView) view.findViewById(PyzeResources.id.mainImage);
        headerTextView = (TextView) view.findViewById(PyzeResources.id.headerTextview);
        subHeaderTextView = (TextView) view.findViewById(PyzeResources.id.headerTextview1);
        messageTextView = (TextView) view.findViewById(PyzeResources.id.msgTextview);
        firstButton = (Button) view.findViewById(PyzeResources.id.firstButton);
        secondButton = (Button) view.findViewById(PyzeResources.id.secondButton);
        thirdButton = (Button) view.findViewById(PyzeResources.id.thirdButton);
        btnPrevious = (ImageButton) view.findViewById(PyzeResources.id.btn_previous);
        btnNext = (ImageButton) view.findViewById(PyzeResources.id.btn_next);
        View outerSpace = view.findViewById(PyzeResources.id.in_app_outer_space);
        outerSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        progressBar = (ProgressBar) view.findViewById(PyzeResources.id.in_app_image_download_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        counterTextView = (MessageCountTextView) view.findViewById(PyzeResources.id.counter_textview);
        buttonContainer = (LinearLayout) view.findViewById(PyzeResources.id.btn_container);
        scrollView = (ScrollView) view.findViewById(PyzeResources.id.in_app_scroll_view);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with 3 messages and index 1, a tap shows index 2, sets the counter to 3
                // of 3, and hides the next arrow because 2 is the last position.
                if (index + 1 < metadataList.size()) {
                    showMessage(++index);
                    counterTextView.setCount(index + 1, metadataList.size());

                    if (index == metadataList.size() - 1) {
                        btnNext.setVisibility(View.INVISIBLE);
                    }

                    btnPrevious.setVisibility(View.VISIBLE);
                }
            }
        });
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the next handler. Reaching 0 hides the previous arrow, and any step back
                // makes the next arrow visible again.
                if (index - 1 >= 0) {
                    showMessage(--index);
                    counterTextView.setCount(index + 1, metadataList.size());

                    if (index == 0) {
                        btnPrevious.setVisibility(View.INVISIBLE);
                    }

                    btnNext.setVisibility(View.VISIBLE);
                }
            }
        });
        hideAllViews();

        return dialog;
    }

    /**
     * Arguments must be set, because getArguments() is used directly to read metadataList and the
     * optional customMsg. Each fragment gets its own cache and downloader.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.metadataList = getArguments().getParcelableArrayList("metadataList");
        this.customMsg = (CustomMessage) getArguments().getSerializable("customMsg");
        this.imageCache = new ImageCache();
        this.imageDownloader = new ImageDownloader(new ImageDownloader.DownloadListener() {
            @Override
            public void onProgress(int percent) {
            }

            // Every downloaded bitmap is cached under its message index.
            @Override
            public void onComplete(Bitmap bitmap, int index) {
                imageCache.cacheBitmap(String.valueOf(index), bitmap);
                // The parameter shadows the field, so the outer index is named explicitly. A
                // download that finishes after the user has paged away is cached but not shown.
                if (index == InAppNotificationFragment.this.index) {
                    imageView.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ImageDownloader.DownloadException exception) {
            }
        });
    }

    /**
     * Called when the activity's onCreate() method has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the saved index replaces the default 0, so the same message is shown
        // again.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("index");
        }
        applyCustomColors();
        // Arrows are hidden with fewer than two messages; otherwise each arrow is hidden at its
        // end of the list.
        if (metadataList.size() < 2) {
            btnPrevious.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        } else {
            btnPrevious.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
            btnNext.setVisibility(index == metadataList.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }

        // The counter is 1-based: index 0 of 4 messages shows as 1 of 4.
        counterTextView.setCount(index + 1, metadataList.size());
        showMessage(index);
    }

    /**
     * Dims the background and makes the dialog window transparent
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.7f;
        window.setAttributes(windowParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Set accent colours of control
     */
    private void applyCustomColors() {
        // Without a custom message, the arrows and counter keep their layout colors. An empty or
        // invalid accent falls back to white.
        if (customMsg != null) {
            int defaultColor = Color.WHITE;
            int customColor = parseColor(customMsg.accentColor, defaultColor);
            counterTextView.setTextColor(customColor);
            btnNext.setColorFilter(customColor);
            btnPrevious.setColorFilter(customColor);
        }
    }

    /**
     * The parameter shadows the field; callers pass the field's value. An empty list shows
     * nothing. Otherwise the content arrives through the callback and is rendered then.
     */
    private void showMessage(int index) {
        if (!metadataList.isEmpty()) {
            Metadata metadata = metadataList.get(index);
            fetchMessage(metadata, new ContentCallback() {
                @Override
                public void onContent(InAppMessage message) {
                    renderMessage(message);
                }
            });
        }
    }

    /**
     * Sets different UI elements as per the template
     *
     * @param message
     */
    private void renderMessage(final InAppMessage message) {
        // Starting with every optional view hidden keeps nothing from the previous message
        // visible.
        hideAllViews();
        // p_temp_0 uses the header view with an image, p_temp_1 the sub-header view with an image,
        // and p_temp_2 the header without an image. Any other value leaves only the body and
        // buttons. Title colors fall back to black.
        switch (message.template) {
            case "p_temp_0":
                imageView.setVisibility(View.VISIBLE);
                headerTextView.setVisibility(View.VISIBLE);
                headerTextView.setText(message.title);
                headerTextView.setTextColor(parseColor(message.content.titleColor, Color.BLACK));
                loadImage(message.content.imageUrl);
                break;

            case "p_temp_1":
                imageView.setVisibility(View.VISIBLE);
                subHeaderTextView.setVisibility(View.VISIBLE);
                subHeaderTextView.setText(message.title);
                subHeaderTextView.setTextColor(parseColor(message.content.titleColor, Color.BLACK));
                loadImage(message.content.imageUrl);
                break;

            case "p_temp_2":
                headerTextView.setVisibility(View.VISIBLE);
                headerTextView.setText(message.title);
                headerTextView.setTextColor(parseColor(message.content.titleColor, Color.BLACK));
                break;
        }
        // Body text and color are set for every template. The background color falls back to white
        // and is applied to both the scroll view and the button container.
        messageTextView.setText(message.body);
        messageTextView.setTextColor(parseColor(message.content.bodyColor, Color.BLACK));
        // These casts assume the layout gives the scroll view and buttons GradientDrawable
        // backgrounds.
        GradientDrawable scrollViewShape = (GradientDrawable) scrollView.getBackground();
        scrollViewShape.setColor(parseColor(message.content.backgroundColor, Color.WHITE));
        buttonContainer.setBackgroundColor(parseColor(message.content.backgroundColor, Color.WHITE));
        // The cases fall through with no break: 3 sets up all three buttons, 2 the second and
        // first, and 1 only the first. Button k takes its label from buttons[k-1] and reports
        // number k on click, with white text and a cyan background by default. Zero or more than
        // three buttons match no case, so none is shown.
        switch (message.content.buttons.size()) {
            case 3:
                thirdButton.setVisibility(View.VISIBLE);
                thirdButton.setText(message.content.buttons.get(2).label);
                thirdButton.setTextColor(parseColor(message.content.buttons.get(2).textColor, Color.WHITE));
                GradientDrawable thirdButtonShape = (GradientDrawable) thirdButton.getBackground();
                thirdButtonShape.setColor(parseColor(message.content.buttons.get(2).backgroundColor, Color.CYAN));
                thirdButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handleButtonClick(3, message.content.buttons.get(2).url, message);
                    }
                });
            case 2:
                secondButton.setVisibility(View.VISIBLE);
                secondButton.setText(message.content.buttons.get(1).label);
                secondButton.setTextColor(parseColor(message.content.buttons.get(1).textColor, Color.WHITE));
                GradientDrawable secondButtonShape = (GradientDrawable) secondButton.getBackground();
                secondButtonShape.setColor(parseColor(message.content.buttons.get(1).backgroundColor, Color.CYAN));
                secondButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handleButtonClick(2, message.content.buttons.get(1).url, message);
                    }
                });
            case 1:
                firstButton.setVisibility(View.VISIBLE);
                firstButton.setText(message.content.buttons.get(0).label);
                firstButton.setTextColor(parseColor(message.content.buttons.get(0).textColor, Color.WHITE));
                GradientDrawable firstButtonShape = (GradientDrawable) firstButton.getBackground();
                firstButtonShape.setColor(parseColor(message.content.buttons.get(0).backgroundColor, Color.CYAN));
                firstButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handleButtonClick(1, message.content.buttons.get(0).url, message);
                    }
                });
        }
    }


    /**
     * Hides all the views inside Dialog
     */
    private void hideAllViews() {
        // Message text, arrows and counter are left as they are.
        headerTextView.setVisibility(View.GONE);
        subHeaderTextView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        firstButton.setVisibility(View.GONE);
        secondButton.setVisibility(View.GONE);
        thirdButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Content is delivered only while the hosting activity exists and is not finishing, so a
     * response that arrives after it is gone touches no views. A PyzeException from starting the
     * fetch is printed, and nothing is rendered.
     */
    private void fetchMessage(final Metadata metadata, final ContentCallback callback) {
        try {
            Pyze.fetchMessage(metadata.mid, metadata.cid, new InAppManager.MessageCallback() {
                @Override
                public void onMessage(InAppMessage messageContent) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        callback.onContent(messageContent);
                    }
                }
            });
        } catch (PyzeException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Check whether images are present in Image cache or not. If not present, downloads it and caches
     *
     * @param image Image Url
     */
    private void loadImage(String image) {
        // The key is the field index, not the URL. On a miss the image view is cleared and the
        // progress bar stays visible until onComplete for this index hides it. The download runs
        // without progress reporting.
        if (imageCache.getBitmap(String.valueOf(index)) != null) {
            progressBar.setVisibility(View.GONE);
            imageView.setImageBitmap(imageCache.getBitmap(String.valueOf(index)));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(null);
            imageDownloader.download(image, false, index);
        }
    }

    /**
     * Handles user click on button
     *
     * @param number           The index of button pressed
     * @param url              url associated with that button
     * @param inAppMessageData associated with the message
     */
    private void handleButtonClick(int number, String url, InAppMessage inAppMessageData) {
        // Builds a "cta" payload, acts on the button URL, and posts a "Reach out action taken"
        // event. It then hands an ActionEvent to Pyze even if building the JSON failed.
        String messageId = inAppMessageData.metadata.mid;
        String campaignId = inAppMessageData.metadata.cid;
        boolean success = false;
        // Pyze's stored context, not the activity, is used to build and send the event.
        Context pyzeContext = Pyze.getContext();
        try {
            JSONObject payload = new JSONObject();
            payload.put("cid", campaignId);
            payload.put("mid", messageId);
            payload.put("btnId", Integer.toString(number));
            // number is 1-based, so button 1 reads buttons[0].
            payload.put("btnName", inAppMessageData.content.buttons.get(number - 1).label);
            payload.put("action", "cta");
            if (!TextUtils.isEmpty(url)) {
                // A URL containing unique-id is cut to the text after its last slash and is not
                // opened. One containing wh=true loses its last 8 characters, the length of
                // "?wh=true" or "&wh=true" when it ends the URL, and goes to sendDeviceInfo. Any
                // other URL is opened. Only this last branch records a deeplink status and can
                // make success true; an empty URL leaves it false.
                if (url.contains("unique-id")) {
                    url = url.substring(url.lastIndexOf("/") + 1);
                } else if (url.contains("wh=true")) {
                    url = url.substring(0, url.length() - 8);
                    InAppManager.getInstance().sendDeviceInfo(getActivity(), url);
                } else {
                    success = UrlHelper.openUrl(getActivity(), url);

                    int status;
                    if (success) {
                        status = DeepLinkStatus.PyzeDeepLinkCallSuccessfull.ordinal();
                    } else {
                        status = DeepLinkStatus.PyzeDeepLinkCallFailed.ordinal();
                    }
                    // The status is sent as the enum ordinal in string form.
                    payload.put("deeplink", String.valueOf(status));
                }
            }

            JSONObject event = EventBuilder.create(pyzeContext,
                    "event").build(pyzeContext);
            event.put("event", "Reach out action taken");
            event.put("attributes", payload);

            // Final copy so the callback can log the URL as rewritten above.
            final String clickedUrl = url;

            EventSender.send(Pyze.getContext(), "n",
                    event, new EventSender.EventCallback() {
                        @Override
                        public void onResponse(ServiceResponse r) {
                            // On a response with no error, the current time is stored under
                            // n-msSince1970 in the Pyze preferences.
                            if (r != null && !r.hasError()) {
                                SharedPreferences.Editor prefEditor = Pyze.getPreferences(Pyze.getContext()).edit();
                                prefEditor.putLong("n-msSince1970",
                                        System.currentTimeMillis());
                                prefEditor.apply();
                                if (r.getStatusCode() > 0)
                                    Logger.debug("In app acknowledge success for " +
                                            "action: " + clickedUrl + " status code:" +
                                            r.getStatusCode());
                            } else {
                                Logger.error("Some problem occured. Please follow the setup instructions.");
                            }
                        }
                    }, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ActionEvent actionEvent = new ActionEvent();
        actionEvent.messageId = messageId;
        actionEvent.campaignId = campaignId;
        actionEvent.buttonIndex = number;
        actionEvent.title = inAppMessageData.title;
        // Carries the possibly rewritten url, not the raw button url.
        actionEvent.url = url;
        actionEvent.success = success;
        Pyze.sendActionEvent(actionEvent);

    }

    /**
     * Safe parsing of various View's color properties.
     *
     * @return The parsed color or the default color given.
     */
    private int parseColor(String raw, int defaultColor) {
        // Empty or null input, and anything Color.parseColor rejects, such as "#12", give
        // defaultColor. Forms like "#RRGGBB" and "#AARRGGBB" parse.
        if (TextUtils.isEmpty(raw)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(raw);
        } catch (IllegalArgumentException e) {
            Logger.error("Invalid color passed, assigning default color");
            return defaultColor;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated.
        outState.putInt("index", index);
    }
}
