/*
 * Builds the swipeable deal cards for a ViewPager from a shared list of ProfileData rows, and
 * opens a full-screen image slider when a gallery image is tapped. instantiateItem inflates each
 * page in two passes: the first pass picks a layout and a wish list category from the row's sort
 * label and the public viewMode, and the second fills that layout's views with text, prices,
 * images and theme colors taken from AppState.Session. Images load through Picasso when a network
 * is available and through the local ImageLoader otherwise. Card, "more" and heart clicks capture
 * the row and its position when the page is built, so later changes to the adapter's fields do not
 * reach pages already shown. updateItems replaces the list that getCount, instantiateItem and the
 * slider all index by position.
 */
package com.meldeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.ProfileData;
import com.app.model.AppState;
import com.jaltaTix.Slider;
import com.biz.WishListManager;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;
import devTools.ImageLoader;
import devTools.RoundRectOutlineProvider;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

/**
 * Serves as the pager adapter and also as the click listener for gallery images, so one instance
 * handles both page creation and slider launches.
 */
public class DealPagerAdapter extends PagerAdapter implements View.OnClickListener
{
	// wish list category of the item type inflated last
	private int categoryId = 0;
	/**
	 * Set by the caller before pages are built. Values 112, 114, 115 and 116 are compared below to
	 * choose layouts, colors and card outlines, and any other value gets the plain styling.
	 */
	public int viewMode = 0;
	/**
	 * Falls back to local image loading when offline, and stores and reads coupon bitmaps under
	 * the business's bizImages folder. It is built on the application context, so it does not hold
	 * the activity.
	 */
	public  devTools.ImageLoader imageLoader;
	Activity activity;
	LayoutInflater inflater;
	/**
	 * The list is kept by reference, not copied, and every position passed to getCount,
	 * instantiateItem and onClick indexes into it.
	 */
	private ArrayList<ProfileData> items;
	/**
	 * Receives the row and its page position when a card's main layout or its "more" view is
	 * tapped. It is never checked for null, so a null listener fails only when one of those views
	 * is tapped.
	 */
	private final OnItemClickListener clickListener;
	/**
	 * Used for labels that match no named case, and for "product" rows when viewMode is 115.
	 */
	private int defaultLayout;
	/**
	 * Implemented by the host to react to a tapped card. The position is the one the page had when
	 * it was built.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(ProfileData item, int position);
	}

	/**
	 * Lets the caller pick the fallback layout, which also becomes the product layout in view mode
	 * 115.
	 */
	public DealPagerAdapter(Activity activity, ArrayList<ProfileData> items, int defaultLayout, OnItemClickListener listener)
	{
		this.items = items;
		this.clickListener =listener;
		this.activity = activity;
		this.defaultLayout = defaultLayout;
		imageLoader = new devTools.ImageLoader(PaptapApplication.getAppContext());

	}
	/**
	 * Same as the other constructor, with the standard product layout used as the fallback layout.
	 */
	public DealPagerAdapter(Activity activity, ArrayList<ProfileData> items, OnItemClickListener listener)
	{
		this.items = items;
		this.clickListener =listener;
		this.activity = activity;
		this.defaultLayout = R.layout.main_layout_111_product;
		imageLoader = new devTools.ImageLoader(PaptapApplication.getAppContext());
	}

