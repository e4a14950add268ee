package com.huewu.pla.lib.internal;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Stand-in for PinterestLikeAdapterView's PLA_AdapterView, here a GridView underneath: item clicks
 * reach this library's OnItemClickListener with this view as the parent.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends GridView {

	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	public PLA_AdapterView(Context context) {
		super(context);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(PLA_AdapterView.this, view, position, id);
			}
		});
	}
}
