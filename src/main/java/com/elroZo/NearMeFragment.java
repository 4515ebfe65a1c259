/*
 * Shows nearby businesses on a map and lets the user filter them by sub-category, using the Amazon
 * maps API when AppUtils.isAmazonDevice() is true and Google Maps otherwise. onCreateView inflates
 * the activity's shared contentView, reads the distance setting, wires the floating button to a
 * category popup and starts the map. Once a map is available, selectCategoryAndRefresh sends the
 * nearMe request, getJSON parses the reply into businesses, and showMarkers adds one marker per
 * business after its image loads. Tapping a marker maps its id back to a list position, and
 * showBizInfo slides up a detail panel with directions, call and text actions. subCategoryId and
 * subCategoryName persist across these calls and are reset together when the filter is cleared.
 */
package com.elroZo;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.geo.mapsv2.MapFragment;
import com.amazon.geo.mapsv2.model.LatLng;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.paptap.pt390037.R;

import com.app.model.BusinessProfile;
import com.app.model.MenuItem2;
import com.biz.ResponseParser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import location.CurrentLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own close-button listener, map-ready callback and HTTP callback, so every server
 * reply arrives in getJSON keyed by the request code given to HttpRequestTask.
 */
public class NearMeFragment extends AppLoadingFragment implements View.OnClickListener,
		OnMapReadyCallback, HttpRequestTask.JsonCallback {
	/**
	 * Null until the first nearMe reply is parsed; showMarkers stores each marker's position in
	 * this list and showBizInfo reads the business back by that position.
	 */
	ArrayList<BusinessProfile> businesses;
	/**
	 * Once set, reopening the popup builds the adapter from this cache instead of sending request
	 * 7 again.
	 */
	ArrayList<MenuItem2> categories;
	
	/**
	 * Reassigned each time the popup is inflated; loadCategories attaches its adapter here, so
	 * this must be set before loadCategories runs.
	 */
	RecyclerView listView;
	FloatingActionButton fab;

	CategoryAdapter adapter;
	private TextView categoryNameText;
	private RelativeLayout labelWrapper;

	/**
	 * Kept as text because it goes into the query string unchanged; it is parsed with
	 * Integer.parseInt only when the range circle is drawn.
	 */
	private String distance = "0";
	/**
	 * Sent as the unit parameter; becomes mile when the stored distance type is "1".
	 */
	private String distanceUnit = "km";
	/**
	 * 1 for km and 1.6 for miles; the range circle multiplies by it, e.g. 5 miles gives 5 * 1000 *
	 * 1.6 = 8000 m, while showBizInfo divides by it for display.
	 */
	private double distanceFactor = 1;

	/**
	 * Set only in onMapReady; showMarkers draws on it when non-null.
	 */
	GoogleMap googleMap;
	/**
	 * Set only in initMap; showMarkers draws on it when mapFragment is non-null.
	 */
	com.amazon.geo.mapsv2.AmazonMap amazonMap;
	
	View popupView;
	MapFragment mapFragment;

	/**
	 * 0 means no filter; it is sent as subCatId and decides whether Clear shows in the popup and
	 * whether the label shows on rebuild.
	 */
	int subCategoryId = 0;
	String subCategoryName = "";

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The activity holds one contentView; the old one is detached from its parent before a new
		// layout is stored in the same field.
		if (((MarketBaseActivity) getActivity()).contentView != null) {
			ViewGroup parent = (ViewGroup) ((MarketBaseActivity) getActivity()).contentView.getParent();
			if (parent != null)
				parent.removeView(((MarketBaseActivity) getActivity()).contentView);
		}

		// The layout matches the map API that initMap later looks up by R.id.mapview; an inflation
		// failure is swallowed and contentView keeps its previous value.
		try {
			if (devTools.AppUtils.isAmazonDevice()){
				((MarketBaseActivity) getActivity()).contentView = inflater.inflate(R.layout.market_nearme_amazon, container, false);
			} else {
				((MarketBaseActivity) getActivity()).contentView = inflater.inflate(R.layout.market_nearme, container, false);
			}
		} catch (Exception e) { }

		// The base fragment and every findViewById in this class search loadingView, so it must
		// point at the newly inflated layout.
		loadingView = ((MarketBaseActivity) getActivity()).contentView;

		// Radius and unit type come from tbl_settings; a type of "1" switches to miles, and any
		// other value keeps km with factor 1.
		DatabaseHelper db = new DatabaseHelper(getContext());
		Cursor usrCursor = db.rawQuery("select * from tbl_settings");
		distance = usrCursor.getString(usrCursor.getColumnIndex("USR_DISTANCE"));
		String distType = usrCursor.getString(usrCursor.getColumnIndex("USR_DISTANCE_TYPE"));
		usrCursor.close();
		if (distType.equals("1")) {
			distanceUnit = "mile";
			distanceFactor = 1.6;
		}

		// The filter icon is tinted with the market accent colour, and the button background is
		// tinted white.
		Bitmap markerIcon = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_filter_fb)).getBitmap();
		markerIcon = devTools.AppUtils.tintBitmap(markerIcon, Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
		
		fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		fab.setImageBitmap(markerIcon);
		fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
		// Offline, this shows the no-internet view; otherwise it opens the activity popup,
		// inflates the category list into popupData and fills it from the cache or through request
		// 7.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (devTools.AppUtils.isNetworkAvailable(getActivity())) {
					((MarketBaseActivity) getActivity()).showPopup("");
					LinearLayout popupData = (LinearLayout) getActivity().findViewById(R.id.popupData);

					// With attachToRoot true the returned view is popupData itself, so later
					// lookups search the whole popup container.
					popupView = inflater.inflate(R.layout.market_popup_categories, popupData, true);
					TextView buttonClear = (TextView) popupView.findViewById(R.id.buttonClear);
					buttonClear.setTextColor(Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));

					// Clear is shown only while a filter is active.
					if (subCategoryId == 0) buttonClear.setVisibility(View.GONE);
					else buttonClear.setVisibility(View.VISIBLE);

					// Clears both filter fields and forces a new nearMe request for all businesses
					// before closing the popup.
					buttonClear.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							subCategoryId = 0;
							subCategoryName = "";
							selectCategoryAndRefresh(0, true);
							((MarketBaseActivity)getActivity()).hidePopup();
						}
					});

					listView = (RecyclerView) popupView.findViewById(R.id.listBtnList);
					// Passing null makes loadCategories skip parsing and reuse the cached
					// categories.
					if (categories != null) {
						loadCategories(null);
					} else {
						new HttpRequestTask(
										7, NearMeFragment.this, getActivity()).execute(String.format(
												"%s/api/app_market.php?action=%s",
												AppUtils.getSetting("paptapUrl", getActivity()),
												"getSubCategoryList"), null);
					}
				} else {
					showNoInternet(false);
				}
			}
		});

		ImageView closeCatLabel = (ImageView) loadingView.findViewById(R.id.closeCatLabel);
		devTools.AppUtils.tintImage(closeCatLabel, Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
		// Removing the label filter works like Clear in the popup; selectCategoryAndRefresh with 0
		// resets the name and id itself.
		closeCatLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectCategoryAndRefresh(0, true);
			}
		});

		labelWrapper = (RelativeLayout) loadingView.findViewById(R.id.labelWrapper);
		categoryNameText = (TextView) loadingView.findViewById(R.id.categoryNameText);

		// Restores the label when a filter survives a view rebuild; its text is set later by
		// selectCategoryAndRefresh.
		if (subCategoryId != 0) labelWrapper.setVisibility(View.VISIBLE);

		initMap();

		return ((MarketBaseActivity) getActivity()).contentView;
	}

	/**
	 * Parses data into categories when given, otherwise uses the cache; a click stores the item's
	 * position as the filter id and its label as the name, then refetches and closes the popup.
	 */
	private void loadCategories(JSONArray data) {
		if (data != null) categories = ResponseParser.parseCategories(data);

		adapter = new CategoryAdapter(
				getActivity(), categories, R.layout.market_list_layout, new CategoryAdapter.OnCategoryClickListener() {
			@Override
			public void onCategoryClick(MenuItem2 item) {
				subCategoryId = item.getPosition();
				subCategoryName = item.getLabel();
				selectCategoryAndRefresh(item.getPosition(), true);
				((MarketBaseActivity) getActivity()).hidePopup();
			}
		});
		// Marks the current filter in the list.
		adapter.selectedId = subCategoryId;
		adapter.appTheme = ((MarketBaseActivity) getActivity()).marketData;
			
		listView.setLayoutManager(new LinearLayoutManager(getContext()));
		listView.setAdapter(adapter);
	}

	/**
	 * On the Amazon path the map is taken directly from the activity's fragment manager and data
	 * is requested at once; on the Google path the child fragment hands the map to onMapReady
	 * later.
	 */
	private void initMap(){
		if(devTools.AppUtils.isAmazonDevice()){
			mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.mapview);
	
			if (mapFragment != null) {
				amazonMap = mapFragment.getMap();
				LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
				Location bestLocation = null;

				// Keeps the last known fix with the smallest accuracy radius across enabled
				// providers and skips providers without a fix; with neither location permission
				// the method returns before centring the map or requesting data.
				for (String provider : locationManager.getProviders(true)) {
					if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					
					Location l=locationManager.getLastKnownLocation(provider);
					if(l == null) {
						continue;
					}
					if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
						// Found best last known location
						bestLocation = l;
					}
				}
				
				amazonMap.setMyLocationEnabled(true);

				// The fix found above is used only for this warning; the camera centres on
				// CurrentLocation.
				if(bestLocation == null){
					Log.w("ActionPopUp Worning","Could not obtain location");
			    }

				amazonMap.setMyLocationEnabled(true);
				
				final LatLng center = new LatLng(
						CurrentLocation.latitude,
						CurrentLocation.longitude
				);

				com.amazon.geo.mapsv2.CameraUpdate cu = com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(center, 12);
				amazonMap.moveCamera(cu);
				// Reuses businesses if already loaded, otherwise sends the nearMe request.
				selectCategory(0);

				// The range circle is drawn after a 2 second delay, with radius distance * 1000 *
				// distanceFactor metres, e.g. "10" km gives 10000.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						devTools.AppUtils.drawRangeCircle(getActivity(),
								amazonMap, center,
								Integer.parseInt(distance) * 1000 * distanceFactor,
								Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
					}
				}, 2000);
			}
		} else {
			((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(this);
		}
	}

	/**
	 * Shows the given filter and reuses businesses that are already loaded rather than fetching.
	 */
	private void selectCategory(int subCategoryId) {
		selectCategoryAndRefresh(subCategoryId, false);
	}

	/**
	 * Offline, it hides the button and shows the no-internet view, leaving the filter as it was.
	 * Id 0 hides the label and resets both filter fields; any other id shows the label with
	 * subCategoryName, so callers set the name first.
	 */
	private void selectCategoryAndRefresh(int subCategoryId, boolean refresh) {
		if (devTools.AppUtils.isNetworkAvailable(getActivity())) {
			if (subCategoryId == 0) {
				labelWrapper.setVisibility(View.GONE);
				subCategoryName = "";
				this.subCategoryId = 0;
			} else {
				labelWrapper.setVisibility(View.VISIBLE);
				categoryNameText.setText(subCategoryName);
			}
			
			// The cached list is reused only when it exists and refresh is false; every other case
			// shows loading and sends request 6, which getJSON turns into markers.
			if (businesses != null && !refresh) {
				showMarkers();
			} else {
				((MarketBaseActivity) getActivity()).showLoading();
				// The parameter, not the field, is sent; e.g. id 0, distance "10", unit km gives
				// action=nearMe&subCatId=0&distance=10&unit=km.
				new HttpRequestTask(
						6, NearMeFragment.this, getActivity()).execute(String.format(
								"%s/api/app_market.php?action=%s&subCatId=%s&distance=%s&unit=%s",
								AppUtils.getSetting("paptapUrl", getActivity()),
								"nearMe", subCategoryId, distance, distanceUnit), null);
			}
		} else {
			fab.setVisibility(View.GONE);
			showNoInternet(false);
		}
	}

	/**
	 * Clears the active map and adds one marker per business once its image loads; markerIndexes,
	 * shared by every callback of this call, maps marker ids to list positions as strings.
	 */
	private void showMarkers(){
		// marker id -> position in businesses
		final Map<String, String> markerIndexes = new HashMap<String, String>();

		BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_marker);
		// Images are resized to 73% of the pin width so they fit inside the pin drawn by
		// makeMarkerIcon; e.g. a 100 px pin gives 73 px images.
		double markerSize = bd.getBitmap().getWidth() * 0.73;
		
		if(googleMap != null){
			googleMap.clear();

			Handler handler = new Handler();
			
			final com.google.android.gms.maps.model.LatLng center = new com.google.android.gms.maps.model.LatLng(
					CurrentLocation.latitude,
					CurrentLocation.longitude
			);
			
			// Any failure while drawing the delayed circle, such as a non-numeric distance, is
			// swallowed.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						devTools.AppUtils.drawRangeCircle(
								getActivity(), googleMap,
								center, Integer.parseInt(distance) * 1000 * distanceFactor,
								Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor())
						);
					} catch (Exception e) { }
				}
			}, 2000);		

			// Pre-increment makes the first business index 0, and each callback captures its own
			// final copy.
			int i = -1;
			for (final BusinessProfile business : businesses) {
				final int index = ++i;
				final ImageView markerImage = new ImageView(getContext());
				// Loads the getCategory() value as the marker image; onError adds no marker, so
				// there can be fewer markers than businesses.
				Picasso.with(getContext())
						.load(business.getCategory())
						.resize((int) markerSize, (int) markerSize)
						.into(markerImage, new Callback() {
					@Override
					public void onError() { }

					@Override
					public void onSuccess() {
						double bLat = Double.parseDouble(business.getLatitude());
						double bLng = Double.parseDouble(business.getLongitude());
						
						com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(bLat, bLng);
						BitmapDrawable mIcon = (BitmapDrawable) markerImage.getDrawable();
						MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(
								BitmapDescriptorFactory.fromBitmap(makeMarkerIcon(mIcon.getBitmap())));
						
						// The listener is set again on every successful load; each one reads the
						// same markerIndexes map, and returning false lets the map run its default
						// marker behaviour too.
						googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(Marker marker) {
								int index = Integer.parseInt(markerIndexes.get(marker.getId()));
								showBizInfo(index);
								return false;
							}
						});

						// A marker id exists only after addMarker, so the mapping is stored
						// afterwards.
						Marker marker = googleMap.addMarker(markerOptions);
						markerIndexes.put(marker.getId(), String.valueOf(index));
					}
				});
			}
		}
		
		// Repeats the same steps on the Amazon map with its own LatLng, marker and listener types.
		if(mapFragment != null){
			amazonMap.clear();
			int i = -1;
			for (final BusinessProfile business : businesses) {
				final int index = ++i;
				final ImageView markerImage = new ImageView(getContext());
				Picasso.with(getContext())
						.load(business.getCategory())
						.resize((int) markerSize, (int) markerSize)
						.into(markerImage, new Callback() {
					@Override
					public void onError() { }

					@Override
					public void onSuccess() {
						double bLat = Double.parseDouble(business.getLatitude());
						double bLng = Double.parseDouble(business.getLongitude());

						LatLng latLng = new LatLng(bLat, bLng);

						BitmapDrawable mIcon = (BitmapDrawable) markerImage.getDrawable();
						com.amazon.geo.mapsv2.model.MarkerOptions markerOptions = new com.amazon.geo.mapsv2.model.MarkerOptions().position(latLng).icon(
								com.amazon.geo.mapsv2.model.BitmapDescriptorFactory.fromBitmap(makeMarkerIcon(mIcon.getBitmap())));
						
						amazonMap.setOnMarkerClickListener(new com.amazon.geo.mapsv2.AmazonMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(com.amazon.geo.mapsv2.model.Marker marker) {
								int index = Integer.parseInt(markerIndexes.get(marker.getId()));
								showBizInfo(index);
								return false;
							}
						});
						
						com.amazon.geo.mapsv2.model.Marker marker = amazonMap.addMarker(markerOptions);
						markerIndexes.put(marker.getId(), String.valueOf(index));
					}
				});
			}
		}
	}

	/**
	 * Draws the accent-tinted pin on a transparent ARGB_8888 bitmap of the pin's size, then the
	 * business image on top of it.
	 */
	private Bitmap makeMarkerIcon(Bitmap userImage) {
		Bitmap markerIcon = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_marker)).getBitmap();
		markerIcon = devTools.AppUtils.tintBitmap(markerIcon, Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));

		Bitmap bmOverlay = Bitmap.createBitmap(markerIcon.getWidth(), markerIcon.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmOverlay);

		double size = markerIcon.getWidth();
		c.drawBitmap(markerIcon, 0, 0, null);
		// Offset is half the space left beside a 73% image; for a 100 px pin, (100 - 73) / 2 = 13
		// px from left and top.
		int imgSize = (int) ((size - (size * 0.73)) / 2);
		c.drawBitmap(userImage, imgSize, imgSize, null);
		return bmOverlay;
	}

	/**
	 * Fills the bottom panel for the business at index; each action is tinted and wired when its
	 * data is present, or greyed with its listener removed when absent, and then the button hides
	 * and the panel slides up.
	 */
	private void showBizInfo(int index){
		final BusinessProfile business = businesses.get(index);
		
		TextView bizName = (TextView) loadingView.findViewById(R.id.bizName);
		TextView bizAddress = (TextView) loadingView.findViewById(R.id.bizAddress);
		TextView bizDistanceTv = (TextView) loadingView.findViewById(R.id.bizDistance);
		final TextView buttonInfo = (TextView) loadingView.findViewById(R.id.buttonInfo);
		final TextView goLabel = (TextView) loadingView.findViewById(R.id.goLabel);
		final TextView callLabel = (TextView) loadingView.findViewById(R.id.callLabel);
		final TextView textLabel = (TextView) loadingView.findViewById(R.id.textLabel);

		ImageView btnClosePopUp = (ImageView) loadingView.findViewById(R.id.btnClosePopUp);
		final ImageView locationIcon = (ImageView) loadingView.findViewById(R.id.locationIcon);
		final ImageView callIcon = (ImageView) loadingView.findViewById(R.id.callIcon);
		final ImageView textIcon = (ImageView) loadingView.findViewById(R.id.textIcon);

		final LinearLayout bizGolocation = (LinearLayout) loadingView.findViewById(R.id.bizGolocation);
		final LinearLayout bizCall = (LinearLayout) loadingView.findViewById(R.id.bizCall);
		final LinearLayout bizSms = (LinearLayout) loadingView.findViewById(R.id.bizSms);
		
		RatingBar bizRating1 = (RatingBar) loadingView.findViewById(R.id.bizinfoRating);
		// The rating is the getWebsite() value parsed as a float; layer 2 of the rating drawable
		// is the filled-star layer, tinted with the accent colour.
		bizRating1.setRating(Float.parseFloat(business.getWebsite()));

		LayerDrawable stars1 = (LayerDrawable) bizRating1.getProgressDrawable();
		stars1.getDrawable(2).setColorFilter(
				Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()),
				PorterDuff.Mode.SRC_ATOP);
		
		buttonInfo.setTextColor(Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
		buttonInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(devTools.AppUtils.isNetworkAvailable(getActivity())) {
					openAppActivity(business);
				} else {
					showNoInternet(false);
				}
			}
		});
		devTools.AppUtils.tintImage(btnClosePopUp, Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
		bizName.setText(business.getDescription());
		bizAddress.setText(business.getSnapchat());
		
		btnClosePopUp.setOnClickListener(this);
		// Cleared first so the previous business's distance does not stay if computing this one
		// fails.
		bizDistanceTv.setText("");

		String distance = "";
		if(!devTools.AppUtils.isNullOrEmpty(business.getLatitude()) && !devTools.AppUtils.isNullOrEmpty(business.getLongitude())) {
			try {
				float[] results = new float[1];
				Location.distanceBetween(
						Double.parseDouble(business.getLatitude()),
						Double.parseDouble(business.getLongitude()),
						CurrentLocation.latitude,
						CurrentLocation.longitude,
						results);
				// distanceBetween yields metres; e.g. 3200 m becomes 3.2, then 2.0 with factor
				// 1.6, shown as "2.00" plus the miles label.
				double distInKm = results[0] / 1000;
				distInKm /= distanceFactor;
				String distLabel = "";
				if (distanceUnit.equals("km")) {
					distLabel = getActivity().getResources().getString(R.string.kmaway);
				} else {
					distLabel = getActivity().getResources().getString(R.string.milesaway);
				}
				// Locale.ENGLISH keeps a dot as the decimal separator.
				distance = String.format(Locale.ENGLISH, "%.2f %s", distInKm, distLabel);
			} catch (Exception ex) { }
			bizDistanceTv.setText(distance);

			goLabel.setTextColor(Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
			devTools.AppUtils.tintImage(locationIcon, Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
			bizGolocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens a geo URI at the business coordinates with getSnapchat() as the search
					// query.
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(String.format(
							"geo:%s,%s?q=%s",
							business.getLatitude().trim(),
							business.getLongitude().trim(),
							business.getSnapchat())));
					startActivity(i);
				}
			});
		} else {
			bizGolocation.setOnClickListener(null);
			goLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.market_gray_color));
			devTools.AppUtils.tintImage(locationIcon, ContextCompat.getColor(getContext(), R.color.market_gray_color));
		}

		// The call action dials getInstagram() through a tel: URI; if no app handles it, an error
		// toast is shown.
		if(!devTools.AppUtils.isNullOrEmpty(business.getInstagram())) {
			callLabel.setTextColor(Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
			devTools.AppUtils.tintImage(callIcon, Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
			bizCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Intent callContact = new Intent(Intent.ACTION_VIEW);
						callContact.setData(Uri.parse(String.format("tel:%s", business.getInstagram())));
						startActivity(callContact);
					} catch (ActivityNotFoundException ex) {
						devTools.AppUtils.showToast(getActivity(),
								(ViewGroup) ((Activity) view.getContext()).findViewById(R.id.custom_toast_layout_id),
								view.getResources().getString(R.string.menu_label_39), "error");
					}
				}
			});
		} else {
			bizCall.setOnClickListener(null);
			callLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.market_gray_color));
			devTools.AppUtils.tintImage(callIcon, ContextCompat.getColor(getContext(), R.color.market_gray_color));
		}

		// The text action uses getSmsNumber() in an sms: URI, with the same toast fallback.
		if(!devTools.AppUtils.isNullOrEmpty(business.getSmsNumber())) {
			textLabel.setTextColor(Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
			devTools.AppUtils.tintImage(textIcon, Color.parseColor(((MarketBaseActivity) getActivity()).marketData.getAccentColor()));
			bizSms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Intent textContact = new Intent(Intent.ACTION_VIEW);
						textContact.setData(Uri.parse(String.format("sms:%s", business.getSmsNumber())));
						startActivity(textContact);
					} catch (ActivityNotFoundException ex) {
						devTools.AppUtils.showToast(getActivity(),
								(ViewGroup) ((Activity) view.getContext()).findViewById(R.id.custom_toast_layout_id),
								view.getResources().getString(R.string.menu_label_29), "error");
					}
				}
			});
		} else {
			bizSms.setOnClickListener(null);
			textLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.market_gray_color));
			devTools.AppUtils.tintImage(textIcon, ContextCompat.getColor(getContext(), R.color.market_gray_color));
		}
		
		// The button stays hidden while the panel is visible; hideBizInfo brings it back.
		fab.setVisibility(View.GONE);
		Animation slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
		final RelativeLayout bizInfo=(RelativeLayout) loadingView.findViewById(R.id.bizInfo);
		bizInfo.startAnimation(slideUpAnimation);
		bizInfo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverses showBizInfo; it is also called from onPause and from the panel's close button.
	 */
	private void hideBizInfo(){
		fab.setVisibility(View.VISIBLE);
		Animation slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
		final RelativeLayout bizInfo=(RelativeLayout) loadingView.findViewById(R.id.bizInfo);
		bizInfo.startAnimation(slideDownAnimation);
		bizInfo.setVisibility(View.GONE);
	}

	/**
	 * Request 6 replaces businesses and redraws markers; request 7 fills the popup list. Parse
	 * errors are printed and skipped, but super.getJSON still runs for either code.
	 */
	@Override
	public void getJSON(int method, String response) {
		if (method == 6) {
			try {
				businesses = ResponseParser.parseBizList(new JSONArray(response));
				showMarkers();
			} catch (JSONException je) { je.printStackTrace(); }
			super.getJSON(method, response);
		}
		if (method == 7) {
			try {
				loadCategories(new JSONObject(response).getJSONArray("data"));
			} catch (JSONException je) { je.printStackTrace(); }
			super.getJSON(method, response);
		}
	}
	
	@Override
	public void onResume() {
		fab.setVisibility(View.VISIBLE);
		super.onResume();
	}

	/**
	 * Hides the panel and the button so neither stays visible while the fragment is paused.
	 */
	@Override
	public void onPause() {
		hideBizInfo();
		fab.setVisibility(View.GONE);
		super.onPause();
	}

	/**
	 * Enables the my-location layer only when either location permission is granted, stores the
	 * map for showMarkers, centres it on CurrentLocation at zoom 12 and shows the current filter.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
		}
		googleMap = map;
		final com.google.android.gms.maps.model.LatLng center = new com.google.android.gms.maps.model.LatLng(
				CurrentLocation.latitude,
				CurrentLocation.longitude
		);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 12));
		selectCategory(subCategoryId);
	}

	/**
	 * Only the panel's close button is registered with this listener, in showBizInfo.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnClosePopUp) {
			hideBizInfo();
		}
	}
}
