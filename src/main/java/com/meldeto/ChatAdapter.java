/*
 * Feeds a ListView with chat messages stored as Booking objects whose fields carry the chat data.
 * A startDate of "1" marks a member message, endDate holds the text, reason the timestamp, and
 * title and description the avatar data. A first row whose order number is -99 becomes a load-more
 * button; tapping it raises ChatManager's message limit by 20, replaces the list with a fresh load
 * and redraws. Other rows pick the member or user layout, then fill text, time and avatar with
 * colors from the session color scheme.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.Booking;
import com.biz.ChatManager;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

@SuppressLint({"ParserError", "ParserError"})
public class ChatAdapter
        extends BaseAdapter {
    // Static, so every ChatAdapter shares one inflater, which each constructor call reassigns.
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    public boolean isBusy = false;
    View currentView;
    private Activity activity;
    // Starts as the list passed to the constructor and is swapped for ChatManager's reloaded list
    // on each load-more tap.
    ArrayList<Booking> messages = new ArrayList<>();

    private String chatId;

    public ChatAdapter(Activity activity, ArrayList<Booking> data, String chatId) {
        this.activity = activity;
        this.messages = data;
        this.chatId = chatId;

        inflater = (LayoutInflater) this.activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(this.activity);
    }

    public int getCount() {
        return this.messages.size();
    }

    public Object getItem(int position) {
        // Returns the boxed position rather than the Booking, so callers must index messages
        // themselves.
        return Integer.valueOf(position);
    }

    public long getItemId(int position) {
        return position;
    }

    // Both branches below assign a freshly inflated view here, so the returned row is always newly
    // built.
    public View getView(final int position, View convertView, ViewGroup parent) {
        this.currentView = convertView;
        // an order number of -99 on the first row marks the "load more" entry
        if ((position == 0)  && (messages.get(position).getOrderNumber() == -99)){
            this.currentView = inflater.inflate(R.layout.loadmore, null);
            TextView txtloadMore = (TextView) currentView.findViewById(R.id.txtLoadMore);
            txtloadMore.setText(activity.getResources().getString(R.string.menu_label_110));
            txtloadMore.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
            // Setting the rounded resource first lets the next statement cast the background to
            // GradientDrawable and fill it with the secondary color.
            txtloadMore.setBackgroundResource(R.drawable.rounded);
            ((GradientDrawable) txtloadMore.getBackground()).setColor(Color.parseColor(AppState.Session.ColorScheme.getSecondaryColor()));
            currentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap widens the window by 20, for example from 20 to 40. The marker row
                    // goes back at index 0 only while totalChatCount still exceeds the new limit,
                    // so with 55 messages a limit of 40 keeps it and a limit of 60 drops it.
                    ChatManager.defaultChatLimit= ChatManager.defaultChatLimit+20;
                    // The marker's title is read before messages is replaced and is passed as the
                    // second argument of the reload.
                    messages = ChatManager.loadChatMessages(chatId, messages.get(position).getTitle());
                    Booking emptyMessage = ChatManager.emptyMessage(messages.get(position).getTitle());
                    if(ChatManager.totalChatCount>ChatManager.defaultChatLimit){messages.add(0, emptyMessage);}
                    ChatAdapter.this.notifyDataSetChanged();
                }
            });
        }else {
            // Member messages use chat_member and all others use chat_user.
            if (messages.get(position).getStartDate().equals("1")) {// isMember
                this.currentView = inflater.inflate(R.layout.chat_member, null);
            } else {
                this.currentView = inflater.inflate(R.layout.chat_user, null);
            }
            ChatViewHolder holder = new ChatViewHolder();

            // A lookup returns null if the layout lacks that view; the checks below then skip the
            // text, time or avatar.
            holder.frameLayout = (LinearLayout) this.currentView.findViewById(R.id.frameButton);
            // date
            holder.timeText = (TextView) this.currentView.findViewById(R.id.txtTime);
            // message
            holder.messageText = (TextView) this.currentView.findViewById(R.id.txtMess);
            // photo
            holder.avatarView = (ImageView) this.currentView.findViewById(R.id.imgButton);

            holder.position = position;

            if ((holder.messageText != null) && (this.messages.get(position).getEndDate() != null)) {
                // After trimming, each backslash-escaped quote is unescaped, so it\'s becomes it's
                // and \"hi\" becomes "hi".
                String theMessage = messages.get(position).getEndDate().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                holder.messageText.setText(theMessage);

                // "1" marks a message from a member, anything else a message from a user
                if (this.messages.get(position).getStartDate().equals("1")) {

                    holder.messageText.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor())));
                    // SRC_IN keeps the bubble drawable's shape and replaces its color with the
                    // member bubble color; member text uses the contrast of the primary color.
                    holder.frameLayout.getBackground().setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getMemberBubbleColor()), PorterDuff.Mode.SRC_IN);
                } else {
                    holder.messageText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getSecondaryColor()));
                    holder.frameLayout.getBackground().setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getUserBubbleColor()), PorterDuff.Mode.SRC_IN);
                }
                // Registering the text view lets a long press open the activity's context menu for
                // the message.
                activity.registerForContextMenu(holder.messageText);
            }
            if ((holder.timeText != null) && (this.messages.get(position).getReason() != null)) {
                String theDate = messages.get(position).getReason().trim();
                if (!AppUtils.isNullOrEmpty(theDate)) {
                    // Shown as the formatted date and time joined by a space; a value that is
                    // empty after trimming leaves the layout's default text.
                    holder.timeText.setText(String.format("%s %s", AppUtils.formatDate(theDate), AppUtils.formatTime(theDate)));
                }
                if (this.messages.get(position).getStartDate().equals("1")) {
                    holder.timeText.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor(), true)));
                } else {
                    holder.timeText.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getSecondaryColor()));
                }
            }
            if (holder.avatarView != null) {
                // Member rows show the app icon from a URL built from a base setting, /icon/ and
                // the icon name. User rows load the image named by description under the theme URL
                // and business id, but only when title is non-empty. Failures are printed and the
                // layout's avatar stays.
                if (messages.get(position).getStartDate().equals("1")) {
                    try {
                        imageLoader.loadImageWithPlaceholder(AppUtils.resolveImageUrl(String.format("%s/icon/%s", AppUtils.getSetting("paptapUrl", activity), AppState.Session.appSettings.getIconName()), AppState.Session.appSettings.getIconName()), activity, holder.avatarView, String.format("customers/%s", AppState.Session.appSettings.getBizId()), 30, 30, R.drawable.avatar);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (!messages.get(position).getTitle().isEmpty()) {
                    try {
                        imageLoader.loadImageWithPlaceholder(AppUtils.resolveImageUrl(String.format("%s/%s/%s", AppUtils.getSetting("themeUrl", activity), AppState.Session.appSettings.getBizId(), messages.get(position).getDescription()), messages.get(position).getDescription()), activity, holder.avatarView, String.format("customers/%s", AppState.Session.appSettings.getBizId()), 30, 30, R.drawable.avatar);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return this.currentView;
    }

    // A plain container whose fields are filled on each getView call; it is not stored on the row
    // view.
    public static class ChatViewHolder {
        public LinearLayout frameLayout;
        public int position;
        public TextView messageText;
        public TextView timeText;
        public ImageView avatarView;
    }
}
