/*
 * Sends a launch on to a business screen. onCreate shows a progress dialog, configures the
 * Facebook login library and stores base URLs. It then reads biz_id from the intent: with an id it
 * loads the business data on a worker thread and posts message 4, and without one it calls
 * showSplashScreen directly. showSplashScreen opens the admin preview for push launches by special
 * users and calls openBizLayout otherwise. openBizLayout either builds the screen offline from the
 * local database or fetches business info on a thread and lets the handler call openMainMenu. The
 * static bizId, errorMessage and progressDialog carry state between the UI thread, the worker
 * threads and the handler.
 */
package com.global;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.app.model.AppState;
import com.lormeDex.AdminPreview;
import com.biz.BizLoader;
import com.biz.CustomerApi;
import com.biz.LoyaltyRepository;
import com.biz.PushNotifications;
import com.facebook.login.DefaultAudience;
import com.paptap.pt390037.R;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.ApiClient;
import devTools.AppUtils;
import devTools.ProgressHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import pl.droidsonroids.gif.GifImageView;

/**
 * Entry activity that resolves the business from the "biz_id" extra and forwards to the matching
 * com.jaltaTix.LayoutN screen, then finishes itself.
 */
public class ShortCut extends Activity {
	/**
	 * Never null after onCreate; openAdminPreview forwards it unchanged, and openMainMenu adds
	 * routing keys to it and passes it on as the next screen's extras.
	 */
	Bundle extras;
	/**
	 * Holds "0" unless the launch carried fromsplash, and only "0" lets the ProgressHelper overlay
	 * appear in showSplashScreen.
	 */
	String fromSplash;
	/**
	 * An empty string means no business was named, so the background load and the visit record are
	 * skipped; a non-empty value must be numeric because onCreate and the offline path parse it.
	 */
	private static String bizId;
	private DatabaseHelper database;
	/**
	 * Written by the worker thread in openBizLayout just before it sends message 2, then read on
	 * the UI thread by openMainMenu.
	 */
	private ArrayList<HashMap<String, Object>> bizInfo;
	public Activity activity;
	private static String errorMessage;
	/**
	 * Shown first thing in onCreate and dismissed by the handler on message 0 or 2.
	 */
	private static ProgressDialog progressDialog;
    private boolean backBlocked = false;
    /**
     * Created in showSplashScreen, which runs before openBizLayout can send message 0 or 2, so the
     * handler finds it set when it dismisses it.
     */
    private ProgressHelper progressHelper;
    /**
     * Created on the UI thread with the activity, so it is bound to the main looper and worker
     * threads use it to get back to the UI.
     */
    private final ShortCutHandler handler = new ShortCutHandler(this);

    // 0: show error, 2: open main menu, 3: open biz layout, 4: show splash screen
    private static class ShortCutHandler extends Handler {
        /**
         * A weak reference, so a message still queued after the activity is gone does not keep it
         * alive, and handleMessage then does nothing.
         */
        private final WeakReference<ShortCut> activityRef;

