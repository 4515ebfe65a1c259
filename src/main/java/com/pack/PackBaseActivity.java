/*
 * Wraps each subclass layout inside a shared market frame, paints the pack background, shows a
 * spinning loading overlay and owns a slide-up menu with three actions. setContentView inflates
 * the frame and nests the subclass layout in it. It then builds a PackConfig from packId, starts
 * the loading overlay and attaches the hidden menu view, so packId must be set before it is
 * called. btn_menu_click slides the menu up and fills it with the menu2 to menu4 labels from
 * PackConfig.PackSettings. Picking a row, or pressing the button again, animates the rows out one
 * by one from the last, slides the panel down and runs the chosen action.
 */
package com.pack;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

public abstract class PackBaseActivity extends FragmentActivity 
{
	/**
	 * rootLayout holds the inflated market frame, and contentFrame is the slot inside it where the
	 * subclass layout is nested.
	 */
	protected RelativeLayout rootLayout;
	protected FrameLayout contentFrame;
	/**
	 * Both are looked up by showLoading and stay null until it has run, so hideLoading must come
	 * after it.
	 */
	public ProgressBar progressBar;
    public LinearLayout loadingOverlay;
    private ArrayAdapter<String> menuAdapter;
    private ArrayList<String> menuItems;
    private ListView menuList;
    private RelativeLayout container;
    private ViewGroup menuView;
    
    /**
     * Holds the tapped row position, or -1 when the menu was closed with its button;
     * executeMenuAction switches on it after the close animation.
     */
    private int selectedMenu;
    
    public Typeface defaultTypeface;
    public Typeface packTypeface;
    public String layoutName = "";
    /**
     * Set true on back press and just before handing off to a mail app.
     */
    public boolean leaving = false;
    public String pendingText = null;
    public String subtitle = "";
    
    /**
     * Becomes true as soon as the open animation starts, not when it ends.
     */
    private boolean menuOpen = false;
    /**
     * Height of container, captured once on the first global layout pass and used as the bottom
     * edge when the menu panel is placed by hand.
     */
    private int containerHeight = 0;
    
    /**
     * Row currently being animated out while closing; it counts down from the last row to 0.
     */
    private int menuIndex = -1;
    
    /**
     * Must be assigned before setContentView, which passes it to the PackConfig constructor.
     */
    public String packId;
    public PackConfig config;
    
