/*
 * Shows the signed-in admin's apps as a searchable one-column list and routes the admin into a
 * single app. The list comes from the "apps" intent extra, and a name filter narrows it into
 * shownApps. A push notification or a remembered new-app id can open one app at once. When a child
 * screen reports an app created, updated or removed, login() sends the stored credentials again,
 * and getJSON() passes the reply to applyResponse(), which refreshes the adapter and opens any app
 * id still waiting in pendingBizId.
 */
package com.lormeDex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.model.AppSettings;
import com.biz.BizHelper;
import com.biz.BizLoader;
import com.global.ResourcesWrapper;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

public class MyAppsList extends BaseActivity implements PageGridAdapter.PageActionListener, HttpRequestTask.JsonCallback {
    private Bundle extras;
    private ResourcesWrapper localResources;
    /**
     * When false, which is its starting value, pressing Back returns resultBack as the activity
     * result.
     */
    boolean resultLocked = false;
    public ArrayList<AppSettings> shownApps, allApps;
    PageGridAdapter adapter;
    /**
     * Id of an app to open once the next reloaded list contains it; an empty string means nothing
     * is waiting.
     */
    private String pendingBizId = "";
    static int resultBack = 3;

    public JSONObject response;

    @Override
    public Resources getResources() {
        // The wrapper is created once, on first use, and then reused for every later call.
        if (localResources == null) {
            localResources = new ResourcesWrapper(super.getResources());
        }

        return localResources;
    }

