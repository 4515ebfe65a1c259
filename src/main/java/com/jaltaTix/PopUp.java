/*
 * Shows a full-screen greeting for a push entry. When a network is available, onCreate requests
 * the greeting JSON for the "md_parent" id with action code 5; otherwise it shows a no-internet
 * toast. getJSON routes the response to showMembershipPrize, which inflates the layout named by
 * "view_android", sets the background image, texts and colors, and applies three fonts. The
 * content stays transparent until every font is applied, either directly or after FontLoadTask
 * calls back, then fades in as progress is dismissed. The close button and back both finish with a
 * slide-down transition.
 */
package com.jaltaTix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.model.AppState;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import devTools.AppUtils;
import devTools.FontLoadTask;
import devTools.HttpRequestTask;

public class PopUp extends BizActivity implements View.OnClickListener,FontLoadTask.FontLoadListener, HttpRequestTask.JsonCallback{
	
	private LayoutInflater inflater = null;
	View contentView;
	/**
	 * Kept index-aligned with the fonts list in showMembershipPrize; afterwards it holds only the
	 * views whose fonts FontLoadTask still has to load.
	 */
	ArrayList<TextView> textViews = new ArrayList<TextView>();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Bundle bundle = getIntent().getExtras();
		String lastHistEntryId = bundle.getString("md_parent");
		bizId = bundle.getString("biz_id");
		setContentView(R.layout.frame_greeting_full);
		// Lets the content lay out under the system bars for the full-screen look.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		ImageView close = (ImageView)findViewById(R.id.btnClosePopUp);
		close.setOnClickListener(this);
	    if (AppUtils.isNetworkAvailable(this)){
	    	showProgress("");
	    	int action = 5;
	    	// Builds
	    	// <paptapUrl>/api/get_push.php?action=getGreeting&bizid=<bizId>&push_id=<md_parent>.
	    	String url = String.format("%s/api/get_push.php?action=%s&bizid=%s&push_id=%s",AppUtils.getSetting("paptapUrl",this),"getGreeting", AppState.Session.appSettings.getBizId(),lastHistEntryId);
    		new HttpRequestTask(action, this, this).execute(new String[] {url,AppState.Session.appSettings.getBizId()});
	   	} else {
	   		dismissProgress();
	   		AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),	getResources().getString(R.string.no_internet),"error");
	    }
	 }
	
	private void showMembershipPrize(JSONObject object){
		try {
			String identifier = String.format("frame_greeting_%s",object.getString("view_android"));
			// Example: view_android "2" selects the layout frame_greeting_2; an unknown name gives
			// 0, so inflate throws and the catch below still reveals the screen.
			int resourceId = getResources().getIdentifier(identifier, "layout", getPackageName());
			RelativeLayout mainContainer = (RelativeLayout)findViewById(R.id.container_main);
			// With attachToRoot true, inflate returns mainContainer itself, so the fade applies to
			// the whole container and the text views are found within it.
			contentView = inflater.inflate(resourceId, mainContainer, true);
			contentView.setAlpha(0f);
			// Only a successful load is handled; on failure the container keeps its current
			// background.
			Target target = new Target(){
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
					mainContainer.setBackground(new BitmapDrawable(getResources(), bitmap));
				}
				@Override
				public void onBitmapFailed(Drawable errorDrawable) {}
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {}
			};
			Picasso.with(this).load(object.getString("background")).into(target);
			// Keep a strong reference to the target while the image loads
			mainContainer.setTag(target);
			TextView greatings = (TextView)contentView.findViewById(R.id.greatings);
			TextView mainText = (TextView)contentView.findViewById(R.id.mainText);
			TextView signature = (TextView)contentView.findViewById(R.id.signuture);
			textViews.add(greatings);
			textViews.add(mainText);
			textViews.add(signature);
			greatings.setText(object.getString("greeting"));
			mainText.setText(object.getString("main_text"));
			signature.setText(object.getString("signature"));
			// An invalid color string makes parseColor throw, which jumps to the catch with the
			// remaining fields left unset.
			greatings.setTextColor(Color.parseColor(object.getString("color1")));
			mainText.setTextColor(Color.parseColor(object.getString("color2")));
			signature.setTextColor(Color.parseColor(object.getString("color3")));
			ArrayList<String> fonts = new ArrayList<String>();
			fonts.add(object.getString("font1"));
			fonts.add(object.getString("font2"));
			fonts.add(object.getString("font3"));
			List<String> list = Arrays.asList(getResources().getAssets().list("fonts"));
			// Fonts found in assets or on disk are applied right away; the rest are loaded in the background
			for (int i = 0; i < fonts.size(); i++){
				String fontName = fonts.get(i);
				// Example: with fonts ["", "A.ttf", "B.ttf"], A.ttf in assets and B.ttf nowhere,
				// the empty name is dropped and A.ttf is applied to mainText and dropped. That
				// leaves fonts ["B.ttf"] and textViews [signature]. Removing from both lists and
				// stepping i back keeps them aligned.
				if (fontName.equals("")){
					fonts.remove(i);
					textViews.remove(i);
					i--;
				}
				else if (list.contains(fontName)) {
					textViews.get(i).setTypeface(Typeface.createFromAsset(this.getAssets(), String.format("fonts/%s", fontName)));
					fonts.remove(i);
					textViews.remove(i);
					i--;
				}else{
					String fontName2 = AppUtils.getFontFilePath(fontName);
					if (!fontName2.equals("")) {
						textViews.get(i).setTypeface(Typeface.createFromFile(fontName2));
						fonts.remove(i);
						textViews.remove(i);
						i--;
					}
				}
			}
			// onFontsLoaded or onNoFonts then finishes the fade and dismisses progress.
			if (fonts.size() != 0)		
				new FontLoadTask(this).execute(fonts);
			else{  
				contentView.animate().alpha(1.0f).setDuration(500);
				dismissProgress();
			}
		} catch (Exception ex) {
			if (contentView != null)
				contentView.animate().alpha(1.0f).setDuration(500);
			dismissProgress();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent result){
		super.onActivityResult(requestCode, resultCode, result);
	}
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
	}

	@Override
	public void getJSON(int actionCode, String json) {
		super.getJSON(actionCode, json);
		if (actionCode == 5){
			JSONObject jsonObj = null;
			// A parse failure leaves jsonObj null; showMembershipPrize then fails inside its try
			// and only clears progress.
			try {jsonObj = new JSONObject(json);} catch (JSONException e) {e.printStackTrace();}
			showMembershipPrize(jsonObj);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnClosePopUp){
			finish();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
		}
	}

	@Override
	public void onFontsLoaded(ArrayList<Typeface> typefaces) {
		// The typefaces are matched by position to the views left in textViews.
		for (int i = 0, size = typefaces.size(); i < size; i++)
			textViews.get(i).setTypeface(typefaces.get(i));
		contentView.animate().alpha(1.0f).setDuration(500);
		dismissProgress();
	}
	
	@Override
	public void onNoFonts() {
		contentView.animate().alpha(1.0f).setDuration(500);
		dismissProgress();
	}

}
