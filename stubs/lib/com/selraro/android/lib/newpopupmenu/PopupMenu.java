package com.selraro.android.lib.newpopupmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the newpopupmenu library's PopupMenu: a popup list of icon and title rows shown
 * under the anchor view (layouts popup_menu and menu_list_item, background panel_background).
 * Choosing a row closes the popup and hands that item to the listener.
 */
public class PopupMenu {

	public interface OnItemSelectedListener {
		void onItemSelected(MenuItem item);
	}

	private final Context context;
	private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private OnItemSelectedListener listener;
	/** Pixels. */
	private int width = ViewGroup.LayoutParams.WRAP_CONTENT;

	public PopupMenu(Context context) {
		this.context = context;
	}

	public MenuItem add(int itemId, int titleRes) {
		MenuItem item = new MenuItem(itemId, context.getString(titleRes));
		items.add(item);
		return item;
	}

	public void clear() {
		items.clear();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void show(View anchor) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.popup_menu, null);
		final PopupWindow window = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.panel_background));

		ListView list = (ListView) root.findViewById(R.id.items);
		list.setAdapter(new ArrayAdapter<MenuItem>(context, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					row = inflater.inflate(R.layout.menu_list_item, parent, false);
				}
				MenuItem item = getItem(position);
				((ImageView) row.findViewById(R.id.icon)).setImageDrawable(item.icon);
				((TextView) row.findViewById(R.id.title)).setText(item.title);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				window.dismiss();
				listener.onItemSelected(items.get(position));
			}
		});
		window.showAsDropDown(anchor);
	}
}
