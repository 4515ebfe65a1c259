/*
 * Inflates the first buttons-menu layout, turns the session's first menu id into a menu item
 * position, builds an action menu from that value and pushes it as a string onto the host
 * BizActivity's navigation stack.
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

public class ButtonsMenu1Fragment extends MenuFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frame_buttonsmenu1, container, false);
		this.rootView = rootView;
		this.activity = (Activity)this.rootView.getContext();
		this.inflater = inflater;

		// Integer.parseInt throws NumberFormatException for a non-numeric id; an id of 0 skips the
		// lookup.
		int firstMenuGUID_temp = Integer.parseInt(AppState.Session.getFirstMenuId());


		if (firstMenuGUID_temp != 0)
		{
			int i = 0;
			ArrayList<CardItem> items_temp = AppState.Session.getMenuItems();
			int size = items_temp.size();
			// An item with link "1" whose label equals the current value replaces that value with
			// its index. For example, id 42 found at index 3 gives 3. With no match, 42 is used as
			// is.
			while(i < size)
			{
				CardItem item = items_temp.get(i);
				if ((item.getLink().equals("1")) && (item.getLabel().equals(String.valueOf(firstMenuGUID_temp)))) {
					firstMenuGUID_temp = i;
				}
				i++;
			}
		}
		buildActionMenu(firstMenuGUID_temp);
		((BizActivity)this.getActivity()).navigationStack.add(String.valueOf(firstMenuGUID_temp));
		return rootView;
	}
}
