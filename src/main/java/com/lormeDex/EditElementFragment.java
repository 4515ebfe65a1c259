/*
 * Lists the elements under one parent of a module, loaded by ElementEditor.loadBizLevels and
 * parsed by BizLoader.parseModules, with each element's getPhone value as its heading. Tapping a
 * row makes it currentElement, copies its heading and text into the edit box and shows the box.
 * Save writes the edited text back into that same object and hands it to editElement. Each reply
 * is acted on only when its code is "1": a load rebuilds the list, and a save hides the box,
 * rebuilds the list and calls onSettingsSaved.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.app.model.ProfileData;
import com.biz.BizLoader;
import com.biz.ElementEditor;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The elements of one module level ("mod_id", "parent", "level", "mod_name"): a tap opens the
 * element's heading and text for editing, and Save sends the element to the server.
 */
public class EditElementFragment extends BaseFragment implements ElementEditor.ResultCallback {

    /**
     * Request codes onResult expects for a load and for a save.
     */
    static final int LOAD_ELEMENTS = 301;
    static final int SAVE_ELEMENT = 306;

    ElementEditor elementEditor;
    ArrayList<ProfileData> elements = new ArrayList<>();
    /**
     * Points into elements, so the text written on Save also appears when showElements rebuilds
     * the list.
     */
    ProfileData currentElement;
    int modId;
    int parentId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_edit_element_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        // Bundle.getInt gives 0 when the key is absent.
        modId = args.getInt("mod_id");
        parentId = args.getInt("parent");

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(args.getString("mod_name"));

        ((ListView) rootView.findViewById(R.id.elementList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight to elements because showElements adds the headings in
                // that order.
                currentElement = elements.get(position);
                ((EditText) rootView.findViewById(R.id.elementHead)).setText(currentElement.getPhone());
                ((EditText) rootView.findViewById(R.id.elementDesc)).setText(currentElement.getAddress());
                rootView.findViewById(R.id.editBox).setVisibility(View.VISIBLE);
            }
        });
        rootView.findViewById(R.id.btnSaveElement).setOnClickListener(this);

        elementEditor = new ElementEditor(getActivity(), ((MyApp) getActivity()).appSettings, this);
        ((MyApp) getActivity()).showProgressDialog("");
        elementEditor.loadBizLevels(modId, parentId);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Save does nothing until a row has been tapped.
        if (view.getId() == R.id.btnSaveElement && currentElement != null) {
            // Heading and text go back into the getPhone and getAddress fields, the same ones the
            // tap filled the boxes from.
            currentElement.setPhone(((EditText) rootView.findViewById(R.id.elementHead)).getText().toString());
            currentElement.setAddress(((EditText) rootView.findViewById(R.id.elementDesc)).getText().toString());
            ((MyApp) getActivity()).showProgressDialog("");
            elementEditor.editElement(currentElement);
        }
    }

    @Override
    public void onResult(int requestCode, Object result) {
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        try {
            // A reply that is not JSON, or that lacks "code", ends in the communication-error
            // message.
            JSONObject reply = new JSONObject(result.toString());
            // A code other than "1" changes nothing on screen.
            if (requestCode == LOAD_ELEMENTS && reply.getString("code").equals("1")) {
                elements = BizLoader.parseModules(reply.getJSONArray("data"));
                showElements();
            }
            if (requestCode == SAVE_ELEMENT && reply.getString("code").equals("1")) {
                rootView.findViewById(R.id.editBox).setVisibility(View.GONE);
                // Rebuilt so the saved heading shows in its row; elements already holds the edit
                // in place.
                showElements();
                ((MyApp) getActivity()).onSettingsSaved();
                AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved));
            }
        } catch (JSONException e) {
            AppUtils.showSnackbar(rootView, getResources().getString(R.string.comunication_error));
        }
    }

    /**
     * Builds a one-line-per-row list of headings in the order of elements.
     */
    private void showElements() {
        ArrayList<String> headings = new ArrayList<>();
        for (ProfileData element : elements) {
            headings.add(element.getPhone());
        }
        ((ListView) rootView.findViewById(R.id.elementList)).setAdapter(
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, headings));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
