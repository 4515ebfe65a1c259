/*
 * Adapts a list of rows into a grid, one icon per row: each cell gets a downloaded image, a short
 * name in the pack font and colour, and a click handler. getView reuses recycled cells through
 * PackItemHolder and rebinds the image, label and position tag on every call. A click reads the
 * row at the tagged position, resets some session state and starts an activity whose class name is
 * built from the row's biz_layout. The row's ids go to that activity in a bundle.
 */
package com.pack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class PackGridAdapter extends BaseAdapter 
{
    private Activity activity;
    /**
     * Rows are read by key; a missing key throws when trim is called on the null value.
     */
    ArrayList<HashMap<String, String>> items=new ArrayList<HashMap<String, String>>();
    public ImageLoader imageLoader; 
    /**
     * Each adapter keeps its own inflater, obtained from its own activity.
     */
    private LayoutInflater inflater = null;
    /**
     * Set true once a click has started the target activity.
     */
    public boolean activityStarted = false;
    
    View currentView;
     
    public PackGridAdapter(Activity a, ArrayList<HashMap<String, String>> pitems){
        activity = a;
    	items=pitems;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
   
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position itself, not the row's map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
       
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        View vi=convertView;
        currentView = vi;
        
        // The icon URL is the configured base URL, then /icon/, then the trimmed biz_icon; it is
        // then passed through AppUtils.resolveImageUrl together with the file name.
        String bizURL = String.format("%s/icon/%s",AppUtils.getSetting("paptapUrl", activity), items.get(position).get("biz_icon").trim());	           
        bizURL = AppUtils.resolveImageUrl(bizURL, items.get(position).get("biz_icon").trim());
        
        PackItemHolder holder = null;
        
        // Inflates and caches child views only for a new cell; a recycled cell reuses the holder
        // stored in its tag.
        if (convertView == null)
        { 
	        vi = inflater.inflate(R.layout.pack_icon_layout, null);
	        currentView = vi;
	       
	        holder = new PackItemHolder();
	        
	        holder.container = (LinearLayout)vi.findViewById(R.id.layoutGridbtn);
	        holder.icon = (ImageView)vi.findViewById(R.id.imgGridInflater); 
	        holder.label = (TextView)vi.findViewById(R.id.griditemtext);
	        
	        vi.setTag(holder);
        }
        else
        {
        	holder = (PackItemHolder)vi.getTag();
        }
        
        // Tags are reset on every bind because a recycled cell may now show a different row, and
        // the click handler reads its position from this tag.
        holder.container.setTag(position);
        holder.icon.setTag(bizURL);
        
        try
        {
        	// Loads the image at 80 by 80 and caches it under bizImages/ plus the row's biz_id;
        	// failures are only logged.
        	imageLoader.loadImage(bizURL, holder.icon, String.format("bizImages/%s", items.get(position).get("biz_id")), 80, 80);
        }
        catch(Exception e){e.printStackTrace();}
        
        //Change Font to Label
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), String.format("fonts/%s", PackConfig.PackSettings.getFont()));
        
        // Backslash-escaped single and double quotes in the short name become plain quotes, so
        // Joe\'s is shown as Joe's.
        String label = items.get(position).get("biz_short_name").trim();
        label = label.replaceAll("\\\\'", "'");
		label = label.replaceAll("\\\\\"", "\"");
		
        holder.label.setText(label);
        // The colour text in PackSettings must be one that Color.parseColor accepts, such as
        // #RRGGBB, or the call throws.
        holder.label.setTextColor(Color.parseColor(PackConfig.PackSettings.getIconTextColor()));
		// tf is built again from the pack font file named in PackSettings on every bind.
		holder.label.setTypeface(tf);
		
		holder.container.setOnClickListener(new View.OnClickListener(){
            public void onClick(View vi){
            	// The position comes from the clicked container's tag rather than the captured
            	// argument, so it follows recycling.
            	int pos = (Integer)vi.getTag();
        		String biz_id = items.get(pos).get("biz_id").trim();
        		String biz_first_id = items.get(pos).get("biz_first_id").trim();
        		String biz_num_mod = items.get(pos).get("biz_num_mod").trim();
        		String ms_view_type = items.get(pos).get("ms_view_type").trim();
        		String biz_layout = items.get(pos).get("biz_layout").trim();
        		
        		// Before leaving, the session's current class is set to the category class, the
        		// stored app value is cleared and fromShortcut is saved as 0.
        		AppState.Session.setCurrentClass("category.Category");
        		AppState.Session.appSettings.setValue("");
        		AppUtils.saveSetting("fromShortcut", "0", activity);
            	// Opens the target at level 1 with parent 0, using biz_first_id as modID and
            	// fromMenu 0.
            	Bundle bundle = new Bundle();
        		// passing various values via bundle
            	bundle.putString("biz_id", biz_id);
            	bundle.putString("biz_num_mod", biz_num_mod);
            	bundle.putString("modID", biz_first_id);
            	bundle.putString("biz_mod_mod_name", "");
            	bundle.putString("ms_level_no", "1");
            	bundle.putString("md_parent", "0");
            	bundle.putString("ms_view_type", ms_view_type);
            	bundle.putString("fromMenu", "0"); 
        		
        		// Change to that layout
        		Intent newActivity = null;
        		try 
        		{
        			// The target activity is com.jaltaTix.Layout plus biz_layout; an unknown value
        			// is only logged and nothing opens.
        			newActivity = new Intent(activity, Class.forName(String.format("com.jaltaTix.Layout%s", biz_layout)));
        			newActivity.putExtras(bundle);
        			((Activity)vi.getContext()).startActivityForResult(newActivity,101);
        			activityStarted = true;
        		} catch (ClassNotFoundException e) 
        		{
        			e.printStackTrace();
        		}
        		
            }
        });
            
        return vi;
    }
    
    /**
     * Caches a cell's three child views so that recycled cells skip findViewById.
     */
    public static class PackItemHolder 
    {
    	public TextView label;
    	public ImageView icon;
    	public LinearLayout container;
    }

}
