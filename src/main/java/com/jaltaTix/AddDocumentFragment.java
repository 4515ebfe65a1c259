/*
 * Lets the user pick one document or image, give it a title and upload it. The attach button opens
 * a system file picker once storage permission is granted, and onActivityResult turns the returned
 * URI into a path, extension and display name for showSelectedFile. showSelectedFile checks the
 * extension and draws a single file row. The save button reads the chosen file as Base64 through
 * DocumentHelper and sends it with this fragment as listener. onResult then stores the returned
 * document, adds it to the fragment tagged "PersonalZone" and navigates back. The file fields are
 * filled by picking and read by saving, and setupViews shows controls of the host activity that
 * onDetach hides again.
 */
package com.jaltaTix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.model.AppState;
import com.app.model.Settings2;
import com.biz.DocumentHelper;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.ImageLoader;

public class AddDocumentFragment extends BaseFragment implements View.OnClickListener, DocumentHelper.Listener {

	/**
	 * Container for the selected-file row; showSelectedFile clears it before adding, so it holds
	 * one row at most.
	 */
	LinearLayout attachmentLayout;

	public AddDocumentFragment() {
	}

	/**
	 * Set in onActivityResult and passed together with filePath to DocumentHelper.readFileAsBase64
	 * when saving.
	 */
	Uri fileUri;
	/**
	 * Empty strings mean nothing has been picked yet; the save handler treats an empty
	 * fileDisplayName as a missing required field.
	 */
	String filePath = "",
			fileExtension = "",
			fileDisplayName = "";
	EditText textBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// rootView, activity and inflater are inherited fields that the helper calls below rely
		// on, so they are set before anything else runs.
		rootView = inflater.inflate(R.layout.layout_add_document, container, false);
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;

		imageLoader = new ImageLoader(activity);

		readArguments();
		getArguments();

		// The backdrop and top bar are changed here and the top bar is reopened in onDetach.
		setBackdropTheme(false);
		closeTopBar();
		setupViews();