	/**
	 * Builds the screen in a fixed order: market frame with the subclass layout nested in it, the
	 * real content view, config, background, loading overlay, height capture and menu. The
	 * findViewById calls after the super call only find their views because the frame is attached
	 * by then.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		
		//Default Typeface
		defaultTypeface = Typeface.createFromAsset(getAssets(), "fonts/avantgargotitctregular.ttf");
		// getting the screen layout
		LayoutInflater inflater = (LayoutInflater) this.getLayoutInflater();
		
		// If inflating either layout throws, the method returns before any content view is set.
		try
		{
			rootLayout = (RelativeLayout) inflater.inflate(R.layout.activity_market, null, false); 
			contentFrame = (FrameLayout) rootLayout.findViewById(R.id.market_content);
			// attachToRoot is true, so the subclass layout becomes a direct child of contentFrame.
			inflater.inflate(layoutResID, contentFrame, true);
		}
		catch(Exception e)
		{
			return;
		}
		
		super.setContentView(rootLayout);
		
		//Load pack definition
		config = new PackConfig(packId, this);

		//Set background
		container = (RelativeLayout) findViewById(R.id.container_main);

		// Chooses the background call by API level: the deprecated setter below 16, the helper
		// with the one-argument getDrawable below 21, and the theme-aware getDrawable overload
		// from 21 on.
		if (android.os.Build.VERSION.SDK_INT < 16) 
		{
			container.setBackgroundDrawable(getResources().getDrawable(R.drawable.packbackground));
		}
		else if(android.os.Build.VERSION.SDK_INT < 21)
		{
			AppUtils.setBackground(container, getResources().getDrawable(R.drawable.packbackground));
		}
		else
		{
			AppUtils.setBackground(container, getResources().getDrawable(R.drawable.packbackground, null));
		}
		
		// The spinner keeps running until a subclass calls hideLoading once its data has arrived.
		showLoading();
		
		//Get container Height
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			@Override
			public void onGlobalLayout() 
			{
				// The listener removes itself after the first layout pass, so later size changes
				// do not update containerHeight.
				containerHeight = container.getHeight();
				//remove the listener
				container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}	 
	    });
		
		//MENU CODE
		ViewGroup vg = (ViewGroup)findViewById(R.id.root);
		// Inflated against the root for its layout params but not attached, then added by hand
		// below; it stays invisible until the menu button is pressed.
		menuView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.market_pack_menu, vg, false);
		menuView.setVisibility(View.INVISIBLE);
	    menuList = (ListView) menuView.findViewById(R.id.pack_menu_list);
	   
	    View panel = menuView.findViewById(R.id.hidden_panel);
	    panel.setBackgroundColor(Color.WHITE);
	    vg.addView(menuView);

	}  
	
	///////////////////MENU CODE
	public void btn_menu_click(View window)
	{	
		selectedMenu = -1;
		
		if(!menuOpen)
		{
			// Places the panel by hand from 150 pixels down to containerHeight, spanning the
			// container's width.
			menuView.layout(container.getLeft(), 150, container.getRight(), containerHeight);
			menuView.setVisibility(View.VISIBLE);
			
			Animation animBottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up); 
			
			animBottomUp.setAnimationListener(new Animation.AnimationListener() 
			{
			        // Rows are created only once the slide-up ends, so they can fade in after the
			        // panel is in place; each opening builds a fresh list.
			        @Override
			        public void onAnimationEnd(Animation arg0) 
			        {
			        	//Add Menu Items
			        	menuItems = new ArrayList<String>(){
			                {			                   	
			                	add(PackConfig.PackSettings.getMenu2());
			                	add(PackConfig.PackSettings.getMenu3());
			                	add(PackConfig.PackSettings.getMenu4());
			                }
			                
			            };      
			            
			            // AlphaInAnimationAdapter wraps the plain adapter so that rows fade in, 50
			            // ms apart when a view animator is available.
			            menuAdapter = new ArrayAdapter<String>(PackBaseActivity.this, R.layout.pack_menu_item, android.R.id.text1, menuItems);
			            AlphaInAnimationAdapter animcAdapter = new AlphaInAnimationAdapter(menuAdapter);
			            animcAdapter.setAbsListView(menuList);
			            if(animcAdapter.getViewAnimator() != null)
			            {
			            	animcAdapter.getViewAnimator().setAnimationDelayMillis(50);
			            }
			            menuList.setAdapter(animcAdapter);
			                  
			            menuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			                @Override
			                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
			                {	                	
			                	// Remembers the tapped position (0, 1 or 2) and starts the close
			                	// sequence; the action itself runs only after the panel has slid
			                	// down.
			                	selectedMenu = position;			                	
			                	closeMenu();
			                }
			             });
			        }
			        @Override
			        public void onAnimationRepeat(Animation anim) {}
			        @Override
			        public void onAnimationStart(Animation anim) {}
			});
			
			menuView.startAnimation(animBottomUp);
			menuOpen = true;
		}
		else
		{
			closeMenu();
		}
	}

    // closing menu
	private void closeMenu()
	{
		menuOpen = false;
			
		try
		{
			// start removing from the last menu item
			menuIndex = menuItems.size() - 1;
			removeMenuItems();
		}
		catch(Exception e)
		{
			menuOpen = true;
		}
	}

    /**
     * Animates the row at menuIndex out. When that animation ends, it removes the item, refreshes
     * the adapter and calls itself with the next lower index. With three rows it runs for 2, 1 and
     * 0; at 0 it slides the whole panel down instead, then hides it and calls executeMenuAction.
     */
    private void removeMenuItems()
	{
		Animation animMenuDown = AnimationUtils.loadAnimation(this, R.anim.menu_down);
		
		//Get item at position
		final View item = menuList.getChildAt(menuIndex);
		item.startAnimation(animMenuDown);
		
		animMenuDown.setAnimationListener(new Animation.AnimationListener() 
		{
		        @Override
		        public void onAnimationEnd(Animation arg0) 
		        {
		        	// Removing from the end leaves the lower indexes, which are still to be
		        	// animated, unchanged.
		        	menuItems.remove(menuIndex);
		        	menuAdapter.notifyDataSetChanged();
		        	if(menuIndex == 0)
		        	{
		        		Animation animBottomDown = AnimationUtils.loadAnimation(PackBaseActivity.this, R.anim.bottom_down); 
		        		animBottomDown.setAnimationListener(new Animation.AnimationListener() 
		    			{
		    			        @Override
		    			        public void onAnimationEnd(Animation arg0) 
		    			        {
		    			        	menuOpen = false;
		    			        	
		    			        	// Parks the panel at the container's bottom edge and hides it;
		    			        	// the next opening lays it out again at the top offset.
		    			        	menuView.layout(container.getLeft(), container.getBottom(), container.getRight(), containerHeight);
		    			        	menuView.setVisibility(View.INVISIBLE);	
		    			        	
		    			        	executeMenuAction();
		    			        }
		    			        @Override
		    			        public void onAnimationRepeat(Animation anim) {}
		    			        @Override
		    			        public void onAnimationStart(Animation anim){}
		    			});
		        		
		        		menuView.startAnimation(animBottomDown);
		        		
		        	}
		        	else
		        	{
		        		menuIndex --;
		        		removeMenuItems();
		        	}
		        }
		        @Override
		        public void onAnimationRepeat(Animation anim) {}
		        @Override
		        public void onAnimationStart(Animation anim){}
		});
	}
	
