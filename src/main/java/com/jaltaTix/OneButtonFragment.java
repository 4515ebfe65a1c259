/*
 * Shows one large round button for the first configured menu item and runs that item's action on
 * tap. onCreateView loads the item's tinted SVG icon and fills the centre and bottom texts. If
 * connected, setupViews applies the backdrop and builds the button. updateTexts runs afterwards in
 * both cases and may replace both texts. setupButton stacks oval gradient drawables in the primary
 * colour, adds a press-scale animation, and routes clicks through MenuActionHandler, whose
 * isActionAvailable result decides which of the item's strings goes to handleAction.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.ConfigData;
import com.global.MenuActionHandler;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

public class OneButtonFragment extends BaseFragment {
	ImageLoader iconLoader;
	ViewGroup container;
	TextView centerTextView;
	TextView bottomTextView;
	/**
	 * This field is assigned only from the first entry of the session's config items, in
	 * onCreateView.
	 */
	ConfigData item;
	boolean loaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.one_button_layout, container, false);
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;
		this.container = container;
		databaseHelper = new DatabaseHelper(activity);
		iconLoader = new ImageLoader(getActivity());

		ImageView placeholder = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
		String theme = AppState.Session.ColorScheme.getThemeName();
		// This needs at least one config item, and the cast assumes that entry is a ConfigData.
		item = (ConfigData) AppState.Session.getConfigItems().get(0);
		final String image = item.getImageUrl();

		if (placeholder != null) {
			// The icon URL is built as themeUrl/templates/<theme>/<image>, stored under
			// theme/<theme>, and drawn in the primary colour at 60 by 60.
			String iconUrl = String.format("%s/templates/%s/%s", AppUtils.getSetting("themeUrl", getActivity()), theme, image);
			iconLoader.loadSvg(iconUrl, image, placeholder,
					String.format("theme/%s", theme),
					AppState.Session.ColorScheme.getPrimaryColor(), 60, 60);
		}

		centerTextView = (TextView) rootView.findViewById(R.id.centerText);
		centerTextView.setText(item.getLink());
		// The centre text sits on the primary-coloured button, so it uses the contrasting colour.
		// The bottom text uses the primary colour itself.
		centerTextView.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor())));

		bottomTextView = (TextView) rootView.findViewById(R.id.bottomText);
		bottomTextView.setText(item.getDescription());
		bottomTextView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));

		// The backdrop is reset first, and setupViews applies the session setting only when
		// connected.
		setBackdropTheme(false);

		if (checkConnectivity() != 0) {
			readArguments();
			setupViews();
		} else {
			((BizActivity) getActivity()).navigateBack(true);
		}
		// This runs whether or not connectivity was found, so the texts may change even while the
		// screen is navigating back.
		updateTexts();

		return rootView;
	}

	private void setupViews() {
		setBackdropTheme(AppState.Session.isBackdropEnabled());
		loadBizImage();
		setupButton();
	}

	public void setupButton() {
		ShapeDrawable.ShaderFactory baseShaderFactory = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				// Because the positions array is null, the colours are evenly spaced, running top
				// to bottom at factor 0.98, 0.98 and 0.8. The factory receives the drawable's
				// size, so the gradient spans its full height.
				LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
						new int[]{AppUtils.adjustColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), 0.98f),
								AppUtils.adjustColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), 0.98f),
								AppUtils.adjustColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), 0.8f)}, null, Shader.TileMode.REPEAT);
				return linearGradient;
			}
		};

		PaintDrawable basePaint = new PaintDrawable();
		basePaint.setShape(new OvalShape());
		basePaint.setShaderFactory(baseShaderFactory);
		AppUtils.setBackground((LinearLayout) (rootView.findViewById(R.id.baseButton)), basePaint);

		// The cast assumes this layout's background is a GradientDrawable, whose fill is set to
		// the plain primary colour.
		GradientDrawable baseDrawable = (GradientDrawable) ((LinearLayout) (rootView.findViewById(R.id.baseButtonpixel))).getBackground();
		baseDrawable.setColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));

		ShapeDrawable.ShaderFactory bottomShaderFactory = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				// This is the outer gradient reversed, 0.8 at the top to 0.98 at the bottom, so
				// the inner oval shades opposite to the ring around it.
				LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
						new int[]{AppUtils.adjustColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), 0.8f),
								AppUtils.adjustColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), 0.98f),
								AppUtils.adjustColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), 0.98f)}, null, Shader.TileMode.REPEAT);
				return linearGradient;
			}
		};

		PaintDrawable bottomPaint = new PaintDrawable();
		bottomPaint.setShape(new OvalShape());
		bottomPaint.setShaderFactory(bottomShaderFactory);
		AppUtils.setBackground((LinearLayout) (rootView.findViewById(R.id.baseButtonInner)), bottomPaint);

		LinearLayout baseLayout = (LinearLayout) rootView.findViewById(R.id.baseButtonInnerFill);
		AppUtils.setBackground(baseLayout, buildBackgroundDrawable());
		baseLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A press shrinks the button to 97 percent about its centre over 70 ms.
					// Fill-after keeps it shrunk until release.
					ScaleAnimation anim = new ScaleAnimation(1.0f, 0.97f, 1.0f, 0.97f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(70);
					AnimationSet s = new AnimationSet(false);
					s.setFillAfter(true);
					s.setFillEnabled(true);
					s.addAnimation(anim);
					v.startAnimation(s);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// The release animation stays at scale 1.0 throughout, so it replaces the held
					// shrink and the button returns to full size.
					ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(100);
					AnimationSet s = new AnimationSet(false);
					s.setFillAfter(true);
					s.setFillEnabled(true);
					s.addAnimation(anim);
					v.startAnimation(s);
				}
				// Returning false leaves the event unconsumed so the click listener below still
				// fires.
				return false;
			}
		});
		baseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String label = item.getLabel();
				String status = item.getStatus();
				MenuActionHandler handler = new MenuActionHandler(getActivity(), item);
				// When an action is available, the label "openModule" opens the module named by
				// the item's tag, and any other label goes to handleAction. Otherwise the status
				// string is passed instead. Exceptions are only printed.
				if (handler.isActionAvailable()) {
					if (label.equals("openModule")) {
						handleModuleClick(item.getTag());
					} else {
						try {
							handler.handleAction(label);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						handler.handleAction(status);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		((BizActivity) getActivity()).dismissProgress();
	}

	private void updateTexts() {
		// Unlike the click handler, this one is also given the fragment. When it reports an action
		// available, type and code replace description and link, both in the contrasting colour.
		MenuActionHandler handler = new MenuActionHandler(getActivity(), item, this);
		if (handler.isActionAvailable()) {
			bottomTextView.setText(item.getType());
			bottomTextView.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor())));
			centerTextView.setText(item.getCode());
			centerTextView.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor())));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The backdrop is reapplied each time the screen returns to the foreground.
		updateBackdrop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
