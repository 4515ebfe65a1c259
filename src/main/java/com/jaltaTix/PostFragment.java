/*
 * Shows one social-network post, passed as a string map under the "post_data" argument.
 * onCreateView reads the map, hides the top bar and calls populateViews. That method fills the
 * header, body text, link, timestamp, author icon and counters, adds an image, an inline player or
 * a YouTube launch for photo and video posts, then dismisses the host's progress indicator.
 * Lifecycle hooks switch the host between back and list mode, pause the web views and restore the
 * top bar.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PostFragment extends BaseFragment {

    /**
     * Holds the post's string fields. populateViews calls methods on most values without null
     * checks, so each key it reads for this post's network and type must be present.
     */
    HashMap<String, String> postData;
    /**
     * Created before populateViews so the video branch can set its flag and attach it to the
     * WebView.
     */
    LinkWebViewClient webClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.layout_social_post, container, false);
        this.rootView = rootView;
        this.activity = (Activity)this.rootView.getContext();
        this.inflater = inflater;

        // Must exist before populateViews, which loads the icon, photo and rating image through
        // it.
        this.imageLoader = new ImageLoader(this.activity);
        this.readArguments();

        // This is an unchecked cast. The argument must be a serialized HashMap<String, String>,
        // and a missing key leaves postData null, so populateViews fails.
        postData = (HashMap<String, String>) this.getArguments().getSerializable("post_data");

        setBackdropTheme(false);
        // Hidden while the post is shown and reopened in onPause.
        closeTopBar();

        webClient = new LinkWebViewClient();

        populateViews();

        return rootView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void populateViews() {
        String type = postData.get("type");

        ImageView bigImage = (ImageView)rootView.findViewById(R.id.postBigImage);
        TextView bigHeader = (TextView)rootView.findViewById(R.id.postBigHeader);
        webView = (WebView) rootView.findViewById(R.id.webViewPost);
        // Both media views start hidden and empty, so only the photo or video branch below can
        // reveal them.
        webView.setVisibility(View.GONE);
        bigImage.setVisibility(View.GONE);
        bigImage.setImageDrawable(null);
        String value = "";
        // Caption, description and message are appended in that order, with blanks skipped and
        // <br> between parts. For example, caption "Hi", an empty description and message "Bye"
        // give "Hi<br>Bye".
        value = postData.get("caption").trim().equals("") ? value : String.format("%s%s", value, postData.get("caption").trim());
        value = postData.get("description").trim().equals("") ? value : String.format("%s%s%s", value, value.equals("") ? "" : "<br>", postData.get("description").trim());
        value = postData.get("message").trim().equals("") ? value : String.format("%s%s%s", value, value.equals("") ? "" : "<br>", postData.get("message").trim());
        if (Build.VERSION.SDK_INT >= 24) {
            // The regexes turn backslash-escaped quotes back into plain quotes, so It\'s renders
            // as It's. The flags overload of fromHtml exists from API 24.
            bigHeader.setText(Html.fromHtml(value.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""), Html.FROM_HTML_MODE_LEGACY));
        } else {
            bigHeader.setText(Html.fromHtml(value.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        }
        // Color.parseColor throws IllegalArgumentException if the scheme's text color string
        // cannot be parsed.
        bigHeader.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        String headercaption = postData.get("name");
        headercaption = headercaption.trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

        // A story that is not exactly empty replaces the name. It is tested before trimming, so a
        // whitespace-only story yields an empty header.
        headercaption = postData.get("story").equals("") ? headercaption : String.format("%s", postData.get("story").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));

        TextView header = (TextView) rootView.findViewById(R.id.postHeader);
        header.setText(headercaption);
        header.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        TextView link = (TextView) rootView.findViewById(R.id.postLink);

        // The link row appears for link posts, and for Twitter or Yelp posts with a non-empty
        // link. Otherwise it is cleared and hidden.
        if (postData.get("type").trim().equals("link") || (postData.get("link").trim().equals("")==false && (postData.get("network").equals("twitter") || postData.get("network").equals("yelp")))) {
            link.setText(postData.get("link").trim());
            link.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setTag(postData.get("link").trim());
            link.setVisibility(View.VISIBLE);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    String link = v.getTag().toString();

                    if(link!=null)
                    {
                        String url = (link.startsWith("http://")==false && link.startsWith("https://")==false) ? String.format("http://%s",link) : link;

                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(myIntent);
                    }
                }
            });
        } else {
            link.setText("");
            link.setVisibility(View.GONE);
        }

        LinearLayout vSaparetor2 = (LinearLayout) rootView.findViewById(R.id.vSaparetor2);
        LinearLayout vSaparetor1 = (LinearLayout) rootView.findViewById(R.id.vSaparetor1);
        vSaparetor2.setBackgroundColor( AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        vSaparetor1.setBackgroundColor( AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));


        TextView time = (TextView) rootView.findViewById(R.id.postTime);
        time.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        // created_time is in Unix seconds and is scaled to milliseconds for getTimeAgo against
        // now, so 1,700,000,000 becomes 1,700,000,000,000. A non-numeric value throws
        // NumberFormatException, and an empty one leaves the view as laid out.
        if(postData.get("created_time").equals("")==false)
            time.setText(AppUtils.getTimeAgo(Long.valueOf(Long.valueOf((String)postData.get("created_time")) * 1000L),Long.valueOf(new Date().getTime())));

        ImageView postIcon = (ImageView) rootView.findViewById(R.id.postIcon);
        // When fromid is non-empty, Facebook posts load the Graph API profile picture for that id,
        // and every other network uses fromid itself as the image URL.
        if (postData.get("fromid").trim().equals("") == false ) {


            switch (postData.get("network")) {

                case "facebook":
                {
                    imageLoader.loadImage(String.format("https://graph.facebook.com/%s/picture", postData.get("fromid")), this.activity, postIcon, 26, 26);
                }
                break;
                default:
                {
                    imageLoader.loadImage(postData.get("fromid"), this.activity, postIcon, 26, 26);
                }

            }



        }
        TextView fbLikes = (TextView) rootView.findViewById(R.id.fbLikes);
        fbLikes.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        TextView tweetLikes = (TextView) rootView.findViewById(R.id.tweetLikes);
        tweetLikes.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));

        // Twitter shows the retweet counter and hides the like counter, using the accent color
        // when selfTweet or selfLike is "yes". The instagram, facebook, yelp and googleplus cases
        // write the likes count, and yelp also shows its rating image. Other networks change
        // neither counter's text.
        switch (postData.get("network"))
        {
            case "twitter" :
            {
                tweetLikes.setVisibility(View.VISIBLE);
                int color = AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor());
                color = postData.get("selfTweet").equals("yes") ? Color.parseColor(AppState.Session.ColorScheme.getAccentColor()) : color;
                int color_like = AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor());
                color_like = postData.get("selfLike").equals("yes") ? Color.parseColor(AppState.Session.ColorScheme.getAccentColor()) : color_like;
                fbLikes.setVisibility(View.GONE);
                fbLikes.setText(String.format("%s Likes",postData.get("likesCount")));
                fbLikes.setTextColor(color_like);

                tweetLikes.setText(String.format("%s Retweets ", postData.get("tweetCount")));
                tweetLikes.setTextColor(color);
            }
            break;
            case "instagram":
            {
                fbLikes.setText(String.format("%s Likes",postData.get("likesCount")));
            }
            break;
            case "facebook":
            {
                fbLikes.setText(String.format("%s Likes",postData.get("likesCount")));
            }
            break;
            case "yelp":
            {
                ImageView yelpLike = (ImageView) rootView.findViewById(R.id.yelpLikeImg);
                yelpLike.setVisibility(View.VISIBLE);
                imageLoader.loadImage(postData.get("rateimg"), this.activity, yelpLike, 166, 30);
                fbLikes.setText(String.format("%s Likes",postData.get("likesCount")));
            }
            break;
            case "googleplus":
            {
                fbLikes.setText(String.format("%s Likes",postData.get("likesCount")));
            }
            break;
        }

        // Only photo and video posts add media; any other type leaves both media views hidden.
        switch (type) {
            case "photo":
            {

                if(postData.get("mediaUrlString").trim().equals("")==false)
                {
                    bigImage.setVisibility(View.VISIBLE);
                    imageLoader.loadImage(postData.get("mediaUrlString").trim(), this.activity, bigImage);
                }


            } break;

            case "video":
            {
                // Video is handled only for added_video status with a non-empty videoSource.
                // Anything else leaves the WebView hidden.
                if(postData.get("status_type").trim().equals("added_video"))
                {
                    if(postData.get("videoSource").trim().equals("")==false)
                    {
                        // Setup runs before the YouTube check, so the WebView is shown and
                        // configured on both paths.
                        webView.setVisibility(View.VISIBLE);
                        WebChromeClient chromeClient = new WebChromeClient();
                        webView.setWebChromeClient(chromeClient);
                        webClient.playVideo = true;
                        webView.setWebViewClient(webClient);

                        WebSettings webSettings = webView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

                        // For YouTube sources, the extracted id is first sent to a vnd.youtube:
                        // intent that an installed app may handle.
                        if(postData.get("videoSource").toLowerCase().contains("youtube"))
                        {

                            String fileUrl = AppUtils.extractYoutubeId(postData.get("videoSource").trim());
                            try {

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+fileUrl));


                                PackageManager packageManager = activity.getPackageManager();
                                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                                // no app handles the YouTube scheme, so open the video page instead
                                if(list.size() == 0)
                                {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v="+fileUrl));
                                }
                                else
                                {
                                    intent.putExtra("VIDEO_ID", fileUrl);
                                }
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                // Any exception while resolving or starting either intent shows an
                                // error toast instead of propagating.
                                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.menu_label_77), "error", 0, true);
                            }
                            // Leaves the switch, so the inline HTML player below is never loaded
                            // for YouTube sources.
                            break;



                        }

                        // Other sources play in an autoplaying HTML5 video tag. %% yields a
                        // literal % after formatting, and htmlEncode keeps quotes in the URL from
                        // breaking the src attribute.
                        String video = String.format("<body style=\"background-color: #000000;\">" +
                                        "<video controls autoplay name=\"media\" style=\"width:100%%; background-color: #000000;\">" +
                                        "<source src=\"%s\" type=\"video/mp4\">" +
                                        "</video>" +
                                        "</body>",
                                TextUtils.htmlEncode(postData.get("videoSource").trim()));
                        webView.loadDataWithBaseURL(null, video, "text/html", "UTF-8", null);


                        break;
                    }

                    break;
                }

                break;
            }
        }
        ((BizActivity)getActivity()).dismissProgress();
    }

    @Override
    public void onDetach() {
        // Restores the host's list mode when the post view goes away, undoing the back mode set in
        // onResume.
        showListMode();

        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, not just at creation, so back mode returns after the fragment
        // comes back to the front.
        showBackMode();

    }

    @Override
    public void onPause() {
        // Each web view that exists is paused, so playback and scripts stop while the fragment is
        // not in front.
        if (this.webView != null) {

            this.webView.onPause();
        }
        if (this.secondWebView != null) {

            this.secondWebView.onPause();
        }
        // Reopens the top bar that was hidden in onCreateView.
        openTopBar();
        super.onPause();
    }


}
