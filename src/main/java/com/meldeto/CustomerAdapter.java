/*
 * Lists customers as RecyclerView rows, each with a name, an email line, an avatar and an on/off
 * switch. One constructor takes StoreInfo rows directly. The other takes Merchant members and
 * copies each one's phone, fax, town and active flag into a new StoreInfo row. It also records the
 * starting flags in wasActive and wraps the caller's Merchant listeners so a tapped row is mapped
 * back to its member by index. Tapping a switch writes the new state into the row and, for the
 * member constructor, into the matching Merchant. hasSelectedItems then compares that state
 * against wasActive.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.Merchant;
import com.app.model.StoreInfo;
import com.app.model.AppState;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

@SuppressLint({"ParserError", "ParserError"})
public class CustomerAdapter extends RecyclerView.Adapter {

    // Starts as a new empty list so the member constructor can add rows to it; the StoreInfo
    // constructor replaces it with the caller's list.
    public ArrayList<StoreInfo> customers = new ArrayList<StoreInfo>();
    private Activity activity;
    private int layoutRes;
    public ImageLoader tools;
    public boolean activeOnly = false;
    private final CustomerClickListener clickListener;
    private final CustomerLongClickListener longClickListener;

    public CustomerAdapter(Activity activity, ArrayList<StoreInfo> customers, int layoutRes, CustomerClickListener clickListener, CustomerLongClickListener longClickListener) {
        this.activity = activity;
        this.customers = customers;
        this.layoutRes = layoutRes;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.tools = new ImageLoader(this.activity);
    }

    // the admin's customers (a group's, a date's, the chat contacts) shown in the rows above; a
    // switch turned on or off turns the customer active or not
    private ArrayList<Merchant> members;
    // Each member's active flag as it was at construction, indexed like members. Switch taps never
    // change it, so it stays the baseline for hasSelectedItems.
    private boolean[] wasActive;
    public String moduleName = "";

    // Rows are added in members order, so index i in customers, members and wasActive refers to
    // the same person as long as neither list is reordered later.
    public CustomerAdapter(Activity activity, final ArrayList<Merchant> members, int layoutRes, String moduleName, final OnItemClickListener clickListener, final OnItemLongClickListener longClickListener) {
        this.activity = activity;
        this.members = members;
        this.layoutRes = layoutRes;
        this.moduleName = moduleName;
        this.tools = new ImageLoader(this.activity);
        wasActive = new boolean[members.size()];
        for (int i = 0; i < members.size(); i++) {
            Merchant member = members.get(i);
            StoreInfo customer = new StoreInfo();
            customer.setTitle(member.getPhone());
            customer.setPostcode(member.getFax());
            customer.setAddress(member.getTown());
            customer.setEnabled(member.isActive());
            wasActive[i] = member.isActive();
            customers.add(customer);
        }
        this.clickListener = new CustomerClickListener() {
            @Override
            public void onCustomerSelected(StoreInfo customer) {
                // indexOf finds the row's position in customers. That is also the member's
                // position, because both lists were filled in the same order.
                clickListener.onItemClick(members.get(customers.indexOf(customer)));
            }
        };
        this.longClickListener = new CustomerLongClickListener() {
            @Override
            public void onCustomerLongPressed(StoreInfo customer) {
                longClickListener.onItemLongClick(members.get(customers.indexOf(customer)));
            }
        };
    }

    /**
     * Whether a customer that was active has been switched off (saving takes it out).
     */
    public boolean hasSelectedItems() {
        // The members != null check makes this return false for an adapter built with the
        // StoreInfo constructor, which never sets members or wasActive. Example: wasActive {true,
        // true} with members now {true, false} returns true at i = 1. A member switched from off
        // to on does not count.
        for (int i = 0; members != null && i < members.size(); i++) {
            if (wasActive[i] && !members.get(i).isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CustomerHolder customerHolder = (CustomerHolder) holder;
        this.bindHolder(customerHolder, position);
    }

    public CustomerHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.activity).inflate(this.layoutRes, parent, false);
        return new CustomerHolder(v);
    }

    public void bindHolder(CustomerHolder holder, int position) {
        StoreInfo customer = customers.get(position);
        holder.bind(customer, clickListener, longClickListener, position);
    }

    @Override
    public int getItemCount() {
        return this.customers.size();
    }

    class CustomerHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView emailText;
        ImageView avatarImage;
        SwitchCompat activeSwitch;

        CustomerHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txtName);
            emailText = (TextView) itemView.findViewById(R.id.txtEmail);
            avatarImage = (ImageView) itemView.findViewById(R.id.imgButton);
            activeSwitch = (SwitchCompat) itemView.findViewById(R.id.isActive);
        }

        void bind(final StoreInfo customer, final CustomerClickListener clickListener, final CustomerLongClickListener listener, final int position) {
            // The replaceAll calls turn a backslash-escaped quote back into a plain quote. The
            // Java literal "\\\\'" is the regex \\', which matches one backslash followed by '.
            String name = customer.getTitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            this.nameText.setText(name);

            String email = customer.getPostcode().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            this.emailText.setText(email);

            // An empty image name shows the bundled avatar. Otherwise the name is resolved against
            // a base URL setting under /bizImages/ and loaded at 100 by 100, cached under a
            // bizImages folder named from the session settings.
            String customerImage = customer.getAddress();
            if (!customerImage.isEmpty()) {
                String imagePath = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", CustomerAdapter.this.activity), customerImage), customerImage);
                tools.loadImage(imagePath, CustomerAdapter.this.activity, this.avatarImage, String.format("bizImages/%s", AppState.Session.appSettings.getFolderName()), 100, 100, false);
            } else {
                this.avatarImage.setImageResource(R.drawable.avatar);
            }

            // The checked state and its tint are set on every bind, because the holder may come
            // from a row that had the other state. When on, the track uses the manager colour and
            // the thumb an adjusted form of it. When off, both use fixed colours.
            if (customer.isEnabled()) {
                this.activeSwitch.setChecked(true);
                this.activeSwitch.getThumbDrawable().setColorFilter(AppUtils.adjustColor(Color.parseColor(AppUtils.getSetting("appManagerColor")), 0.1f), android.graphics.PorterDuff.Mode.MULTIPLY);
                this.activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor(AppUtils.getSetting("appManagerColor")), android.graphics.PorterDuff.Mode.MULTIPLY);
            } else {
                this.activeSwitch.setChecked(false);
                this.activeSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), android.graphics.PorterDuff.Mode.MULTIPLY);
                this.activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

            // This listener only retints the switch and changes no data. It stays attached when
            // the holder is recycled, so the setChecked calls of the next bind run through it too,
            // which only applies the same tint again.
            this.activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        activeSwitch.getThumbDrawable().setColorFilter(AppUtils.adjustColor(Color.parseColor(AppUtils.getSetting("appManagerColor")), 0.1f), android.graphics.PorterDuff.Mode.MULTIPLY);
                        activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor(AppUtils.getSetting("appManagerColor")), android.graphics.PorterDuff.Mode.MULTIPLY);
                    } else {
                        activeSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), android.graphics.PorterDuff.Mode.MULTIPLY);
                        activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), android.graphics.PorterDuff.Mode.MULTIPLY);
                    }
                }
            });

            // The position is kept in the switch's tag and read back on click, so the handler
            // always uses the index from the latest bind of this holder.
            this.activeSwitch.setTag(position);
            this.activeSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    StoreInfo tappedCustomer = customers.get(position);
                    // The row from customers and the bound customer are set alike. The Merchant at
                    // the same index is updated too, and that is the object hasSelectedItems
                    // reads.
                    tappedCustomer.setEnabled(((SwitchCompat) view).isChecked());
                    customer.setEnabled(((SwitchCompat) view).isChecked());
                    if (members != null) {
                        members.get(position).setActive(((SwitchCompat) view).isChecked());
                    }
                }
            });

            // For the member constructor, clickListener here is the wrapper built there, so the
            // caller receives a Merchant rather than the StoreInfo row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onCustomerSelected(customer);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onCustomerLongPressed(customer);
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }
    }

    public interface CustomerClickListener {
        void onCustomerSelected(StoreInfo customer);
    }

    public interface CustomerLongClickListener {
        void onCustomerLongPressed(StoreInfo customer);
    }

    public interface OnItemClickListener {
        void onItemClick(Merchant member);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(Merchant member);
    }
}
