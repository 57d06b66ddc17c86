/*
 * Array adapter that draws each WidgetInfo as a row showing its name and a checkbox set from its
 * checked state.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.realtimetracker.R;
import com.app.realtimetracker.WidgetInfo;

import java.util.ArrayList;

/** List adapter of the widgets dialog: one row per widget with its name and checked state. */
public class Adapter_Widgets_MultiSelect extends ArrayAdapter<WidgetInfo> {

	/**
	 * Row layout resource, inflated for rows the list cannot recycle.
	 */
	private final int layout;

	public Adapter_Widgets_MultiSelect(Context context, int layout, ArrayList<WidgetInfo> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		// A recycled row is reused when one is given. The checkbox is always set from the item, so
		// a reused row never keeps the previous item's state.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		WidgetInfo item = getItem(position);
		((TextView) row.findViewById(R.id.set_row_text)).setText(item.getWidgetName());
		((CheckBox) row.findViewById(R.id.set_row_check)).setChecked(item.getChecked());
		return row;
	}
}