		return rootView;
	}

	/**
	 * Changes views owned by the host activity (save bar, attach button, right buttons, chart),
	 * colours this fragment's views from the session colour scheme, and registers this fragment as
	 * the click listener for both the save and the attach buttons.
	 */
	private void setupViews() {

		setHeaderText(modName);
		getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.imgButtonAttach).setVisibility(View.VISIBLE);

		// The menu is hidden only for layoutType "1"; onDetach repeats the same test before
		// showing it again.
		if (((BizActivity) getActivity()).layoutType.equals("1")) {
			hideMenu();
		}

		showBackMode();
		getActivity().findViewById(R.id.rightButtons).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.layoutImgChart).setVisibility(View.GONE);

		textBox = (EditText) rootView.findViewById(R.id.textBox);
		TextView textLabel = (TextView) rootView.findViewById(R.id.textLabel);
		TextView textReq = (TextView) rootView.findViewById(R.id.textReq);
		TextView textLabelAtt = (TextView) rootView.findViewById(R.id.textLabelAtt);
		TextView textReqAtt = (TextView) rootView.findViewById(R.id.textReqAtt);
		attachmentLayout = (LinearLayout) rootView.findViewById(R.id.fileWrapper);

		textReq.setText("*");
		textReq.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
		textReqAtt.setText("*");
		textReqAtt.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

		textLabel.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
		textLabelAtt.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
		textBox.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
		// Tints the text box background with the accent colour, using SRC_IN so that only its
		// drawn pixels take the colour.
		textBox.getBackground().setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_IN);

		TextView saveButton = (TextView) getActivity().findViewById(R.id.btnSaveMainLayout);
		((GradientDrawable) saveButton.getBackground()).setColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
		// The text colour contrasts with the primary colour, while the background uses the button
		// colour.
		saveButton.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor())));
		saveButton.setText(getResources().getString(R.string.menu_label_226));
		saveButton.setOnClickListener(this);

		getActivity().findViewById(R.id.imgButtonAttach).setOnClickListener(this);
		((BizActivity) getActivity()).dismissProgress();

	}

	/**
	 * Expects {path, extension, display name} and does nothing on null. For example,
	 * {"/x/My%20Report+v2.pdf", "pdf", "My%20Report+v2.pdf"} decodes to "My Report+v2.pdf" and is
	 * stored as "My_Report_v2.pdf". It is shown as "My Report v2.pdf" because underscores become
	 * spaces again for display.
	 */
	private void showSelectedFile(String[] fileParts) {

		if (fileParts != null) {

			filePath = fileParts[0];
			fileExtension = fileParts[1];
			fileDisplayName = Uri.decode(fileParts[2]).replace(" ", "_").replace("+", "_");

			boolean isAttached = true;

			// Matching is case-sensitive, so an extension of "PDF" falls to default and is
			// rejected.
			switch (fileExtension) {
				case "xlsx":
				case "xls":
				case "doc":
				case "docx":
				case "pdf":
				case "gif":
				case "png":
				case "jpg":
				case "jpeg":
					isAttached = true;
					break;
				default:
					isAttached = false;
			}

			if (isAttached) {
				// Clearing first replaces any earlier selection, so a second pick never adds a
				// second row.
				attachmentLayout.removeAllViews();
				LayoutInflater inflater = activity.getLayoutInflater();
				View moduleView = inflater.inflate(getResources().getLayout(R.layout.element_file), null);
				LinearLayout singleFileWrapper = (LinearLayout) moduleView.findViewById(R.id.singleFileWrapper);
				ImageView icon = (ImageView) moduleView.findViewById(R.id.icon);
				TextView txtFileName = (TextView) moduleView.findViewById(R.id.txtFileName);
				txtFileName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
				txtFileName.setText(fileDisplayName.replace("_", " "));

				GradientDrawable stroke = (GradientDrawable) singleFileWrapper.getBackground();
				stroke.setStroke(2, AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
				stroke.setColor(Color.TRANSPARENT);

				// getIdentifier returns 0 when no drawable has that name, and in that case the
				// icon keeps its layout default.
				int iconResId = 0;

				switch (fileExtension) {
					case "pdf":
						iconResId = getResources().getIdentifier("pdf_file", "drawable", getActivity().getPackageName());
						break;
					case "doc":
					case "docx":
						iconResId = getResources().getIdentifier("doc_file", "drawable", getActivity().getPackageName());
						break;
					case "xlsx":
					case "xls":
						iconResId = getResources().getIdentifier("xls_file", "drawable", getActivity().getPackageName());
						break;
					case "gif":
					case "png":
					case "jpg":
					case "jpeg":
						iconResId = getResources().getIdentifier("img_file", "drawable", getActivity().getPackageName());
						break;
				}

				if (iconResId != 0) {
					icon.setBackgroundResource(iconResId);
				}

				attachmentLayout.addView(moduleView);

			}
			else {
				// A rejected extension only shows a toast; the row of an earlier accepted file
				// stays on screen.
				AppUtils.showToast
						(
								this.getActivity(),
								(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
								getResources().getString(R.string.wrong_file_format),
								"error",
								false
						);
			}

		}
	}

	/**
	 * Undoes the shared activity changes made in setupViews; the chart comes back only
	 * when the session says it is visible.
	 */
	@Override
	public void onDetach() {
		showListMode();
		openTopBar();
		getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.GONE);
		getActivity().findViewById(R.id.imgButtonAttach).setVisibility(View.GONE);
		if (((BizActivity) getActivity()).layoutType.equals("1")) {
			showMenu();
		}
		if (AppState.Session.isChartVisible()) {
			getActivity().findViewById(R.id.layoutImgChart).setVisibility(View.VISIBLE);
		}
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Both ids are tested separately, and this one listener serves the attach button and the save
	 * button.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.imgButtonAttach) {

			// The picker opens only while READ_EXTERNAL_STORAGE is granted. Otherwise this branch
			// requests the permission with code 3 and shows a toast, and the user must tap attach
			// again to open the picker.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent();
				intent.setType("*/*");
				// The MIME filter covers the same families as the extension list in
				// showSelectedFile, and that extension check still applies to whatever comes back.
				intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf", "application/vnd.ms-excel", "application/msword", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"});
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 61 is the only one onActivityResult acts on.
				startActivityForResult(Intent.createChooser(intent, getActivity().getResources().getString(R.string.choose_file)), 61);
			}
			else {
				String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};
				int REQUEST_EXTERNAL_STORAGE = 3;
				requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
				Toast.makeText(getActivity(), getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
			}

		}
		if (v.getId() == R.id.btnSaveMainLayout) {

			// No validation or upload happens without a network connection.
			if (AppUtils.isNetworkAvailable(this.getContext())) {

				String title = textBox.getText().toString().trim();

				// The title is trimmed first, so a title made only of spaces counts as empty.
				if (title.isEmpty() || fileDisplayName.isEmpty()) {
					AppUtils.showToast
							(
									this.getActivity(),
									(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
									getResources().getString(R.string.fill_required_fields),
									"error"
							);

					return;
				}

				// Disabling the button blocks repeated taps during the upload; it is enabled again
				// on the failed-read path below or when onResult parses a reply with id 87.
				v.setClickable(false);
				((BizActivity) getActivity()).showProgress(getResources().getString(R.string.uploading));

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				AppUtils.hideKeyboard(imm, v.getWindowToken());

				// A null result means the file could not be read or encoded.
				String encodedFile = DocumentHelper.readFileAsBase64(filePath, fileUri);

				// An early return here makes the button clickable again and dismisses the progress
				// dialog.
				if (encodedFile == null) {
					v.setClickable(true);
					((BizActivity) getActivity()).dismissProgress();
					AppUtils.showToast
							(
									this.getActivity(),
									(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
									getResources().getString(R.string.wrong_file_format),
									"error",
									false
							);
					return;
				}

				// The server reply reaches onResult because this fragment is passed as the
				// listener.
				new DocumentHelper(getActivity(), this).sendFile(encodedFile, fileDisplayName, title);
			}
			else {
				AppUtils.showToast
						(
								this.getActivity(),
								(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
								getResources().getString(R.string.no_internet),
								"error"
						);
			}

		}

	}

	/**
	 * Acts only on RESULT_OK with request code 61. A "file" URI is split by
	 * DocumentHelper.getFileParts, and the extension is taken from its display name. Any other URI
	 * must have a MIME type; its name comes from the provider's DISPLAY_NAME column and its path
	 * from a "path" column or AppUtils.getPathFromUri. Exceptions are only printed, which leaves
	 * the earlier selection as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 61) {

				final Uri uri = intent.getData();
				try {
					String mimeType = getContext().getContentResolver().getType(uri);
					fileUri = intent.getData();
					if (fileUri.getScheme().equals("file")) {
						try {
							String[] fileParts = DocumentHelper.getFileParts(fileUri);
							String path = fileParts[0];
							String displayName = fileParts[2];
							try {
								showSelectedFile(new String[]{path, AppUtils.getFileExtension(displayName), displayName});
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						// A null MIME type from the resolver is treated as an unsupported file.
						if (mimeType != null) {
							// query the document file
							Cursor cursor = getContext().getContentResolver().query(fileUri, null, null, null, null);

							try {
								int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
								int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
								int pathIndex = cursor.getColumnIndex("path");

								// get file name and size
								cursor.moveToFirst();
								String fileName = cursor.getString(nameIndex);
								String fileSize = Long.toString(cursor.getLong(sizeIndex));
								String path;

								// getColumnIndex returns -1 when the provider has no "path"
								// column.
								if (pathIndex == -1) {
									path = AppUtils.getPathFromUri(getContext(), uri);
								}
								else {
									path = cursor.getString(pathIndex);
								}

								cursor.close();

								// The extension is derived from the display name, not from the
								// path or the MIME type.
								showSelectedFile(new String[]{path, AppUtils.getFileExtension(fileName), fileName});

							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						else {
							AppUtils.showToast
									(
											this.getActivity(),
											(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
											getResources().getString(R.string.wrong_file_format),
											"error",
											false
									);
						}
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Progress is dismissed for every id, but only id 87 is handled.
	 */
	@Override
	public void onResult(int id, Object response) {

		((BizActivity) getActivity()).dismissProgress();

		if (id == 87) {
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				getActivity().findViewById(R.id.btnSaveMainLayout).setClickable(true);

				// get returns the raw JSON value, so only the string "0" counts as failure and any
				// other code takes the success branch. A message that names a string resource is
				// shown translated; any other text is shown as sent.
				if (jsonObject.get("code").equals("0")) {
					int messageId = getActivity().getResources().getIdentifier(jsonObject.getString("message"), "string", getActivity().getPackageName());
					AppUtils.showToast
							(
									getActivity(),
									(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
									messageId != 0 ? getResources().getString(messageId) : jsonObject.getString("message"),
									"error",
									false
							);
				}
				else {
					// The document is saved before it is added to the fragment tagged
					// "PersonalZone", and that fragment must be in the support fragment manager
					// for this cast and call to work.
					Settings2 doc = DocumentHelper.parseDocument(jsonObject.getJSONObject("data"));
					DocumentHelper.saveDocument(doc);
					PersonalZoneFragment personalZone = (PersonalZoneFragment) getActivity().getSupportFragmentManager().findFragmentByTag("PersonalZone");
					personalZone.addDocument(doc);
					((BizActivity) getActivity()).navigateBack(true);
				}

			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
