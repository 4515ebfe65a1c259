package com.biz;

import android.app.Activity;
import android.view.ViewGroup;

import com.lormeDex.MyApp;
import com.app.model.CustomerList;
import com.app.model.Merchant;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads and deletes customer groups through app_admin.php. Results reach the listener tagged 1 for
 * load and 2 for delete.
 */
public class GroupManager implements HttpRequestTask.JsonCallback {


    private Activity activity;
    private GroupResultListener callback;



    public GroupManager(){}
    public GroupManager(Activity activity, GroupResultListener callback) {
        this.callback = callback;
        this.activity = activity;
    }


    /**
     * Shows the loading indicator before the request. It is hidden here only on failure, so the
     * listener must hide it on success.
     */
    public void loadGroups() {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            // show that the app is busy
            ((MyApp) activity).showProgressDialog("");
            // HttpRequestTask: 1 - request code // 2 - JsonCallback callback // 3 - context
            HttpRequestTask httpRequestGetGroups = new HttpRequestTask(1, this, PaptapApplication.getAppContext());
            // get groups url service
            String urlGetGroups = String.format("%s/api/app_admin.php?action=%s&bizid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getGroupsList", ((MyApp) activity).appSettings.getBizId());
            // Passing parameters to HttpRequestTask instance through execute
            // url and null - params
            httpRequestGetGroups.execute(urlGetGroups, null);
        } else {
            // no internet notification
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }


    /**
     * Request code 2 marks the response as a delete result in getJSON.
     */
    public void deleteGroup(String id) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            // show that the app is busy
            ((MyApp) activity).showProgressDialog("");
            // HttpRequestTask: 1 - request code // 2 - JsonCallback callback // 3 - context
            HttpRequestTask httpRequestDeleteGroup = new HttpRequestTask(2, this, PaptapApplication.getAppContext());
            // delete group url service
            String urlDeleteGroup = String.format("%s/api/app_admin.php?action=%s&bizid=%s&groupid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "deleteGroup", ((MyApp) activity).appSettings.getBizId(), (id));
            // Passing parameters to HttpRequestTask instance through execute
            // url and null - params
            httpRequestDeleteGroup.execute(urlDeleteGroup, null);
        } else {
            // no internet notification
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }



    /**
     * Entries missing any key, including "customers", are skipped. An empty array gives an empty
     * list.
     */
    public static ArrayList<CustomerList> parseGroups(JSONArray groups) {
        ArrayList<CustomerList> groupsList = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            // we put it within try / catch structure in case that some of the fields are not available
            try {
                // create a JSONObject instance
                JSONObject jsonObject = (JSONObject) groups.get(i);
                // instance of CustomerList class
                CustomerList tmpCustomerList = new CustomerList();
                // the id of the group
                tmpCustomerList.setId(jsonObject.getString("cg_id"));
                tmpCustomerList.setName(jsonObject.getString("cg_name"));
                tmpCustomerList.setDescription(jsonObject.getString("cg_description"));
                // Only the string "1" means connected.
                tmpCustomerList.setConnected(jsonObject.getString("connected").equals("1"));
                tmpCustomerList.setCustomers( CustomerApi.parseCustomers( jsonObject.getJSONArray( "customers" ) ) );

                // add current CustomerList instance to the groupsList array
                groupsList.add(tmpCustomerList);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return groupsList;
    }


    /**
     * Counts the merchants whose isActive() is true. An empty list gives 0.
     */
    public int countConnected(ArrayList<Merchant> searchResults) {
        int connectedNum = 0;
        for (Merchant result : searchResults) {
            if (result.isActive()) {
                connectedNum++;
            }
        }
        return connectedNum;
    }



    // the interface to call to when the json answer is ready to go
    // and to handle the data in main class
    @Override
    public void getJSON(int respCode, String jsonStr){

        // A response code of 0 is treated as a failed request, which hides the loader and shows a
        // toast. The listener is not notified.
        if ( respCode == 0 ) {
            ( (MyApp) activity ).hideProgressDialog();
            AppUtils.showToast( activity, ( ViewGroup ) activity.findViewById( R.id.custom_toast_layout_id ), activity.getResources().getString( R.string.comunication_error ), "error" );
        }

        // Without a listener, the response is dropped and the loading indicator stays visible.
        if ( respCode == 1 && callback != null ) {
            callback.onResult( 1, jsonStr );
        }
        if ( respCode == 2 && callback != null ) {
            callback.onResult( 2, jsonStr );
        }
    }


    // receives the results of the group requests
    public interface GroupResultListener {
        /**
         * resultCode 1 carries the groups list JSON and 2 carries the delete response.
         */
        void onResult( int resultCode, Object result );
    }
}
