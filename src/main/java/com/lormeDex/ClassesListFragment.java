/*
 * Shows the admin list of classes and sends the user to a class editor to add or edit one.
 * onCreateView sets up the host toolbar and the add menu item. It then either rebuilds the list
 * from the classes this fragment already holds, when the host's dataChanged flag is false, or
 * shows a progress dialog and asks ScheduleApi to load them. ScheduleApi answers through onResult,
 * which passes the parsed reply to loadClasses. loadClasses fills the staff, service and class
 * fields that the add button later copies into a new Form, then builds the adapter and hides the
 * progress dialog.
 */
package com.lormeDex;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.paptap.pt390037.R;

import com.meldeto.ClassAdapter;
import com.app.model.Form;
import com.app.model.StoreInfo;
import com.app.model.WidgetSettings;
import com.biz.ScheduleApi;
import devTools.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassesListFragment extends BaseFragment implements View.OnClickListener, ScheduleApi.Callback{

    ArrayList<HashMap<String,Object>> classRows =new ArrayList<>();
    RecyclerView listView;
    ClassAdapter classAdapter=null;
    /**
     * Parsed class list, kept in the fragment so a rebuilt view can reuse it without a network
     * call; stays null until the first load reply has been parsed.
     */
    ArrayList<Form> classes;
    /**
     * Staff and services from the last load. They are handed to each new Form created by the add
     * button, so they are null if that button is used before a reply arrives.
     */
    private ArrayList<StoreInfo> employees;
    private ArrayList<WidgetSettings> services;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.admin_preview_list_fragment, container,false);
        super.onCreateView(inflater, container, savedInstanceState);

        ( (MyApp)getActivity()).configureToolbar(false,true);
        ( (MyApp)getActivity()).setTitle(getResources().getString(R.string.classes));
        ( (MyApp)getActivity()).enterAdminMode();
        ( (MyApp)getActivity()).enterAdminMode();
        setupToolbar();
        MenuItem addItem=((MyApp)getActivity()).addMenuItem;
        addItem.setVisible(true);
        Drawable drawable=addItem.getIcon();
        if(drawable!=null){
            // mutate() gives this icon its own drawable state, so the blue tint below does not
            // change other users of the same drawable resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(getActivity(),R.color.adminBlueDark), PorterDuff.Mode.MULTIPLY);
            ((MyApp)getActivity()).addMenuItem.setIcon(drawable);
        }


        ( (MyApp)getActivity()).addMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A new class starts empty but carries the staff and service lists from the last
                // load, so the editor receives them together with the class.
                Form cls = new Form();
                cls.setEmployees(employees);
                cls.setActions(services);

                Bundle bundle = new Bundle();
                bundle.putString("title", getActivity().getResources().getString(R.string.add_class));
                bundle.putSerializable("class_data", cls);
                ((MyApp)getActivity()).openFragment("ClassFragment", true, bundle);

                // Returning false leaves the click unconsumed, so the activity's normal menu
                // handling can still run after the editor is opened.
                return false;
            }
        });

        listView = (RecyclerView) rootView.findViewById(R.id.listBtnList);

        // The held list is reused only when it exists and the host has not flagged changed data;
        // in every other case a fresh load is started and its reply reaches onResult.
        if (classes != null && !((MyApp)getActivity()).dataChanged) {
            loadClasses(null);
        } else {
            ((MyApp)getActivity()).showProgressDialog("");
            ScheduleApi api = new ScheduleApi(getActivity(), this);
            api.loadClasses();
        }

        return rootView;
    }

    /**
     * Called with null to rebuild from the current fields, or with the server reply. The
     * "employee" and "services" arrays are parsed before "data" because the class parser needs
     * both lists. On a JSONException the fields keep whatever was assigned before the failure.
     */
    private void loadClasses(JSONObject data) {

        if (data != null) {
            try {
                employees = ScheduleApi.parseStaff(data.getJSONArray("employee"));
                services = ScheduleApi.parseServices(data.getJSONArray("services"));
                classes = ScheduleApi.parseClassList(data.getJSONArray("data"), employees, services);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The adapter reports row actions by result code: -1 deleted, -2 error with a message key,
        // -3 deletion refused, and any other value means open the class for editing.
        classAdapter = new ClassAdapter(getActivity(), classes, R.layout.classes_admin_selector, new ClassAdapter.ClassActionListener() {
            @Override
            public void onResult(Form cls, int resultCode, String message) {

                // -1: deleted, -2: error message key, -3: class can't be deleted, otherwise open for editing
                if (resultCode == -1) {

                    // Recomputed after a delete so the empty message appears once the last class
                    // is gone.
                    updateEmptyState();

                    AppUtils.showSnackbar(rootView, getResources().getString(R.string.class_deleted));

                } else if (resultCode == -2) {

                    // The message is treated as a string resource name; getIdentifier returns 0
                    // when no such resource exists, and then the raw message text is shown
                    // instead.
                    int stringRes = getActivity().getResources().getIdentifier(
                            message,
                            "string",
                            getActivity().getPackageName()
                    );

                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                            stringRes != 0 ? getResources().getString(stringRes) : message,"error", false);
                } else if (resultCode == -3) {

                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.cant_delete_class),"error", false);

                } else {

                    // Editing passes only the class, with no "title" entry, unlike the add path.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("class_data", cls);

                    ((MyApp) getActivity()).openFragment("ClassFragment", true, bundle);

                }
            }
        });

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setNestedScrollingEnabled(false);
        listView.setAdapter(classAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The offset is 0 only when the list's top edge is showing; any other position
                // calls onScrolledAway.
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    onScrolledToTop();
                } else {
                    onScrolledAway();
                }
            }
        });

        // Runs after the adapter is attached, so the empty message matches the list that was just
        // built.
        updateEmptyState();
        ((MyApp) getActivity()).hideProgressDialog();

    }

    /**
     * Shows the no-classes message when the list is empty and hides it otherwise. Any exception,
     * such as classes being null or the view not found in the activity, is caught and leaves the
     * screen unchanged.
     */
    private void updateEmptyState() {
        try {
            if(classes.size()==0){
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.noclassesyet));
            }else{
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        }catch (Exception e){}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Undoes what onCreateView set on the host: restores the toolbar, leaves admin mode and
        // hides the add item.
        super.onDetach();

        ( (MyApp)getActivity()).restoreToolbar();
        ( (MyApp)getActivity()).exitAdminMode();
        ( (MyApp)getActivity()).addMenuItem.setVisible(false);
    }

    /**
     * A reply that comes after the screen has left its activity is dropped. Otherwise loading is
     * hidden for every result code, but only 624 carries the class data.
     */
    @Override
    public void onResult(int resultCode, Object data) {

        if (getActivity() == null) {
            return;
        }
        ((MyApp)getActivity()).hideProgressDialog();

        // classes loaded
        if (resultCode == 624) {
            try {
                // The reply object is turned into text and parsed again as a JSON object; a parse
                // failure is only logged, and the list is not built.
                loadClasses(new JSONObject(data.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
