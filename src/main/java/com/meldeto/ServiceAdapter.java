/*
 * Lists WidgetSettings records as service rows. isShowAvatar is shown as an active or inactive
 * state, title as the name, greeting as the description, and getPosition is the id sent to
 * ScheduleApi. Tapping a row's content reports it to the listener. The options popup opens edit
 * and connect fragments through MyApp, or deletes the service after a confirmation. The active
 * icon requests the opposite status. Each delete or status request first stores its target in
 * adapter fields and shows a progress dialog. onResult then hides the dialog, reads those fields,
 * treats a JSON "code" of "1" as success, and either updates the list or row or passes the server
 * message to the listener.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.WidgetSettings;
import com.lormeDex.MyApp;
import com.biz.BizHelper;
import com.biz.ScheduleApi;
import com.paptap.pt390037.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ParserError")
public class ServiceAdapter extends RecyclerView.Adapter implements ScheduleApi.Callback {
    /**
     * Replaced by the caller's list in the constructor, so deletions in onResult change the
     * caller's list as well.
     */
    private ArrayList<WidgetSettings> services = new ArrayList<WidgetSettings>();
    private final OnServiceActionListener listener;
    public boolean busy = false;
    private Activity activity;
    /**
     * Service targeted by the latest confirmed delete or status tap; onResult reads it.
     */
    private WidgetSettings selectedService;
    /**
     * List index removed when a delete reply succeeds.
     */
    private int selectedPosition;
    private int layoutId;
    /**
     * Icon of the row whose status was last toggled; a successful status reply updates it directly
     * instead of rebinding.
     */
    private ImageView activeIcon;
    /**
     * Adapter-level copy of the toggled row's content layout; it is separate from the holder field
     * of the same name, and onResult dims or restores it.
     */
    private LinearLayout contentLayout;

    /**
     * The layout resource must contain every view id that ServiceViewHolder looks up.
     */
    public ServiceAdapter(Activity act, ArrayList<WidgetSettings> rows, int layout, OnServiceActionListener listen) {
        activity = act;
        services = rows;
        layoutId = layout;
        listener = listen;
    }

    /**
     * Rows are inflated without being attached to parent, because RecyclerView attaches them
     * itself.
     */
    public ServiceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(activity).
                inflate(layoutId, parent, false);
        return new ServiceViewHolder(itemView);
    }

    /**
     * The position is captured by the row's handlers and stored as selectedPosition when a delete
     * or toggle starts.
     */
    public void bindViewHolder(ServiceViewHolder holder, int position) {
        holder.bind(services.get(position), listener, position);
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ServiceViewHolder instances.
        bindViewHolder((ServiceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    class ServiceViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView descriptionView;
        ImageView optionsButton;
        ImageView activeButton;
        ImageView actionButton;
        /**
         * Inside bind, this name refers to the holder's own layout; the adapter field is reached
         * through ServiceAdapter.this.
         */
        LinearLayout contentLayout;

        ServiceViewHolder(View v) {
            super(v);
            nameView        = (TextView) v.findViewById(R.id.txtName);
            descriptionView = (TextView) v.findViewById(R.id.txtPosition);
            optionsButton   = (ImageView) v.findViewById(R.id.textViewOptions);
            activeButton    = (ImageView) v.findViewById(R.id.ic_active);
            actionButton    = (ImageView) v.findViewById(R.id.imgButton);
            contentLayout    = (LinearLayout) v.findViewById(R.id.contentLayout);

        }

        /**
         * Sets state, text and handlers on every call, so a recycled holder only acts on the
         * service it was last bound to.
         */
        void bind(final WidgetSettings service, final OnServiceActionListener listener, final  int position) {
            // show active or inactive state
            if (service.isShowAvatar()) {
                // An active service is drawn at full opacity with the adminBlueDark tint; an
                // inactive one uses the adminFormBorder tint at 0.3 opacity.
                activeButton.setImageResource(R.drawable.ic_active);
                devTools.AppUtils.tintImage(activeButton, ContextCompat.getColor(ServiceAdapter.this.activity, R.color.adminBlueDark));
                contentLayout.setAlpha(1);
            } else {
                activeButton.setImageResource(R.drawable.ic_no_active);
                devTools.AppUtils.tintImage(activeButton, ContextCompat.getColor(ServiceAdapter.this.activity, R.color.adminFormBorder));
                contentLayout.setAlpha(0.3f);
            }
            // set service name
            String title = service.getTitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            nameView.setText(title);
            // set greeting
            String greeting = service.getGreeting().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            descriptionView.setText(greeting);
            // handle on click event for service name
            contentLayout.setOnClickListener(new View.OnClickListener() {
                // A tap on the content sends an empty action string together with the row
                // position.
                @Override
                public void onClick(View view) {
                    listener.onAction(service, position, "");
                }
            });

            // The extra action button is hidden on every bind.
            actionButton.setVisibility(View.GONE);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(ServiceAdapter.this.activity, optionsButton, Gravity.END);
                    popup.inflate(R.menu.service_actions);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menuEdit:
                                    // Edit and Connect both pass the service itself under
                                    // "service_data", plus a title, to a fragment opened through
                                    // MyApp, so the activity must be a MyApp.
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString("title", activity.getResources().getString(R.string.edit_service));
                                    bundle1.putSerializable("service_data", service);
                                    ((MyApp) activity).openFragment("EditServiceFragment", true, bundle1);
                                    break;
                                case R.id.menuConnect:

                                    Bundle bundle2 = new Bundle();
                                    bundle2.putString("title", activity.getResources().getString(R.string.connect_employee));
                                    bundle2.putSerializable("service_data", service);
                                    ((MyApp) activity).openFragment("ServiceEmployeeFragment", true, bundle2);
                                    break;
                                case R.id.menuDelete:
                                    new AlertDialog.Builder(ServiceAdapter.this.activity)
                                            .setTitle(ServiceAdapter.this.activity.getResources().getString(R.string.delete_service))
                                            .setMessage(ServiceAdapter.this.activity.getResources().getString(R.string.confirm_delete_service))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The target is stored only once the user confirms,
                                                    // so cancelling leaves the fields from any earlier
                                                    // request.
                                                    selectedService = service;
                                                    selectedPosition = position;
                                                    ((MyApp) activity).showProgressDialog("");
                                                    ScheduleApi api = new ScheduleApi(ServiceAdapter.this.activity, ServiceAdapter.this);
                                                    // The id sent is the service's getPosition value,
                                                    // not its index in the list.
                                                    api.deleteService(service.getPosition());
                                                }})
                                            .setNegativeButton(android.R.string.no, null).show();
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });

                    // hide connect item depending on the employees setting
                    MenuItem connectItem = popup.getMenu().findItem(R.id.menuConnect);
                    // The Connect item is hidden when hasPermission("employees") returns true and
                    // left visible otherwise.
                    if (BizHelper.hasPermission("employees")){
                        connectItem.setVisible(false);
                    }

                    MenuPopupHelper menuHelper = new MenuPopupHelper(ServiceAdapter.this.activity, (MenuBuilder) popup.getMenu(), optionsButton);
                    menuHelper.setForceShowIcon(true); //true for icon show, false to hide
                    menuHelper.setGravity(Gravity.END);
                    menuHelper.show();
                }
            });
            // handle on click event for activate switch button
            activeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These fields let onResult find and repaint this row once the status reply
                    // arrives; a second tap before then overwrites them.
                    selectedService = service;
                    selectedPosition = position;
                    activeIcon = activeButton;
                    ServiceAdapter.this.contentLayout = contentLayout;
                    ((MyApp) ServiceAdapter.this.activity).showProgressDialog("");
                    ScheduleApi api = new ScheduleApi(ServiceAdapter.this.activity, ServiceAdapter.this);
                    // The requested status is the opposite of the current one: an active service
                    // sends "off", an inactive one sends "on".
                    api.setServiceStatus(service.getPosition(), (!service.isShowAvatar()) ? "on" : "off");
                }
            });

        }
    }

    public interface OnServiceActionListener {
        void onAction(WidgetSettings service, int position, String action);
    }

    /**
     * Request id 12 is a delete reply and 11 a status reply; other ids are ignored. The result's
     * string form must be a JSON object with a "code" entry; bad JSON or a missing key ends up in
     * the catch block after the dialog is already hidden.
     */
    @Override
    public void onResult(int requestId, Object result) {
        if (requestId == 12) {
            // remove service
            ((MyApp)activity).hideProgressDialog();
            // On failure the listener gets position -2 with the server's "message" text; on
            // success it gets -1 with an empty action.
            try {
                JSONObject jOnj = new JSONObject(result.toString());
                if (jOnj.getString("code").equals("1")) {
                    // remove(int) drops the entry by index, and the full refresh rebinds every row
                    // so the positions captured in bind match the shorter list.
                    services.remove(selectedPosition);
                    notifyDataSetChanged();
                    listener.onAction(selectedService, -1, "");
                } else {
                    // invoke on action method with error message
                    listener.onAction(selectedService, -2, jOnj.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (requestId == 11) {
            ((MyApp)activity).hideProgressDialog();
            try {
                JSONObject jOnj = new JSONObject(result.toString());
                if (jOnj.getString("code").equals("1")) {
                    // The local flag is flipped only after the server confirms. For example, an
                    // active service sends "off"; on code "1" its icon becomes inactive, the
                    // layout fades to 0.3 and isShowAvatar becomes false.
                    if (selectedService.isShowAvatar()) {
                        activeIcon.setImageResource(R.drawable.ic_no_active);
                        devTools.AppUtils.tintImage(activeIcon, ContextCompat.getColor(ServiceAdapter.this.activity, R.color.adminFormBorder));
                        // This is the adapter field stored at tap time, not a holder's layout, so
                        // the row that was tapped is the one changed.
                        contentLayout.setAlpha(0.3f);
                        selectedService.setShowAvatar(false);
                    } else {
                        activeIcon.setImageResource(R.drawable.ic_active);
                        devTools.AppUtils.tintImage(activeIcon, ContextCompat.getColor(ServiceAdapter.this.activity, R.color.adminBlueDark));
                        contentLayout.setAlpha(1);
                        selectedService.setShowAvatar(true);
                    }
                } else {
                    // invoke on action method with error message
                    listener.onAction(selectedService, -2, jOnj.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