	/**
	 * Only dealImage views reach this handler, and only in the type-46 default branch with
	 * viewMode 112 or 114, which is where they are tagged with their position.
	 */
	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.dealImage) {
			// Unboxes the Integer tag that instantiateItem stored on the image, which is the index
			// of the page that was tapped.
			int g_position = (int) view.getTag();
			// Collects image "1" from every row, not just the tapped one, so the slider can page
			// through all of them. A row whose extra JSON lacks that key leaves a null entry at
			// its index instead of aborting the loop.
			String[] gallery = new String[items.size()];
			for (int l = 0; l < gallery.length; l++) {
				try {
					gallery[l] = items.get(l).getExtraJson().getString("1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The slider receives the whole URL array together with the tapped index, so it opens
			// on the tapped image.
			Intent i = new Intent(activity, Slider.class);
			i.putExtra("galleryImages", gallery);
			i.putExtra("galleryPosition", g_position);
			activity.startActivity(i);
		}


	}

	@Override
	public int getCount() {
		// The pager asks for this count before it builds any page. An empty list means no pages
		// are requested.
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated view itself as the page key, so identity comparison
		// is enough here.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Fetched again on each call from the application context. The field is overwritten every
		// time, so it holds no state between pages.
		inflater = (LayoutInflater) PaptapApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Returns null for an empty list instead of building a page.
		if (items.size()!=0  &&  items!=null) {

				ProfileData item = items.get(position);
				// Changes the row's label in the shared list, not only for this page. A product
				// row in mode 116 becomes "product_light", which matches no named case, so from
				// then on it is built by the default branch with defaultLayout and category 0.
				if(viewMode == 116 && item.getSortLabel().equals("product"))
					item.setSortLabel("product_light");

				View itemView;
				// The first pass only chooses the layout and stores the wish list category in the
				// field. The second switch on the same label fills the views that this layout
				// contains.
				switch (item.getSortLabel()) {
					case "product":

						// Mode 115 uses the caller's layout for products. Every other mode uses
						// the standard product layout.
						if(viewMode==115)

							itemView = inflater.inflate(defaultLayout, container, false);
						else
							itemView = inflater.inflate(R.layout.main_layout_111_product, container, false);

							 // categoryId is the wish list category for this item type. Labels
							 // handled by the default branch use the field's initial value, 0.
							 categoryId = 9;
						break;
					case "coupon":
							itemView = inflater.inflate(R.layout.main_layout_111_coupon, container, false);
							 categoryId = 26;
						break;
					case "pointshop":
						itemView = inflater.inflate(R.layout.main_layout_111_points, container, false);
						categoryId = 18;
						break;

					// Service rows have separate layouts for mode 115 and for all other modes.
					// They share category 17 with class rows.
					case "service":
						if(viewMode == 115)
						itemView = inflater.inflate(R.layout.main_layout_115_service, container, false);
						else
							itemView = inflater.inflate(R.layout.main_layout_116_service, container, false);

						categoryId = 17;
						break;
					case "class":
						itemView = inflater.inflate(R.layout.main_layout_111_class, container, false);
						categoryId = 17;
						break;

					// Covers "product_light" and any label not named above. Resetting categoryId
					// to 0 matters because the field still holds the value left by the previous
					// page built.
					default:
						itemView = inflater.inflate(defaultLayout, container, false);
						categoryId = 0;
						break;

				}

				// Tags the page with its index. The type-46 branch separately tags dealImage,
				// which is the tag onClick reads.
				itemView.setTag(position);

				// findViewById returns null for any id the chosen layout lacks, so each later
				// branch may touch only views its own layout has. Only card, saleText, dealMore,
				// dealHeart, lineSeparator and mainLayout are null-checked, and each only in some
				// places.
				ImageView dealImage = (ImageView) itemView.findViewById(R.id.dealImage);
				ImageView dealHeart = (ImageView) itemView.findViewById(R.id.heartButton);

				TextView dealTitle = (TextView) itemView.findViewById(R.id.dealTitle);

				TextView dealDescription = (TextView) itemView.findViewById(R.id.dealDescription);
				TextView dealOldPrice = (TextView) itemView.findViewById(R.id.dealOldPrice);
				TextView saleText = (TextView) itemView.findViewById(R.id.saleTextView);

				TextView dealPrice = (TextView) itemView.findViewById(R.id.dealPrice);
				TextView dealMore = (TextView) itemView.findViewById(R.id.more);

			CardView card = (CardView) itemView.findViewById(R.id.card_view);
			// TYPE_CLASS
			TextView day = (TextView) itemView.findViewById(R.id.day);
			TextView month_year = (TextView) itemView.findViewById(R.id.month_year);

			TextView startTimeLabel = (TextView) itemView.findViewById(R.id.startTimeLabel);
			TextView endTimeLabel = (TextView) itemView.findViewById(R.id.endTimeLabel);
			TextView descriptionLabel = (TextView) itemView.findViewById(R.id.dealDescriptionLabel);
			TextView placeLabel = (TextView) itemView.findViewById(R.id.placeLeftLabel);
			LinearLayout employeBorder = (LinearLayout) itemView.findViewById(R.id.employeBorder);
			TextView placeLeft = (TextView) itemView.findViewById(R.id.placeLeft);
			LinearLayout lineSeparator = (LinearLayout) itemView.findViewById(R.id.lineSeparator);


				// Not every layout has a card_view. Where one exists, its background follows the
				// session's card color.
				if(card!=null)
					card.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));

			// Fills the views of the layout chosen above. This assumes getSortLabel returns the
			// same value as before, which holds because nothing between the two switches changes
			// it.
			switch (item.getSortLabel())
				{
					case "product":


						// The email field carries the image URL. Online it loads through Picasso.
						// Offline the ImageLoader loads it into the bizImages/<bizId> folder at
						// 150 by 100.
						String imageSrc = item.getEmail();
					if(AppUtils.isNetworkAvailable(this.activity))
						 Picasso.with(activity).load(imageSrc).into(dealImage);
					else
						imageLoader.loadImage(imageSrc, activity, dealImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 150, 100, false);

					dealTitle.setText(item.getPhone());
					dealTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

					dealDescription.setText(item.getAddress());
					dealDescription.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

					dealMore.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
					// getDeviceId holds the current price as text, and a value that cannot be
					// parsed throws NumberFormatException and aborts building the page.
					float d = Float.parseFloat(item.getDeviceId());


					// Locale.ENGLISH keeps the decimal point fixed across device locales. With
					// currency "$" and price "12.5", the text is "$12.50".
					dealPrice.setText(String.format(Locale.ENGLISH, "%s%.2f", AppState.Session.getCurrency(), d));

					// no sale when the price equals the old price
					String x = item.getDeviceId();
					String y = item.getRawSecond();

					// The comparison is on the raw strings, so "10" against "10" hides the sale
					// views, while "10" against "10.0" shows them even though both are equal as
					// numbers.
					if (x.equals(y))
					{

						dealOldPrice.setVisibility(View.GONE);
						if(saleText!=null)
							saleText.setVisibility(View.GONE);

						dealPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
					}
					else
					{

						if(saleText!=null) {

							saleText.setVisibility(View.VISIBLE);
							saleText.setTextColor(Color.WHITE);
							saleText.setBackgroundColor(Color.RED);
							saleText.setText(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_394));
						}

						dealPrice.setTextColor(Color.RED);
						dealOldPrice.setVisibility(View.VISIBLE);
						// getRawSecond holds the old price, which is parsed only on this path, so
						// it must be numeric only when it differs from the current price.
						d = Float.parseFloat(item.getRawSecond());
						dealOldPrice.setText(String.format(Locale.ENGLISH, "%s%.2f", AppState.Session.getCurrency(), d));
						dealOldPrice.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

						// ORs the strike-through flag into the existing paint flags so other flags
						// on the view are kept.
						dealOldPrice.setPaintFlags(dealOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}

					// Mode 115 product layouts have left and right marker images. They are tinted
					// to the accent color, and the description is switched to a faded color.
					if(viewMode == 115)
					{
						dealDescription.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
						AppUtils.tintImage((ImageView) itemView.findViewById(R.id.markerLeft),Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
						AppUtils.tintImage((ImageView) itemView.findViewById(R.id.markerRight),Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

					}

					break;

						case "coupon":
							// Resolves the coupon image URL from the paptapUrl setting plus the
							// email field. Only its last path segment is used for the cache name.
							String corner = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), item.getEmail()), String.format("cup_%s", item.getEmail()));
                            // Builds the cache name from the theme id and the file name. For
                            // example, theme 3 and ".../bizImages/a.png" give "cup_3_a.png", so
                            // each theme has its own entry. A URL with no slash keeps the whole
                            // string, because lastIndexOf returns -1.
                            final String imgName = String.format("cup_%s_%s", AppState.Session.ColorScheme.getThemeId(), corner.substring(corner.lastIndexOf('/') + 1, corner.length()));

                            final ProfileData profile = item;
                            // A cached coupon is decoded at 300 by 188 on the calling thread. Any
                            // exception is swallowed and leaves the image empty.
                            if(imageLoader.isCached(imgName, String.format("bizImages/%s", AppState.Session.appSettings.getBizId())))
                            {
                                try
                                {
                                    dealImage.setImageBitmap(imageLoader.loadBitmap(imgName, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 300, 188));

                                }catch (Exception ignored){}

                            }
                            else
                            {
                                // Downloading runs on a new thread because network I/O cannot run
                                // on the UI thread. Each cache miss starts its own thread, with no
                                // cancellation when the page is destroyed.
                                new Thread(new Runnable()
                                {
                                    public void run() {
                                        final String cimg = String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), profile.getEmail());
                                        final String fimg = profile.getEmail();
                                        final Bitmap cupon = imageLoader.downloadBitmap(AppUtils.resolveImageUrl(cimg, fimg), String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 300, 188);

                                        // The ImageView may be changed only on the UI thread, so
                                        // the masked bitmap is posted back through the activity.
                                        activity.runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // Passes the same folder and imgName that the cache
                                                // check above looks up, along with the full coupon
                                                // mask drawable.
                                                dealImage.setImageBitmap(AppUtils.applyMask(cupon, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), imgName, R.drawable.coupon_mask_full, activity));
                                            }
                                        });
                                    }

                                }).start();
                            }

                            dealTitle.setText(item.getPhone());
							dealTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

							// The address field is the coupon's tag text. saleText is used without
							// a null check here, so coupon layouts must contain saleTextView.
							String built_info = String.format("%s", item.getAddress());

							saleText.setText(built_info);
							saleText.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor())));
							saleText.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

							// Hides the tag when the address is empty, so no coloured strip is
							// shown without text.
							if (String.format("%s", item.getAddress()).equals(""))
								saleText.setVisibility(View.GONE);
							else
								saleText.setVisibility(View.VISIBLE);

							dealPrice.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
							dealPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

							// A cost of exactly "0" shows a fixed string resource. Any other value
							// shows the raw text followed by the session's points label, such as
							// "150 " plus that label.
							if (item.getDeviceId().equals("0"))
								dealPrice.setText(activity.getResources().getString(R.string.menu_label_270));
							else
								dealPrice.setText(String.format("%s %s", item.getDeviceId(), AppState.Session.getPointsLabel()));

							// The description shows scoreB followed by a string resource,
							// separated by two spaces.
							String desc = String.format("%s  %s ", item.getScoreB(), activity.getResources().getString(R.string.menu_label_116));

							dealDescription.setText(desc);
							dealDescription.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

							break;

						case "pointshop":


							String pointImg = item.getEmail();
						if(AppUtils.isNetworkAvailable(this.activity))
							Picasso.with(activity).load(pointImg).into(dealImage);
						else
							imageLoader.loadImage(pointImg, activity, dealImage, String.format("bizImages/%s",AppState.Session.appSettings.getBizId()), 150, 100, false);

						dealTitle.setText(item.getPhone());
						dealTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

						dealDescription.setText(item.getAddress());
						dealDescription.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

						dealMore.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

						dealOldPrice.setText(item.getDeviceId());
						dealOldPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

						dealPrice.setText(activity.getResources().getString(R.string.points));
						dealPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
						break;

				case "service":
							float p;
							// These views exist only in the service layouts and are looked up only
							// here.
							TextView dealEmployee = (TextView) itemView.findViewById(R.id.dealEmployeeName);
							TextView dealDuration = (TextView) itemView.findViewById(R.id.dealDuration);
							ImageView dealEmployeeImage = (ImageView) itemView.findViewById(R.id.dealEmployeeImage);
							try
							{
								if(AppUtils.isNetworkAvailable(this.activity))
									Picasso.with(activity).load(item.getExtraJson().getString("1")).into(dealImage);
								else
									imageLoader.loadImage(item.getExtraJson().getString("1"), activity, dealImage, String.format("bizImages/%s",AppState.Session.appSettings.getBizId()), 150, 100, false);

							}catch (JSONException e)
							{
								e.printStackTrace();
							}

							// duration is stored as "hours:minutes:seconds"
							String[] part = item.getCity().split(":");
							// The label must have at least three colon-separated parts, or
							// indexing throws. A part equal to exactly "0" is left out, so
							// "1:30:0" gives "1 <hours label> 30 <minutes label> ".
							String htxt = part[0].equals("0") ? "" :  String.format("%s %s ", part[0], activity.getResources().getString(R.string.menu_label_381));
							String mtxt = part[1].equals("0") ? "" :  String.format("%s %s ", part[1], activity.getResources().getString(R.string.menu_label_446));
							String stxt = part[2].equals("0") ? "" :  String.format("%s %s", part[2], activity.getResources().getString(R.string.menu_label_447));
							String durationTxt = String.format("%s%s%s", htxt, mtxt, stxt);

							dealTitle.setText(item.getPhone());
							dealEmployee.setText(item.getAddress());
							dealDescription.setText(item.getMobile());
							dealTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
							dealEmployee.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
							descriptionLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
							dealDuration.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
							dealPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

							// An empty email means there is no employee photo, and the image view
							// is left as the layout defines it.
							if(!item.getEmail().equals(""))
							{
								if(AppUtils.isNetworkAvailable(this.activity))
									Picasso.with(activity).load(item.getEmail()).into(dealEmployeeImage);
								else
									imageLoader.loadImage(item.getEmail(), activity, dealEmployeeImage,
											String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 100, 100, false);

							}
							// Mutates the background drawable of employeBorder, so the layout must
							// contain that view with a background.
							employeBorder.getBackground().setColorFilter(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()), PorterDuff.Mode.SRC_IN);

							// A price of "0" puts the duration in the price view and leaves
							// dealDuration unchanged. Otherwise the price is formatted like a
							// product price, and the duration is shown after " / ".
							if (item.getDeviceId().equals("0"))
							{
								dealPrice.setText(durationTxt);
							}
							else
							{
								p = Float.parseFloat(item.getDeviceId());
								dealPrice.setText(String.format(Locale.ENGLISH, "%s%.2f", AppState.Session.getCurrency(), p));
								dealDuration.setText(String.format(" / %s", durationTxt));
								dealDuration.setVisibility(View.VISIBLE);

							}


							// Modes other than 115 give the card a custom outline with elevation
							// 10dp and no clipping. Outlines and elevation need API 21 or later,
							// hence the version check.
							if(viewMode != 115)
							{
								dealDescription.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								{
									RoundRectOutlineProvider g = new RoundRectOutlineProvider(2, 0.9f, -30, 0, -30);

									card.setOutlineProvider(g);
									card.setClipToOutline(false);
									card.setElevation(AppUtils.dpToPx(10));
								}

							}
							else

								{

									dealDescription.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

									// In mode 115 only rows with alerts get the clipped outline at
									// 20dp elevation. The markers are tinted in every case.
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && item.isHasAlerts())
									{
										RoundRectOutlineProvider g1 = new RoundRectOutlineProvider(2, 0.9f, 0, 20, 0);

										card.setOutlineProvider(g1);

										card.setClipToOutline(true);
										card.setElevation(AppUtils.dpToPx(20));

									}


								AppUtils.tintImage((ImageView) itemView.findViewById(R.id.markerLeft),Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
								AppUtils.tintImage((ImageView) itemView.findViewById(R.id.markerRight),Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
							}

						break;

					case "class":

                        long Date_join = item.getScoreA();
						// Split with limit 2, so the day is everything before the first slash and
						// the remainder, slashes included, goes to month_year. A date string with
						// no slash leaves a single element, and datePart[1] then throws.
						String[] datePart = AppUtils.formatDate(Date_join).split("/", 2);

						day.setText(datePart[0]);
						month_year.setText(datePart[1]);

						// Gives the date boxes a translucent background derived from the text
						// color by setting its alpha to "1A".
						day.setBackgroundColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "1A"));
						month_year.setBackgroundColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "1A"));

						day.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
						month_year.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

						startTimeLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
						endTimeLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
						descriptionLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
						placeLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

						// Start and end times come from scoreA and scoreB. The start time shares
						// its source with the date shown above.
						String fromTime = AppUtils.formatTime(item.getScoreA());
						String ftoTime = AppUtils.formatTime(item.getScoreB());

						dealOldPrice.setText(fromTime);
						dealOldPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

						dealPrice.setText(ftoTime);
						dealPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));



						String imageSrc1 = item.getEmail();

						if(!imageSrc1.equals(""))
						{
							if(AppUtils.isNetworkAvailable(this.activity))
								Picasso.with(activity).load(imageSrc1).into(dealImage);
							else
								imageLoader.loadImage(imageSrc1, activity, dealImage, String.format("bizImages/%s",AppState.Session.appSettings.getBizId()), 150, 100, false);
						}


						employeBorder.getBackground().setColorFilter(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()), PorterDuff.Mode.SRC_IN);

						dealTitle.setText(item.getPhone());
						dealTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

						dealDescription.setText(item.getAddress());
						dealDescription.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

						// The checks run in order and the last match wins. Eight places show "8
						// <label>", three places show the "#number#" template filled with 3, and
						// zero or fewer hide "more" and show the full label.
						int placesLeft = item.getScoreC();
						String place_text = String.format("%s %s", placesLeft, activity.getResources().getString(R.string.menu_label_450));
						placeLeft.setText(place_text);

						placeLeft.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

						if(placesLeft<=5)
							placeLeft.setText((activity.getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(placesLeft))));

						if(placesLeft<=0)
						{
							dealMore.setVisibility(View.GONE);
							placeLeft.setText(activity.getResources().getString(R.string.menu_label_454));
						}

						dealMore.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
						dealMore.setText(activity.getResources().getString(R.string.menu_label_152));

					break;

					default:
						// Labels outside the named cases are handled by type code. Codes other
						// than 23 and 46 show the row's head and description.
						int typeCode = item.getWeight();
						// Type 23 is laid out like a product, but the old price and sale badge
						// appear only in mode 116. That mode also gets the raised card outline.
						if (typeCode == 23)
						{
							if(AppUtils.isNetworkAvailable(this.activity))
								Picasso.with(activity).load(item.getEmail()).into(dealImage);
							else
								imageLoader.loadImage(item.getEmail(), activity, dealImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 150, 100, false);

							dealTitle.setText(item.getPhone());
							dealDescription.setText(item.getAddress());
							dealTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
							dealDescription.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

							dealPrice.setText(String.format(Locale.ENGLISH, "%s%.2f", AppState.Session.getCurrency(), Float.parseFloat(item.getDeviceId())));
							dealPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

							if (viewMode == 116)
							{
								dealTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

								// As in the product case, the prices are compared as strings, and
								// the old price is parsed only when it differs.
								if (!item.getDeviceId().equals(item.getRawSecond()))
								{
									dealOldPrice.setText(String.format(Locale.ENGLISH, "%s%.2f", AppState.Session.getCurrency(), Float.parseFloat(item.getRawSecond())));
									dealOldPrice.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
									dealOldPrice.setVisibility(View.VISIBLE);
									dealOldPrice.setPaintFlags(dealOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

									saleText.setVisibility(View.VISIBLE);
									saleText.setTextColor(Color.WHITE);
									saleText.setBackgroundColor(Color.RED);
									saleText.setText(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_394));
								}

								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								{
									card.setOutlineProvider(new RoundRectOutlineProvider(2, 0.9f, -30, 0, -30));
									card.setClipToOutline(false);
									card.setElevation(AppUtils.dpToPx(10));
								}
							}
						}
						else if (typeCode == 46)
						{
							try
							{
								// This tag is the gallery index that onClick reads when the image
								// is tapped.
								dealImage.setTag(position);
								if(AppUtils.isNetworkAvailable(this.activity))
									Picasso.with(activity).load(item.getExtraJson().getString("1")).into(dealImage);
								else
									imageLoader.loadImage(item.getExtraJson().getString("1"), activity, dealImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 150, 100, false);

								// gallery modes open the image slider on tap
								if (viewMode == 112 || viewMode == 114)
									dealImage.setOnClickListener(this);
							}catch (JSONException e)
							{
								e.printStackTrace();
							}

							dealTitle.setText(item.getPhone());

							// Only mode 114 raises the card and uses the full text color. All
							// other modes fade the title.
							if (viewMode == 114)
							{
								dealTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								{
									card.setOutlineProvider(new RoundRectOutlineProvider(2, 0.9f, -30, 0, -30));
									card.setClipToOutline(false);
									card.setElevation(AppUtils.dpToPx(10));
								}
							}
							else
							{
								dealTitle.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
							}

							if (lineSeparator != null)
								lineSeparator.setBackgroundColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
						}
						else
						{
							// Unknown type codes set only the title and description, with no image
							// or colors.
							dealTitle.setText(item.getPhone());
							dealDescription.setText(item.getAddress());
						}
						break;

				}
				// In the card layouts that have one (coupon, product, points shop), mainLayout wraps the
				// whole card and forwards the click to the listener, not only the "more" view.
				RelativeLayout dealLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
				// The listener is attached only where the layout has mainLayout, so in those
				// layouts a tap anywhere on the card reaches the listener.
				if (dealLayout != null)
					dealLayout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// The item and position are captured when the page is built. If the
							// list is later replaced, an existing page still reports its original
							// row.
							clickListener.onItemClick(item, position);
						}
					});

				// Also forwards to the listener, so hosts get the same callback from the "more"
				// view as from the card.
				if (dealMore != null)
					dealMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							clickListener.onItemClick(item, position);
						}
					});

				if (dealHeart != null)
				{
					// The default tint is the text color with alpha "33", which marks a row that
					// is not on the wish list.
					int dead = AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "33");

					int myColor = dead;

					// The wish list is keyed by business id, category and the row's page index, so
					// the same index under different categories gives separate entries.
					if(WishListManager.isWishListed(AppState.Session.appSettings.getBizId(), categoryId, item.getPageIndex()))
						myColor = Color.parseColor(AppState.Session.ColorScheme.getAccentColor());

					AppUtils.tintImage(dealHeart, myColor);

					final ImageView heart = dealHeart;
					// and this card's category, which the next card drawn changes in the field
					final int categoryId = this.categoryId;

					// The click reads the state at tap time rather than the tint, so the toggle
					// stays correct if the wish list changed elsewhere. It uses the category
					// copied for this page, not the shared field.
					dealHeart.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							if(WishListManager.isWishListed(AppState.Session.appSettings.getBizId(), categoryId, item.getPageIndex()))
							{
								WishListManager.removeFromWishList(AppState.Session.appSettings.getBizId(), categoryId, item.getPageIndex());
								AppUtils.tintImage(heart, AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "33"));
							}else
							{
								// Adding also stores getX2 with the entry. Removing needs only the
								// three keys.
								WishListManager.addToWishList(AppState.Session.appSettings.getBizId(), categoryId, item.getPageIndex(), item.getX2());
								AppUtils.tintImage(heart, Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
							}

						}
					});

				}

				// The page must be added to the container before it is returned, or the pager has
				// nothing to show.
				container.addView(itemView);

				return itemView;


		}
		else
		{
			// Reached only when the list is empty, and then no page is added.
			return null;
		}

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast assumes every page layout's root is a RelativeLayout. A different root type
		// throws ClassCastException when the page is removed.
		container.removeView((RelativeLayout) object);
	}

	@Override
	public float getPageWidth(int position) {
		// Returns the base class's width, so each page fills the full pager width.
		return super.getPageWidth(position);
	}

	public void updateItems(ArrayList<ProfileData> newItems)
	{
		// Replaces the list by reference and notifies the pager. getItemPosition is not
		// overridden, so PagerAdapter's default keeps pages already built, and they show old data
		// until they are destroyed and built again.
		items = newItems;
		notifyDataSetChanged();

	}
	
}
