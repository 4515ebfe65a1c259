/*
 * Loads one video element for a module from the backend and opens an editor form for it, building
 * a new element when none is stored. onCreateView reads module, parent and level from the fragment
 * arguments, shows a progress dialog and asks ElementEditor to load levels. ElementEditor answers
 * through onResult, which hides the dialog, fills currentElement and then opens the form through
 * showVideoEditor. A later server response arrives in getJSON, which leaves the screen on success.
 * Scroll position switches between the top and scrolled-away handlers.
 */
package com.lormeDex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.model.ProfileData;
import com.biz.BizLoader;
import com.biz.ElementEditor;
import com.global.ScrollViewListener;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.ScrollViewExt;

/**
 * The fragment is its own click, editor-result and scroll listener, so the ElementEditor and the
 * scroll view call back into this instance.
 */
public class AdminPreviewFormFragment2 extends BaseFragment implements View.OnClickListener,ElementEditor.ResultCallback,ScrollViewListener{

    ElementEditor elementEditor;

    int modId = 0;
    int parentId = 0;
    int level = 1;
    private int state = 0;

    public AdminPreviewFormFragment2() {
    }

    ArrayList<ProfileData> elements;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before super.onCreateView, so it is already set when the base
        // class's version runs.
        rootView = inflater.inflate(R.layout.admin_preview_form_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle p = getArguments();
        // Missing keys give 0 from getInt, so an absent level becomes 0 rather than the field's
        // starting value of 1.
        modId = p.getInt("mod_id");
        parentId = p.getInt("parent");
        level = p.getInt("level");
        ((MyApp)getActivity()).configureToolbar(false, true);
        ((MyApp)getActivity()).setTitle(p.getString("mod_name"));
        setupToolbar();
        ((MyApp)getActivity()).addMenuItem.setVisible(false);
        ScrollViewExt sv = (ScrollViewExt) rootView.findViewById(R.id.mainScroll);
        sv.setScrollViewListener(this);

        ((MyApp)getActivity()).mainScreenActive = false;

        elementEditor = new ElementEditor(getActivity(),((MyApp)getActivity()).appSettings, this);

        ((MyApp)getActivity()).showProgressDialog("");
        // The progress dialog shown just above stays until onResult hides it, whatever result code
        // arrives.
        elementEditor.loadBizLevels(modId,parentId);
        ((MyApp)getActivity()).editorOpen=true;

        return rootView;
    }

    private void showVideoEditor(){
        loadForm("editVideoElement", "editElement", true, currentElement);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp)getActivity()).restoreToolbar();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int i, int i2, int i3, int i4) {
        Log.i("Scroll view: ",String.format("%s, %s, %s, %s",i,i2,i3,i4));
        // A second value of 0 counts as the top; any other value, such as 120, counts as scrolled
        // away.
        if (i2 == 0){
            onScrolledToTop();
        }else{
            onScrolledAway();
        }
    }

    @Override
    public void getJSON(int requestCode, String response) {
        super.getJSON(requestCode, response);
        try{
            JSONObject o = new JSONObject(response);
            // Code "1" means success; any other code only shows a toast when the message is
            // wrong_video_format, and the screen stays open.
            if (o.getString("code").equals("1")){
                // Only a level-0 element clears editorOpen, flags dataChanged and sets activity
                // result 81 before going back; other levels just go back.
                if (currentElement.getLevel()==0){
                    ((MyApp) getActivity()).editorOpen = false;
                    ((MyApp) getActivity()).dataChanged = true;
                    getActivity().setResult(81, null);
                }
                ((MyApp)getActivity()).onBackPressed();
            } else {
                if (o.getString("message").equals("wrong_video_format")){
                    AppUtils.showToast(getActivity()
                            , (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id)
                            , getResources().getString(R.string.wrong_video_url), "error", false);
                }
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onResult(int what,Object data){
        ((MyApp)getActivity()).hideProgressDialog();
        switch (what) {
            // Only request 301 is handled; any other code only hides the dialog.
            case 301:
                try {
                    JSONObject o = new JSONObject(data.toString());
                    // A success code with an empty data array falls through to the new-element
                    // branch, the same as a failure code.
                    if (o.getString("code").equals("1") && o.getJSONArray("data").length() > 0) {
                        elements = BizLoader.parseModules(o.getJSONArray("data"));
                        // Only the first parsed element is edited.
                        currentElement = elements.get(0);
                    }else{
                        // nothing stored yet: start a new video element
                        currentElement = new ProfileData();
                        // The new element takes its module, level and parent from the fragment
                        // arguments, with type Video, sort index 1 and weight 7.
                        currentElement.setAvatar("Video");
                        currentElement.setY1(modId);
                        currentElement.setX2(level);
                        currentElement.setY2(parentId);
                        currentElement.setSortIndex(1);
                        currentElement.setWeight(7);
                    }
                    showVideoEditor();
                } catch (JSONException e) {
                    // On a parse error the editor form is not opened.
                    e.printStackTrace();
                }
                break;
        }
    }

}
