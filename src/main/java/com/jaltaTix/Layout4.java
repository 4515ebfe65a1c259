/*
 * Shows business template 4 and loads its data like the other templates, through a worker thread
 * whose integer result the handler acts on: error on 0, screen on 1, another layout on 2. Its menu
 * pushes the content aside. Opening shrinks mainContainer to 80% and shifts it right by half the
 * screen width while fading in the action list; closing restores scale 1, offset 0 and alpha 0.
 * menuOpen records the state last animated to, and while the menu is open a tap on the shadow view
 * closes it.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.app.model.AppState;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.paptap.pt390037.R;
import com.sromku.simple.fb.SimpleFacebook;

import devTools.AppGlobals;
import devTools.AppUtils;

import java.lang.ref.WeakReference;

public class Layout4 extends BizActivity {

	private LinearLayout shadowView;
	private ScrollView actionsScroll;
	/**
	 * Decides in btn_list_click whether a tap opens or closes the menu.
	 */
	private boolean menuOpen = false;
	/**
	 * translationX offset for the open menu; it stays 0 until showLoadingOrWelcome sets it, so
	 * opening before then only shrinks the content.
	 */
	private float scaleFactor;
	private final WeakHandler handler = new WeakHandler(this);

	private static class WeakHandler extends Handler {
		private final WeakReference<Layout4> activityRef;

		public WeakHandler(Layout4 activity) {
			activityRef = new WeakReference<Layout4>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Layout4 activity = activityRef.get();
			if (activity != null) {
				activity.dismissProgress();
				if (msg.what == 0) {
					AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.errorMessage,"error");
					activity.finish();
				}
				if (msg.what == 1) 
					activity.showLoadingOrWelcome();
				if (msg.what == 2) 
					activity.openLayoutActivity(activity.arguments);
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerPushService();
		readIntentExtras("4");
		setContentView(R.layout.biz_template4);
		loadAppDataInBackground(Integer.parseInt(bizId));
		new Thread(new Runnable() {
			@Override
			public void run() {
				int success = loadItemsFromServer();
				AppUtils.saveSetting("lastBizLang",AppState.Session.getLanguage(), Layout4.this);
				if (fromPush != null && fromPush.equals("1")) {
					if (!pushType.equals("-1") && !pushType.equals("10"))
						fetchPushData();
				}
				handler.sendEmptyMessage(success);
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			navigateBack(true);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	@SuppressLint("CommitTransaction")
	protected void showLoadingOrWelcome() {
		super.showLoadingOrWelcome();
		replaceFragment(new ButtonsMenu4Fragment(), R.id.menuLayout4);
		showAdminControls();
		// Example: a screen width of 1080 gives an offset of 540, moving the content half the
		// screen to the right.
		this.scaleFactor = AppGlobals.screenWidth * 0.5f;
		showCredentialsIfNeeded();
	}

	public void btn_list_click(View v) {
		// refreshBadges runs the closing animation here.
		if (this.menuOpen)
			refreshBadges();
		else
			showMenu();
	}

	public void showMenu() {
		actionsScroll = (ScrollView) findViewById(R.id.actionsVerticalScroll);
		shadowView = (LinearLayout) findViewById(R.id.shadow);
		shadowView.setVisibility(View.VISIBLE);
		this.menuOpen = true;
		// Shrink and shift the main content aside while fading the action list in
		AnimatorSet set = this.buildScaleAnimator(mainContainer, 0.8f, 0.8f, this.scaleFactor);
		// Adding the fade to the scale set makes all four animations start together.
		set.playTogether(new Animator[] { this.buildFadeAnimator(actionsScroll,1.0f)});
		set.start();
		// Tapping the shadow while the menu is open closes it; refreshBadges removes this listener
		// again.
		shadowView.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View v){
            	 refreshBadges();
             }
        });
	}

	public void refreshBadges() {
		// The views are looked up again so closing works even if showMenu has not stored them yet.
		actionsScroll = (ScrollView) findViewById(R.id.actionsVerticalScroll);
		shadowView = (LinearLayout) findViewById(R.id.shadow);
		shadowView.setVisibility(View.GONE);
		this.menuOpen = false;
		AnimatorSet set = this.buildScaleAnimator(mainContainer, 1.0f, 1.0f, 0.0f);
		set.playTogether(new Animator[] {this.buildFadeAnimator(actionsScroll,0.0f)});
		set.start();
		shadowView.setOnClickListener(null);
	}

	/**
	 * Each ObjectAnimator gets a single value, so it animates from the view's current property
	 * value to that target; this lets the same builder both open and close.
	 */
	private AnimatorSet buildScaleAnimator(View target, float scaleX,float scaleY, float offsetX) {
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(target, "scaleX", new float[] { scaleX }),ObjectAnimator.ofFloat(target, "scaleY", new float[] { scaleY }),ObjectAnimator.ofFloat(target, "translationX", new float[] { offsetX }));
		set.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
		// 250 ms with deceleration, matching the fade duration.
		set.setDuration(250L);
		return set;
	}

	private AnimatorSet buildFadeAnimator(View target, float alpha) {
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(target, "alpha", new float[] { alpha }));
		set.setDuration(250L);
		return set;
	}
	
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode, final Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Passes every result on to SimpleFacebook so its flows can finish.
		SimpleFacebook.getInstance(this).onActivityResult(requestCode,resultCode, result);
	}

}
