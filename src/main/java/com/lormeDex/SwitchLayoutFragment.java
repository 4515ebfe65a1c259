package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layouts the app can take, the one it has checked; a tap switches the app to that layout.
 */
public class SwitchLayoutFragment extends BaseFragment {

    /**
     * Request codes getJSON uses to tell the list reply from the switch reply.
     */
    static final int LOAD_CHOICES = 1;
    static final int SET_CHOICE = 2;

    // what is switched: "Layout" here, "Style" in SwitchStyleFragment (the actions get<kind>s and
    // set<kind>)
    String kind = "Layout";
    /**
     * Subclasses change kind and titleId in their constructor. onCreateView reads both.
     */
    int titleId = R.string.admin_layout;

    /**
     * Choice ids in row order: ids.get(position) is the tapped row's id.
     */
    ArrayList<String> ids = new ArrayList<>();
    ListView choiceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_switch_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getString(titleId));

        choiceList = (ListView) rootView.findViewById(R.id.choiceList);
        // Single choice, so only the current choice shows as checked.
        choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, kind "Layout" and id "7" give the action "setLayout" with
                // "&layoutid=7".
                requestAdmin(SET_CHOICE, "set" + kind, String.format("&%sid=%s", kind.toLowerCase(), ids.get(position)), null);
            }
        });

        // This requests "getLayouts" or "getStyles", following kind.
        requestAdmin(LOAD_CHOICES, String.format("get%ss", kind), "", null);
        return rootView;
    }

    @Override
    public void getJSON(int requestCode, String output) {
        super.getJSON(requestCode, output);
        if (getActivity() == null) {
            return;
        }
        try {
            if (requestCode == LOAD_CHOICES) {
                JSONObject reply = new JSONObject(output);
                JSONArray choices = reply.getJSONArray("data");
                ArrayList<String> names = new ArrayList<>();
                // Cleared so that a second load does not append to the ids, which would shift them
                // away from the rows.
                ids.clear();
                for (int i = 0; i < choices.length(); i++) {
                    ids.add(choices.getJSONObject(i).getString("id"));
                    names.add(choices.getJSONObject(i).getString("name"));
                }
                choiceList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
                // The current choice is matched by id against the loaded ids.
                choiceList.setItemChecked(ids.indexOf(reply.getString("current")), true);
            }
            if (requestCode == SET_CHOICE) {
                if (isDone(output)) {
                    ((MyApp) getActivity()).onSettingsSaved();
                    AppUtils.showSnackbar(rootView, getString(R.string.forms_saved));
                } else {
                    AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
                }
            }
        } catch (JSONException e) {
            AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
