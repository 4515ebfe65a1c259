/*
 * Lists the business's classes and opens a class info screen for the tapped one. onCreateView sets
 * the header and, when a network is available, calls loadData, which requests
 * ScheduleApi.fetchClasses unless classes is already held. The reply arrives on getJSON with code
 * 624, and showClasses parses it, binds it and dismisses the progress. When calendar read or write
 * permission is missing, both are requested.
 */
package com.jaltaTix;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.AppointmentAdapter;
import com.app.model.AppState;
import com.app.model.Form;
import com.biz.ScheduleApi;
import com.paptap.pt390037.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.HttpRequestTask;

public class ClassListFragment extends BaseFragment implements HttpRequestTask.JsonCallback
{
	private ListView classList;

	/**
	 * classes is the list that is bound and indexed on tap, and is null until the first reply;
	 * originalClasses is a copy of the full parsed list that is put back into classes on every
	 * tap.
	 */
	ArrayList<Form> classes;
	ArrayList<Form> originalClasses;

	AppointmentAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.booking_classes, container, false);

		activity = getActivity();
		Bundle args = getArguments();
		
		// Reads the screen arguments, such as the header and the ids, before modName and the
		// ids are used below.
		readArguments();
		
		this.rootView = rootView;
		this.inflater = inflater;
		this.container = container;
		// The customer id is taken from the device id.
		custId = AppGlobals.Device.deviceId;

		setBackdropTheme(false);

		getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);

		// An empty module name falls back to the session's default header.
		if(AppUtils.isNullOrEmpty(modName)) modName = AppState.Session.getDefaultHeader();
		setHeaderText(modName);

		// Without a network nothing is loaded and loadData shows no message.
		if(AppUtils.isNetworkAvailable(activity))
		{
			loadData();
		}

		// Both permissions are requested together under code 501 if either one is missing.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
			)
		{
			requestPermissions(
					new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 501);
		}


		return rootView;
	}

	private void loadData() {
		classList = (ListView) rootView.findViewById(R.id.listClasses);
		TextView textClassList = (TextView) rootView.findViewById(R.id.textClassList);

		textClassList.setText(getResources().getString(R.string.menu_label_445));
		textClassList.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));

		// A list that is already held is rebound without a new request.
		if(classes == null)
		{
			if (AppUtils.isNetworkAvailable(getContext()))
			{
				((BizActivity)getActivity()).showProgress("");

				ScheduleApi.fetchClasses(this);
			}
			else {
				int layout_id = R.id.custom_toast_layout_id;
				ViewGroup container = (ViewGroup) getActivity().findViewById(layout_id);
				String message = getResources().getString(R.string.no_internet);
				AppUtils.showToast(getActivity(), container, message, "error");
			}
		}
		else
		{
			showClasses(null);
		}
	}

	/**
	 * A null array means the current classes list is reused; otherwise a fresh parse replaces both
	 * lists.
	 */
	private void showClasses(JSONArray jsonArray) {
		if(jsonArray != null){
			classes = ScheduleApi.parseClasses(jsonArray);
			originalClasses = new ArrayList<>(classes);
		}

		adapter =  new AppointmentAdapter(getActivity(), classes, R.layout.classes_selector);
		classList.setAdapter(adapter);
		classList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Form aClass = classes.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("Label", aClass.getTitle());
				bundle.putString("Layout", "class");
				bundle.putString("ms_view_type", "Class_Info");
				bundle.putString("modID", modId);
				bundle.putString("biz_id", bizId);
				bundle.putString("biz_num_mod", bizNumMod);
				// Removes the backslash before escaped quotes in the title, turning \' into ' and
				// \" into ".
				bundle.putString("biz_mod_mod_name", aClass.getTitle().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				bundle.putSerializable("card_data", aClass);

				classes = originalClasses;
				((BizActivity)getActivity()).openScreenWithAnimation(bundle, R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});


		((BizActivity)getActivity()).dismissProgress();
	}

	@Override
	public void getJSON(int requestCode, String jsonString) {

		// A reply that is not a JSON array dismisses the progress and shows a communication error.
		if(requestCode == 624) {
			try {
				showClasses(new JSONArray(jsonString));
			} catch (JSONException e) {
				e.printStackTrace();
				((BizActivity)getActivity()).dismissProgress();
				AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
			}
		}
	}

}