        public ShortCutHandler(ShortCut activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShortCut activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 0 || msg.what == 2) {
                    // The business fetch is over, so the dialogs that wait for it close.
                    progressDialog.dismiss();
                    activity.progressHelper.dismiss();
                }
                if (msg.what == 0) {
                    AppUtils.showToast(activity.activity, (ViewGroup) activity.activity.findViewById(R.id.custom_toast_layout_id), getErrorMessage(), "error");
                }
                if (msg.what == 2) {
                    activity.openMainMenu();
                }
                if (msg.what == 3) {
                    activity.openBizLayout();
                }
                if (msg.what == 4) {
                    activity.showSplashScreen();
                }
            }
        }
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_splash_screen);
		 activity = this;
		 
			AppUtils.initActivity(ShortCut.this);
			
	      AppUtils.initContext(ShortCut.this);
	      // Indeterminate and not cancelable; the transparent background and custom layout replace
	      // the default dialog look.
	      progressDialog = ProgressDialog.show(ShortCut.this, "", "", true,false);
	      progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	      progressDialog.setContentView(R.layout.progress_bar);
		   	// Facebook login asks only for email, requests all permissions at once, and uses
		   	// friends as the default audience.
		   	Permission[] permissions = new Permission[] {
	    			Permission.EMAIL                
	    			};
	    	
	    	SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
	        .setAppId(getResources().getString(R.string.app_id))
	        .setNamespace("paptaphome")
	        .setPermissions(permissions)
	        .setAskForAllPermissionsAtOnce(true)
	        .setDefaultAudience(DefaultAudience.FRIENDS)
	        .build();
	    	SimpleFacebook.setConfiguration(configuration);
	    	
			// Extras may be null here; a missing bundle is replaced with an empty one, and a
			// missing biz_id is read as an empty id.
			extras = getIntent().getExtras();
			if (extras == null) {
			extras = new Bundle();
			}
			if (extras != null) {
			fromSplash = extras.getString("fromsplash");
			}
			if (fromSplash == null) {
			fromSplash = "0" ;
			}
			
			
			bizId=extras.getString("biz_id", "");
			// These settings are read elsewhere; themeUrl is used by showSplashScreen to build the
			// background image paths.
			AppUtils.saveSetting("paptapUrl",String.format("https://%s",this.getString(R.string.paptap_domain)),this);
			AppUtils.saveSetting("themeUrl",String.format("https://%s/paptap",this.getString(R.string.theme_domain)),this);


			AppUtils.saveSetting("storageUrl",String.format("https://%s/bobile",this.getString(R.string.theme_domain)),this);


			
			// A launch from a notification carries that notification's id in "id" and the
			// notification is cancelled; -1 means there is none.
			int notificationId = getIntent().getIntExtra("id", -1);
		if(notificationId != -1) {
		    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    manager.cancel(notificationId);
		}
	if(!bizId.isEmpty()) {

        // The flag DealsAdapter.dataLoaded marks data that is already loaded, so loadBizData is
        // skipped. It is cleared afterwards so the next launch loads again. The splash is then
        // shown through the handler on the UI thread.
        new Thread(() -> {
            if(!DealsAdapter.dataLoaded) {
                BizLoader.loadBizData(Integer.parseInt(bizId));
            }
            DealsAdapter.dataLoaded = false;
            handler.sendEmptyMessage(4);
        }).start();

	}
	else {
		showSplashScreen();
	}
	}

	  /**
	   * Shows the theme background when a biz_theme setting exists. For theme t1 the path is
	   * <themeUrl>/templates/t1/new_background.jpg, or .gif for the live version. The GIF view is
	   * used only when the network is up and biz_theme_live_background is "1". Otherwise the still
	   * image view is shown, and the other view is hidden in each case. Afterwards the method
	   * records the visit, starts the preload tasks and routes the launch.
	   */
	  private void showSplashScreen(){
		  if(!AppUtils.getSetting("biz_theme").equals("")) {
		      ImageLoader imageLoader = new ImageLoader(this);
		      String theme_img = String.format("%s/templates/%s/new_background.jpg", AppUtils.getSetting("themeUrl", this), AppUtils.getSetting("biz_theme"));
		      String theme_gif = String.format("%s/templates/%s/new_background.gif", AppUtils.getSetting("themeUrl", this), AppUtils.getSetting("biz_theme"));
		      try {
		          if(AppUtils.isNetworkAvailable(this) && AppUtils.getSetting("biz_theme_live_background").equals("1")){
                      com.bumptech.glide.Glide.with(this).load(theme_gif).into((GifImageView) findViewById(R.id.img_splashGif));
                      imageLoader.loadImage(theme_gif, this, findViewById(R.id.img_splash),String.format("theme/%s",AppUtils.getSetting("biz_theme")),320,568);
                      findViewById(R.id.img_splashGif).setVisibility(View.VISIBLE);
                      findViewById(R.id.img_splash).setVisibility(View.INVISIBLE);
                  }else{
                      com.bumptech.glide.Glide.with(this).load(theme_img).into((GifImageView)findViewById(R.id.img_splashGif));
                      imageLoader.loadImage(theme_img, this, findViewById(R.id.img_splash),String.format("theme/%s",AppUtils.getSetting("biz_theme")),320,568);
                      findViewById(R.id.img_splashGif).setVisibility(View.INVISIBLE);
                      findViewById(R.id.img_splash).setVisibility(View.VISIBLE);
                  }
		    } catch (Exception e1) {
				e1.printStackTrace();
			}
		  }
		  if(!bizId.isEmpty()) {
              new CustomerApi().setCustomerHistory(bizId, "visited");
          }
	 
			database = new DatabaseHelper(ShortCut.this);
			
			progressHelper=new ProgressHelper();
			
			// The overlay appears only when ProgressHelper allows it and the launch did not come
			// from the splash.
			if (progressHelper.shouldShow((Activity) ShortCut.this)&& fromSplash.equals("0")){
			   
			   progressHelper.show((Activity) ShortCut.this);
			   }
			 Preloader.Tasks.run((Activity) ShortCut.this);
			 	AppState.Session.setActive(false);
			 // Special users opening a push notification go to the admin preview; all other
			 // launches go through openBizLayout.
			 if (PushNotifications.isSpecialUser()&& extras.containsKey("push_type")){
				 openAdminPreview();
		    }
			 else  {
				 openBizLayout();
		    }
			 
	    }
	  
	  	private void openAdminPreview(){
			Intent Login123 = new Intent(ShortCut.this, AdminPreview.class);
			Login123.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Login123.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Login123.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Login123.putExtras(extras);
			ShortCut.this.startActivity(Login123);
			ShortCut.this.overridePendingTransition(0, 0);
			ShortCut.this.finish();
			 
		 }
	  	
		 /**
		  * Sets fromShortcut to "1" before either path runs. When online, it fetches the business
		  * info on a worker thread, and the handler goes on to openMainMenu or shows an error
		  * toast. When offline, the business opens only if it is stored locally. The first
		  * module's name and view type are then looked up in the local tables, and the layout
		  * screen is started directly.
		  */
		 private void openBizLayout(){
			 AppUtils.saveSetting("fromShortcut","1",this);
			 
			 if(!AppUtils.isNetworkAvailable(activity)) {
				 
				 // offline: open the business from the locally stored favorites
				 if(AppUtils.isBizStored(bizId, activity)) {
	    				// The trimmed id is parsed to a number and then embedded in the queries
	    				// below.
	    				long bizIdValue = Long.parseLong(bizId.trim());
	    				Cursor c = database.rawQuery(String.format("SELECT * FROM tbl_favorites where biz_id=%d",bizIdValue));
	    		    	c.moveToFirst();

	    		    	String biz_num_mod = c.getString(c.getColumnIndex("biz_num_mod"));
						String biz_first_id = c.getString(c.getColumnIndex("biz_first_id"));
						String biz_first_namemod ="";
						String biz_first_viewtype  ="";
						
						String biz_layout = c.getString(c.getColumnIndex("biz_layout"));
				 	    // The first module's name stays "" when no tbl_biz_module row matches.
				 	    Cursor c_temppages = database.rawQuery(String.format("SELECT * FROM tbl_biz_module where bm_biz_id=%d and bm_biz_mod_mod_id=%s",bizIdValue, biz_first_id));
				 	    if (c_temppages.getCount() >0){
				 	    	c_temppages.moveToFirst();
				 	    	biz_first_namemod = c_temppages.getString(c_temppages.getColumnIndex("bm_biz_mod_mod_name"));
				 	    }
				 	    // View type of the first module at level 1. When no row exists and
				 	    // biz_first_id is "0", the main menu view type from favorites is used
				 	    // instead; otherwise it stays "".
				 	    c_temppages = database.rawQuery(String.format("SELECT * FROM tbl_mod_struct where ms_biz_id=%d and ms_mod_id=%s and ms_level_no=1",bizIdValue, biz_first_id));
				 	    if (c_temppages.getCount() >0){
				 	    	c_temppages.moveToFirst();
				 	    	biz_first_viewtype = c_temppages.getString(c_temppages.getColumnIndex("ms_view_type"));
				 	    } else{
				 	    	if (c.getString(c.getColumnIndex("biz_first_id")).equals("0")){
					    		biz_first_viewtype = c.getString(c.getColumnIndex("biz_mainmenu_view_type"));
	   	    					}
				 	    	}
					    	// A missing layout falls back to Layout1 with the Menu view and marks
					    	// the session as using the default layout.
					    	if (biz_layout ==null) {
					    		biz_layout = "1";
					    		biz_first_viewtype = "Menu";
					    		AppState.Session.setDefaultLayout(true);
					    	}
					    	
						
					    	Intent nextScreen = null;
					    	
							if (biz_first_viewtype.equals("Add_Event")) {
								biz_first_viewtype = "Calendar";
							}
							Bundle b = new Bundle();
			                b.putString("biz_id", bizId);
					    	b.putString("biz_num_mod",biz_num_mod);
					    	b.putString("modID",biz_first_id);
			                b.putString("biz_mod_mod_name",biz_first_namemod);
			                b.putString("ms_level_no","1");
							b.putString("md_parent","0");
							b.putString("ms_view_type",biz_first_viewtype);
			                b.putString("fromMenu","0");
			                b.putString("frompush","0");
			               
			                // push_type is passed through, or "" when the launch had none.
			                b.putString("push_type", extras.getString("push_type")==null?"":extras.getString("push_type"));	
			                
			                
				              // The class name is built from the layout number, for example "3"
				              // gives com.jaltaTix.Layout3; an unknown number leaves nextScreen null
				              // and an error toast is shown.
				              String layout = String.format("com.jaltaTix.Layout%s", biz_layout);
				              try {
				            	  nextScreen = new Intent(activity, Class.forName(layout));
				            	  nextScreen.putExtras(b);
				              } catch (ClassNotFoundException e) {
				            	  e.printStackTrace();
				              }
				              if (nextScreen != null) {
				            	  nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            	  nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            	  nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					    		  activity.startActivity(nextScreen);
					    	}else {
					    		errorMessage = getResources().getString(R.string.comunication_error);
								AppUtils.showToast(activity, (ViewGroup)activity
										.findViewById(R.id.custom_toast_layout_id), errorMessage, "error");
					    	}
							activity.finish();
	    			}
	    			else {
	    			    // A business that is not stored locally cannot open offline, so the user
	    			    // is told there is no connection and the activity closes.
	    			    Toast.makeText(ShortCut.this, getResources().getString(R.string.no_internet),Toast.LENGTH_LONG).show();
	    				activity.finish();
	    			}
			 } else {
			   		new Thread(() -> {
                       try {
                           
                           bizInfo =  ApiClient.getBizInfo(bizId,ShortCut.this);
                           // Message 2 hands control to openMainMenu on the UI thread.
                           handler.sendEmptyMessage(2);
                           
                       } catch (final Exception e) {
                           // Any exception, including a failed request, ends in the communication
                           // error toast through message 0.
                           errorMessage = getResources().getString(R.string.comunication_error);
                           handler.sendEmptyMessage(0);
                       }
                   }).start();
			 }
             
         }
		 
		 /**
		  * Requires at least one row in bizInfo. That row's biz_layout picks the Layout class, and
		  * its main menu view type becomes ms_view_type, with Add_Event mapped to Calendar. For
		  * example, biz_layout "2" with view type "Add_Event" starts com.jaltaTix.Layout2 with
		  * ms_view_type "Calendar".
		  */
		 private void openMainMenu(){
			 Intent nextScreen = null;
				String biz_layout = (String)bizInfo.get(0).get("biz_layout");
				
				String menu_viewtype = "";
        	 
				menu_viewtype = (bizInfo.get(0).get("biz_mainmenu_view_type").equals("Add_Event")? "Calendar" : (String)bizInfo.get(0).get("biz_mainmenu_view_type"));

               // Only a badgeEnum of "notifications" lowers the badge through LoyaltyRepository;
               // "" and other values are ignored.
               if(extras.containsKey("badgeEnum")){
                   String badgeEnum = extras.getString("badgeEnum");
                   if(!badgeEnum.equals("")){
                       if(badgeEnum.equals("notifications")){
                           LoyaltyRepository.subtractBadge(badgeEnum);
                           LoyaltyRepository.decrementBadge(badgeEnum);
                       }
                   }
               }

     	      // The received extras are reused, so launch keys such as push_type travel on with
     	      // these routing keys. modID "0" with an empty module name matches the offline case
     	      // where biz_first_id "0" uses the main menu view type.
     	      extras.putString("biz_id", bizId);
     		  extras.putString("biz_num_mod",(String)bizInfo.get(0).get("biz_num_mod"));
                extras.putString("modID","0");
                extras.putString("biz_mod_mod_name","");
                extras.putString("ms_level_no","1");
              extras.putString("md_parent","0");
                extras.putString("ms_view_type", menu_viewtype);
			     	extras.putString("fromMenu","0");
                 
                 
                 String layout = String.format("com.jaltaTix.Layout%s", biz_layout);
                 try {
                 	 nextScreen = new Intent(activity, Class.forName(layout));
	              nextScreen.putExtras(extras);
                 } catch (ClassNotFoundException e) {
                 	
                 	e.printStackTrace();
                 }
                 if (nextScreen != null) {
                 	
                 	nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 	nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 	nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    		activity.startActivity(nextScreen);
		    	}else {
		    		errorMessage = getResources().getString(R.string.comunication_error);
					AppUtils.showToast(activity, (ViewGroup)activity
							.findViewById(R.id.custom_toast_layout_id), errorMessage, "error");
		    	}
				activity.finish();
         
		 }
		 
		 static String getErrorMessage(){
		 		return errorMessage;
		 	}


    @Override
    public void onBackPressed() {
        if (backBlocked) {
            return;
        }
        super.onBackPressed();
    }
	}
