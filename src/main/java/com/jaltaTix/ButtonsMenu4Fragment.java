/*
 * Inflates the fourth buttons-menu layout and builds an action list on it. Unlike the other
 * buttons menus, it resolves no menu id and pushes nothing onto the navigation stack.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt390037.R;

public class ButtonsMenu4Fragment extends MenuFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frame_buttonsmenu4, container, false);
		this.rootView = rootView;
		this.activity = (Activity)this.rootView.getContext();
		this.inflater = inflater;

		buildActionList();
		return rootView;
	}

}
