/*
 * Scrolls come from a GridView underneath in this stub, unlike the library, whose PLA_AdapterView
 * extends ViewGroup directly.
 */
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Stand-in for PinterestLikeAdapterView's PLA_AbsListView: scrolls of the GridView underneath reach
 * this library's OnScrollListener with this view as the source.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

	public interface OnScrollListener {
		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public PLA_AbsListView(Context context) {
		super(context);
	}

	public void setOnScrollListener(final OnScrollListener listener) {
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listener.onScrollStateChanged(PLA_AbsListView.this, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listener.onScroll(PLA_AbsListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}
}