	/**
	 * Runs the action for the picked row: 0 shares the app, 1 opens its store page and 2 starts an
	 * email. -1, or any other value, does nothing.
	 */
	private void executeMenuAction()
	{
		switch(selectedMenu)
		{
			case 0:
				//Share app
				try
				{
					// The store link is built from the package name, and a different store link is
					// used when AppUtils.isAmazonDevice is true.
					String appLink = String.format("https://play.google.com/store/apps/details?id=%s",getPackageName());
					
					if(AppUtils.isAmazonDevice())
					{
						appLink = String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", getPackageName());
					}
					
					String twitterMock = PackConfig.PackSettings.getShareBody();
					
					// A shorter copy of the share body is passed alongside the full one; a body of
					// 200 characters, for example, becomes its first 139.
					if(!(PackConfig.PackSettings.getShareBody().equals("")) && (PackConfig.PackSettings.getShareBody().length() > 140))
					{
						twitterMock = PackConfig.PackSettings.getShareBody().substring(0, 139);	
					}
					
					AppUtils.shareContent(PackBaseActivity.this, PackConfig.PackSettings.getShareSubject(), PackConfig.PackSettings.getShareBody(), twitterMock, appLink);
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
				catch(OutOfMemoryError oom)
				{
					// An OutOfMemoryError only triggers a garbage-collection request.
					System.gc();
				}
				break;
			case 1:
				//Rate App
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The market: scheme opens the device's store app; if nothing handles it, the
					// exception is caught below and only logged.
					intent.setData(Uri.parse(String.format("market://details?id=%s",getPackageName())));
					startActivity(intent);
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
				catch(OutOfMemoryError oom)
				{
					System.gc();
				}
				break;
			case 2:
				//Mail
				try
				{				
					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{PackConfig.PackSettings.getEmail()});
					i.putExtra(Intent.EXTRA_SUBJECT, PackConfig.PackSettings.getMailSubject());
					// The rfc822 type asks for apps that send email. Only
					// ActivityNotFoundException is caught here, and it is shown as an error toast.
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_TEXT , "");
					leaving = true;
					startActivity(i);			
				}
				catch(ActivityNotFoundException e)
				{
					AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_30), "error");
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Uses the views that showLoading looked up.
	 */
	public void hideLoading()
	{
		progressBar.clearAnimation();
		loadingOverlay.setVisibility(View.GONE);
	}

	/**
	 * Looks up the overlay and the spinner each time and spins the bar around its centre: four
	 * turns over 4000 ms, which is one turn per second, repeating until hideLoading clears the
	 * animation.
	 */
	public void showLoading()
	{
		loadingOverlay = (LinearLayout)findViewById(R.id.loadingOverLayout);                    	
		progressBar = (ProgressBar)findViewById(R.id.mainProgressBarLoading);
		Animation rotate = new RotateAnimation(0.0f, 360f * 4, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000*4);
		rotate.setRepeatMode(Animation.INFINITE);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setFillEnabled(true);
		rotate.setFillAfter(true);
		progressBar.startAnimation(rotate);	
		loadingOverlay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns a new, unattached offline view with its message and reload label in defaultTypeface;
	 * that typeface is set only in setContentView, so call this after it.
	 */
	public View createOfflineView()
	{
	    // getting the screen layout
		LayoutInflater inflater = (LayoutInflater) this.getLayoutInflater();
		View retorno = inflater.inflate(R.layout.offline, null);	
				
		TextView offlineMsg	= (TextView)retorno.findViewById(R.id.offline_message);
		offlineMsg.setText(this.getResources().getString(R.string.no_internet));
		offlineMsg.setTypeface(this.defaultTypeface);
				
		TextView offlineBtn = (TextView)retorno.findViewById(R.id.offline_reload);
		offlineBtn.setText(this.getResources().getString(R.string.menu_label_129));
		offlineBtn.setTypeface(this.defaultTypeface);
		
		return retorno;
	}
	
	/**
	 * Restarts PackList with only the current layout name in its extras, then closes this screen.
	 */
	public void btn_reload_Click(View window)
	{
		// Change to that layout
		Intent newPack = new Intent(this, PackList.class);
		Bundle b = new Bundle();
		b.putString("layout", layoutName);
		newPack.putExtras(b);
		startActivity(newPack);
		finish();
	}
	
	/**
	 * Hides the soft keyboard using the tapped view's window token.
	 */
	public void screen_Click(View v)
	{
		 //Hide keyboard
		AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
	}
	@Override
	public void onBackPressed(){
		leaving = true;
		super.onBackPressed();
	}
	public void btn_back_click(View v){
		finish();
	}
}
