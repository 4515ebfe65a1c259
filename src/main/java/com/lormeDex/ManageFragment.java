/*
 * Lists the admin sections of the app being edited and opens the tapped one through
 * MyApp.openFragment. The sections are described by three parallel arrays. For any list position,
 * SECTIONS gives the screen to open, LABELS gives the row text and title, and MODULES gives the
 * module argument. All three must keep the same length (22) and the same order, or a tap opens the
 * wrong screen or goes out of bounds.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.paptap.pt390037.R;

import java.util.ArrayList;

/**
 * First screen of the app being edited: the admin sections, each opened by its screen name.
 */
public class ManageFragment extends BaseFragment {

    /**
     * CustomersFragment appears twice, at indexes 8 and 9. The two rows differ only in their label
     * and module.
     */
    static final String[] SECTIONS = {"ListFragment", "MainPageFragment", "AppPagesFragment", "EditFragment", "BrandFragment",
            "ContactInfoFragment", "SwitchLayoutFragment", "SwitchStyleFragment", "CustomersFragment", "CustomersFragment",
            "GroupsFragment", "CouponsFragment", "RewardsFragment", "ClassesFragment", "ServiceFragment", "EmployeesFragment",
            "ProductsFragment", "CategoryProductFragment", "ShopOrdersFragment", "SubmissionFragment", "SettingsFragment",
            "PlansFragment"};
    /**
     * String resource ids, resolved to text when the view is built. The index of each id matches
     * its entry in SECTIONS.
     */
    static final int[] LABELS = {R.string.admin_page_content, R.string.main_page, R.string.app_pages, R.string.admin_app_info, R.string.edit_brand,
            R.string.contact_info, R.string.admin_layout, R.string.admin_style, R.string.members, R.string.chat,
            R.string.admin_groups, R.string.admin_coupons, R.string.admin_rewards, R.string.admin_classes, R.string.admin_services,
            R.string.admin_employees, R.string.admin_products, R.string.admin_categories, R.string.shop_orders,
            R.string.submission_form, R.string.admin_settings, R.string.admin_plans};
    // the customers screen shows the members or the chats
    static final String[] MODULES = {null, null, null, null, null, null, null, null, "customers", "chat", null, null, null, null,
            null, null, null, null, null, null, null, null};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_manage_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // The labels are built in array order, so row n is index n of all three arrays.
        ArrayList<String> labels = new ArrayList<>();
        for (int label : LABELS) {
            labels.add(getString(label));
        }
        ListView list = (ListView) rootView.findViewById(R.id.manageList);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // For example, row 9 (label "chat") opens CustomersFragment with module "chat".
                // Rows whose entry is null store a null module.
                bundle.putString("module", MODULES[position]);
                bundle.putString("title", getString(LABELS[position]));
                ((MyApp) getActivity()).openFragment(SECTIONS[position], true, bundle);
            }
        });
        return rootView;
    }
}
