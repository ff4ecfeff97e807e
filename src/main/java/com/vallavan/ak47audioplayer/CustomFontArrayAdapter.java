package com.vallavan.ak47audioplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each track path of the list in its row, in the condensed sans-serif font of the platform.
 */
public class CustomFontArrayAdapter extends ArrayAdapter<String> {
	final Typeface font = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
	
	public CustomFontArrayAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView)super.getView(position, convertView, parent);
		view.setTypeface(font);
		return view;
	}
}
