/*
 * Follows the same flow as the first buttons menu, with its own layout and the with-close menu
 * builder. The session's first menu id is resolved to a menu item position, used to build the
 * menu, and pushed as a string onto BizActivity's navigation stack.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.model.AppState;
import com.app.model.CardItem;
import com.paptap.pt390037.R;

import java.util.ArrayList;

public class ButtonsMenu2Fragment extends MenuFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frame_buttonsmenu2, container, false);
		this.rootView = rootView;
		// The inflater's context must be an Activity, or this cast throws ClassCastException.
		this.activity = (Activity)this.rootView.getContext();
		this.inflater = inflater;

		int firstMenuGUID_temp = Integer.parseInt(AppState.Session.getFirstMenuId());

		// An id of 0 bypasses the scan. Otherwise each matching item's index replaces the value,
		// and later items are compared against that index.
		if (firstMenuGUID_temp != 0)
		{
			int i = 0;
			ArrayList<CardItem> items_temp = AppState.Session.getMenuItems();
			int size = items_temp.size();
			while(i < size)
			{
				CardItem item = items_temp.get(i);
				if ((item.getLink().equals("1")) && (item.getLabel().equals(String.valueOf(firstMenuGUID_temp)))) {
					firstMenuGUID_temp = i;
				}
				i++;
			}
		}
		buildActionMenuWithClose(firstMenuGUID_temp);
		((BizActivity)this.getActivity()).navigationStack.add(String.valueOf(firstMenuGUID_temp));
		return rootView;
	}
}
