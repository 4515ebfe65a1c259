/*
 * Shows business template 1. onCreate reads the intent extras, sets the layout and starts a worker
 * thread. That thread loads items from the server, saves the session language and, when opened
 * from a push of a type other than "-1" or "10", fetches push data. Its integer result goes to the
 * handler, which on the main thread finishes with an error toast on 0, builds the menu screen on 1
 * and opens another layout on 2.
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

import com.app.model.AppState;
import com.paptap.pt390037.R;
import com.sromku.simple.fb.SimpleFacebook;

import devTools.AppUtils;

import java.lang.ref.WeakReference;

public class Layout1 extends BizActivity {
	
	private final WeakHandler handler = new WeakHandler(this);
	
	/**
	 * Static and holding the activity weakly, so a queued message does not keep a finished
	 * activity alive; a message that arrives after the activity is collected is dropped.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference<Layout1> activityRef;

		public WeakHandler(Layout1 activity) {
			activityRef = new WeakReference<Layout1>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Layout1 activity = activityRef.get();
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
		readIntentExtras("1");
		setContentView(R.layout.biz_template1);
		// bizId must already be a decimal integer string, or parseInt throws and onCreate fails.
		loadAppDataInBackground(Integer.parseInt(bizId));
		new Thread(new Runnable() {
			@Override
			public void run() {
				int success = loadItemsFromServer();
				AppUtils.saveSetting("lastBizLang",AppState.Session.getLanguage(), Layout1.this);
				if(fromPush!=null && fromPush.equals("1")){
					if(!pushType.equals("-1") && !pushType.equals("10"))
						fetchPushData();
				}
				// View work must happen on the main thread, so the result is posted to the handler
				// rather than acted on here.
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
	protected void showLoadingOrWelcome(){
		super.showLoadingOrWelcome();
		// For WelcomeX the menu and its shade are hidden, though the menu fragment is still put
		// into menuLayout below.
		if (viewType.equals("WelcomeX")){
			View menuLayoutShade = findViewById(R.id.menuLayoutShade);
			if (menuLayoutShade != null){
				menuLayoutShade.setVisibility(View.GONE);
			}
			View menuLayout = findViewById(R.id.menuLayout);
			if (menuLayout != null){
				menuLayout.setVisibility(View.GONE);
			}
		}
		replaceFragment(new ButtonsMenu1Fragment(), R.id.menuLayout);
		showAdminControls();
		showCredentialsIfNeeded();
	}
	
		@Override
		protected void onActivityResult(final int requestCode,final int resultCode,final Intent result){
			super.onActivityResult(requestCode, resultCode, result);
			SimpleFacebook.getInstance(this).onActivityResult(requestCode, resultCode, result);
		}
 }
