package com.huewu.pla.lib;

import android.content.Context;

import com.huewu.pla.lib.internal.PLA_AbsListView;

/**
 * Stand-in for PinterestLikeAdapterView's MultiColumnListView (the variant built from a wanted item
 * width): as many columns as items of that width fit across, the columns stretched to fill the width.
 */
public class MultiColumnListView extends PLA_AbsListView {

	public MultiColumnListView(Context context, int reqItemWidth) {
		super(context);
		setColumnWidth(reqItemWidth);
		setNumColumns(AUTO_FIT);
		setStretchMode(STRETCH_COLUMN_WIDTH);
	}
}