    @SuppressLint( "WrongViewCast" )
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.admin_myaps );
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        AppUtils.saveSetting( "isOwner", "", MyAppsList.this );

        extras = getIntent().getExtras();

        // Both fields read the same extra: shownApps feeds the adapter and findAppById, while
        // allApps is the source that filterApps searches.
        shownApps = (ArrayList<AppSettings>)extras.get( "apps" );
        allApps = (ArrayList<AppSettings>)extras.get( "apps" );

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        int mainContentY = AppUtils.getStatusBarHeight( this );
        int actionBarHeight = toolbar.getLayoutParams().height;

        // The window is laid out fullscreen, so the toolbar is moved below the status bar and the
        // content below both. With a 24px status bar and a 56px toolbar, the content starts at
        // y=80, and the 80px bottom padding keeps its last rows reachable after the shift.
        toolbar.setY( mainContentY );
        findViewById( R.id.mainContent ).setY( mainContentY + actionBarHeight );
        findViewById( R.id.mainContent ).setPadding( 0, 0, 0, mainContentY + actionBarHeight );

        findViewById( R.id.mainFramelayoutTitle ).getLayoutParams().height = mainContentY + actionBarHeight;
        findViewById( R.id.mainFramelayoutTitle ).requestLayout();

        // Reseller builds, where reseller_id is not "0", get the dark blue title background.
        if( !getResources().getString( R.string.reseller_id ).equals( "0" ) ){
            findViewById( R.id.mainFramelayoutTitle ).setBackgroundColor( ContextCompat.getColor(this,R.color.adminBlueDark) );
        }

        final FloatingActionButton actionButton = (FloatingActionButton) findViewById( R.id.fab );
        // View.setBackgroundTintList exists only from API 21, hence the SDK_INT check.
        if( Build.VERSION.SDK_INT > 20 ) findViewById( R.id.fab ).setBackgroundTintList(ColorStateList.valueOf( ContextCompat.getColor(this,R.color.adminBlueDark))  );
        BizHelper.applyOwnerVisibility( actionButton, true );

        // Runs after applyOwnerVisibility, so any non-"0" ResellerID setting hides the button
        // regardless of owner state.
        if( !AppUtils.getSetting( "ResellerID" ).equals( "0" ) ){
            actionButton.setVisibility(View.GONE);
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A reseller account whose billing flag is "0" may keep at most one app, so
                // creation is refused once the list is not empty.
                if( !AppUtils.getSetting( "ResellerID", MyAppsList.this ).equals( "0" ) && AppUtils.getSetting( "ResellerBiled", MyAppsList.this ).equals( "0" ) ) {
                    if( shownApps.size() > 0 ) {
                        AppUtils.showToast( MyAppsList.this, (ViewGroup) findViewById( R.id.custom_toast_layout_id ), getResources().getString( R.string.reseller_buy_plan ), "error", false );
                        return;
                    }
                }

                // Clears any waiting id so an older value cannot open after the create screen
                // returns; onActivityResult sets the new id.
                pendingBizId = "";

                Intent myIntent = new Intent( MyAppsList.this, AdminPreview.class );
                Bundle bundle = new Bundle();
                bundle.putBoolean( "create",true );
                myIntent.putExtras( bundle );
                // Request code 0 is not checked later; onActivityResult acts on the result code
                // only.
                MyAppsList.this.startActivityForResult( myIntent, 0 );
                overridePendingTransition( 0, 0 );
            }
        });

        searchView = findViewById( R.id.searchView );
        searchField = findViewById( R.id.search_src_text );

        searchView.setY( mainContentY );

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filterApps(s);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterApps(newText);
                return true;
            }
        });

        // Closing the search clears the text, collapses and hides the view, and restores the full
        // list.
        searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
                searchView.setIconified(true);
                searchView.setVisibility(View.GONE);

                filterApps("");
            }
        });

        setupList();
    }

    /**
     * Case-insensitive substring match on the business name, so "caf" matches "My Cafe". An empty
     * query points shownApps back at allApps itself rather than a copy, and the empty-state label
     * then shows the no-results text.
     */
    private void filterApps(String query) {
        shownApps = new ArrayList<AppSettings>();
        if(query.isEmpty()) {
            shownApps = allApps;
        } else {
            for (AppSettings apsettings: allApps) {
                if(apsettings.getBizName().toLowerCase().contains(query.toLowerCase())) {
                    shownApps.add(apsettings);
                }
            }
        }
        adapter.setItems( shownApps );
        updateEmptyState( getResources().getString( R.string.menu_label_49 ) );
    }

    private void setupList(){
        RecyclerView list = (RecyclerView) findViewById( R.id.appsList );
        adapter = new PageGridAdapter( this, shownApps, this );
        adapter.boldTypeface = boldTypeface;
        adapter.regularTypeface = regularTypeface;
        // Span count 1 with orientation 1, which is RecyclerView.VERTICAL, gives a single vertical
        // column.
        GridLayoutManager manager = new GridLayoutManager( this, 1 );
        manager.setOrientation( 1 );
        list.setLayoutManager( manager );
        list.setAdapter( adapter );

        updateEmptyState( getResources().getString( R.string.no_apps ) );

        // push_type arrives as a string; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        if( extras.containsKey( "push_type" ) )
            handlePushType( Integer.valueOf( extras.getString( "push_type" ) ) );

        // The stored id is read and cleared at once, so it is used for only one launch; it opens
        // an app only if the initial list already holds it.
        if( !AppUtils.getSetting( "LastCreatedBizId", this ).equals( "" ) ){
            pendingBizId = AppUtils.getSetting( "LastCreatedBizId", this );
            AppUtils.saveSetting( "LastCreatedBizId", "", this);

            for( AppSettings app : shownApps )
                if( pendingBizId.equals( app.getBizId() ) ) {
                    openApp( app );
                    pendingBizId = "";
                }
        }
    }

    /**
     * The app is looked up in the currently shown list, so an unknown biz_id ends the handling
     * silently. Invalid extra_params JSON is only logged. Listed types go to applyMessageAction,
     * type 22 goes to applyChatAction, and any other type opens nothing.
     */
    private void handlePushType( int pushType ){
        String bizId = extras.getString( "biz_id" );

        AppSettings app = findAppById( bizId );
        if( app == null ) return;

        try {
            JSONObject eParams = new JSONObject(extras.getString("extra_params"));

            switch( pushType ) {
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 30:
                    applyMessageAction(app, eParams);
                    break;
                case 22:
                    applyChatAction(app, eParams);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the whole app object to MyApp as the serializable "app_data" extra.
     */
    private void openApp( AppSettings app ){
        Bundle bundle = new Bundle();
        bundle.putSerializable( "app_data", app );

        Intent i = new Intent( this, MyApp.class );
        i.putExtras( bundle );
        startActivityForResult( i, 0 );
    }

    /**
     * A null response or a missing "data" array throws inside the try, and the empty catch
     * swallows it. myApps then stays empty and the size check keeps the current list on screen.
     * The progress dialog is hidden on every path.
     */
    private void applyResponse() {
        ArrayList<AppSettings> myApps = new ArrayList<>();

        try {
            myApps = BizHelper.parseBizList( response.getJSONArray( "data" ) );

            for( AppSettings app : myApps )
                if( pendingBizId.equals( app.getBizId() ) ) {
                    openApp( app );
                    pendingBizId = "";
                }

        } catch (Exception e) { }

        if( myApps.size() > 0 )
            adapter.replaceItems( myApps );

        hideProgressDialog();
    }

    /**
     * Linear scan returning the first app with an equal id, or null when none matches. It only
     * searches shownApps, so an active filter can hide a match.
     */
    private AppSettings findAppById( String bizId ){
        int listSize = shownApps.size();
        for( int i = 0; i < listSize; i++ ){
            AppSettings item = shownApps.get( i );
            if( item.getBizId().equals( bizId ) )
                return item;
        }

        return null;
    }

    /**
     * Uses the push's chat_id and customer_id for the app's API key and base. If either key is
     * missing, getString throws, the app is not opened, and the flags set before the failure stay
     * changed.
     */
    private void applyChatAction( AppSettings app, JSONObject eParams ){
        try {
            app.setLoggedIn( true );
            app.setSyncEnabled( false );
            app.setApiKey( eParams.getString( "chat_id" ) );
            app.setApiBase( eParams.getString( "customer_id" ) );
            app.setSyncDate("");

            openApp( app );

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the login and sync state and puts the push "message" extra into the sync date field
     * before opening the app.
     */
    private void applyMessageAction( AppSettings app, JSONObject eParams ){
        app.setLoggedIn( false );
        app.setSyncEnabled( true );
        app.setApiKey( "0" );
        app.setApiBase( "" );
        app.setSyncDate( extras.getString( "message" ) );

        openApp( app );
    }

    // logs in again with the stored admin credentials to reload the app list
    private void login() {
        // Without a network the method returns before showing the progress dialog, so no reload
        // happens.
        if( !AppUtils.isNetworkAvailable( MyAppsList.this ) ) return;

        showProgressDialog( "" );
        final String username = AppUtils.getSetting( "AdminEmail", MyAppsList.this ),
            password = AppUtils.getSetting( "AdminPassword", MyAppsList.this ),
            type = AppUtils.getSetting( "AdminLoginType", MyAppsList.this );

        // The base URL comes from a stored setting, and the credentials go in a form-encoded body.
        String url = String.format( "%s/api/app_admin.php?action=login", AppUtils.getSetting( "paptapUrl", MyAppsList.this ) );
        // Each value is URL-encoded so characters like & or = cannot split fields; "a&b" becomes
        // "a%26b". A null value stays null and is formatted as the text "null".
        String body = String.format(
            "username=%s&password=%s&type=%s",
            encodeQueryValue( username ),
            encodeQueryValue( password ),
            encodeQueryValue( type )
        );

        HttpRequestTask loginRequest = new HttpRequestTask( loginRequestId, MyAppsList.this, MyAppsList.this );
        // The reply comes back through getJSON tagged with loginRequestId.
        loginRequest.execute( new String[]{ url, null, body } );
    }

    /**
     * Every Java platform must support UTF-8, so the checked exception is only rethrown unchecked.
     */
    private static String encodeQueryValue( String value ) {
        if( value == null ) return null;
        try {
            return URLEncoder.encode( value, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * The parameter is the label text shown when the list is empty; errors while updating the
     * views are ignored.
     */
    private void updateEmptyState( String response ){
        try {
            if( shownApps.size() == 0 ) {
                findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.noSearchResult)).setText( response );
            } else {
                findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        } catch (Exception e) { }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate( R.menu.sample_actions, menu );

        searchMenuItem = menu.findItem( R.id.adminSearch );
        tintMenuItem( searchMenuItem, R.color.white );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ){
            case R.id.adminSearch:
                searchView.setVisibility( View.VISIBLE );
                searchView.setIconified(false);
                searchView.requestFocus();
                break;
            case R.id.logout:
                logout();
                break;
        }
        // The base class still receives every selection, including those handled above.
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void getJSON(int requestId, String data) {
        // The base handler runs first, then the dialog is hidden for any request id.
        super.getJSON(requestId, data);

        hideProgressDialog();

        if( requestId == requestErrorId )
            AppUtils.showToast( this, (ViewGroup) findViewById( R.id.custom_toast_layout_id ), getResources().getString( R.string.comunication_error ), "error" );

        if( requestId == loginRequestId ) {
            this.response = null;
            try {
                // A parse failure leaves response null; applyResponse still runs and keeps the
                // current list.
                this.response = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            applyResponse();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns resultBack (3) to the caller unless resultLocked is set.
        if( !resultLocked )
            setResult( resultBack, null );

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ){
        super.onActivityResult( requestCode, resultCode, data );

        // These checks are separate ifs rather than else branches, so each matching result code is
        // acted on. Close-app is passed up to this screen's caller, which then closes too.
        if( resultCode == resultCloseApp ) {
            setResult( resultCloseApp, null );

            finish();
        }

        if( resultCode == SettingsFragment.RESULT_LOGOUT ) {
            logout();
        }

        if( resultCode == resultAppCreated ) {
            if( data != null ) {
                // Remembers the new app's id so the reload opens it. Clearing the stored
                // LastCreatedBizId stops setupList from opening it again later.
                pendingBizId = data.getExtras().getString( "bizID" );

                AppUtils.saveSetting( "LastCreatedBizId", "", this );
            }

            login();
        }

        // An edited or deleted app needs a fresh list but nothing opened afterward.
        if( resultCode == resultAppUpdated || resultCode == resultAppRemoved ) {
            pendingBizId = "";

            login();
        }
    }

    @Override
    protected void onPause() {
        searchView.setVisibility( View.GONE );

        super.onPause();

        AppUtils.pauseView( findViewById( R.id.main_content ) );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to this screen resets the search and shows the full list.
        searchField.setText( "" );

        searchView.setIconified( true );

        filterApps( "" );

        AppUtils.restoreLayout( findViewById( R.id.main_content ) );
    }

    @Override
    public void onPageAction(AppSettings app, short action) {
        switch( action ){
            // Action 1 opens the app directly. Action 2 records it as selectedApp, loads its data
            // by numeric id and then calls loadSelectedApp; a non-numeric biz id makes parseInt
            // throw.
            case 1:
                openApp( app );
                break;

            case 2:
                showProgressDialog( "" );
                selectedApp = app;
                BizLoader.loadBizData( Integer.parseInt( app.getBizId() ) );
                loadSelectedApp();
                break;
        }
    }
}
