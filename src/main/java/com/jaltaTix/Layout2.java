/*
 * Shows business template 2 and loads its data the same way as the other templates. A worker
 * thread loads items, saves the session language, fetches push data for push types other than "-1"
 * and "10", and posts the integer result to the handler. On the main thread the handler shows an
 * error and finishes on 0, builds the screen on 1 and opens another layout on 2. The menu fragment
 * lives in menuLayout2: btn_list_click slides it in from the left over layout2Shadow, and hideMenu
 * slides it out and hides both views once the animation ends.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.app.model.AppState;
import com.paptap.pt390037.R;
import com.sromku.simple.fb.SimpleFacebook;

import devTools.AppUtils;

import java.lang.ref.WeakReference;

public class Layout2 extends BizActivity {

	private final WeakHandler handler = new WeakHandler(this);

	/**
	 * Holds the activity through a weak reference so a pending message cannot keep a destroyed
	 * activity in memory; once the activity is collected the message is ignored.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference<Layout2> activityRef;

		public WeakHandler(Layout2 activity) {
			activityRef = new WeakReference<Layout2>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Layout2 activity = activityRef.get();
			if (activity != null) {
				activity.dismissProgress();
				if (msg.what == 0) {
					AppUtils.showToast(activity,
							(ViewGroup) activity
									.findViewById(R.id.custom_toast_layout_id),
							activity.errorMessage, "error");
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
		readIntentExtras("2");
		setContentView(R.layout.biz_template2);
		// Requires readIntentExtras to have set bizId to a decimal integer string; otherwise
		// parseInt throws.
		loadAppDataInBackground(Integer.parseInt(bizId));
		new Thread(new Runnable() {
			@Override
			public void run() {
				int success = loadItemsFromServer();
				AppUtils.saveSetting("lastBizLang",AppState.Session.getLanguage(), Layout2.this);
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
		replaceFragment(new ButtonsMenu2Fragment(), R.id.menuLayout2);
		showAdminControls();
		showCredentialsIfNeeded();
	}

	public void btn_list_click(View v) {
		LinearLayout layoutShadow = (LinearLayout) findViewById(R.id.layout2Shadow);
		layoutShadow.setVisibility(View.VISIBLE);
		FrameLayout menowLayout = (FrameLayout) findViewById(R.id.menuLayout2);
		menowLayout.setVisibility(View.VISIBLE);
		// The shade and menu become visible before the slide starts, so the menu animates in from
		// the left rather than appearing at once.
		menowLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
	}

	public void hideMenu() {
		final FrameLayout menowLayout = (FrameLayout) findViewById(R.id.menuLayout2);
		// Does nothing when the menu is missing or already hidden, so repeated calls do not replay
		// the slide-out.
		if (menowLayout != null && menowLayout.getVisibility() == View.VISIBLE) {
			Animation animHide = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			animHide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hiding waits for the end of the animation; hiding at once would cut the
					// slide-out short.
					menowLayout.setVisibility(View.GONE);
					LinearLayout layoutShadow = (LinearLayout) findViewById(R.id.layout2Shadow);
					layoutShadow.setVisibility(View.GONE);
				}
			});
			menowLayout.startAnimation(animHide);
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		SimpleFacebook.getInstance(this).onActivityResult(requestCode, resultCode, result);
	}
  
}
