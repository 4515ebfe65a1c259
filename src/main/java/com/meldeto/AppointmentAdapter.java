package com.meldeto;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.Form;
import com.paptap.pt390037.R;
import devTools.ImageLoader;

import java.util.ArrayList;

/**
 * List adapter for the business's classes: name, teacher, description and the teacher's picture
 * of each; the list's item click listener gets the taps.
 */
public class AppointmentAdapter extends BaseAdapter {

    private ArrayList<Form> classes;
    private Activity activity;
    private int layoutRes;
    private ImageLoader imageLoader;

    public AppointmentAdapter(Activity activity, ArrayList<Form> classes, int layoutRes) {
        this.activity = activity;
        this.classes = classes;
        this.layoutRes = layoutRes;
        this.imageLoader = new ImageLoader(activity);
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public Object getItem(int position) {
        return classes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(layoutRes, parent, false);
            holder = new ClassHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.className);
            holder.withText = (TextView) convertView.findViewById(R.id.withText);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.classDescription);
            holder.employeePic = (ImageView) convertView.findViewById(R.id.employeePic);
            convertView.setTag(holder);
        } else {
            holder = (ClassHolder) convertView.getTag();
        }
        Form aClass = classes.get(position);
        int textColor = Color.parseColor(AppState.Session.ColorScheme.getTextColor());
        holder.nameText.setText(aClass.getTitle().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        holder.nameText.setTextColor(textColor);
        holder.withText.setText(aClass.getBanner());
        holder.withText.setTextColor(textColor);
        holder.descriptionText.setText(aClass.getDescription());
        holder.descriptionText.setTextColor(textColor);
        if (aClass.getCaption().isEmpty()) {
            holder.employeePic.setImageResource(R.drawable.avatar);
        } else {
            imageLoader.loadImage(aClass.getCaption(), activity, holder.employeePic, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 100, 100, false);
        }
        return convertView;
    }

    static class ClassHolder {
        TextView nameText;
        TextView withText;
        TextView descriptionText;
        ImageView employeePic;
    }
}
