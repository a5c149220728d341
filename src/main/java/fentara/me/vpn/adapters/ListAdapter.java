/*
 * Merges several adapters into one list view, with the sections kept in the order they were added.
 * Every position lookup walks the sections and subtracts each section's size plus one for its
 * header, until the position falls on a header or inside a section. View types are numbered so
 * that headers are type 0 and each section's own types follow in a separate block, which lets the
 * list recycle rows without mixing layouts.
 */
package fentara.me.vpn.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import fentara.me.vpn.R;

/**
 * A list of sections: a header row with the section's caption, then the rows of its adapter.
 * getItem gives the caption for a header and the section adapter's item for a row.
 */
public class ListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	/**
	 * LinkedHashMap keeps the sections in insertion order; adding an existing caption again
	 * replaces its adapter but keeps its place.
	 */
	private final Map<String, Adapter> sections = new LinkedHashMap<>();
	private final LayoutInflater inflater;

	public ListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addSection(String caption, Adapter adapter) {
		sections.put(caption, adapter);
	}

	@Override
	public Object getItem(int position) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			if (position == 0)
				return section.getKey();
			if (position <= section.getValue().getCount())
				return section.getValue().getItem(position - 1);
			// Example: section A has 2 rows and section B has 3. Position 4 is beyond A (4 > 2),
			// so it becomes 4 - 3 = 1 in B, and that gives B's item 0.
			position -= section.getValue().getCount() + 1;
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections.values())
			count += adapter.getCount() + 1;
		return count;
	}

	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter adapter : sections.values())
			count += adapter.getViewTypeCount();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is kept for headers; the first section's types start at 1, and each later section
		// is offset by the type counts of the sections before it.
		int type = TYPE_HEADER + 1;
		for (Adapter adapter : sections.values()) {
			if (position == 0)
				return TYPE_HEADER;
			if (position <= adapter.getCount())
				return type + adapter.getItemViewType(position - 1);
			position -= adapter.getCount() + 1;
			type += adapter.getViewTypeCount();
		}
		return TYPE_HEADER;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers can't be clicked; a row never maps to 0, because getItemViewType adds at least 1
		// to every section's own type.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			if (position == 0) {
				TextView header = (TextView) (convertView != null ? convertView
						: inflater.inflate(R.layout.list_header, parent, false));
				header.setText(section.getKey());
				return header;
			}
			if (position <= section.getValue().getCount())
				return section.getValue().getView(position - 1, convertView, parent);
			position -= section.getValue().getCount() + 1;
		}
		return null;
	}
}
