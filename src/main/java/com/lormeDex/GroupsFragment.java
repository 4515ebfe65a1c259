/*
 * Shows the app's customer groups and lets the admin open or delete one. GroupManager does both
 * jobs and reports to onResult with a result code. A load replaces groups and rebuilds the list's
 * adapter from it, so each row's position is also that group's index in groups. A successful
 * delete does not edit the list; it starts a fresh load, which refreshes the rows.
 */
package com.lormeDex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.app.model.CustomerList;
import com.biz.GroupManager;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer groups: a tap opens the group's customers, a long tap deletes the group.
 */
public class GroupsFragment extends BaseFragment implements GroupManager.GroupResultListener {

    /**
     * Matched against the resultCode that onResult receives, to tell a loaded list from a delete
     * reply.
     */
    static final int LOAD_GROUPS = 1;
    static final int DELETE_GROUP = 2;

    /**
     * Filled in the same order as the adapter's names, so click positions index straight into it.
     */
    ArrayList<CustomerList> groups = new ArrayList<>();
    ListView groupList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_groups_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getString(R.string.admin_groups));

        groupList = (ListView) rootView.findViewById(R.id.groupList);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Passes the group's name as the next screen's title and the whole group as its
                // data.
                bundle.putString("title", groups.get(position).getName());
                bundle.putSerializable("group_data", groups.get(position));
                ((MyApp) getActivity()).openFragment("EditGroupFragment", true, bundle);
            }
        });
        groupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is final so the dialog's button can still read it after this method
                // returns. The dialog only has a delete button; dismissing it deletes nothing.
                new AlertDialog.Builder(getActivity()).setTitle(groups.get(position).getName())
                        .setMessage(getString(R.string.admin_delete))
                        .setPositiveButton(getString(R.string.admin_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new GroupManager(getActivity(), GroupsFragment.this).deleteGroup(groups.get(position).getId());
                            }
                        }).show();
                // Returning true consumes the long tap, so the normal item click does not also
                // open the group.
                return true;
            }
        });

        new GroupManager(getActivity(), this).loadGroups();
        return rootView;
    }

    @Override
    public void onResult(int resultCode, Object result) {
        // A reply that arrives after the fragment has left its activity is dropped.
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        try {
            if (resultCode == LOAD_GROUPS) {
                // Replacing the list object, rather than adding to it, keeps the old rows from
                // mixing with the new ones.
                groups = GroupManager.parseGroups(new JSONArray(result.toString()));
                ArrayList<String> names = new ArrayList<>();
                for (CustomerList group : groups) {
                    names.add(group.getName());
                }
                groupList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
            }
            // The list reloads only when the server answers code "1". Any other code leaves the
            // rows as they were, with no message.
            if (resultCode == DELETE_GROUP && new JSONObject(result.toString()).getString("code").equals("1")) {
                new GroupManager(getActivity(), this).loadGroups();
            }
        } catch (JSONException e) {
            // A reply that is not the expected JSON, for either request, ends up here.
            AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
