/*
 * Lists the modules of the app being edited. onCreateView asks ElementEditor.loadBizLevels(0, 0)
 * for them behind the progress dialog. onResult turns a successful reply's "data" array into
 * ProfileData items and shows each one's getPhone text. Tapping a row opens EditElementFragment
 * with that module's id, level and name.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
 * The pages (modules) of the app being edited, as the server holds them; a tap opens the page's
 * elements for editing.
 */
public class AdminListFragment extends BaseFragment implements ElementEditor.ResultCallback {

    /**
     * onResult fills the list only for a reply under this code whose "code" is "1"; any other
     * reply just closes the progress dialog.
     */
    static final int LOAD_MODULES = 301;

    ArrayList<ProfileData> modules = new ArrayList<>();
    ListView moduleList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before super.onCreateView, because the base returns rootView as the fragment's
        // view.
        rootView = inflater.inflate(R.layout.admin_list_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getString(R.string.admin_page_content));

        moduleList = (ListView) rootView.findViewById(R.id.moduleList);
        moduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putInt("mod_id", modules.get(position).getY1());
                bundle.putInt("parent", 0);
                // The element screen opens one level below the module, so a getX2 of 0 gives level
                // 1.
                bundle.putInt("level", modules.get(position).getX2() + 1);
                bundle.putString("mod_name", modules.get(position).getPhone());
                ((MyApp) getActivity()).openFragment("EditElementFragment", true, bundle);
            }
        });

        ((MyApp) getActivity()).showProgressDialog("");
        new ElementEditor(getActivity(), ((MyApp) getActivity()).appSettings, this).loadBizLevels(0, 0);
        return rootView;
    }

    @Override
    public void onResult(int requestCode, Object result) {
        // The reply can arrive after the fragment has left its activity; then nothing is touched.
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        try {
            JSONObject reply = new JSONObject(result.toString());
            if (requestCode == LOAD_MODULES && reply.getString("code").equals("1")) {
                // modules and the adapter are replaced together, so a tapped position indexes the
                // module shown in that row.
                modules = BizLoader.parseModules(reply.getJSONArray("data"));
                ArrayList<String> names = new ArrayList<>();
                for (ProfileData module : modules) {
                    names.add(module.getPhone());
                }
                moduleList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
            }
        } catch (JSONException e) {
            // An unreadable reply leaves the previous list in place.
            AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
