/*
 * Builds the market's account screen: the stored user name and photo, a profile square in the
 * accent color, and three feature buttons with icons from the app's assets. The square and the
 * buttons all go through onClick. onClick launches MarketSimple for a result, passing the shared
 * market data, the name of the fragment to host and a title. Notifications and favorites open only
 * when the network is available; otherwise the inherited no-internet view is shown. When the
 * launched screen returns result code 11, the name and photo are reloaded from settings.
 */
package com.elroZo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import devTools.AppUtils;

public class MarketAccountFragment extends AppLoadingFragment implements
		View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Kept in the inherited loadingView field, which loadUserImage and onActivityResult later
		// search for views.
		loadingView = inflater.inflate(R.layout.market_account_frame, container, false);
		// An empty stored usr_name falls back to a string resource.
		String userName = AppUtils.getSetting("usr_name", getContext()).isEmpty() ? getResources().getString(R.string.menu_label_233) :AppUtils.getSetting("usr_name", getContext());
		((TextView) loadingView.findViewById(R.id.textLabel)).setText(userName);
		LinearLayout bckCl = (LinearLayout) loadingView.findViewById(R.id.pencilColor);
		settingBackgroundSquare(bckCl);
		loadUserImage();

		ImageView favoritesIcon = (ImageView) loadingView.findViewById(R.id.favoritesIcon);
		ImageView pushIcon = (ImageView) loadingView.findViewById(R.id.pushIcon);
		ImageView settingsIcon = (ImageView) loadingView.findViewById(R.id.settingsicon);

		Picasso.with(getContext())
				.load(String.format("file:///android_asset/%s", String.format("%sic_favorites.png", "graphics/features/")))
				.resize(50, 50)
				.into(favoritesIcon);
		Picasso.with(getContext())
				.load(String.format("file:///android_asset/%s", String.format("%sic_bell.png", "graphics/features/")))
				.resize(50, 50)
				.into(pushIcon);
		Picasso.with(getContext())
				.load(String.format("file:///android_asset/%s", String.format("%sic_settings.png", "graphics/features/")))
				.resize(50, 50)
				.into(settingsIcon);

		loadingView.findViewById(R.id.pencilColor).setOnClickListener(this);

		loadingView.findViewById(R.id.btnFavorites).setOnClickListener(this);
		loadingView.findViewById(R.id.btnNotifications).setOnClickListener(this);
		loadingView.findViewById(R.id.btnSettings).setOnClickListener(this);
		
		return loadingView;
	}

	private void settingBackgroundSquare(LinearLayout bckCl) {
		if(bckCl != null) {
			// Expects the layout to give this view a GradientDrawable background, which is
			// recolored in place; the host activity must be a MarketBaseActivity to supply the
			// accent color.
			GradientDrawable bgShape = (GradientDrawable) bckCl.getBackground();
			bgShape.setColor(Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
		}
	}

	private void loadUserImage(){
		// With no stored usr_image, the image box keeps what the layout shows.
		if (!AppUtils.getSetting("usr_image", getActivity()).isEmpty()){
			ImageView imgBox = (ImageView) loadingView.findViewById(R.id.imgBox);
			Picasso.with(getContext())
					.load(AppUtils.getSetting("usr_image", getActivity()))
					.resize(200,200)
					.into(imgBox);
		}
	}

	private void openProfile(){
		Bundle extras = new Bundle();
		extras.putSerializable("market_data", ((MarketBaseActivity)getActivity()).marketData);
		extras.putString("fragment", "Profile_Fragment");
		extras.putString("label", getString(R.string.editprofile));
		Intent mIntent = new Intent(getContext(), MarketSimple.class);
		mIntent.putExtras(extras);
		// All four launches use request code 11; onActivityResult checks only the result code.
		startActivityForResult(mIntent, 11);
	}

	private void openSettings(){
		Bundle extras = new Bundle();
		extras.putSerializable("market_data", ((MarketBaseActivity)getActivity()).marketData);
		extras.putString("fragment", "Settings_Fragment");
		extras.putString("label", getString(R.string.menu_label_5));
		Intent mIntent = new Intent(getContext(), MarketSimple.class);
		mIntent.putExtras(extras);
		startActivityForResult(mIntent, 11);
	}

	private void openNotifications(){
		Bundle extras = new Bundle();
		extras.putSerializable("market_data", ((MarketBaseActivity)getActivity()).marketData);
		extras.putString("fragment", "Notifications_Fragment");
		extras.putString("label", getString(R.string.menu_label_274));
		Intent mIntent = new Intent(getContext(), MarketSimple.class);
		mIntent.putExtras(extras);
		startActivityForResult(mIntent, 11);
	}

	private void openFavorites(){
		Bundle extras = new Bundle();
		extras.putSerializable("market_data", ((MarketBaseActivity)getActivity()).marketData);
		extras.putString("fragment", "Favorites_Fragment");
		extras.putString("label", getString(R.string.favoriteapps));
		Intent mIntent = new Intent(getContext(), MarketSimple.class);
		mIntent.putExtras(extras);
		startActivityForResult(mIntent, 11);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// These are separate if checks rather than else-if; at most one matches, because each
		// compares a different id.
		if(v.getId() == R.id.pencilColor){
			openProfile();
		}

		if (v.getId() == R.id.btnSettings)
			openSettings();
		if(v.getId() == R.id.btnNotifications){
			if(AppUtils.isNetworkAvailable(getActivity())){
				openNotifications();
			}else {
				showNoInternet(false);
			}
		}
		if(v.getId() == R.id.btnFavorites){
			if(AppUtils.isNetworkAvailable(getActivity())){
				openFavorites();
			}else {
				showNoInternet(false);
			}

		}

	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// The result code, not the request code, must be 11. The empty-name fallback from
		// onCreateView is not applied here, so an empty usr_name leaves the label blank.
		if(resCode == 11){
			((TextView) loadingView.findViewById(R.id.textLabel)).setText(AppUtils.getSetting("usr_name", getContext()));
			loadUserImage();
		}
	}

}
