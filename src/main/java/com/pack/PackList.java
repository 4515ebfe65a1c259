/*
 * Shows a pack. It reads the layout name and pack id from its intent, builds the base frame, and
 * nests either the named layout or the offline view. For the applist layout it then loads the pack
 * in the background. A worker thread fetches the pack details, passes them to config.load, builds
 * the pack typeface and fetches the pack's rows, then posts 1 on success or 0 on any exception.
 * The handler runs on the main thread, where the activity is created; it hides the loader and then
 * shows either the header and grid or a toast.
 */
package com.pack;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PackList extends PackBaseActivity 
{
	
	GridView gridView;
	String errorMessage;
	/**
	 * Replaced by the worker thread and read by the handler after message 1.
	 */
	ArrayList<HashMap<String,String>> packItems = new ArrayList<HashMap<String,String>>();
	
	PackGridAdapter packAdapter = null;
	/**
	 * Holds the activity only weakly, so pending messages do not keep a finished activity alive.
	 */
	private final PackListHandler handler = new PackListHandler(this);
	ArrayList<HashMap<String,Object>> appList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		String layoutname = "";
		
		//Show status bar
		if(!AppUtils.getSetting("isAppetize", PackList.this).equals("1"))
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		//Get parameters
		Bundle b = getIntent().getExtras();
		// The extras must be present: layout names the layout to nest, and packid feeds the
		// config.
		layoutname = b.getString("layout");
		// Set before setContentView because the base class passes packId to the PackConfig
		// constructor there.
		packId = b.getString("packid");
		
		//set view
		setContentView(R.layout.pack_template);
		layoutName = layoutname;
		// Resolves the layout name to a resource id at run time; a name with no matching layout
		// gives 0.
		int Id = getResources().getIdentifier(layoutName, "layout", getPackageName());
		ViewGroup inclusionLayout = (ViewGroup)findViewById(R.id.inclusionlayout);
		View childView = null;
		// When offline, the offline view replaces the named layout; loadPackData checks the
		// network again and starts nothing.
		if(AppUtils.isNetworkAvailable(this))
		{
			childView = getLayoutInflater().inflate(Id, null);			
		}
		else
		{
			childView = createOfflineView();
		}
		
		inclusionLayout.addView(childView);
        // Layout params exist only after addView, because the view was inflated without a parent;
        // they are then widened to fill the inclusion layout.
        childView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        childView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
	        
	    //Locate Grid box view
     	if(layoutname != null)
     	{
     		// Only the applist layout has the grid and triggers the data load.
     		if(layoutname.equals("applist"))
     		{
     			gridView = (GridView) findViewById(R.id.appsList);
     			
     			//Load pack data
     			loadPackData();
     		}
     	}
	}
	
	/**
	 * Starts nothing without a network. Otherwise the fetch runs off the main thread, and the
	 * order matters: the font name comes from the settings that config.load fills.
	 */
	private void loadPackData()
	{
		//Check internet connection
		if(AppUtils.isNetworkAvailable(this))
		{
		    new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						
						appList = ApiClient.getPackDetails(packId, PackList.this);
						//Load configuration
						config.load(appList, PackList.this);		
						//Load Font
						packTypeface = Typeface.createFromAsset(getAssets(), String.format("fonts/%s", PackConfig.PackSettings.getFont()));
						//Gettin apps
						packItems = ApiClient.getPackApps(packId, PackList.this);
						
						// Message 1 means the data loaded; the handler still checks the first row
						// for the error marker.
						handler.sendEmptyMessage(1);
						
					}
					catch(Exception e)
					{
						// Any failure in the chain, including bad details rejected by config.load,
						// ends here with a generic communication error.
						errorMessage = getResources().getString(R.string.comunication_error);
				    	handler.sendEmptyMessage(0);
					}
				}
			}).start();
		}	
	}
	
	private static class PackListHandler extends Handler 
    {
		
		private final WeakReference<PackList> activityRef;
  		
  		/* Constructor*/
        public PackListHandler(PackList activity) 
        {
        	activityRef = new WeakReference<PackList>(activity);
        }
        
        /* Handle message*/
		@Override
        public void handleMessage(Message msg) 
		{
			PackList packListObj = activityRef.get();
			
            if (packListObj != null) 
            {
            	try {packListObj.hideLoading();} catch(Exception e){e.printStackTrace();}
            	
            	if(msg.what == 1)
            	{
            		// A first row whose biz_id is error marks a failed fetch of the pack's rows
            		// and gets its own toast text.
            		String valString = packListObj.packItems.get(0).get("biz_id");
            		if(valString.equals("error"))
            		{
            			AppUtils.showToast(packListObj, (ViewGroup) packListObj.findViewById(R.id.custom_toast_layout_id), packListObj.getResources().getString(R.string.menu_label_49), "error", 0, true);
            		}
            		else
            		{
            			packListObj.showPackContent();
            		}
	            }
            	else if(msg.what == 0)
                {
            		AppUtils.showToast(packListObj, (ViewGroup) packListObj.findViewById(R.id.custom_toast_layout_id), packListObj.errorMessage, "error");
                }
           
            	super.handleMessage(msg);
            }
        }
    }
	
	/**
	 * Runs on the handler's thread after the load. It sets the header from the pack label, colour
	 * and typeface, then binds the grid to the fetched rows.
	 */
	private void showPackContent()
	{
        TextView aboutTxt = (TextView) findViewById(R.id.textAboutUsHeader);
        aboutTxt.setText(PackConfig.PackSettings.getLabel());
        aboutTxt.setTextColor(Color.parseColor( PackConfig.PackSettings.getLabelColor() ) );
        aboutTxt.setTypeface(packTypeface);
        
        packAdapter = new PackGridAdapter(PackList.this, packItems);
		gridView.setAdapter(packAdapter);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();

	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
