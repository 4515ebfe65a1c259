/*
 * Lists Form objects as class rows in a RecyclerView, each with title, duration, banner text,
 * description, picture, a visibility marker and a grid of dates. The options popup toggles
 * visibility or deletes the class through ScheduleApi with this adapter as the callback. The click
 * handler saves the form, position, marker layout and first menu item in pending fields, and
 * onResult uses them once the reply arrives to update the list and views. The listener receives
 * row taps with their position, and -1 or -2 for delete success or a refused request.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormeDex.MyApp;
import com.app.model.AppState;
import com.app.model.Form;
import com.app.model.FormField;
import com.biz.ScheduleApi;
import com.jess.ui.TwoWayGridView;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"ParserError", "ParserError"})
public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ClassViewHolder>  implements ScheduleApi.Callback {

    // Cast to MyApp for the progress dialog, so it must be a MyApp instance.
    private Activity activity;
    // Holds the caller's list object after construction, so removals in onResult change that list
    // too.
    private ArrayList<Form> classes = new ArrayList<>();
    private int layoutId;
    private final ClassActionListener listener;
    public boolean loading = false;
    private ImageLoader imageLoader;
    // Refreshed on every inflateHolder call.
    LayoutInflater inflater;
    private Form pendingClass;
    private int pendingPosition;
    // The popup's first item, retitled in onResult after a visibility change.
    private MenuItem pendingMenuItem;
    private LinearLayout pendingLayout;


    public ClassAdapter(Activity activity, ArrayList<Form> classes, int layoutId, ClassActionListener listener) {
        this.activity = activity;
        this.classes = classes;
        this.layoutId = layoutId;
        this.listener = listener;
        this.imageLoader = new ImageLoader(this.activity);
    }


    // viewType is not used; every row inflates layoutId without attaching it, since RecyclerView
    // attaches rows itself.
    public ClassViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflate the layout for each list item
        inflater =  LayoutInflater.from(activity);
        View v = inflater.inflate(layoutId, parent, false);
        return new ClassViewHolder(v);
    }

    public void bindHolder(ClassViewHolder holder, int position) {
        holder.bind(classes.get(position), listener, position);
    }

    @Override
    public int getItemCount() {
        return classes.size();
    }



    // Handled replies hide the progress dialog, then parse obj.toString() as JSON and check its
    // "result" field; a JSONException is only printed and the listener is not called.
    @Override
    public void onResult(int callbackCode, Object obj) {
        switch ( callbackCode ) {
            // delete class request
            case 15:
                ((MyApp) activity).hideProgressDialog();
                try {
                    JSONObject o = new JSONObject(obj.toString());
                    String result = o.getString("result");
                    if (result.equals("1")) {
                        // Removes by the stored position and rebinds all rows so the positions
                        // captured in their handlers shift along.
                        classes.remove(pendingPosition);
                        notifyDataSetChanged();
                        listener.onResult(pendingClass, -1, "");
                    } else {
                        listener.onResult(pendingClass, -2, o.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // visibility change request
            case 16:
                ((MyApp) activity).hideProgressDialog();
                try {
                    JSONObject o = new JSONObject(obj.toString());
                    String result = o.getString("result");
                    if (result.equals("1")) {
                        // Flips the locked flag of the list entry at the stored position; locked
                        // rows hide the invisible marker and retitle the menu item with
                        // set_invisible, unlocked rows show it with set_visible.
                        classes.get(pendingPosition).setLocked(!classes.get(pendingPosition).isLocked());
                        if (classes.get(pendingPosition).isLocked()) {
                            pendingLayout.setVisibility(View.GONE);
                            pendingMenuItem.setTitle(activity.getResources().getString(R.string.set_invisible));
                        } else {
                            pendingLayout.setVisibility(View.VISIBLE);
                            pendingMenuItem.setTitle(activity.getResources().getString(R.string.set_visible));
                        }
                        // Rebinding resets each row's marker from isLocked, matching what was just
                        // set.
                        notifyDataSetChanged();
                    } else {
                        listener.onResult(pendingClass, -2, o.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    class ClassViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView durationText;
        TextView withText;
        TextView descriptionText;
        TextView noDatesText;
        ImageView employeePic;
        ImageView optionsButton;
        ImageView invisibleIcon;
        ImageView pencilIcon;
        LinearLayout employeeBorder;
        LinearLayout invisibleLayout;
        LinearLayout datesWrapper;
        TwoWayGridView datesGrid;

        ClassViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.className);
            durationText = (TextView) v.findViewById(R.id.durationText);
            withText = (TextView) v.findViewById(R.id.withText);
            descriptionText = (TextView) v.findViewById(R.id.classDescription);
            noDatesText = (TextView) v.findViewById(R.id.noDates);
            employeePic = (ImageView) v.findViewById(R.id.employeePic);
            optionsButton = (ImageView) v.findViewById(R.id.textViewOptions);
            invisibleIcon = (ImageView) v.findViewById(R.id.invisibleIcon);
            employeeBorder = (LinearLayout) v.findViewById(R.id.employeBorder);
            invisibleLayout = (LinearLayout) v.findViewById(R.id.invisibleLayout);
            datesWrapper = (LinearLayout) v.findViewById(R.id.datesWrapper);
            datesGrid = (TwoWayGridView) v.findViewById(R.id.gridviewDates);
            pencilIcon = (ImageView) v.findViewById(R.id.ic_pencil);


        }

        /**
         * Fills the row from the form and installs the tap, options and date grid handling for
         * this position.
         */
        void bind(final Form form, final ClassActionListener listener, final int position) {

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onResult(form, position, "");
                }
            });

            nameText.setText(form.getTitle());
            // startTime must split on ':' into at least three parts or indexing throws; a part
            // equal to exactly "0" is left out, so "1:30:0" gives the first two parts each
            // followed by its label, while "00" would still be shown.
            String [] startTimeArray = form.getStartTime().split(":");
            String durationString = String.format("%s%s%s",
                    (startTimeArray[0].equals("0")?"":String.format("%s %s ", startTimeArray[0], activity.getResources().getString(R.string.menu_label_381))),
                    (startTimeArray[1].equals("0")?"":String.format("%s %s ", startTimeArray[1], activity.getResources().getString(R.string.menu_label_446))),
                    (startTimeArray[2].equals("0")?"":String.format("%s %s", startTimeArray[2], activity.getResources().getString(R.string.menu_label_447))));

            durationText.setText(durationString);
            String banner = form.getBanner();
            withText.setText(banner);
            descriptionText.setText(form.getDescription());
            // A non-empty caption is loaded as an image from bizImages/<bizId> at 100 by 100, an
            // empty one shows the avatar; any exception, including from a null caption, is caught
            // and logged only when it has a message.
            try {
                if (!form.getCaption().isEmpty()) {
                    imageLoader.loadImage(form.getCaption(), activity, employeePic, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 100, 100, false);
                } else {
                    employeePic.setImageResource(R.drawable.avatar);
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    Log.e("error", ex.getMessage());
                }
            }

            AppUtils.tintImage(invisibleIcon, ContextCompat.getColor(activity, R.color.adminPink));
            // Locked forms hide the invisible marker; others show it.
            if (form.isLocked()) {
                invisibleLayout.setVisibility(View.GONE);
            } else {
                invisibleLayout.setVisibility(View.VISIBLE);
            }

            optionsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, optionsButton, Gravity.END);
                    popup.inflate(R.menu.class_actions);

                    // Item 0 of class_actions is treated as the visibility entry, both here and
                    // when it is saved as pendingMenuItem.
                    if (form.isLocked()) {
                        popup.getMenu().getItem(0).setTitle(activity.getResources().getString(R.string.set_invisible));
                    } else {
                        popup.getMenu().getItem(0).setTitle(activity.getResources().getString(R.string.set_visible));
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.menuVisible:
                                    pendingClass = form;
                                    pendingPosition = position;
                                    pendingLayout = invisibleLayout;
                                    pendingMenuItem = popup.getMenu().getItem(0);
                                    ((MyApp) activity).showProgressDialog("");
                                    ScheduleApi scheduleApi = new ScheduleApi(activity, ClassAdapter.this);
                                    // Sends "0" for a locked form and "1" otherwise, identifying
                                    // the class by its parent id.
                                    scheduleApi.hideClass(form.getParentId(), form.isLocked() ? "0" : "1");
                                    break;

                                case R.id.menuDelete:
                                    // Sums the sort order of every field; a positive total picks
                                    // the dialog warning about participants, e.g. fields with 0
                                    // and 2 give 2, while no fields or all zeros give the plain
                                    // confirmation.
                                    int rVal = 0;

                                    for (FormField ff : form.getFields()) {
                                        rVal += ff.getSortOrder();
                                    }

                                    if (rVal > 0) {
                                        new AlertDialog.Builder(activity)
                                                .setTitle(activity.getResources().getString(R.string.delete_class))
                                                .setMessage(activity.getResources().getString(R.string.delete_class_with_participants))
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Both dialogs send the same delete request; they
                                                        // differ only in the message shown.
                                                        pendingClass = form;
                                                        pendingPosition = position;
                                                        ((MyApp) activity).showProgressDialog("");
                                                        ScheduleApi scheduleApi = new ScheduleApi(activity, ClassAdapter.this);
                                                        scheduleApi.deleteClass(form.getParentId());
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.no, null).show();
                                    } else {
                                        new AlertDialog.Builder(activity)
                                                .setTitle(activity.getResources().getString(R.string.delete_class))
                                                .setMessage(activity.getResources().getString(R.string.confirm_delete_class))
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        pendingClass = form;
                                                        pendingPosition = position;
                                                        ((MyApp) activity).showProgressDialog("");
                                                        ScheduleApi scheduleApi = new ScheduleApi(activity, ClassAdapter.this);
                                                        scheduleApi.deleteClass(form.getParentId());
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.no, null).show();
                                    }
                                    break;
                            }
                            return false;
                        }
                    });

                    popup.show();
                }
            });

            // A new date adapter is built on every bind from the form's fields and its
            // items-per-page value.
            DateSummaryAdapter formFieldsAdapter = new DateSummaryAdapter(activity, form.getFields(), R.layout.admin_class_date, form.getItemsPerPage());
            datesGrid.setAdapter(formFieldsAdapter);

            // The no-dates text appears only when the form has no fields.
            if (form.getFields().size() > 0) {
                noDatesText.setVisibility(View.GONE);
            } else {
                noDatesText.setVisibility(View.VISIBLE);
            }

            AppUtils.tintImage(pencilIcon,ContextCompat.getColor(activity, R.color.adminBlueDark));
        }
    }

    @Override
    public void onBindViewHolder(ClassViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public ClassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }


    /**
     * Receives row clicks and the results of delete and visibility requests
     */
    public interface ClassActionListener {
        /**
         * pos is the row index on a tap, -1 after a successful delete and -2 with the server's
         * message when a request is refused.
         */
        public void onResult(Form form, int pos, String msg);
    }
}
