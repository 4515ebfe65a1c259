/*
 * Turns the first row of pack details into process-wide settings. load stores the rows and the
 * context, reads pack_id from the first row and calls applySettings. applySettings copies fifteen
 * fields of that row into the static PackSettings holder after undoing escaped quotes. Because
 * PackSettings is static, every reader sees the values from the latest load, and until a load runs
 * they keep their defaults.
 */
package com.pack;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class PackConfig 
{
	Context context;
	String packId;
	
	ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Settings are filled only by load, not by constructing the object.
	 */
	public PackConfig(String id, Context ctx){}
	
	/**
	 * Only the first map in packItems is used. An empty list, or a null value for any key read
	 * here or in applySettings, throws, and the exception goes to the caller.
	 */
	public void load(ArrayList<HashMap<String,Object>> packItems, Context cx)
	{
		this.items = packItems;
		this.packId = items.get(0).get("pack_id").toString();
		this.context = cx;
		applySettings();
	}
	
	private void applySettings()
	{
		// Each field is read from the first row, turned into text and unescaped: a backslash
		// followed by a single quote becomes a plain single quote, so a stored It\'s reads It's,
		// and backslash-escaped double quotes are handled the same way.
		PackSettings.setPackId(items.get(0).get("pack_id").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setLabel(items.get(0).get("pack_label").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setLabelColor(items.get(0).get("pack_label_color").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setIconTextColor(items.get(0).get("pack_icon_text_color").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setMenu1(items.get(0).get("pack_menu_1").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setMenu2(items.get(0).get("pack_menu_2").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setMenu3(items.get(0).get("pack_menu_3").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setMenu4(items.get(0).get("pack_menu_4").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setMenu5(items.get(0).get("pack_menu_5").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setFont(items.get(0).get("pack_font").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setMailSubject(items.get(0).get("pack_mail_subject").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setEmail(items.get(0).get("pack_email").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setShareSubject(items.get(0).get("pack_share_subject").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setShareBody(items.get(0).get("pack_share_body").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		PackSettings.setAboutText(items.get(0).get("pack_about_text").toString().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
	}
	
	/**
	 * Static holder shared by the whole process. The menu reads menu2 to menu4, the share and mail
	 * actions read the share and mail fields, and the grid and header read the font, colours and
	 * label.
	 */
	public static class PackSettings
	{
		/**
		 * packId starts as "0", and every other field starts empty until applySettings runs.
		 */
		private static String packId = "0";
		private static String label = "";
		private static String labelColor = "";
		private static String iconTextColor = "";
		private static String menu1 = "";
		private static String menu2 = "";
		private static String menu3 = "";
		private static String menu4 = "";
		private static String menu5 = "";
		private static String font = "";
		private static String mailSubject = "";
		private static String email = "";
		private static String shareSubject = "";
		private static String shareBody = "";
		private static String aboutText = "";
		
		public static void setPackId(String val) 
		{
			packId = val;
		}

		public static String getLabel() {
			return label;
		}

		public static void setLabel(String val) 
		{
			label = val;
		}

		public static String getLabelColor() {
			return labelColor;
		}

		public static void setLabelColor(String val) 
		{
			labelColor = val;
		}

		public static String getIconTextColor() {
			return iconTextColor;
		}

		public static void setIconTextColor(String val) 
		{
			iconTextColor = val;
		}

		public static void setMenu1(String val) 
		{
			menu1 = val;
		}

		public static String getMenu2() {
			return menu2;
		}

		public static void setMenu2(String val) 
		{
			menu2 = val;
		}

		public static String getMenu3() {
			return menu3;
		}

		public static void setMenu3(String val) 
		{
			menu3 = val;
		}

		public static String getMenu4() {
			return menu4;
		}

		public static void setMenu4(String val) 
		{
			menu4 = val;
		}

		public static void setMenu5(String val) 
		{
			menu5 = val;
		}

		public static String getFont() {
			return font;
		}

		public static void setFont(String val) 
		{
			font = val;
		}

		public static String getMailSubject() {
			return mailSubject;
		}

		public static void setMailSubject(String val) 
		{
			mailSubject = val;
		}

		public static String getEmail() {
			return email;
		}

		public static void setEmail(String val) 
		{
			email = val;
		}

		public static String getShareSubject() {
			return shareSubject;
		}

		public static void setShareSubject(String val) 
		{
			shareSubject = val;
		}

		public static String getShareBody() {
			return shareBody;
		}

		public static void setShareBody(String val) 
		{
			shareBody = val;
		}

		public static void setAboutText(String val) 
		{
			aboutText = val;
		}
	}
}
