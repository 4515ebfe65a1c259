/*
 * Lists the dates of a class for managing a schedule, one FormField per row. Each row shows start
 * and end times, day and month-year, booked versus total places, up to three participant avatars,
 * and markers for hidden or full dates. An options popup offers edit, delete, participant
 * management and a visibility toggle. Delete and visibility requests go through ScheduleApi with
 * this adapter as the callback; the menu handlers store the chosen date, position and row views in
 * fields, which the replies read in onResult or getJSON. Outcomes reach the OnDateActionListener
 * as a task string.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.FormField;
import com.app.model.Merchant;
import com.lormeDex.MyApp;
import com.biz.ScheduleApi;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callback interfaces so that ScheduleApi delete replies arrive in onResult and
 * visibility replies arrive in getJSON.
 */
@SuppressLint({"ParserError", "ParserError"})
public class ClassDateAdapter
        extends RecyclerView.Adapter
        implements ScheduleApi.Callback, HttpRequestTask.JsonCallback {

    // The task string says what happened: editDate, deleted, an empty string after opening
    // participant management, or the server's error message with position -1.
    public interface OnDateActionListener {
        void onDateResult(FormField date, int position, String task);
    }

    public boolean loading = false;
    // Recreated from the activity every time a row holder is built.
    LayoutInflater inflater;
    private ImageLoader imageLoader;
    private Activity activity;
    private ArrayList<FormField> dates = new ArrayList<>();
    private int itemLayoutId;
    private final OnDateActionListener listener;
    // The invisible-marker layout of the row whose visibility request is pending;
    // handleVisibilityResult shows or hides it.
    private LinearLayout visibilityLayout;
    // The popup's visibility entry for the pending request, retitled when the server confirms.
    private MenuItem visibilityMenuItem;
    // The date the last menu action targeted. A pending delete or visibility reply acts on it, so
    // a new action taken before that reply arrives redirects the reply.
    private FormField selectedDate;
    // The row index paired with selectedDate; onResult removes this index and the visibility
    // handlers rebind it.
    private int selectedPosition;

    public ClassDateAdapter(Activity activity, ArrayList<FormField> dates, int itemLayoutId, OnDateActionListener listener) {
        this.activity = activity;
        this.dates = dates;
        this.itemLayoutId = itemLayoutId;
        this.listener = listener;
        this.imageLoader = new ImageLoader(this.activity);
    }

    @Override
    public void getJSON(int requestCode, String value) {
        // Request code 73 is the visibility response; 0 is that request failing.
        if (requestCode == 73 || requestCode == 0) {
            try {
                JSONObject json = new JSONObject(value);
                handleVisibilityResult(json);
            } catch (JSONException e) {
                // A reply that does not parse as JSON flips the enabled flag back, undoing the
                // toggle the menu made before sending. It then hides the progress dialog and
                // rebinds the row.
                selectedDate.setEnabled(!selectedDate.isEnabled());
                ((MyApp) this.activity).hideProgressDialog();
                e.printStackTrace();
                notifyItemChanged(selectedPosition);
            }
        }
    }

    public void handleVisibilityResult(JSONObject result) {
        // Code "1" means the toggle was accepted, so the stored marker layout and menu title
        // follow the already-flipped flag. An enabled date hides the marker and offers set
        // invisible; a disabled date shows it and offers set visible. Any other code, or a reply
        // without a code, flips the flag back. Every path ends by rebinding the selected row from
        // the flag.
        try {
            if (result.getString("code").equals("1")) {
                if (selectedDate.isEnabled()) {
                    visibilityLayout.setVisibility(View.GONE);
                    visibilityMenuItem.setTitle(activity.getString(R.string.set_invisible));
                } else {
                    visibilityLayout.setVisibility(View.VISIBLE);
                    visibilityMenuItem.setTitle(activity.getString(R.string.set_visible));
                }
            } else {
                selectedDate.setEnabled(!selectedDate.isEnabled());
            }
            ((MyApp) this.activity).hideProgressDialog();

        } catch (JSONException e) {
            selectedDate.setEnabled(!selectedDate.isEnabled());
            e.printStackTrace();
            ((MyApp) this.activity).hideProgressDialog();
        }
        notifyItemChanged(selectedPosition);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns ClassDateViewHolder.
        bindItemViewHolder((ClassDateViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ClassDateViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(this.activity);
        View view = inflater.inflate(itemLayoutId, parent, false);

        return new ClassDateViewHolder(view);
    }

    public void bindItemViewHolder(ClassDateViewHolder holder, int position) {
        holder.bind(dates.get(position), listener, position);
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    @Override
    public void onResult(int requestCode, Object result) {
        // Request code 18 is the delete reply. The progress dialog is hidden before parsing, so it
        // closes even when parsing fails.
        if (requestCode == 18) {
            ((MyApp) activity).hideProgressDialog();
            try {
                JSONObject json = new JSONObject(result.toString());
                if (json.getString("result").equals("1")) {
                    // A full refresh rebinds every row, so the positions captured in each row's
                    // click handlers match the shifted indexes. For example, deleting row 2 of 5
                    // moves rows 3 and 4 to indexes 2 and 3, and they are rebound with those
                    // positions.
                    dates.remove(selectedPosition);
                    notifyDataSetChanged();
                    listener.onDateResult(this.selectedDate, 0, "deleted");
                }else {
                    // On failure the listener gets position -1, with the server's message as the
                    // task.
                    listener.onDateResult(this.selectedDate, -1, json.getString("message"));
                }
            } catch (JSONException e) {
                // A reply that is not JSON is only printed, and the listener is not called.
                e.printStackTrace();
            }
        }
    }

    class ClassDateViewHolder extends RecyclerView.ViewHolder {

        ImageView manageButton;

        TextView startTimeText;
        TextView endTimeText;
        TextView dayText;
        TextView monthYearText;
        TextView participantsText;
        TextView connectedText;
        ImageView optionsButton;
        ImageView customer1View;
        ImageView customer2View;
        ImageView customer3View;
        LinearLayout invisibleLayout;
        RelativeLayout fullWrapper;

        ClassDateViewHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView.findViewById(R.id.classDay);
            monthYearText = (TextView) itemView.findViewById(R.id.classMonthYear);
            startTimeText = (TextView) itemView.findViewById(R.id.startTime);
            endTimeText = (TextView) itemView.findViewById(R.id.endTime);
            participantsText = (TextView) itemView.findViewById(R.id.numberPerticipants);
            connectedText = (TextView) itemView.findViewById(R.id.conectedCustomers);
            invisibleLayout = (LinearLayout) itemView.findViewById(R.id.invisibleLayout);
            optionsButton = (ImageView) itemView.findViewById(R.id.textViewOptions);
            customer1View = (ImageView) itemView.findViewById(R.id.cust1);
            customer2View = (ImageView) itemView.findViewById(R.id.cust2);
            customer3View = (ImageView) itemView.findViewById(R.id.cust3);
            manageButton = (ImageView) itemView.findViewById(R.id.manageCustomers);
            fullWrapper = (RelativeLayout) itemView.findViewById(R.id.fullWrapper);
        }

        /**
         * Title, subtitle and help text must be numeric strings, because each is parsed with
         * Long.valueOf and a non-number throws NumberFormatException.
         */
        void bind(final FormField date, final OnDateActionListener listener, final int position) {
            //start date
            String startTdate = AppUtils.formatDate(Long.valueOf(date.getTitle()));
            //end date and time
            String endDate = AppUtils.formatDate(Long.valueOf(date.getSubtitle()));
            // The end date is shown only when it differs from the start date. For a same-day class
            // the empty string leaves a leading space that trim removes, so only the end time
            // appears.
            String endTime = AppUtils.formatTime(Long.valueOf(date.getSubtitle()));
            //set start time
            startTimeText.setText(AppUtils.formatTime(Long.valueOf(date.getTitle())));
            //Set end time
            endTimeText.setText(String.format("%s %s", startTdate.equals(endDate) ? "" : endDate, endTime).trim());
            // Everything before the first slash of the formatted date goes to dayText, and the
            // rest, later slashes kept, goes to monthYearText. A formatted date without a slash
            // has no second element and throws.
            String[] theDateArray = AppUtils.formatDate(Long.valueOf(date.getHelpText())).split("/", 2);
            dayText.setText(theDateArray[0]);
            monthYearText.setText(theDateArray[1]);
            // The sort order is shown as the booked count and max length as the remaining places,
            // so 3 and 7 read 3 out of 10 participants. A max length of 0 shows the full banner
            // below.
            int total = date.getSortOrder() + date.getMaxLength();
            participantsText.setText(String.format("%s %s %s %s", date.getSortOrder(), activity.getResources().getString(R.string.out_of), total, activity.getResources().getString(R.string.participants)));
            if (date.getMaxLength() == 0) {
                fullWrapper.setVisibility(View.VISIBLE);
            } else {
                fullWrapper.setVisibility(View.GONE);
            }

            // Opens CustomersDateFragment with a title and the serialized date under date_data,
            // then reports an empty task with this row's position.
            manageButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", activity.getResources().getString(R.string.manage_participants));
                            bundle.putSerializable("date_data", date);
                            ((MyApp) activity).openFragment("CustomersDateFragment", true, bundle, true);
                            listener.onDateResult(selectedDate, position, "");
                        }
                    });
            // Disabled dates show the invisible marker; both branches run, so a recycled row drops
            // the previous date's state.
            if ((date.isEnabled())) {
                invisibleLayout.setVisibility(View.GONE);
            } else {
                invisibleLayout.setVisibility(View.VISIBLE);
            }

            AppUtils.tintImage(optionsButton, ContextCompat.getColor(activity, R.color.adminBlueDark));
            optionsButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            final PopupMenu popup = new PopupMenu(activity, optionsButton, Gravity.END);
                            popup.inflate(R.menu.class_date_actions);

                            // Menu item index 3 is the visibility entry, titled with the action it
                            // would take: set invisible for an enabled date, set visible for a
                            // disabled one.
                            if ((date.isEnabled())) {
                                popup.getMenu().getItem(3).setTitle(activity.getResources().getString(R.string.set_invisible));
                            } else {
                                popup.getMenu().getItem(3).setTitle(activity.getResources().getString(R.string.set_visible));
                            }

                            popup.setOnMenuItemClickListener(
                                    new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item)
                                        {
                                            switch (item.getItemId()) {
                                                case R.id.menuEdit: {
                                                    // Editing is left to the listener, which gets the
                                                    // date and row position with the task editDate.
                                                    selectedDate = date;
                                                    listener.onDateResult(selectedDate, position, "editDate");
                                                    break;
                                                }
                                                case R.id.menuDelete: {
                                                    selectedDate = date;
                                                    selectedPosition= position;
                                                    // Dates with participants get a warning about them
                                                    // before deletion, and others get a plain
                                                    // confirmation. Either confirmation sends deleteDate
                                                    // with the date's key, and the reply comes to
                                                    // onResult with code 18.
                                                    if (selectedDate.getOptions().size() > 0) {
                                                        new AlertDialog.Builder(activity)
                                                                .setTitle(activity.getResources().getString(R.string.delete_class))
                                                                .setMessage(activity.getResources().getString(R.string.delete_date_with_participants))
                                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // Set again at confirm time, because another menu
                                                                        // action taken while the dialog was open may have
                                                                        // replaced the shared selection that onResult uses.
                                                                        selectedDate = date;
                                                                        selectedPosition = position;
                                                                        ((MyApp) activity).showProgressDialog("");
                                                                        // Each request gets a new ScheduleApi with this
                                                                        // adapter as its callback.
                                                                        ScheduleApi scheduleApi = new ScheduleApi(activity, ClassDateAdapter.this);
                                                                        scheduleApi.deleteDate(date.getKey());
                                                                    }
                                                                })
                                                                .setNegativeButton(android.R.string.no, null).show();
                                                    }else {
                                                        new AlertDialog.Builder(activity)
                                                                .setTitle(activity.getResources().getString(R.string.delete_date))
                                                                .setMessage(activity.getResources().getString(R.string.confirm_delete_date))
                                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        ((MyApp) activity).showProgressDialog("");
                                                                        ScheduleApi scheduleApi = new ScheduleApi(activity, ClassDateAdapter.this);
                                                                        scheduleApi.deleteDate(date.getKey());
                                                                    }
                                                                })
                                                                .setNegativeButton(android.R.string.no, null).show();

                                                    }

                                                    break;
                                                }
                                                case R.id.menuConnect: {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("title", activity.getResources().getString(R.string.manage_participants));
                                                    bundle.putSerializable("date_data", date);
                                                    ((MyApp) activity).openFragment("CustomersDateFragment", true, bundle, true);
                                                    // Same flow as the manage button: opens participant
                                                    // management and reports an empty task.
                                                    listener.onDateResult(selectedDate, position, "");
                                                    break;
                                                }
                                                case R.id.menuSetVisiblty: {
                                                    // Dates with participants cannot be hidden and only
                                                    // get an error toast.
                                                    if (date.getOptions().size() > 0) {
                                                        AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.cant_hide_class_date_with_participants), "error");
                                                    }else {
                                                        // The flag is flipped before the request so the
                                                        // reply handlers can keep it or flip it back. The
                                                        // row's marker layout, menu item, date and position
                                                        // are stored for those handlers.
                                                        date.setEnabled(!date.isEnabled());
                                                        visibilityLayout = invisibleLayout;
                                                        visibilityMenuItem = popup.getMenu().getItem(3);
                                                        selectedDate = date;
                                                        selectedPosition = position;
                                                        ((MyApp) activity).showProgressDialog("");
                                                        // Sent with the already-flipped date and the
                                                        // business id; the reply arrives in getJSON.
                                                        ScheduleApi.setDateVisible(ClassDateAdapter.this, date, ((MyApp) activity).appSettings.getBizId());
                                                    }

                                                    break;
                                                }

                                            }
                                            return false;
                                        }
                                    });
                            popup.show();
                        }
                    });

            // Each of the three avatar slots loads the participant at that index, using the
            // participant's town value as the image source. An empty town, a missing index or any
            // other failure shows the default avatar. A date with two participants therefore fills
            // two images and puts the default avatar in the third.
            try {
                if (!((Merchant) date.getOptions().get(0)).getTown().isEmpty()) {
                    imageLoader.loadImage(((Merchant) date.getOptions().get(0)).getTown(), activity, customer1View, String.format("bizImages/%s", ((MyApp) activity).appSettings.getBizId()), 100, 100, false);
                } else {
                    imageLoader.loadDrawable(customer1View, R.drawable.avatar, 100, 100);
                }
            } catch (Exception ex) {
                imageLoader.loadDrawable(customer1View, R.drawable.avatar, 100, 100);
            }
            try {
                if (!((Merchant) date.getOptions().get(1)).getTown().isEmpty()) {
                    imageLoader.loadImage(((Merchant) date.getOptions().get(1)).getTown(), activity, customer2View, String.format("bizImages/%s", ((MyApp) activity).appSettings.getBizId()), 100, 100, false);
                } else {
                    imageLoader.loadDrawable(customer2View, R.drawable.avatar, 100, 100);
                }
            } catch (Exception ex) {
                imageLoader.loadDrawable(customer2View, R.drawable.avatar, 100, 100);
            }
            try {
                if (!((Merchant) date.getOptions().get(2)).getTown().isEmpty()) {
                    imageLoader.loadImage(((Merchant) date.getOptions().get(2)).getTown(), activity, customer3View, String.format("bizImages/%s", ((MyApp) activity).appSettings.getBizId()), 100, 100, false);
                } else {
                    imageLoader.loadDrawable(customer3View, R.drawable.avatar, 100, 100);
                }
            } catch (Exception ex) {
                imageLoader.loadDrawable(customer3View, R.drawable.avatar, 100, 100);
            }

            // The connected count is the full number of participants, not capped at the three
            // avatars shown.
            connectedText.setText(String.valueOf(date.getOptions().size()));

        }
    }
}
