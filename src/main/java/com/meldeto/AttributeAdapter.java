/*
 * Shows a list of Section records in a RecyclerView, one row per record. Each row has a 1-based
 * index, the decoded kind text followed by a colon, and the names of the record's StyleSettings
 * items joined by commas. A row tap or the popup Edit item reports "editAttribute" to the
 * OnAttributeActionListener. The popup Delete item asks for confirmation and then calls
 * OrderApi.deleteAttribute with this adapter as the callback. The section and position chosen for
 * deletion are kept in adapter fields, so onResult with request id 6 can remove that entry,
 * refresh the list and report "deleted".
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.lormeDex.MyApp;
import com.app.model.Section;
import com.app.model.StyleSettings;
import com.biz.OrderApi;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("ParserError")
public class AttributeAdapter extends RecyclerView.Adapter implements OrderApi.ResultCallback {
    /**
     * The constructor replaces this with the caller's list, so removals in onResult also change
     * the list the caller holds.
     */
    private ArrayList<Section> attributes = new ArrayList<Section>();
    /**
     * Reassigned from the activity each time a holder is created.
     */
    LayoutInflater inflater;
    /**
     * Called without a null check from row clicks, the Edit menu item and onResult, so it must be
     * non-null.
     */
    private final OnAttributeActionListener listener;
    private Activity activity;
    private int layoutId;
    /**
     * Section last picked from the popup menu; onResult hands it to the listener after a delete.
     */
    private Section selectedAttribute;
    public boolean editable = false;
    /**
     * Index that onResult removes; only the Delete menu item sets it, so a reply for request 6
     * removes the row most recently chosen for deletion.
     */
    private int selectedPosition;

    /**
     * The layout resource must contain every view id that AttributeViewHolder looks up, or those
     * fields are null and bind fails.
     */
    public AttributeAdapter(Activity act, ArrayList<Section> rows, int layout, OnAttributeActionListener listen) {
        activity = act;
        attributes = rows;
        layoutId = layout;
        listener = listen;
    }

    /**
     * The row is inflated without being attached to parent, because RecyclerView attaches it
     * itself.
     */
    public AttributeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(activity);
        View itemView = inflater.
                inflate(layoutId, parent, false);
        return new AttributeViewHolder(itemView);
    }

    /**
     * The position passed here is captured by the row's click handlers, so they report the
     * position the row had when it was bound.
     */
    public void bindViewHolder(final AttributeViewHolder holder, final int position) {
        holder.bind(attributes.get(position), listener, position);
    }

    @Override
    public int getItemCount() {
        return attributes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AttributeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Looks up the row's sub-views once per holder, so later binds reuse them without searching
     * the view tree again.
     */
    class AttributeViewHolder extends RecyclerView.ViewHolder {
        TextView indexView;
        TextView nameView;
        TextView valuesView;
        ImageView optionsButton;
        View rowView;

        AttributeViewHolder(View v) {
            super(v);
            indexView = (TextView) v.findViewById(R.id.attrIndex);
            nameView = (TextView) v.findViewById(R.id.attributeName);
            valuesView = (TextView) v.findViewById(R.id.values);
            rowView = v;
            optionsButton = (ImageView) v.findViewById(R.id.textViewOptions);
        }

        /**
         * Every bind replaces the click handlers, so a recycled holder only acts on the section it
         * was last bound to.
         */
        void bind(final Section section, final OnAttributeActionListener listener, final  int position) {
            // Display index is 1-based: position 2 shows "3.".
            indexView.setText(String.format("%s.", position + 1));
            nameView.setText(String.format("%s:", devTools.AppUtils.decodeText(section.getKind())));
            valuesView.setText("");
            // Item names are kept in the order getItems returns them; items named Red and Blue
            // show as "Red,Blue".
            List<String> list = new LinkedList<String>();
            for (StyleSettings option : section.getItems()) {
                list.add(option.getName());
            }
            valuesView.setText(devTools.AppUtils.join(list, ","));

            // The tint is applied on every bind because holders are reused across rows.
            devTools.AppUtils.tintImage(optionsButton, ContextCompat.getColor(AttributeAdapter.this.activity, R.color.adminBlueDark));
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(AttributeAdapter.this.activity, optionsButton, Gravity.END);
                    popup.inflate(R.menu.attributes_actions);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menuEdit:
                                    // emit edit event
                                    selectedAttribute = section;
                                    listener.onAction(selectedAttribute, position, "editAttribute");
                                    break;
                                case R.id.menuDelete:
                                    // The delete reply arrives later through onResult, which only
                                    // has these fields to know which entry to drop.
                                    selectedAttribute = section;
                                    selectedPosition = position;
                                    new AlertDialog.Builder(AttributeAdapter.this.activity)
                                            .setTitle(AttributeAdapter.this.activity.getResources().getString(R.string.delete_attribute))
                                            .setMessage(AttributeAdapter.this.activity.getResources().getString(R.string.confirm_delete_attribute))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // A new OrderApi is made per confirmation, with this
                                                    // adapter as the object that receives the result.
                                                    OrderApi api = new OrderApi(AttributeAdapter.this.activity, AttributeAdapter.this);
                                                    api.deleteAttribute(section.getSectionId());
                                                }})
                                            .setNegativeButton(android.R.string.no, null).show();
                                    break;
                                default:
                                    break;
                            }
                            // Returning false reports the menu click as not consumed.
                            return false;
                        }
                    });

                    // The PopupMenu is only used for its inflated menu and click listener; this
                    // helper is what displays that menu, so item icons can be shown next to
                    // titles.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(AttributeAdapter.this.activity,
                            (MenuBuilder) popup.getMenu(), optionsButton);
                    menuHelper.setForceShowIcon(true); //true for icon show, false to hide
                    menuHelper.setGravity(Gravity.END);
                    menuHelper.show();
                }
            });

            // on row click handler
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping anywhere on the row sends the same action as the Edit menu item, but
                    // leaves selectedAttribute unchanged.
                    listener.onAction(section, position, "editAttribute");
                }
            });
        }
    }

    @Override
    public void onResult(int requestId, Object result) {
        if (requestId == 6) {
            ((MyApp)activity).hideProgressDialog();
            // remove(int) drops the entry by index; the full refresh then rebinds every row, so
            // the positions captured by the click handlers match the shorter list again.
            attributes.remove(selectedPosition);
            notifyDataSetChanged();
            // The listener receives the deleted section with position 0, not the removed index.
            listener.onAction(selectedAttribute, 0, "deleted");
        }
    }

    /**
     * The action string is "editAttribute" for row taps and the Edit item, and "deleted" after a
     * delete reply.
     */
    public interface OnAttributeActionListener {
        void onAction(Section attribute, int position, String action);
    }
}
