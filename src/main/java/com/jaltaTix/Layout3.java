/*
 * Shows business template 3 and loads its data like the other templates. A worker thread loads
 * items, saves the session language, fetches push data for push types other than "-1" and "10",
 * and posts the result to the handler. On the main thread the handler reports an error and
 * finishes on 0, builds the screen on 1 and opens another layout on 2. The menu sits in
 * menuLayout3 inside slideHolder, which btn_list_click toggles and hideMenu closes.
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
import android.widget.LinearLayout;

import com.agimind.widget.SlideHolder;
import com.app.model.AppState;
import com.paptap.pt390037.R;
import com.sromku.simple.fb.SimpleFacebook;

import devTools.AppUtils;

import java.lang.ref.WeakReference;

public class Layout3 extends BizActivity {

	private final WeakHandler handler = new WeakHandler(this);

	/**
	 * Holds the activity weakly so a queued result does not keep it alive; a result for a
	 * collected activity is dropped.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference<Layout3> activityRef;

		public WeakHandler(Layout3 activity) {
			activityRef = new WeakReference<Layout3>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Layout3 activity = activityRef.get();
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
		readIntentExtras("3");
		setContentView(R.layout.biz_template3);
		loadAppDataInBackground(Integer.parseInt(bizId));
		new Thread(new Runnable() {
			@Override
			public void run() {
				int success = loadItemsFromServer();
				AppUtils.saveSetting("lastBizLang",AppState.Session.getLanguage(), Layout3.this);
				if (fromPush != null && fromPush.equals("1")) {
					// pushType is read only when fromPush is "1", so it must be non-null in that
					// case.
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
		replaceFragment(new ButtonsMenu3Fragment(), R.id.menuLayout3);
		showAdminControls();
		showCredentialsIfNeeded();
		// The layout3Shadow overlay follows the slide state: it is shown once the menu finishes
		// opening and hidden once it finishes closing.
		slideHolder.setOnSlideListener(new SlideHolder.OnSlideListener() {
			@Override
			public void onSlideCompleted(boolean opened) {
				if (opened)
					((LinearLayout) findViewById(R.id.layout3Shadow)).setVisibility(View.VISIBLE);
				else
					((LinearLayout) findViewById(R.id.layout3Shadow)).setVisibility(View.GONE);
			}
        });
	}

	public void btn_list_click(View v) {
		slideHolder.toggle();
	}

	public void hideMenu() {
		// hideMenu does nothing while slideHolder is null.
		if (slideHolder != null)
			slideHolder.close();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		SimpleFacebook.getInstance(this).onActivityResult(requestCode, resultCode, result);
	}
	
}
